package com.lanlerel.lcwm.supnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * After login: the user sets a display name through EnterURName. A name that Common.TestName
 * accepts is sent to the server (UpdateData); once it is stored there it is kept in the session,
 * the server tells whether the user is an agent (isAgent), the profile is marked updated and the
 * main screen opens.
 */
public class ProfileInfo extends Activity implements View.OnClickListener {

    public static String TAG = "PROFILE_INFO";
    private static final int REQUEST_NAME = 1;

    private TextView nameView;
    private String userId;
    SessionMgr mSessionmanager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_info);

        mSessionmanager = SessionMgr.getInstance(this);
        userId = getIntent().getStringExtra("fakemsisdn");

        nameView = (TextView) findViewById(R.id.profile_name);
        nameView.setText(mSessionmanager.getnameOfCurrentUser());
        findViewById(R.id.profile_setname).setOnClickListener(this);
        // The login has just set the user: the chat server learns whose socket this is.
        AppController.getInstance().emitHeartbeat("0");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.profile_setname) {
            Intent intent = new Intent(this, EnterURName.class);
            intent.putExtra("UserName", nameView.getText().toString());
            startActivityForResult(intent, REQUEST_NAME);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NAME && resultCode == RESULT_OK && data != null) {
            String name = data.getStringExtra("SetName");
            // TestName shows the reason of a refusal itself.
            if (Common.TestName(this, name)) {
                nameView.setText(name);
                saveName(this, userId, name, new Runnable() {
                    @Override
                    public void run() {
                        WaitAgentActivity.askIsAgent(userId, new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean agent) {
                                mSessionmanager.setIsAgent(agent);
                                mSessionmanager.IsprofileUpdate(true);
                                startActivity(new Intent(ProfileInfo.this, MainActivity.class));
                                finish();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Sends the name to the server (UpdateData) and keeps it in SessionMgr once the server has
     * stored it, then runs done (if any). Settings saves a new name the same way.
     */
    static void saveName(final Activity activity, final String msisdn, final String name, final Runnable done) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Common.UPDATE_DATA, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("errNum").equals("0")) {
                        SessionMgr.getInstance(activity).setnameOfCurrentUser(name);
                        if (done != null) done.run();
                    } else {
                        Toast.makeText(activity, jObj.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.profile_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error " + error);
                Toast.makeText(activity, R.string.profile_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", msisdn);
                params.put("name", name);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, "updateDataRequest");
    }
}
