/*
 * Runs the in-call screen for an audio call. It shows the other party's name and circular avatar,
 * wires the hang-up, mute and speaker buttons to the host activity's OnCallEvents callbacks, and
 * may open a web video panel. Agents see a hearts counter that grows when outgoing socket messages
 * of type 200 to 299 match a credit value. Other users get a sticker row, and each sticker send
 * goes through a balance check, a confirmation dialog, local storage, an unsent-message queue and
 * a socket emit. The callback, root view and several widgets sit in static fields, so
 * startStopWatch uses whichever instance last ran onAttach and onCreateView.
 */
package com.lanlerel.lcwm.AudioVideoCall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.Chat_Message_item;
import com.lanlerel.lcwm.ChatModule_Socket.CouchDbController;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.ChatModule_Socket.ServerEvents;
import com.lanlerel.lcwm.ChatModule_Socket.SocketResponseHandler;
import com.lanlerel.lcwm.ChatModule_Socket.Utilities;
import com.lanlerel.lcwm.supnew.BroadcastMessage;
import com.lanlerel.lcwm.supnew.CreditsManager;
import com.lanlerel.lcwm.supnew.StickerManager;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;

/**
 * Fragment for audio call control.
 */
public class AudioCallFragment extends Fragment implements View.OnClickListener {
    /**
     * Static so startStopWatch can reach it. It is set in onAttach by casting the host activity,
     * which must implement OnCallEvents or the cast throws ClassCastException.
     */
    private static OnCallEvents callEvents;
    /**
     * Root of the inflated layout. Being static, it is shared with startStopWatch and the video
     * listeners, and each new onCreateView replaces it.
     */
    private static View controlView;
    public CreditsManager creditsManager;
    public WebVideoPlayer videoPlayer;
    static Chronometer stopWatch;
    /**
     * Whole seconds elapsed since the chronometer base, recomputed on every tick.
     */
    static long countUp;
    static ImageView cancelButton;
    static ImageView mute;
    static ImageView speaker;
    private ImageView thumbnail;
    private RendererCommon.ScalingType scalingType;
    private boolean videoCallEnabled = true;
    private static TextView tvCallerName;
    private static Context mContext;
    private static TextView tvStopWatch;
    /**
     * Local toggles that only choose the icon tint. They start false to match the dimmed icons set
     * in onCreateView.
     */
    boolean isMute = false;
    boolean isSpeaker = false;
    Map<String, String> myUserDetail = new HashMap<String, String>();
    CouchDbController db = AppController.getInstance().getDbController();
    private String caller_id;
    /**
     * Stays null for agents, so updateCredits skips loading stickers for them.
     */
    StickerManager stickerManager;
    private String documentId;
    private String Username;
    private String Image;
    private String tsForServer;
    private BroadcastMessage sticker_msghelper;
    /**
     * Running total of hearts collected, added to by addHearts.
     */
    private int agenthearts;
    private TextView txt_hearts;

    /**
     * Call control interface for container activity.
     */
    public interface OnCallEvents {
        public void onCallHangUp(Long call_duration);
        public void onMute();
        public void onSpeaker();
    }

    @Override
    public void onClick(View v) {
        // Only sticker views carry a StickerManager.Sticker tag. The check compares the exact
        // class, so a tag whose class is a subclass would be ignored.
        if (v.getTag() != null && v.getTag().getClass() == StickerManager.Sticker.class)
            SendSticker((StickerManager.Sticker) v.getTag());
    }

