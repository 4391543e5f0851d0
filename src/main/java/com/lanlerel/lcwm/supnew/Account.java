/*
 * Shows the account settings screen as a plain list of five fixed labels, one per row, with the
 * action bar's up arrow turned on when the screen has an action bar.
 */
package com.lanlerel.lcwm.supnew;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanlerel.lcwm.R;

public class Account extends Activity {
    private ListView lv_Settings;
    private String values[] = {"Privacy", "Payment info", "Change number",
            "Delete my account", "Network usage"};


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        setTitle("Account");

        // getActionBar() returns null when the theme has no action bar, so catching the exception
        // lets the list still be built.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        lv_Settings = (ListView) findViewById(R.id.accountListView);


        // Each string in values becomes one row of the list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, values);
        lv_Settings.setAdapter(adapter);
    }


}
