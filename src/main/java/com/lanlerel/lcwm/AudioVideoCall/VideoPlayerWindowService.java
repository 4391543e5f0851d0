/*
 * Plays a video URL in a WebView inside a floating overlay window. StartService builds an embed
 * URL from Deeplink.deeplink and starts the service with it. Each onStartCommand removes any
 * earlier window and player, adds a full-width, half-height overlay with a drag handle, takes a
 * wake lock and starts a once-per-second poll. The poll stops the service when the app is no
 * longer in the foreground or the screen is off. A tap on the window or its close button also
 * stops it, and onDestroy closes the player, releases the lock and removes the window; the static
 * running flag is true from start until destroy.
 */
package com.lanlerel.lcwm.AudioVideoCall;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.deeplink.Deeplink;

public class VideoPlayerWindowService extends Service implements View.OnClickListener {
    /**
     * Read by the poll handler so that no further polls are posted once onDestroy has run.
     */
    public static boolean running;
    static String TAG="VIDEOPLAYERWIN SERVICE";
    /**
     * Extra key shared by StartService and onStartCommand for the video URL.
     */
    public static String id="VIDEOPLAYERURL";
    ActivityManager am;
    LayoutInflater inflater;

    View player_view;

    WindowManager windowManager;

    private WindowManager.LayoutParams paramsF;

    public String video_url;
    WebVideoPlayer wvp;
    boolean clicked,moved,zoomed;
    /**
     * Vertical offset the window starts at, stored after layout setup.
     */
    int ystart;
    private PowerManager.WakeLock wl;
    PowerManager pm;
    View help;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running=true;
        zoomed=true;
        // A null intent makes getStringExtra throw; that path stops the service and returns
        // START_STICKY, while a normal start returns START_NOT_STICKY.
        try {
            video_url=intent.getStringExtra(id);
        }
        catch(Exception e) {
            stopSelf();
            return Service.START_STICKY;
        }
        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);


        Log.w(TAG,"Create floating window!");
        //Getting windows services and adding the floating view to it

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        //Inflating the player layout, in place of the window of an earlier start

        if (player_view != null) windowManager.removeView(player_view);
        // Closes the previous player before a new one is made on the fresh layout.
        if (wvp != null) wvp.Close();
        player_view = LayoutInflater.from(this).inflate(R.layout.videoplayerflyer, null);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(10,10);

        player_view.setLayoutParams(lp);

        player_view.findViewById(R.id.btn_close).setOnClickListener(this);

        help=player_view.findViewById(R.id.helptext);

        Display disp = ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        //Adding the view to the window manager
        final WindowManager.LayoutParams paramsF = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                android.graphics.PixelFormat.TRANSLUCENT);

        // Top-right gravity makes x count leftward from the right edge; y starts 108 dp down,
        // which is 324 px at density 3.0.
        paramsF.gravity = android.view.Gravity.TOP | android.view.Gravity.RIGHT;
        paramsF.x = 0;
        paramsF.y =  (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108, getResources().getDisplayMetrics()));
        ystart=paramsF.y;

        disp.getSize(size);
        // Spans the full screen width and half its height, measured again just before the window
        // is added.
        paramsF.width=size.x;
        paramsF.height=size.y/2;
        this.paramsF=paramsF;
        windowManager.addView(player_view, paramsF);
        Log.w(TAG,"window created!");

        try {
            (player_view.findViewById(R.id.btn_move)).setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                long lastPressTime;
                boolean mHasDoubleClicked = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    Display disp = ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    disp.getSize(size);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            clicked = true;
                            moved = false;

                            long pressTime = System.currentTimeMillis();

                            // If double click...
                            if (pressTime - lastPressTime <= 300) {
                                mHasDoubleClicked = true;
                            }
                            else {     // If not double click....
                                mHasDoubleClicked = false;
                            }
                            lastPressTime = pressTime;

                            // The window position and raw touch point at press time are the
                            // reference for every later move delta.
                            initialX = paramsF.x;
                            initialY = paramsF.y;

                            //get the touch location
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return false;
                        case MotionEvent.ACTION_UP:

                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            break;
                        case MotionEvent.ACTION_MOVE:

                            // clicked goes false once the window has moved more than 10 px from
                            // where the press began.
                            if (Math.abs(initialX-paramsF.x)>10 || Math.abs(initialY-paramsF.y)>10) {
                                clicked = false;
                            }

                            // x is negated because it is measured from the right edge: dragging 50
                            // px left raises x by 50. Both axes are then clamped between 0 and the
                            // screen size.
                            paramsF.x = initialX + (int) (-(event.getRawX() - initialTouchX));
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                            if (paramsF.x < 0)
                                paramsF.x = 0;
                            if (paramsF.y < 0)
                                paramsF.y = 0;
                            if (paramsF.x > size.x)
                                paramsF.x = size.x;
                            if (paramsF.y > size.y)
                                paramsF.y = size.y;

                            //Update the layout with new X & Y coordinate
                            windowManager.updateViewLayout(player_view, paramsF);
                            break;

                        default:
                            return false;
                    }
                    return false;
                }
            });
            Log.w(TAG,"panel on touch listener OK!");
        }
        catch(Exception e) {
            Log.w(TAG,"panel on touch listener FAILED!");
        }

        // A tap on the window body, like btn_close, reaches onClick and stops the service.
        player_view.setClickable(true);
        player_view.setOnClickListener(this);

        // The help text disappears 4 seconds after each start.
        help.postDelayed(new Runnable(){
            @Override
            public void run() {
                help.setVisibility(View.GONE);
            }
        },4000);

        pm=(PowerManager)getSystemService(POWER_SERVICE);
        // Keeps the screen on and wakes it while playing. The lock is released in onDestroy, or
        // here when a new start replaces it.
        if (wl != null && wl.isHeld()) wl.release();
        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired and keeps
        // it on while held.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "broadcastlock");
        wl.acquire();

        (new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!running) return;
                boolean active=false;
                if (AppController.getInstance()!=null)
                    active=AppController.getInstance().isForeground();
                // Polls once per second. Once stopSelf is called or the service is destroyed, no
                // further poll is posted.
                if (!active || !pm.isScreenOn()){
                    // get off from application , so stop this service.
                    stopSelf();

                } else {
                    // Reposts itself only while the app is foreground and the screen is on, so the
                    // first failed check ends polling.
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
        }).sendEmptyMessageDelayed(0,1000);

        // The URL goes through WebVideoPlayer's static field, assigned just before the player is
        // created on the layout's WebView.
        WebVideoPlayer.video_url=video_url;
        wvp =new WebVideoPlayer((WebView)player_view.findViewById(R.id.video));

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onClick(View v) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Each resource is null-checked, so this also works after a start that failed early.
     */
    @Override
    public void onDestroy() {
        if (wvp!=null) {
            wvp.Close();
            wvp=null;
        }
        if (wl!=null && wl.isHeld())
            wl.release();
        running=false;
        Log.i(TAG, "Service onDestroy");
        if (windowManager!=null && player_view!=null)
            windowManager.removeView(player_view);
        if (player_view!=null)
            player_view.setVisibility(View.GONE);
    }

    public static Intent StartService(Context con) {
            // YouTube embed address for the deeplink id, with fullscreen disabled and autoplay on.
            String videourl="http://www.youtube.com/embed/"+ Deeplink.deeplink+"?fs=0&autoplay=1;";

            Intent srv=new Intent(con,VideoPlayerWindowService.class);
            srv.putExtra(id, videourl);
            con.startService(srv);

            // Returns the same intent that was used to start the service.
            return srv;
    }

}
