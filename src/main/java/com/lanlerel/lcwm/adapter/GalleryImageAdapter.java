package com.lanlerel.lcwm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanlerel.lcwm.ChatModule_Socket.Media_History_Item;
import com.lanlerel.lcwm.R;

import java.util.ArrayList;

/**
 * Tiles of the profile's media gallery: an image is loaded from its address, a video sent by the
 * user is shown by a thumbnail of its local file.
 */
public class GalleryImageAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Media_History_Item> mItems;

    public GalleryImageAdapter(Context context, ArrayList<Media_History_Item> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Media_History_Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView tile = (ImageView) convertView;
        if (tile == null) {
            // 200 × 200 px tiles with 10 px padding, as the profile draws its media.
            tile = new ImageView(mContext);
            tile.setLayoutParams(new Gallery.LayoutParams(200, 200));
            tile.setBackgroundColor(Color.parseColor("#FFe7e7e7"));
            tile.setPadding(10, 10, 10, 10);
            tile.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        Media_History_Item item = mItems.get(position);
        if (item.isVideo() && item.isSelf())
            tile.setImageBitmap(ThumbnailUtils.createVideoThumbnail(item.getMessage(), MediaStore.Images.Thumbnails.MINI_KIND));
        else
            Glide.with(mContext).load(item.getMessage()).fitCenter().placeholder(R.mipmap.profile_image).into(tile);
        return tile;
    }
}
