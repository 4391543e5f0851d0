/*
 * Activity for signing in with email and password. Clicks pass through showAlertDialog, which
 * checks the typed fields locally. makeStringReq then posts the email, an MD5 hex of the password
 * and device details, and parses the reply with Gson into a LoginModel. Depending on the reply's
 * error number, the screen switches from its first layout section to a second one that shows the
 * email, an error dialog appears, or the session is stored in SessionMgr and ProfileInfo starts.
 * The typed email is saved to default preferences on pause and restored on create.
 */
package com.lanlerel.lcwm.supnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.model.LoginModel;
import com.lanlerel.lcwm.utils.SessionMgr;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Activity for logging in with email and password
 */
public class VerifyEmail extends Activity implements View.OnClickListener {

    /**
     * Non-cancelable progress dialog shown while the login request is running.
     */
    private ProgressDialog pDialog;
    private String tag_string_req = "string_req";
    /**
     * Replaced by the parsed object of each response.
     */
    private LoginModel loginModel = null;

    private Button okButton;
    public static String TAG = "EMAIL_REG";

    /**
     * Static; makeStringReq sets both just before queuing the request, and getParams and the
     * response handler read them later. password holds the MD5 hex, not the typed text.
     */
    public static String email, password;

    public EditText editEmail,editPassword;

    SessionMgr mSessionmanager;

    /**
     * Called when the activity is first created
     * @param savedInstanceState
     * 				If the activity is being re-initialized after previously being shut down then this
     * 				Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     * 				Otherwise it is null.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");

        setContentView(R.layout.login_email_all);
        setTitle(getResources().getString(R.string.email_title));

        mSessionmanager = SessionMgr.getInstance(this);

        // Initialize members with default values for a new instance
        editEmail = (EditText) findViewById(R.id.email_address);
        editPassword = (EditText) findViewById(R.id.password);

        okButton = (Button) findViewById(R.id.email_next);
        okButton.setOnClickListener(this);
        // The field ends up pointing at email_enter; both buttons use this activity as listener
        // and lead to the same validation.
        okButton = (Button) findViewById(R.id.email_enter);
        okButton.setOnClickListener(this);
        findViewById(R.id.email_resend).setOnClickListener(this);

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs) + "...");
        pDialog.setCancelable(false);

        // Starts on the first section; the response handler reveals login_email2.
        findViewById(R.id.login_email).setVisibility(View.VISIBLE);
        findViewById(R.id.login_email2).setVisibility(View.GONE);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the email saved by onPause; the password field always starts blank.
        editEmail.setText(sharedPreferences.getString("login_email",""));
        editPassword.setText("");
    }

    /**
     * @see android.app.Activity#onResume()
     */
    protected void onResume()
    {
        super.onResume();
        Log.w(TAG, "onResume");
    }