    /**
     * Shows the video frame only when WebVideoPlayer.video_url is set, and hides it otherwise.
     * Reload closes the current player and builds a fresh one on the same WebView, while close
     * hands the frame to the player's CloseDialog.
     */
    public void StartWebVideo() {
        if (WebVideoPlayer.video_url != null) {
            controlView.findViewById(R.id.video_frame).setVisibility(View.VISIBLE);
            videoPlayer = new WebVideoPlayer((WebView) controlView.findViewById(R.id.video2));
            controlView.findViewById(R.id.video_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (WebVideoPlayer.video_url != null) {
                        if(videoPlayer!=null)
                            videoPlayer.Close();
                        videoPlayer = new WebVideoPlayer((WebView) controlView.findViewById(R.id.video2));
                    }
                }
            });
            controlView.findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (WebVideoPlayer.video_url != null) {
                        if (videoPlayer != null)
                            videoPlayer.CloseDialog(mContext, controlView.findViewById(R.id.video_frame));
                    }
                }
            });
        } else controlView.findViewById(R.id.video_frame).setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.audio, container, false);
        thumbnail = (ImageView) controlView.findViewById(R.id.thumbnail);
        mContext = getActivity();
        cancelButton = (ImageView) controlView.findViewById(R.id.diconnect_btn);
        mute = (ImageView) controlView.findViewById(R.id.mute);
        speaker = (ImageView) controlView.findViewById(R.id.speaker);
        // Any existing tint is dropped, then both icons are dimmed with a semi-transparent black
        // SRC_ATOP filter, which marks them as off until their click handlers clear it.
        mute.getDrawable().clearColorFilter();
        speaker.getDrawable().clearColorFilter();
        speaker.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        mute.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        tvCallerName = (TextView) controlView.findViewById(R.id.tvCallerName);
        // The CallerId extra must be present, because it is dereferenced with equals below and a
        // missing extra throws NullPointerException.
        caller_id = getActivity().getIntent().getStringExtra("CallerId");
        Username =  getActivity().getIntent().getStringExtra("Username");
        Image = getActivity().getIntent().getStringExtra("Image");
        txt_hearts=(TextView)controlView.findViewById(R.id.txt_collected_hearts);
        // Agents get a hearts counter starting at 0 and no sticker row. Everyone else gets a
        // StickerManager with this fragment as its click listener, which is how sticker taps reach
        // onClick.
        if(SessionMgr.getInstance(getActivity()).getIsAgent()) {
            txt_hearts.setVisibility(View.VISIBLE);
            txt_hearts.setText("0 " + getString(R.string.call_collected_hearts));
            controlView.findViewById(R.id.stickers_line).setVisibility(View.GONE);
        }
        else {
            stickerManager = new StickerManager(getActivity(), controlView.findViewById(R.id.stickers_line), this, null);
            txt_hearts.setVisibility(View.GONE);
        }
        // When CallerId equals the user's own number, the name comes from Common.callername and
        // the avatar from the user's own profile picture. Otherwise the intent's Username and
        // Image are used and the web video panel may open.
        if (caller_id.equals(SessionMgr.getInstance(getActivity()).getPhoneNumberOfCurrentUser())) {
            tvCallerName.setText(Common.callername);
            String image = SessionMgr.getInstance(getActivity()).getUserProfilePic();
            Glide.with(getActivity())
                    .load(image)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                    .into(new BitmapImageViewTarget(thumbnail) {
                        // Turns the loaded bitmap into a circular drawable before placing it in
                        // the thumbnail.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            thumbnail.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        } else {
            tvCallerName.setText(Username);
            // With no Image extra, no load starts and the thumbnail keeps the drawable from the
            // layout.
            if (Image != null)
                Glide.with(getActivity())
                        .load(Image)
                        .asBitmap()
                        .fitCenter()
                        .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                        .into(new BitmapImageViewTarget(thumbnail) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                thumbnail.setImageDrawable(circularBitmapDrawable);
                            }
                        });

            StartWebVideo();
        }
        // Disconnect mCall.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Agents report Common.CALL_DURATION, which every stopwatch tick updates. Other
                // users always report 0.
                if (SessionMgr.getInstance(getActivity()).getIsAgent())
                    callEvents.onCallHangUp(Common.CALL_DURATION);
                else
                    callEvents.onCallHangUp(0l);
            }
        });
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onMute();
                // The flag flips after the callback. When it becomes true the tint is cleared so
                // the icon shows bright, and when false the icon is dimmed again.
                isMute = !isMute;
                if (!isMute)
                    mute.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                else
                    mute.getDrawable().clearColorFilter();
            }
        });
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callEvents.onSpeaker();
                isSpeaker = !isSpeaker;
                if (!isSpeaker)
                    speaker.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                else
                    speaker.getDrawable().clearColorFilter();
            }
        });
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        /**
         * Hearts
         */
        creditsManager = new CreditsManager(getActivity(), updateCredits);
        // updateCredits is passed to CreditsManager as its Handler, and any message it receives
        // reloads stickers from creditsInformation.
        creditsManager.requestCredits();
        // Installs the app-wide socket handler, replacing whatever was registered before.
        AppController.getInstance().initSocketHandlerInstance(new SocketResponseHandler(getActivity()) {
            @Override
            public void execute(String event, JSONObject args) throws JSONException {
                if (event.equals(ServerEvents.sendMessageToServer.value)) {
                    int msgType = args.getInt("type");
                    Log.d("log chat 7", args.toString());
                    // Credit keys are strings, so the type is turned into one for the lookup. For
                    // example, type 205 mapped to "3" posts 3 to addHearts. A value that is not
                    // numeric makes parseInt throw NumberFormatException.
                    if (msgType >= 200 && msgType < 300)
                        if (creditsManager != null && creditsManager.creditsInformation.size() > 0) {
                            if (creditsManager.creditsInformation.containsKey("" + msgType)) {
                                int val = Integer.parseInt(creditsManager.creditsInformation.get("" + msgType));
                                addHearts.sendEmptyMessage(val);
                            }
                        }
                }
            }
        });

        return controlView;
    }

    Handler updateCredits = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (stickerManager != null)
                stickerManager.requestStickers(creditsManager.creditsInformation);
        }
    };
    /**
     * The message's what field carries the number of hearts to add. The plain Handler constructor
     * binds to the looper of the thread that builds the fragment, and the TextView update needs
     * that to be the UI thread.
     */
    Handler addHearts = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            agenthearts += msg.what;
            // For example, receiving 2 and then 3 shows "5" followed by the collected-hearts
            // label.
            txt_hearts.setText(agenthearts + " " + getString(R.string.call_collected_hearts));
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Only videoCallEnabled is kept from the arguments, and it defaults to true when the key
        // is absent.
        Bundle args = getArguments();
        if (args != null) {
            args.getString("org.appspot.apprtc.ROOMID");
            videoCallEnabled = args.getBoolean("org.appspot.apprtc.VIDEO_CALL", true);
            boolean captureSliderEnabled = args.getBoolean("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
            if (videoCallEnabled && captureSliderEnabled) {
            }
        }
    }

    @Override
    public void onStop() {
        // Closing and nulling the player makes the close button's null check skip it afterwards.
        // StartWebVideo runs only from onCreateView, so a restart without a new view has no
        // player.
        if (videoPlayer != null) {
            videoPlayer.Close();
            videoPlayer = null;
        }
        super.onStop();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callEvents = (OnCallEvents) activity;
    }

    /**
     * Being static, this reads controlView, mContext and callEvents from the last created
     * instance, and calling it before onCreateView throws NullPointerException. Setting the base
     * to now makes the count start at zero.
     */
    public static void startStopWatch() {
        stopWatch = (Chronometer) controlView.findViewById(R.id.chrono);
        tvStopWatch = (TextView) controlView.findViewById(R.id.tvStopWatch);
        stopWatch.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                Log.d("DurationText 1", SystemClock.elapsedRealtime() + "  " + cArg.getBase());
                // For example, a base of 10,000 ms and a current time of 3,725,000 ms give 3715 s,
                // which formats as "01:01:55".
                countUp = (SystemClock.elapsedRealtime() - cArg.getBase()) / 1000;
                Log.d("DurationText 2", "" + countUp);
                String asText = String.format("%02d:%02d:%02d", countUp / 3600, countUp / 60 % 60, countUp % 60);
                Integer i = (int) countUp;
                Integer j = (int) SessionMgr.getInstance(mContext).getCallTime();
                Log.d("DurationText", "" + i + j);
                // For agents, hang-up fires as soon as the elapsed seconds reach the session's
                // call time, truncated to int. The check runs on every tick, so it stays true on
                // later ticks while the chronometer runs.
                if (SessionMgr.getInstance(mContext).getIsAgent())
                    if (i >= j)
                        callEvents.onCallHangUp(countUp);
                // Written on each tick so the hang-up button can report the latest duration.
                Common.CALL_DURATION = countUp;
                tvStopWatch.setText(asText);
            }
        });
        stopWatch.setBase(SystemClock.elapsedRealtime());
        stopWatch.start();
    }

    private void SendSticker(final StickerManager.Sticker sticker) {
        documentId = AppController.getInstance().searchReceiverUidInContacts(caller_id, Username, Image);
        // The spendable balance is intbalace minus temvalue, and it must be at least the credit
        // value for the sticker's type. For example, 10 minus 4 is 6, which is below a cost of 8,
        // so the low-balance dialog shows. A type missing from creditsInformation makes
        // Integer.valueOf throw.
        if ((creditsManager.intbalace-creditsManager.temvalue) < Integer.valueOf(creditsManager.creditsInformation.get("" + sticker.type))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
            builder.setMessage(getString(R.string.Your_balance_is_too_low_sticker));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Clears Common.MainScreenCalled and then opens MainActivity.
                    Common.MainScreenCalled = false;
                    Intent homeIntent = new Intent(getActivity(), MainActivity.class);
                    getActivity().startActivity(homeIntent);
                }
            });
            builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        else {
            // This local variable shadows the static mContext within this branch.
            Context mContext = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 0);
            builder.setTitle(mContext.getString(R.string.sticker_confirmation));
            builder.setMessage("Would you like to send sticker for " + sticker.price + " heart(s)");
            builder.setPositiveButton(mContext.getString(R.string.continu2), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Java evaluates arguments left to right, so setMessageToSend sets tsForServer
                    // before addMessageToSendInUi reads it. Credits are requested again so the
                    // balance refreshes after the send.
                    int MessageType = Integer.parseInt(sticker.type);
                    creditsManager.requestCredits();
                    addMessageToSendInUi(setMessageToSend(MessageType, sticker.big), MessageType, sticker.big);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(mContext.getString(R.string.cancle), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();

        }
    }

    /**
     * Fills the payload only for type 0 or 200 to 299. Any other type returns an empty JSONObject.
     * tsForServer is set here and later reused as both the message id and its timestamp.
     */
    private JSONObject setMessageToSend(int messageType, String msgname) {
        SessionMgr sessionMgr = SessionMgr.getInstance(getActivity());

        JSONObject obj = new JSONObject();
        tsForServer = Utilities.tsInGmt();
        if (messageType == 0 || (messageType >= 200 && messageType < 300)) {
            try {
                // The text is trimmed and encoded as UTF-8 Base64; Base64.DEFAULT adds line
                // breaks, and the result is trimmed again. If getBytes fails, nothing has been put
                // yet, so the object stays empty.
                String messageInbase64 = Base64.encodeToString(msgname.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();

                // Replaced by a single space so the payload field is never empty.
                if (messageInbase64.isEmpty())
                    messageInbase64 = " ";

                obj.put("from", sessionMgr.getPhoneNumberOfCurrentUser());
                obj.put("to", caller_id);
                obj.put("payload", messageInbase64);
                obj.put("toDocId", documentId);
                obj.put("id", tsForServer);
                obj.put("userNameFrom",sessionMgr.getnameOfCurrentUser());
                // The type is sent as a string, matching the string keys used for credit lookups.
                obj.put("type", "" + messageType);
                Log.d("log67", "" + messageInbase64.length());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return obj;
    }

    private void addMessageToSendInUi(JSONObject obj, int messageType, String msg) {
        SessionMgr sessionMgr = SessionMgr.getInstance(getActivity());

        Chat_Message_item message = new Chat_Message_item();
        message.setSenderName(Username);
        message.setIsSelf(true);
        message.setTS(tsForServer);
        message.setIsclick(false);
        message.setIsDate(false);
        message.setDeliveryStatus("0");
        message.setMessageId(tsForServer);

        // Only type 0 or 200 to 299 is written to local chat storage under documentId, sorted in
        // by tsForServer.
        if (messageType == 0 || (messageType >= 200 && messageType < 300)) {
            message.setTextMessage(msg.trim());
            message.setMessageType("" + messageType);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("message", msg.trim());
            map.put("messageType", "" + messageType);
            map.put("isSelf", true);
            map.put("from", Username);
            map.put("Ts", tsForServer);
            map.put("deliveryStatus", "0");
            map.put("id", tsForServer);
            map.put("userNameFrom", sessionMgr.getnameOfCurrentUser());
            AppController.getInstance().getDbController().addNewChatMessageAndSort(documentId, map, tsForServer);
        }

        // The unsent-message record is written for every type, with the text added only for the
        // types handled above. It is stored before the emit.
        Map<String, Object> mapTemp = new HashMap<String, Object>();
        mapTemp.put("from", sessionMgr.getPhoneNumberOfCurrentUser());
        mapTemp.put("to", caller_id);
        mapTemp.put("userName", sessionMgr.getnameOfCurrentUser());
        mapTemp.put("toDocId", documentId);
        mapTemp.put("id", tsForServer);
        String type = Integer.toString(messageType);
        mapTemp.put("type", type);
        if (messageType == 0 || (messageType >= 200 && messageType < 300))
            mapTemp.put("message", msg.trim());

        AppController.getInstance().getDbController().addUnsentMessage(AppController.getInstance().getunsentMessageDocId(), mapTemp);
        String user_role;
        try {
            // A JSONException here is swallowed, and the emit still goes ahead with whatever
            // fields were already added. isAgent is "1" for agents and "0" for everyone else.
            obj.put("userName", sessionMgr.getnameOfCurrentUser());

            if (sessionMgr.getIsAgent())
                user_role = "1";
            else
                user_role = "0";
            obj.put("Name", sessionMgr.getnameOfCurrentUser());
            obj.put("fromImage", sessionMgr.getUserProfilePic());
            obj.put("isAgent", user_role);
        } catch (JSONException ex) {
        }
        // This emit runs even when setMessageToSend returned an empty object.
        AppController.getInstance().emit(ServerEvents.sendMessageToServer.value, obj);
    }
}
