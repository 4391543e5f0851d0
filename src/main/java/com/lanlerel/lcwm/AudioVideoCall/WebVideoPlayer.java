package com.lanlerel.lcwm.AudioVideoCall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlerel.lcwm.R;

/**
 * Plays video_url in a WebView (a web video page, such as a YouTube embed link).
 */
public class WebVideoPlayer {

    public static String video_url;
    private WebView web;

    public WebVideoPlayer(WebView web) {
        this.web = web;
        web.getSettings().setJavaScriptEnabled(true);
        // Lets the embed page start the video by itself (autoplay).
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(video_url);
    }

    public void Close() {
        web.stopLoading();
        web.loadUrl("about:blank");
    }

    /**
     * Asks before closing; on yes the video stops and frame is hidden.
     */
    public void CloseDialog(Context con, final View frame) {
        AlertDialog.Builder builder = new AlertDialog.Builder(con, 0);
        builder.setMessage(con.getString(R.string.close_video));
        builder.setPositiveButton(con.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Close();
                frame.setVisibility(View.GONE);
            }
        });
        builder.setNegativeButton(con.getString(R.string.cancle), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
