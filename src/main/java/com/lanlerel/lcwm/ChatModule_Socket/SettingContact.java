/*
 * Lists the user's stored contacts and opens a chat with whichever one is tapped. onCreate styles
 * the action-bar title, binds the adapter to contactEntries and fills that list through
 * loadContacts. onItemClick looks up the tapped contact in contactEntries by position. A search
 * bar can filter the adapter through SearchWatcher, and closing it clears the filter.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.supnew.ContactsAdapterSocket;
import com.lanlerel.lcwm.supnew.ContactsSocketPojo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingContact extends Activity implements AdapterView.OnItemClickListener {

    ListView lvContacts;
    ContactsAdapterSocket adapter;
    /**
     * Backing list shared with the adapter: loadContacts appends to it and onItemClick reads from
     * it.
     */
    List<ContactsSocketPojo> contactEntries;
    ProgressDialog dialog;
    BroadcastReceiver mRegistrationBroadcastReceiver;
    InputMethodManager inputMethodManager;
    private EditText mSearchEt;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);
        setTitle(getResources().getString(R.string.titlesettinfcontact));

        // Looks up the platform's own action-bar title view by name. Where the device or theme
        // has no such view, the title keeps its default look.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView abTitle = (TextView) findViewById(titleId);

        if (abTitle != null) {
            abTitle.setTextColor(Color.WHITE);
            abTitle.setTextSize(17);
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/robotoregular.ttf");
            abTitle.setTypeface(face);
        }
        // getActionBar returns null when the theme has no action bar, and the catch lets onCreate
        // continue in that case.
        try
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        contactEntries = new ArrayList<>();
        adapter = new ContactsAdapterSocket(this, contactEntries);
        lvContacts = (ListView) findViewById(R.id.listContacts);
        lvContacts.setAdapter(adapter);
        lvContacts.setOnItemClickListener(this);
        loadContacts();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        // The chat document id comes from AppController, given the contact's uid, the current GMT
        // timestamp, the name and the avatar URL. The extras also fix ratings at 0f and wall at
        // false.
        Intent homePage = new Intent(this, ChatMessagesScreen.class);
        homePage.putExtra("receiverUid", contactEntries.get(position).getUid());
        homePage.putExtra("receiverName", contactEntries.get(position).getFirstName());
        homePage.putExtra("documentId", AppController.getInstance().findDocumentIdOfReceiver(
                contactEntries.get(position).getUid(),
                Utilities.tsInGmt(),
                contactEntries.get(position).getFirstName(), contactEntries.get(position).getAvatarImageUrl()));
        homePage.putExtra("Username", contactEntries.get(position).getFirstName());
        homePage.putExtra("Image", contactEntries.get(position).getAvatarImageUrl());
        homePage.putExtra("ratings",0f);
        homePage.putExtra("wall", false);
        startActivity(homePage);
        // This screen finishes after starting the chat, so going back from the chat does not
        // return here.
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);

    }



        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return true;
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Home finishes with the same right_in/left_out pair used when a contact is tapped.
            // The back key uses left_in/right_out instead.
            boolean ret_val;
            switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                ret_val = true;
                break;

            default:
                ret_val = super.onOptionsItemSelected(item);
            }

            return ret_val;
        }
    /**
     * Setting the query text fires SearchWatcher.afterTextChanged, so a non-empty query filters
     * the list at once.
     */
    private void openSearchBar(String query) {
        // Toggle the keyboard
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // Disable the custom view
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowCustomEnabled(false);
        // Set the view for the searchbar
        mActionBar.setCustomView(R.layout.search_layout);
        // Initialize the edittext for the searchbar
        mSearchEt = (EditText) mActionBar.getCustomView().findViewById(R.id.etSearch);
        mSearchEt.addTextChangedListener(new SearchWatcher());
        mSearchEt.setText(query);
        mSearchEt.requestFocus();

    }
    private void closeSearchBar() {
        // Hides the keyboard using the focused view's window token, then gives the filter an empty
        // query.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        adapter.getFilter().filter("");
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);

    }
    /**
     * Filters on every edit, using the whole field text as it reads after the change.
     */
    private class SearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            adapter.getFilter().filter(mSearchEt.getText().toString());
        }
    }
    /**
     * Reads contact maps from the database for the current contacts document. A null document id
     * shows a toast, and the query still runs with that null.
     */
    public void loadContacts() {
        String contactDocId;

        contactDocId = AppController.getInstance().getContactsDocId();
        if(contactDocId==null)
        {
            Toast.makeText(this, getResources().getString(R.string.Nocontactstoshow)+ "...", Toast.LENGTH_SHORT).show();
        }
        List<Map<String, String>> contacts_list = AppController.getInstance().getDbController()
                .getContactsInfo(contactDocId);
        if (contacts_list != null)
        {
            // Passing through a HashSet drops maps equal in every key and value but leaves the
            // order undefined. For example, three rows where two are identical become two entries
            // in arbitrary order.
            Set<Map<String, String>> hs = new HashSet<>();
            hs.addAll(contacts_list);
            contacts_list.clear();
            contacts_list.addAll(hs);

            for (int i = 0; i < contacts_list.size(); i++) {
                Log.d("log45",""+i);
                ContactsSocketPojo contact = new ContactsSocketPojo();
                Map<String, String> contact_iThPosition = contacts_list.get(i);
                // The map keys contactUid, contactName, contactPicUrl and contactStatus fill the
                // matching pojo fields.
                contact.setUid(contact_iThPosition.get("contactUid"));
                contact.setFirstName(contact_iThPosition.get("contactName"));
                contact.setAvatarImageUrl(contact_iThPosition.get("contactPicUrl"));
                contact.setStatus(contact_iThPosition.get("contactStatus"));
                contactEntries.add(contact);
                int h;
                for(h=0;h<contactEntries.size();h++){
                    Log.d("Alex Contact",contactEntries.get(h).getAvatarImageUrl());
                }
                // loadContacts runs from onCreate on the main thread, so runOnUiThread runs the
                // refresh at once. The adapter is refreshed after each contact, not once at the
                // end.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        adapter.notifyDataSetChanged();

                    }
                });

            }
        }
    }


}
