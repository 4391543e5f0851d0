/*
 * Chains two GET requests on the app's Volley queue, each keyed by the current user's phone
 * number. The price listener starts the balance request, and the balance listener sends what 0 to
 * the handler. A network error on either request is only logged, so the chain stops and the
 * handler gets no message. A JSON error only skips that parse, and the chain carries on. The
 * results sit in public fields that the handler's owner reads after the message.
 */
package com.lanlerel.lcwm.supnew;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the price of each message type (getAgentToUserCreditMap) and then the user's balance
 * (mainBal of getCreditPlans), and tells the handler when both are in.
 */
public class CreditsManager {

    String TAG = CreditsManager.class.getSimpleName();
    /**
     * Message type to price, as strings.
     */
    public Map<String, String> creditsInformation = new HashMap<String, String>();
    /**
     * The balance parsed from mainBal; it starts at zero and keeps its previous value when a
     * balance response cannot be parsed.
     */
    public int intbalace;
    /**
     * Taken off intbalace in the call screens' balance check; zero after each balance load.
     */
    public int temvalue;
    private Activity act;
    private Handler handler;

    public CreditsManager(Activity act, Handler handler) {
        this.act = act;
        this.handler = handler;
    }

    public void requestCredits() {
        Uri.Builder builder = Uri.parse(Common.AgentTOUSERMAP).buildUpon();
        // The session's phone number goes in as the msisdn query parameter; the balance request
        // sends the same.
        builder.appendQueryParameter("msisdn", SessionMgr.getInstance(act).getPhoneNumberOfCurrentUser());
        StringRequest strReq = new StringRequest(Request.Method.GET, builder.build().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        try {
                            JSONArray data = new JSONObject(response).getJSONArray("data");
                            // Filled in place: the call screen reads the map while it loads.
                            creditsInformation.clear();
                            // The clear above runs only after "data" was found, so a response
                            // without it keeps the old prices; a bad entry stops the loop with the
                            // entries read so far kept.
                            for (int i = 0; i < data.length(); i++)
                                creditsInformation.put(data.getJSONObject(i).getString("id"), data.getJSONObject(i).getString("Cost"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Outside the try, so the balance still loads when the price list could
                        // not be parsed.
                        requestBalance();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged: requestBalance is not called here, so the handler is never messaged
                // for this attempt.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "getAgentToUserCreditMapApiRequest");
    }

    private void requestBalance() {
        Uri.Builder builder = Uri.parse(Common.getCreditPlans).buildUpon();
        builder.appendQueryParameter("msisdn", SessionMgr.getInstance(act).getPhoneNumberOfCurrentUser());
        StringRequest strReq = new StringRequest(Request.Method.GET, builder.build().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        try {
                            intbalace = Integer.parseInt(new JSONObject(response).getString("mainBal"));
                            // Reset only when mainBal parsed, so any earlier deduction is dropped
                            // along with the old balance.
                            temvalue = 0;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sent whether or not the balance parsed, so the handler cannot tell a
                        // fresh balance from a stale one.
                        handler.sendEmptyMessage(0);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "getCreditPlansApiRequest");
    }
}
