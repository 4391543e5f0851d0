/*
 * Runs a floating, draggable overlay that streams the camera to a room over WebRTC. onStartCommand
 * builds the overlay window and the GL renderer, then starts the WebRtcClient. The client calls
 * back when its socket opens (then the stream is presented), when the stream exists (then the
 * server is told the room is live), and on failure or end (then the service stops). onDestroy
 * tears down the stream and the window, and tells the server the room is no longer live only if it
 * was reported live. The static running flag allows one presentation at a time.
 */
package com.lanlerel.lcwm.supnew;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.anaxak.onetomanyapp.webrtc.WebRtcClient;
import com.anaxak.onetomanyapp.webrtc.WebRtcListener;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.ServerEvents;
import com.lanlerel.lcwm.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Floating overlay that presents the camera to the room given under the extra key id (the user's
 * number), as BroadcastClientService views one. The server is told the room is live once the
 * stream exists, and that it is no longer live when the service ends.
 */
public class BroadcastPresenterService extends Service implements View.OnClickListener, WebRtcListener {
    /**
     * This is the extra key under which the caller puts the room id.
     */
    public static String id = "BROADCASTPRESENTERROOM";
    /**
     * running is static and is set on start and cleared in onDestroy. It is how a second start
     * finds a presentation already running.
     */
    public static boolean running;
    static String TAG = "BC PRESENTER SERVICE";
    private String roomid;
    /**
     * live becomes true only in onStreamCreated, so onDestroy sends live 0 only after a live 1 was
     * sent.
     */
    private boolean live;
    private WindowManager windowManager;
    private View broadcast_view;
    private View help;
    private WindowManager.LayoutParams paramsF;
    /**
     * ystart is the window's starting top offset, 108 dp in pixels. The zoom button puts the
     * window back there.
     */
    private int ystart;
    private boolean zoomed;
    /**
     * clicked stays true from finger down until the window has moved more than 10 px. onClick
     * treats a tap with clicked still set as a close.
     */
    private boolean clicked;
    private VideoRenderer.Callbacks localRender;
    private GLSurfaceView mPresenterGLView;
    private WebRtcClient mPresenterClient;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Presenting needs the user's consent, so a restart by the system (null intent) ends here.
        if (running || intent == null) {
            // A service has one instance, so a second start while running reaches this same
            // object. stopSelf then ends the presentation that is running.
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        zoomed = false;
        roomid = intent.getStringExtra(id);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        broadcast_view = LayoutInflater.from(this).inflate(R.layout.broadcastflyer, null);
        broadcast_view.findViewById(R.id.btn_zoom).setOnClickListener(this);
        broadcast_view.findViewById(R.id.btn_close).setOnClickListener(this);
        help = broadcast_view.findViewById(R.id.helptext);

        // The window type is an application overlay on API 26 and later and a toast window below
        // that. It is not focusable, so key input goes to the app underneath, and it keeps the
        // screen on while shown.
        WindowManager.LayoutParams winlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        winlp.gravity = Gravity.RIGHT | Gravity.TOP;
        winlp.x = 0;
        // dp are converted to pixels, e.g. 108 dp at density 2.0 gives 216 px.
        ystart = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108, getResources().getDisplayMetrics());
        winlp.y = ystart;
        // setSmallSize reads the display through windowManager, so it has to run after
        // windowManager is set above.
        setSmallSize(winlp);
        paramsF = winlp;
        windowManager.addView(broadcast_view, winlp);

