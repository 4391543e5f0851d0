/*
 * Holds the views of one received audio message row in a RecyclerView, found once in the
 * constructor so binding does not search the layout again.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

public class ViewHolderAudioReceived extends RecyclerView.ViewHolder {
    ImageView playButton;
    ImageView download;
    TextView senderName;
    TextView time;
    ProgressBar progressBar;

    public ViewHolderAudioReceived(View view) {
        super(view);
        // Each lookup gives null if the row layout lacks that id.
        this.playButton = (ImageView) view.findViewById(R.id.imageView26);
        this.senderName = (TextView) view.findViewById(R.id.lblMsgFrom);
        this.time = (TextView) view.findViewById(R.id.ts);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
        this.download = (ImageView) view.findViewById(R.id.download);
    }
}
