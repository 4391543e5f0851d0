/*
 * Checks that ChangeStatus, which login starts through SessionMgr, reports the app's foreground
 * state over the socket. Each change sends one changeSt and one Heartbeat: status 0 in the
 * foreground and 1 in the background. Going to the background also sends a GetMessages. A WireTap
 * on the connection records the sent events, and foreground fakes the ActivityManager's process
 * list. onTaskRemoved marks the app as killed, stops the service and sends status 0 once more.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;

import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static com.lanlerel.lcwm.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ulla's online status, as the ChangeStatus service that SessionMgr starts reports it. */
@RunWith(RobolectricTestRunner.class)
public class ChangeStatusTest {
    WireTap tap;

    /** What the system says of this process. */
    static void foreground(boolean front) {
        Context app = RuntimeEnvironment.getApplication();
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        // Background is simulated with IMPORTANCE_CACHED; foreground uses IMPORTANCE_FOREGROUND.
        info.importance = front ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** The n-th Heartbeat and changeSt carry the status, and no more follow on later ticks. */
    private void sentOnce(int n, String status) throws Exception {
        waitUntil(() -> tap.sent("changeSt").size() >= n && tap.sent("Heartbeat").size() >= n);
        // The 2.5 s sleep lets later ticks run, so a repeat of the same status would show up as an
        // extra event.
        Thread.sleep(2500);
        for (String event : new String[]{"changeSt", "Heartbeat"}) {
            assertEquals(n, tap.sent(event).size());
            assertEquals(status, tap.sent(event).get(n - 1).getString("status"));
            assertEquals("5550201", tap.sent(event).get(n - 1).getString("from"));
        }
    }

    @Test
    public void reportsEachChangeOnceAndTheTaskRemoval() throws Exception {
        // running is static, so it is cleared before the service is started in this test.
        ChangeStatus.running = false;
        SessionMgr session = TestSupport.loginAs("5550201", "Ulla User", false);
        waitUntil(() -> AppController.getInstance().isSocketConnected());
        Thread.sleep(300);
        // The tap is attached after a short pause, so only events sent from then on are counted.
        tap = new WireTap(AppController.getInstance().getConnection());
        // Login must have started ChangeStatus; its intent is reused to build the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ChangeStatus.class.getName(), started.getComponent().getClassName());

        foreground(true);
        ServiceController<ChangeStatus> service = Robolectric.buildService(ChangeStatus.class, started).create().startCommand(0, 1);
        sentOnce(1, "0");
        assertTrue(tap.sent("GetMessages").isEmpty());

        foreground(false);
        sentOnce(2, "1");
        // Moving to the background sends exactly one GetMessages.
        assertEquals(1, tap.sent("GetMessages").size());

        service.get().onTaskRemoved(null);
        assertTrue(session.getapplicationisKilled());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After the task is removed, a third pair goes out, with status 0 in both events.
        waitUntil(() -> tap.sent("Heartbeat").size() == 3 && tap.sent("changeSt").size() == 3);
        assertEquals("0", tap.sent("changeSt").get(2).getString("status"));
        assertEquals("0", tap.sent("Heartbeat").get(2).getString("status"));
        service.destroy();
        // Destroying the service clears the static running flag.
        assertFalse(ChangeStatus.running);
    }
}
