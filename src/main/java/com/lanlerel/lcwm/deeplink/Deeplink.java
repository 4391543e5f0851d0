package com.lanlerel.lcwm.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanlerel.lcwm.AudioVideoCall.VideoPlayerWindowService;
import com.lanlerel.lcwm.ChatModule_Socket.LoginCheckClass;

/**
 * Receives the app's video links: keeps the video id (the link's last path segment), opens the app
 * and plays the video in the floating player. Also holds the chat a notification asks to open.
 */
public class Deeplink extends Activity {

    public static String deeplink;
    public static String move_to_chat;
    public static String move_to_chatid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            deeplink = getIntent().getData().getLastPathSegment();
        }
        startActivity(new Intent(this, LoginCheckClass.class));
        if (deeplink != null) {
            VideoPlayerWindowService.StartService(this);
        }
        finish();
    }
}
