/*
 * On any broadcast it receives, closes the task affinity of the main and chat screens when their
 * static instances are set, then ends the whole process with System.exit.
 */
package com.lanlerel.lcwm.supnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlerel.lcwm.ChatModule_Socket.ChatMessagesScreen;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;

public class UpdateReceiver extends BroadcastReceiver {
    public UpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainActivity.instance != null) MainActivity.instance.finishAffinity();
        if(ChatMessagesScreen.instance!=null) ChatMessagesScreen.instance.finishAffinity();

        System.exit(0);
    }
}
