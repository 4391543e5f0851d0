/*
 * onCreate reads the extras and sets up the header and the message list. Each onResume registers
 * on the Otto bus and rebuilds the rows from the chat document, which makes the document the only
 * source of what is shown. sendMessage builds the Base64 payload, then stores, queues and emits it
 * through AppController and reloads. getMessage reloads when the bus carries an event from this
 * receiver. MessagesAdapter turns the rows into date, text and sticker views by view type.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.supnew.profileScreen;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The conversation with one receiver (extras receiverUid, receiverName, documentId, Username,
 * Image, ratings, wall). It shows the chat document's messages with a date row before each new
 * day, sends typed text as the call screens send stickers (stored, queued as unsent, emitted;
 * WallMessage on an agent's own wall) and reloads when a message of this receiver arrives. While
 * it is resumed, active is true and Common.whoIsTaking holds the receiver, so no notification is
 * shown for this chat.
 */
public class ChatMessagesScreen extends AppCompatActivity {

    /**
     * Cleared in onDestroy only while it still points to this screen, so an older screen being
     * destroyed does not clear a newer one.
     */
    public static ChatMessagesScreen instance;
    /**
     * AppController.getActiveReceiverId reads it together with Common.whoIsTaking.
     */
    public boolean active;
    /**
     * Chooses the header placeholder and whether the message is emitted as a wall message.
     */
    public boolean isWall;

    /**
     * Date rows have no message type, so they get a view type of their own before any type is
     * parsed.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_STICKER = 2;

    String receiverUid;
    String receiverName;
    String documentId;
    String Username;
    String Image;
    float ratings;
    /**
     * Written by setMessageToSend and read by addMessageToSendInUi as both the timestamp and the
     * message id, so each message must pass through the two in that order.
     */
    private String tsForServer;

