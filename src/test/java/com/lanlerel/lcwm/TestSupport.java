package com.lanlerel.lcwm;

import android.os.Looper;

import com.lanlerel.lcwm.utils.SessionMgr;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: a logged-in session as VerifyEmail and ProfileInfo leave it, and waiting
 * for answers of the stand-in backend (stubs/backend), which arrive on other threads.
 */
public class TestSupport {

    /** SessionMgr is a process singleton: bind it to this test's application. */
    public static SessionMgr freshSession() {
        SessionMgr.Reset();
        return SessionMgr.getInstance(RuntimeEnvironment.getApplication());
    }

    public static SessionMgr loginAs(String uid, String name, boolean agent) {
        SessionMgr s = freshSession();
        s.Islogedin(true);
        s.IsnumberVerified(true);
        s.IsprofileUpdate(true);
        s.setPhoneNumberOfCurrentUser(uid);
        s.setnameOfCurrentUser(name);
        s.setIsAgent(agent);
        return s;
    }

    /** Runs the main looper until cond holds; fails after 15 s. */
    public static void waitUntil(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(50);
        }
    }
}
