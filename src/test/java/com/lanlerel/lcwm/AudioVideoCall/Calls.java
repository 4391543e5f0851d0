package com.lanlerel.lcwm.AudioVideoCall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.utils.Common;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the call tests: the call screen as a push opens it, and the stand-in's API. */
class Calls {
    static final String ANNA = "5550101", BORIS = "5550102", ULLA = "5550201", PETE = "5550202";

    /** Resets what the call classes keep in statics and logs uid in. */
    static void login(String uid, String name, boolean agent) throws Exception {
        TestSupport.loginAs(uid, name, agent);
        WebVideoPlayer.video_url = null;
        CallActivity.instance = null;
        Common.MainScreenCalled = true;
        TestSupport.waitUntil(() -> AppController.getInstance().isSocketConnected());
        AppController.getInstance().emitHeartbeat("0");
    }

    static CallActivity open(String callerId, String name, boolean video) {
        return show(Robolectric.buildActivity(CallActivity.class, new Intent(RuntimeEnvironment.getApplication(), CallActivity.class)
                .putExtra("CallerId", callerId).putExtra("Username", name).putExtra("isVideo", video)).setup().get());
    }

    static CallActivity show(Intent it) {
        return show(Robolectric.buildActivity(CallActivity.class, it).setup().get());
    }

    /**
     * Robolectric leaves the window GONE, which keeps the stopwatch (a Chronometer) from ticking;
     * on a device the window of the resumed screen is visible.
     */
    static CallActivity show(CallActivity call) {
        call.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return call;
    }

    static JSONObject api(String name, String msisdn) throws Exception {
        try (InputStream in = new URL(Common.MAIN_LINK1 + name + "?msisdn=" + msisdn).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    static int balance(String msisdn) throws Exception {
        return Integer.parseInt(api("getCreditPlans", msisdn).getString("mainBal"));
    }

    /** Presses the dialog's positive button (its listener runs through the main looper). */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets n seconds pass (and a little more, so the tick due at the n-th second has run). */
    static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n * 1000L + 100));
    }
}