    /**
     * Hashes the platform-default-charset bytes of s with MD5 and writes each byte as two
     * lowercase hex digits, giving 32 characters; returns "" if no MD5 provider exists, and a null
     * s throws.
     */
    public final static String md5(final String s) {
        final String MD5 = "MD5";
        String retVal = null;
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" instead
                // of the sign-extended "ffffffff"; a byte of 10 gives "a", which the loop pads to
                // "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            retVal = hexString.toString();


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            retVal = "";
        }
        return retVal;
    }


    protected void onPause()
    {
        super.onPause();
        Log.w(TAG, "onPause");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only the email is kept; any stored login_password key is removed, and commit writes
        // synchronously before onPause returns.
        editor.putString("login_email",editEmail.getText().toString());
        editor.remove("login_password");
        editor.commit();
    }


    protected void onDestroy()
    {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
    }


    protected void onStop()
    {
        super.onStop();
        Log.w(TAG, "onStop");
    }


    protected void onStart()
    {
        super.onStart();
        Log.w(TAG, "onStart");
    }


    public void onClick(View view)
    {
        // Both submit buttons hide the keyboard first, so the dialog that may follow is not
        // covered.
        if (view.getId() == R.id.email_next || view.getId() == R.id.email_enter) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            showAlertDialog("User verification code", "Code");
        }

        if(view.getId() == R.id.email_resend){

            // The resend button leaves for WelcomeScreen and removes this screen from the back
            // stack.
            Intent initIntent = new Intent(this, WelcomeScreen.class);
            startActivity(initIntent);
            finish();

        }
    }

    /**
     * Empty body, so the Back key does nothing on this screen.
     */
    @Override
    public void onBackPressed()  {

    }

    private void showProgressDialog() {
        // The isShowing checks make repeated show or hide calls harmless.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }



    /**
     * Sends the email login request
     * */

    public void makeStringReq() {

        showProgressDialog();

        email = editEmail.getText().toString();
        // The hash, not the typed text, is what getParams sends and what ProfileInfo later
        // receives.
        password = md5(editPassword.getText().toString());


        StringRequest strReq = new StringRequest(Request.Method.POST,"https://chat-server.example:10016/api/LoginEmail", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, response);

                if (loginModel == null) {

                    loginModel = new LoginModel();
                }


                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                // Parses the whole body; every field read below comes from this object.
                loginModel = gson.fromJson(response, LoginModel.class);
                // Stores the literal "email" in the session's country-code slot.
                mSessionmanager.setCountryCodeOfCurrentUser("email");

                if (loginModel.getProfilePic() != null) {
                    mSessionmanager.setUserProfilePic(loginModel.getProfilePic());
                }
                if (loginModel.getStatus() != null) {
                    // Status and name arrive Base64-encoded and are decoded with the default
                    // charset.
                    mSessionmanager.setcurrentUserstatus(new String(Base64.decode(loginModel.getStatus(), Base64.DEFAULT)));
                }

                // Taken when errNum is "4" or the raw body contains a "code" key. On the first hit
                // it shows the second section with the email. If that section is already visible,
                // it shows the needs-activation dialog instead.
                if(loginModel.getErrNum().equals("4") || response.contains("\"code\"")){
                    if(findViewById(R.id.login_email2).getVisibility()==View.VISIBLE){
                        hideProgressDialog();
                        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(VerifyEmail.this);
                        alertDialog.setTitle(getResources().getString(R.string.LoginError));
                        alertDialog.setMessage(getResources().getString(R.string.email_needactivation));
                        alertDialog.setNegativeButton(getResources().getString(R.string.positivebutton),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }else{
                        ((TextView)findViewById(R.id.email_useremail)).setText(email);
                        findViewById(R.id.login_email).setVisibility(View.GONE);
                        findViewById(R.id.login_email2).setVisibility(View.VISIBLE);
                    }
                }else if (loginModel.getErrNum().equals("0")) {

                    hideProgressDialog();

                    mSessionmanager.Islogedin(true);
                    // The fake id is stored both as the session's phone number and as
                    // AppController's userIdSession.
                    String userId = loginModel.getFakeId();

                    mSessionmanager.setPhoneNumberOfCurrentUser(userId);

                    if (loginModel.getName() != null && !loginModel.getName().isEmpty()) {
                        mSessionmanager.setnameOfCurrentUser(new String(Base64.decode(loginModel.getName(), Base64.DEFAULT)));
                    }

                    // Overwrites any status decoded earlier with the initial status string.
                    mSessionmanager.setcurrentUserstatus(getResources().getString(R.string.initialStatus));
                    mSessionmanager.setemailOfCurrentUser(email);
                    AppController.getInstance().userIdSession = userId;
                    Intent slideactivity = new Intent(VerifyEmail.this, ProfileInfo.class);
                    // The email fills both the msisdn and code extras, and the password hash fills
                    // Phone.
                    slideactivity.putExtra("msisdn", email);
                    slideactivity.putExtra("fakemsisdn", userId);
                    slideactivity.putExtra("code", email);
                    slideactivity.putExtra("Phone", password);
                    startActivity(slideactivity);
                    finish();
                    Toast.makeText(VerifyEmail.this, loginModel.getCode(), Toast.LENGTH_LONG).show();
                    mSessionmanager.IsnumberVerified(true);
                } else {
                    hideProgressDialog();
                    android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(VerifyEmail.this);
                    alertDialog.setTitle(getResources().getString(R.string.LoginError));
                    alertDialog.setMessage(getResources().getString(R.string.email_error));
                    alertDialog.setNegativeButton(getResources().getString(R.string.positivebutton),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
                // Runs after every branch, which hides the dialog on the first-time switch to the
                // second section, where it was not hidden before.
                hideProgressDialog();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network, timeout and HTTP errors all end here with the same generic error
                // dialog.
                VolleyLog.d(TAG, "Error: " + error.getMessage());

                hideProgressDialog();
                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(VerifyEmail.this);
                alertDialog.setTitle(getResources().getString(R.string.LoginError));
                alertDialog.setMessage(getResources().getString(R.string.email_error));
                alertDialog.setNegativeButton(getResources().getString(R.string.positivebutton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();


            }
        }) {

            /**
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();

                String secureId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                // Sends the ANDROID_ID value from Settings.Secure.
                params.put("DeviceId", secureId);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("Version", Build.VERSION.RELEASE);
                params.put("OS", "android");
                params.put("email", email);
                params.put("password", password);

                params.put("appname","LCWM");

                SharedPreferences prefs = getSharedPreferences("defaultPreferences", Context.MODE_PRIVATE);
                // The referrer is added only when it is non-empty in the "defaultPreferences"
                // file.
                if(prefs.getString("referrer","").length()>0) params.put("referrer",prefs.getString("referrer",""));

                // Timestamp in GMT with a 24-hour clock, formatted fresh for each encoding of the
                // body.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String currentDateandTime = sdf.format(new Date());

                params.put("DateTime", currentDateandTime);

                return params;


            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }




    private void showAlertDialog(String title , String msg) {

        final String Email= editEmail.getText().toString();
        final String password2 = editPassword.getText().toString();


        if (Email.length() < 5) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyEmail.this);
            alertDialog.setMessage("Enter valid email and password");
            alertDialog.setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }else if(password2.length()<6 || password2.length()>20){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyEmail.this);
            alertDialog.setMessage("Enter valid email and password");
            alertDialog.setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }else if(Email.contains(".") == false || Email.contains("@") == false){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VerifyEmail.this);
            alertDialog.setMessage("Enter valid email and password");
            alertDialog.setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }

        // Reached only when all three checks pass.
        makeStringReq();
    }

}
