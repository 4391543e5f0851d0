/*
 * Keeps one lazily built socket and routes each handled server event through onServerEvent. That
 * method stores incoming chat messages in the CouchDb documents and acknowledges them, and drops
 * confirmed ids from the unsent queue. It then posts some events to the Otto bus on the main
 * thread and hands every event to each registered SocketResponseHandler. onConnect runs after
 * every connection and reconnection: it sends a heartbeat and replays the unsent queue. The
 * activity callbacks count resumed screens for isForeground and drop handlers of destroyed
 * screens. All document ids come from the current user id plus a fixed suffix.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lanlerel.lcwm.Socket.Socket;
import com.lanlerel.lcwm.supnew.BroadcastSocket;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;
import com.squareup.otto.Bus;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.socket.client.Manager;
import io.socket.emitter.Emitter;

/**
 * The application: it holds the document store, the event bus, the Volley queue and the chat
 * socket, and passes every server event it listens to on to the SocketResponseHandlers: the latest
 * of each place that installs one, while its screen lives.
 */
public class AppController extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Also the Volley tag used when addToRequestQueue gets a null or empty tag.
     */
    public static final String TAG = AppController.class.getSimpleName();

    /**
     * Set in onCreate; initSocketHandlerInstance dereferences it, so it needs onCreate to have run
     * first.
     */
    private static AppController mInstance;

    /**
     * The broadcast service that runs now (client or presenter), null when none.
     */
    public static Intent broadcastservice;

    public String userIdSession;

    /**
     * Built on the first addToRequestQueue call, not in onCreate.
     */
    private RequestQueue mRequestQueue;
    private CouchDbController dbController;
    /**
     * Static, so every caller of getBus shares one bus; posts to it are made on the main thread
     * through mainHandler.
     */
    private static final Bus bus = new Bus();
    private Socket mSocket;
    /**
     * Null until setPushToken runs; each heartbeat sends whatever value it holds then.
     */
    private String pushToken;
    /**
     * Raised on each resume and lowered on each pause, so a value above zero means some screen is
     * in front. It can read zero for a moment during a switch, since the old screen pauses before
     * the new one resumes.
     */
    private int resumedActivities;
    /**
     * Socket callbacks do not run on the main thread, and an Otto Bus built with no arguments
     * requires posts from the main thread, so posts are handed to this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by handler class, so each anonymous handler class has at most one entry. A concurrent
     * map lets the socket thread iterate it while the main thread puts and removes entries.
     */
    private final Map<Class<?>, SocketResponseHandler> socketResponseHandlers = new ConcurrentHashMap<Class<?>, SocketResponseHandler>();

    /**
     * Only these events get the listener that calls onServerEvent; any other event reaches only
     * listeners attached elsewhere.
     */
    private static final String[] HANDLED_EVENTS = {ServerEvents.sendMessageToServer.value,
            ServerEvents.getMessageResponseFromServer.value, ServerEvents.chatHistory.value,
            ServerEvents.makeAgent.value};

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Must exist before connectSocket, because onConnect reads the unsent queue from it.
        dbController = new CouchDbController(this);
        // Feeds resumedActivities and the removal of handlers in onActivityDestroyed.
        registerActivityLifecycleCallbacks(this);
        // The notification history MyGcmListenerService adds to; ChatList empties it when seen.
        SharedPreferences prefs = getSharedPreferences("defaultPreferences", MODE_PRIVATE);
        // Only seeded when absent, so a history kept from an earlier run stays, and readers always
        // find a JSON array.
        if (!prefs.contains("chatNotificationArray")) prefs.edit().putString("chatNotificationArray", "[]").apply();
        connectSocket();
    }

    /**
     * Never called on a device; test runners call it between tests: close this application's socket.
     */
    @Override
    public void onTerminate() {
        if (mSocket != null) mSocket.disconnect();
        super.onTerminate();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Each call site makes its own (anonymous) handler class: a handler replaces the one that the
     * same place installed before.
     */
    public static void initSocketHandlerInstance(SocketResponseHandler handler) {
        // Example: a screen that installs a handler of class X$1 twice keeps only the second one,
        // while a handler of class Y$1 stays beside it.
        mInstance.socketResponseHandlers.put(handler.getClass(), handler);
    }

    public CouchDbController getDbController() {
        return dbController;
    }

    public Bus getBus() {
        return bus;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // Created lazily and then reused for every later request.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(this);
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        mRequestQueue.add(req);
    }

    // ---------------------------------------------------------------- socket

    public Socket getConnection() {
        // Built once; later calls return the same socket, so its listeners are never attached
        // twice.
        if (mSocket == null) {
            try {
                Manager.Options opts = new Manager.Options();
                // With reconnection on, the socket connects again by itself, and onConnect runs
                // again each time.
                opts.reconnection = true;
                mSocket = new Socket(new Manager(new URI(Common.CHATSERVERURL), opts), "/", opts);
            } catch (Exception e) {
                // A bad server address or any other construction failure becomes an unchecked
                // exception for the caller.
                throw new RuntimeException(e);
            }
            mSocket.on(io.socket.client.Socket.EVENT_CONNECT, onConnect);
            BroadcastSocket.listen(mSocket);
            // Each listener captures its own final event name, so onServerEvent knows which event
            // arrived.
            for (final String event : HANDLED_EVENTS) {
                mSocket.on(event, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // The first argument is taken as the event's JSON body.
                        onServerEvent(event, (JSONObject) args[0]);
                    }
                });
            }
        }
        return mSocket;
    }

    public void connectSocket() {
        getConnection().connect();
    }

    public boolean isSocketConnected() {
        return mSocket != null && mSocket.connected();
    }

    public void reConnect() {
        // Only acts when not connected: the old connection attempt is dropped before a new one
        // starts.
        if (!isSocketConnected()) {
            getConnection().disconnect();
            connectSocket();
        }
    }

    public void emit(String event, JSONObject obj) {
        getConnection().emit(event, obj);
    }

    /**
     * On every (re)connection: say who is on this socket and send again what is still unsent.
     */
    private final Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // With no logged-in user there is no heartbeat and no replay.
            if (getCurrentUserId() == null) return;
            // Status "0" means a screen is in front and "1" means the app is in the background.
            emitHeartbeat(isForeground() ? "0" : "1");
            // Each queued message is sent again on every connection until a
            // getMessageResponseFromServer event with its id removes it, so the server can get the
            // same id more than once.
            for (Map<String, Object> m : dbController.getUnsentMessages(getunsentMessageDocId())) {
                try {
                    JSONObject obj = new JSONObject();
                    // A missing type becomes the text "null" here.
                    String type = "" + m.get("type");
                    obj.put("from", m.get("from"));
                    obj.put("to", m.get("to"));
                    obj.put("toDocId", m.get("toDocId"));
                    obj.put("id", m.get("id"));
                    obj.put("userNameFrom", m.get("userName"));
                    obj.put("type", type);
                    if (m.get("message") != null)
                        obj.put("payload", Base64.encodeToString(("" + m.get("message")).getBytes("UTF-8"), Base64.DEFAULT).trim());
                    emit(ServerEvents.sendMessageToServer.value, obj);
                } catch (Exception e) {
                    // A failure on one queued message does not stop the others.
                    e.printStackTrace();
                }
            }
        }
    };

    private void onServerEvent(String event, final JSONObject json) {
        try {
            // Live messages and history replays are stored and acknowledged the same way, one ack
            // per message.
            if (event.equals(ServerEvents.sendMessageToServer.value) || event.equals(ServerEvents.chatHistory.value)) {
                storeMessage(json);
                JSONObject ack = new JSONObject();
                ack.put("from", getCurrentUserId());
                // The ack goes back to the sender, carrying the message's own id.
                ack.put("to", json.getString("from"));
                ack.put("id", json.getString("id"));
                emit(ServerEvents.messageAck.value, ack);
            } else if (event.equals(ServerEvents.getMessageResponseFromServer.value) && json.has("id")) {
                // The server's answer for one of this user's messages ends its replay on
                // reconnect.
                dbController.removeUnsentMessage(getunsentMessageDocId(), json.getString("id"));
            }
            // Only sendMessageToServer and getMessageResponseFromServer events reach the bus;
            // history and makeAgent go to handlers only.
            if (!event.equals(ServerEvents.chatHistory.value) && !event.equals(ServerEvents.makeAgent.value)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bus.post(json);
                    }
                });
            }
            // Every handler gets every handled event, on the socket thread, after the message has
            // been stored.
            for (SocketResponseHandler handler : socketResponseHandlers.values()) handler.handleJSONObjectResponse(event, json);
        } catch (Exception e) {
            // An exception, such as a missing from or id, skips every remaining step for that
            // event: the ack, the bus post and the handlers.
            e.printStackTrace();
        }
    }

    /**
     * Stores an incoming message in the sender's chat document and marks it new there.
     */
    private void storeMessage(JSONObject json) throws Exception {
        String from = json.getString("from");
        // Without a timestamp the message gets the current GMT time.
        String ts = json.optString("timestamp", Utilities.tsInGmt());
        String type = json.getString("type");
        String message = json.optString("payload");
        // type must be a number; otherwise NumberFormatException aborts the event.
        int msgType = Integer.parseInt(type);
        // Types 0 and 200 to 299 carry Base64 text and are decoded. Example: type "205" is
        // decoded, while type "300" is stored as sent.
        if (msgType == 0 || (msgType >= 200 && msgType < 300))
            message = new String(Base64.decode(message.trim(), Base64.DEFAULT), "UTF-8");
        // Creates the contact and chat on the first message from a new sender, with the uid as the
        // name when Name is absent.
        String docId = searchReceiverUidInContacts(from, json.optString("Name", from), json.optString("fromImage", ""));

        Map<String, Object> map = new java.util.HashMap<String, Object>();
        map.put("message", message);
        map.put("messageType", type);
        map.put("isSelf", false);
        map.put("from", from);
        map.put("Ts", ts);
        map.put("deliveryStatus", "0");
        // Not downloaded: a received video is shown from its address.
        map.put("downloadStatus", "0");
        // Without an id the timestamp serves as the message id.
        map.put("id", json.optString("id", ts));
        map.put("userNameFrom", json.optString("userNameFrom", ""));
        dbController.addNewChatMessageAndSort(docId, map, ts);
        // Run after the message is stored, so the chat list row shows the newest text and time.
        dbController.setNewMessage(docId, message, ts);
    }

    public void emitHeartbeat(String status) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("pushtoken", getPushToken());
            obj.put("from", getCurrentUserId());
            obj.put("status", status);
            // ANDROID_ID identifies this device to the server.
            obj.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            obj.put("device", "android");
            emit(ServerEvents.getHeartbeat.value, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void informContactsOfChangingStatus(String status) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("from", getCurrentUserId());
            obj.put("status", status);
            emit(ServerEvents.changeSt.value, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the messages kept for this user while away.
     */
    public void getHistory() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("from", getCurrentUserId());
            // The server's reply arrives as chatHistory events, which onServerEvent stores and
            // acknowledges.
            emit(ServerEvents.chatHistory.value, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void emitBroadcastTick(String room) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("from", getCurrentUserId());
            obj.put("room", room);
            emit(ServerEvents.broadcastTick.value, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void RegisterAgent(String email, String country, String age, String languages, String gender) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("from", getCurrentUserId());
            obj.put("email", email);
            obj.put("country", country);
            obj.put("age", age);
            obj.put("languages", languages);
            obj.put("gender", gender);
            emit(ServerEvents.sendFormToBecomeAgent.value, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * from is sent as given, not taken from the logged-in user.
     */
    public void rateAgent(String from, String to, String rating) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("from", from);
            obj.put("to", to);
            obj.put("rating", rating);
            emit(ServerEvents.rateAgent.value, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPushToken(String token) {
        pushToken = token;
        // Sends the new token at once when possible; otherwise the next onConnect heartbeat
        // carries it.
        if (isSocketConnected() && getCurrentUserId() != null) emitHeartbeat(isForeground() ? "0" : "1");
    }

    public String getPushToken() {
        return pushToken;
    }

    // ---------------------------------------------------------------- foreground

    public boolean isForeground() {
        return resumedActivities > 0;
    }

    /**
     * The uid of the chat open on screen, "" when none.
     */
    public String getActiveReceiverId() {
        // ChatMessagesScreen sets whoIsTaking on resume but never clears it, so the active flag
        // decides whether it still counts.
        return ChatMessagesScreen.instance != null && ChatMessagesScreen.instance.active ? Common.whoIsTaking : "";
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Handlers are matched to the screen through their context field. Removing through the
     * iterator is allowed on a ConcurrentHashMap while another thread reads it.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        // The handlers of a screen that is gone get no more events.
        Iterator<SocketResponseHandler> i = socketResponseHandlers.values().iterator();
        while (i.hasNext()) if (i.next().context == activity) i.remove();
    }

    // ---------------------------------------------------------------- documents

    /**
     * The current user's id, null while nobody is logged in.
     */
    public String getCurrentUserId() {
        String uid = SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser();
        // An empty stored number counts as logged out, which makes every document id below null.
        return uid.isEmpty() ? null : uid;
    }

    public String getContactsDocId() {
        String uid = getCurrentUserId();
        if (uid == null) return null;
        // As a side effect it also records the contacts document id in SessionMgr on each call.
        // Example: uid "123" gives "123_contacts".
        SessionMgr.getInstance(this).setChatdoc(uid + "_contacts");
        return uid + "_contacts";
    }

    public String getChatDocId() {
        String uid = getCurrentUserId();
        // Example: uid "123" gives "123_chats".
        return uid == null ? null : uid + "_chats";
    }

    public String getunsentMessageDocId() {
        String uid = getCurrentUserId();
        // Example: uid "123" gives "123_unsent".
        return uid == null ? null : uid + "_unsent";
    }

    /**
     * The chat document of uid, "" when there is none.
     */
    public String findDocumentIdOfReceiver(String uid) {
        Map<String, Object> chats = dbController.getAllChatDetails(getChatDocId());
        if (chats != null) {
            // receiverUidArray and receiverDocIdArray are parallel lists. Example: a uid at index
            // 2 of the first list has its document at index 2 of the second.
            int i = ((java.util.List<String>) chats.get("receiverUidArray")).indexOf(uid);
            if (i >= 0) return ((java.util.List<String>) chats.get("receiverDocIdArray")).get(i);
        }
        // Also returned when the chats document does not exist yet.
        return "";
    }

    /**
     * The chat document of uid, made (with its contact) when there is none.
     */
    public synchronized String findDocumentIdOfReceiver(String uid, String ts, String name, String imageUrl) {
        // The method is synchronized, so find-then-create is one step for callers of this
        // overload, and two events from the same new uid cannot both create a chat.
        String docId = findDocumentIdOfReceiver(uid);
        if (docId.isEmpty()) {
            dbController.addContact(getContactsDocId(), uid, name, imageUrl, "");
            // Example: user "123" and receiver "456" get the chat document "123_chats_456".
            docId = getChatDocId() + "_" + uid;
            dbController.addChat(getChatDocId(), docId, uid, ts, name, imageUrl);
        }
        return docId;
    }

    public String searchReceiverUidInContacts(String uid, String name, String imageUrl) {
        // The contact is added before the lookup, and added again when a new chat is created.
        dbController.addContact(getContactsDocId(), uid, name, imageUrl, "");
        return findDocumentIdOfReceiver(uid, Utilities.tsInGmt(), name, imageUrl);
    }
}
