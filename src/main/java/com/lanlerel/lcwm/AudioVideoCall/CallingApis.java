package com.lanlerel.lcwm.AudioVideoCall;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the call screen for the call alerts that arrive by push.
 */
public class CallingApis {

    /**
     * json is the push entry of a call alert: from (caller id), fromName, fromImage (may be
     * absent), callType ("audio" or "video"). A missing from, fromName or callType throws
     * JSONException.
     */
    public static void OpenIncomingCallScreen(String json, Context con) throws JSONException {
        Log.d("133", "OpenIncomingCallScreen: " + json);
        JSONObject obj = new JSONObject(json);
        Intent it = new Intent(con, CallActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("CallerId", obj.getString("from"));
        it.putExtra("Username", obj.getString("fromName"));
        if (obj.has("fromImage"))
            it.putExtra("Image", obj.getString("fromImage"));
        it.putExtra("isVideo", obj.getString("callType").equals("video"));
        con.startActivity(it);
    }

    /**
     * Used when an alert cannot be opened: brings the call screen back to the front when a call
     * is live, and does nothing otherwise.
     */
    public static void CheckForLiveCall(Context con) {
        if (CallActivity.instance != null) {
            Intent it = new Intent(con, CallActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            con.startActivity(it);
        }
    }
}
