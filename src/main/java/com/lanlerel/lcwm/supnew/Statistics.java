/*
 * Shows the signed-in user's profile header and one total of credits for today, the current month
 * or the current year. Prices come from a Volley request that fills the static creditsInformation
 * map with item id to cost. A getStat task downloads three per-item count reports for the chosen
 * period, then multiplies each count by its price and sums the results into the total view. The
 * total is correct only if the price request has filled the map before the stats task finishes.
 * The month and year buttons set range and then start a new task.
 */
package com.lanlerel.lcwm.supnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.SessionMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written on the UI thread only: the Volley listener, the onPostExecute
 * methods and the constructor of getStat all run there, and doInBackground writes only its own
 * task's strings.
 */
public class Statistics extends BaseActivity implements View.OnClickListener {

    /**
     * Points at this activity while it is in the foreground; onCreate and onResume set it and
     * onPause clears it, so holders must check for null.
     */
    public static Statistics instance;
    private TextView Username, Status;
    private ImageView profileImage;
    AlertDialog dialog;

    private ProgressDialog pDialog;
    getStat downloader;
    /**
     * Selects the period: 0 for the current day, 1 for the month so far, 2 for the year so far.
     * getStat reads it in its constructor, so it must be set before the task is created.
     */
    int range;
    private TextView Range;
    public static int temvalue = 0;
    /**
     * Holds price strings keyed by item id, as returned by the credits request. It is static and
     * shared, so any Statistics instance that calls requestCredits clears it for all.
     */
    public static Map<String, String> creditsInformation = new HashMap<String, String>();
    /**
     * Builds the header, starts the price request and the first day-range stats task.
     * getBitmapFromurl is started before profileImage is assigned further down; this works because
     * its onPostExecute runs on the UI thread after onCreate has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.statistics);
        setTitle(R.string.statistic);
        instance = this;
        range = 0;

        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/robotoregular.ttf");


        // getActionBar returns null when the theme has no action bar; the exception is caught so
        // the screen still opens without an Up button.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        SessionMgr sessionMgr = SessionMgr.getInstance(this);
        String mypic = sessionMgr.getUserProfilePic();
        requestCredits();
        Log.d("User Image Url",sessionMgr.getUserProfilePic()+" "+mypic);
        if(mypic != null&&!mypic.isEmpty()){
            new getBitmapFromurl().execute(mypic);
        }
        ViewGroup header = (ViewGroup) findViewById(R.id.profile);
        findViewById(R.id.btn_month).setOnClickListener(this);
        findViewById(R.id.btn_year).setOnClickListener(this);
        Range = ( TextView) findViewById(R.id.stat_range);
        Range.setText(R.string.stat_range_day);
        Username = ( TextView) header.findViewById(R.id.username);
        Status = ( TextView) header.findViewById(R.id.userstatus);
        Username.setTypeface(custom_font);
        Status.setTypeface(custom_font);

        // When the stored status is empty, the status view keeps the text from the layout.
        if(!SessionMgr.getInstance(this).getcurrentUserstatus().isEmpty())
            Status.setText(SessionMgr.getInstance(this).getcurrentUserstatus());
        Username.setText(SessionMgr.getInstance(this).getnameOfCurrentUser());

        profileImage = (ImageView)header.findViewById(R.id.userprofile);
        String pic = SessionMgr.getInstance(this).getUserProfilePic();
        // Glide and getBitmapFromurl both load the same picture into profileImage, each rounding
        // it in its own way; whichever finishes last decides what is shown.
        if(pic!=null&&!pic.isEmpty()){
            Glide.with(this)
                    .load(pic)
                    .asBitmap()
                    .fitCenter()
                    .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                    .into(new BitmapImageViewTarget(profileImage) {
                        // Replaces Glide's default setter so the loaded bitmap is drawn as a
                        // circle before it reaches the view.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            profileImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });


        }

        // The dialog is not cancelable, so the user cannot dismiss it; getStat shows it and
        // dismisses it in onPostExecute.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs)+"...");

        pDialog.setCancelable(false);
        // The constructor runs on the UI thread and shows the dialog and the "-" placeholder
        // before the download begins.
        downloader = new getStat(this);
        downloader.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        instance = null;
    }

    /**
     * onResume also runs right after onCreate, so on the first start the price request is sent
     * twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        temvalue=0;
        // Replaces the map with an empty one, so the prices are asked for again. The credits
        // response writes into whichever map the static field holds when it arrives.
        creditsInformation = new HashMap<String, String>();
        requestCredits();
    }


    /**
     * Both buttons follow the same order: set range, cancel the running task, build a new one. A
     * cancelled AsyncTask gets onCancelled instead of onPostExecute, so its late results never
     * overwrite the total of the new period.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_month:
                range=1;
                // Cancelling while the old task is in a blocking read interrupts its thread; its
                // download loop then ends through the caught exception.
                downloader.cancel(true);
                downloader = new getStat(this);
                downloader.execute();
                break;
            case R.id.btn_year:
                range=2;
                downloader.cancel(true);
                downloader = new getStat(this);
                downloader.execute();
                break;
        }
    }

    /**
     * Masks a bitmap to a circle: an opaque oval is drawn first, and SRC_IN then keeps source
     * pixels only where that oval was. The output square uses the width for both sides.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap        outputBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        final Canvas    canvas = new Canvas(outputBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getWidth());
        final RectF rectF = new RectF(rect);


        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so the corners outside the oval stay
        // transparent after the source is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        // With SRC_IN the alpha of the red oval decides which source pixels are kept; the red
        // color itself does not show in the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input bitmap is recycled here, so callers must not use it after this call.
        bitmap.recycle();

        return outputBitmap;
    }

    /**
     * The transition is applied after super.onBackPressed, which finishes this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Fetches the price table for the current user's phone number and fills creditsInformation
     * when the response arrives. The map is cleared first, so until the response comes back every
     * price lookup returns null.
     */
    private void requestCredits(){
        final String receiverudi = SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser();
        // Clearing here makes a stats task that finishes before the response throw
        // NumberFormatException, leaving the total at "-" instead of a sum built from old prices.
        creditsInformation.clear();
        temvalue = 0;
        Log.d("GETPRICES",receiverudi);
        Log.d("GETPRICES","msisdn: "+ SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser());
        Log.d("GETPRICES","https://backend.example:10016/api/getAgentToUserCreditMap?msisdn="+receiverudi);
        Volley.newRequestQueue(this).stop();
        // The expected body is {"data":[{"id":...,"Cost":...}]}; getString turns numeric values
        // into text, so an id of 5 is stored under the key "5".
        final StringRequest strReq = new StringRequest(Request.Method.GET,
                "https://backend.example:10016/api/getAgentToUserCreditMap?msisdn="+receiverudi, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("GETPRICES onResponse ON",response);
                // On a JSONException partway through the array, the entries read up to that point
                // stay in the map.
                if(response!=null) {
                    try {
                        JSONObject responseJSONObject = new JSONObject(response);
                        JSONArray responseJSONArray = responseJSONObject.getJSONArray("data");
                        for (int i = 0;
                             i<responseJSONArray.length(); i++){
                            // A repeated id overwrites the earlier cost. A cost such as "2.5" is
                            // stored as given, but later makes Integer.valueOf throw
                            // NumberFormatException in onPostExecute.
                            creditsInformation.put(responseJSONArray.getJSONObject(i).getString("id"),responseJSONArray.getJSONObject(i).getString("Cost"));
                        }
                        Log.d("GETPRICES",creditsInformation.toString());
                    } catch (JSONException e) {
                        Log.d("GETPRICES","catch");
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("GETBALANCE", "Error: " + error.getMessage());
            }
        }) {

        };

        // Waits 20000 ms per attempt and retries once with a backoff multiplier of 1.0, so the
        // same 20000 ms timeout is used for both attempts.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                1.0f));
        //Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "getCreditPlansApiRequest");

    }

