/*
 * Holds the thumbnail image view of a video row in a RecyclerView, found once when the holder is
 * created.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lanlerel.lcwm.R;

public class ViewHolderVideoMedia extends RecyclerView.ViewHolder {
    public ImageView thumbnail;

    public ViewHolderVideoMedia(View view) {
        super(view);
        this.thumbnail = (ImageView) view.findViewById(R.id.vidshow);
    }
}
