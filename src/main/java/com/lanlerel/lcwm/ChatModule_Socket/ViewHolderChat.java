/*
 * Looks up the views of one chat row once, when the holder is built, so binding a recycled row
 * only sets their content instead of searching the layout again.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

/**
 * Views of one chat list row (lp_f3_chat), filled by ChatListAdapter.
 */
public class ViewHolderChat extends RecyclerView.ViewHolder {
    /**
     * The fields are public and not final because the adapter uses them directly. An id missing
     * from the inflated layout leaves its field null, since findViewById returns null for it.
     */
    public TextView storeName, newMessage, newMessageDate, newMessageTime, newMessageCount;
    public ImageView broadcastImage, storeImage;

    public ViewHolderChat(View view) {
        super(view);
        storeName = (TextView) view.findViewById(R.id.storeName);
        newMessage = (TextView) view.findViewById(R.id.newMessage);
        newMessageDate = (TextView) view.findViewById(R.id.newMessageDate);
        newMessageTime = (TextView) view.findViewById(R.id.newMessageTime);
        newMessageCount = (TextView) view.findViewById(R.id.newMessageCount);
        broadcastImage = (ImageView) view.findViewById(R.id.broadcastImage);
        storeImage = (ImageView) view.findViewById(R.id.storeImage);
    }
}
