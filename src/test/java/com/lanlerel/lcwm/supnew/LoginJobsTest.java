/*
 * Covers the launcher's routing, email login in VerifyEmail against the backend, and the
 * profile-name step that leads to MainActivity. Helpers chain the screens as the app does. Each
 * next activity is built from the intent the previous one started, and the EnterURName result is
 * handed back to ProfileInfo by hand. The SessionMgr from setUp is checked after each flow to see
 * what a login stored. One test swaps the JVM-wide HTTPS socket factory, and it restores that
 * factory in a finally block.
 */
package com.lanlerel.lcwm.supnew;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlerel.lcwm.ChatModule_Socket.ChatList;
import com.lanlerel.lcwm.ChatModule_Socket.LoginCheckClass;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.ChatModule_Socket.RegistrationIntentService;
import com.lanlerel.lcwm.ChatModule_Socket.Tabs;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.deeplink.Deeplink;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start from the launcher, email login against the stand-in backend, profile name. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginJobsTest {

    /**
     * A fresh session per test, so the login flags asserted false really come from this test's
     * login.
     */
    private SessionMgr session;

    @Before
    public void setUp() {
        session = TestSupport.freshSession();
        // Both deep-link statics are nulled so the assertions after launch() prove this launch set
        // them.
        Deeplink.move_to_chat = Deeplink.move_to_chatid = null;
        // VerifyEmail.email is static and stays null until a login is sent, which
        // refusedInputShowsTheDialogAndSendsNothing relies on.
        VerifyEmail.email = null;
        // A device has an ANDROID_ID (VerifyEmail sends it); Robolectric's has none.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    /**
     * Builds LoginCheckClass with deep-link extras, checks that it finishes at once, and returns
     * the activity it started instead.
     */
    private static Intent launch() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), LoginCheckClass.class);
        in.putExtra("move_to_chat", "5550101").putExtra("move_to_chatid", "doc-anna");
        LoginCheckClass a = Robolectric.buildActivity(LoginCheckClass.class, in).create().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void launcherOpensWelcomeForANewUserAndMainForARegisteredOne() {
        assertEquals(WelcomeScreen.class.getName(), launch().getComponent().getClassName());
        assertEquals("5550101", Deeplink.move_to_chat);
        assertEquals("doc-anna", Deeplink.move_to_chatid);
        boolean registration = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every queued service start and ORs in whether one of them was
        // RegistrationIntentService, so its position in the queue does not matter.
        for (Intent s; (s = app.getNextStartedService()) != null; ) {
            registration |= RegistrationIntentService.class.getName().equals(s.getComponent().getClassName());
        }
        assertTrue(registration);

        TestSupport.loginAs("5550201", "Ulla User", false);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        // The same registered user with IsprofileUpdate(false) is sent back to WelcomeScreen, so
        // the launcher checks the profile flag as well as the login.
        TestSupport.loginAs("5550201", "Ulla User", false).IsprofileUpdate(false);
        assertEquals(WelcomeScreen.class.getName(), launch().getComponent().getClassName());
    }

    /** WelcomeScreen, then VerifyEmail with the given input, its button pressed. */
    private static VerifyEmail login(String email, String password) {
        // Each step's activity is built from the intent the previous one started, so the real
        // extras flow on to VerifyEmail.
        WelcomeScreen w = Robolectric.setupActivity(WelcomeScreen.class);
        w.findViewById(R.id.welcome_continue).performClick();
        Intent next = shadowOf(w).getNextStartedActivity();
        VerifyEmail v = Robolectric.buildActivity(VerifyEmail.class, next).setup().get();
        v.editEmail.setText(email);
        v.editPassword.setText(password);
        v.findViewById(R.id.email_next).performClick();
        return v;
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no dialog has been shown yet, so waitUntil can keep polling without
        // failing.
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** ProfileInfo as VerifyEmail opens it, the name step, then MainActivity as ProfileInfo opens it. */
    private static MainActivity main(Intent toProfile, String name) throws Exception {
        // ProfileInfo finishes only after its save completes, which is why the finish is awaited
        // before MainActivity is built from the intent it started.
        ProfileInfo p = name(Robolectric.buildActivity(ProfileInfo.class, toProfile).setup().get(), name);
        TestSupport.waitUntil(() -> p.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
    }

    /** Then the chat server knows her socket at once: an agent's message arrives live, and she is online. */
    @Test
    public void knownUserReachesProfileInfoWithTheSessionFilledThenMain() throws Exception {
        final VerifyEmail v = login("ulla@lcwm.example", "ulla123");
        TestSupport.waitUntil(() -> v.isFinishing());
        Intent next = shadowOf(v).getNextStartedActivity();
        assertEquals(ProfileInfo.class.getName(), next.getComponent().getClassName());
        // VerifyEmail passes the backend's uid for this email to ProfileInfo as fakemsisdn.
        assertEquals("5550201", next.getStringExtra("fakemsisdn"));
        assertTrue(session.getlogin());
        assertTrue(session.getnumberVerified());
        assertEquals("5550201", session.getPhoneNumberOfCurrentUser());
        assertEquals("Ulla User", session.getnameOfCurrentUser());
        assertEquals("ulla@lcwm.example", session.getemailOfCurrentUser());

        ChatList chats = Tabs.tab(main(next, "Ulla User"), ChatList.class);
        assertFalse(session.getIsAgent());
        OtherDevice anna = new OtherDevice("5550101", "MessageRes");
        // A fresh id on each run keeps the message unique. The payload is the Base64 of "Welcome"
        // with NO_WRAP, so no newline is appended, and the row is then expected to show the
        // decoded text.
        anna.emit("Message", new JSONObject().put("to", "5550201").put("type", "0").put("id", "w" + System.nanoTime())
                .put("payload", Base64.encodeToString("Welcome".getBytes("UTF-8"), Base64.NO_WRAP)));
        TestSupport.waitUntil(() -> Tabs.rows(chats, R.id.newMessage).contains("Welcome"));
        anna.close();
        // Read from the backend user record after the message has been seen in the chat list.
        assertEquals("0", TestSupport.field(TestSupport.backendUser("5550201"), "online"));
    }

    @Test
    public void agentWhoLogsInByEmailGetsTheAgentsTabAndStatistics() throws Exception {
        final VerifyEmail v = login("anna@lcwm.example", "anna123");
        TestSupport.waitUntil(() -> v.isFinishing());
        TabLayout tabs = (TabLayout) main(shadowOf(v).getNextStartedActivity(), "Anna Agent").findViewById(R.id.tab_layout);
        // An agent's main screen has a single tab, "Chats".
        assertEquals(1, tabs.getTabCount());
        assertEquals("Chats", tabs.getTabAt(0).getText().toString());
        ListView settings = (ListView) Robolectric.setupActivity(Settings.class).findViewById(R.id.settingsListView);
        // For an agent the Statistics row is the last row of Settings.
        assertEquals(v.getString(R.string.statistic), settings.getAdapter().getItem(settings.getCount() - 1));
    }

    @Test
    public void userToActivateGetsTheActivationView() throws Exception {
        final VerifyEmail v = login("nina@lcwm.example", "nina123");
        // The activation view replaces the login view and shows the email, and nothing is stored
        // in the session.
        TestSupport.waitUntil(() -> v.findViewById(R.id.login_email2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v.findViewById(R.id.login_email).getVisibility());
        assertEquals("nina@lcwm.example", ((TextView) v.findViewById(R.id.email_useremail)).getText().toString());
        assertFalse(session.getlogin());
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() throws Exception {
        final String error = RuntimeEnvironment.getApplication().getString(R.string.email_error);
        VerifyEmail v = login("pete@lcwm.example", "wrong-pass");
        // The wrong password ends in the same email_error dialog that an unreachable server gives,
        // and the screen stays open.
        TestSupport.waitUntil(() -> error.equals(dialogText()));
        assertFalse(v.isFinishing());
        assertFalse(session.getlogin());
    }

    /**
     * The URL is fixed in VerifyEmail and the backend serves the whole JVM, so the server is made
     * unreachable below the app: every new HTTPS connection is refused while this runs.
     */
    @Test
    public void unreachableServerShowsTheErrorDialog() throws Exception {
        final String error = RuntimeEnvironment.getApplication().getString(R.string.email_error);
        // The default factory is JVM-wide, so it is saved first and restored in finally. Otherwise
        // every later HTTPS test in the same JVM would have its connections refused.
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new Refused());
        try {
            login("pete@lcwm.example", "pete123");
            TestSupport.waitUntil(() -> error.equals(dialogText()));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        }
        assertFalse(session.getlogin());
    }

    @Test
    public void refusedInputShowsTheDialogAndSendsNothing() {
        // Each pair fails the check in one way: an email ending in a dot, a 5-character password,
        // a 21-character password, a domain without a dot, and an address without "@". The
        // 7-character passwords do pass.
        String[][] refused = {{"a@b.", "secret1"}, {"pete@lcwm.example", "short"},
                {"pete@lcwm.example", "twenty-one-characters"}, {"pete@lcwmexample", "pete123"},
                {"pete.lcwm.example", "pete123"}};
        for (String[] in : refused) {
            // Reset so dialogText() reads this pair's dialog and not one left by the previous
            // pair.
            ShadowAlertDialog.reset();
            login(in[0], in[1]);
            // The message names the pair, so a failure shows which input got through.
            assertEquals(in[0] + "/" + in[1], "Enter valid email and password", dialogText());
            assertNull(VerifyEmail.email);
        }
    }

    @Test
    public void leavingTheScreenKeepsTheEmailButNotThePassword() {
        // With no intent extras this is a bare VerifyEmail; the full pause, stop and destroy lets
        // its leaving-screen handling run before a new instance is made.
        ActivityController<VerifyEmail> c = Robolectric.buildActivity(VerifyEmail.class).setup();
        c.get().editEmail.setText("pete@lcwm.example");
        c.get().editPassword.setText("pete123");
        c.pause().stop().destroy();
        VerifyEmail again = Robolectric.setupActivity(VerifyEmail.class);
        assertEquals("pete@lcwm.example", again.editEmail.getText().toString());
        // The password must not be persisted under login_password in the default preferences,
        // while the email is restored into the new instance.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(again).contains("login_password"));
    }

    /** ProfileInfo as VerifyEmail opens it; the name is typed in EnterURName and returned. */
    private static ProfileInfo name(ProfileInfo p, String name) {
        // Robolectric does not deliver results between activities built separately, so
        // EnterURName's result code and intent are passed into ProfileInfo with receiveResult.
        p.findViewById(R.id.profile_setname).performClick();
        Intent toName = shadowOf(p).getNextStartedActivity();
        EnterURName e = Robolectric.buildActivity(EnterURName.class, toName).setup().get();
        ((EditText) e.findViewById(R.id.editText_addName)).setText(name);
        e.findViewById(R.id.okAddName).performClick();
        shadowOf(p).receiveResult(toName, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        return p;
    }

    @Test
    public void profileNameIsCheckedSavedOnTheServerAndOpensMain() throws Exception {
        // The session name is set first so the later assertions show the session was overwritten
        // with the new name.
        session.setnameOfCurrentUser("Pete Poor");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ProfileInfo.class).putExtra("fakemsisdn", "5550202");
        final ProfileInfo p = Robolectric.buildActivity(ProfileInfo.class, in).setup().get();

        // "9 Lives" is refused with the nameerror_chr toast. ProfileInfo neither finishes nor
        // starts anything, so the next name can be tried on the same screen.
        name(p, "9 Lives");
        assertEquals(p.getString(R.string.nameerror_chr), ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        assertNull(shadowOf(p).getNextStartedActivity());

        name(p, "Peter Poorly");
        TestSupport.waitUntil(() -> p.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Peter Poorly", session.getnameOfCurrentUser());
        // A saved name also marks the profile as updated, which the launcher checks in
        // launcherOpensWelcomeForANewUserAndMainForARegisteredOne.
        assertTrue(session.getIsprofileUpdate());

        // The server keeps it: the next login brings the new name.
        final VerifyEmail v = login("pete@lcwm.example", "pete123");
        TestSupport.waitUntil(() -> v.isFinishing());
        assertEquals("Peter Poorly", session.getnameOfCurrentUser());
    }

    @Test
    public void backInEnterURNameOpensMain() {
        // Built without an intent, as from Settings; back goes to MainActivity and finishes the
        // screen.
        EnterURName e = Robolectric.setupActivity(EnterURName.class);
        e.onBackPressed();
        Intent next = shadowOf(e).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(e.isFinishing());
    }

    /** Refuses every connection, as a server that cannot be reached does. */
    static class Refused extends SSLSocketFactory {
        /**
         * Declared to return Socket so each override can be written as return refuse(), but it
         * always throws a ConnectException. HttpsURLConnection passes that on to VerifyEmail as an
         * IOException.
         */
        private static Socket refuse() throws IOException {
            throw new ConnectException("Connection refused");
        }
        public Socket createSocket() throws IOException { return refuse(); }
        public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { return refuse(); }
        public Socket createSocket(String h, int p) throws IOException { return refuse(); }
        public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return refuse(); }
        public Socket createSocket(InetAddress h, int p) throws IOException { return refuse(); }
        public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return refuse(); }
        /**
         * Empty cipher lists are enough because no socket is ever created.
         */
        public String[] getDefaultCipherSuites() { return new String[0]; }
        public String[] getSupportedCipherSuites() { return new String[0]; }
    }
}
