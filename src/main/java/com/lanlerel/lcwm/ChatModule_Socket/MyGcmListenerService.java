/*
 * Receives Firebase data messages and turns each entry of the data map into one of four outcomes:
 * a broadcast or call screen, a silent group update, or a chat notification. onMessageReceived
 * parses each entry as JSON and fills the sender and text fields it shares with
 * createChatNotification. It then adds the entry to a JSON list kept in the defaultPreferences
 * file under chatNotificationArray, and builds one inbox notification from that whole list. The
 * list is saved before createChatNotification reads it back, and numOfUniqueChats picks between
 * the single-chat and multi-chat layouts.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.lanlerel.lcwm.AudioVideoCall.CallingApis;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.supnew.BroadcastCall;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messaging service which handles incoming push messages.
 */
public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Sender or group display name. After the contact lookup or payload decoding it becomes the
     * notification title and the key counted by numOfUniqueChats.
     */
    String from;
    /**
     * Raw alert text of the latest call entry. It is only stored here.
     */
    String callvalue;
    String message;
    JSONObject data;
    Map<String, String> myUserDetail;
    Boolean iscall = false;
    /**
     * Taken from the application singleton when the service object is constructed, so
     * AppController must already be set up by then.
     */
    CouchDbController db = AppController.getInstance().getDbController();
    /**
     * MgsFromNumber is the sender id that is compared with Common.whoIsTaking and passed on as the
     * chat id extra. payload is the raw encoded text of the current entry.
     */
    String MgsFromNumber, payload;
    /**
     * Notification line text. Decoded payloads give the form "sender: text", which the single-chat
     * inbox layout splits at the first colon.
     */
    String messagenCustome;
    /**
     * Set by an entry carrying broadcastStarted. It forces the single-chat layout in
     * createChatNotification.
     */
    boolean broadcaststart;

    /**
     * Each entry of the data map is parsed as its own JSON object. The fields it sets (from,
     * payload, MgsFromNumber, messagenCustome) are instance fields, so a value from an earlier
     * entry or message stays until something overwrites it. Only payload is cleared per message.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        JSONObject jsonObj = null;
        Log.w("133","FACECALL Notification data Body: " + message.getData());
        // Reset per message. createChatNotification reads it to force the single-chat layout for a
        // broadcast-start message. A message without a payload must not decode the last one's.
        broadcaststart = false;
        payload = null;
        Map<String, String> mymessage = message.getData();
        for (String key : mymessage.keySet()) {
            // type400 and thumb start fresh for each entry, unlike the instance fields.
            boolean type400 = false;
            // Each value must be a JSON object string. Anything else throws JSONException, which
            // the bottom catch logs before the loop moves to the next key.
            String v2 = mymessage.get(key).toString();
            System.out.println(key + " " + v2);
            String thumb = null;
            Log.w("133","FACECALL2 Notification data Body: " + key + " " + v2);
            try {
                jsonObj = new JSONObject(v2);
                // The thumbnail is a URL that createChatNotification downloads for the large icon.
                if(jsonObj.has("thumbnail"))
                {
                    thumb = jsonObj.getString("thumbnail");
                }
                if(jsonObj.has("broadcastStarted"))
                {
                    // A broadcast-start entry takes the sender id, display name and text straight
                    // from its own fields, with no decoding.
                    MgsFromNumber = jsonObj.getString("from");
                    this.from = jsonObj.getString("fromName");
                    messagenCustome = jsonObj.getString("msg");
                    broadcaststart = true;
                }
                // A broadcast request opens the incoming-call screen and returns, so no later
                // entries of this message are handled. fromName arrives Base64-encoded.
                if(jsonObj.has("broadcastRequest"))
                {
                    String fromname = jsonObj.getString("fromName");
                    String fromUid = jsonObj.getString("from");
                    String fromcheck = new String(Base64.decode(fromname.getBytes(), Base64.DEFAULT));
                    BroadcastCall.OpenIncomingCallScreen(fromcheck, fromUid, this);
                    return;
                }
                // Type 400 changes the tap action and the summary text in createChatNotification.
                if (jsonObj.has("payload")) {
                    payload = jsonObj.getString("payload");
                    MgsFromNumber = jsonObj.getString("from");
                    if (jsonObj.has("type")) {
                        if (jsonObj.getInt("type") == 400) {
                            type400 = true;
                        }
                    }
                }
                //group message
                if (jsonObj.has("isGroup")) {
                    // A group entry only overwrites from and messagenCustome. The isGroup check
                    // below keeps it out of the stored list and away from notifications.
                    from = jsonObj.getString("groupName");
                    messagenCustome = jsonObj.getString("message");
                } else
                    // is call message
                    if (jsonObj.has("alert")) {
                        // A call entry reconnects the controller, re-parses the same value and
                        // adds err = "0" before handing the JSON text to the call screen. If any
                        // of that throws, CheckForLiveCall runs instead. The entry still goes on
                        // to the notification block below.
                        callvalue = jsonObj.getString("alert");
                        try {
                            AppController.getInstance().reConnect();
                            Log.d("133","1Notification data Body: " + key + " " + v2);
                            Log.d("133","2Notification data Body: " + callvalue);
                            JSONObject obj = new JSONObject(v2);
                            Log.d("133","3Notification data Body: " + obj.toString());
                            obj.put("err", "0");
                            Log.d("133","4Notification data Body: " + obj.toString());

                            CallingApis.OpenIncomingCallScreen(obj.toString(), this);
                        } catch (JSONException e) {
                            CallingApis.CheckForLiveCall(this);
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                            CallingApis.CheckForLiveCall(this);
                        }
                    } else {
                        // simple message
                        if (AppController.getInstance().getContactsDocId() != null) {
                            // The contacts document falls back to the session's chat document when
                            // the controller has none. A stored contactName replaces the sender id
                            // in from.
                            myUserDetail = db.userNameWithNumber(AppController.getInstance().getContactsDocId(), this.from);
                        } else
                            myUserDetail = db.userNameWithNumber(SessionMgr.getInstance(this).getChatdoc(), this.from);

                        if (myUserDetail != null && myUserDetail.get("contactName") != null) {
                            this.from = myUserDetail.get("contactName");
                        }
                        // the payload is only decoded when the chat screen with the sender is not open
                        if (!(AppController.getInstance().isForeground() && AppController.getInstance().getActiveReceiverId().equals(this.from ))
                                && payload != null) {
                            // The payload has the form "name::base64". For "Ann::X", from becomes
                            // Ann and messagenCustome becomes "Ann: " followed by the UTF-8
                            // decoding of X.
                            String payloadarray[] = payload.trim().split("::");
                            this.from = payloadarray[0];
                            byte[] data = Base64.decode(payloadarray[1], Base64.DEFAULT);
                            try {
                                messagenCustome = new String(data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            messagenCustome = this.from + ": " + messagenCustome;
                        }

                    }

                // group messages get no notification
                if (!jsonObj.has("isGroup")) {


                    // The stored list is read, the new entry is put at index 0 so the newest comes
                    // first, and the whole list is written back. Nothing here removes entries, and
                    // createChatNotification shows all of them.
                    Type listType = new TypeToken<ArrayList<Map<String, String>>>() {
                    }.getType();
                    Gson gson = new Gson();
                    SharedPreferences prefs = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE);
                    String response = prefs.getString("chatNotificationArray", "");
                    ArrayList<Map<String, String>> activitiesArray = gson.fromJson(response, listType);
                    Map<String, String> curActivity = new HashMap<String, String>();
                    curActivity.put("from", from);
                    curActivity.put("message", messagenCustome);
                    activitiesArray.add(0, curActivity);
                    // Counted after the new entry is added, so a first message from a new sender
                    // already counts that sender.
                    int numberOfChats = numOfUniqueChats(activitiesArray);
                    response = new Gson().toJson(activitiesArray);
                    SharedPreferences prefs1 = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs1.edit();

                    prefsEditor.putString("chatNotificationArray", response);
                    prefsEditor.apply();

                    String summaryText;
                    // One sender titles the notification with that sender's name, and several
                    // senders give the app label.
                    if (numberOfChats == 1)
                        summaryText = from;
                    else
                        summaryText = "LCWM";

                    // An entry whose payload text contains "alert" is saved in the list but gets
                    // no notification.
                    if (payload != null)
                        if (payload.contains("alert"))
                            return;

                    Log.e("FC_NOTIFY",MgsFromNumber+" - "+Common.whoIsTaking+" = "+summaryText);

                    // No notification while the chat screen is active on the same sender, unless
                    // that screen is in wall mode.
                    if(Common.whoIsTaking.equals(MgsFromNumber) &&
                            (ChatMessagesScreen.instance!=null && ChatMessagesScreen.instance.active && !ChatMessagesScreen.instance.isWall))
                        return;
                    createChatNotification(summaryText, numberOfChats, type400, from, MgsFromNumber, thumb);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("133","5Notification data Body: " + key + " " + e.toString());
            }
            Log.d("push",key +" " + v2);
        }

    }

    /**
     * The expanded title uses the from field, not the title parameter. ID 0 replaces any
     * notification already shown under that ID.
     */
    private void createBroadcastNotification(String title, String message, String imageurl) {
        final int NOTIFICATION_ID = 0;
        Intent notificationIntent = new Intent(this, LoginCheckClass.class);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setSummaryText(message);
        bigPictureStyle.setBigContentTitle(from);

        // The launcher icon is always the large icon here.
        Bitmap rawBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setLargeIcon(rawBitmap)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(message).setAutoCancel(true)
                .setSound(defaultSoundUri).setContentIntent(pendingIntent).setStyle(bigPictureStyle).setDefaults(
                        Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVibrate(new long[0]);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Downloads and decodes an image on the calling thread, blocking until done. Any IOException,
     * including a malformed URL, returns null, and a stream BitmapFactory cannot decode also gives
     * null.
     */
    public static Bitmap getBitmapFromURL(String src){


        try{
            URL url=new URL(src);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input=connection.getInputStream();

            Bitmap myBitmap= BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        }
        catch (IOException e){
            return null;
        }}

    /**
     * Rebuilds the one app notification (ID 0) from the entire stored list, so each call replaces
     * the previous notification. Type 400 shows a fixed summary. One sender or a broadcast start
     * shows each message with its "sender:" prefix cut off. Otherwise each stored line is shown
     * whole, under a message and chat count.
     */
    private void createChatNotification(String title, int groupCount, boolean type400, String user, String userid, String thumb) {

        final int NOTIFICATION_ID = 0;
        Intent notificationIntent = new Intent(this, LoginCheckClass.class);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Type 400 marks the tap target with a stored flag instead of extras. Other types pass the
        // sender name and id as extras to LoginCheckClass.
        if (type400) {
            SharedPreferences prefs1 = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs1.edit();
            prefsEditor.putInt("move_to_userlist", 1);
            prefsEditor.apply();
        } else {
            notificationIntent.putExtra("move_to_chat", user);
            notificationIntent.putExtra("move_to_chatid", userid);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes the single pending intent carry the newest
        // extras, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        SharedPreferences prefs = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE);
        Type listType = new TypeToken<ArrayList<Map<String, String>>>() {
        }.getType();
        Gson gson = new Gson();
        String response = prefs.getString("chatNotificationArray", "");
        ArrayList<Map<String, String>> activitiesArray;
        // Reads back the list onMessageReceived just saved, including the entry being notified.
        activitiesArray = gson.fromJson(response, listType);

        String summaryText;
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        if (type400) {
            summaryText = getResources().getString(R.string.message400);
            inboxStyle.setSummaryText(title + " " + summaryText);
            inboxStyle.setBigContentTitle(title);
        } else if (groupCount == 1 || broadcaststart) {
            summaryText = activitiesArray.size() + " new messages";
            inboxStyle.setSummaryText(summaryText);
            inboxStyle.setBigContentTitle(from);

            // Cuts each line after its first colon plus one character. "Ann: hi" has its colon at
            // 3, so " hi" is added. A line with no colon, or with nothing after the colon, is
            // skipped.
            for(int i = 0; i < activitiesArray.size(); ++i) {
                String line = activitiesArray.get(i).get("message");
                int j = 0;
                if(line != null)
                    while(j < line.length() && line.charAt(j) != ':')
                        j++;
                if(inboxStyle != null && line != null && line.length() > j+1)
                    inboxStyle.addLine(line.substring(j+1));
            }


        } else {
            // For example, 5 stored entries from 2 senders give "5 messages from 2 chats".
            summaryText = activitiesArray.size() + " messages from " + groupCount + " chats";
            inboxStyle.setSummaryText(summaryText);
            inboxStyle.setBigContentTitle(getResources().getString(R.string.app_name));
            for (int i = 0; i < activitiesArray.size(); ++i)
                inboxStyle.addLine(activitiesArray.get(i).get("message"));
        }

        Bitmap rawBitmap;

        // A failed download leaves rawBitmap null.
        if(thumb!=null)
            rawBitmap = getBitmapFromURL(thumb);
        else
            rawBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // setNumber shows the count of stored entries, not of senders.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setLargeIcon(rawBitmap)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(summaryText).setAutoCancel(true)
                .setContentIntent(pendingIntent).setNumber(activitiesArray.size()).setStyle(inboxStyle)

                .setPriority(Notification.PRIORITY_HIGH);

        SharedPreferences sup_prefs = getSharedPreferences("Sup_preference", MODE_PRIVATE);

        // Both settings default to true when they were never saved. The sound is a bundled raw
        // resource, not the system default.
        if (sup_prefs.getBoolean("notificationSound", true))
            notificationBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.plucky));

        if (sup_prefs.getBoolean("notificationVibration", true))
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        if (sup_prefs.getBoolean("notificationVibration", true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notificationBuilder.setVibrate(new long[0]);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());


    }

    /**
     * Counts the distinct from values. For A, B, A it returns 2, and a null from counts as one
     * value.
     */
    private int numOfUniqueChats(ArrayList<Map<String, String>> activitiesArray) {
        HashSet<String> uniqueNumbers = new HashSet<>();
        for (int i = 0; i < activitiesArray.size(); ++i)
            if (!uniqueNumbers.contains(activitiesArray.get(i).get("from")))
                uniqueNumbers.add(activitiesArray.get(i).get("from"));
        return uniqueNumbers.size();
    }

}
