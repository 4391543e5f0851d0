/*
 * Shows an incoming live-camera request as a dialog over the lock screen, rings while it waits,
 * and sends the user's answer as a broadcastRequest socket event. Accepting emits "accept" and
 * starts BroadcastPresenterService through StartBroadcast, while cancelling, timing out or a
 * decline from the requester close the dialog. The shared exit flag ties these paths together: the
 * button handlers, the socket listener, StartBroadcast and the timeout set it, and the activity
 * calls finish() only from the CallTimer tick that sees it. onResume registers the socket listener
 * and a 1.5 s timer, and onPause removes both and releases the player. OpenIncomingCallScreen
 * builds the intent that launches the screen.
 */
package com.lanlerel.lcwm.supnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.LoginCheckClass;
import com.lanlerel.lcwm.ChatModule_Socket.ServerEvents;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.Socket.Socket;
import com.lanlerel.lcwm.utils.SessionMgr;
import com.google.gson.Gson;

import io.socket.emitter.Emitter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastCall extends Activity {
    private Socket mSocket;
    private SessionMgr sessionManager;
    private MediaPlayer mediaPlayer;
    private String TAG = "BroadcastCALL";
    /**
     * Set by either button, by the socket listener, by StartBroadcast or by the timeout; the next
     * CallTimer tick clears it and finishes the activity.
     */
    private boolean exit;
    /**
     * Stays true until the user accepts; a dialog closed by the timer sends a decline only while
     * it is still true.
     */
    private boolean sendDecline;
    /**
     * Requester id taken from the fromid extra; sent as "to" in every reply and compared with
     * "from" in incoming declines.
     */
    private String broadcast_req_recvid;
    private Timer ringTimer;
    /**
     * Whether the app was in the foreground when the request arrived; when false, StartBroadcast
     * opens LoginCheckClass first.
     */
    private boolean front;
    /**
     * Ticks left before the timeout. It is set to 38 only in onCreate, so a pause and resume
     * continues the countdown rather than restarting it.
     */
    private int broadcast_req_recvid_cnt;
    AlertDialog.Builder broadcastdialog_builder;
    Dialog broadcastdialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();

        // show the request over the lock screen and wake the device
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        sessionManager = SessionMgr.getInstance(this);
        sessionManager.IsapplicationisKilled(false);
        mSocket = AppController.getInstance().getConnection();


        // A request that is never answered is declined by default.
        sendDecline = true;

        broadcastdialog_builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        broadcastdialog_builder.setTitle(R.string.bc_request_arrives_title);
        broadcastdialog_builder.setMessage("You get a request for LIVE CAMERA from ");

        // Back presses and outside touches cannot close the dialog, so it ends only through a
        // button, the timeout or a remote decline.
        broadcastdialog_builder.setCancelable(false);

        // Cancel stops the ringtone and puts a new player in place of the released one so that
        // later ticks still have a player to call start() on. broadcastdialog is nulled before
        // exit is set, so the timer's exit path skips its own decline and only the decline sent
        // here goes out.
        broadcastdialog_builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (broadcastdialog != null) broadcastdialog.dismiss();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(BroadcastCall.this, R.raw.calling);

                }
                broadcastdialog = null;
                exit = true;
                sendDecline();

            }
        });

        // Accept clears sendDecline so no decline can follow, emits an accept with the same
        // from/to fields as a decline, and hands over to StartBroadcast.
        broadcastdialog_builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (broadcastdialog != null) broadcastdialog.dismiss();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(BroadcastCall.this, R.raw.calling);
                }
                sendDecline = false;
                JSONObject sendobj = new JSONObject();
                try {

                    sendobj.put("from", sessionManager.getPhoneNumberOfCurrentUser());
                    sendobj.put("to", broadcast_req_recvid);
                    sendobj.put("action", "accept");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.w(TAG, "Broadcastreq accept: " + sendobj.toString());
                AppController.getInstance().emit(ServerEvents.broadcastRequest.value, sendobj);
                broadcastdialog = null;
                StartBroadcast();


            }
        });



        // Without extras the dialog names the requester as "..." and the requester id stays empty.
        String fromid = "";
        String from = "...";
        Bundle bd = getIntent().getExtras();

        if (bd != null) {

            front = bd.getBoolean("front");
            from = bd.getString("from");
            fromid = bd.getString("fromid");
        }
        broadcastdialog_builder.setMessage(getString(R.string.bc_request_arrive_text) + " " + from);
        broadcastdialog_builder.setIcon(R.drawable.call_call_icon);

        // show() builds and displays the dialog; the handle is kept so that the buttons, the
        // socket listener and the timer can each dismiss it.
        broadcastdialog = broadcastdialog_builder.show();

        broadcast_req_recvid = fromid;
        broadcast_req_recvid_cnt = 38;
    }

    /**
     * Emits a broadcastRequest with action "decline" from the current user's phone number to the
     * requester; a JSON error is only printed and the object is emitted anyway.
     */
    void sendDecline() {

        JSONObject sendobj = new JSONObject();
        try {

            sendobj.put("from", sessionManager.getPhoneNumberOfCurrentUser());
            sendobj.put("to", broadcast_req_recvid);
            sendobj.put("action", "decline");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.w(TAG, "Broadcastreq decline: " + sendobj.toString());
        AppController.getInstance().emit(ServerEvents.broadcastRequest.value, sendobj);

    }

    /**
     * Runs on the socket's thread and does nothing while BroadcastPresenterService is running. The
     * args are turned into JSON with Gson, and the listener reads the nameValuePairs member of the
     * first element to get from and action.
     */
    private Emitter.Listener broadcastArrives = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (!BroadcastPresenterService.running) {
                Gson gson = new Gson();
                String jsondata = gson.toJson(args);
                Log.w(TAG, "receive: " + jsondata);
                JSONArray jar;
                try {
                    jar = new JSONArray(jsondata);
                    JSONObject myobject = jar.getJSONObject(0).getJSONObject("nameValuePairs");
                    String from = myobject.getString("from");
                    String action = null;
                    if (myobject.has("action"))
                        action = myobject.getString("action");

                    // Only the requester's decline that arrives while the dialog is shown closes
                    // it, and the next timer tick then finishes the screen. The null check is
                    // repeated on the UI thread because the field may change before the Runnable
                    // runs.
                    if ("decline".equals(action) && broadcastdialog != null && from.equals(broadcast_req_recvid)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (broadcastdialog != null) {
                                    broadcastdialog.dismiss();
                                    broadcastdialog = null;
                                    exit = true;
                                }
                            }
                        });


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * When the request came in while the app was in the background, LoginCheckClass is launched
     * first. The presenter service is started with the current user's phone number as its id extra
     * only if it is not running and AppController.broadcastservice is still null; the stored
     * intent then blocks a second start. Setting exit lets the next tick finish this screen.
     */
    void StartBroadcast() {

        if (!front) {
            Intent it1 = new Intent(BroadcastCall.this, LoginCheckClass.class);
            startActivity(it1);
        }

        if (!BroadcastPresenterService.running && AppController.broadcastservice == null) {

            AppController.broadcastservice = new Intent(AppController.getInstance().getApplicationContext(), BroadcastPresenterService.class);
            AppController.broadcastservice.putExtra(BroadcastPresenterService.id, sessionManager.getPhoneNumberOfCurrentUser());
            startService(AppController.broadcastservice);
        }

        exit = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new player is created on every resume because onPause releases and nulls the previous
        // one.
        mediaPlayer = MediaPlayer.create(this, R.raw.calling);
        // Subscribing here and unsubscribing in onPause means that remote declines are handled
        // only while the screen is in front.
        mSocket.on(ServerEvents.broadcastRequest.value, broadcastArrives);

        // The old timer is cancelled first so that two timers never tick the countdown at once.
        if (ringTimer != null) {
            ringTimer.cancel();
            ringTimer.purge();
            ringTimer = null;
        }

        ringTimer = new Timer();
        // The first tick runs at once, then one runs every 1500 ms.
        ringTimer.scheduleAtFixedRate(new CallTimer(), 0, 1500);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // After this no socket callback or tick reaches a paused screen; the player is nulled, and
        // the tick checks for null before calling start().
        mSocket.off(ServerEvents.broadcastRequest.value, broadcastArrives);
        if (ringTimer != null) {
            ringTimer.cancel();
            ringTimer.purge();
        }

        ringTimer = null;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Launches the request screen from any context, which is why FLAG_ACTIVITY_NEW_TASK is set.
     * data is the name shown in the dialog, fromid is the requester id, and front records whether
     * the app is in the foreground at launch.
     */
    public static void OpenIncomingCallScreen(String data, String fromid, Context lcw) {

        Log.d("133", "9Notification data : " + data);
        Intent it = new Intent(lcw, BroadcastCall.class);
        boolean fr = AppController.getInstance() != null && AppController.getInstance().isForeground();
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("from", data);
        it.putExtra("fromid", fromid);
        it.putExtra("front", fr);

        lcw.startActivity(it);
    }

    /**
     * Each Timer tick is posted to the UI thread because it touches the dialog and the player.
     * start() is called on every tick while the dialog shows and no broadcast runs.
     */
    class CallTimer extends TimerTask {
        public void run() {

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        {
                            if (mediaPlayer != null && broadcastdialog != null && broadcastdialog.isShowing()) {
                                if (!BroadcastPresenterService.running) mediaPlayer.start();
                            }
                            // With 38 ticks and the first at 0 s, the count reaches 0 on the 38th
                            // tick, about 37 × 1.5 = 55.5 s after the screen first resumed.
                            broadcast_req_recvid_cnt--;
                            if (broadcast_req_recvid_cnt <= 0) exit = true;
                            // exit is cleared before finish() so that ticks which are already
                            // queued do not call finish() again. A dialog still shown here was
                            // not answered in time: it is closed and the requester is declined.
                            if (exit) {
                                exit = false;
                                if (broadcastdialog != null) {
                                    broadcastdialog.dismiss();
                                    broadcastdialog = null;
                                    if (sendDecline) sendDecline();
                                }
                                BroadcastCall.this.finish();

                            }
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }
}
