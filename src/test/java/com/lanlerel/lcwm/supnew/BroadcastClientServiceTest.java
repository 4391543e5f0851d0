/*
 * Checks watching Anna's broadcast from Ulla's side. A chat message from Anna gives her a row in
 * the chat list, her startBroadcastEvent makes the row's live icon show, and clicking it yields
 * the intent for BroadcastClientService, which the test starts itself. While Ulla watches, the
 * floating window zooms and unzooms, and the backend's broadCast statistic for Anna's room rises.
 * Leaving the app makes the service stop itself and remove its window. A second test starts the
 * service straight from an intent and closes it with the window's button.
 */
package com.lanlerel.lcwm.supnew;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.ChatList;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.ChatModule_Socket.Tabs;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.utils.Common;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import static com.lanlerel.lcwm.TestSupport.waitUntil;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ulla watches Anna's broadcast from the live icon of Anna's row in the chat list. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastClientServiceTest {
    static final String ME = "5550201", ANNA = "5550101";
    OtherDevice anna;

    @Before
    public void setUp() throws Exception {
        TestSupport.loginAs(ME, "Ulla User", false);
        BroadcastClientService.running = false;
        AppController.broadcastservice = null;
        AppController.getInstance().emitHeartbeat("0");
        OtherDevice.heard(AppController.getInstance().getConnection());
        anna = new OtherDevice(ANNA, "MessageRes");
    }

    @After
    public void tearDown() throws Exception {
        // Anna goes off air after each test so her room is not left live for the next one.
        anna.emit("startBroadcastEvent", new JSONObject().put("room", ANNA).put("live", 0));
        anna.close();
    }

    /** The floating window of a broadcast service, null when none is open. */
    static View flyer() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Picks, among every view the shadow window manager holds, the one carrying the zoom
        // button.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) if (v.findViewById(R.id.btn_zoom) != null) return v;
        return null;
    }

    /** The room's broadcastTick records at the backend (its broadCast statistic). */
    static int ticks(String room) throws Exception {
        // The date range from 2000-01-01 to 2100-01-01 spans any record time.
        URL url = new URL(Common.GetStat + "?msisdn=" + room + "&years=2000&months=1&days=1&yeare=2100&monthe=1&daye=1");
        String json = new Scanner(url.openStream()).useDelimiter("\\A").next();
        return new JSONObject(json).getJSONObject("response").getInt("broadCast");
    }

    static View liveIcon(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ChatList)) continue;
            RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.rv);
            // Without measure and layout the list has no child rows to search.
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 2000);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View icon = rv.getChildAt(i).findViewById(R.id.broadcastImage);
                // The first row whose live icon is visible wins; null means nobody is shown as
                // live.
                if (icon.getVisibility() == View.VISIBLE) return icon;
            }
        }
        return null;
    }

    @Test
    public void watchesFromTheChatListUntilTheAppLeaves() throws Exception {
        anna.emit("Message", new JSONObject().put("from", ANNA).put("to", ME).put("type", "0").put("id", "bc" + System.currentTimeMillis())
                .put("payload", Base64.encodeToString("I am live".getBytes("UTF-8"), Base64.NO_WRAP)));
        // Waits until the app has stored a chat with Anna, so the chat list built next has her
        // row.
        waitUntil(() -> !AppController.getInstance().findDocumentIdOfReceiver(ANNA).isEmpty());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // There must be exactly one row, showing Anna's name even though the message carried only
        // her number.
        assertEquals(asList("Anna Agent"), Tabs.rows(Tabs.tab(main.get(), ChatList.class), R.id.storeName));
        assertNull(liveIcon(main.get()));
        // Anna goes live while the chat list exists: her icon shows once the app is back.
        main.pause();
        anna.emit("startBroadcastEvent", new JSONObject().put("room", ANNA).put("live", 1));
        // Waits for the live state to reach the app before resuming.
        waitUntil(() -> BroadcastSocket.isRoomLive(ANNA));
        main.resume();
        waitUntil(() -> liveIcon(main.get()) != null);
        liveIcon(main.get()).performClick();

        // The click leaves the watch intent in AppController, keyed by Anna's number, and the test
        // starts the service from it.
        Intent watch = AppController.broadcastservice;
        assertEquals(ANNA, watch.getStringExtra(BroadcastClientService.id));
        ServiceController<BroadcastClientService> service = Robolectric.buildService(BroadcastClientService.class, watch).create().startCommand(0, 1);
        View window = flyer();
        int small = window.getLayoutParams().width;
        window.findViewById(R.id.btn_zoom).performClick();
        // Zoom widens the window, and a second press restores the exact width.
        assertTrue(window.getLayoutParams().width > small);
        window.findViewById(R.id.btn_zoom).performClick();
        assertEquals(small, window.getLayoutParams().width);

        int before = ticks(ANNA);
        // The watcher records broadcastTick for Anna's room, and waiting for a rise avoids
        // depending on the starting count.
        waitUntil(() -> ticks(ANNA) > before);

        main.pause();
        // One second of main-looper time lets the service react to the app going to the
        // background.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(BroadcastClientService.running);
        // Destroy clears the running flag and the shared intent and removes the floating window.
        assertNull(AppController.broadcastservice);
        assertNull(flyer());
    }

    @Test
    public void closeStopsTheViewer() {
        Intent watch = new Intent(RuntimeEnvironment.getApplication(), BroadcastClientService.class).putExtra(BroadcastClientService.id, ANNA);
        ServiceController<BroadcastClientService> service = Robolectric.buildService(BroadcastClientService.class, watch).create().startCommand(0, 1);
        // The viewer floats as an application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) flyer().getLayoutParams()).type);
        flyer().findViewById(R.id.btn_close).performClick();
        // The close button makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
