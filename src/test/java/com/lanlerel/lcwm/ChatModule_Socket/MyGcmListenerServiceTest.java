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
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chat pushes to Ulla, who has been through the chat list once since she logged in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyGcmListenerServiceTest {
    static final String ME = "5550201", ANNA = "5550101", BORIS = "5550102";
    final Context app = RuntimeEnvironment.getApplication();
    SessionMgr session;
    MyGcmListenerService service;

    @Before
    public void setUp() {
        session = TestSupport.loginAs(ME, "Ulla User", false);
        ChatMessagesScreen.instance = null;
        Common.whoIsTaking = "";
        Common.MainScreenCalled = true;
        Deeplink.move_to_chat = null;
        Deeplink.move_to_chatid = null;
        // The chat list resets the notification history each time it is shown.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        service = Robolectric.buildService(MyGcmListenerService.class).create().get();
    }

    private void push(String fromUid, String name, String text, int type) throws Exception {
        Bundle b = new Bundle();
        b.putString("message", new JSONObject().put("from", fromUid).put("type", type)
                .put("payload", name + "::" + Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP)).toString());
        service.onMessageReceived(new RemoteMessage(b));
    }

    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private String extra(String key) {
        return String.valueOf(shown().extras.getCharSequence(key));
    }

    private JSONArray history() throws Exception {
        return new JSONArray(app.getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE).getString("chatNotificationArray", null));
    }

    @Test
    public void oneChatNotificationOpensThatChat() throws Exception {
        push(ANNA, "Anna Agent", "Hello", 0);
        assertEquals("Anna Agent: Hello", history().getJSONObject(0).getString("message"));
        assertEquals("Anna Agent", extra(Notification.EXTRA_TITLE));
        assertEquals("1 new messages", extra(Notification.EXTRA_TEXT));
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.plucky), shown().sound);
        assertTrue((shown().defaults & Notification.DEFAULT_VIBRATE) != 0);

        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(LoginCheckClass.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(LoginCheckClass.class, open).setup();
        assertEquals("Anna Agent", Deeplink.move_to_chat);
        assertEquals(ANNA, Deeplink.move_to_chatid);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** numOfUniqueChats picks the summary: one sender's name, or the counts of messages and chats. */
    @Test
    public void summaryCountsMessagesAndChats() throws Exception {
        push(ANNA, "Anna Agent", "Hello", 0);
        push(ANNA, "Anna Agent", "Are you there?", 0);
        assertEquals("Anna Agent", extra(Notification.EXTRA_TITLE));
        assertEquals("2 new messages", extra(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(Arrays.asList(" Are you there?", " Hello"), Arrays.asList(shown().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        push(BORIS, "Boris Agent", "Hi", 0);
        assertEquals("LCWM", extra(Notification.EXTRA_TITLE));
        assertEquals("3 messages from 2 chats", extra(Notification.EXTRA_TEXT));
        assertEquals("Boris Agent: Hi", shown().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertEquals(3, history().length());
    }

    @Test
    public void settingsSilenceTheNotification() throws Exception {
        session.setNotificationSoundEnable(false);
        session.setNotificationVibrationEnable(false);
        push(ANNA, "Anna Agent", "Hello", 0);
        assertNull(shown().sound);
        assertEquals(0, shown().defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void type400LeadsToTheWaitingUsers() throws Exception {
        push(ANNA, "Anna Agent", "Help", 400);
        assertEquals(1, app.getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE).getInt("move_to_userlist", 0));
        assertEquals("Anna Agent " + app.getString(R.string.message400), extra(Notification.EXTRA_SUMMARY_TEXT));
        assertFalse(shadowOf(shown().contentIntent).getSavedIntent().hasExtra("move_to_chat"));
    }

    @Test
    public void noNotificationWhileThatChatIsOpen() throws Exception {
        Intent i = new Intent(app, ChatMessagesScreen.class).putExtra("receiverUid", ANNA).putExtra("receiverName", "Anna Agent")
                .putExtra("documentId", AppController.getInstance().findDocumentIdOfReceiver(ANNA, Utilities.tsInGmt(), "Anna Agent", ""))
                .putExtra("Username", "Anna Agent").putExtra("Image", "");
        Robolectric.buildActivity(ChatMessagesScreen.class, i).setup();
        push(ANNA, "Anna Agent", "Hello", 0);
        assertNull(shown());
        assertEquals(1, history().length());
    }
}
