/*
 * Fetches a sticker list from the chat server once and, for non-agent sessions, fills a container
 * inside a root view with one clickable tile per sticker. The constructor hides the root until a
 * response arrives. requestStickers queues a Volley GET, and its response listener parses the
 * "data" array into Sticker objects, looking up each price by type in a map the caller supplies.
 * It then inflates tiles that load the small image with Glide, show the price, carry their Sticker
 * as the view tag and share the caller's click listener. After each non-null response is handled,
 * an optional Handler receives message 0.
 */
package com.lanlerel.lcwm.supnew;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.bumptech.glide.Glide;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.SessionMgr;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerManager {

    String TAG = StickerManager.class.getSimpleName();
    /**
     * Optional; when non-null it receives an empty message 0 after every non-null response, even
     * one whose parsing failed.
     */
    private Handler stickersDone;
    /**
     * One entry of the server's "data" array; small is the image URL shown in the tile, and the
     * whole object is attached to that tile as its tag.
     */
    public class Sticker{
        public String type;
        public String price;
        public String small;
        public String big;
    }

    private Activity act;
    private View root;
    View.OnClickListener listener;
    /**
     * Works as a once-only cache, because a non-empty list makes requestStickers return without a
     * request; it is also the lock object while it is refilled.
     */
    private ArrayList<Sticker> stickers = new ArrayList<>();

    public StickerManager(Activity act, View root, View.OnClickListener listener, Handler doneHandler){
        this.root = root;
        this.act = act;
        this.listener = listener;
        // Kept hidden until a response has been parsed and the session is not an agent, so an
        // empty panel is never shown.
        root.setVisibility(View.GONE);
        stickersDone = doneHandler;
    }
    public void requestStickers(final Map<String, String> creditsInformation){
// The guard is the list size alone, so a failed or empty response leaves it at zero and the next
// call tries again.
if(stickers.size()==0){ 	//fetch the stickers only once
        final String url = "https://chat-server.example:10016/api/getStickers";

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                SessionMgr sessionMgr = SessionMgr.getInstance(act);
                Log.d(TAG, response);
                if(response != null) {
                    try {

                        JSONObject jObj = new JSONObject(response);

                        JSONArray data = jObj.getJSONArray("data");
                        synchronized(stickers) {
                            stickers.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                Sticker sticker = new Sticker();
                                sticker.type = item.getString("type");
                                // Price comes from the caller's map keyed by type; a type missing
                                // from the map gives null, which setText later shows as empty
                                // text.
                                sticker.price = creditsInformation.get(sticker.type);
                                sticker.small = item.getString("small");
                                sticker.big = item.getString("big");
                                stickers.add(sticker);
                            }
                        }

                        // Agent sessions still get the list filled, but the panel stays hidden and
                        // no tiles are built.
                        if (!sessionMgr.getIsAgent()) {

                            root.setVisibility(View.VISIBLE);

                            ViewGroup linein = root.findViewById(R.id.stickers_linein);

                            // Removes earlier tiles so a refill does not add duplicates.
                            linein.removeAllViewsInLayout();

                            LayoutInflater inflater = (LayoutInflater)
                                    act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            for (int i = 0; i < stickers.size(); ++i) {
                                // Inflated with no parent, so addView below gives the tile the
                                // container's default layout params.
                                View sticker = inflater.inflate(R.layout.sticker_item, null);
                                sticker.setOnClickListener(listener);
                                ImageView img = sticker.findViewById(R.id.stick_img);
                                Glide.with(act)
                                        .load(stickers.get(i).small)
                                        .crossFade()
                                        .fitCenter()
                                        .placeholder(R.drawable.orca_attach_photo_pressed)
                                        .into(img);

                                TextView txt = sticker.findViewById(R.id.stick_txt);

                                txt.setText(stickers.get(i).price);

                                // The tag is what lets the shared listener tell which sticker a
                                // tapped tile belongs to.
                                sticker.setTag(stickers.get(i));
                                linein.addView(sticker);
                            }
                        }



                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // Both catch blocks only print, so the done message still goes out after a
                    // parse failure; an error response goes to onErrorResponse, which sends no
                    // message.
                    if(stickersDone!=null) stickersDone.sendEmptyMessage(0);
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());

            }
        })
        {
        };
        // 20-second initial timeout, with Volley's default retry count and backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "getStickersApiRequest");
    }
    }
}
