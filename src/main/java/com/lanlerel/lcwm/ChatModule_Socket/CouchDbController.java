/*
 * Stores JSON documents as text in one SQLite table keyed by id, and offers typed reads and edits
 * on contacts, chat index, chat and unsent-message documents. Each edit reads the whole document
 * through getDocument, changes it in memory, and writes all of it back through putDocument, which
 * replaces any row with the same id. The public methods that touch storage are synchronized on
 * this helper, either directly or through a synchronized callee. A read-modify-write on one
 * instance therefore cannot interleave with another. The chat index and each chat document are
 * separate rows, so addChat writes two rows one after the other.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A small document store: one JSON document per id, kept in a SQLite table. The app keeps a
 * contacts document, a chat index document and an unsent-message document per user, and one chat
 * document per receiver.
 */
public class CouchDbController extends SQLiteOpenHelper {

    /**
     * The table has two columns: _id, which is the document id, and body, which is the JSON text.
     */
    private static final String TABLE = "documents";

    public CouchDbController(Context context) {
        // The schema is at version 1 and onUpgrade is empty, so raising this number alone leaves
        // the existing table as it is.
        super(context, "documents.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Making _id the primary key is what lets putDocument replace an existing row instead of
        // adding a second row with the same id.
        db.execSQL("CREATE TABLE " + TABLE + " (_id TEXT PRIMARY KEY, body TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the parsed body for this id. It returns null for a null id, for a missing row, or
     * for a body that is not valid JSON, so callers cannot tell these three cases apart.
     */
    private synchronized JSONObject getDocument(String docId) {
        if (docId == null) return null;
        // The id is passed as a selection argument rather than spliced into the SQL text.
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"body"}, "_id = ?", new String[]{docId}, null, null, null);
        try {
            return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The cursor is closed in finally, so it is released on the normal path and on the
            // parse-failure path alike.
            c.close();
        }
    }

    /**
     * Writes the whole document. CONFLICT_REPLACE removes any row with this id and inserts the new
     * one, so the same call serves both the first write and every later update.
     */
    private synchronized void putDocument(String docId, JSONObject doc) {
        ContentValues values = new ContentValues();
        values.put("_id", docId);
        values.put("body", doc.toString());
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Copies only the top-level keys and turns JSONObject.NULL into a real null. Nested objects
     * and arrays stay as org.json types inside the map.
     */
    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * Returns the named array, first adding an empty one when it is absent, so later put calls
     * change the document in place. If the name holds something that is not an array, getJSONArray
     * throws JSONException.
     */
    private static JSONArray array(JSONObject doc, String name) throws JSONException {
        if (!doc.has(name)) doc.put(name, new JSONArray());
        return doc.getJSONArray(name);
    }

    // ---------------------------------------------------------------- contacts document

    /**
     * Each contact as a map of contactUid, contactName, contactPicUrl and contactStatus; null when
     * the document holds none.
     */
    public synchronized List<Map<String, String>> getContactsInfo(String docId) {
        JSONObject doc = getDocument(docId);
        JSONArray contacts = doc == null ? null : doc.optJSONArray("contacts");
        // An empty contacts array is reported as null, the same as a missing document, so callers
        // only need to test for null.
        if (contacts == null || contacts.length() == 0) return null;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.optJSONObject(i);
            Map<String, String> map = new HashMap<String, String>();
            for (String key : new String[]{"contactUid", "contactName", "contactPicUrl", "contactStatus"})
                map.put(key, c.optString(key, ""));
            list.add(map);
        }
        return list;
    }

    /**
     * The contact's map, or null when uid is not in the contacts document.
     */
    public synchronized Map<String, String> userNameWithNumber(String docId, String uid) {
        // Each call parses the document afresh and scans it in order. The first contact whose uid
        // matches is returned.
        List<Map<String, String>> contacts = getContactsInfo(docId);
        if (contacts != null) {
            for (Map<String, String> contact : contacts) {
                // equals is called on the stored uid, which is never null, so a null uid argument
                // matches nothing instead of throwing.
                if (contact.get("contactUid").equals(uid)) return contact;
            }
        }
        return null;
    }

    public String getContactName(String docId, String uid) {
        Map<String, String> contact = userNameWithNumber(docId, uid);
        // When the uid is unknown, this returns an empty string rather than null.
        return contact == null ? "" : contact.get("contactName");
    }

    public String getContactImageUrl(String docId, String uid) {
        Map<String, String> contact = userNameWithNumber(docId, uid);
        return contact == null ? "" : contact.get("contactPicUrl");
    }

    /**
     * Adds the contact unless its uid is there already.
     */
    public synchronized void addContact(String docId, String uid, String name, String picUrl, String status) {
        // The duplicate check re-reads the document. This method holds the lock across both reads,
        // so another addContact on this instance cannot slip in between them.
        if (userNameWithNumber(docId, uid) != null) return;
        JSONObject doc = getDocument(docId);
        try {
            // When no document exists yet, a new one is started here, and array() below creates
            // its contacts array.
            if (doc == null) doc = new JSONObject();
            JSONObject contact = new JSONObject();
            contact.put("contactUid", uid);
            // Null arguments are stored as empty strings, so later reads find every field present.
            contact.put("contactName", name == null ? "" : name);
            contact.put("contactPicUrl", picUrl == null ? "" : picUrl);
            contact.put("contactStatus", status == null ? "" : status);
            array(doc, "contacts").put(contact);
            putDocument(docId, doc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- chat index document

    /**
     * The chat index: receiverUidArray and receiverDocIdArray, index by index; null when there is
     * none.
     */
    public synchronized Map<String, Object> getAllChatDetails(String chatDocId) {
        JSONObject doc = getDocument(chatDocId);
        if (doc == null) return null;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            for (String name : new String[]{"receiverUidArray", "receiverDocIdArray"}) {
                // array() adds a missing array only to the in-memory copy, which is never written
                // back. The returned map therefore holds both keys even when the stored index has
                // only one of them.
                JSONArray a = array(doc, name);
                ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
                map.put(name, list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Creates the chat document of a receiver and adds it to the chat index.
     */
    public synchronized void addChat(String chatDocId, String docId, String uid, String ts, String name, String imageUrl) {
        try {
            JSONObject chat = new JSONObject();
            chat.put("selfUid", uid);
            chat.put("receiverName", name == null ? "" : name);
            chat.put("receiverImageUrl", imageUrl == null ? "" : imageUrl);
            chat.put("hasNewMessage", false);
            chat.put("newMessage", "");
            chat.put("newMessageTime", "");
            // The count is kept as a decimal string. setNewMessage parses it and writes it back as
            // a string.
            chat.put("newMessageCount", "0");
            // lastMessageDate starts as the creation time ts, and addNewChatMessageAndSort
            // replaces it later.
            chat.put("lastMessageDate", ts);
            chat.put("messages", new JSONArray());
            // Because putDocument replaces the row, calling addChat with an existing docId empties
            // that chat's messages and resets its unread state.
            putDocument(docId, chat);

            // Both index arrays are appended together, so position i of receiverUidArray pairs
            // with position i of receiverDocIdArray. The same uid is appended again if this method
            // is called twice with it.
            JSONObject index = getDocument(chatDocId);
            if (index == null) index = new JSONObject();
            array(index, "receiverUidArray").put(uid);
            array(index, "receiverDocIdArray").put(docId);
            putDocument(chatDocId, index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------- chat documents

    public synchronized Map<String, Object> getParticularChatInfo(String docId) {
        JSONObject doc = getDocument(docId);
        Map<String, Object> map = new HashMap<String, Object>();
        // An unknown docId gives an empty map rather than null. Otherwise every text field is
        // present, defaulting to an empty string.
        if (doc == null) return map;
        map.put("selfDocId", docId);
        for (String key : new String[]{"selfUid", "receiverName", "receiverImageUrl", "newMessage",
                "newMessageTime", "newMessageCount", "lastMessageDate"})
            map.put(key, doc.optString(key, ""));
        // optBoolean reads a missing flag as false.
        map.put("hasNewMessage", doc.optBoolean("hasNewMessage"));
        return map;
    }

    /**
     * Reads all the messages and takes the final one, which is the latest when the list was last
     * written by addNewChatMessageAndSort.
     */
    public synchronized Map<String, Object> getLastMessageDetails(String docId) {
        ArrayList<Map<String, Object>> messages = retrieveAllMessages(docId);
        Map<String, Object> map = new HashMap<String, Object>();
        if (messages.isEmpty()) {
            map.put("lastMessage", "No Messages To Show!!");
            map.put("lastMessageTime", "");
            map.put("lastMessageDate", "");
            return map;
        }
        Map<String, Object> last = messages.get(messages.size() - 1);
        // String concatenation turns a missing key into the text "null" instead of failing.
        map.put("lastMessage", "" + last.get("message"));
        map.put("lastMessageTime", "" + last.get("Ts"));
        // Both the time and the date carry the raw Ts value, so any formatting is left to the
        // caller.
        map.put("lastMessageDate", "" + last.get("Ts"));
        return map;
    }

    public synchronized String getNewMessageCount(String docId) {
        JSONObject doc = getDocument(docId);
        // A missing document or a missing field both read as "0".
        return doc == null ? "0" : doc.optString("newMessageCount", "0");
    }

    /**
     * Marks the chat as having one more unread message.
     */
    public synchronized void setNewMessage(String docId, String message, String ts) {
        JSONObject doc = getDocument(docId);
        if (doc == null) return;
        try {
            doc.put("hasNewMessage", true);
            doc.put("newMessage", message);
            doc.put("newMessageTime", ts);
            // For example, a stored "4" becomes "5". A value that is not a decimal integer makes
            // parseInt throw NumberFormatException, which the JSONException handler does not
            // catch.
            doc.put("newMessageCount", "" + (Integer.parseInt(doc.optString("newMessageCount", "0")) + 1));
            putDocument(docId, doc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the unread flag and count but leaves newMessage and newMessageTime as they were.
     */
    public synchronized void updateChatListOnViewingMessage(String docId) {
        JSONObject doc = getDocument(docId);
        if (doc == null) return;
        try {
            doc.put("hasNewMessage", false);
            doc.put("newMessageCount", "0");
            putDocument(docId, doc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the message map, keeps the messages in time order (by "Ts") and makes ts the chat's
     * last message date.
     */
    public synchronized void addNewChatMessageAndSort(String docId, Map<String, Object> map, String ts) {
        JSONObject doc = getDocument(docId);
        if (doc == null) return;
        try {
            // The messages are read again from storage rather than taken from doc. Both reads
            // happen under this lock, so they agree.
            ArrayList<Map<String, Object>> messages = retrieveAllMessages(docId);
            messages.add(map);
            Collections.sort(messages, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    // Every Ts value, the new map's included, must parse as a long, or
                    // NumberFormatException escapes the catch and nothing is written. For example,
                    // stored Ts values 1700 and 1500 plus a new 1600 are saved as 1500, 1600,
                    // 1700. Because the sort is stable, messages with equal Ts keep their order,
                    // and the new one goes last among them.
                    return Long.compare(Long.parseLong("" + a.get("Ts")), Long.parseLong("" + b.get("Ts")));
                }
            });
            JSONArray array = new JSONArray();
            for (Map<String, Object> m : messages) array.put(new JSONObject(m));
            doc.put("messages", array);
            // lastMessageDate takes the ts argument even when the new message sorts before older
            // ones.
            doc.put("lastMessageDate", ts);
            putDocument(docId, doc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chat's message maps, oldest first; empty when there are none.
     */
    public synchronized ArrayList<Map<String, Object>> retrieveAllMessages(String docId) {
        // Builds fresh maps on every call, so changing the returned list does not change what is
        // stored.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        JSONObject doc = getDocument(docId);
        JSONArray messages = doc == null ? null : doc.optJSONArray("messages");
        // The null test in the loop condition covers both a missing document and a missing
        // messages array, and either one yields an empty list.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            list.add(toMap(messages.optJSONObject(i)));
        }
        return list;
    }

    // ---------------------------------------------------------------- unsent document

    public synchronized void addUnsentMessage(String docId, Map<String, Object> map) {
        // Appends without any duplicate check. The array is named "messages", the same name a chat
        // document uses, which is what lets getUnsentMessages reuse retrieveAllMessages.
        JSONObject doc = getDocument(docId);
        try {
            if (doc == null) doc = new JSONObject();
            array(doc, "messages").put(new JSONObject(map));
            putDocument(docId, doc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized ArrayList<Map<String, Object>> getUnsentMessages(String docId) {
        // Uses the same reader as chat messages, with no sorting, so entries come back in the
        // order they were added.
        return retrieveAllMessages(docId);
    }

    /**
     * Drops the unsent message whose id is id, once the server has taken it.
     */
    public synchronized void removeUnsentMessage(String docId, String id) {
        JSONObject doc = getDocument(docId);
        JSONArray messages = doc == null ? null : doc.optJSONArray("messages");
        if (messages == null) return;
        // Rebuilds the array from every entry whose "id" differs, so all entries with a matching
        // id are removed, not only the first. Calling equals on id means id must not be null.
        JSONArray kept = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            if (!id.equals(messages.optJSONObject(i).optString("id"))) kept.put(messages.opt(i));
        }
        try {
            // The document is written back even when nothing matched.
            doc.put("messages", kept);
            putDocument(docId, doc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
