/*
 * Activity that shows one image full screen in a TouchImageView, loading from the "imagePath"
 * extra with Glide. The action bar's up button closes it.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.bumptech.glide.Glide;
import com.lanlerel.lcwm.R;

public class MediaHistory_FullScreenImage extends AppCompatActivity {

    TouchImageView imgDisplay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_fullscreen_image);

        imgDisplay = (TouchImageView) findViewById(R.id.imgDisplay);

        // The action bar must exist here, because these calls are outside the try below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        try {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#30c9e8")));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // With no extras, the screen stays empty and no image load starts.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String fname = bundle.getString("imagePath");

            try {
                // Glide loads the string as a path or URL, fades it in, fits it to the view, and
                // shows a placeholder until the image is ready.
                Glide.with(this)
                        .load(fname)
                        .crossFade()
                        .fitCenter()
                        .placeholder(R.drawable.orca_attach_photo_pressed)
                        .into(imgDisplay);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }


        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes through any shared-element return transition rather than closing at
                // once.
                supportFinishAfterTransition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
