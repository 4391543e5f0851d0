package com.lanlerel.lcwm.AudioVideoCall;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.anaxak.onetomanyapp.webrtc.WebRtcClient;
import com.anaxak.onetomanyapp.webrtc.WebRtcListener;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * The call screen: hosts AudioCallFragment or VideoCallFragment (extra isVideo) for the caller of
 * the extras CallerId, Username, Image. The call media presents this user's stream and views the
 * caller's; the stopwatch starts once the caller's stream arrives. An agent first gets the time
 * the caller may talk (seconds) and is charged for the duration on hang-up.
 */
public class CallActivity extends Activity implements AudioCallFragment.OnCallEvents,
        VideoCallFragment.OnCallEvents, WebRtcListener {

    static String TAG = "CallActivity";
    /**
     * The call screen that is open, null when none.
     */
    public static CallActivity instance;
    private String callerId;
    private boolean isVideo;
    private boolean isAgent;
    private WebRtcClient client;
    private AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        callerId = getIntent().getStringExtra("CallerId");
        isVideo = getIntent().getBooleanExtra("isVideo", false);
        isAgent = SessionMgr.getInstance(this).getIsAgent();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The stopwatch of this call sets it once connected.
        Common.CALL_DURATION = 0L;
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, isVideo ? new VideoCallFragment() : new AudioCallFragment())
                .commit();
        if (isAgent)
            requestCallTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment's views exist from here on, so the stopwatch can start. An agent's call
        // starts when the call time has arrived.
        if (client == null && !isAgent)
            startCall();
    }

    @Override
    protected void onDestroy() {
        endMedia();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    private void requestCallTime() {
        Uri.Builder builder = Uri.parse(Common.getMyCallDuration).buildUpon();
        builder.appendQueryParameter("msisdn", callerId);
        builder.appendQueryParameter("video", isVideo ? "1" : "0");
        StringRequest strReq = new StringRequest(Request.Method.GET, builder.build().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        try {
                            SessionMgr.getInstance(CallActivity.this).setCallTime(new JSONObject(response).getDouble("duration"));
                            startCall();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without the caller's call time the call cannot be timed.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                finish();
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "getMyCallDurationApiRequest");
    }

    private void startCall() {
        if (isFinishing())
            return;
        client = new WebRtcClient(this, this, Common.HTTP_APPSPOT, null, 0, 0);
        client.connectWebSocket(Common.HTTP_APPSPOT);
    }

    private void endMedia() {
        if (client != null) {
            // Cleared first: stopping the stream reports onStopCommunication.
            WebRtcClient c = client;
            client = null;
            c.stopStream();
            c.disconnectWebSocket();
        }
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * The stopwatch calls this on every tick once an agent's time is over, so only the first call
     * counts.
     */
    @Override
    public void onCallHangUp(Long duration) {
        if (isFinishing())
            return;
        finish();
        if (isAgent)
            chargeForCall(duration);
        endMedia();
    }

    private void chargeForCall(Long duration) {
        Uri.Builder builder = Uri.parse(Common.chargeForCall).buildUpon();
        builder.appendQueryParameter("msisdn", callerId);
        builder.appendQueryParameter("agent", SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser());
        builder.appendQueryParameter("duration", "" + duration);
        builder.appendQueryParameter("video", isVideo ? "1" : "0");
        StringRequest strReq = new StringRequest(Request.Method.GET, builder.build().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, "chargeForCallApiRequest");
    }

    @Override
    public void onMute() {
        audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
    }

    @Override
    public void onSpeaker() {
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }

    @Override
    public void onCameraSwitch() {
        if (client != null)
            client.switchCamera();
    }

    // ---------------------------------------------------------------- call media

    @Override
    public void onSocketCompleted() {
        client.presentStream(SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser());
    }

    @Override
    public void onStreamCreated() {
        client.viewStream(callerId);
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream) {
        // Connected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVideo)
                    VideoCallFragment.startStopWatch();
                else
                    AudioCallFragment.startStopWatch();
            }
        });
    }

    @Override
    public void onSocketFailed() {
        finish();
    }

    @Override
    public void onPresenterFailed(String msg) {
        finish();
    }

    @Override
    public void onViewerFailed(String msg) {
        finish();
    }

    /**
     * The caller has ended the call.
     */
    @Override
    public void onStopCommunication() {
        onCallHangUp(Common.CALL_DURATION);
    }

    @Override
    public void onRemoveRemoteStream() {
        onCallHangUp(Common.CALL_DURATION);
    }
}
