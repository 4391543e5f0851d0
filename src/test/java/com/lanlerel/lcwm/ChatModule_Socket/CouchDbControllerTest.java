/*
 * Checks CouchDbController together with AppController's document-id helpers: the contacts
 * document, the chat index that maps receiver uids to chat documents, the per-chat messages kept
 * in Ts order, and the new-message counter. contactsAndChatIndex begins by asserting that a fresh
 * login has no contacts and no chat for the uid.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import com.lanlerel.lcwm.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The chat, contact and unsent documents the conversation screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CouchDbControllerTest {
    AppController app;
    CouchDbController db;

    @Before
    public void setUp() {
        TestSupport.loginAs("5550201", "Ulla User", false);
        app = AppController.getInstance();
        db = app.getDbController();
    }

    private static Map<String, Object> message(String id, String ts) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("message", "m" + id);
        m.put("messageType", "0");
        m.put("Ts", ts);
        return m;
    }

    @Test
    public void contactsAndChatIndex() {
        String contacts = app.getContactsDocId();
        // Before any contact is stored the contacts info is null, not an empty list, and an
        // unknown uid gives "".
        assertNull(db.getContactsInfo(contacts));
        assertEquals("", app.findDocumentIdOfReceiver("5550101"));
        assertEquals("", db.getContactName(contacts, "5550101"));

        String docId = app.findDocumentIdOfReceiver("5550101", "1000", "Anna Agent", "pic");
        // A second call for a uid already known adds no contact and keeps the first name: size 1,
        // name "Anna Agent".
        app.searchReceiverUidInContacts("5550101", "Other Name", "");
        assertEquals(docId, app.findDocumentIdOfReceiver("5550101"));
        assertEquals(1, db.getContactsInfo(contacts).size());
        assertEquals("Anna Agent", db.getContactName(contacts, "5550101"));
        Map<String, Object> index = db.getAllChatDetails(app.getChatDocId());
        // The index holds two parallel arrays, so the uid at position i belongs to the document id
        // at position i.
        assertEquals(Arrays.asList("5550101"), index.get("receiverUidArray"));
        assertEquals(Arrays.asList(docId), index.get("receiverDocIdArray"));

        Map<String, Object> chat = db.getParticularChatInfo(docId);
        assertEquals(Boolean.FALSE, chat.get("hasNewMessage"));
        // A chat without messages reports this fixed text as its last message.
        assertEquals("No Messages To Show!!", db.getLastMessageDetails(docId).get("lastMessage"));
    }

    @Test
    public void messagesAreKeptInTimeOrder() {
        String docId = app.searchReceiverUidInContacts("5550101", "Anna Agent", "");
        // Stored as b, a, c and read back as a, b, c; "20000" sorting after "900" shows Ts is
        // compared as a number, and c, the newest, is the last message "mc".
        db.addNewChatMessageAndSort(docId, message("b", "1000"), "1000");
        db.addNewChatMessageAndSort(docId, message("a", "900"), "900");
        db.addNewChatMessageAndSort(docId, message("c", "20000"), "20000");
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> m : db.retrieveAllMessages(docId)) ids.add((String) m.get("id"));
        assertEquals(Arrays.asList("a", "b", "c"), ids);
        assertEquals("mc", db.getLastMessageDetails(docId).get("lastMessage"));

        // Each call adds one to the count.
        db.setNewMessage(docId, "mc", "20000");
        db.setNewMessage(docId, "mc", "20000");
        assertEquals("2", db.getNewMessageCount(docId));
        // Viewing the chat resets both the count and hasNewMessage.
        db.updateChatListOnViewingMessage(docId);
        assertEquals("0", db.getNewMessageCount(docId));
        assertEquals(Boolean.FALSE, db.getParticularChatInfo(docId).get("hasNewMessage"));
    }
}
