/*
 * Fragment that asks for an email address and has the server send a broadcast link to it. Tapping
 * the continue button checks the address, shows a blocking progress dialog and emits
 * sendBroadcastUrlByEmail with the user's phone number and email. The socket listener registered
 * in onCreate receives the reply, closes the dialog and posts to one of two Handlers. One switches
 * the layout from the input view to the confirmation view; the other shows a failure toast. The
 * incam flag, true from onResume until onPause, keeps those Handlers from touching the view while
 * the fragment is not in front. The options menu opens the Status and Settings activities.
 */
package com.lanlerel.lcwm.supnew;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.ChatModule_Socket.ServerEvents;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.paymentModule.Credits;
import com.lanlerel.lcwm.paymentModule.Plans;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;
import com.google.gson.Gson;

import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenCam extends Fragment implements View.OnClickListener {
	View rootView;
	String email;
	boolean incam;
	private ProgressDialog pDialog;
	protected static final String TAG = Credits.class.getSimpleName();
	private ArrayList<Plans> mCreditData = new ArrayList<Plans>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		((MainActivity) MainActivity.instance).mSocket.on(ServerEvents.sendBroadcastUrlByEmail.value,
				sendEmailResp);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppController.getInstance().getConnection().off(ServerEvents.sendBroadcastUrlByEmail.value,
				sendEmailResp);
	}

	@Override
	public void onPause() {
		super.onPause();
		Common.MainScreenCalled = true;
		incam=false;
	}

	@Override
	public void onResume() {
		super.onResume();
		incam=true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (rootView == null) {
			rootView = inflater
					.inflate(R.layout.fragment_opencam, container, false);
		} else {
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		pDialog = new ProgressDialog(getContext());
		pDialog.setMessage(getResources().getString(R.string.openccam_sending));
		pDialog.setCancelable(false);

		// Each time the view is created it starts in the input state, even if an earlier send
		// succeeded.
		rootView.findViewById(R.id.opencam_edit).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.opencam_ok).setVisibility(View.GONE);

		rootView.findViewById(R.id.btn_camcont).setOnClickListener(this);
		
		return rootView;
	}
	
	/**
	 * Runs on the socket's thread, so UI changes are posted to the Handlers. The args are turned
	 * into JSON with Gson, and the reply's fields are read from a "nameValuePairs" object inside
	 * the first element. Only an "err" of 0 counts as success; a missing key, any other value or a
	 * parse error falls through to the failure path.
	 */
	private Emitter.Listener sendEmailResp = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			
			Gson gson = new Gson();
			String json = gson.toJson(args);

			try {
				JSONObject response = new JSONArray(json).getJSONObject(0);
				Log.d(TAG, "sendemail response: " + response.toString());

				response = response.getJSONObject("nameValuePairs");
				if (response.has("err")) {
					int err = response.getInt("err");
					if (err == 0) {
						hideProgressDialog();
						updateGUI.sendEmptyMessage(0);						
						return;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			hideProgressDialog();
			showError.sendEmptyMessage(0);
		}
	};
	
	void SendEmail()
	{
		// A JSONException from put is only logged, and the request is still emitted.
		JSONObject obj = new JSONObject();
		try {
			obj.put("msisdn", SessionMgr.getInstance(getActivity())
					.getPhoneNumberOfCurrentUser());
			obj.put("email",email);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.w(TAG, "Send broadcast request");
		AppController.getInstance().emit(ServerEvents.sendBroadcastUrlByEmail.value, obj);
		
	}
	
	/**
	 * Created on the thread that builds the fragment, so messages sent from the socket listener
	 * are handled on that thread.
	 */
	Handler updateGUI = new Handler() {
		public void handleMessage(Message msg) {
			if (incam && rootView != null) {
				rootView.findViewById(R.id.opencam_edit).setVisibility(View.GONE);
				rootView.findViewById(R.id.opencam_ok).setVisibility(View.VISIBLE);
			}
		}
	};

	Handler showError = new Handler() {
		public void handleMessage(Message msg) {
			if (incam && rootView != null) {
				Toast.makeText(getActivity(),
						getString(R.string.opencam_failed), Toast.LENGTH_SHORT)
						.show();				
			}
		}
	};
	private void showProgressDialog() {
		if (!pDialog.isShowing())
			pDialog.show();
	}

	private void hideProgressDialog() {
		if (pDialog.isShowing())
			pDialog.dismiss();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.agentsmenu, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean returnValue = false;

		// Both items start their activity with a right-in/left-out slide and report the item as
		// handled. Any other item goes to the default handling.
		switch (id) {
		case R.id.AgentStatus:
			Intent i = new Intent(getActivity(), Status.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
			returnValue = true;
			break;
		case R.id.AgentSettings:
			i = new Intent(getActivity(), Settings.class);
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_camcont:
			EditText em=(EditText) rootView.findViewById(R.id.edit_opencam);
			email=em.getText().toString();
			if(!(email.contains("@") && email.contains(".") && 
					email.indexOf("@")==email.lastIndexOf("@")))
			{
				Toast.makeText(getActivity(),
						getString(R.string.opencam_wrongemail), Toast.LENGTH_SHORT)
						.show();	
				return;
			}
			if (v != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			// The dialog is not cancelable, so it stays up until the socket listener dismisses it.
			showProgressDialog();			
			SendEmail();
			
			break;
		
		}
	}
}
