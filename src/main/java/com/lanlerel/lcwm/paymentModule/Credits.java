/*
 * Fetches the current user's credit plans over HTTP and shows them in a vertical list, with a
 * balance header row above them, where each Buy button starts an in-app purchase through the
 * hosting MainActivity. Each onResume calls requestCredits, and its Volley response rebuilds
 * mCreditData in place. CreditsAdapter holds that same list object, so clearing and refilling it
 * and then calling notifyDataSetChanged is what refreshes the rows. The row order is fixed: the
 * header is at index 0 and the plans follow it, and openTransaction relies on that order. The
 * fragment also adds an options menu whose items switch tabs or open the status and settings
 * screens.
 */
package com.lanlerel.lcwm.paymentModule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.supnew.Settings;
import com.lanlerel.lcwm.supnew.Status;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Credits extends Fragment {
    protected static final String TAG = Credits.class.getSimpleName();
    private RecyclerView recyclerView_credits;
    private CreditsAdapter mAdapter;
    /**
     * Shared by reference with CreditsAdapter, so it must only be changed in place (clear, add),
     * never reassigned; a new list would leave the adapter showing the old one.
     */
    private ArrayList<Plans> mCreditData = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
  private ProgressDialog pDialog;
    View rootView;
    Timer timer ;
    /**
     * Balance string from the last successful response, starting at "0"; it reaches the screen
     * through the header row's balance field, which requestCredits sets.
     */
    String mainBal="0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Turning on the options menu here is what makes the framework call onCreateOptionsMenu
        // and onOptionsItemSelected for this fragment.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // If a timer is present it is cancelled, purged and dropped, so no scheduled task keeps
        // running while the fragment is not in the foreground; the shared flag is then raised on
        // every pause.
        super.onPause();
        if (timer!=null)
        {
            timer.cancel();
            timer.purge();
            timer=null;
        }
        Common.MainScreenCalled=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations; when it is reused, it must first be
        // detached from its old parent, because a View can have only one parent and adding it to a
        // second one throws IllegalStateException.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_credits, container, false);


        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        }

        // A new non-cancelable dialog is built on every view creation, so the user cannot dismiss
        // it by hand; only hideProgressDialog closes it.
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs) + "...");
        pDialog.setCancelable(false);

        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);

        recyclerView_credits = (RecyclerView) rootView.findViewById(R.id.rv);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView_credits.setItemAnimator(itemAnimator);

        /**
         * To enhance performance when changes in content does not change the layout size of the RecyclerView
         * use this call to set the size attribute of recyclerView
         */
        recyclerView_credits.setHasFixedSize(true);

