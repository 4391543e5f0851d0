/*
 * Shows the controls for a video call and passes taps on hang-up, camera switch and video toggle
 * to the hosting activity through OnCallEvents, which onAttach casts from that activity.
 * onCreateView fills the header with a name and a circular avatar. It then requests credits; their
 * completion handler loads stickers for non-agents. It also registers a socket handler that adds
 * incoming sticker prices to an agent's heart counter. A sticker tap runs SendSticker, which
 * checks the balance and asks for confirmation, then calls setMessageToSend and
 * addMessageToSendInUi in that order to build, record and emit the message. The static
 * startStopWatch reads controlView, mContext and callEvents, so it works only after onCreateView
 * and onAttach have run.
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
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.Chat_Message_item;
import com.lanlerel.lcwm.ChatModule_Socket.CouchDbController;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.ChatModule_Socket.ServerEvents;
import com.lanlerel.lcwm.ChatModule_Socket.SocketResponseHandler;
import com.lanlerel.lcwm.ChatModule_Socket.Utilities;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.supnew.CreditsManager;
import com.lanlerel.lcwm.supnew.StickerManager;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallFragment extends Fragment implements View.OnClickListener {

    StickerManager stickerManager;
    /**
     * Static so the static stopwatch tick can request a hang-up; set in onAttach, where a host
     * activity that does not implement OnCallEvents makes the cast throw ClassCastException.
     */
    private static OnCallEvents callEvents;
    /**
     * Root of the most recently inflated layout; startStopWatch finds the chronometer and its
     * label in it.
     */
    private static View controlView;
    private ImageButton cancelCall, mute, camera;
    /**
     * Local toggle state only, flipped after each onMute call to pick the icon.
     */
    boolean isMute = false;
    /**
     * Starts false, which matches the dimmed camera icon set in onCreateView.
     */
    boolean isFrontCamera = false;
    TextView tvCallerName;
    static Chronometer stopWatch;
    private static TextView tvStopWatch;
    private static int Count = 0;
    /**
     * Whole seconds since the chronometer base, rewritten on every tick and copied into
     * Common.CALL_DURATION.
     */
    static long countUp;
    public CreditsManager creditsManager;
    private String documentId;  // Receiver doc ID
    private static Context mContext;
    /**
     * Set by setMessageToSend and reused by addMessageToSendInUi as both timestamp and message id,
     * so the two calls must run in that order for the same message.
     */
    private String tsForServer;
    CouchDbController db = AppController.getInstance().getDbController();
    private WebVideoPlayer videoPlayer;
    static ImageView userImage;
    private String caller_id, Username, Image;
    /**
     * Agent's heart total for this fragment, starting at 0 and raised only by addHearts.
     */
    private int agenthearts;
    private TextView txt_hearts;
    Map<String, String> myUserDetail;


    public VideoCallFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.activity_video, container, false);
        mContext = getActivity();

        camera = (ImageButton) controlView.findViewById(R.id.camera);
        cancelCall = (ImageButton) controlView.findViewById(R.id.cancelCall);
        mute = (ImageButton) controlView.findViewById(R.id.mute);
        // A translucent black overlay marks isFrontCamera as false; the camera click handler
        // removes it or puts it back.
        camera.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
        tvCallerName = (TextView) controlView.findViewById(R.id.tvCallerName);
        userImage = (ImageView) controlView.findViewById(R.id.userImage);
        txt_hearts = (TextView) controlView.findViewById(R.id.txt_collected_hearts);

        // Agents get a heart counter and no sticker bar; other users get a StickerManager that
        // sends sticker taps to this fragment's onClick.
        if (SessionMgr.getInstance(getActivity()).getIsAgent()) {
            txt_hearts.setVisibility(View.VISIBLE);
            txt_hearts.setText("0 " + getString(R.string.call_collected_hearts));
            controlView.findViewById(R.id.stickers_line).setVisibility(View.GONE);
        } else {
            stickerManager = new StickerManager(getActivity(), controlView.findViewById(R.id.stickers_line), this, null);
            txt_hearts.setVisibility(View.GONE);
        }

        caller_id = getActivity().getIntent().getStringExtra("CallerId");
        Username = getActivity().getIntent().getStringExtra("Username");
        Image = getActivity().getIntent().getStringExtra("Image");

        // When the intent's caller id is the current user's own number, the header shows
        // Common.callername and the user's own profile picture; otherwise it shows the intent's
        // Username and Image.
        if (caller_id.equals(SessionMgr.getInstance(getActivity()).getPhoneNumberOfCurrentUser())) {
            tvCallerName.setText(Common.callername);
            String image = SessionMgr.getInstance(getActivity()).getUserProfilePic();

            if (userImage == null)
                userImage = (ImageView) controlView.findViewById(R.id.userImage);  // setting profile pic in the header view

            // setResource replaces Glide's plain bitmap with a circular drawable; the placeholder
            // frame shows until loading finishes.
            Glide.with(getActivity()).load(image).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(userImage) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    userImage.setImageDrawable(circularBitmapDrawable);

                }
            });
        } else {
            tvCallerName.setText(Username);
            // With no Image extra, both the avatar load and the mute-button changes below are
            // skipped.
            if (Image != null) {

                Glide.with(getActivity()).load(Image).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(userImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        userImage.setImageDrawable(circularBitmapDrawable);
                    }
                });
                // Agents lose the video toggle; others start with video_hide, which the mute
                // listener swaps with video_show as isMute flips.
                if (SessionMgr.getInstance(getActivity()).getIsAgent()) {
                    mute.setVisibility(View.GONE);
                } else
                    mute.setImageResource(R.drawable.video_hide);

            }
        }

        cancelCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the duration most recently stored by the stopwatch tick.
                callEvents.onCallHangUp(Common.CALL_DURATION);

            }
        });
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The activity switches first, then the flag flips; the overlay is present exactly
                // when isFrontCamera is false.
                callEvents.onCameraSwitch();
                isFrontCamera = !isFrontCamera;

                if (!isFrontCamera) {
                    camera.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                } else {
                    camera.getDrawable().clearColorFilter();
                }


            }
        });

        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                callEvents.onMute();
                isMute = !isMute;

                if (isMute) {
                    mute.setImageResource(R.drawable.video_show);
                } else {
                    mute.setImageResource(R.drawable.video_hide);
                }

            }

        });


        // When updateCredits receives a message, it asks StickerManager for stickers using the
        // loaded creditsInformation.
        creditsManager = new CreditsManager(getActivity(), updateCredits);
        creditsManager.requestCredits();
        // As in AudioCallFragment: incoming stickers (types 200 to 299) award their price in hearts.
        AppController.getInstance().initSocketHandlerInstance(new SocketResponseHandler(getActivity()) {
            @Override
            public void execute(String event, JSONObject args) throws JSONException {
                if (event.equals(ServerEvents.sendMessageToServer.value)) {
                    int msgType = args.getInt("type");
                    // Only sticker types 200–299 with a price entry count; for example, type 205
                    // priced "3" posts 3 as msg.what. Integer.parseInt throws if the stored price
                    // is not numeric.
                    if (msgType >= 200 && msgType < 300 && creditsManager.creditsInformation.containsKey("" + msgType))
                        addHearts.sendEmptyMessage(Integer.parseInt(creditsManager.creditsInformation.get("" + msgType)));
                }
            }
        });

        return controlView;
    }

    Handler updateCredits=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Agents never create a StickerManager, so for them this does nothing.
            if (stickerManager!=null) {
                stickerManager.requestStickers(creditsManager.creditsInformation);
            }
        }
    };

    // msg.what carries the number of hearts to add
    Handler addHearts=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Totals accumulate: 0, then a 3-heart sticker, then a 5-heart one gives 8. Because
            // this runs through a Handler, the text update happens on the thread that built the
            // fragment rather than in the socket callback.
            agenthearts = agenthearts + msg.what;
            txt_hearts.setText(agenthearts + " " + getString(R.string.call_collected_hearts));
        }
    };

    @Override
    public void onClick(View v) {
        // Only views whose tag's exact class is StickerManager.Sticker start a send; any other
        // click is ignored.
        if (v.getTag() != null && v.getTag().getClass() == StickerManager.Sticker.class)
            SendSticker((StickerManager.Sticker) v.getTag());
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Nulling after Close keeps a later onStop from closing the same player again.
        if (videoPlayer!=null) {
            videoPlayer.Close();
            videoPlayer=null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callEvents = (OnCallEvents) activity;
    }

    public interface OnCallEvents {

        public void onCallHangUp(Long duration);

        public void onCameraSwitch();

        public void onMute();

    }

    /**
     * Hides the avatar so the running time takes its place, then wires the tick listener before
     * setting the base and starting.
     */
    public static void startStopWatch() {
        userImage.setVisibility(View.INVISIBLE);
        stopWatch = (Chronometer) controlView.findViewById(R.id.chrono);
        tvStopWatch = (TextView) controlView.findViewById(R.id.tvStopWatch);

        stopWatch.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

            @Override
            public void onChronometerTick(Chronometer chronometer) {


                Log.d("DurationText vid 1", SystemClock.elapsedRealtime() + "  " + chronometer.getBase());
                // Elapsed milliseconds over 1000, truncated; 3725 s formats as 01:02:05 (3725/3600
                // = 1, 62 % 60 = 2, 3725 % 60 = 5).
                countUp=((SystemClock.elapsedRealtime() - chronometer.getBase())/1000);
                Log.d("DurationText vid 2", countUp+"");
                String asText = (String.format("%02d:%02d:%02d", countUp / 3600,
                         (countUp / 60) % 60, countUp % 60));
                Integer elapsedSec= (int)countUp;
                Integer intCalltime= (int) SessionMgr.getInstance(mContext).getCallTime();
                Log.d("DurationText vid 3", elapsedSec+""+intCalltime);

                // For agents only, a hang-up is requested on every tick once elapsed seconds reach
                // getCallTime; with a limit of 600, the first request comes at 00:10:00.
                if(SessionMgr.getInstance(mContext).getIsAgent() && (elapsedSec >= intCalltime)){
                    callEvents.onCallHangUp(countUp);
                    Log.d("DurationText vid 4", "onCallHangUp");
                }
                Common.CALL_DURATION=countUp;
                tvStopWatch.setText(asText);
            }

        });
        // The base is set to now just before start, so the first tick reads 00:00:00.
        stopWatch.setBase(SystemClock.elapsedRealtime());
        stopWatch.start();
    }


    private void SendSticker(final StickerManager.Sticker sticker) {

        documentId = AppController.getInstance().searchReceiverUidInContacts(caller_id, Username, Image);

        // Available credit is intbalace minus temvalue; for example, 10 − 4 = 6 is below a price
        // of 8, so the low-balance dialog shows. A type with no price entry makes Integer.valueOf
        // throw.
        if (creditsManager.intbalace - creditsManager.temvalue < Integer.valueOf(creditsManager.creditsInformation.get(sticker.type + ""))) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
            builder.setMessage(getString(R.string.Your_balance_is_too_low_sticker));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int id) {
                    // Clears Common.MainScreenCalled before opening MainActivity.
                    Common.MainScreenCalled = false;
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    getActivity().startActivity(intent);
                }
            });
            builder.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // User cancelled the dialog
                    dialog.cancel();

                }
            });
            builder.show();

        } else {
            final Context context = getActivity();
            final AlertDialog.Builder setting = new AlertDialog.Builder(context, 0);
            setting.setTitle(context.getString(R.string.sticker_confirmation));
            setting.setMessage("Would you like to send sticker for " + sticker.price + " heart(s)");
            setting.setPositiveButton(context.getString(R.string.continu2), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // Re-requests credits, then builds the message from sticker.big and hands it
                    // straight to addMessageToSendInUi.
                    int MessageType = Integer.parseInt(sticker.type);
                    creditsManager.requestCredits();
                    addMessageToSendInUi(setMessageToSend(MessageType, sticker.big), MessageType, sticker.big);
                    dialog.dismiss();
                }
            });
            setting.setNegativeButton(context.getString(R.string.cancle), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            setting.show();
        }
    }

    /**
     * Fills the object only for type 0 or 200–299; any other type returns an empty JSONObject,
     * though tsForServer is still refreshed.
     */
    private JSONObject setMessageToSend(int MessageType, String msgname) {
        SessionMgr sessionMgr = SessionMgr.getInstance(getActivity());
        JSONObject obj = new JSONObject();
        tsForServer = Utilities.tsInGmt();

        if ((MessageType == 0) || ((MessageType >= 200) && (MessageType < 300))) {
            try {

                // Encodes the trimmed text as UTF-8 Base64; DEFAULT inserts line breaks, and the
                // outer trim drops the trailing one. An empty result is replaced by a single
                // space.
                String messageInbase64 = Base64.encodeToString(msgname.trim().getBytes("UTF-8"), Base64.DEFAULT).trim();

                if(messageInbase64.isEmpty()){
                    messageInbase64=" ";
                }


                obj.put("from", sessionMgr.getPhoneNumberOfCurrentUser());
                obj.put("to", caller_id);
                obj.put("payload", messageInbase64);
                obj.put("toDocId", documentId);
                obj.put("id", tsForServer);
                obj.put("userNameFrom", sessionMgr.getnameOfCurrentUser());
                obj.put("type", MessageType+"");

                Log.d("log67",messageInbase64.length()+"");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }



        }
        return obj;
    }

    /**
     * Stores the message in the local chat history under documentId, queues a copy in the
     * unsent-message document, then adds sender fields to obj and emits it.
     */
    private void addMessageToSendInUi(JSONObject obj, int MessageType, String msg) {
        SessionMgr sessionMgr = SessionMgr.getInstance(getActivity());
        Chat_Message_item message = new Chat_Message_item();

        message.setSenderName(Username);
        message.setIsSelf(true);
        message.setTS(tsForServer);
        message.setIsclick(false);
        message.setIsDate(false);
        message.setDeliveryStatus("0");
        message.setMessageId(tsForServer);

        // Only text and sticker types are added to chat history, with deliveryStatus "0" and
        // tsForServer as id.
        if ((MessageType == 0) || ((MessageType >= 200) && (MessageType < 300))) {  // text and sticker
            message.setTextMessage(msg.trim());
            message.setMessageType(MessageType + "");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("message", msg.trim());
            map.put("messageType", MessageType + "");
            map.put("isSelf", true);
            map.put("from", Username);
            map.put("Ts", tsForServer);
            map.put("deliveryStatus", "0");
            map.put("id", tsForServer);
            map.put("userNameFrom", sessionMgr.getnameOfCurrentUser());


            AppController.getInstance().getDbController().addNewChatMessageAndSort(documentId, map, tsForServer);

        }
        // The unsent copy is queued for every type, but carries message text only for text and
        // sticker types.
        Map<String, Object> mapTemp = new HashMap<String, Object>();
        mapTemp.put("from", sessionMgr.getPhoneNumberOfCurrentUser());
        mapTemp.put("to", caller_id);
        mapTemp.put("userName", sessionMgr.getnameOfCurrentUser());
        mapTemp.put("toDocId", documentId);
        mapTemp.put("id", tsForServer);

        String type = Integer.toString(MessageType);

        mapTemp.put("type", type);
        if ((MessageType == 0) || ((MessageType >= 200) && (MessageType < 300))) {
            mapTemp.put("message", msg.trim());
        }
        AppController.getInstance().getDbController().addUnsentMessage(AppController.getInstance().getunsentMessageDocId(), mapTemp);

        try {
            obj.put("userName", sessionMgr.getnameOfCurrentUser());
            Boolean isAgent = SessionMgr.getInstance(getActivity()).getIsAgent();
            // The server receives the role as the string "1" for agents and "0" otherwise.
            String user_role = "0";
            if (isAgent) {
                user_role = "1";
            }

            obj.put("Name", sessionMgr.getnameOfCurrentUser());
            obj.put("fromImage", sessionMgr.getUserProfilePic());
            obj.put("isAgent", user_role);

        } catch (JSONException e) {

        }
        //now give the message to the server

        AppController.getInstance().emit(ServerEvents.sendMessageToServer.value, obj);
    }


}