        // Dragging moves the window (x grows leftward because of the RIGHT gravity); a tap that
        // did not move it more than 10 px closes it, as the help text says.
        broadcast_view.setOnTouchListener(new View.OnTouchListener() {
            private int initialX, initialY;
            private float initialTouchX, initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    clicked = true;
                    initialX = paramsF.x;
                    initialY = paramsF.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The check uses the window position from the previous MOVE. Once the window
                    // has moved more than 10 px on either axis, the touch no longer counts as a
                    // tap.
                    if (Math.abs(initialX - paramsF.x) > 10 || Math.abs(initialY - paramsF.y) > 10) clicked = false;
                    // Both coordinates are clamped at 0. Example: starting at x 50, dragging 30 px
                    // right gives x 20, and dragging 80 px right stops at 0.
                    paramsF.x = Math.max(0, initialX - (int) (event.getRawX() - initialTouchX));
                    paramsF.y = Math.max(0, initialY + (int) (event.getRawY() - initialTouchY));
                    windowManager.updateViewLayout(broadcast_view, paramsF);
                }
                // Returning false lets the view's click listener still see the gesture, so a tap
                // reaches onClick.
                return false;
            }
        });
        broadcast_view.setOnClickListener(this);

        // LinkToUI must run first, because it creates localRender, which startPresenter gives to
        // the WebRtcClient.
        LinkToUI(broadcast_view);
        startPresenter();

        help.postDelayed(new Runnable() {
            @Override
            public void run() {
                help.setVisibility(View.GONE);
            }
        }, 4000);
        Log.w(TAG, "Presenting room " + roomid);
        return START_NOT_STICKY;
    }

    /**
     * A third of the shorter screen side high, that side / 2.5 wide.
     */
    private void setSmallSize(WindowManager.LayoutParams winlp) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // The shorter side is used in either orientation. Example: portrait 1080×1920 gives side
        // 1080, a height of 360 and a width of 432.
        int side = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? size.y : size.x;
        winlp.height = side / 3;
        winlp.width = (int) (side / 2.5f);
    }

    /**
     * The camera preview fills the view, mirrored as the front camera is.
     */
    private void LinkToUI(View view) {
        mPresenterGLView = (GLSurfaceView) view.findViewById(R.id.glvPresenter);
        mPresenterGLView.setPreserveEGLContextOnPause(true);
        mPresenterGLView.setKeepScreenOn(true);
        VideoRendererGui.setView(mPresenterGLView, null);
        // The renderer covers the whole GL view, from 0 to 100 percent on each axis, filling it
        // while keeping the aspect ratio.
        localRender = VideoRendererGui.create(0, 0, 100, 100, RendererCommon.ScalingType.SCALE_ASPECT_FILL, true);
        mPresenterGLView.onResume();
        mPresenterGLView.setVisibility(View.VISIBLE);
    }

    private void startPresenter() {
        String url = getString(R.string.ws_url);
        // The same URL is given to the constructor and to connectWebSocket. The capture size asked
        // for is 640×480.
        mPresenterClient = new WebRtcClient(this, this, url, localRender, 640, 480);
        mPresenterClient.connectWebSocket(url);
    }

    private void stopPresenter() {
        if (mPresenterClient != null) {
            // The field is cleared before shutting down, so the second call to stopPresenter
            // (onClick, then onDestroy) does nothing, and onStopCommunication's null check skips
            // the client.
            WebRtcClient client = mPresenterClient;
            mPresenterClient = null;
            client.stopStream();
            if (client.isSocketOpen()) client.disconnectWebSocket();
        }
    }

    /**
     * Emits from, room and live (1 when streaming starts, 0 when it ends) on the
     * startBroadcastEvent socket event.
     */
    private void tellServer(int isLive) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("from", AppController.getInstance().getCurrentUserId());
            obj.put("room", roomid);
            obj.put("live", isLive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppController.getInstance().emit(ServerEvents.startBroadcastEvent.value, obj);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_zoom) {
            zoomed = !zoomed;
            if (zoomed) {
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                // Zoomed, the window is full width and three quarters high, e.g. 1080×1440 on a
                // 1080×1920 screen. It moves back to the right edge at ystart.
                paramsF.width = size.x;
                paramsF.height = size.y * 3 / 4;
                paramsF.x = 0;
                paramsF.y = ystart;
            } else {
                setSmallSize(paramsF);
            }
            windowManager.updateViewLayout(broadcast_view, paramsF);
        } else if (v.getId() == R.id.btn_close || clicked) {
            stopPresenter();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        stopPresenter();
        // The overlay is removed only if it was added. A start that was refused earlier never set
        // these fields.
        if (windowManager != null && broadcast_view != null) windowManager.removeView(broadcast_view);
        broadcast_view = null;
        if (live) tellServer(0);
        live = false;
        AppController.broadcastservice = null;
        // Clearing running last lets the next start present again.
        running = false;
        Log.i(TAG, "Service onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSocketCompleted() {
        // The stream is presented only after the socket opens, and only to the room taken from the
        // start intent.
        mPresenterClient.presentStream(roomid);
    }

    @Override
    public void onSocketFailed() {
        Log.w(TAG, "Socket is not opened");
        // stopSelf leads to onDestroy, which does the cleanup. live is still false here, so the
        // server is not told anything.
        stopSelf();
    }

    @Override
    public void onStreamCreated() {
        live = true;
        // live is set before the message is sent, so even a service stopped right after this still
        // sends live 0.
        tellServer(1);
    }

    @Override
    public void onPresenterFailed(String msg) {
        Log.w(TAG, "onPresenterFailed: " + msg);
        stopSelf();
    }

    @Override
    public void onViewerFailed(String msg) {
        // Viewer errors do not affect presenting, so they are only logged.
        Log.w(TAG, msg);
    }

    @Override
    public void onStopCommunication() {
        if (mPresenterClient != null && mPresenterClient.isSocketOpen()) mPresenterClient.disconnectWebSocket();
        stopSelf();
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream) {
        Log.d(TAG, "onAddRemoteStream");
    }

    @Override
    public void onRemoveRemoteStream() {
        Log.d(TAG, "onRemoveRemoteStream");
    }
}
