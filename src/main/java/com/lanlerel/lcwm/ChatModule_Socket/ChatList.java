/*
 * Shows the user's chat list as a fragment, keeping one static row list that the adapter reads and
 * that socket events and Otto bus posts keep current. onResume clears the stored notification
 * state, rebuilds the list from the database with addChat and installs a socket handler whose
 * chatHistory events move or add the sender's row at the top; getMessage does the same for JSON
 * objects posted on the bus. A repeating timer and every socket event run FilterDuplications,
 * which leaves one row per receiver uid. The search view feeds chatSearch, which reloads from the
 * database and keeps rows whose name contains the query. Tapping a row calls OpenChat, which marks
 * the chat read, opens the message screen and finishes the host activity.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.deeplink.Deeplink;
import com.lanlerel.lcwm.supnew.MakeAgent;
import com.lanlerel.lcwm.supnew.Settings;
import com.lanlerel.lcwm.supnew.Status;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;
import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with the bus in onCreate and unregisters in onDestroy, so getMessage receives posts
 * only between those two calls.
 */
public class ChatList extends Fragment {
    /**
     * Built in onCreateView over mChatData and null before the first view exists, which is why the
     * timer and getMessage check it before notifying.
     */
    private ChatListAdapter mAdapter;
    /**
     * This list is static, so every instance and the adapter share it. It is changed on the UI
     * thread (the timer's filtering included) and in event callbacks. Each change shows only after
     * notifyDataSetChanged runs on the UI thread.
     */
    public static ArrayList<ChatList_Chat_Item> mChatData = new ArrayList<ChatList_Chat_Item>();


    /**
     * Taken from the AppController singleton when the class loads, so every instance uses the same
     * bus; onCreate and onDestroy register and unregister this fragment on it.
     */
    private static Bus bus = AppController.getInstance().getBus();
    /**
     * Kept between onCreateView calls so the same view tree is reused instead of being inflated
     * again.
     */
    View view;
    private RecyclerView recyclerView_chat;
    /**
     * Set by onCreateView and set to null by onPause after cancelling, so null means no refresh is
     * scheduled.
     */
    private Timer timer_autoupdate;
    private SessionMgr sessionMgr;

    /**
     * Parent for the error Snackbar shown by getMessage; it is null until onCreateView runs, which
     * getMessage checks.
     */
    private RelativeLayout root;

    /**
     * Host activity, set in onCreate and in onAttach(Activity); getMessage posts its UI work
     * through this field rather than through getActivity().
     */
    public Activity context;
    /**
     * Empty-state text, made visible while the list has no rows and hidden once a row is added.
     */
    TextView userMessagechat;

