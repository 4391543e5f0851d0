/*
 * Holds the views of one user row, looked up once by id when the holder is created so that binding
 * does not search the layout again. UsersAdapter sets the name text and the image, and it hides
 * the status text and both indicators. findViewById returns null for any id absent from the
 * inflated layout, so a field can be null if the layout lacks that view.
 */
package com.lanlerel.lcwm.paymentModule;

import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

public class ViewHolderAgents extends RecyclerView.ViewHolder {
    /**
     * Public so adapters in any package can read them directly.
     */
    public ImageView IVagentImage,IV_offlineIndicator,IV_onlineIndicator,IV_broadcastlive;
    public TextView TVagentName,TV_onlineStatus,TV_lang;
    public View IVagentImageBTN,textBTN;
    public AppCompatRatingBar rating;
    public ViewHolderAgents(View view) {
        super(view);
        rating=(AppCompatRatingBar)view.findViewById(R.id.rating);
        TVagentName = (TextView) view.findViewById(R.id.TVagentName);
        TV_lang=(TextView) view.findViewById(R.id.txt_langid);
        IVagentImage = (ImageView) view.findViewById(R.id.IVagentImage);
        IVagentImageBTN = view.findViewById(R.id.IVagentImageBTN);
        textBTN= view.findViewById(R.id.textBTN);
        TV_onlineStatus = (TextView) view.findViewById(R.id.TV_onlineStatus);
        IV_onlineIndicator=(ImageView) view.findViewById(R.id.IV_onlineIndicator);
        IV_offlineIndicator=(ImageView) view.findViewById(R.id.IV_offlineIndicator);
        IV_broadcastlive=(ImageView) view.findViewById(R.id.img_broadcast_live);

    }
}
