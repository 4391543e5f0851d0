/*
 * Runs a broadcast request from Anna to Ulla end to end. setUp logs Ulla in and announces her with
 * a Heartbeat. It then creates Anna as an OtherDevice that hears broadcastRequest events, delivers
 * a push to MyGcmListenerService and opens BroadcastCall from the activity the push started. Each
 * test either answers the screen's dialog or lets Anna or the countdown end it. It then checks
 * what Anna received, whether the presenter service was started, and that the screen finishes.
 */
package com.lanlerel.lcwm.supnew;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.MyGcmListenerService;
import com.lanlerel.lcwm.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lanlerel.lcwm.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push broadcastRequest from Anna to Ulla: the request screen, its answers and its countdown. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastCallTest {
    static final String ME = "5550201", ANNA = "5550101";
    final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    OtherDevice anna;
    ActivityController<BroadcastCall> screen;
    AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        TestSupport.loginAs(ME, "Ulla User", false);
        // These static flags are cleared so a service intent left by an earlier test cannot pass
        // for this one.
        BroadcastPresenterService.running = false;
        AppController.broadcastservice = null;
        // Every media source reports 1000 ms and prepares at once, and each created player is kept
        // so the test can check that a sound plays.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        AppController.getInstance().emitHeartbeat("0");
        OtherDevice.heard(AppController.getInstance().getConnection());
        anna = new OtherDevice(ANNA, "broadcastRequest");

        Bundle push = new Bundle();
        // The caller's name travels Base64-encoded without line breaks, and the dialog must show
        // it decoded.
        push.putString("message", new JSONObject().put("broadcastRequest", 1).put("from", ANNA)
                .put("fromName", Base64.encodeToString("Anna Agent".getBytes(), Base64.NO_WRAP)).toString());
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // The push handler starts the screen; its intent is taken and used to build the activity.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen = Robolectric.buildActivity(BroadcastCall.class, opened).setup();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    @After
    public void tearDown() {
        anna.close();
    }

    private void annaGot(String action) throws Exception {
        // Only the first event Anna got is checked, for its action and its sender.
        waitUntil(() -> !anna.received.isEmpty());
        assertEquals(action, anna.received.get(0).getString("action"));
        assertEquals(ME, anna.received.get(0).getString("from"));
    }

    @Test
    public void acceptPresentsTheCamera() throws Exception {
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" Anna Agent"));
        // Waits until the newest player created is playing.
        waitUntil(() -> players.size() > 0 && players.get(players.size() - 1).isPlaying());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        annaGot("accept");
        // Accepting sets the presenter service intent, keyed by Ulla's own number, and starts that
        // very intent.
        assertEquals(ME, AppController.broadcastservice.getStringExtra(BroadcastPresenterService.id));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(AppController.broadcastservice::filterEquals));
        waitUntil(() -> screen.get().isFinishing());
    }

    @Test
    public void declineSendsDecline() throws Exception {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        annaGot("decline");
        waitUntil(() -> screen.get().isFinishing());
        // Declining must leave no presenter service intent behind.
        assertNull(AppController.broadcastservice);
    }

    @Test
    public void declineOfTheOtherSideClosesTheDialog() throws Exception {
        anna.emit("broadcastRequest", new JSONObject().put("from", ANNA).put("to", ME).put("action", "decline"));
        waitUntil(() -> !dialog.isShowing());
        waitUntil(() -> screen.get().isFinishing());
    }

    /** Each 1.5 s tick counts down (38 ticks, about 55 s); with nobody answering, the screen declines and ends at 0. */
    @Test
    public void endsWhenTheCountdownRunsOut() throws Exception {
        // With 2 ticks left instead of 38, the countdown ends after about 3 s, inside waitUntil's
        // 15 s limit; the full 55 s would time out.
        ReflectionHelpers.setField(screen.get(), "broadcast_req_recvid_cnt", 2);
        assertFalse(screen.get().isFinishing());
        waitUntil(() -> screen.get().isFinishing());
        assertFalse(dialog.isShowing());
        annaGot("decline");
    }
}