    /**
     * Downloads three JSON reports for one period: general messages, stickers and wall posts. It
     * then turns them into one credit total on the UI thread. Each instance serves one period,
     * fixed by the range value when it is constructed.
     */
    public class getStat extends  AsyncTask<Void, Void, Void> {


        String url;
        String urlStickers;
        String urlWall;
        Activity act;
        String json = "";
        String jsonStickers = "";
        String jsonWall = "";
        public int version = 0;




        /**
         * Must be constructed on the UI thread, because it updates the range label, resets the
         * total and shows the dialog. All three URLs share the same start date, end date and
         * offset.
         */
        public getStat(Activity act) {
            String msisdn = SessionMgr.getInstance(Statistics.this).getPhoneNumberOfCurrentUser();
            Calendar periodEnd = Calendar.getInstance();
            Calendar periodStart = Calendar.getInstance();
            // The period ends tomorrow; its start depends on the selected range
            periodEnd.add(Calendar.DAY_OF_YEAR, 1);

            // Resets the total before any download, so a failed or cancelled load shows "-"
            // instead of the figure for the previous range.
            TextView total = (TextView) findViewById(R.id.stat_total);
            total.setText("-");

            // Offset in minutes east of UTC, including daylight saving. For example, a one-hour
            // zone in summer time gives (3600000 + 3600000) / 60000 = 120. It is taken from
            // periodEnd, that is, at the same time tomorrow.
            int tzOffsetMin = (periodEnd.get(Calendar.ZONE_OFFSET) + periodEnd.get(Calendar.DST_OFFSET)) / 60000;

            Log.d("OFFSET", "OFFSET IN MIN=" + tzOffsetMin);

            // Range 0 leaves periodStart at today, so the day range runs from today to tomorrow.
            // Adding one DAY_OF_YEAR to periodEnd rolls over months and years: on the last day of
            // a month, daye becomes 1 and monthe the next month.
            switch (range) {
                case 0:
                    Range.setText(R.string.stat_range_day);
                    break;
                case 1:
                    // DAY_OF_MONTH starts at 1: the month range starts on the first of the month.
                    periodStart.set(Calendar.DAY_OF_MONTH, 1);
                    Range.setText(R.string.stat_range_month);
                    break;
                case 2:
                    // The year range starts on the first of January.
                    periodStart.set(Calendar.DAY_OF_MONTH, 1);
                    periodStart.set(Calendar.MONTH, Calendar.JANUARY);
                    Range.setText(R.string.stat_range_year);
                    break;
            }

            // Calendar.MONTH is zero-based, so one is added: March (2) is sent as months=3. For
            // the month range on the 15th of March this gives years=<year>, months=3, days=1 and
            // monthe=3, daye=16.
            url = "https://backend.example:10016/api/GetAgentStatsPeriod?msisdn=" + msisdn +
                    "&years=" + periodStart.get(Calendar.YEAR) + "&months=" + (periodStart.get(Calendar.MONTH) + 1) + "&days=" + periodStart.get(Calendar.DAY_OF_MONTH);

            url += "&yeare=" + periodEnd.get(Calendar.YEAR) + "&monthe=" + (periodEnd.get(Calendar.MONTH) + 1) +
                    "&daye=" + periodEnd.get(Calendar.DAY_OF_MONTH)+ "&offset=" + tzOffsetMin;


            urlStickers = "https://backend.example:10016/api/GetStickerStatsPeriod?msisdn=" + msisdn +
                    "&years=" + periodStart.get(Calendar.YEAR) + "&months=" + (periodStart.get(Calendar.MONTH) + 1) + "&days=" + periodStart.get(Calendar.DAY_OF_MONTH);

            urlStickers += "&yeare=" + periodEnd.get(Calendar.YEAR) + "&monthe=" + (periodEnd.get(Calendar.MONTH) + 1) +
                    "&daye=" + periodEnd.get(Calendar.DAY_OF_MONTH)+ "&offset=" + tzOffsetMin;

            urlWall = "https://backend.example:10016/api/GetWallStatsPeriod?msisdn=" + msisdn +
                    "&years=" + periodStart.get(Calendar.YEAR) + "&months=" + (periodStart.get(Calendar.MONTH) + 1) + "&days=" + periodStart.get(Calendar.DAY_OF_MONTH);

            urlWall += "&yeare=" + periodEnd.get(Calendar.YEAR) + "&monthe=" + (periodEnd.get(Calendar.MONTH) + 1) +
                    "&daye=" + periodEnd.get(Calendar.DAY_OF_MONTH)+ "&offset=" + tzOffsetMin;


            Log.d("stats", url);
            Log.d("stats stickers", urlStickers);
            Log.d("stats wall", urlWall);

            this.act = act;

            // Showing a dialog that is already visible has no further effect, so a task created
            // while the previous one still runs keeps a single dialog on screen.
            Statistics.this.pDialog.show();

        }

