/*
 * Feeds push messages to MyGcmListenerService.onMessageReceived, then reads the notification
 * posted under id 0 and the history kept as a JSON array under "chatNotificationArray" in the
 * "defaultPreferences" file. setUp logs in, clears the open-chat and deeplink static state, and
 * runs MainActivity through its whole lifecycle once, which empties that history so every test
 * starts from none. push builds the message JSON with a payload of the name, "::" and the Base64
 * text. A tapped notification goes through LoginCheckClass, which sets the Deeplink fields and
 * starts MainActivity.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.deeplink.Deeplink;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chat pushes to Ulla, who has been through the chat list once since she logged in. */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {
    static final String ANNA = "5550101", BORIS = "5550102";
    /**
     * The application context, used for system services, preferences and strings; it is not the
     * AppController.
     */
    final Context app = RuntimeEnvironment.getApplication();
    SessionMgr session;
    MyGcmListenerService service;

    @Before
    public void setUp() {
        session = TestSupport.loginAs("5550201", "Ulla User", false);
        ChatMessagesScreen.instance = null;
        Common.whoIsTaking = "";
        Deeplink.move_to_chat = Deeplink.move_to_chatid = null;
        // Showing the chat list resets the notification history.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        service = Robolectric.buildService(MyGcmListenerService.class).create().get();
    }

    private void push(String fromUid, String name, String text, int type) throws Exception {
        Bundle b = new Bundle();
        // The service splits the payload at "::" into the sender name and the Base64 UTF-8 text.
        b.putString("message", new JSONObject().put("from", fromUid).put("type", type)
                .put("payload", name + "::" + Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP)).toString());
        service.onMessageReceived(new RemoteMessage(b));
    }

    private Notification shown() {
        // getNotification(0) is null when nothing was posted under id 0, which
        // silentWhileThatChatIsOpen relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private String extra(String key) {
        // Concatenating with "" turns a missing extra into the text "null" instead of failing.
        return "" + shown().extras.getCharSequence(key);
    }

    private JSONArray history() throws Exception {
        return new JSONArray(app.getSharedPreferences("defaultPreferences", 0).getString("chatNotificationArray", null));
    }

    @Test
    public void notifiesAndOpensTheChat() throws Exception {
        push(ANNA, "Anna Agent", "Hello", 0);
        // A history entry reads "name: text", with the newest entry at index 0.
        assertEquals("Anna Agent: Hello", history().getJSONObject(0).getString("message"));
        assertEquals("Anna Agent", extra(Notification.EXTRA_TITLE));
        assertEquals("1 new messages", extra(Notification.EXTRA_TEXT));
        // While sound is enabled, the notification plays the raw resource plucky and includes the
        // default vibration.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.plucky), shown().sound);
        assertNotEquals(0, shown().defaults & Notification.DEFAULT_VIBRATE);

        // The intent saved in the notification is replayed into LoginCheckClass, as a tap would.
        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        Robolectric.buildActivity(LoginCheckClass.class, open).setup();
        assertEquals("Anna Agent", Deeplink.move_to_chat);
        assertEquals(ANNA, Deeplink.move_to_chatid);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The session settings are read on each push, so the next notification has no sound and no
        // vibration.
        session.setNotificationSoundEnable(false);
        session.setNotificationVibrationEnable(false);
        push(ANNA, "Anna Agent", "Still there?", 0);
        assertNull(shown().sound);
        assertEquals(0, shown().defaults & Notification.DEFAULT_VIBRATE);
    }

    /** numOfUniqueChats picks the summary: the one sender's name, or counts of messages and chats. */
    @Test
    public void summaryOfOneOrSeveralChats() throws Exception {
        push(ANNA, "Anna Agent", "Hello", 0);
        push(ANNA, "Anna Agent", "Are you there?", 0);
        assertEquals("Anna Agent", extra(Notification.EXTRA_TITLE));
        assertEquals("2 new messages", extra(Notification.EXTRA_SUMMARY_TEXT));
        // For one sender the inbox lines drop the name and start with a space, newest first.
        assertEquals(" Are you there?", shown().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        push(BORIS, "Boris Agent", "Hi", 0);
        // With two senders the title becomes the app name and the text counts 3 messages from 2
        // chats.
        assertEquals("LCWM", extra(Notification.EXTRA_TITLE));
        assertEquals("3 messages from 2 chats", extra(Notification.EXTRA_TEXT));
        assertEquals("Boris Agent: Hi", shown().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());

        // Tapped, it opens the chat of the last sender.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // send() fires the PendingIntent; the intent it starts carries BORIS, the last sender.
        shown().contentIntent.send();
        assertEquals(BORIS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("move_to_chatid"));
    }

    /** A message without payload (a broadcast start) after a chat message keeps its own text. */
    @Test
    public void messageWithoutPayloadAfterOneWith() throws Exception {
        push(ANNA, "Anna Agent", "Hello", 0);
        Bundle b = new Bundle();
        // No payload: the history takes the text from "msg".
        b.putString("message", new JSONObject().put("broadcastStarted", 1).put("from", BORIS)
                .put("fromName", "Boris Agent").put("msg", "Boris is live").toString());
        service.onMessageReceived(new RemoteMessage(b));
        assertEquals("Boris is live", history().getJSONObject(0).getString("message"));
    }

    @Test
    public void type400LeadsToTheWaitingUsers() throws Exception {
        push(ANNA, "Anna Agent", "Help", 400);
        // Type 400 stores move_to_userlist as 1 and leaves move_to_chat out of the tap intent.
        assertEquals(1, app.getSharedPreferences("defaultPreferences", 0).getInt("move_to_userlist", 0));
        assertEquals("Anna Agent " + app.getString(R.string.message400), extra(Notification.EXTRA_SUMMARY_TEXT));
        assertFalse(shadowOf(shown().contentIntent).getSavedIntent().hasExtra("move_to_chat"));
    }

    @Test
    public void silentWhileThatChatIsOpen() throws Exception {
        Intent i = new Intent(app, ChatMessagesScreen.class).putExtra("receiverUid", ANNA).putExtra("receiverName", "Anna Agent")
                .putExtra("documentId", AppController.getInstance().findDocumentIdOfReceiver(ANNA, Utilities.tsInGmt(), "Anna Agent", ""));
        // With ANNA's chat screen open, her push posts no notification but is still added to the
        // history.
        Robolectric.buildActivity(ChatMessagesScreen.class, i).setup();
        push(ANNA, "Anna Agent", "Hello", 0);
        assertNull(shown());
        assertEquals(1, history().length());
    }
}
