/*
 * Settings screen with two checkboxes that mirror SessionMgr's notification sound and vibration
 * flags. Each box is loaded from the stored value, and every change is written straight back, so
 * there is no separate save step. onResume reloads both boxes so the screen reflects values stored
 * while it was away. Both Back paths finish with the same left-in/right-out slide.
 */
package com.lanlerel.lcwm.supnew;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.SessionMgr;

public class NotificationsActivity extends BaseActivity {

    CheckBox notificationSoundCheckBox;
    CheckBox notificationVibrationCheckBox;
    SessionMgr sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        setTitle(getString(R.string.Notifications));
        sessionManager = SessionMgr.getInstance(getBaseContext());

        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        notificationSoundCheckBox = (CheckBox) findViewById(R.id.checkBox_notification_sound);
        notificationVibrationCheckBox = (CheckBox) findViewById(R.id.checkBox_notification_vibration);

        // Values are read before the listeners are attached, so these initial setChecked calls
        // write nothing back.
        notificationSoundCheckBox.setChecked(sessionManager.getNotificationSoundEnable());
        notificationVibrationCheckBox.setChecked(sessionManager.getNotificationVibrationEnable());

        notificationSoundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sessionManager.setNotificationSoundEnable(isChecked);
            }
        });

        notificationVibrationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sessionManager.setNotificationVibrationEnable(isChecked);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a stored value differs from the box, setChecked fires the listener, which stores the
        // value just read. Boxes whose state is unchanged fire nothing.
        notificationSoundCheckBox.setChecked(sessionManager.getNotificationSoundEnable());
        notificationVibrationCheckBox.setChecked(sessionManager.getNotificationVibrationEnable());
    }

    public void onBackPressed() {
        // overridePendingTransition is called directly after finish so the slide replaces the
        // default exit animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes this screen with the slide-out animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

}
