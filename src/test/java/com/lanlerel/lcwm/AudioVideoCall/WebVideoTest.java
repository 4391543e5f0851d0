/*
 * Checks web video in two places. The first is the frame inside a call, filled from the static
 * WebVideoPlayer.video_url when the call screen opens. The second is VideoPlayerWindowService's
 * floating window, started either from a video deep link or directly with the URL under the
 * service's id extra. The tests check the last URL each WebView loaded, the close dialog, the
 * service stopping itself, and that a second start command removes the earlier window and releases
 * its wake lock.
 */
package com.lanlerel.lcwm.AudioVideoCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.deeplink.Deeplink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static com.lanlerel.lcwm.AudioVideoCall.Calls.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Web video in a call's frame and in the floating window a video link opens. */
@RunWith(RobolectricTestRunner.class)
public class WebVideoTest {
    /**
     * The embed URL both players must load, trailing semicolon included. The deep link's last path
     * segment abc123 reappears in it.
     */
    static final String URL = "http://www.youtube.com/embed/abc123?fs=0&autoplay=1;";

    @Test
    public void videoPlaysInTheCallUntilClosed() throws Exception {
        login(ULLA, "Ulla User", false);
        // Set before the call screen is built, because the frame is already visible and loaded
        // right after creation.
        WebVideoPlayer.video_url = URL;
        CallActivity call = open(ANNA, "Anna Agent", false);
        View frame = call.findViewById(R.id.video_frame);
        WebView web = call.findViewById(R.id.video2);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // A blank page first makes the reload click's reload of the URL observable.
        web.loadUrl("about:blank");
        call.findViewById(R.id.video_reload).performClick();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        call.findViewById(R.id.video_close).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(call.getString(R.string.close_video), shadowOf(ask).getMessage().toString());
        ok(ask);
        // After the close is confirmed, the frame is hidden and its WebView is blanked.
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    private VideoPlayerWindowService start(Intent it) {
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(VideoPlayerWindowService.class, it).create().startCommand(0, 1).get();
    }

    @Test
    public void videoLinkPlaysInTheFloatingWindowUntilTapped() throws Exception {
        login(ULLA, "Ulla User", false);
        Robolectric.buildActivity(Deeplink.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.app-service.example/video/abc123"))).setup();
        Intent it;
        // Deeplink may start other services first, so started-service intents are skipped until
        // the player's intent appears.
        do it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!it.getComponent().getClassName().equals(VideoPlayerWindowService.class.getName()));
        VideoPlayerWindowService player = start(it);
        WebView web = player.player_view.findViewById(R.id.video);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // A tap on the floating view stops the service.
        player.player_view.performClick();
        assertTrue(shadowOf(player).isStoppedBySelf());
    }

    @Test
    public void aSecondLinkReplacesTheWindowAndItsWakeLock() throws Exception {
        login(ULLA, "Ulla User", false);
        ServiceController<VideoPlayerWindowService> c = Robolectric.buildService(VideoPlayerWindowService.class,
                new Intent().putExtra(VideoPlayerWindowService.id, URL)).create().startCommand(0, 1);
        View first = c.get().player_view;
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // A second start command with id 2 must release the first wake lock and remove the first
        // view from the WindowManager. The new view must be added with the overlay window type.
        c.startCommand(0, 2);
        assertFalse(lock.isHeld());
        WindowManager wm = (WindowManager) c.get().getSystemService(Context.WINDOW_SERVICE);
        assertFalse(((ShadowWindowManagerImpl) shadowOf(wm)).getViews().contains(first));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) c.get().player_view.getLayoutParams()).type);
        c.destroy();
    }

    @Test
    public void floatingWindowClosesWhenTheAppLeavesTheForeground() throws Exception {
        login(ULLA, "Ulla User", false);
        // A resumed plain activity puts the app in the foreground.
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        VideoPlayerWindowService player = start(new Intent().putExtra(VideoPlayerWindowService.id, URL));
        seconds(2);
        assertFalse(shadowOf(player).isStoppedBySelf());
        app.pause();
        seconds(1);
        // The service keeps running while the activity is resumed, and one second after the pause
        // it has stopped itself.
        assertTrue(shadowOf(player).isStoppedBySelf());
    }
}
