package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.util.Base64;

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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import io.socket.emitter.Emitter;

import static com.lanlerel.lcwm.ChatModule_Socket.Tabs.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agents tab of MainActivity for user Ulla, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AgentsListTest {
    static final String BORIS = "5550102";
    MainActivity act;
    UsersList users;

    @Before
    public void setUp() {
        TestSupport.loginAs("5550201", "Ulla User", false);
        UsersList.listtype_waitforchat = false;
        ChatList.mChatData.clear();
    }

    /** Opens the app; waiting: as after a type-400 push, which leaves move_to_userlist. */
    private void open(boolean waiting) throws Exception {
        if (waiting) AppController.getInstance().getSharedPreferences("defaultPreferences", 0).edit()
                .putInt("move_to_userlist", 1).commit();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        users = Tabs.tab(act, UsersList.class);
        String header = act.getResources().getStringArray(R.array.userlistmodes)[waiting ? 0 : 1];
        assertEquals(header, ((android.widget.TextView) users.getView().findViewById(R.id.user_header)).getText().toString());
    }

    @Test
    public void agentsList() throws Exception {
        open(false);
        TestSupport.waitUntil(() -> rows(users, R.id.TVagentName).size() >= 2);
        List<String> all = rows(users, R.id.TVagentName);
        assertEquals(asList("Anna Agent", "Boris Agent"), all.subList(0, 2));

        SearchView box = Tabs.search(act, users);
        box.setQuery("Bor", false);
        assertEquals(asList("Boris Agent"), rows(users, R.id.TVagentName));
        box.setQuery("", false);
        assertEquals(all, rows(users, R.id.TVagentName));

        Tabs.tap(users, 1);
        Intent chat = shadowOf(act).getNextStartedActivity();
        assertEquals(ChatMessagesScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(BORIS, chat.getStringExtra("receiverUid"));
        assertEquals("Boris Agent", chat.getStringExtra("receiverName"));
        assertEquals(AppController.getInstance().findDocumentIdOfReceiver(BORIS), chat.getStringExtra("documentId"));
        assertTrue(act.isFinishing());
    }

    private static JSONObject location(String from, String to, String id) throws Exception {
        return new JSONObject().put("from", from).put("to", to).put("type", "3").put("id", id);
    }

    /** The waiting users as the server lists them, then its refusal once Boris answered them all. */
    @Test
    public void waitingListAndRefusal() throws Exception {
        JSONArray waiting = new JSONObject(new Scanner(new URL("https://chat-server.example:10016/api/GetUsersWaitingAnswer")
                .openStream()).useDelimiter("\\A").next()).getJSONArray("data");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < waiting.length(); i++)
            names.add(new String(Base64.decode(waiting.getJSONObject(i).getString("Name"), 0)));
        open(true);
        TestSupport.waitUntil(() -> rows(users, R.id.TVagentName).equals(names));

        // Boris answers each (a location: free), so nobody waits; then they write again.
        OtherDevice boris = new OtherDevice(BORIS, "MessageRes");
        for (int i = 0; i < waiting.length(); i++) {
            String uid = waiting.getJSONObject(i).getString("msisdn");
            boris.emit("Message", location(BORIS, uid, "w" + uid));
            boris.emit("MessageAck", new JSONObject().put("from", uid).put("id", "w" + uid));
        }
        TestSupport.waitUntil(() -> boris.received.size() == waiting.length());
        open(true);
        TestSupport.waitUntil(() -> "No users are waiting for an answer".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(users, R.id.TVagentName).size());
        for (int i = 0; i < waiting.length(); i++) {
            String uid = waiting.getJSONObject(i).getString("msisdn");
            boris.emit("Message", location(uid, BORIS, "x" + uid));
        }
        TestSupport.waitUntil(() -> boris.received.size() == 2 * waiting.length());
        boris.close();
    }

    /** The chat server tells the app's socket that an agent came or went. */
    private void makeAgent(int active, String msisdn, String name) throws Exception {
        JSONObject ev = new JSONObject().put("active", active).put("msisdn", msisdn).put("data", new JSONObject()
                .put("nameValuePairs", new JSONObject().put("msisdn", msisdn).put("Name", name)
                        .put("ProfilePic", "").put("Status", "").put("deptName", "")));
        for (Emitter.Listener l : AppController.getInstance().getConnection().listeners("makeAgent")) l.call(ev);
        TestSupport.waitUntil(() -> true);
    }

    /** active 1 inserts after the first agent of the same department; 0 and 2 remove by msisdn. */
    @Test
    public void makeAgentEventsAddAndRemoveRows() throws Exception {
        open(false);
        TestSupport.waitUntil(() -> rows(users, R.id.TVagentName).size() >= 2);
        // ChatList's resume took the app's one socket handler; UsersList takes it back when its
        // view is made again, as when the user comes back to the tab.
        act.getSupportFragmentManager().beginTransaction().detach(users).commitNow();
        act.getSupportFragmentManager().beginTransaction().attach(users).commitNow();
        TestSupport.waitUntil(() -> true);
        List<String> all = rows(users, R.id.TVagentName);
        makeAgent(1, "5550777", "Q2FybCBOZXc=");
        List<String> more = new ArrayList<>(all);
        more.add(1, "Carl New");
        assertEquals(more, rows(users, R.id.TVagentName));
        makeAgent(0, "5550999", "");
        assertEquals(more, rows(users, R.id.TVagentName));
        makeAgent(2, "5550777", "");
        assertEquals(all, rows(users, R.id.TVagentName));
        makeAgent(0, "5550101", "");
        assertEquals(all.subList(1, all.size()), rows(users, R.id.TVagentName));
    }
}
