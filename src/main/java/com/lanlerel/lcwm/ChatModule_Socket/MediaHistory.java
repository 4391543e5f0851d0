/*
 * Reads the stored messages of one chat from the shared document store, walks them from the end so
 * the newest come first, and keeps only the image and video types as grid items. A three-column
 * grid adapter picks one of two row layouts for each item by its video flag and loads pictures
 * through Glide with a placeholder. Tapping an image hands its path to a full-screen viewer. The
 * item list is filled once in onCreate and does not change afterwards.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.Intent;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanlerel.lcwm.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * The images and videos of one chat (extra "docId"), newest first. An image opens full screen;
 * a video shows its thumbnail.
 */
public class MediaHistory extends AppCompatActivity {

    /**
     * These view-type values are returned by getItemViewType and checked in onCreateViewHolder to
     * choose the layout.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 2;

    ArrayList<Media_History_Item> mMediaData = new ArrayList<>();
    RecyclerView recyclerView_media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_history);
        setTitle(R.string.media);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String docId = getIntent().getStringExtra("docId");
        ArrayList<Map<String, Object>> messages = AppController.getInstance().getDbController().retrieveAllMessages(docId);
        // Messages are stored oldest first, so walking backwards yields newest first. For example,
        // media messages stored as A, B, C appear in the grid as C, B, A.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> m = messages.get(i);
            // A missing or non-numeric type concatenates to text that parseInt rejects, throwing
            // NumberFormatException here.
            int msgType = Integer.parseInt("" + m.get("messageType"));
            // Type 1 and types 100 to 199 are images, type 2 is a video.
            if (msgType == 1 || msgType == 2 || (msgType >= 100 && msgType < 200)) {
                Media_History_Item item = new Media_History_Item();
                item.setMessageType("" + msgType);
                item.setMessage("" + m.get("message"));
                // Boolean.TRUE.equals reads a missing or non-Boolean isSelf as false rather than
                // throwing.
                item.setIsSelf(Boolean.TRUE.equals(m.get("isSelf")));
                mMediaData.add(item);
            }
        }

        recyclerView_media = (RecyclerView) findViewById(R.id.rv_media);
        recyclerView_media.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView_media.setAdapter(new MediaAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class ViewHolderImageMedia extends RecyclerView.ViewHolder {
        ImageView image;

        ViewHolderImageMedia(View view) {
            super(view);
            this.image = (ImageView) view.findViewById(R.id.imgshow);
        }
    }

    private class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mMediaData.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The value returned here becomes viewType in onCreateViewHolder, so both methods must
            // use the same constants.
            return mMediaData.get(position).isVideo() ? TYPE_VIDEO : TYPE_IMAGE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            if (viewType == TYPE_VIDEO)
                return new ViewHolderVideoMedia(inflater.inflate(R.layout.media_video_item, viewGroup, false));
            return new ViewHolderImageMedia(inflater.inflate(R.layout.media_image_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final Media_History_Item item = mMediaData.get(position);
            // The holder class follows the view type chosen for this position, so the cast below
            // matches the item.
            if (viewHolder instanceof ViewHolderVideoMedia) {
                // ThumbnailUtils.createVideoThumbnail decodes the file on the UI thread during
                // binding, and it can return null, which leaves the view empty.
                ImageView thumbnail = ((ViewHolderVideoMedia) viewHolder).thumbnail;
                // A sent video is a local file; a received one is loaded from its address.
                if (item.isSelf())
                    thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(item.getMessage(), MediaStore.Images.Thumbnails.MINI_KIND));
                else
                    Glide.with(MediaHistory.this).load(item.getMessage()).fitCenter().placeholder(R.mipmap.profile_image).into(thumbnail);
            } else {
                ImageView image = ((ViewHolderImageMedia) viewHolder).image;
                // Glide shows the placeholder until the image loads, and fitCenter scales the
                // image to fit the cell without cropping.
                Glide.with(MediaHistory.this).load(item.getMessage()).fitCenter().placeholder(R.mipmap.profile_image).into(image);
                // The listener is set again on every bind and captures this position's item, so a
                // recycled view opens the correct image.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MediaHistory.this, MediaHistory_FullScreenImage.class);
                        // The message text itself is passed as the image path, the same value
                        // Glide loaded above.
                        i.putExtra("imagePath", item.getMessage());
                        startActivity(i);
                    }
                });
            }
        }
    }
}
