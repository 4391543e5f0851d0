/*
 * Robolectric test of the Status screen: it shows the status stored in the session, and saving an
 * edited status updates the session and the shown text, then shows a success toast once the server
 * answers.
 */
package com.lanlerel.lcwm.supnew;

import android.widget.EditText;
import android.widget.TextView;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    @Test
    public void showsTheStoredStatusAndSavesANewOneInTheSessionAndOnTheServer() throws Exception {
        SessionMgr session = TestSupport.loginAs("5550301", "Nina New", false);
        // The status is stored before the screen is created, so the screen must read it when it
        // opens.
        session.setcurrentUserstatus("Out fishing");
        Status screen = Robolectric.setupActivity(Status.class);
        TextView shown = (TextView) screen.findViewById(R.id.status_current);
        assertEquals("Out fishing", shown.getText().toString());

        ((EditText) screen.findViewById(R.id.status_edit)).setText("Back at work");
        screen.findViewById(R.id.status_save).performClick();
        // Session and view are checked right after the click, so both must change at once, not
        // only after the server answers.
        assertEquals("Back at work", session.getcurrentUserstatus());
        assertEquals("Back at work", shown.getText().toString());
        // The toast answers the server's errNum 0 for this user's UpdateStatus.
        TestSupport.waitUntil(() -> screen.getString(R.string.status_saved).equals(ShadowToast.getTextOfLatestToast()));
    }
}
