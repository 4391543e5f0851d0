/*
 * Builds the settings rows and a parallel list of target screens in onCreate, then maps a clicked
 * position to its screen. Only the name row is started for a result. A name it returns goes
 * through Common.TestName and, if accepted, to ProfileInfo.saveName with the current phone number
 * and no follow-up action. Forward starts and the back press use opposite slide animations.
 */
package com.lanlerel.lcwm.supnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanlerel.lcwm.ChatModule_Socket.SettingContact;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.paymentModule.CreditTransactions;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;


import java.util.ArrayList;
import java.util.List;

/**
 * The settings list. Each row opens one screen; the name row opens EnterURName and saves the name
 * it returns. Statistics is listed for agents only.
 */
public class Settings extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Checked in onActivityResult, so results with any other request code are ignored.
     */
    private static final int REQUEST_NAME = 1;

    ListView lv_Settings;
    /**
     * Parallel to the rows: the screen each row opens.
     */
    List<Class<?>> targets = new ArrayList<Class<?>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle(R.string.menu_settings);

        // getActionBar returns null when the theme has no action bar; the catch lets the screen
        // open without the up arrow.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Each rows.add is paired with a targets.add in the same order, so row n opens targets[n];
        // adding a row without its target shifts every later click.
        List<String> rows = new ArrayList<String>();
        rows.add(getString(R.string.settings_account));
        targets.add(Account.class);
        rows.add(getString(R.string.Notifications));
        targets.add(NotificationsActivity.class);
        rows.add(getString(R.string.titlesettinfcontact));
        targets.add(SettingContact.class);
        rows.add(getString(R.string.menu_status));
        targets.add(Status.class);
        rows.add(getString(R.string.settings_name));
        targets.add(EnterURName.class);
        rows.add(getString(R.string.settings_transactions));
        targets.add(CreditTransactions.class);
        // Read once in onCreate, so a change of agent status shows only when this screen is
        // created again.
        if (SessionMgr.getInstance(this).getIsAgent()) {
            rows.add(getString(R.string.statistic));
            targets.add(Statistics.class);
        }

        lv_Settings = (ListView) findViewById(R.id.settingsListView);
        lv_Settings.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, rows));
        lv_Settings.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, targets.get(position));
        // Compared by class, so the check keeps working wherever the name row sits in the list.
        if (targets.get(position) == EnterURName.class) {
            // The stored name goes under "UserName", the same key ProfileInfo uses for its shown
            // name.
            i.putExtra("UserName", SessionMgr.getInstance(this).getnameOfCurrentUser());
            startActivityForResult(i, REQUEST_NAME);
        } else {
            startActivity(i);
        }
        // Applied after either kind of start; onBackPressed uses the reverse pair.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NAME && resultCode == RESULT_OK && data != null) {
            String name = data.getStringExtra("SetName");
            if (Common.TestName(this, name)) {
                // With done null, nothing follows the save; the session name changes only once the
                // server reports errNum 0.
                ProfileInfo.saveName(this, SessionMgr.getInstance(this).getPhoneNumberOfCurrentUser(), name, null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
