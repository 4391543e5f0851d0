/*
 * Tests the agents tab (UsersList) of MainActivity with user 5550201 logged in. setUp resets the
 * static list mode and the shared ChatList.mChatData, so tests do not see each other's leftovers.
 * open builds MainActivity, in waiting-list mode when the move_to_userlist preference is set, and
 * returns the agent names through Tabs.rows. The tests drive search, taps, pull-to-refresh and
 * socket events from OtherDevice peers or TestSupport.fromChatServer, then compare the rendered
 * rows.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.supnew.OtherDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

import static com.lanlerel.lcwm.ChatModule_Socket.Tabs.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The agents tab of MainActivity for user Ulla. */
@RunWith(RobolectricTestRunner.class)
public class AgentsListTest {
    static final String BORIS = "5550102";
    MainActivity act;
    UsersList users;

    @Before
    public void setUp() {
        TestSupport.loginAs("5550201", "Ulla User", false);
        // Static fields outlive a single test in the same JVM, so the list mode and the shared
        // chat data are reset here.
        UsersList.listtype_waitforchat = false;
        ChatList.mChatData.clear();
    }

    /** Opens the app; waiting: as after a type-400 push, which leaves move_to_userlist. */
    private List<String> open(boolean waiting) throws Exception {
        // commit writes synchronously, so the flag is stored before MainActivity reads it.
        if (waiting) AppController.getInstance().getSharedPreferences("defaultPreferences", 0).edit()
                .putInt("move_to_userlist", 1).commit();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        users = Tabs.tab(act, UsersList.class);
        // The header shows the userlistmodes entry: index 0 in waiting mode, index 1 for the full
        // agent list.
        assertEquals(act.getResources().getStringArray(R.array.userlistmodes)[waiting ? 0 : 1],
                ((TextView) users.getView().findViewById(R.id.user_header)).getText().toString());
        // In waiting mode the list may stay empty, so only the normal mode waits for at least two
        // agents.
        TestSupport.waitUntil(() -> waiting || rows(users, R.id.TVagentName).size() >= 2);
        return rows(users, R.id.TVagentName);
    }

