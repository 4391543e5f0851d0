/*
 * Fills in the MakeAgent form as a plain user who has not become an agent, then checks the
 * language checks that refuse the form with a toast. It then follows a valid form through the
 * confirm dialog to WaitAgentActivity and on to MainActivity. The wait screen is driven by
 * advancing the main looper's clock while polling, until it finishes once the session is marked as
 * an agent. The terms link is checked to load the fixed terms URL in WebPage.
 */
package com.lanlerel.lcwm.supnew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.widget.Spinner;

import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.ChatModule_Socket.WebPage;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MakeAgentTest {
    SessionMgr session;
    MakeAgent form;

    @Before
    public void setUp() {
        // Nina, whom no other job uses, is the one to become an agent.
        session = TestSupport.loginAs("5550301", "Nina New", false);
        // The form is set up once per test, so the two sends in the first test reuse the same
        // screen.
        form = Robolectric.setupActivity(MakeAgent.class);
    }

    /**
     * Positions index the language spinners. Index 0 of the first spinner means no language
     * chosen, as the first test shows.
     */
    private void send(int language, int otherLanguage) {
        ((Spinner) form.findViewById(R.id.spinner_language)).setSelection(language);
        ((Spinner) form.findViewById(R.id.spinner_otherlanguage)).setSelection(otherLanguage);
        form.findViewById(R.id.button_validation).performClick();
    }

    @Test
    public void noFirstLanguageOrTheSameTwiceIsRefusedAndNothingSent() {
        send(0, 2);
        assertEquals(form.getString(R.string.error_language), ShadowToast.getTextOfLatestToast());
        // The same language chosen twice is refused with its own toast. Neither refused case opens
        // the confirm dialog.
        send(2, 2);
        assertEquals(form.getString(R.string.error_language_same), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aValidFormMakesTheUserAnAgentWithTheAgentsTabs() throws Exception {
        send(1, 2);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work posted to the main thread by the positive button before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toWait = shadowOf(form).getNextStartedActivity();
        assertEquals(WaitAgentActivity.class.getName(), toWait.getComponent().getClassName());

        final WaitAgentActivity wait = Robolectric.buildActivity(WaitAgentActivity.class, toWait).setup().get();
        // Each poll advances the main looper by one second, so delayed posts in WaitAgentActivity
        // get to run between checks for its finish.
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return wait.isFinishing();
        });
        // The agent flag is checked once the wait screen has finished, and MainActivity is then
        // built from the intent that screen started.
        assertTrue(session.getIsAgent());
        Intent toMain = shadowOf(wait).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Chats", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void theTermsTextOpensTheTermsPage() {
        form.findViewById(R.id.checkBox_terms_text).performClick();
        WebPage page = Robolectric.buildActivity(WebPage.class, shadowOf(form).getNextStartedActivity()).setup().get();
        // The terms page URL is fixed and must load as is in the web view.
        assertEquals("https://www.app-service.example/pp/termsLCWM.html",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
