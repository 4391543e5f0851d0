// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging): Google's push servers
// cannot be reached here, so the host (a run or a test) hands onMessageReceived a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
