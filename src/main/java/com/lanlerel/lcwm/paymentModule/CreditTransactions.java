/*
 * Sets up a two-tab screen: a TabLayout with the in and out tabs above a ViewPager. Two listeners
 * keep the tabs and the pager in step in both directions.
 */
package com.lanlerel.lcwm.paymentModule;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.lanlerel.lcwm.R;

/**
 * The credit transactions screen: plans bought (Credit_In_Frag) and credits spent
 * (Credit_Out_Frag) on two tabs.
 */
public class CreditTransactions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_transactions);
        setTitle(R.string.settings_transactions);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.txn_in));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.txn_out));

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is given the tab count, which is two at this point, so it has to be built
        // after both tabs are added.
        viewPager.setAdapter(new TxnPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
        // Swiping the pager selects the matching tab, and tapping a tab (line below) moves the
        // pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }
}
