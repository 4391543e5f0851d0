/*
 * Lets the user edit a name, pre-filled from the "UserName" intent extra, and hands it back to the
 * calling activity as the "SetName" result when OK is tapped. The status flag records whether the
 * emoji panel is showing. The smiley button swaps between the panel and the soft keyboard, tapping
 * the text field hides the panel, and Back uses the flag to choose between closing the panel and
 * returning to MainActivity.
 */
package com.lanlerel.lcwm.supnew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.R;

import github.ankushsachdeva.emojicon.EmojiconEditText;

public class EnterURName extends FragmentActivity implements View.OnClickListener  {

	EmojiconEditText addName;
	ImageButton happyFace;
	FrameLayout emoji;
	/**
	 * True while the emoji panel is shown. Every handler inverts it rather than assigning a value,
	 * so each toggle must run exactly once per change of the panel.
	 */
	private boolean status;
	private Button ok, cancle;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_ur_name);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// This call replaces the mode set just above. ADJUST_RESIZE shrinks the layout so the
		// keyboard does not cover the field and buttons.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		addName = (EmojiconEditText) findViewById(R.id.editText_addName);
		addName.setText(getIntent().getStringExtra("UserName"));
		ok = (Button) findViewById(R.id.okAddName);
		cancle = (Button) findViewById(R.id.cancleAddName);
		ok.setOnClickListener(this);
		cancle.setOnClickListener(this);
		emoji = (FrameLayout) findViewById(R.id.emojicons);
		happyFace = (ImageButton) findViewById(R.id.happyFace);
		setEmojiconFragment(false);
		addName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				status = !status;
				emoji.setVisibility(View.GONE);

			}
		});
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		happyFace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setEmojiconFragment(status);
				// If the panel is showing, bring the keyboard back and hide the panel. Otherwise
				// hide the keyboard first so the panel can take its place.
				if (status) {
					// Opening Keyboard
					inputMethodManager.toggleSoftInput(0,
							InputMethodManager.HIDE_NOT_ALWAYS);
					emoji.setVisibility(View.GONE);
				} else {
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);
					emoji.setVisibility(View.VISIBLE);

				}
				// The flag is flipped after the branch, so the test above reads the state from
				// before this tap.
				status = !status;
			}
		});

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.okAddName) {
			Intent intent = new Intent();
			intent.putExtra("SetName", addName.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		}
		// Cancel finishes without setting a result, so the caller receives RESULT_CANCELED and no
		// name.
		if (v.getId() == R.id.cancleAddName) {			
			finish();
		}

	}

	private void setEmojiconFragment(boolean useSystemDefault) {
		getSupportFragmentManager()
		.beginTransaction()
		.commit();
	}

	public void onBackPressed() {
		// Back first closes the emoji panel; otherwise it returns to MainActivity, clearing the
		// activities above it.
		if (status) {
			status = !status;
			emoji.setVisibility(View.GONE);
		} else
		{
				Intent in = new Intent(EnterURName.this,MainActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(in);
				finish();			
		}
	}
}
