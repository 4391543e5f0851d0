/*
 * Supplies the two transaction tabs to a ViewPager: position 0 creates a Credit_In_Frag and
 * position 1 a Credit_Out_Frag, each time as a new instance. Being a state pager adapter, it may
 * destroy off-screen fragments and later call getItem again to recreate them. Any tab count above
 * 2 would make getItem return null for the extra positions.
 */
package com.lanlerel.lcwm.paymentModule;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class TxnPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public TxnPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                Credit_In_Frag tab3 = new Credit_In_Frag();
                return tab3;
            case 1:
                Credit_Out_Frag tab4 = new Credit_Out_Frag();
                return tab4;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Returns the count given to the constructor, not the two cases handled by getItem, so
        // callers must pass at most 2.
        return mNumOfTabs;
    }
}
