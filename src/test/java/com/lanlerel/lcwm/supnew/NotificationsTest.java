/*
 * Checks that the sound and vibration boxes in NotificationsActivity write to the session as soon
 * as they are clicked. A chat push handed to MyGcmListenerService then yields a notification whose
 * sound and vibrate defaults follow those settings. push() builds a new service for each message
 * and reads the result from the shadow NotificationManager.
 */
package com.lanlerel.lcwm.supnew;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlerel.lcwm.ChatModule_Socket.MyGcmListenerService;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** A chat push from Anna, handed to the app as FCM would; returns the notification shown. */
    private static Notification push() {
        Context app = RuntimeEnvironment.getApplication();
        // The stored chat notification list is reset to an empty JSON array before each push, so
        // both pushes start from the same stored state.
        app.getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE).edit()
                .putString("chatNotificationArray", "[]").commit();
        Bundle push = new Bundle();
        // The message JSON carries the sender uid and a payload with a name part and an encoded
        // part joined by "::".
        push.putString("message", "{\"from\":\"5550101\",\"payload\":\"Anna::aGk=\"}");
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted; the same check holds after the second push.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void eachBoxStoresItsSettingAtOnceAndChatNotificationsFollowIt() {
        SessionMgr session = TestSupport.loginAs("5550201", "Ulla User", false);
        NotificationsActivity screen = Robolectric.setupActivity(NotificationsActivity.class);
        CheckBox sound = (CheckBox) screen.findViewById(R.id.checkBox_notification_sound);
        CheckBox vibration = (CheckBox) screen.findViewById(R.id.checkBox_notification_vibration);
        // Both settings start on, so the first push must carry a sound and the DEFAULT_VIBRATE
        // bit.
        assertTrue(sound.isChecked() && vibration.isChecked());
        Notification before = push();
        assertTrue(before.sound != null && (before.defaults & Notification.DEFAULT_VIBRATE) != 0);

        // The change is stored as soon as the box is clicked, with no save step. The vibration
        // setting stays on until its own box is clicked.
        sound.performClick();
        assertFalse(session.getNotificationSoundEnable());
        assertTrue(session.getNotificationVibrationEnable());
        vibration.performClick();
        assertFalse(session.getNotificationVibrationEnable());

        Notification n = push();
        // With both settings off, the notification has no sound and the vibrate bit is cleared.
        assertNull(n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
    }
}
