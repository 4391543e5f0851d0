/*
 * Polls the server while the screen is resumed. onResume sets polling and posts the first poll at
 * once, and each poll sends one isAgent request. The next poll is scheduled only from that
 * request's answer, so the five seconds count from the answer, not from the send. onPause clears
 * the flag and drops any queued poll, and an answer that arrives after it schedules nothing. The
 * static askIsAgent is also used by ProfileInfo after a name is saved.
 */
package com.lanlerel.lcwm.supnew;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown after MakeAgent sent the form: asks the server (isAgent) every few seconds while on screen,
 * and once the user is an agent stores it and opens MainActivity with the agent's tabs.
 */
public class WaitAgentActivity extends BaseActivity {

    private static final String TAG = WaitAgentActivity.class.getSimpleName();
    /**
     * The delay between one answer and the next request, in milliseconds.
     */
    static final long POLL_INTERVAL_MS = 5000;

    private final Handler handler = new Handler();
    /**
     * removeCallbacks cannot stop a request already sent, so next and becameAgent check this flag
     * before acting on a late answer.
     */
    private boolean polling;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            askIsAgent();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wait_agent);
        setTitle(R.string.makeagent_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the post, so the first answer is allowed to reschedule.
        polling = true;
        handler.post(poll);
    }

    @Override
    protected void onPause() {
        super.onPause();
        polling = false;
        // Removes only a queued poll; a request in flight still answers, and the cleared flag
        // makes that answer end the cycle.
        handler.removeCallbacks(poll);
    }

    private void askIsAgent() {
        askIsAgent(SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser(), new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean agent) {
                // False also stands for a network error or an unreadable reply, so those simply
                // retry after POLL_INTERVAL_MS.
                if (agent) becameAgent();
                else next();
            }
        });
    }

    /**
     * Asks the server (isAgent) whether msisdn is an agent. The answer is false as well when the
     * server could not tell.
     */
    static void askIsAgent(String msisdn, final Response.Listener<Boolean> answer) {
        Uri.Builder builder = Uri.parse(Common.isAgent).buildUpon();
        builder.appendQueryParameter("msisdn", msisdn);
        StringRequest strReq = new StringRequest(Request.Method.GET, builder.build().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        boolean agent = false;
                        try {
                            // Only a value that reads as "1" counts as an agent; any other value,
                            // a missing key or unreadable JSON leaves agent false.
                            agent = "1".equals(new JSONObject(response).optString("isAgent"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        answer.onResponse(agent);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "isAgent: " + error.getMessage());
                // Errors answer false instead of staying silent, so the caller's polling chain
                // keeps going.
                answer.onResponse(false);
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "isAgent");
    }

    private void next() {
        if (polling) {
            handler.postDelayed(poll, POLL_INTERVAL_MS);
        }
    }

    private void becameAgent() {
        // The flag is cleared before the start, so a second true answer cannot open MainActivity
        // again.
        if (!polling) return;
        polling = false;
        SessionMgr.getInstance(this).setIsAgent(true);
        // A new task: the MainActivity below still shows the user's tabs.
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the existing task, so back from the new MainActivity
        // returns neither here nor to the old tabs.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