//layout which arranges the items in linear fashion(Vetical direction)
        LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView_credits.setLayoutManager(llm);

        // The adapter receives mCreditData itself rather than a copy, which is what lets
        // requestCredits refresh the list by mutating it.
        mAdapter = new CreditsAdapter(getActivity(), mCreditData,this,mainBal);
        recyclerView_credits.setAdapter(mAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }

        });
        return rootView;
    }


    private void showProgressDialog() {
        // The isShowing checks make show and hide idempotent, so repeated calls from the request
        // callbacks cannot stack dialogs or dismiss one that is already gone.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.agentsmenu, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        requestCredits();
        Log.d("called 1", "called 1");
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the click; unknown ids fall through to the
        // superclass, which returns false by default.
        int id = item.getItemId();

        switch (id) {
            case R.id.status_bar_latest_event_content:
                Log.d("Ben ", "CLICK ON ADD BUTTON");
                TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.tab_layout);
                if (tabLayout != null) {
                    // Selects the first tab of the activity's TabLayout; if the activity has no
                    // such view, nothing happens.
                    tabLayout.getTabAt(0).select();
                }
                break;
            case R.id.AgentStatus:
                Intent i = new Intent(getActivity(), Status.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.AgentSettings:
                Intent i2 = new Intent(getActivity(), Settings.class);
                startActivity(i2);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The header sits at index 0 of this same list, so adapter positions index mCreditData
     * directly, with plans starting at 1. No purchase starts when the activity or its inapp is null.
     */
    public void openTransaction(int position) {
        MainActivity act = (MainActivity) getActivity();
        if (act != null && act.inapp != null) {
            Log.w(TAG,"Start GPLAY IAPP purchase");
            act.inapp.Purchase(mCreditData.get(position).getSKU());
        }
    }

    /**
     * Builds a GET URL carrying the user's phone number as the msisdn query parameter, then queues
     * a single-attempt Volley request; the success and error paths both close the dialog and stop
     * the swipe spinner.
     */
    public void requestCredits()
    {
        String urlJsonObj = "https://creditsapi.example:10016/api/getCreditPlans";
        Uri.Builder builder = Uri.parse(urlJsonObj).buildUpon();
        // Uri.Builder percent-encodes the value, so characters such as '+' in the phone number are
        // sent safely in the query string.
        builder.appendQueryParameter("msisdn", SessionMgr.getInstance(getContext()).getPhoneNumberOfCurrentUser());
        Log.d(TAG,"msisdn: "+SessionMgr.getInstance(getContext()).getPhoneNumberOfCurrentUser());
        String plansUrl = builder.build().toString();
        Log.d("login", plansUrl);
        Volley.newRequestQueue(getContext()).stop();

        StringRequest strReq = new StringRequest(Request.Method.GET, plansUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        if (response != null) {
                            try {
                                // Expects an object with a "plans" array and a "mainBal" value; a
                                // missing key throws JSONException, which is caught below, so the
                                // list and the dialog state stay as they were apart from the hide
                                // that follows.
                                JSONObject obj = new JSONObject(response);
                                JSONArray arr = obj.getJSONArray("plans");
                                // The cast requires mainBal to arrive as a JSON string; a numeric
                                // value would fail the cast rather than the JSON parse.
                                mainBal=(String) obj.get("mainBal");
                                Log.d("requestcredit", arr.toString());
                                // The old rows are cleared before refilling, so repeated refreshes
                                // replace the list instead of appending to it.
                                mCreditData.clear();
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject obj1 = arr.getJSONObject(i);
                                    final Plans res = new Plans();
                                    res.set_id(obj1.getString("_id"));
                                    res.setCredits(obj1.getString("credits"));
                                    res.setPlanCost(obj1.getString("planCost"));
                                    res.setPlanName(obj1.getString("planName"));
                                    res.setPlanDetail(obj1.getString("planDetail"));
                                    res.setSKU(obj1.getString("sku"));
                                    // "1" marks a plan row; CreditsAdapter.getItemViewType maps
                                    // every value other than "0" to the plan layout.
                                    res.setItemType("1");
                                    mCreditData.add(res);

                                }
                                // QueryItems runs before the header is inserted, so it receives
                                // only the plan rows: with three plans it gets a list of size 3,
                                // and after the insert below the adapter shows 4 rows, with the
                                // plans at positions 1 to 3.
                                MainActivity act = (MainActivity) getActivity();
                                if (act != null && act.inapp != null) {
                                    act.inapp.QueryItems (mCreditData);
                                }
                                // Balance header row goes first
                                final Plans res = new Plans();
                                // "0" is the only item type that CreditsAdapter maps to the header
                                // layout.
                                res.setItemType("0");
                                res.setBalance(mainBal);
                                mCreditData.add(0, res);
                                mAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // Runs whether or not parsing succeeded, so the loading UI is always
                        // cleared once a response arrives.
                        hideProgressDialog();
                        if (mSwipeRefreshLayout.isRefreshing())
                            mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list is left as it was; only the loading indicators are cleared.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                hideProgressDialog();
                if (mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        }) {

        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000,0,1f));
        // The retry policy set just above gives one attempt with a 20-second timeout and no
        // retries; the request then goes on the app-wide queue under a fixed tag.
        AppController.getInstance().addToRequestQueue(strReq, "getCreditPlansApiRequest");
    }

}
