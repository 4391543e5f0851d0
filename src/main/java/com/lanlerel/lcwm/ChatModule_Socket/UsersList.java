/*
 * Shows a list of chat users loaded from the server and opens a chat with a user when a row is
 * tapped. Two lists are kept: mAllUsersData holds every row from the last response, and mUsersData
 * holds the rows on screen, which the search filter rebuilds from the full list. makeUsersReq
 * fills both lists, and the socket handler removes or inserts agents in both on makeAgent events;
 * the adapter is notified after each change. The static listtype_waitforchat chooses which of two
 * server lists to load, and current_listtype_waitforchat records the mode of the last request, so
 * a mode change triggers a reload when the fragment becomes visible. sessionMgr is assigned only
 * in onResume, and the tap handler and the menu setup rely on it.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.Socket.Socket;
import com.lanlerel.lcwm.paymentModule.UsersAdapter;
import com.lanlerel.lcwm.paymentModule.Users_pojo;
import com.lanlerel.lcwm.supnew.Settings;
import com.lanlerel.lcwm.supnew.Status;
import com.lanlerel.lcwm.utils.SessionMgr;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersList extends Fragment {

    protected static final String TAG = UsersList.class.getSimpleName();
    View rootView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog pDialog;
    private RecyclerView recyclerView_Agents;
    private UsersAdapter mAdapter;
    /**
     * Rows on screen. Tap positions index into this list, so it may be a filtered subset of
     * mAllUsersData.
     */
    private ArrayList<Users_pojo> mUsersData = new ArrayList<>();
    /**
     * Every row from the last server response. The search filter reads only from here.
     */
    private ArrayList<Users_pojo> mAllUsersData = new ArrayList<>();
    private Socket mSocket;
    private SearchView searchView;
    private SessionMgr sessionMgr;
    InputMethodManager inputMethodManager;
    /**
     * Public and static, so every instance of this fragment shares it. True selects header 0 of
     * userlistmodes and the alternate endpoint.
     */
    public static boolean listtype_waitforchat=false;
    /**
     * Mode used by the last request. It is compared with the static flag to detect a change.
     */
    private boolean current_listtype_waitforchat;
    /**
     * True until the first onCreateView has started the first load. While it is true, makeUsersReq
     * shows no progress dialog.
     */
    boolean firstTime=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {


        // The inflated view is kept in a field and reused when the view is recreated. If it is
        // still attached to an old parent it is detached first, since a view can have only one
        // parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_users, container, false);

        } else {

            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);

            }
        }

        mSocket = AppController.getInstance().getConnection();

        // A new dialog is built on every onCreateView because makeUsersReq shows and hides it.
        pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getResources().getString(R.string.Loading_mgs) + "...");
        pDialog.setCancelable(false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        recyclerView_Agents = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView_Agents.setHasFixedSize(true);
        // The adapter is given mUsersData. Later code edits that list in place and calls
        // notifyDataSetChanged, except userSearch, which builds a new adapter.
        mAdapter = new UsersAdapter(rootView.getContext(), mUsersData, UsersList.this);
        recyclerView_Agents.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView_Agents.setItemAnimator(new DefaultItemAnimator());
        recyclerView_Agents.setAdapter(mAdapter);
        recyclerView_Agents.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView_Agents, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
                // position indexes mUsersData, the filtered list, so after a search it refers to
                // the visible row and not to an index in the full list.
                Users_pojo user = mUsersData.get(position);

                // Only rows of type "1" open a chat, and every row this class builds has type "1".
                if (user.getType().equals("1")) {
                    Intent chatIntent = new Intent(getActivity(), ChatMessagesScreen.class);

                    chatIntent.putExtra("receiverUid", user.getMsisdn());
                    chatIntent.putExtra("receiverName", user.getRealName());
                    // The document id comes from AppController, given the receiver's number, the
                    // current time in epoch milliseconds as text, the name and the picture.
                    final String docId = AppController.getInstance().findDocumentIdOfReceiver(user.getMsisdn(),
                            Utilities.tsInGmt(), user.getRealName()
                            , user.getProfilePic());
                    chatIntent.putExtra("documentId", docId);
                    chatIntent.putExtra("Username", user.getRealName());
                    chatIntent.putExtra("Image", user.getProfilePic());
                    chatIntent.putExtra("ratings", 0.0f);
                    // wall is true when the tapped row holds the signed-in user's own number. This
                    // needs sessionMgr, which is set in onResume.
                    chatIntent.putExtra("wall", user.getMsisdn().equals(sessionMgr.getPhoneNumberOfCurrentUser()));
                    startActivity(chatIntent);
                    // The hosting activity is closed right after the chat starts.
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }


            }

            @Override
            public void onItemLongClick(View view, int position) {


            }
        }));


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull-to-refresh arrives here with isRefreshing already true, so makeUsersReq
                // keeps the current rows and uses the spinner instead of the dialog.
                makeUsersReq();
            }
        });

        // The handler runs on the socket's thread. List changes and the adapter notification are
        // posted with runOnUiThread, where the adapter and the search read the lists.
        AppController.getInstance().initSocketHandlerInstance(new SocketResponseHandler(getContext())
        {

            @Override
            public void execute(String event, final JSONObject jsonObject) throws JSONException {
                Log.d("log651", jsonObject.toString() + "  ev1 " + event);

                // Only makeAgent events change the list. active 0 or 2 removes the agent, 1
                // inserts it, and other values are ignored.
                if (event.equals(ServerEvents.makeAgent.value)) {
                    int active = jsonObject.getInt("active");


                    if (active == 0 || active == 2) {

                        // Read on the socket thread, so a missing field throws before anything is
                        // posted.
                        final String msisdn = jsonObject.getString("msisdn");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Removal stops at the first row with a matching number. If no row
                                // matches, both lists stay as they were, but the adapter is still
                                // notified.
                                for (int i = 0; i < mUsersData.size(); i++) {

                                    if (mUsersData.get(i).getMsisdn() == null || mUsersData.get(i).getMsisdn().length() == 0) {
                                        if (mUsersData.size() - 1 > i) {
                                            i++;
                                        }
                                        Log.d(TAG, i + " msisdn92 :" + mUsersData.get(i).getMsisdn());
                                    }


                                    // The full list loses the agent too, so a search does not bring
                                    // it back.
                                    if (mUsersData.get(i).getMsisdn().equals(msisdn)) {
                                        mAllUsersData.remove(mUsersData.remove(i));

                                        Log.d(TAG, mUsersData.size() + " msisdn91 :" + msisdn);
                                        break;
                                    }
                                }

                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } else if (active == 1)
                    {
                        Log.d("log652 ", jsonObject.toString());
                        // The new agent's fields are nested under data and then nameValuePairs.
                        final JSONObject newAgent = jsonObject.getJSONObject("data").getJSONObject("nameValuePairs");
                        Log.d("log653 ", newAgent.toString());

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // insert the new agent right after the first entry of the same
                                    // department
                                    for (int i = 0; i < mUsersData.size(); i++)
                                    {

                                        Log.d("log654 ", newAgent.getString("deptName")+" *** "+mUsersData.get(i).getDeptName());
                                        // The agent is added only after an existing row of the
                                        // same department. If the list is empty or has no such
                                        // department, the agent is not added.
                                        if (newAgent.getString("deptName").equals(mUsersData.get(i).getDeptName())) {
                                            Users_pojo user_pojo = new Users_pojo();
                                            user_pojo.setType("1");
                                            user_pojo.setMsisdn(newAgent.getString("msisdn"));
                                            user_pojo.setName(newAgent.getString("Name"));
                                            // Name arrives Base64 encoded. The decoded text is
                                            // what userSearch matches against.
                                            user_pojo.setRealName(new String(Base64.decode(newAgent.getString("Name").getBytes(), Base64.DEFAULT)));
                                            user_pojo.setProfilePic(newAgent.getString("ProfilePic"));
                                            // A new agent starts with online status "0", while its
                                            // Status comes from the payload.
                                            user_pojo.setOnlineStatus("0");
                                            user_pojo.setStatus(newAgent.getString("Status"));
                                            // break ensures a single insert. Without it, the loop
                                            // would reach the new row at i + 1 and match its
                                            // department again. The full list gets it after the
                                            // same entry, so a search keeps it.
                                            mUsersData.add(i + 1, user_pojo);
                                            // indexOf finds the matched row in the full list; for
                                            // example, a match at index 4 inserts at 5. If the row
                                            // is absent, indexOf gives -1 and the agent lands at
                                            // index 0.
                                            mAllUsersData.add(mAllUsersData.indexOf(mUsersData.get(i)) + 1, user_pojo);
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });



        // Only the first onCreateView loads. Later ones reuse the rows already in the lists.
        if(firstTime) {
            makeUsersReq();
            firstTime=false;
        }
        return rootView;

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Reloads only when the mode has changed since the last request. makeUsersReq does nothing
        // if the view has not been created yet.
        if (isVisibleToUser && (current_listtype_waitforchat!=listtype_waitforchat)) { // true when this fragment becomes visible to the user
            makeUsersReq();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Items are picked by position in chats_screen, so reordering that menu changes which ones
        // are hidden. Agents lose item 3 and get item 2. Others lose item 2, and item 3 keeps its
        // default state.
        if (sessionMgr.getIsAgent()) {
            menu.getItem(3).setEnabled(false);
            menu.getItem(3).setVisible(false);


            menu.getItem(2).setEnabled(true);
            menu.getItem(2).setVisible(true);
        } else {

            menu.getItem(2).setEnabled(false);
            menu.getItem(2).setVisible(false);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        getActivity().getMenuInflater().inflate(R.menu.chats_screen, menu);

        MenuItem menuItem = menu.findItem(R.id.chatsc_searchIcon);

        // The search view is the action view of the search icon item.
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // On submit the box collapses and clears, but s was already captured, so the list
                // is still filtered by the submitted text.
                searchView.setIconifiedByDefault(true);
                searchView.setIconified(true);
                searchView.setQuery("", false);
                searchView.clearFocus();

                userSearch(s);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                if (s.equals("") && s.isEmpty()) {
                    searchView.clearFocus();
                }

                // Every change of text refilters from the full list.
                userSearch(s);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // An empty query is contained in every name, so closing the search restores all
                // rows.
                userSearch("");
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);


        // The search view starts collapsed with an empty query each time the menu is built.
        searchView.setIconifiedByDefault(true);
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);

        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            // Reflection on a private TextView field. If the field is absent, the exception is
            // logged and the menu still builds.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, 0); //This sets the cursor resource ID to 0 or @null which will make it visible on white background
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void showProgressDialog() {
        // Show and hide check the current state first, so repeated calls from several paths do
        // nothing extra.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideProgressDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // sessionMgr is set here and nowhere else, so it is ready only after the first onResume.
        sessionMgr = SessionMgr.getInstance(getContext());

        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);


}
    /**
     * Loads the user list for the current list mode from the server.
     */
    public void makeUsersReq() {

        // The field is null until onCreateView has run, so an early call, for example from
        // setUserVisibleHint, does nothing.
        if (mSwipeRefreshLayout != null) {

            ((TextView) rootView.findViewById(R.id.user_header)).setText(getResources().getStringArray(R.array.userlistmodes)[listtype_waitforchat?0:1]);

           // A pull-to-refresh in the same mode keeps the current rows visible until the response
           // arrives. Otherwise the list is emptied at once and, except on the first load or
           // during a pull-to-refresh (which shows its own spinner), a progress dialog is shown.
           if(mSwipeRefreshLayout.isRefreshing() && current_listtype_waitforchat==listtype_waitforchat)
               ;
           else {
               // A mode switch or a plain reload empties both lists at once, so rows from the old
               // mode are not shown.
               mUsersData.clear();mAllUsersData.clear();mAdapter.notifyDataSetChanged();
               if(!firstTime && !mSwipeRefreshLayout.isRefreshing())
                    showProgressDialog();
           }

            String url = "https://chat-server.example:10016/api/GetBestUserList";
            // Recorded before the request is sent, so setUserVisibleHint sees the new mode even
            // while the response is pending.
            current_listtype_waitforchat=listtype_waitforchat;
            // The wait-for-chat mode posts to a different endpoint. The request and the parsing
            // are otherwise the same.
            if(listtype_waitforchat)
                url="https://chat-server.example:10016/api/GetUsersWaitingAnswer";

            StringRequest strReq = new StringRequest(Request.Method.POST,
                    url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    System.out.println(TAG + " " + listtype_waitforchat + " res=" + response);
                    Log.d(TAG, "result" + listtype_waitforchat + " - " + response);

                    try {
                        // Clears again so that rows kept visible during a pull-to-refresh are
                        // replaced, not duplicated.
                        mUsersData.clear();mAllUsersData.clear();mAdapter.notifyDataSetChanged();
                        JSONObject jObj = new JSONObject(response);
                        // data is read before errNum is checked. A reply without a data array
                        // therefore goes to the catch block even when it reports an error, and its
                        // message is not shown.
                        JSONArray jArray = jObj.getJSONArray("data");
                        Log.d(TAG, "err " + jObj.getString("errNum"));

                        // errNum "0" means success. Any other value shows the server's message.
                        if (jObj.getString("errNum").equals("0")) {


                            for (int i = 0; i < jArray.length(); i++) {
                                Users_pojo user = new Users_pojo();
                                JSONObject jsonObject = jArray.getJSONObject(i);
                                user.setType("1");
                                user.setMsisdn(jsonObject.getString("msisdn"));
                                user.setName(jsonObject.getString("Name"));
                                user.setRealName(new String(Base64.decode(jsonObject.getString("Name").getBytes(), Base64.DEFAULT)));
                                // ProfilePic and deptName may be missing, and deptName then
                                // becomes "". The other fields are required: a missing one stops
                                // the loop, and the rows parsed so far stay in both lists.
                                if (jsonObject.has("ProfilePic")) {
                                    user.setProfilePic(jsonObject.getString("ProfilePic"));
                                }
                                user.setDeptName(jsonObject.optString("deptName"));
                                user.setOnlineStatus(jsonObject.getString("OnlineStatus"));
                                // Status is filled from OnlineStatus too, unlike the socket
                                // insert, which reads Status.
                                user.setStatus(jsonObject.getString("OnlineStatus"));
                                user.setId(jsonObject.getString("_id"));
                                mUsersData.add(user);
                                mAllUsersData.add(user);
                            }

                            mAdapter.notifyDataSetChanged();

                            // Stops whichever indicator was started: the spinner during a
                            // pull-to-refresh, otherwise the dialog.
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            } else
                                hideProgressDialog();

                        } else {

                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            } else
                                hideProgressDialog();

                            Toast.makeText(getActivity(), jObj.getString("message"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        // On a parse failure the indicator is stopped and the error is only
                        // logged.
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else
                            hideProgressDialog();

                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "error" + error);


                    // A network error leaves the lists as they are. Only the indicator stops.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else
                        hideProgressDialog();


                }
            }) {

            };
            // A 20 second timeout with no retries, so a slow server ends in onErrorResponse after
            // one attempt.
            strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            AppController.getInstance().addToRequestQueue(strReq,
                    "getAgentsPlansApiRequest");
        }
    }


    /**
     * Rebuilds mUsersData from mAllUsersData, keeping rows whose decoded name contains the query,
     * case-sensitively; for example, "an" matches "Dana" but not "ANNA". The filtering runs on the
     * calling thread, and only the adapter swap is posted to the UI thread.
     */
    private void userSearch(String query) {
        mUsersData.clear();
        for (int i = 0; i < mAllUsersData.size(); i++) {

            String name = mAllUsersData.get(i).getRealName();

            Log.e("SEARCH", "name: " + name + "   q: " + query);

            if (name.contains(query)) {
                mUsersData.add(mAllUsersData.get(i));
            }
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is replaced, so later notifyDataSetChanged calls from the socket
                // handler reach the adapter on screen.
                mAdapter = new UsersAdapter(rootView.getContext(), mUsersData, UsersList.this);
                mAdapter.notifyDataSetChanged();
                recyclerView_Agents.setAdapter(mAdapter);
                // Scrolls to the top so the first match is visible.
                recyclerView_Agents.scrollToPosition(0);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        // Settings and Status each have two menu items, one for agents and one for other users,
        // and both open the same activity. Returning true marks the item as handled, and other ids
        // go to the superclass.
        switch (item.getItemId()) {

            case R.id.chats_settings:
                i = new Intent(getActivity(), Settings.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.chats_status:
                i = new Intent(getActivity(), Status.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;

            case R.id.AgentSettings:
                i = new Intent(getActivity(), Settings.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);

                break;


            case R.id.AgentStatus:
                i = new Intent(getActivity(), Status.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;


            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