    @Test
    public void agentsList() throws Exception {
        List<String> all = open(false);
        // Only the first two rows and their order are fixed; any later rows are not checked.
        assertEquals(asList("Anna Agent", "Boris Agent"), all.subList(0, 2));
        SearchView box = Tabs.search(act, users);
        // The search narrows the rows to the matching agent, and clearing the query restores the
        // full list in the same order.
        box.setQuery("Bor", false);
        assertEquals(asList("Boris Agent"), rows(users, R.id.TVagentName));
        box.setQuery("", false);
        assertEquals(all, rows(users, R.id.TVagentName));

        // Tapping row 1 opens the chat with BORIS, passing his uid and his chat document id, and
        // finishes MainActivity.
        Tabs.tap(users, 1);
        Intent chat = shadowOf(act).getNextStartedActivity();
        assertEquals(ChatMessagesScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(BORIS, chat.getStringExtra("receiverUid"));
        assertEquals(AppController.getInstance().findDocumentIdOfReceiver(BORIS), chat.getStringExtra("documentId"));
        assertTrue(act.isFinishing());

        // A pull-to-refresh after the mode changed shows its spinner alone; the answer ends it.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) users.getView().findViewById(R.id.swipeRefreshLayout);
        UsersList.listtype_waitforchat = true;
        swipe.setRefreshing(true);
        users.makeUsersReq();
        TestSupport.waitUntil(() -> !swipe.isRefreshing());
        // pDialog is private, so it is read through TestSupport.field.
        assertFalse("the progress dialog stays up", ((ProgressDialog) TestSupport.field(users, "pDialog")).isShowing());
    }

    /**
     * The server's refusal once Boris answered everyone waiting; its list once they wrote again;
     * a pull-to-refresh once he answered them again.
     */
    @Test
    public void waitingListAndRefusal() throws Exception {
        // The waiting users are fetched from the chat server first, so each round sends one
        // message per waiting user.
        JSONArray waiting = new JSONObject(new Scanner(new URL("https://chat-server.example:10016/api/GetUsersWaitingAnswer")
                .openStream()).useDelimiter("\\A").next()).getJSONArray("data");
        // Locations cost nothing; the ack leaves nothing pending for another test.
        OtherDevice boris = new OtherDevice(BORIS, "MessageRes");
        // In round 0 BORIS answers every waiting user, so round 1 opens to the refusal toast. In
        // round 1 each user writes to BORIS, so round 2 lists them all. After round 2's answers,
        // the final refresh finds nobody waiting.
        for (int round = 0; round < 3; round++) {
            if (round == 1) {
                open(true);
                TestSupport.waitUntil(() -> "No users are waiting for an answer".equals(ShadowToast.getTextOfLatestToast()));
            }
            if (round == 2) {
                open(true);
                TestSupport.waitUntil(() -> rows(users, R.id.TVagentName).size() == waiting.length());
            }
            for (int i = 0; i < waiting.length(); i++) {
                String uid = waiting.getJSONObject(i).getString("msisdn"), id = round + uid;
                boris.emit("Message", new JSONObject().put("from", round != 1 ? BORIS : uid)
                        .put("to", round != 1 ? uid : BORIS).put("type", "3").put("id", id));
                // Each message is acknowledged by its id, so no message stays pending.
                boris.emit("MessageAck", new JSONObject().put("from", uid).put("id", id));
            }
            // The peer's received list grows by one per message. For example, with 3 waiting users
            // the waits are for 3, 6 and then 9.
            int n = (round + 1) * waiting.length();
            TestSupport.waitUntil(() -> boris.received.size() == n);
        }
        boris.close();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) users.getView().findViewById(R.id.swipeRefreshLayout);
        RecyclerView rv = Tabs.list(users);
        swipe.setRefreshing(true);
        users.makeUsersReq();
        TestSupport.waitUntil(() -> !swipe.isRefreshing());
        // A tap on the old row before the next layout is ignored.
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            rv.dispatchTouchEvent(MotionEvent.obtain(0, a * 10, a, 5, 5, 0));
        assertNull(shadowOf(act).getNextStartedActivity());
        // Once the refresh answer is shown, the list is empty, because BORIS answered everyone in
        // round 2.
        assertEquals(asList(), rows(users, R.id.TVagentName));
    }

    /** Nina becomes an agent (of Anna's department) as MakeAgent's form makes her one; then she goes. */
    @Test
    public void makeAgentEventsReachTheAgentsListBesideTheChatList() throws Exception {
        List<String> all = open(false);
        // A peer with uid 5550301 on the makeAgent channel. Its form turns the user into an agent,
        // which adds one row.
        OtherDevice nina = new OtherDevice("5550301", "makeAgent");
        nina.emit("sendFormToBecomeAgent", new JSONObject().put("country", "Finland"));
        TestSupport.waitUntil(() -> rows(users, R.id.TVagentName).size() == all.size() + 1);
        nina.close();
        List<String> more = rows(users, R.id.TVagentName);
        // A search rebuilds the rows from the full list, which keeps what the events changed.
        SearchView box = Tabs.search(act, users);
        box.setQuery("Nina", false);
        box.setQuery("", false);
        assertEquals(more, rows(users, R.id.TVagentName));
        // The new agent sits at row 1; removing it leaves exactly the earlier list.
        assertTrue(more.remove(1).startsWith("Nina"));
        assertEquals(all, more);
        // An event with active 0 for that msisdn removes the agent, and a later search must not
        // bring it back from the full list.
        TestSupport.fromChatServer("makeAgent", new JSONObject().put("active", 0).put("msisdn", "5550301"));
        assertEquals(all, rows(users, R.id.TVagentName));
        box.setQuery("Nina", false);
        box.setQuery("", false);
        assertEquals(all, rows(users, R.id.TVagentName));

        // A GetMessages event from BORIS adds a single row with his name to the ChatList tab. The
        // same socket thus feeds both tabs.
        TestSupport.fromChatServer("GetMessages", new JSONObject().put("from", BORIS).put("type", "0").put("id", "h1")
                .put("timestamp", "1765000300000").put("payload", "SGk=").put("Name", "Boris Agent").put("fromImage", ""));
        assertEquals(asList("Boris Agent"), rows(Tabs.tab(act, ChatList.class), R.id.storeName));
    }
}
