/*
 * Plain holder pairing a title and icon with an Intent.
 */
package com.lanlerel.lcwm.utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropingOption {
	  public CharSequence title;
	    public Drawable icon;
	    public Intent appIntent;
}
