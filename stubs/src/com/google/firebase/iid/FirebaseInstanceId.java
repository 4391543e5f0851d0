// Stand-in for Firebase's FirebaseInstanceId (firebase-iid): without Google's servers it issues
// the push token itself, one random token per install, kept in the app's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
            if (!prefs.contains("token")) prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
            return prefs.getString("token", null);
        } catch (Exception e) {
            return null;
        }
    }
}
