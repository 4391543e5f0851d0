/*
 * Lists the current user's transactions from a server endpoint, one JSON object per row. Each
 * onResume sends a GET request with the user's number. The response replaces the rows and notifies
 * the adapter, which then builds and fills each row through createHolder and bind. url,
 * createHolder and bind are the only hooks, so a subclass changes the endpoint and row layout
 * while sharing the request, parsing and list handling.
 */
package com.lanlerel.lcwm.paymentModule;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.Utilities;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * First page of the credit transactions: the plans the user bought (getMyPlans), newest first.
 * Credit_Out_Frag, the second page, lists another request with other rows.
 */
public class Credit_In_Frag extends Fragment {
    /**
     * getClass() gives the subclass's name on the other page. The same tag names the Volley
     * request.
     */
    private final String TAG = getClass().getSimpleName();

    RecyclerView recyclerView;
    /**
     * The rows are filled by the network callback and read by the adapter. Volley delivers
     * responses on the main thread, so both run there.
     */
    final ArrayList<JSONObject> mTxnData = new ArrayList<JSONObject>();
    /**
     * A single view type is used. Holder creation and binding go through the overridable hooks, so
     * the anonymous adapter serves both pages unchanged.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            bind(vh, mTxnData.get(position));
        }

        @Override
        public int getItemCount() {
            return mTxnData.size();
        }
    };

    /** The page's list: getMyPlans here, getmyexpenses on Credit_Out_Frag. */
    String url() {
        return Common.CreditIn_getMyPlans;
    }

    /**
     * The hook must return the holder type that bind casts to, or binding fails with a
     * ClassCastException.
     */
    RecyclerView.ViewHolder createHolder(ViewGroup parent) {
        return new ViewHolderCreditIn(LayoutInflater.from(parent.getContext()).inflate(R.layout.txn_in_row, parent, false));
    }

    /** Dates come as epoch milliseconds. */
    void bind(RecyclerView.ViewHolder holder, JSONObject txn) {
        ViewHolderCreditIn vh = (ViewHolderCreditIn) holder;
        vh.TV_txnPlanId.setText(txn.optString("planId"));
        vh.TV_txnDate.setText(Utilities.formatDate(txn.optString("date")));
        vh.TV_txnPlanName.setText(txn.optString("planName"));
        vh.TV_txnCredits.setText(txn.optString("credits"));
        // Missing keys give empty text, because optString returns "" for them. The cost gets a
        // euro sign, e.g. "4.99" becomes "4.99€".
        vh.TV_txnPlanCost.setText(txn.optString("planCost") + "\u20ac");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.txn_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is requested again on every resume, so it refreshes after the user comes back
        // from another screen.
        requestTransactions();
    }

    private void requestTransactions() {
        // Appending msisdn through Uri.Builder encodes the number, for example a leading +.
        Uri.Builder builder = Uri.parse(url()).buildUpon();
        builder.appendQueryParameter("msisdn", SessionMgr.getInstance(getContext()).getPhoneNumberOfCurrentUser());
        StringRequest strReq = new StringRequest(Request.Method.GET, builder.build().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        try {
                            // The reply must be an object with a "data" array. Otherwise the
                            // JSONException is caught and the old rows stay as they were.
                            JSONArray arr = new JSONObject(response).getJSONArray("data");
                            // Clearing first means repeated resumes replace the rows instead of
                            // adding duplicates.
                            mTxnData.clear();
                            for (int i = 0; i < arr.length(); i++) {
                                mTxnData.add(arr.getJSONObject(i));
                            }
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, and the list keeps whatever it showed before.
                Log.d(TAG, url() + ": " + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(strReq, TAG);
    }
}
