/*
 * Holds the single text view of a date row, found once when the holder is built.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

public class ViewHolderDate extends RecyclerView.ViewHolder {
    public TextView date;

    public ViewHolderDate(View view) {
        super(view);
        this.date = (TextView) view.findViewById(R.id.dateView);
    }
}
