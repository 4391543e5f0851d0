/*
 * Screen where the signed-in user applies to become an agent. It shows their name, status and
 * circular profile picture from SessionMgr, fills spinners for country, gender and two languages
 * from string-array resources, and preselects the user's country. The validate button checks the
 * language choices, maps spinner positions to code arrays and sends the registration through
 * AppController.RegisterAgent. It then shows a dialog whose OK button moves on to
 * WaitAgentActivity. The static instance field is set in onCreate and onResume and cleared in
 * onPause, so it is null whenever the screen is paused.
 */
package com.lanlerel.lcwm.supnew;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.WebPage;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.SessionMgr;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MakeAgent extends BaseActivity implements View.OnClickListener {

	public static MakeAgent instance;
	Spinner spr_country, spr_duration, spr_gender, spr_language, spr_language2;
	private TextView Username, Status;
	private ImageView profileImage;
	/**
	 * These arrays are filled in onCreate from resources. langcodes and gendercodes are indexed by
	 * spinner position, so each code array must list its entries in the same order as its display
	 * array.
	 */
	static String[] countries, genders, languages;
	static String[] langcodes, gendercodes, durationlist;
	AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.makeagent);

		setTitle(getResources().getString(R.string.makemenu));
		instance = this;

		CheckBox checkBox_terms = (CheckBox) findViewById(R.id.checkBox_terms);
		TextView acceptCb = (TextView) findViewById(R.id.checkBox_terms_text);
		// Tapping the terms text opens the WebPage activity instead of toggling the checkbox.
		acceptCb.setOnClickListener( new View.OnClickListener() {
		    @Override
		    public void onClick( View v ) {
				Intent browserIntent = new Intent(MakeAgent.this,WebPage.class);
				startActivity(browserIntent);
		    }
		});


		Typeface custom_font = Typeface.createFromAsset(getAssets(),
				"fonts/robotoregular.ttf");

		// getActionBar returns null when the theme has no action bar. The exception is caught so
		// the screen still opens.
		try {
			this.getActionBar().setDisplayHomeAsUpEnabled(false);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		SessionMgr sessionMgr = SessionMgr.getInstance(this);
		String mycc = sessionMgr.getCountryCodeOfCurrentUser();

		final String mypic = sessionMgr.getUserProfilePic();
		Log.d("Jordan Image Url", sessionMgr.getUserProfilePic() + " "
				+ mypic);
		if (!mypic.isEmpty() && mypic != null) {
			// Downloads and circle-crops the picture off the main thread; see getBitmapFromurl.
			new getBitmapFromurl().execute(new String[] { mypic });
		}

		ViewGroup header = (ViewGroup) findViewById(R.id.profile);

		Username = (TextView) header.findViewById(R.id.username);
		Status = (TextView) header.findViewById(R.id.userstatus);

		Username.setTypeface(custom_font);
		Status.setTypeface(custom_font);

		// The layout's default status text stays unless a non-empty status is stored.
		if (!SessionMgr.getInstance(this).getcurrentUserstatus().isEmpty()) {
			Status.setText(SessionMgr.getInstance(this).getcurrentUserstatus());
		}
		Username.setText(SessionMgr.getInstance(this).getnameOfCurrentUser());
		profileImage = (ImageView) header.findViewById(R.id.userprofile);
		String pic = SessionMgr.getInstance(this).getUserProfilePic();
		if (pic != null && !pic.isEmpty()) {
			Glide.with(this)
					.load(pic)
					.asBitmap()
					.fitCenter()
					.placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
					.into(new BitmapImageViewTarget(profileImage) {
						// Glide hands over the decoded bitmap here, and it is wrapped in a
						// circular drawable instead of being set as is.
						@Override
						protected void setResource(Bitmap resource) {
							RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory
									.create(getResources(), resource);
							circularBitmapDrawable.setCircular(true);
							profileImage.setImageDrawable(circularBitmapDrawable);
						}
					});
			
		}

		Resources res = getApplicationContext().getResources();
		countries = res.getStringArray(R.array.country_list);
		genders = res.getStringArray(R.array.genders_list);
		languages = res.getStringArray(R.array.languages_list);
		langcodes = res.getStringArray(R.array.language_codes);
		gendercodes = res.getStringArray(R.array.genders_codes);
		durationlist = res.getStringArray(R.array.duration_list);

		spr_country = (Spinner) findViewById(R.id.spinner_country);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countries);
		spr_country.setAdapter(adapter);

		// country_code must line up with country_list. The loop keeps scanning after a match, so
		// with duplicate codes the last match is selected, and with no match the spinner stays at
		// position 0. For example, if mycc equals cclist[3], the fourth country is shown.
		String[] cclist = res.getStringArray(R.array.country_code);
		for (int i = 0; i < cclist.length; i++) {
			if (cclist[i].equals(mycc)) {
				spr_country.setSelection(i);
			}
		}

		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, genders);
		spr_gender = (Spinner) findViewById(R.id.spinner_gender);
		spr_gender.setAdapter(adapter3);

		ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, languages);
		spr_language = (Spinner) findViewById(R.id.spinner_language);
		spr_language.setAdapter(adapter4);

		spr_language2 = (Spinner) findViewById(R.id.spinner_otherlanguage);
		// Both language spinners share one adapter, so equal positions mean the same language,
		// which the same-language check below relies on.
		spr_language2.setAdapter(adapter4);		
		findViewById(R.id.button_validation).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		instance = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.button_validation:

			// Position 0 of the first language spinner is refused, so a primary language from the
			// rest of the list must be chosen.
			if (spr_language.getSelectedItemPosition() == 0) {
				Toast.makeText(this, R.string.error_language,
						Toast.LENGTH_SHORT).show();
				break;
			}

			// Equal positions in both spinners are refused. If both are at 0, the check above has
			// already caught it, so a second spinner left at 0 passes here.
			if (spr_language.getSelectedItemPosition() == spr_language2
					.getSelectedItemPosition()) {
				Toast.makeText(this, R.string.error_language_same,
						Toast.LENGTH_SHORT).show();
				break;
			}

			String lngstr = langcodes[spr_language.getSelectedItemPosition()];

			// The second language is optional, and position 0 adds nothing. For example, positions
			// 2 and 5 give langcodes[2] + ", " + langcodes[5].
			if (spr_language2.getSelectedItemPosition() > 0)
				lngstr += ", "
						+ langcodes[spr_language2.getSelectedItemPosition()];

			// Country is sent as its display text, while gender and languages are sent as codes
			// looked up by spinner position.
			AppController
					.getInstance()
					.RegisterAgent(
							"noemail@noemail.com",
							spr_country.getSelectedItem().toString(),
							"18",
							lngstr,
							gendercodes[spr_gender.getSelectedItemPosition()]);
             
            try
            {               
        		
        		// The dialog cannot be dismissed by Back or by touching outside it. Only OK leaves
        		// it, which opens WaitAgentActivity and finishes this screen so Back does not
        		// return to the form.
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.makeagent_dialog)
						.setTitle(R.string.makeagent_title)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										dialog.dismiss();
										Intent intent = new Intent(
												MakeAgent.this,
												WaitAgentActivity.class);
										startActivity(intent);
										finish();
									}
								});
				dialog = builder.create();
				dialog.show();
				
				
			// Hides the keyboard from whichever view holds focus; with no focused view there is
			// nothing to hide.
			View view = this.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			}
			catch(Exception e)
			{
				
			}
			
			break;
		}

	}

	/**
	 * Returns a new square bitmap whose side is the source width, with the source's top-left
	 * square masked to a circle. An opaque oval is drawn first, then SRC_IN keeps only the source
	 * pixels inside it. For example, a 200x300 image yields a 200x200 result from its top 200
	 * rows. The input is recycled and must not be used afterwards.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getWidth(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final int color = Color.RED;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawOval(rectF, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		bitmap.recycle();
		return output;
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first; the toast is still shown after that.
		super.onBackPressed();
		Toast.makeText(MakeAgent.this, "Back pressed", Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Fetches params[0] over HTTP on a background thread and returns the decoded bitmap. It
	 * returns null if connecting, reading or decoding fails.
	 */
	private class getBitmapFromurl extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			try {
				URL url = new URL(params[0]);
				HttpURLConnection urlcon = (HttpURLConnection) url
						.openConnection();
				urlcon.setDoInput(true);
				urlcon.connect();
				InputStream in = urlcon.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			super.onPostExecute(b);
			// A null result leaves whatever image is already in the view.
			if (b != null) {
				Bitmap circularImage = MakeAgent.getCircleBitmap(b);
				profileImage.setImageBitmap(circularImage);
			}
		}
	}

}
