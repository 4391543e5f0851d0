/*
 * Shows a list of users grouped under department headers: rows whose type is "0" use the header
 * layout with the department name, and all others use the user row layout. User names are stored
 * as Base64 text and decoded for display, and profile pictures are loaded with Glide and drawn as
 * circles. For every user row, the online status text and both indicators are hidden. The list is
 * held by reference, so the owner's changes appear after the adapter is notified.
 */
package com.lanlerel.lcwm.paymentModule;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanlerel.lcwm.ChatModule_Socket.UsersList;
import com.lanlerel.lcwm.R;

import java.util.ArrayList;

public class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_DEPT = 0;
    private ArrayList<Users_pojo> mListData = new ArrayList<>();
    private Context mContext;
    private UsersList bFragment;

    public UsersAdapter(Context context, ArrayList<Users_pojo> listData,UsersList bFragment) {
        this.mListData = listData;
        this.mContext = context;
        this.bFragment = bFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolderHeader;
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.users_singlerow, viewGroup, false);
            viewHolderHeader = new ViewHolderAgents(v);
        } else if (viewType == TYPE_DEPT) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.agents_header, viewGroup, false);
            viewHolderHeader = new ViewHolderAgentsHeader(v);
        }
        else {
            // Only types 0 and 1 come from getItemViewType, so this branch means the two methods
            // disagree.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
        return viewHolderHeader;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolderAgents) {
            ViewHolderAgents vh = (ViewHolderAgents) viewHolder;
            configureViewHolderAgent(vh, position);
        }
        else if (viewHolder instanceof ViewHolderAgentsHeader) {
            ViewHolderAgentsHeader vh = (ViewHolderAgentsHeader) viewHolder;
            configureViewHolderAgentHeader(vh, position);
        }
    }

    private void configureViewHolderAgent(final ViewHolderAgents vh, final int position) {
        final Users_pojo agentsItem = mListData.get(position);

        // Decodes the Base64 name into bytes and builds a String with the platform default
        // charset; text that is not valid Base64 makes decode throw IllegalArgumentException.
        vh.TVagentName.setText(new String(Base64.decode(agentsItem.getName().getBytes(), Base64.DEFAULT)));
        // A placeholder is shown until the bitmap arrives; setResource is overridden so that the
        // loaded bitmap is wrapped in a circular RoundedBitmapDrawable instead of being set as it
        // is.
        Glide.with(mContext).load(agentsItem.getProfilePic()).asBitmap().fitCenter().placeholder(R.mipmap.chat_attachment_profile_default_image_frame).into(new BitmapImageViewTarget(vh.IVagentImage) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                vh.IVagentImage.setImageDrawable(circularBitmapDrawable);
            }
        });

        // These are hidden on every bind, so a recycled row never keeps a visible status from an
        // earlier binding.
        vh.TV_onlineStatus.setVisibility(View.GONE);
        vh.IV_offlineIndicator.setVisibility(View.GONE);
        vh.IV_onlineIndicator.setVisibility(View.GONE);

    }

    private void configureViewHolderAgentHeader(ViewHolderAgentsHeader vh, int position) {
        final Users_pojo header = mListData.get(position);

        vh.TV_dept_name.setText(header.getDeptName());


    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row needs a non-null type, since equals is called on it; "0" gives a department
        // header and any other value a user row.
        return mListData.get(position).getType().equals("0") ? TYPE_DEPT :  TYPE_ITEM;
    }
}
