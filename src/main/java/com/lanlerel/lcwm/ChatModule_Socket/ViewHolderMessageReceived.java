package com.lanlerel.lcwm.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

/**
 * Holds the views of a message row: sender name, message text and time.
 */
public class ViewHolderMessageReceived extends RecyclerView.ViewHolder {
    TextView senderName;
    TextView message;
    TextView time;

    public ViewHolderMessageReceived(View view) {
        super(view);
        this.senderName = (TextView) view.findViewById(R.id.lblMsgFrom);
        this.message = (TextView) view.findViewById(R.id.txtMsg);
        this.time = (TextView) view.findViewById(R.id.ts);
    }
}
