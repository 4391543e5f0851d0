/*
 * Drives the live-camera form on MainActivity's third page through three clicks, while counting
 * the server's sendBroadcastUrlByEmail answers. A malformed address is refused locally with a
 * toast. A well-formed one under an unknown number gets the server's refusal and keeps the form
 * open. The same address under a known number swaps the form for the success view. The count of
 * two answers then shows the first click never reached the server, and destroying the activity
 * must take the fragment's own answer listener off the socket.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.view.View;
import android.widget.EditText;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.supnew.OpenCam;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** The live-camera tab of MainActivity: the link is sent by email through the chat server. */
@RunWith(RobolectricTestRunner.class)
public class OpenCamTest {

    @Test
    public void liveCameraLink() throws Exception {
        // A number the server does not know, so it refuses at first.
        TestSupport.loginAs("5550999", "Nobody", false);
        // This state is static and shared with other tests, so it is reset to make MainActivity's
        // chat tab start empty with the wait-for-chat list type off.
        ChatList.mChatData.clear();
        UsersList.listtype_waitforchat = false;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity act = main.get();
        act.viewPager.setCurrentItem(2);
        final View form = Tabs.tab(act, OpenCam.class).getView();
        final AtomicInteger answers = new AtomicInteger();
        act.mSocket.on("sendBroadcastUrlByEmail", a -> answers.incrementAndGet());
        EditText email = (EditText) form.findViewById(R.id.edit_opencam);

        email.setText("me@lcwm");
        form.findViewById(R.id.btn_camcont).performClick();
        // This is checked at once, with no waiting, because the address is judged on the click
        // itself.
        assertEquals(act.getString(R.string.opencam_wrongemail), ShadowToast.getTextOfLatestToast());

        email.setText("me@lcwm.example");
        form.findViewById(R.id.btn_camcont).performClick();
        // The answer arrives on the socket's thread, so waitUntil pumps the main looper until the
        // refusal toast shows.
        TestSupport.waitUntil(() -> act.getString(R.string.opencam_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, form.findViewById(R.id.opencam_edit).getVisibility());

        // The form and address stay the same; only the session's number changes, to one the server
        // knows.
        SessionMgr.getInstance(act).setPhoneNumberOfCurrentUser("5550201");
        form.findViewById(R.id.btn_camcont).performClick();
        TestSupport.waitUntil(() -> form.findViewById(R.id.opencam_ok).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.opencam_edit).getVisibility());
        // The server answers every request: the malformed address was never sent.
        assertEquals(2, answers.get());
        // The listener is read before teardown so the same object can be looked for on the socket
        // afterwards.
        Object listener = TestSupport.field(Tabs.tab(act, OpenCam.class), "sendEmailResp");
        main.pause().stop().destroy();
        assertFalse(act.mSocket.listeners("sendBroadcastUrlByEmail").contains(listener));
    }
}