    /**
     * Holds date rows mixed with message rows, so a position here is not a message's index in the
     * document.
     */
    ArrayList<Chat_Message_item> mMessageData = new ArrayList<Chat_Message_item>();
    RecyclerView recyclerView_messages;
    EditText etMessage;
    private MessagesAdapter mAdapter;
    private SessionMgr sessionMgr;
    private CouchDbController db;
    /**
     * Read when the screen is built; AppController.onCreate has run before any screen exists.
     */
    private Bus bus = AppController.getInstance().getBus();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_messages_screen);
        instance = this;
        sessionMgr = SessionMgr.getInstance(this);
        db = AppController.getInstance().getDbController();

        Bundle bundle = getIntent().getExtras();
        // Without extras every field stays null and ratings stays 0.
        if (bundle != null) {
            receiverUid = bundle.getString("receiverUid");
            receiverName = bundle.getString("receiverName");
            documentId = bundle.getString("documentId");
            Username = bundle.getString("Username");
            Image = bundle.getString("Image");
            ratings = bundle.getFloat("ratings");
            isWall = bundle.getBoolean("wall");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_chat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ((TextView) findViewById(R.id.chat_header_name)).setText(Username);
        final ImageView headerImage = (ImageView) findViewById(R.id.chat_header_image);
        Glide.with(this)
                .load(Image)
                .asBitmap()
                .fitCenter()
                .placeholder(isWall ? R.drawable.wall : R.mipmap.chat_attachment_profile_default_image_frame)
                .into(new BitmapImageViewTarget(headerImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The loaded bitmap is drawn as a circle.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        headerImage.setImageDrawable(circularBitmapDrawable);
                    }
                });
        findViewById(R.id.chat_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });

        recyclerView_messages = (RecyclerView) findViewById(R.id.rv_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Makes a short conversation sit at the bottom, next to the input field.
        layoutManager.setStackFromEnd(true);
        recyclerView_messages.setLayoutManager(layoutManager);
        mAdapter = new MessagesAdapter();
        recyclerView_messages.setAdapter(mAdapter);

        etMessage = (EditText) findViewById(R.id.et_message);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        Common.whoIsTaking = receiverUid;
        // Registration here is paired with unregister in onPause, so the screen is never
        // registered twice.
        bus.register(this);
        // Messages that arrived while the screen was away are in the document already.
        loadMessages();
    }

    @Override
    protected void onPause() {
        active = false;
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * AppController has stored an arriving message before it posts it, so a message of this
     * receiver is shown by reading the document again.
     */
    @Subscribe
    public void getMessage(JSONObject data) {
        // An event without from gives "", which never matches, so nothing is reloaded.
        if (receiverUid != null && receiverUid.equals(data.optString("from"))) loadMessages();
    }

    /**
     * Rebuilds the rows from the chat document: a date row whenever the day changes, then the
     * message. The chat counts as read.
     */
    void loadMessages() {
        mMessageData.clear();
        // Starts at -1 so the first message always gets a date row. Example: days 100, 100, 101
        // give date, message, message, date, message.
        long lastDay = -1;
        for (Map<String, Object> m : db.retrieveAllMessages(documentId)) {
            String ts = "" + m.get("Ts");
            long day = Utilities.getDays(ts);
            if (day != lastDay) {
                Chat_Message_item date = new Chat_Message_item();
                date.setIsDate(true);
                date.setTS(ts);
                mMessageData.add(date);
                lastDay = day;
            }
            Chat_Message_item message = new Chat_Message_item();
            message.setIsDate(false);
            // A missing or null isSelf counts as a received message.
            message.setIsSelf(Boolean.TRUE.equals(m.get("isSelf")));
            message.setSenderName((String) m.get("userNameFrom"));
            // A missing message becomes the text "null".
            message.setTextMessage("" + m.get("message"));
            message.setMessageType("" + m.get("messageType"));
            message.setTS(ts);
            message.setMessageId("" + m.get("id"));
            message.setDeliveryStatus("" + m.get("deliveryStatus"));
            mMessageData.add(message);
        }
        db.updateChatListOnViewingMessage(documentId);
        mAdapter.notifyDataSetChanged();
        // Moves to the last row so the newest message is visible.
        if (!mMessageData.isEmpty()) recyclerView_messages.scrollToPosition(mMessageData.size() - 1);
    }

    /**
     * Sends the typed text; a blank text sends nothing.
     */
    void sendMessage() {
        String msg = etMessage.getText().toString();
        // Text made only of whitespace is ignored; the text that is sent is trimmed.
        if (msg.trim().isEmpty()) return;
        // The argument is evaluated first, so tsForServer is fresh when the message is stored.
        addMessageToSendInUi(setMessageToSend(msg), msg);
        etMessage.setText("");
    }

    private JSONObject setMessageToSend(String msg) {
        JSONObject obj = new JSONObject();
        tsForServer = Utilities.tsInGmt();
        try {
            // trim removes the newline that Base64.DEFAULT appends; the receiver's storeMessage
            // decodes type 0.
            String messageInbase64 = Base64.encodeToString(msg.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();
            obj.put("from", sessionMgr.getPhoneNumberOfCurrentUser());
            obj.put("to", receiverUid);
            obj.put("payload", messageInbase64);
            obj.put("toDocId", documentId);
            obj.put("id", tsForServer);
            obj.put("userNameFrom", sessionMgr.getnameOfCurrentUser());
            obj.put("type", "0");
        } catch (JSONException e) {
            // On failure the partly filled object is still returned and emitted.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Stores the message in the chat, queues it as unsent (AppController sends it again on
     * reconnect until the server answers), emits it and shows it.
     */
    private void addMessageToSendInUi(JSONObject obj, String msg) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("message", msg.trim());
        map.put("messageType", "0");
        map.put("isSelf", true);
        map.put("from", sessionMgr.getPhoneNumberOfCurrentUser());
        map.put("Ts", tsForServer);
        map.put("deliveryStatus", "0");
        map.put("id", tsForServer);
        map.put("userNameFrom", sessionMgr.getnameOfCurrentUser());
        // Stored as this user's message with delivery status "0", and the timestamp decides its
        // place when sorted.
        db.addNewChatMessageAndSort(documentId, map, tsForServer);

        Map<String, Object> mapTemp = new HashMap<String, Object>();
        mapTemp.put("from", sessionMgr.getPhoneNumberOfCurrentUser());
        mapTemp.put("to", receiverUid);
        mapTemp.put("userName", sessionMgr.getnameOfCurrentUser());
        mapTemp.put("toDocId", documentId);
        mapTemp.put("id", tsForServer);
        mapTemp.put("type", "0");
        mapTemp.put("message", msg.trim());
        // The queue uses the key names that AppController's onConnect reads back: userName and
        // message.
        db.addUnsentMessage(AppController.getInstance().getunsentMessageDocId(), mapTemp);

        try {
            // These fields go only into this live emit; a replay from onConnect does not carry
            // them.
            obj.put("userName", sessionMgr.getnameOfCurrentUser());
            obj.put("Name", sessionMgr.getnameOfCurrentUser());
            obj.put("fromImage", sessionMgr.getUserProfilePic());
            obj.put("isAgent", sessionMgr.getIsAgent() ? "1" : "0");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        AppController.getInstance().emit(isWall ? ServerEvents.sendMessageToServerWall.value
                : ServerEvents.sendMessageToServer.value, obj);
        // Reloading shows the new message from the document, with its date row when needed.
        loadMessages();
    }

    private void openProfile() {
        Intent i = new Intent(this, profileScreen.class);
        i.putExtra("receiverUidchat", receiverUid);
        i.putExtra("receiverNamechat", receiverName);
        i.putExtra("documentIdchat", documentId);
        i.putExtra("Imagechat", Image);
        i.putExtra("Usernamechat", Username);
        // The same document id is passed under two keys.
        i.putExtra("docId", documentId);
        i.putExtra("ratings", ratings);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * The lists that open a chat finish themselves, so going back opens the main screen again.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing main screen to the front, and the screens above it are
        // closed.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mMessageData.size();
        }

        /**
         * Types 200 to 299 are stickers (the message is the sticker's image address); every other
         * message is shown as text.
         */
        @Override
        public int getItemViewType(int position) {
            Chat_Message_item item = mMessageData.get(position);
            if (item.isDate()) return TYPE_DATE;
            // Message types are numeric strings; a non-numeric type throws here. Example: "250" is
            // a sticker, while "0" and "150" are text.
            int msgType = Integer.parseInt(item.getMessageType());
            return msgType >= 200 && msgType < 300 ? TYPE_STICKER : TYPE_TEXT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            if (viewType == TYPE_DATE)
                return new ViewHolderDate(inflater.inflate(R.layout.chat_date_row, viewGroup, false));
            if (viewType == TYPE_STICKER)
                return new ViewHolderStickerReceived(inflater.inflate(R.layout.chat_sticker_row, viewGroup, false));
            // Both text rows and sticker rows are bound as ViewHolderMessageReceived.
            return new ViewHolderMessageReceived(inflater.inflate(R.layout.chat_message_row, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            Chat_Message_item item = mMessageData.get(position);
            if (viewHolder instanceof ViewHolderDate) {
                long day = Utilities.getDays(item.getTS());
                long today = Utilities.getDays(Utilities.tsInGmt());
                TextView date = ((ViewHolderDate) viewHolder).date;
                // Compares getDays values: the same value shows "today", one less shows
                // "yesterday", and any other shows the formatted date.
                if (day == today) date.setText(R.string.today);
                else if (day == today - 1) date.setText(R.string.Yesterday);
                else date.setText(Utilities.formatNormalDate(item.getTS()));
                return;
            }
            ViewHolderMessageReceived vh = (ViewHolderMessageReceived) viewHolder;
            // Own messages stand on the right, received ones on the left.
            ((LinearLayout) vh.itemView).setGravity(item.isSelf() ? Gravity.END : Gravity.START);
            vh.senderName.setText(item.getSenderName());
            // Ts is read as milliseconds since the epoch and shown in the device's time zone.
            // Example: "0" shows 00:00 on a device set to GMT.
            vh.time.setText(new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(item.getTS()))));
            if (vh instanceof ViewHolderStickerReceived) {
                // A sticker's message text is its image address, and Glide loads it into the row.
                Glide.with(ChatMessagesScreen.this)
                        .load(item.getTextMessage())
                        .fitCenter()
                        .into(((ViewHolderStickerReceived) vh).sticker);
            } else {
                vh.message.setText(item.getTextMessage());
            }
        }
    }
}
