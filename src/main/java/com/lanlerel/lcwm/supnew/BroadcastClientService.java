/*
 * Plays a remote live-camera stream inside a small floating overlay window that can be dragged,
 * zoomed and closed. onStartCommand reads the room id and adds the overlay, LinkToUI binds WebRTC
 * renderers to its GLSurfaceView, and startViewer opens the signalling WebSocket.
 * onSocketCompleted then asks to view the room, and onAddRemoteStream passes the stream to the
 * startit handler, which attaches it to the remote renderer. The public static running, stopit and
 * closed_by_user flags describe the service's state; after onDestroy sets stopit, later callbacks
 * only call stopSelf. A once-a-second check stops the viewer when the app leaves the foreground or
 * the screen turns off.
 */
package com.lanlerel.lcwm.supnew;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.anaxak.onetomanyapp.webrtc.WebRtcClient;
import com.anaxak.onetomanyapp.webrtc.WebRtcListener;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.R;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class BroadcastClientService extends Service implements View.OnClickListener, WebRtcListener {
    /**
     * Intent extra key that carries the room id to watch.
     */
    public static String id = "BROADCASTCLIENTROOM";
    public static String name;
    /**
     * Set when the close button or a plain tap on the overlay is handled; cleared on each start.
     */
    public static boolean closed_by_user;
    static String TAG = "BC CLIENT SERVICE";
    /**
     * True from a successful start until onDestroy; a start request that arrives while it is true
     * calls stopSelf instead of opening a second viewer.
     */
    public static boolean running;
    /**
     * Set in onDestroy; the stream and UI callbacks check it and call stopSelf instead of touching
     * the view.
     */
    static public boolean stopit;
    static String roomid;
    private PowerManager.WakeLock wl;
    PowerManager pm;
    ActivityManager am;
    private boolean isWiredHeadsetOn;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    WindowManager windowManager;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private WebRtcClient mViewerClient;
    private String presenter_roomid;

    private GLSurfaceView mViewerGLView;
    LayoutInflater inflater;
    View broadcast_view;
    View help;
    /**
     * Top offset of 108 dp converted to pixels; zooming in moves the window back to it.
     */
    int ystart;
    /**
     * The same params object that was passed to addView, so drag and zoom change it directly
     * before updateViewLayout.
     */
    private WindowManager.LayoutParams paramsF;
    boolean zoomed;
    boolean moved;
    /**
     * True on touch down and cleared once a drag moves the window more than 10 px, so onClick
     * treats only an undragged tap on the overlay as a close.
     */
    boolean clicked;
    /**
     * Timer that sends a broadcast tick for the room every 10 s while viewing.
     */
    Timer tick;

    private enum AudioDeviceOutputMode {HeadSet, SpeakerPhone}


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) {
            stopSelf();
            return START_NOT_STICKY;
        }
        stopit = false;
        running = true;
        zoomed = false;
        closed_by_user = false;
        // A sticky restart can deliver a null intent; the exception it causes stops the service.
        try {
            roomid = intent.getStringExtra(id);
        } catch (Exception e) {
            stopSelf();
            return START_STICKY;
        }

        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        Log.w(TAG, "Create floating window!");

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        broadcast_view = LayoutInflater.from(this).inflate(R.layout.broadcastflyer, null);
        RelativeLayout.LayoutParams layprms = new RelativeLayout.LayoutParams(10, 10);
        broadcast_view.setLayoutParams(layprms);

        broadcast_view.findViewById(R.id.btn_zoom).setOnClickListener(this);
        broadcast_view.findViewById(R.id.btn_close).setOnClickListener(this);

        help = broadcast_view.findViewById(R.id.helptext);

        Display display = ((WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // floating overlay window that does not take focus
        WindowManager.LayoutParams winlp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);


        // With RIGHT | TOP gravity, x counts from the right edge and y from the top, which is why
        // the drag code negates the horizontal delta.
        winlp.gravity = Gravity.RIGHT | Gravity.TOP;
        winlp.x = 0;
        float top_d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108, getResources().getDisplayMetrics());
        winlp.y = (int) top_d;
        ystart = (int) top_d;
        // The window is sized from the shorter screen side: with a 1080 px short side it is 360 px
        // high and (int)(1080 / 2.5) = 432 px wide.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            winlp.height = size.y / 3;
            winlp.width = (int) (size.y / 2.5f);
        } else {
            winlp.height = size.x / 3;
            winlp.width = (int) (size.x / 2.5f);
        }
        paramsF = winlp;


        windowManager.addView(broadcast_view, winlp);
        Log.w(TAG, "BROADCAST panel created!");

        try {
            // Drags the overlay with the finger and keeps x and y between 0 and the screen size.
            // It returns false so the view's click listener still gets the tap.
            broadcast_view.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                long lastPressTime;
                boolean mHasDoubleClicked;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Display display = ((WindowManager) getApplicationContext()
                            .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            clicked = true;
                            moved = false;
                            long pressTime = System.currentTimeMillis();

                            // If double click...
                            if (pressTime - lastPressTime <= 300) {
                                mHasDoubleClicked = true;
                            } else {     // If not double click....
                                mHasDoubleClicked = false;
                            }
                            lastPressTime = pressTime;
                            //store the x and y position of the window
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            //get the touch location
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (Math.abs(initialX - paramsF.x) > 10 || Math.abs(initialY - paramsF.y) > 10)
                                clicked = false;
                            // Example: with initialX 0 and the finger moving from raw x 500 to
                            // 400, x = 0 - (400 - 500) = 100, which puts the window 100 px left of
                            // the right edge.
                            paramsF.x = initialX + (int) (-(event.getRawX() - initialTouchX));
                            paramsF.y = initialY + (int) ((event.getRawY() - initialTouchY));
                            if (paramsF.x < 0) paramsF.x = 0;
                            if (paramsF.y < 0) paramsF.y = 0;

                            if (paramsF.x > size.x) paramsF.x = size.x;
                            if (paramsF.y > size.y) paramsF.y = size.y;

                            //update the layout with new x and y coordinates

                            windowManager.updateViewLayout(broadcast_view, paramsF);


                            break;
                    }
                    return false;
                }
            });
            Log.w(TAG, "BROADCAST panel on touch listener OK!");
        } catch (Exception e) {
            Log.w(TAG, "BROADCAST panel on touch listener FAILED!");
        }
        // Taps on the overlay itself go to onClick, which closes the viewer when the tap was not a
        // drag.
        broadcast_view.setClickable(true);
        broadcast_view.setOnClickListener(this);


        presenter_roomid = roomid;
        // LinkToUI has to run before startViewer because it creates localRender, which the
        // WebRtcClient constructor receives.
        LinkToUI(broadcast_view);
        startViewer();

        // The help text is hidden 4 s after the overlay appears.
        help.postDelayed(new Runnable() {
            @Override
            public void run() {
                help.setVisibility(View.GONE);
            }
        }, 4000);
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it bright
        // while the stream is watched.
        wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "broadcastlock");
        wl.acquire();
        // stop viewing once the app leaves the foreground or the screen goes off
        Handler h = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (!running) return;
                boolean is_front;
                if (AppController.getInstance() != null && AppController.getInstance().isForeground()) {
                    is_front = true;
                } else {
                    is_front = false;
                }
                if (is_front && pm.isScreenOn()) {
                    // Re-posting every second keeps the check alive. The loop ends once the app is
                    // in the background or the screen is off, or the service is destroyed.
                    sendEmptyMessageDelayed(0, 1000);
                } else {
                    // The viewer is stopped and the service ends, which removes the overlay in
                    // onDestroy.
                    stopViewer();
                    stopSelf();
                    mViewerClient = null;

                }
            }

        };
        // The first foreground and screen check runs one second after start.
        h.sendEmptyMessageDelayed(0, 1000);

        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * stopit is set first so that callbacks racing with the teardown only call stopSelf. Then the
     * wake lock is released, the viewer stopped and the overlay removed. Clearing
     * AppController.broadcastservice reopens the start guard used in BroadcastCall.StartBroadcast,
     * and running is cleared last so a new start is accepted.
     */
    @Override
    public void onDestroy() {

        stopit = true;

        if (wl != null && wl.isHeld()) wl.release();
        stopViewer();

        Log.i(TAG, "Service onDestroy");
        if (windowManager != null && broadcast_view != null)
            windowManager.removeView(broadcast_view);
        if(broadcast_view!=null)broadcast_view.setVisibility(View.GONE);
        AppController.broadcastservice = null;
        running = false;
    }

    /**
     * Zoom switches between full width by three quarters of the height, placed at x 0 and ystart
     * (for example 1080 × 1440 on a 1080 × 1920 screen), and the small size computed as in
     * onStartCommand. The close button or an undragged tap stops the viewer and the service if a
     * viewer exists, and marks the close as done by the user.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_zoom) {
            WindowManager.LayoutParams winlp = (WindowManager.LayoutParams) broadcast_view.getLayoutParams();
            Point size = new Point();
            Display display = windowManager.getDefaultDisplay();
            zoomed = !zoomed;
            Resources res = getResources();
            size = new Point();
            display.getSize(size);
            if (zoomed) {
                winlp.width = size.x;
                winlp.height = size.y * 3 / 4;
                paramsF.x = 0;
                paramsF.y = ystart;
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    winlp.height = size.y / 3;
                    winlp.width = (int) (size.y / 2.5f);
                } else {
                    winlp.height = size.x / 3;
                    winlp.width = (int) (size.x / 2.5f);
                }
            }
            broadcast_view.setLayoutParams(winlp);
            windowManager.updateViewLayout(broadcast_view, paramsF);

        } else if (v.getId() == R.id.btn_close || clicked) {
            if (mViewerClient != null) {
                stopViewer();
                stopSelf();
                mViewerClient = null;

            }
            closed_by_user = true;
            clicked = false;
        }

    }

    /**
     * Created during service construction, so it handles messages on the main thread. It attaches
     * the stream's first video track to remoteRender, which covers the whole view (0..100), unless
     * the service is being stopped.
     */
    Handler startit = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (stopit) stopSelf();
            else {
                mViewerGLView.onResume();
                mViewerGLView.setVisibility(View.VISIBLE);
                MediaStream stream = (MediaStream) msg.obj;
                stream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
                VideoRendererGui.update(remoteRender, 0, 0, 100, 100, scalingType, false);
            }
        }

    };

    /**
     * Registers the GL view with VideoRendererGui. localRender gets a zero-size area, so only
     * remoteRender, which fills the view, is visible. Preserving the EGL context on pause keeps
     * the renderers valid across the view's pause and resume.
     */
    public void LinkToUI(View view) {
        if (stopit) stopSelf();
        else {
            mViewerGLView = (GLSurfaceView) view.findViewById(R.id.glvPresenter);
            mViewerGLView.setClickable(false);
            mViewerGLView.setFocusable(false);
            mViewerGLView.setPreserveEGLContextOnPause(true);
            mViewerGLView.setKeepScreenOn(true);
            VideoRendererGui.setView(mViewerGLView, null);
            localRender = VideoRendererGui.create(0, 0, 0, 0, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED, true);
            remoteRender = VideoRendererGui.create(0, 0, 100, 100, scalingType, false);
            mViewerGLView.onResume();
            mViewerGLView.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Clears any earlier viewer, then connects a 640 × 480 client to the WebSocket URL from
     * resources; the flow continues in onSocketCompleted. The keep-alive timer first fires after
     * 10 s and then every 10 s for presenter_roomid.
     */
    private void startViewer() {


        stopViewer();
        String url = getString(R.string.ws_url);

        mViewerClient = new WebRtcClient(this, this, url, localRender, 640, 480);

        mViewerClient.connectWebSocket(url);
        if (wl != null) wl.acquire();

        tick = new Timer();
        tick.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                AppController.getInstance().emitBroadcastTick(presenter_roomid);
            }
        }, 10000, 10000);


        if (stopit) stopSelf();

    }

    /**
     * Every step checks for null, so it can run more than once, as it does from the foreground
     * check, onClick and onDestroy.
     */
    public void stopViewer() {
        if (tick != null) {
            tick.cancel();
            tick.purge();
            tick = null;

        }

        if (mViewerClient != null) {
            mViewerClient.stopStream();
        }
        if (wl != null && wl.isHeld()) wl.release();
        mViewerClient = null;
    }

    /**
     * Called once the signalling socket is open; it requests the stream of the room given at
     * start.
     */
    @Override
    public void onSocketCompleted() {
        mViewerClient.viewStream(presenter_roomid);

        Log.w(TAG, "Socket completed");
    }


    @Override
    public void onSocketFailed() {
        Log.w(TAG, "Socket is not opened");

    }

    @Override
    public void onStreamCreated() {
        Log.d(TAG, "onStreamCreated");
    }

    @Override
    public void onPresenterFailed(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Stops and drops the client, then ends the service.
     */
    @Override
    public void onViewerFailed(String msg) {

        if (mViewerClient != null) {
            mViewerClient.setStreamState();
            mViewerClient.stopStream();
            mViewerClient=null;
        }
        stopSelf();
        Log.e(TAG, "onViewerFailed: " + msg);

    }

    /**
     * Stops local media and closes the peer only if it was initialized, disconnects an open socket
     * and drops the client. It then blocks the calling thread for 1.5 s before stopping the
     * service.
     */
    @Override
    public void onStopCommunication() {


        if (mViewerClient != null) {
            if (mViewerClient.mWebRTCApp != null) {
                if (mViewerClient.mWebRTCApp.nbmWebRTCPeer != null) {
                    if (mViewerClient.mWebRTCApp.nbmWebRTCPeer.isInitialized()) {
                        mViewerClient.mWebRTCApp.nbmWebRTCPeer.stopLocalMedia();
                        mViewerClient.mWebRTCApp.nbmWebRTCPeer.close();
                    }
                }
                mViewerClient.mWebRTCApp = null;
            }
            if (mViewerClient.isSocketOpen()) {
                mViewerClient.disconnectWebSocket();
            }
            mViewerClient = null;
        }

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        stopSelf();

    }

    /**
     * The stream is passed to startit as a message so that the GL view and the renderer are only
     * touched on the main thread.
     */
    @Override
    public void onAddRemoteStream(MediaStream remoteStream) {

        if (stopit) stopSelf();
        else {
            Message msg = new Message();
            msg.obj = remoteStream;
            startit.sendMessage(msg);
            Log.d(TAG, "onAddRemoteStream");
        }
    }

    /**
     * When the remote stream goes away the service stops, and onDestroy removes the overlay.
     */
    @Override
    public void onRemoveRemoteStream() {
        Log.d(TAG, "onRemoveRemoteStream");
        stopSelf();
    }

}
