/*
 * Loads the stored status into a label and an edit box in onCreate. On save it trims the input,
 * stores it in SessionMgr, shows it at once, and posts it with the phone number to UpdateStatus.
 * The local copy is written before the server answers, so it stays changed even when the server
 * refuses the update or the request fails. The server's answer only shows as a toast, and a
 * network error is only logged.
 */
package com.lanlerel.lcwm.supnew;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the user's status and saves a new one in SessionMgr and on the server (UpdateStatus).
 */
public class Status extends BaseActivity implements View.OnClickListener {

    private static final String TAG = Status.class.getSimpleName();

    TextView currentStatus;
    EditText newStatus;
    SessionMgr sessionMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status);
        setTitle(R.string.menu_status);
        sessionMgr = SessionMgr.getInstance(this);

        // getActionBar returns null when the theme has no action bar; the catch lets the screen
        // open without the up arrow.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        currentStatus = (TextView) findViewById(R.id.status_current);
        newStatus = (EditText) findViewById(R.id.status_edit);
        findViewById(R.id.status_save).setOnClickListener(this);

        // The layout's default text stays while no status is stored, as on the profile headers.
        if (!sessionMgr.getcurrentUserstatus().isEmpty()) {
            currentStatus.setText(sessionMgr.getcurrentUserstatus());
        }
        // Copies the label's text, so the edit box starts with either the stored status or the
        // layout's default text.
        newStatus.setText(currentStatus.getText());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.status_save) {
            // An empty status after trimming is still stored and sent; on the next onCreate the
            // isEmpty check then leaves the label's default text showing.
            final String status = newStatus.getText().toString().trim();
            sessionMgr.setcurrentUserstatus(status);
            currentStatus.setText(status);
            sendStatus(status);
        }
    }

    private void sendStatus(final String status) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Common.UPDATE_STATUS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // optString gives "" for a missing errNum, so a missing key counts as
                            // a refusal and toasts the message, which may itself be empty.
                            if ("0".equals(obj.optString("errNum"))) {
                                Toast.makeText(Status.this, R.string.status_saved, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Status.this, obj.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // An unreadable response is only printed, so the user sees no toast
                            // for it.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged: the user gets no message, although the status is already changed
                // locally.
                Log.d(TAG, "UpdateStatus: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", sessionMgr.getPhoneNumberOfCurrentUser());
                params.put("status", status);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "updateStatus");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse of the slide that Settings uses to open this screen.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
