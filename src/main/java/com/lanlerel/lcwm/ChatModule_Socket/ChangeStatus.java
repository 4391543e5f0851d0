/*
 * Background service that watches whether this app's process is in the foreground and tells the
 * server through AppController when that changes. A timer polls every 2 seconds, and the isMgsSent
 * flag makes each change emit only once: a heartbeat and contact update with "0" on entering the
 * foreground, and with "1" on leaving it. When the task is swiped away, the service sends a final
 * status and heartbeat packet itself and then stops.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.lanlerel.lcwm.utils.SessionMgr;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeStatus extends Service {

    /**
     * The single polling timer; it is replaced on each start command and cleared in onDestroy.
     */
    Timer timer;

    Context mcontext = this;

    /**
     * Set true once the foreground "0" messages are sent and false once the "1" messages are sent,
     * so each poll acts only when the foreground state differs from the last report.
     */
    private Boolean isMgsSent = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        running = true;
        // Repeated start commands reach this method, so the old timer is cancelled first to keep a
        // single poller running.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        timer = new Timer();
        // First run is immediate (delay 0), then every 2000 ms on the timer's own thread, not the
        // main thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isMgsSent && isAppOnForeground(mcontext)) {
                    Log.d("app is in", "" + isAppOnForeground(mcontext));
                    isMgsSent = true;
                    Log.d("log11", "4");
                    AppController.getInstance().emitHeartbeat("0");
                    AppController.getInstance().informContactsOfChangingStatus("0");
                }

                if (isMgsSent && !isAppOnForeground(mcontext)) {
                    Log.d("log11", "8");
                    Log.d("app is in 1", "" + isAppOnForeground(mcontext));
                    isMgsSent = false;
                    AppController.getInstance().emitHeartbeat("1");
                    AppController.getInstance().informContactsOfChangingStatus("1");

                    // History is fetched only when the stored session string is not "true"; the
                    // string must be non-null here or the timer thread throws.
                    if (!SessionMgr.getInstance(mcontext).getIsloggeggInfirsttime().equals("true")) {
                        AppController.getInstance().getHistory();
                    }
                }
            }
        }, 0, 2000L);

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again and restarts polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * True from the first start command until onDestroy.
     */
    public static boolean running = false;

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        JSONObject obj = new JSONObject();

        // The killed flag is saved in the session before anything is emitted.
        SessionMgr.getInstance(this).IsapplicationisKilled(true);

        try {
            obj.put("from", SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser());
            obj.put("status", "0");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Status "0" is sent directly as a changeSt event, without going through
        // informContactsOfChangingStatus.
        AppController.getInstance().emit(ServerEvents.changeSt.value, obj);

        JSONObject obj1 = new JSONObject();

        try {
            obj1.put("pushtoken", AppController.getInstance().getPushToken());
            obj1.put("from", SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser());
            obj1.put("status", "0");
            // ANDROID_ID is read from secure settings as the device identifier.
            obj1.put("deviceId", Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            obj1.put("device", "android");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppController.getInstance().emit(ServerEvents.getHeartbeat.value, obj1);

        // Stops only after both packets are handed to AppController.
        stopSelf();
    }

    private boolean isAppOnForeground(Context context) {
        // True when this app's process is running with foreground importance
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            // A null process list counts as background.
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
