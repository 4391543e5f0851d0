/*
 * Shows a contact's profile: name, number, status from the contacts list, a picture, a gallery of
 * chat media, a rating bar and a report button. onCreate reads the receiver from the intent
 * extras, fills the views, then calls UserDetail and addImageMedia and restores the saved rating.
 * onRatingChanged keeps ratings per receiver in private shared preferences, allows one per day,
 * and sends each accepted rating through AppController. Reporting emits a sendReport event over
 * the app's socket, and the reply is handled by sendReportRespond, which is registered only
 * between onResume and onPause.
 */
package com.lanlerel.lcwm.supnew;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.ChatMessagesScreen;
import com.lanlerel.lcwm.ChatModule_Socket.CouchDbController;
import com.lanlerel.lcwm.ChatModule_Socket.MediaHistory;
import com.lanlerel.lcwm.ChatModule_Socket.Media_History_Item;
import com.lanlerel.lcwm.ChatModule_Socket.ServerEvents;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.Socket.Socket;
import com.lanlerel.lcwm.adapter.GalleryImageAdapter;
import com.lanlerel.lcwm.utils.SessionMgr;
import com.google.gson.Gson;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own rating listener, so onRatingChanged receives every change of the bar, including
 * setRating calls made from code, which it filters out with fromUser.
 */