        /**
         * Runs on the UI thread, after all three downloads have finished or failed.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            Statistics.this.pDialog.dismiss();
            try {

                // If a download failed, its string is still empty and parsing throws
                // JSONException. A price missing from creditsInformation throws
                // NumberFormatException. The total then keeps the "-" set in the constructor.
                JSONObject json_obj = new JSONObject(json);
                json_obj = json_obj.getJSONObject("response");
                // Each paid item costs price × count. For example, a price "2" for id "0" and
                // textMessage 5 give 10. Ids 0, 1, 2 and 5 price text, image, video and audio; 101
                // to 110 price donations; 201 to 214 price stickers.
                int textInt = Integer.valueOf(creditsInformation.get("0")) * json_obj.getInt("textMessage");
                int imageInt = Integer.valueOf(creditsInformation.get("1")) * json_obj.getInt("imageMessage");
                int videoInt = Integer.valueOf(creditsInformation.get("2")) * json_obj.getInt("videoMessage");
                int audioInt = Integer.valueOf(creditsInformation.get("5")) * json_obj.getInt("audioMessage");
                // Calls and broadcasts have no price lookup, so their counts are added to the
                // total as they are.
                int audioCallInt = json_obj.getInt("audioCall");
                int videoCallInt = json_obj.getInt("videoCall");
                int broadCastInt = json_obj.getInt("broadCast");
                int donation1Int = Integer.valueOf(creditsInformation.get("101")) * json_obj.getInt("donation1");
                int donation2Int = Integer.valueOf(creditsInformation.get("102")) * json_obj.getInt("donation2");
                int donation3Int = Integer.valueOf(creditsInformation.get("103")) * json_obj.getInt("donation3");
                int donation4Int = Integer.valueOf(creditsInformation.get("104")) * json_obj.getInt("donation4");
                int donation5Int = Integer.valueOf(creditsInformation.get("105")) * json_obj.getInt("donation5");
                int donation6Int = Integer.valueOf(creditsInformation.get("106")) * json_obj.getInt("donation6");
                int donation7Int = Integer.valueOf(creditsInformation.get("107")) * json_obj.getInt("donation7");
                int donation8Int = Integer.valueOf(creditsInformation.get("108")) * json_obj.getInt("donation8");
                int donation9Int = Integer.valueOf(creditsInformation.get("109")) * json_obj.getInt("donation9");
                int donation10Int = Integer.valueOf(creditsInformation.get("110")) * json_obj.getInt("donation10");


                JSONObject json_obj_stickers = new JSONObject(jsonStickers);
                json_obj_stickers = json_obj_stickers.getJSONObject("response");
                int sticker1Int = Integer.valueOf(creditsInformation.get("201")) * json_obj_stickers.getInt("sticker1");
                int sticker2Int = Integer.valueOf(creditsInformation.get("202")) * json_obj_stickers.getInt("sticker2");
                int sticker3Int = Integer.valueOf(creditsInformation.get("203")) * json_obj_stickers.getInt("sticker3");
                int sticker4Int = Integer.valueOf(creditsInformation.get("204")) * json_obj_stickers.getInt("sticker4");
                int sticker5Int = Integer.valueOf(creditsInformation.get("205")) * json_obj_stickers.getInt("sticker5");
                int sticker6Int = Integer.valueOf(creditsInformation.get("206")) * json_obj_stickers.getInt("sticker6");
                int sticker7Int = Integer.valueOf(creditsInformation.get("207")) * json_obj_stickers.getInt("sticker7");
                int sticker8Int = Integer.valueOf(creditsInformation.get("208")) * json_obj_stickers.getInt("sticker8");
                int sticker9Int = Integer.valueOf(creditsInformation.get("209")) * json_obj_stickers.getInt("sticker9");
                int sticker10Int = Integer.valueOf(creditsInformation.get("210")) * json_obj_stickers.getInt("sticker10");
                int sticker11Int = Integer.valueOf(creditsInformation.get("211")) * json_obj_stickers.getInt("sticker11");
                int sticker12Int = Integer.valueOf(creditsInformation.get("212")) * json_obj_stickers.getInt("sticker12");
                int sticker13Int = Integer.valueOf(creditsInformation.get("213")) * json_obj_stickers.getInt("sticker13");
                int sticker14Int = Integer.valueOf(creditsInformation.get("214")) * json_obj_stickers.getInt("sticker14");

                JSONObject json_obj_wall = new JSONObject(jsonWall);
                json_obj_wall = json_obj_wall.getJSONObject("response");
                // The wall report reuses the image, video, audio and donation prices of the
                // general report and has no text message count.
                int wimageInt = Integer.valueOf(creditsInformation.get("1")) * json_obj_wall.getInt("imageMessage");
                int wvideoInt = Integer.valueOf(creditsInformation.get("2")) * json_obj_wall.getInt("videoMessage");
                int waudioInt = Integer.valueOf(creditsInformation.get("5")) * json_obj_wall.getInt("audioMessage");
                int wdonation1Int = Integer.valueOf(creditsInformation.get("101")) * json_obj_wall.getInt("donation1");
                int wdonation2Int = Integer.valueOf(creditsInformation.get("102")) * json_obj_wall.getInt("donation2");
                int wdonation3Int = Integer.valueOf(creditsInformation.get("103")) * json_obj_wall.getInt("donation3");
                int wdonation4Int = Integer.valueOf(creditsInformation.get("104")) * json_obj_wall.getInt("donation4");
                int wdonation5Int = Integer.valueOf(creditsInformation.get("105")) * json_obj_wall.getInt("donation5");
                int wdonation6Int = Integer.valueOf(creditsInformation.get("106")) * json_obj_wall.getInt("donation6");
                int wdonation7Int = Integer.valueOf(creditsInformation.get("107")) * json_obj_wall.getInt("donation7");
                int wdonation8Int = Integer.valueOf(creditsInformation.get("108")) * json_obj_wall.getInt("donation8");
                int wdonation9Int = Integer.valueOf(creditsInformation.get("109")) * json_obj_wall.getInt("donation9");
                int wdonation10Int = Integer.valueOf(creditsInformation.get("110")) * json_obj_wall.getInt("donation10");



                Log.d("stats","sticker:" + json_obj_stickers.getInt("sticker1"));

                // int arithmetic: a sum or product above Integer.MAX_VALUE wraps around without an
                // exception.
                int all = textInt+imageInt+videoInt+audioInt+audioCallInt+videoCallInt+broadCastInt +
                        donation1Int+donation2Int + donation3Int + donation4Int + donation5Int +
                        donation6Int + donation7Int + donation8Int + donation9Int + donation10Int +
                        sticker1Int + sticker2Int + sticker3Int + sticker4Int + sticker5Int + sticker6Int +
                sticker7Int + sticker8Int + sticker9Int + sticker10Int + sticker11Int + sticker12Int + sticker13Int + sticker14Int+
                        wimageInt + wvideoInt + waudioInt + wdonation1Int+wdonation2Int + wdonation3Int + wdonation4Int +
                        wdonation5Int + wdonation6Int + wdonation7Int + wdonation8Int + wdonation9Int + wdonation10Int;

                // Reached only when all three reports parsed and every price needed was present; a
                // failure anywhere above skips this whole update.
                TextView total = (TextView) findViewById(R.id.stat_total);
                total.setText(""+all);



            } catch (JSONException | NumberFormatException e) {

            }

        }

        /**
         * Runs the three downloads one after another on the worker thread. Each is in its own try
         * block, so one failure does not stop the others; a failed download leaves its string
         * empty, and onPostExecute then skips the total.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Reads the whole body line by line, adding a '\n' after each line. The reader uses
            // the platform default charset.
            try {
                URL aURL = new URL(url);

                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }

                json = total.toString();

                Log.w("stat", json);

                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The sticker report is read the same way and stored in jsonStickers.
            try {

                URL aURL = new URL(urlStickers);
                URLConnection conn = aURL.openConnection();

                conn.connect();
                InputStream is = conn.getInputStream();

                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }

                jsonStickers = total.toString();

                Log.w("stat", jsonStickers);

                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The wall report is read the same way and stored in jsonWall.
            try {

                URL aURL = new URL(urlWall);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();

                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line).append('\n');
                }

                jsonWall = total.toString();

                Log.w("stat", jsonWall);


                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            }



            // The results are passed through the fields json, jsonStickers and jsonWall, not
            // through the return value.
            return null;


        }



    }

    /**
     * Downloads the profile picture from the URL given to execute and shows it in profileImage as
     * a circle.
     */
    private class getBitmapFromurl extends AsyncTask<String, Void, Bitmap> {

        /**
         * Returns null when the connection or the read fails, or when BitmapFactory cannot decode
         * the stream.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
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

        /**
         * getCircleBitmap recycles the downloaded bitmap, so only its circular copy b is used
         * after this call.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if(bitmap!=null){
                Bitmap b = getCircleBitmap(bitmap);
                profileImage.setImageBitmap(b);
            }

        }
    }





}
