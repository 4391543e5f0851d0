/*
 * Checks the pieces the chat list is built on, with no activity: ChatList.FilterDuplications,
 * TimestampSorter and the date texts from Utilities. item builds a row with only a receiver uid
 * and a time.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** The rules the chat list rests on: one row per receiver, newest first, and its date texts. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private static ChatList_Chat_Item item(String uid, String time) {
        ChatList_Chat_Item c = new ChatList_Chat_Item();
        c.setReceiverUid(uid);
        c.setNewMessageTime(time);
        return c;
    }

    @Test
    public void filterDuplicationsKeepsTheNewestRowOfEachReceiver() {
        ChatList.mChatData.clear();
        // Receiver A has rows at 100 and 200; receiver B has two identical rows at 50.
        ChatList.mChatData.addAll(asList(item("A", "100"), item("B", "50"), item("A", "200"), item("B", "50")));
        // Returns true when rows were removed; the second call on the already filtered list
        // returns false.
        assertTrue(new ChatList().FilterDuplications());
        // On a tie the earlier row stays.
        assertEquals(asList("B", "A"), asList(ChatList.mChatData.get(0).getReceiverUid(), ChatList.mChatData.get(1).getReceiverUid()));
        // A keeps its row at 200, the newer of its two rows.
        assertEquals("200", ChatList.mChatData.get(1).getNewMessageTime());
        assertFalse(new ChatList().FilterDuplications());
    }

    @Test
    public void timestampSorterPutsTheNewestChatFirst() {
        List<Map<String, String>> chats = new ArrayList<>();
        // The dates are strings; the expected order "30 12 5" proves a numeric comparison, since
        // comparing the strings would give "5 30 12".
        for (String d : new String[]{"5", "30", "12"}) chats.add(Collections.singletonMap("lastMessageDate", d));
        Collections.sort(chats, new TimestampSorter());
        assertEquals("30 12 5", chats.get(0).get("lastMessageDate") + " " + chats.get(1).get("lastMessageDate")
                + " " + chats.get(2).get("lastMessageDate"));
    }

    @Test
    public void dateFormats() {
        TimeZone zone = TimeZone.getDefault();
        // The date texts depend on the default time zone, so it is set to UTC and restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            long day = 86400000L, now = System.currentTimeMillis();
            // One day after the epoch is 2 January 1970 in dd/MM/yyyy.
            assertEquals("02/01/1970", Utilities.formatNormalDate("" + day));
            // A value that is not a number gives "-".
            assertEquals("-", Utilities.formatNormalDate("soon"));
            assertEquals("00:00:00 Fri 02/Jan/1970 UTC", Utilities.formatDate("" + day));
            assertEquals(2, Utilities.getDays("" + 2 * day));
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
            // Today's time shows as HH:mm alone, yesterday's gets a "Yesterday" prefix, and older
            // dates show in full.
            assertEquals(hm.format(now), Utilities.formatDateSmall("" + now));
            assertEquals("Yesterday " + hm.format(now - day), Utilities.formatDateSmall("" + (now - day)));
            assertEquals("02/01/70 00:00", Utilities.formatDateSmall("" + day));
            // 01:00 in Tokyo (UTC+9) is a day later there than in UTC.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // 2 days minus 8 h is 16:00 UTC on 2 January, which would count as 1 day in UTC; in
            // Tokyo it is 01:00 on 3 January, so getDays gives 2.
            assertEquals(2, Utilities.getDays("" + (2 * day - 8 * 3600000L)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
