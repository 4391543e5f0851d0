package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Intent;
import android.support.v7.widget.SearchView;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import io.socket.emitter.Emitter;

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
        UsersList.listtype_waitforchat = false;
        ChatList.mChatData.clear();
    }

    /** Opens the app; waiting: as after a type-400 push, which leaves move_to_userlist. */
    private List<String> open(boolean waiting) throws Exception {
        if (waiting) AppController.getInstance().getSharedPreferences("defaultPreferences", 0).edit()
                .putInt("move_to_userlist", 1).commit();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        users = Tabs.tab(act, UsersList.class);
        assertEquals(act.getResources().getStringArray(R.array.userlistmodes)[waiting ? 0 : 1],
                ((TextView) users.getView().findViewById(R.id.user_header)).getText().toString());
        TestSupport.waitUntil(() -> waiting || rows(users, R.id.TVagentName).size() >= 2);
        return rows(users, R.id.TVagentName);
    }

    @Test
    public void agentsList() throws Exception {
        List<String> all = open(false);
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
        assertEquals(AppController.getInstance().findDocumentIdOfReceiver(BORIS), chat.getStringExtra("documentId"));
        assertTrue(act.isFinishing());
    }

    /** The server's refusal once Boris answered everyone waiting; its list once they wrote again. */
    @Test
    public void waitingListAndRefusal() throws Exception {
        JSONArray waiting = new JSONObject(new Scanner(new URL("https://chat-server.example:10016/api/GetUsersWaitingAnswer")
                .openStream()).useDelimiter("\\A").next()).getJSONArray("data");
        // Locations cost nothing; the ack leaves nothing pending for another test.
        OtherDevice boris = new OtherDevice(BORIS, "MessageRes");
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                open(true);
                TestSupport.waitUntil(() -> "No users are waiting for an answer".equals(ShadowToast.getTextOfLatestToast()));
            }
            for (int i = 0; i < waiting.length(); i++) {
                String uid = waiting.getJSONObject(i).getString("msisdn"), id = round + uid;
                boris.emit("Message", new JSONObject().put("from", round == 0 ? BORIS : uid)
                        .put("to", round == 0 ? uid : BORIS).put("type", "3").put("id", id));
                boris.emit("MessageAck", new JSONObject().put("from", uid).put("id", id));
            }
            int n = (round + 1) * waiting.length();
            TestSupport.waitUntil(() -> boris.received.size() == n);
        }
        boris.close();
        open(true);
        TestSupport.waitUntil(() -> rows(users, R.id.TVagentName).size() == waiting.length());
    }

    /** The chat server tells the app's socket that an agent came (1) or went (0, 2). */
    private void makeAgent(int active, String msisdn, String name) throws Exception {
        JSONObject ev = new JSONObject().put("active", active).put("msisdn", msisdn).put("data", new JSONObject()
                .put("nameValuePairs", new JSONObject().put("msisdn", msisdn).put("Name", name)
                        .put("ProfilePic", "").put("Status", "").put("deptName", "Finland")));
        for (Emitter.Listener l : AppController.getInstance().getConnection().listeners("makeAgent")) l.call(ev);
        TestSupport.waitUntil(() -> true);
    }

    @Test
    public void makeAgentEventsAddAfterTheDepartmentAndRemoveByNumber() throws Exception {
        List<String> all = open(false);
        // ChatList's resume took the app's one socket handler: UsersList takes it back when its
        // view is made again, as when the user comes back to the tab.
        act.getSupportFragmentManager().beginTransaction().detach(users).commitNow();
        act.getSupportFragmentManager().beginTransaction().attach(users).commitNow();
        TestSupport.waitUntil(() -> true);
        makeAgent(1, "5550777", "Q2FybCBOZXc=");
        List<String> more = new ArrayList<>(all);
        more.add(1, "Carl New");
        assertEquals(more, rows(users, R.id.TVagentName));
        makeAgent(2, "5550777", "");
        assertEquals(all, rows(users, R.id.TVagentName));
        makeAgent(0, "5550101", "");
        assertEquals(all.subList(1, all.size()), rows(users, R.id.TVagentName));
    }
}
