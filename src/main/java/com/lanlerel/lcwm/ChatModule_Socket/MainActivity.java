/*
 * Builds the main screen's tabs from a string array chosen by the agent flag in the session, and
 * links the tab bar and the pager so each follows the other. On resume it jumps to a tab when
 * either of two flags set elsewhere asks for it. The activity publishes itself in the static
 * instance field and takes the shared socket connection from AppController. Billing is set up only
 * for non-agents.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.Socket.Socket;
import com.lanlerel.lcwm.paymentModule.InAppBilling;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

/**
 * The tabbed main screen: agents, chats, live camera and credits for a user; chats alone for an
 * agent.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only when it still points at this activity, so an
     * older instance being destroyed does not wipe out a newer one.
     */
    public static AppCompatActivity instance;
    public Socket mSocket;
    public InAppBilling inapp;

    ViewPager viewPager;
    boolean agent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        mSocket = AppController.getInstance().getConnection();
        agent = SessionMgr.getInstance(this).getIsAgent();

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        String[] tabs = getResources().getStringArray(agent ? R.array.agent_tabs : R.array.user_tabs);
        for (String tab : tabs) {
            tabLayout.addTab(tabLayout.newTab().setText(tab));
        }
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The offscreen limit equals the tab count, which keeps every page alive, so switching
        // tabs does not rebuild its fragment.
        viewPager.setOffscreenPageLimit(tabs.length);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), tabs.length, agent));
        // The two listeners link both ways: swiping moves the tab indicator, and tapping a tab
        // moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        if (!agent) {
            inapp = new InAppBilling(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The jumps below use user tab positions, so agents skip them.
        if (agent) return;
        // Set by a call's low-balance dialog: show the credit plans.
        if (!Common.MainScreenCalled) {
            viewPager.setCurrentItem(3);
        }
        // Set by a type-400 push: show the users waiting for an answer.
        SharedPreferences prefs = getSharedPreferences("defaultPreferences", MODE_PRIVATE);
        if (prefs.getInt("move_to_userlist", 0) == 1) {
            // The flag is removed before switching, so the jump happens once per push and not on
            // every later resume.
            prefs.edit().remove("move_to_userlist").apply();
            UsersList.listtype_waitforchat = true;
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
