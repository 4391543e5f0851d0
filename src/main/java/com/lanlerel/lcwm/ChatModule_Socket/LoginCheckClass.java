package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanlerel.lcwm.deeplink.Deeplink;
import com.lanlerel.lcwm.supnew.WelcomeScreen;
import com.lanlerel.lcwm.utils.SessionMgr;

/**
 * The launcher: keeps the chat a notification asks for, starts the push registration, then opens
 * the main screen for a user who has finished registering and the welcome screen for anyone else.
 */
public class LoginCheckClass extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("move_to_chat")) {
            Deeplink.move_to_chat = intent.getStringExtra("move_to_chat");
            Deeplink.move_to_chatid = intent.getStringExtra("move_to_chatid");
        }
        startService(new Intent(this, RegistrationIntentService.class));

        SessionMgr sessionMgr = SessionMgr.getInstance(this);
        sessionMgr.ResetIfNeeds();
        if (sessionMgr.getlogin() && sessionMgr.getnumberVerified() && sessionMgr.getIsprofileUpdate()) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, WelcomeScreen.class));
        }
        finish();
    }
}
