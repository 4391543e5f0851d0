/*
 * Starts BroadcastPresenterService as the logged-in agent through a Robolectric ServiceController
 * and checks the overlay window it adds shows the presenter view as an application overlay. It
 * then closes the service from that window and checks that the shared static intent, the running
 * flag and the overlay are cleared and that the room stops being live on the chat server.
 */
package com.lanlerel.lcwm.supnew;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static com.lanlerel.lcwm.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Boris presents his camera, as BroadcastCall starts it after he accepts a request. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastPresenterServiceTest {
    static final String ME = "5550102";

    @Before
    public void setUp() {
        TestSupport.loginAs(ME, "Boris Agent", true);
        // running is a static flag that outlives a single test, so it is reset here; the
        // assertFalse after destroy then reflects this run only.
        BroadcastPresenterService.running = false;
    }

    @Test
    public void presentsTheRoomUntilClosed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The intent is stored in AppController.broadcastservice before the service is built from
        // it, so the later assertNull shows the service cleared that shared reference itself.
        AppController.broadcastservice = new Intent(app, BroadcastPresenterService.class).putExtra(BroadcastPresenterService.id, ME);
        ServiceController<BroadcastPresenterService> service =
                Robolectric.buildService(BroadcastPresenterService.class, AppController.broadcastservice).create().startCommand(0, 1);

        // flyer() returns the window the service added to the WindowManager, or null once it has
        // been removed.
        View window = BroadcastClientServiceTest.flyer();
        assertEquals(View.VISIBLE, window.findViewById(R.id.glvPresenter).getVisibility());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        // The room goes live on the socket asynchronously, so it is polled rather than asserted at
        // once.
        waitUntil(() -> BroadcastSocket.isRoomLive(ME));

        // The close button has to stop the service from inside. destroy() is then driven by hand,
        // because a Robolectric ServiceController runs onDestroy only when asked.
        window.findViewById(R.id.btn_close).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertNull(AppController.broadcastservice);
        assertFalse(BroadcastPresenterService.running);
        assertNull(BroadcastClientServiceTest.flyer());
        waitUntil(() -> !BroadcastSocket.isRoomLive(ME));
    }
}
