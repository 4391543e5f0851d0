/*
 * Fetches the Firebase instance-id token on the IntentService worker thread and gives it to
 * AppController. Any exception is only printed.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;


public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    String token = " ";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            // getToken returns null while no token exists yet, and that null is passed on
            // unchanged.
            token = FirebaseInstanceId.getInstance().getToken();
            Log.i(TAG, "GCM Registration Token: " + token);
            AppController.getInstance().setPushToken(token);

        }
         catch (Exception e) {
            e.printStackTrace();
        }
    }

}
