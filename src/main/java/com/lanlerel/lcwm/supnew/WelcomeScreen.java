package com.lanlerel.lcwm.supnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanlerel.lcwm.R;

/**
 * First screen of a new user: continue leads to the email login (phone sign-up is off, see
 * Common.CFG_PHONE_REGISTER).
 */
public class WelcomeScreen extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen);
        findViewById(R.id.welcome_continue).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.welcome_continue) {
            startActivity(new Intent(this, VerifyEmail.class));
            finish();
        }
    }
}
