/*
 * Base for socket event callbacks. handleJSONObjectResponse logs each event name and payload, then
 * passes both to the subclass's execute. Any exception execute throws goes back to the caller.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SocketResponseHandler
{
    public Context context;
    public SocketResponseHandler(Context mContext)
    {
        context = mContext;
    }
    public void handleJSONObjectResponse(String event_name,  JSONObject jsonObject) throws Exception
    {
        Log.d("msg1234 socket", event_name + " " + jsonObject.toString());
        execute(event_name, jsonObject);
    }

    public abstract void execute(String event, JSONObject jsonObject) throws JSONException;
}
