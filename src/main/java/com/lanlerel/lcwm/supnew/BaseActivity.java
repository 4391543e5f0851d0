package com.lanlerel.lcwm.supnew;

import android.app.Activity;

/**
 * The plain Activity that the settings screens extend.
 */
public class BaseActivity extends Activity {
}