public class profileScreen extends AppCompatActivity implements RatingBar.OnRatingBarChangeListener {
    ImageView profilepic;
    private Bitmap imagebtm;
    /**
     * Static, so it is shared by every instance and outlives the activity; getDocId and
     * addImageMedia read it, and each onCreate that has extras overwrites it, with null if the
     * docId key is absent.
     */
    public static String docId;
    String username;
    private CouchDbController db;
    TextView tvName;
    TextView tvStatus;
    TextView tvPhoneNumber;
    public AppCompatRatingBar rating;
    public float ratings;
    ImageView messageSender;
    ImageView callSender;
    String receiverName;
    String receiverUid;
    String documentId;
    String Image;
    LinearLayout mediaBack;
    private GalleryImageAdapter galleryImageAdapter;
    String currentDateTimeString;
    RelativeLayout mediadownline;
    /**
     * Backing list shared with galleryImageAdapter; addImageMedia appends to it and then notifies
     * the adapter.
     */
    ArrayList<Media_History_Item> mMessageData = new ArrayList<>();
    private static String TAG = profileScreen.class.getSimpleName();
    Gallery myGallery;
    TextView textviewCount;
    /**
     * Set in onResume and used in onPause, so it stays null until the first resume.
     */
    private Socket mSocket;
    /**
     * Holds the shown report dialog so the No button can dismiss it; that button then resets it to
     * null.
     */
    private AlertDialog reportdialog;
    private AlertDialog.Builder reportdialog_builder;
    Map<String, String> miscallItem = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_sender);
        // Same preference file as onRatingChanged; both build the name from the package name, so
        // the rating saved there is the one restored here.
        SharedPreferences sharedPref = getSharedPreferences(
                getPackageName() + "_prefs", Context.MODE_PRIVATE);
        rating = (AppCompatRatingBar) findViewById(R.id.ratingBar);
        rating.setOnRatingBarChangeListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_send);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        db = AppController.getInstance().getDbController();
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout)
                findViewById(R.id.collapsing_toolbar);
        findViewById(R.id.btn_report).setOnClickListener(new
                                                                 View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View view) {
                                                                         ReportUser();
                                                                     }
                                                                 });
        // Absent keys leave defaults: 0 for ratings and null for the strings. With no extras at
        // all, receiverUid stays null and the rating key becomes "null_rating".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ratings = bundle.getFloat("ratings");
            receiverUid = bundle.getString("receiverUidchat");
            receiverName = bundle.getString("receiverNamechat");
            documentId = bundle.getString("documentIdchat");
            Image = bundle.getString("Imagechat");
            username = bundle.getString("Usernamechat");
            docId = bundle.getString("docId");
            Log.d("Tester check", receiverUid + " " + receiverName);
        }
        // restore the stored rating once the receiver is known
        rating.setRating(sharedPref.getInt(receiverUid + "_rating", 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.Statusbar));
        }
        collapsingToolbar.setTitle(username);
        profilepic = (ImageView) findViewById(R.id.backdrop);
        myGallery = (Gallery) findViewById(R.id.gallery);
        myGallery.setSpacing(1);
        mediadownline=(RelativeLayout)findViewById(R.id.mediadownline);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) myGallery.getLayoutParams();
        // Pulls the gallery left by half the screen width less 30 pixels and keeps the other
        // margins; on a 1080-pixel-wide display the left margin becomes -(540 - 30) = -510.
        mlp.setMargins(-(metrics.widthPixels / 2 - 30), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
        myGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
            }
        });
        // The adapter gets the still-empty list; items arrive when addImageMedia runs further
        // down.
        galleryImageAdapter = new GalleryImageAdapter(this, mMessageData);
        myGallery.setAdapter(galleryImageAdapter);
        myGallery.setSelection(1);
        tvName = (TextView) findViewById(R.id.tvName);
        textviewCount = (TextView) findViewById(R.id.textviewCount);
        tvName.setText(username);
        tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
        tvPhoneNumber.setText(receiverUid);
        callSender = (ImageView) findViewById(R.id.callSender);
        messageSender = (ImageView) findViewById(R.id.messageSender);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        mediaBack = (LinearLayout) findViewById(R.id.mediaBack);
        mediaBack.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // Opens the full media history for documentId and
                                             // finishes this screen, so going back from there does
                                             // not return here.
                                             Intent mediaIntent = new Intent(profileScreen.this, MediaHistory.class);
                                             mediaIntent.putExtra("docId", documentId);
                                             startActivity(mediaIntent);
                                             finish();
                                         }
                                     }
        );
        messageSender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the receiver's data under keys without the chat suffix, with wall set
                // to false; unlike the media button, this screen stays on the back stack.
                Intent i = new Intent(profileScreen.this, ChatMessagesScreen.class);
                i.putExtra("receiverUid", receiverUid);
                i.putExtra("receiverName", receiverName);
                i.putExtra("documentId", documentId);
                i.putExtra("Username", username);
                i.putExtra("Image", Image);
                i.putExtra("ratings", ratings);
                i.putExtra("wall", false);
                startActivity(i);

            }
        });
        // Both calls need the extras read above: UserDetail matches on receiverUid and
        // addImageMedia reads the static docId.
        UserDetail(receiverUid);
        addImageMedia();
        // A null or empty URL shows the default frame instead of asking Glide to load nothing.
        if (Image != null && !Image.isEmpty()) {
            Glide
                    .with(this)
                    .load(Image)
                    .crossFade()
                    .fitCenter()
                    .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                    .into(profilepic);
        }else {
            profilepic.setImageResource(R.mipmap.chat_attachment_profile_default_image_frame);
        }

    }
    @Override
    protected void onPause() {
        // Unregisters the reply listener so the socket stops calling into this screen while it is
        // not in the foreground; onResume registers it again.
        mSocket.off(ServerEvents.sendReport.value, sendReportRespond);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the connection on every resume, so the listener is attached to whatever
        // connection AppController holds at that moment.
        mSocket = AppController.getInstance().getConnection();
        mSocket.on(ServerEvents.sendReport.value, sendReportRespond);
    }

    /**
     * Asks for confirmation before reporting; the dialog cannot be cancelled by back or an outside
     * tap, so only No or Yes closes it. Yes sends a JSON object with the current user's phone
     * number as from and receiverUid as to; the result arrives later through sendReportRespond,
     * not here.
     */
    private void ReportUser() {
        reportdialog_builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        reportdialog_builder.setTitle(R.string.report_user);
        reportdialog_builder.setMessage(getString(R.string.report_text) + " " + receiverName + " ?");
        reportdialog_builder.setCancelable(false);
        reportdialog_builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (reportdialog != null)
                    reportdialog.dismiss();
                reportdialog = null;
            }
        });
        reportdialog_builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("from", SessionMgr.getInstance(profileScreen.this).getPhoneNumberOfCurrentUser());
                    obj.put("to", receiverUid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.w("Facecall_REPORT", "Report sent: " + obj.toString());
                // The outcome is shown only if the server answers with a sendReport event while
                // the screen is resumed.
                AppController.getInstance().emit(ServerEvents.sendReport.value, obj);
            }
        });
        reportdialog = reportdialog_builder.show();
    }
    /**
     * Returns the static field, so the value may have been set by a later instance of this screen.
     */
    public String getDocId() {
        return docId;
    }

    /**
     * The first matching contact sets the status.
     * With no match, a default string is shown. With a null list, the status stays unchanged. The
     * query still runs after the loading toast.
     */
    public void UserDetail(String participantUid) {
        String contactsDocId = AppController.getInstance().getContactsDocId();
        if (contactsDocId == null) {
            Toast.makeText(this, "problem while loading...", Toast.LENGTH_SHORT).show();
        }
        List<Map<String, String>> contacts_list = AppController.getInstance().getDbController().getContactsInfo(contactsDocId);
        if (contacts_list != null) {
            boolean found = false;
            for (int i = 0; i < contacts_list.size(); i++) {
                Map<String, String> contact_iThPosition = contacts_list.get(i);
                // compare for reciverUid
                String mapContactUid = contact_iThPosition.get("contactUid");
                // A contact without contactStatus gets an empty status text.
                if (mapContactUid.equals(participantUid)) {
                    tvStatus.setText(contact_iThPosition.get("contactStatus"));
                    found = true;
                    break;
                }
            }
            if (!found) // the participant is not in the contact list
                tvStatus.setText(getResources().getString(R.string.abaiableonsub));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            // Up navigation closes the screen with the left-in and right-out animation and
            // consumes the event; other items go to the default handling.
            case android.R.id.home:
                res = true;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                finish();
                return res;
        }
        res = super.onOptionsItemSelected(item);
        return res;
    }

    /**
     * Messages are read from last to first using the static docId, not documentId. Each image
     * (type 1) and video (type 2) becomes a tile of the gallery.
     */
    public void addImageMedia() {
        // The local docId shadows the field but holds the same value, taken through getDocId.
        final String docId = getDocId();
        // get all the messages from couch
        ArrayList<Map<String, Object>> arrMessage = AppController.getInstance().getDbController().retrieveAllMessages(docId);
        for (int i = arrMessage.size() - 1; i >= 0; i--) {
            final Map<String, Object> mapMessage = arrMessage.get(i);
            final ImageView mediaimage = new ImageView(this);
            mediaimage.setLayoutParams(
                    (new Gallery.LayoutParams(200, 200)));
            mediaimage.setBackgroundColor(Color.parseColor("#FFe7e7e7"));
            mediaimage.setPadding(10, 10, 10, 10);
            mediaimage.setScaleType(ImageView.ScaleType.FIT_XY);
            // messageType is parsed as an integer for the image test but compared with the string
            // "2" for video, so it must be stored as a decimal string; for example "150" takes the
            // image branch, "2" the video branch, and "3" neither.
            int msgType = Integer.parseInt(mapMessage.get("messageType").toString());
            if (msgType == 1 || (msgType >= 100 && msgType < 200)) {
                // Images load through Glide as bitmaps and are set as a rounded drawable with the
                // circle turned off, so they keep their rectangular shape.
                Glide.with(this).load(mapMessage.get("message")).asBitmap().fitCenter().placeholder(R.mipmap.profile_image).into(new BitmapImageViewTarget(mediaimage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(false);
                        mediaimage.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else if (mapMessage.get("messageType").equals("2")) {
                // Own videos are thumbnailed from the local path held in message; received ones
                // depend on downloadStatus.
                if ((boolean) mapMessage.get("isSelf"))
                    mediaimage.setImageBitmap(ThumbnailUtils.createVideoThumbnail((String) mapMessage.get("message"),
                            MediaStore.Images.Thumbnails.MINI_KIND));
                else {
                    // Status 0 loads message through Glide and crops it to a circle; any other
                    // value thumbnails it as a local file path.
                    int status = Integer.parseInt((String) mapMessage.get("downloadStatus"));
                    if (status == 0)
                        Glide.with(this).load(mapMessage.get("message")).asBitmap().fitCenter().placeholder(R.mipmap.profile_image).into(new BitmapImageViewTarget(mediaimage) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                mediaimage.setImageDrawable(circularBitmapDrawable);
                            }
                        });
                    else
                        mediaimage.setImageBitmap(ThumbnailUtils.createVideoThumbnail((String) mapMessage.get("message"),
                                MediaStore.Images.Thumbnails.MINI_KIND));
                }
            }
            // Only types "1" and "2" reach the list, so types 100 to 199 get an image view but no
            // gallery entry.
            Media_History_Item item = new Media_History_Item();
            item.setMessageType((String) mapMessage.get("messageType"));
            item.setMessage((String) mapMessage.get("message"));
            item.setIsSelf((boolean) mapMessage.get("isSelf"));
            if (mapMessage.get("messageType").equals("1")) {
                mMessageData.add(item);
            } else if (mapMessage.get("messageType").equals("2")) {
                mMessageData.add(item);
            }
        }
        // A single notification after the loop refreshes the gallery for all appended items.
        galleryImageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Ignores changes made by code, such as the setRating calls in onCreate and below, which
        // would otherwise re-enter the saving path.
        if (fromUser) {
            SharedPreferences sharedPref = getSharedPreferences(
                    getPackageName() + "_prefs", Context.MODE_PRIVATE);
            Calendar cal = Calendar.getInstance();
            // With nothing stored yet, the default is the new rating itself, so a rejection falls
            // back to it. The cast truncates: 3.5 stars becomes 3.
            int oldrating = sharedPref.getInt(receiverUid + "_rating", (int) rating);
            // A day key rather than a date: the day of the year plus 366 per year. For example,
            // day 10 of 2020 gives 10 + 2020 × 366 = 739330. The key stays the same all day, so it
            // limits rating to once per receiver per day.
            long today = cal.get(Calendar.DAY_OF_YEAR) + cal.get(Calendar.YEAR) * 366;
            // A stored day key equal to today rejects the change and resets the bar to the stored
            // whole-number rating; a missing key reads as 0 and never matches.
            if (sharedPref.getLong(receiverUid + "_rateday", 0) == today) {
                Toast.makeText(this, R.string.already_rated, Toast.LENGTH_SHORT).show();
                ratingBar.setRating(oldrating);
            } else {
                // commit writes synchronously, so the day key is saved before the rating is sent
                // on.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong(receiverUid + "_rateday", today);
                editor.putInt(receiverUid + "_rating", (int) rating);
                editor.commit();
                // The server gets the full float as a string, for example "3.5", while the
                // preferences keep 3.
                AppController.getInstance().rateAgent(AppController.getInstance().getCurrentUserId(), receiverUid, "" + rating);
                ratingBar.setRating(rating);
            }
        }
    }

    /**
     * Runs on the socket's thread for each sendReport reply and expects an org.json object as the
     * first argument. Gson serialises that object by its fields, so the data is read from
     * nameValuePairs. err 0 shows the success toast and any other value the failure toast; a
     * payload without err throws and is only logged.
     */
    private Emitter.Listener sendReportRespond = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Gson gson = new Gson();
            String json = gson.toJson(args);
            Log.w(TAG, "respond: " + json);
            try {
                final JSONArray jsonArrray = new JSONArray(json);
                final JSONObject jsonObejct = jsonArrray.getJSONObject(0);
                final JSONObject myobject = jsonObejct.getJSONObject("nameValuePairs");
                final int err = myobject.getInt("err");
                String action;
                if(myobject.has("action"))
                {
                    action = myobject.getString("action");
                }
                // Toasts must be shown on the UI thread, so the result is posted there from the
                // socket thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(err ==0)
                        {
                            Toast.makeText(profileScreen.this, R.string.report_success, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(profileScreen.this, R.string.report_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