    /**
     * Registering here, before any view exists, lets bus posts reach getMessage while mAdapter and
     * root are still null, so that method guards both.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        sessionMgr = SessionMgr.getInstance(context);
        bus.register(this);
    }

    /**
     * Passes the chat's uid, name, document id and image to ChatMessagesScreen; "receiverName" and
     * "Username" both carry the receiver name, and "ratings" is always 0.
     */
    public void OpenChat(ChatList_Chat_Item chat) {
        Intent i = new Intent(view.getContext(), ChatMessagesScreen.class);
        i.putExtra("receiverUid", chat.getReceiverUid());
        i.putExtra("receiverName", chat.getReceiverName());
        i.putExtra("documentId", chat.getDocumentId());
        i.putExtra("Username", chat.getReceiverName());
        i.putExtra("Image", chat.getReceiverImageUrl());
        i.putExtra("ratings", 0.0f);

        // "wall" is true only for the user's own entry, the row addWall creates with the user's
        // phone number as its uid.
        i.putExtra("wall", chat.getReceiverUid().equals(sessionMgr.getPhoneNumberOfCurrentUser()));

        // The unread flag is cleared both on the in-memory item and in the database, so a later
        // rebuild from the database does not bring the marker back.
        if (chat.hasNewMessage() == true) {
            chat.sethasNewMessage(false);
            CouchDbController db = AppController.getInstance().getDbController();
            db.updateChatListOnViewingMessage(chat.getDocumentId());
        }

        getActivity().startActivity(i);
        // The slide transition is set right after startActivity so that it applies to this launch.
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject obj = new JSONObject();
        try {
            obj.put("to", chat.getReceiverUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The host activity is ended after launching the chat, so it does not stay below the
        // message screen.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        if (view == null) {
            view = inflater.inflate(R.layout.chatlist, container, false);
        } else {
            // A view kept from an earlier call may still sit in its old parent; it is detached
            // first because a view can have only one parent.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        root = (RelativeLayout) view.findViewById(R.id.root);
        userMessagechat = (TextView) view.findViewById(R.id.userMessagechat);
        recyclerView_chat = (RecyclerView) view.findViewById(R.id.rv);
        recyclerView_chat.setHasFixedSize(true);
        // A new adapter is made on each call, but it reads the same static list, so rows survive
        // view recreation.
        mAdapter = new ChatListAdapter(view.getContext(), mChatData);
        recyclerView_chat.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView_chat.setItemAnimator(new DefaultItemAnimator());
        recyclerView_chat.setAdapter(mAdapter);
        Common.whoIsTaking = "";

        recyclerView_chat.addOnItemTouchListener(
                new RecyclerItemClickListener(view.getContext(), recyclerView_chat, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        // Only non-negative positions are used to index the shared list.
                        if (position >= 0) {
                            // The row is read from mChatData at click time, so the tapped position
                            // must match the list the adapter last displayed.
                            ChatList_Chat_Item temp = mChatData.get(position);
                            OpenChat(temp);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                })
        );

        // After a 3 s delay and then every 7 s, this runs duplicate filtering on the UI thread,
        // where the adapter reads the list. It refreshes the adapter only when something was
        // removed. Only onCreateView creates this timer, and onPause cancels it.
        timer_autoupdate = new Timer();
        timer_autoupdate.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (mAdapter != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (FilterDuplications())
                                mAdapter.notifyDataSetChanged();
                        }

                    });
                }
            }
        }, 3000, 7000);

        // A pending deeplink with both a name and a uid opens that chat at once; because OpenChat
        // finishes the host activity, the list is left straight away.
        if(Deeplink.move_to_chat != null && Deeplink.move_to_chatid != null )
        {
            // Only the name, uid and document id are set on this placeholder row before it goes to
            // OpenChat.
            ChatList_Chat_Item fakeitem = new ChatList_Chat_Item();
            fakeitem.setReceiverName(Deeplink.move_to_chat);
            fakeitem.setReceiverUid(Deeplink.move_to_chatid);
            String docid = AppController.getInstance().findDocumentIdOfReceiver(Deeplink.move_to_chatid);
            // An empty document id means no chat is known for this uid yet, so the contacts lookup
            // is asked for one with the deeplink name and no image.
            if (docid.equals("")) {
                docid = AppController.getInstance().searchReceiverUidInContacts(Deeplink.move_to_chatid, Deeplink.move_to_chat, null);
            }
            fakeitem.setDocumentId(docid);
            OpenChat(fakeitem);

            // Both deeplink fields are cleared so the same link is not opened again the next time
            // onCreateView runs.
            Deeplink.move_to_chat = null;
            Deeplink.move_to_chatid = null;
        }

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    private SearchView searchView;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.chats_screen, menu);
        MenuItem searchItem = menu.findItem(R.id.chatsc_searchIcon);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted
                searchView.setIconifiedByDefault(true);
                // Submitting collapses the box, empties it and drops focus, then still filters by
                // the submitted text.
                searchView.setIconified(true);
                searchView.setQuery("", false);
                searchView.clearFocus();
                chatSearch(query);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // An empty query drops focus; chatSearch still runs with it, and since every name
                // contains the empty string the full list comes back.
                if (query.equals("") && query.isEmpty()) {
                    searchView.clearFocus();
                }

                chatSearch(query);
                return false;
            }

        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView carry out its normal close.
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setIconifiedByDefault(true);
        // The query is reset unless the last search was already empty; while prev_query is null,
        // before any search, it is always reset.
        if (prev_query == null || !prev_query.equals("")) {
            searchView.setQuery("", false);
        }

        searchView.clearFocus();
        searchView.setIconified(true);

        // Reflection sets TextView's private cursor drawable resource to 0 on the search text
        // field; any failure, such as the field being absent, is only logged and the menu still
        // works.
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0); //This sets the cursor resource ID to 0
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares every pair of rows, and for each pair with the same receiver uid removes the one
     * with the older newMessageTime; returns true if at least one row was removed.
     */
    boolean FilterDuplications() {
        Log.w("FACECALL_MEMDEBUG", "Check for duplications, all db size: " + mChatData.size());
        //Duplicate filtering
        int filtered = 0;
        for (int i = 0; i < mChatData.size(); i++) {
            ChatList_Chat_Item cm = mChatData.get(i);
            for (int j = i + 1; j < mChatData.size(); j++) {
                ChatList_Chat_Item t = mChatData.get(j);
                if (cm.getReceiverUid().equals(t.getReceiverUid())) {
                    // Both times start at Utilities.getToday(); if the first parse fails both keep
                    // that value and compare equal, and if only the second fails it is compared as
                    // today.
                    long cmt = Utilities.getToday();
                    long tt = Utilities.getToday();
                    try {
                        cmt = Long.parseLong(cm.getNewMessageTime());
                        tt = Long.parseLong(t.getNewMessageTime());
                    } catch (Exception ignored) {
                    }
                    // The newer row stays. Example: [A at 100, B, A at 200] gives i=0, j=2 and 200
                    // > 100, so index 0 goes and the list becomes [B, A at 200]. On a tie the
                    // later index is removed.
                    if (tt > cmt) {
                        mChatData.remove(i);
                        // After either removal, i is stepped back and the inner loop is ended, so
                        // the outer loop checks index i again against the shorter list; after
                        // removing index 0, i becomes -1 and then 0.
                        i--;
                        j = mChatData.size();
                        filtered++;
                    } else {
                        mChatData.remove(j);
                        i--;
                        j = mChatData.size();
                        filtered++;
                    }
                }
            }
        }
        Log.w("FACECALL_MEMDEBUG", "duplications: " + filtered);
        return filtered > 0;
    }

    /**
     * Last query chatSearch ran with; null until the first search, and an equal query skips the
     * reload.
     */
    String prev_query;

    /**
     * Reloads all chats from the database in TimestampSorter order, keeps those whose receiver
     * name contains the query ignoring case, then removes duplicates and refreshes the adapter.
     */
    private void chatSearch(String query) {
        // query.equals(prev_query) is false while prev_query is null, so the first search always
        // runs; repeating the same text does nothing.
        if (!(query.equals(prev_query))) {
            prev_query = query;
            // The list is emptied before the database read; when getAllChatDetails returns null,
            // nothing more happens here.
            mChatData.clear();
            CouchDbController db = AppController.getInstance().getDbController();
            Map<String, Object> map1 = db.getAllChatDetails(AppController.getInstance().getChatDocId());

            if (map1 != null) {
                ArrayList<String> receiverUidArray = (ArrayList<String>) map1.get("receiverUidArray");
                ArrayList<String> receiverDocIdArray = (ArrayList<String>) map1.get("receiverDocIdArray");
                ArrayList<Map<String, Object>> chatList = new ArrayList<Map<String, Object>>();

                // receiverDocIdArray is read at the same indices as receiverUidArray, so it needs
                // at least as many entries.
                if (receiverUidArray != null) {
                    for (int i = 0; i < receiverUidArray.size(); i++) {
                        chatList.add(db.getParticularChatInfo(receiverDocIdArray.get(i)));
                    }
                }
                Collections.sort(chatList, new TimestampSorter());

                boolean chatAdded = false;

                for (int i = 0; i < chatList.size(); i++) {
                    Map<String, Object> m = chatList.get(i);
                    ChatList_Chat_Item chat = new ChatList_Chat_Item();
                    // Each chat record needs a "hasNewMessage" value, since a missing one fails on
                    // unboxing.
                    boolean bool = (Boolean) m.get("hasNewMessage");
                    chat.sethasNewMessage(bool);
                    // Unread chats take their time, text and count from the chat record; read
                    // chats take them from the last stored message, with the count set to "0".
                    if (bool == true) {
                        chat.setNewMessageTime((String) m.get("newMessageTime"));
                        chat.setNewMessage((String) m.get("newMessage"));
                        chat.setNewMessageCount((String) m.get("newMessageCount"));
                    } else {
                        Map<String, Object> map2 = db.getLastMessageDetails((String) m.get("selfDocId"));
                        String mess = (String) map2.get("lastMessage");
                        // A chat whose last message is the "No Messages To Show!!" marker has no
                        // messages and gets no row.
                        if (mess.equals("No Messages To Show!!")) {
                            continue;
                        }
                        String time = (String) map2.get("lastMessageTime");
                        chat.setNewMessageTime(time);
                        chat.setNewMessage(mess);
                        chat.setNewMessageCount("0");
                        if (mess == null)
                            chat.setNewMessage("");
                    }
                    chat.setDocumentId((String) m.get("selfDocId"));
                    chat.setReceiverUid((String) m.get("selfUid"));
                    chat.setReceiverImageUrl((String) m.get("receiverImageUrl"));
                    chat.setReceiverName((String) m.get("receiverName"));
                    Log.d("log47 1", (String) m.get("receiverName"));
                    String tt = (String) m.get("receiverName");
                    tt = tt.toLowerCase();
                    // Matching is a case-insensitive substring test on the receiver name, so the
                    // query "an" matches both "Anna" and "DAN".
                    String r = query.toLowerCase();
                    if (tt.contains(r)) {
                        mChatData.add(chat);
                        chatAdded = true;
                    }
                    // While nothing has matched yet, the empty-state text is made visible.
                    if (mChatData.size() == 0) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userMessagechat.setVisibility(View.VISIBLE);
                            }
                        });

                    }

                }
                // FilterDuplications runs first, so duplicates are removed even when no match was
                // added. An empty result is told too, so the rows of the cleared list go.
                if (FilterDuplications() || chatAdded || mChatData.isEmpty()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // The list is scrolled to the top after each reload that found chat data.
                recyclerView_chat.scrollToPosition(0);

            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (sessionMgr.getIsAgent()) {
            menu.findItem(R.id.menu_makeagent).setVisible(false);
            menu.findItem(R.id.menu_makeagent).setEnabled(false);

        } else {
            menu.findItem(R.id.menu_makeagent).setVisible(true);
            menu.findItem(R.id.menu_makeagent).setEnabled(true);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_makeagent:
                Intent i = new Intent(getActivity(), MakeAgent.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;
            case R.id.reconnect:
                AppController.getInstance().reConnect();
                return true;
            case R.id.chats_status:
                i = new Intent(getActivity(), Status.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;
            case R.id.chats_settings:
                i = new Intent(getActivity(), Settings.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("onActivity Attached", getActivity().toString());
    }

    @Override
    public void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("onActivity Attached", "off");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer_autoupdate != null) {
            timer_autoupdate.cancel();
            timer_autoupdate.purge();
            timer_autoupdate = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        sessionMgr = SessionMgr.getInstance(context);
        SharedPreferences settings = getActivity().getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        Gson gson = new Gson();
        ArrayList<Object> chatArray = new ArrayList<Object>();
        // An empty list serialises to "[]", so the stored chatNotificationArray is reset to an
        // empty array.
        String json = gson.toJson(chatArray);
        prefsEditor.putString("chatNotificationArray", json);
        prefsEditor.apply();
        NotificationManager nMgr = (NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with id 0.
        nMgr.cancel(0);


        mChatData.clear();
        // The socket is connected if AppController reports it disconnected, before the list is
        // rebuilt and the handler installed.
        if (!AppController.getInstance().isSocketConnected()) AppController.getInstance().connectSocket();
        addChat();


        // Every adapter refresh this handler makes is posted with runOnUiThread.
        AppController.initSocketHandlerInstance(new SocketResponseHandler(getActivity()) {
            @Override
            public void execute(String socketEvent, JSONObject socketResponseJsonObj) throws JSONException {
                if (socketEvent.equals("Message")) {
                    Log.d("msg1234 appcontrolle", socketEvent);
                }
                // A chatHistory event must carry "from", "timestamp" and "type"; "payload" is read
                // only for text, and "Name" and "fromImage" only when no document id is known for
                // the sender. A missing key throws JSONException out of execute.
                if (socketEvent.equals(ServerEvents.chatHistory.value)) {
                    Log.d("Chathistory", socketResponseJsonObj.toString());
                    String sender = socketResponseJsonObj.getString("from");
                    String timestamp = socketResponseJsonObj.getString("timestamp");
                    String messageType = socketResponseJsonObj.getString("type");
                    String message = "";
                    // "type" must hold a decimal number string.
                    final int msgType = Integer.parseInt(messageType);

                    // Type 0 is text whose payload is Base64 of UTF-8 bytes. Other
                    // types get a fixed label: for example "150" gives "New Donation" and "250"
                    // gives "New Sticker". Anything else is "Unknown".
                    if (msgType == 0) {
                        message = socketResponseJsonObj.getString("payload");
                        message = message.trim();
                        try {
                            // The trimmed Base64 payload is decoded to bytes, which are read as
                            // UTF-8 text.
                            message = new String(Base64.decode(message, Base64.DEFAULT), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } else if (msgType == 1) {
                        message = "New Image";

                    } else if (msgType == 2) {
                        message = "New Video";

                    } else if (msgType == 3) {
                        message = "New Location";

                    } else if (msgType == 4) {
                        message = "New Contact";

                    } else if (msgType == 5) {
                        message = "New Audio";

                    } else if (msgType >= 100 && msgType < 200) {
                        message = "New Donation";
                    } else if (msgType >= 200 && msgType < 300) {
                        message = "New Sticker";
                    } else {
                        message = "Unknown";
                    }
                    ChatList_Chat_Item chat = new ChatList_Chat_Item();
                    chat.setReceiverUid(sender);
                    chat.setNewMessage(message);
                    chat.sethasNewMessage(true);
                    // An empty document id means no chat is known for the sender yet, so the
                    // contacts lookup is asked with the event's name and image.
                    String docid = AppController.getInstance().findDocumentIdOfReceiver(sender);
                    if (docid.equals("")) {
                        Log.d("b259.1 ", sender + " 1 " + socketResponseJsonObj.getString("Name") + " 2 " + socketResponseJsonObj.getString("fromImage"));
                        docid = AppController.getInstance().searchReceiverUidInContacts(sender, socketResponseJsonObj.getString("Name"), socketResponseJsonObj.getString("fromImage"));
                    }
                    chat.setDocumentId(docid);
                    chat.setNewMessageTime(timestamp);
                    // The unread count comes from the database for the sender's document id,
                    // looked up again after the contacts step above.
                    chat.setNewMessageCount(AppController.getInstance().getDbController().getNewMessageCount(AppController.getInstance().findDocumentIdOfReceiver(sender)));
                    // index is the sender's current row, or -1 when the sender has none.
                    int index = alreadyInContact(sender);

                    if (index == -1) {

                        // The contact's name from the database; a contact stored without one is
                        // shown under the event's "Name", or its uid.
                        String name = AppController.getInstance().getDbController().getContactName(AppController.getInstance().getContactsDocId(), sender);
                        if (name.isEmpty()) {
                            name = socketResponseJsonObj.optString("Name", sender);
                        }
                        String img = AppController.getInstance().getDbController().getContactImageUrl(AppController.getInstance().getContactsDocId(), sender);
                        chat.setReceiverName(name);
                        chat.setReceiverImageUrl(img);
                        // A new sender goes to the top: with [X, Y], an event from Z gives [Z, X,
                        // Y].
                        mChatData.add(0, chat);
                        if(mChatData.size()==0 && getActivity()!=null){

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    userMessagechat.setVisibility(View.VISIBLE);

                                }
                            });}
                        // Once the list has a row the empty-state text is hidden, but only while
                        // the fragment still has an activity.
                        if( mChatData.size()>0 && getActivity()!=null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    userMessagechat.setVisibility(View.GONE);
                                }
                            });
                        }


                    } else {
                        // An existing row keeps its name and image; it is removed and the new item
                        // put at index 0, so with [X, Y, Z] an event from Z gives [Z', X, Y].
                        chat.setReceiverImageUrl(mChatData.get(index).getReceiverImageUrl());
                        chat.setReceiverName(mChatData.get(index).getReceiverName());
                        mChatData.remove(index);
                        mChatData.add(0, chat);
                        if(mChatData.size()==0 && getActivity()!=null){

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    userMessagechat.setVisibility(View.VISIBLE);

                                }
                            });}
                        if( mChatData.size()>0 && getActivity()!=null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    userMessagechat.setVisibility(View.GONE);
                                }
                            });
                        }
                    }


                } else if (socketEvent.equals(ServerEvents.getMessageResponseFromServer.value)) {

                }

                // After any socket event, not only chatHistory, duplicates are removed and the
                // adapter told, as long as the fragment still has an activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FilterDuplications();
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * For agents only, appends a row named "[WALL]" keyed by the user's own phone number, which
     * OpenChat then opens with "wall" true; other users get no row.
     */
    public void addWall() {
        if (sessionMgr.getIsAgent() == true) {
            ChatList_Chat_Item chat = new ChatList_Chat_Item();
            chat.sethasNewMessage(false);
            // This overload of findDocumentIdOfReceiver also receives the current GMT timestamp,
            // the user's name and the profile picture.
            chat.setDocumentId(AppController.getInstance().findDocumentIdOfReceiver(sessionMgr.getPhoneNumberOfCurrentUser(), Utilities.tsInGmt(), sessionMgr.getnameOfCurrentUser(), sessionMgr.getUserProfilePic()));
            chat.setReceiverUid(sessionMgr.getPhoneNumberOfCurrentUser());
            chat.setReceiverImageUrl("");
            chat.setReceiverName("[WALL]");
            chat.setNewMessage("");
            chat.setNewMessageTime("");
            chat.setNewMessage("");
            chat.setNewMessageCount("0");
            mChatData.add(chat);

        }
    }

    /**
     * Rebuilds the full list from the database in TimestampSorter order, using the same loading
     * rules as chatSearch but without a name filter. It then removes duplicates, scrolls to the
     * top and tells the adapter.
     */
    public void addChat() {
        // Cleared first so the rebuild leaves no old rows; if getAllChatDetails returns null, the
        // adapter is still told below so the emptied list shows.
        mChatData.clear();
        CouchDbController db = AppController.getInstance().getDbController();
        Map<String, Object> map1 = db.getAllChatDetails(AppController.getInstance().getChatDocId());

        if (map1 != null) {
            ArrayList<String> receiverUidArray = (ArrayList<String>) map1.get("receiverUidArray");
            ArrayList<String> receiverDocIdArray = (ArrayList<String>) map1.get("receiverDocIdArray");
            ArrayList<Map<String, Object>> chatList = new ArrayList<Map<String, Object>>();

            if (receiverUidArray != null) {
                for (int i = 0; i < receiverUidArray.size(); i++) {
                    // As in chatSearch, receiverDocIdArray is read at receiverUidArray's indices
                    // and needs at least as many entries.
                    chatList.add(i, db.getParticularChatInfo(receiverDocIdArray.get(i)));
                }
            }
            Collections.sort(chatList, new TimestampSorter());

            for (int i = 0; i < chatList.size(); i++) {
                Map<String, Object> m = chatList.get(i);
                ChatList_Chat_Item chat = new ChatList_Chat_Item();
                boolean bool = (Boolean) m.get("hasNewMessage");
                chat.sethasNewMessage(bool);
                if (bool == true) {
                    chat.setNewMessageTime((String) m.get("newMessageTime"));
                    chat.setNewMessage((String) m.get("newMessage"));
                    chat.setNewMessageCount((String) m.get("newMessageCount"));
                } else {
                    Map<String, Object> map2 = db.getLastMessageDetails((String) m.get("selfDocId"));
                    String mess = (String) map2.get("lastMessage");
                    // Chats marked as having no messages are skipped, as in chatSearch.
                    if (mess.equals("No Messages To Show!!")) {
                        continue;
                    }
                    String time = (String) map2.get("lastMessageTime");
                    String date = (String) map2.get("lastMessageDate");

                    chat.setNewMessageTime(time);
                    chat.setNewMessage(mess);
                    chat.setNewMessageCount("0");
                    if (mess == null)
                        chat.setNewMessage("");
                }
                chat.setDocumentId((String) m.get("selfDocId"));
                chat.setReceiverUid((String) m.get("selfUid"));
                chat.setReceiverImageUrl((String) m.get("receiverImageUrl"));
                chat.setReceiverName((String) m.get("receiverName"));
                Log.d("log47 start 1 1", m.get("receiverName") + "");
                Log.d("log47 2", (String) m.get("receiverName"));
                // Every loaded chat is added; unlike chatSearch there is no name filter.
                mChatData.add(chat);
                if(mChatData.size()==0){

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            userMessagechat.setVisibility(View.VISIBLE);

                        }
                    });}
                // Once a row has been added the empty-state text is hidden.
                if( mChatData.size()>0){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            userMessagechat.setVisibility(View.GONE);
                        }
                    });
                }
            }

            // Duplicates are removed before the scroll and the notify below, so the refreshed list
            // has one row per receiver uid.
            FilterDuplications();
            recyclerView_chat.scrollToPosition(0);
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /**
     * Linear search for the first row whose receiver uid equals uid; returns its index, or -1 when
     * none matches or the list is empty.
     */
    public int alreadyInContact(String uid) {
        int j = -1;
        for (int i = 0; i < mChatData.size(); i++) {
            if (mChatData.get(i).getReceiverUid().equals(uid)) {
                j = i;
                break;
            }
        }
        return j;
    }

    /**
     * Hides the soft keyboard through whichever view has focus; with no focused view it does
     * nothing.
     */
    private void closeKeypad() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Subscribe
    public void getMessage(JSONObject data) {
        try {
            if (!data.has("err")) {
                String sender;
                String timestamp;
                sender = data.getString("from");
                String messageType = data.getString("type");
                timestamp = data.getString("timestamp");
                Log.d("b259 ", data.toString());

                // Same type-to-label mapping as the socket handler: 0 is decoded Base64 text and 1
                // to 5 get fixed labels; for example 105 gives "New Donation", while 6 or 300 give
                // "Unknown".
                int msgType = Integer.parseInt(messageType);
                String message = "";

                if (msgType == 0) {
                    message = data.getString("payload");
                    message = message.trim();
                    try {
                        message = new String(Base64.decode(message, Base64.DEFAULT), "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                } else if (msgType == 1) {
                    message = "New Image";

                } else if (msgType == 2) {
                    message = "New Video";

                } else if (msgType == 3) {
                    message = "New Location";

                } else if (msgType == 4) {
                    message = "New Contact";

                } else if (msgType == 5) {
                    message = "New Audio";

                } else if (msgType >= 100 && msgType < 200) {
                    message = "New Donation";
                } else if (msgType >= 200 && msgType < 300) {
                    message = "New Sticker";
                } else {
                    message = "Unknown";
                }
                ChatList_Chat_Item chat = new ChatList_Chat_Item();
                chat.setReceiverUid(sender);
                chat.setNewMessage(message);
                chat.sethasNewMessage(true);
                String docid = AppController.getInstance().findDocumentIdOfReceiver(sender);
                // The document id lookup matches the socket path, with the contact name taken here
                // from the "Name" key.
                if (docid.equals("")) {
                    Log.d("b259.2 ", sender + " 1 " + data.getString("Name") + " 2 " + data.getString("fromImage"));
                    docid = AppController.getInstance().searchReceiverUidInContacts(sender, data.getString("Name"), data.getString("fromImage"));
                }
                chat.setDocumentId(docid);
                chat.setNewMessageTime(timestamp);
                chat.setNewMessageCount(AppController.getInstance().getDbController().getNewMessageCount(AppController.getInstance().findDocumentIdOfReceiver(sender)));
                int index = alreadyInContact(sender);

                if (index == -1) {
                    String name = AppController.getInstance().getDbController().getContactName(AppController.getInstance().getContactsDocId(), sender);
                    String img = AppController.getInstance().getDbController().getContactImageUrl(AppController.getInstance().getContactsDocId(), sender);
                    // The row's name and image come from the event's lowercase "name" and
                    // "fromImage" keys; if either is missing, the JSONException skips the add.
                    chat.setReceiverName(data.getString("name"));
                    chat.setReceiverImageUrl(data.getString("fromImage"));
                    mChatData.add(0, chat);
                    if(mChatData.size()==0 && context!=null && mAdapter!=null){

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                userMessagechat.setVisibility(View.VISIBLE);

                            }
                        });}
                    // The adapter is told on the UI thread through the stored activity, and only
                    // once mAdapter exists.
                    if( context!=null && mAdapter!=null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                        mAdapter.notifyDataSetChanged();

                            }
                        });
                    }

                 if(mChatData.size()>0 && context!=null && mAdapter!=null){
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                userMessagechat.setVisibility(View.GONE);
                            }
                        });
                    }


                } else {

                    // For an existing sender, name and image are replaced from the event before
                    // the row moves to the top.
                    chat.setReceiverName(data.getString("name"));
                    chat.setReceiverImageUrl(data.getString("fromImage"));
                    mChatData.remove(index);
                    mChatData.add(0, chat);
                    if(mChatData.size()==0 && context!=null && mAdapter!=null){

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                userMessagechat.setVisibility(View.VISIBLE);

                            }
                        });}
                    if( context!=null && mAdapter!=null){
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    if( mChatData.size()>0 && context!=null && mAdapter!=null){
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                userMessagechat.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            } else {
                // An err value of 2 shows the event's "message" in a short Snackbar with centered
                // text on root; other codes, or a null root, show nothing.
                int m = data.getInt("err");
                if (m == 2 && root != null) {
                    Snackbar snackbar = Snackbar.make(root, data.getString("message"), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    View view = snackbar.getView();
                    TextView txtv = (TextView) view.findViewById(R.id.snackbar_text);
                    txtv.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
