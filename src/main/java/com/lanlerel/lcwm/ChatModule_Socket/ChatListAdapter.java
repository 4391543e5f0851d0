/*
 * RecyclerView adapter for the chat list rows, each bound from a ChatList_Chat_Item. Binding fills
 * the name, last message, day label, time, unread count and a live-broadcast icon, then loads a
 * circular avatar with Glide. Tapping the broadcast icon starts BroadcastClientService for that
 * row's receiver.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.supnew.BroadcastClientService;
import com.lanlerel.lcwm.supnew.BroadcastSocket;

import java.util.ArrayList;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Replaced by the constructor's list, so the adapter reads the caller's list; changes to it
     * must be followed by a notify call.
     */
    private ArrayList<ChatList_Chat_Item> mListData = new ArrayList<>();

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    private Context mContext;

    public ChatListAdapter(Context context, ArrayList<ChatList_Chat_Item> listData) {
        this.mListData = listData;
        this.mContext = context;
    }

    @Override
    public int getItemViewType(int position) {

        // There is a single row type, so every holder is a ViewHolderChat.
        return 1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {


        RecyclerView.ViewHolder viewHolder = null;

        View v;

        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lp_f3_chat, viewGroup, false);

        viewHolder = new ViewHolderChat(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        // The cast holds because onCreateViewHolder creates only ViewHolderChat holders.
        ViewHolderChat vh2 = (ViewHolderChat) viewHolder;

        configureViewHolderChat(vh2, i);

    }


    private void configureViewHolderChat(final ViewHolderChat vh, int i) {

        final ChatList_Chat_Item chatList_chat_item = mListData.get(i);

        // The font is loaded from assets again on every bind.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");

        vh.storeName.setTypeface(typeface);
        vh.storeName.setTextColor(Color.parseColor("#252525"));


        vh.newMessage.setText(chatList_chat_item.getNewMessage());

        vh.storeName.setText(chatList_chat_item.getReceiverName());

        // A NullPointerException anywhere in this block is logged and the remaining steps are
        // skipped, but the avatar below still loads.
        try {

            String formattedDate, normalDate = "";

            formattedDate = Utilities.formatDate(chatList_chat_item.getNewMessageTime());

            normalDate = Utilities.formatNormalDate(chatList_chat_item.getNewMessageTime());

            // Days are compared as whole-day counts from getDays. For example, if today is day
            // 19000, a message on day 18999 shows "Yesterday" and one on day 18990 shows its
            // normal date.
            long today = Utilities.getDays(Utilities.tsInGmt());
            long yesterday = today - 1;

            long msgday = Utilities.getDays(chatList_chat_item.getNewMessageTime());

            // Rows from today keep the label but hide it, so only the time shows. Other rows show
            // it again, because holders are recycled.
            vh.newMessageDate.setVisibility(View.VISIBLE);
            if (today == msgday) {
                vh.newMessageDate.setText(mContext.getString(R.string.today));
                vh.newMessageDate.setVisibility(View.GONE);
            }

            else if (yesterday == msgday) {
                vh.newMessageDate.setText(mContext.getString(R.string.Yesterday));
            }

            else {
                vh.newMessageDate.setText(normalDate);
            }

            // Only the first 9 characters of the formatted date are shown as the time; a shorter
            // result leaves the view unchanged.
            if (formattedDate.length() >= 9) {
                vh.newMessageTime.setText(formattedDate.substring(0, 9));
            }

            // The count shows only when the item has new messages and the count is not "0";
            // otherwise it is cleared, because holders are recycled.
            if (chatList_chat_item.hasNewMessage() && !chatList_chat_item.getNewMessageCount().equals("0")) {
                vh.newMessageCount.setText("" + chatList_chat_item.getNewMessageCount());
            } else
                vh.newMessageCount.setText("");


            // The icon shows only while the receiver's room is live, and the tag carries the item
            // to onClick.
            if(BroadcastSocket.isRoomLive(chatList_chat_item.getReceiverUid())){
                vh.broadcastImage.setVisibility(View.VISIBLE);
                vh.broadcastImage.setOnClickListener(this);
                vh.broadcastImage.setTag(chatList_chat_item);
            }
            else
                vh.broadcastImage.setVisibility(View.GONE);


        }
        catch (NullPointerException e) {e.printStackTrace();}



        if (chatList_chat_item.getReceiverImageUrl() != null) {

            int defalt = R.mipmap.chat_attachment_profile_default_image_frame;

            // The "[WALL]" row gets the wall drawable as its placeholder instead of the default
            // frame.
            if(chatList_chat_item.getReceiverName().equals("[WALL]"))
                defalt = R.drawable.wall;

            Glide.with(mContext)
                    .load(chatList_chat_item.getReceiverImageUrl())
                    .asBitmap()
                    .fitCenter()
                    .placeholder(defalt)
                    .into(new BitmapImageViewTarget(vh.storeImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            Log.w("FACECALL_MEMDEBUG", "chatlistadapter thumb: "+resource.getWidth()+" x "+resource.getHeight());
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            vh.storeImage.setImageDrawable(circularBitmapDrawable);

                        }
                    });
        } else {
            // With no URL, the default frame is loaded and cropped to a circle in the same way as
            // a real avatar.
            Glide.with(mContext)
                    .load(R.mipmap.chat_attachment_profile_default_image_frame)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                    .into(new BitmapImageViewTarget(vh.storeImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            Log.w("FACECALL_MEMDEBUG", "chatlistadapter2 thumb: "+resource.getWidth()+" x "+resource.getHeight());
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);

                            circularBitmapDrawable.setCircular(true);
                            vh.storeImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });

        }

    }

    @Override
    public void onClick(View v) {

        // Starts the broadcast client unless it is running. The service receives the tapped row's
        // uid and name.
        if (!BroadcastClientService.running) {
            ChatList_Chat_Item chatItem = (ChatList_Chat_Item)v.getTag();
            // The intent is kept in a static field of AppController and built from the application
            // context, while the service is started through the adapter's context.
            AppController.broadcastservice = new Intent(AppController.getInstance().getApplicationContext(), BroadcastClientService.class);
            AppController.broadcastservice.putExtra(BroadcastClientService.id, chatItem.getReceiverUid());
            AppController.broadcastservice.putExtra(BroadcastClientService.name, chatItem.getReceiverName());
            mContext.startService(AppController.broadcastservice);
        }
    }
}
