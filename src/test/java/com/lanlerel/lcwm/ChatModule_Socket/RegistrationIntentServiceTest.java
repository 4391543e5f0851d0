/*
 * Checks that the push token reaches the chat server. With a logged-in, connected session, a
 * WireTap records the socket's outgoing events. The launcher activity is then started, and the
 * RegistrationIntentService it asked for is run by hand from its recorded intent. The Firebase
 * token must end up stored in AppController and appear as pushtoken in a sent Heartbeat.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanlerel.lcwm.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.lanlerel.lcwm.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher starts the push registration; its token goes to the chat server with the Heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    @Test
    public void tokenIsSentWithTheHeartbeat() throws Exception {
        TestSupport.loginAs("5550201", "Ulla User", false);
        waitUntil(() -> AppController.getInstance().isSocketConnected());
        // The tap is attached before the service runs so the Heartbeat carrying the token is
        // captured.
        WireTap tap = new WireTap(AppController.getInstance().getConnection());

        Robolectric.buildActivity(LoginCheckClass.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(RegistrationIntentService.class.getName())).findFirst().get();
        // Robolectric only records started services, so the test creates the service and starts it
        // itself from the launcher's intent.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);

        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        waitUntil(() -> token.equals(AppController.getInstance().getPushToken()));
        waitUntil(() -> tap.sent("Heartbeat").stream().anyMatch(h -> token.equals(h.optString("pushtoken"))));
    }
}
