package com.lanlerel.lcwm;

import android.os.Looper;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import io.socket.emitter.Emitter;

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

    /** An event of the chat server, as the app's socket hands it on. */
    public static void fromChatServer(String event, JSONObject ev) throws Exception {
        for (Emitter.Listener l : AppController.getInstance().getConnection().listeners(event)) l.call(ev);
        waitUntil(() -> true);
    }

    /** A user as the stand-in backend (of the JVM's class loader) keeps it. */
    public static Object backendUser(String uid) throws Exception {
        Object data = field(ClassLoader.getSystemClassLoader().loadClass("stubs.backend.Backend"), "data");
        for (Object user : (List<?>) field(data, "users")) if (uid.equals(field(user, "msisdn"))) return user;
        return null;
    }

    /** Field name of o, or the static one of class o. */
    public static Object field(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }
}
