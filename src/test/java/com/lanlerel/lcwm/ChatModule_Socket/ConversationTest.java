/*
 * Runs ChatMessagesScreen against the socket server at Common.CHATSERVERURL, with a second client
 * socket acting as ANNA; the Message events that client receives collect in annaGot. setUp logs in
 * an agent, clears the static screen instance and whoIsTaking, and puts both connections through
 * inRoom before any test sends. Text the screen sends goes through the unsent-message document and
 * leaves it once delivered, which the tests poll for. shown lays the RecyclerView out at a fixed
 * size and reads back the date-row and message texts.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.supnew.profileScreen;
import com.lanlerel.lcwm.utils.Common;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Agent Boris (the app) talks with agent Anna, a second client of the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    static final String ME = "5550102", ANNA = "5550101";
    AppController app;
    Socket anna;
    /**
     * Copy-on-write, because the socket thread adds to the list while the test thread reads it.
     */
    final List<JSONObject> annaGot = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.loginAs(ME, "Boris Agent", true);
        ChatMessagesScreen.instance = null;
        Common.whoIsTaking = "";
        app = AppController.getInstance();
        app.emitHeartbeat("0");
        inRoom(app.getConnection());
        // A separate client with its own connection to the same server.
        anna = IO.socket(Common.CHATSERVERURL);
        anna.on("Message", args -> annaGot.add((JSONObject) args[0]));
        anna.connect();
        // The Heartbeat carries ANNA's uid, tying this socket to her.
        anna.emit("Heartbeat", new JSONObject().put("from", ANNA));
        inRoom(anna);
    }

    @After
    public void tearDown() {
        // anna is null when setUp failed before the socket was created.
        if (anna != null) anna.disconnect();
    }

    /** A round trip (sendReport is answered at once), so the socket's Heartbeat is through. */
    private static void inRoom(io.socket.emitter.Emitter s) throws Exception {
        final boolean[] answered = {false};
        // The listener is registered before the emit so an immediate answer is not missed; the
        // array lets the lambda set the flag.
        s.once("sendReport", args -> answered[0] = true);
        s.emit("sendReport", new JSONObject().put("to", ANNA));
        TestSupport.waitUntil(() -> answered[0]);
    }

    private ActivityController<ChatMessagesScreen> open(String uid, String name, boolean wall) {
        // The document id comes from the same lookup the test uses to store messages, so the
        // screen reads those messages; wall switches the screen to wall mode.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatMessagesScreen.class)
                .putExtra("receiverUid", uid).putExtra("receiverName", name).putExtra("Username", name)
                .putExtra("documentId", app.findDocumentIdOfReceiver(uid, Utilities.tsInGmt(), name, ""))
                .putExtra("Image", "").putExtra("ratings", 0f).putExtra("wall", wall);
        return Robolectric.buildActivity(ChatMessagesScreen.class, i).setup();
    }

    /** The texts of the rows on screen: date rows and messages. */
    private static List<String> shown(ChatMessagesScreen screen) {
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.rv_messages);
        // Without an explicit measure and layout the RecyclerView has no children; 4000 px is tall
        // enough to keep every row of these short chats on screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i), date = row.findViewById(R.id.dateView);
            // Date rows have a dateView, message rows a txtMsg.
            texts.add(((TextView) (date != null ? date : row.findViewById(R.id.txtMsg))).getText().toString());
        }
        return texts;
    }

    private static Map<String, Object> stored(String text, long ts) {
        Map<String, Object> m = new HashMap<>();
        m.put("message", text);
        m.put("messageType", "0");
        m.put("isSelf", false);
        m.put("Ts", "" + ts);
        return m;
    }

    private static void send(ChatMessagesScreen screen, String text) {
        ((EditText) screen.findViewById(R.id.et_message)).setText(text);
        screen.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void conversation() throws Exception {
        CouchDbController db = app.getDbController();
        String docId = app.findDocumentIdOfReceiver(ANNA, Utilities.tsInGmt(), "Anna Agent", "");
        String unsent = app.getunsentMessageDocId();
        long now = System.currentTimeMillis(), before = now - 3 * 86400000L;
        // Stored out of order; the screen shows them sorted by Ts.
        db.addNewChatMessageAndSort(docId, stored("today", now - 1000), "" + now);
        db.addNewChatMessageAndSort(docId, stored("long ago", before), "" + now);

        ActivityController<ChatMessagesScreen> controller = open(ANNA, "Anna Agent", false);
        final ChatMessagesScreen screen = controller.get();
        // Expected rows: a date row for the older day, "long ago", a "Today" row, then "today".
        assertEquals(Arrays.asList(Utilities.formatNormalDate("" + before), "long ago", "Today", "today"), shown(screen));
        assertSame(screen, ChatMessagesScreen.instance);
        assertTrue(screen.active);
        assertFalse(screen.isWall);
        assertEquals(ANNA, app.getActiveReceiverId());

        // Leading and trailing spaces are trimmed, and the text lands after the four rows already
        // shown.
        send(screen, "  Hello Anna ");
        assertEquals("Hello Anna", shown(screen).get(4));
        // Delivery is confirmed both by ANNA receiving it and by the unsent queue being empty.
        TestSupport.waitUntil(() -> !annaGot.isEmpty() && db.getUnsentMessages(unsent).isEmpty());
        assertEquals("Hello Anna", new String(Base64.decode(annaGot.get(0).getString("payload"), 0), "UTF-8"));

        anna.emit("Message", new JSONObject().put("from", ANNA).put("to", ME).put("type", "0")
                .put("id", "" + now).put("payload", Base64.encodeToString("Hi Boris".getBytes("UTF-8"), 0)));
        TestSupport.waitUntil(() -> shown(screen).contains("Hi Boris"));
        // A message that arrives while its chat is open is not counted as new.
        assertEquals("0", db.getNewMessageCount(docId));

        // Text of spaces alone is not sent: the chat still holds 4 messages, the two stored,
        // "Hello Anna" and "Hi Boris".
        send(screen, "   ");
        assertEquals(4, db.retrieveAllMessages(docId).size());
        assertTrue(db.getUnsentMessages(unsent).isEmpty());

        // Offline, the text waits in the unsent queue until the socket is back.
        app.getConnection().disconnect();
        send(screen, "Later");
        // Offline, the text goes into the unsent document.
        assertEquals("Later", db.getUnsentMessages(unsent).get(0).get("message"));
        app.reConnect();
        // After reConnect the queue is sent, giving ANNA her second message.
        TestSupport.waitUntil(() -> annaGot.size() == 2 && db.getUnsentMessages(unsent).isEmpty());

        // The header opens the profile screen, which gets the chat document id under two extras.
        screen.findViewById(R.id.chat_header).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(profileScreen.class.getName(), profile.getComponent().getClassName());
        assertEquals(ANNA, profile.getStringExtra("receiverUidchat"));
        assertEquals(docId, profile.getStringExtra("docId"));
        assertEquals(docId, profile.getStringExtra("documentIdchat"));

        // Pausing marks the screen inactive and clears the active receiver id.
        controller.pause();
        assertFalse(screen.active);
        assertEquals("", app.getActiveReceiverId());
    }

    @Test
    public void agentWritesOnOwnWall() throws Exception {
        // The agent's own uid as receiver, with wall set to true.
        ChatMessagesScreen screen = open(ME, "[WALL]", true).get();
        assertTrue(screen.isWall);
        send(screen, "On my wall");
        TestSupport.waitUntil(() -> !annaGot.isEmpty());
        // The message goes out with wall true and to = ME, and ANNA's client still receives it; on
        // screen it follows one date row.
        assertTrue(annaGot.get(0).getBoolean("wall"));
        assertEquals(ME, annaGot.get(0).getString("to"));
        assertEquals("On my wall", shown(screen).get(1));
    }
}
