/*
 * Drives the chats tab of MainActivity under Robolectric, using stored chat documents and live
 * socket events. setUp logs a fixed user in and clears the static ChatList rows, the wait-for-chat
 * flag and both pending deeplink fields, so no earlier test leaks into the list. The chat helper
 * writes documents through the AppController's database controller before the activity is built,
 * so the tab reads them when it is created. Later steps push events over the app's socket
 * connection and poll with TestSupport.waitUntil until the rows change. The Tabs helpers read row
 * texts by view id.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.deeplink.Deeplink;
import com.lanlerel.lcwm.supnew.MakeAgent;
import com.lanlerel.lcwm.supnew.OtherDevice;
import com.lanlerel.lcwm.supnew.Settings;
import com.lanlerel.lcwm.supnew.Status;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import io.socket.emitter.Emitter;

import static com.lanlerel.lcwm.ChatModule_Socket.Tabs.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The chats tab of MainActivity for user Pete (balance 1). */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    /**
     * ME is the uid passed to loginAs; ANNA and BORIS are the other chat partners.
     */
    static final String ME = "5550202", ANNA = "5550101", BORIS = "5550102";
    AppController app;

    @Before
    public void setUp() {
        TestSupport.loginAs(ME, "Pete Poor", false);
        // mChatData is static, so rows from a previous test would still show in the next list
        // without this clear.
        ChatList.mChatData.clear();
        UsersList.listtype_waitforchat = false;
        // With both deeplink fields null, MainActivity stays on its tabs instead of opening a chat
        // as in pendingDeeplinkChatOpensAtOnce.
        Deeplink.move_to_chat = Deeplink.move_to_chatid = null;
        app = AppController.getInstance();
    }

    /** A stored chat with one message at ts, unread times marked new. */
    private String chat(String uid, String name, String text, long ts, int unread) {
        // Finds or creates the chat document for uid, with ts as its time, and returns its id.
        String doc = app.findDocumentIdOfReceiver(uid, "" + ts, name, "");
        Map<String, Object> m = new HashMap<>();
        // Every value is a string, and the id equals ts, so messages stored at different times get
        // distinct ids.
        for (String[] kv : new String[][]{{"message", text}, {"messageType", "0"}, {"Ts", "" + ts}, {"id", "" + ts}})
            m.put(kv[0], kv[1]);
        m.put("isSelf", false);
        app.getDbController().addNewChatMessageAndSort(doc, m, "" + ts);
        // Each setNewMessage call adds one unread message, so unread 2 makes the row count show
        // "2".
        for (int i = 0; i < unread; i++) app.getDbController().setNewMessage(doc, text, "" + ts);
        return doc;
    }

    @Test
    public void chatList() throws Exception {
        long now = System.currentTimeMillis();
        // Three days old, so this row shows a date rather than counting as today; unread 0 gives
        // an empty count text.
        String annaDoc = chat(ANNA, "Anna Agent", "old hello", now - 3 * 86400000L, 0);
        // One minute old, so BORIS sorts above ANNA.
        chat(BORIS, "Boris Agent", "are you there", now - 60000, 2);
        final MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 1 of the view pager holds the ChatList fragment.
        act.viewPager.setCurrentItem(1);
        final ChatList list = Tabs.tab(act, ChatList.class);
        assertEquals(asList("Boris Agent", "Anna Agent"), rows(list, R.id.storeName));
        assertEquals(asList("are you there", "old hello"), rows(list, R.id.newMessage));
        // A zero unread count shows as empty text, not "0".
        assertEquals(asList("2", ""), rows(list, R.id.newMessageCount));

        SearchView box = Tabs.search(act, list);
        // The filter ignores case: "aNN" matches only "Anna Agent".
        box.setQuery("aNN", false);
        assertEquals(asList("Anna Agent"), rows(list, R.id.storeName));
        // Boris's row of today hid its date; Anna's older row shows hers.
        assertEquals(View.VISIBLE, Tabs.list(list).getChildAt(0).findViewById(R.id.newMessageDate).getVisibility());
        // Nothing matches: a tap on the old row before the next layout is ignored.
        RecyclerView rv = Tabs.list(list);
        box.setQuery("nobody", false);
        // A DOWN then UP at (5,5), which falls on the first row as it was laid out before the
        // query emptied the list.
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            rv.dispatchTouchEvent(MotionEvent.obtain(0, a * 10, a, 5, 5, 0));
        // No activity starts, so the tap did not hit a stale row.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(asList(), rows(list, R.id.storeName));
        box.setQuery("", false);
        assertEquals(asList("Boris Agent", "Anna Agent"), rows(list, R.id.storeName));

        // Anna writes: her chat goes to the top with one unread message.
        app.emitHeartbeat("0");
        OtherDevice.heard(app.getConnection());
        OtherDevice anna = new OtherDevice(ANNA, "MessageRes");
        // The payload is Base64 of the UTF-8 text; the row shows the decoded "Hi Pete".
        anna.emit("Message", new JSONObject().put("from", ANNA).put("to", ME).put("type", "0").put("id", "" + now)
                .put("payload", Base64.encodeToString("Hi Pete".getBytes("UTF-8"), Base64.NO_WRAP)));
        // The message arrives on the socket thread, so the test polls until the top row shows it.
        TestSupport.waitUntil(() -> rows(list, R.id.newMessage).get(0).equals("Hi Pete"));
        anna.close();
        assertEquals(asList("Anna Agent", "Boris Agent"), rows(list, R.id.storeName));
        assertEquals("1", rows(list, R.id.newMessageCount).get(0));

        // A donation of 100 credits is refused (err 2): its message shows in a snackbar.
        app.emit("Message", new JSONObject().put("from", ME).put("to", ANNA).put("type", "110").put("id", "d1"));
        // The snackbar text view exists only once the snackbar is shown, so the test waits for it
        // before reading it.
        TestSupport.waitUntil(() -> act.findViewById(R.id.snackbar_text) != null);
        assertTrue(((TextView) act.findViewById(R.id.snackbar_text)).getText().toString().startsWith("Your balance"));

        ShadowActivity menu = shadowOf(act);
        // Each pair is a menu item id and the activity class it must start; every
        // getNextStartedActivity call takes one started intent.
        for (Object[] item : new Object[][]{{R.id.chats_status, Status.class}, {R.id.chats_settings, Settings.class},
                {R.id.menu_makeagent, MakeAgent.class}}) {
            menu.clickMenuItem((Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), menu.getNextStartedActivity().getComponent().getClassName());
        }
        // The test waits for the disconnect, so the reconnect item is checked from a disconnected
        // state.
        app.getConnection().disconnect();
        TestSupport.waitUntil(() -> !app.isSocketConnected());
        menu.clickMenuItem(R.id.reconnect);
        TestSupport.waitUntil(() -> app.isSocketConnected());

        // After her message, row 0 is ANNA's chat.
        Tabs.tap(list, 0);
        Intent open = menu.getNextStartedActivity();
        assertEquals(ChatMessagesScreen.class.getName(), open.getComponent().getClassName());
        assertEquals(ANNA, open.getStringExtra("receiverUid"));
        assertEquals(annaDoc, open.getStringExtra("documentId"));
        // Opening the chat resets its unread count to "0".
        assertEquals("0", app.getDbController().getNewMessageCount(annaDoc));
        assertTrue(act.isFinishing());
    }

    /** History from a sender whose contact was stored without a name: the row takes the event's. */
    @Test
    public void historyFromAContactWithoutName() throws Exception {
        // BORIS's contact is stored with an empty name.
        app.findDocumentIdOfReceiver(BORIS, "1", "", "");
        ChatList list = Tabs.tab(Robolectric.buildActivity(MainActivity.class).setup().get(), ChatList.class);
        // A type "3" history event whose Name field carries the name the row must show.
        JSONObject ev = new JSONObject().put("from", BORIS).put("type", "3").put("id", "n1")
                .put("timestamp", "" + System.currentTimeMillis()).put("Name", "Boris Agent").put("fromImage", "");
        // The listeners are called on their own thread, as the socket would call them; the join
        // has a 5 s limit, and the daemon flag keeps a handler that hangs from holding the JVM
        // open.
        Thread socket = new Thread(() -> {
            for (Emitter.Listener l : app.getConnection().listeners("GetMessages")) l.call(ev);
        });
        socket.setDaemon(true);
        socket.start();
        socket.join(5000);
        assertFalse("the event's handling never ends", socket.isAlive());
        // Runs the tasks the handler posted to the main looper, so the list shows the new row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("Boris Agent"), rows(list, R.id.storeName));
    }

    @Test
    public void pendingDeeplinkChatOpensAtOnce() {
        // Both fields are set before MainActivity is built; it then opens the chat during
        // creation, clears move_to_chatid and finishes.
        Deeplink.move_to_chat = "Boris Agent";
        Deeplink.move_to_chatid = BORIS;
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(BORIS, open.getStringExtra("receiverUid"));
        assertEquals(app.findDocumentIdOfReceiver(BORIS), open.getStringExtra("documentId"));
        assertNull(Deeplink.move_to_chatid);
        assertTrue(act.isFinishing());
    }
}
