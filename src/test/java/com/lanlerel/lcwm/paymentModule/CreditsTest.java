package com.lanlerel.lcwm.paymentModule;

import android.support.design.widget.TabLayout;

import com.android.vending.billing.BillingService;
import com.android.volley.NetworkDispatcher;
import com.lanlerel.lcwm.ChatModule_Socket.ChatList;
import com.lanlerel.lcwm.ChatModule_Socket.MainActivity;
import com.lanlerel.lcwm.ChatModule_Socket.Tabs;
import com.lanlerel.lcwm.ChatModule_Socket.UsersList;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.lanlerel.lcwm.ChatModule_Socket.Tabs.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The credits tab of MainActivity for Nina, buying through the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

    @After
    public void storeAsShipped() {
        BillingService.setCashier(new BillingService.Cashier());
    }

    @Test
    public void buyCredits() throws Exception {
        TestSupport.loginAs("5550301", "Nina New", false);
        ChatList.mChatData.clear();
        UsersList.listtype_waitforchat = false;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity act = main.get();
        ((TabLayout) act.findViewById(R.id.tab_layout)).getTabAt(3).select();
        final Credits credits = Tabs.tab(act, Credits.class);
        TestSupport.waitUntil(() -> rows(credits, R.id.TVcreditBalance).size() == 4);
        final String before = rows(credits, R.id.TVcreditBalance).get(0);
        assertEquals(asList("Starter", "Chatter", "Friend"), rows(credits, R.id.TV_planName).subList(1, 4));

        // The store answers unpaid: nothing is added and the user is told.
        Tabs.list(credits).getChildAt(1).findViewById(R.id.BtBuy).performClick();
        TestSupport.waitUntil(() -> act.getString(R.string.inapp_notpaid).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, rows(credits, R.id.TVcreditBalance).get(0));

        // Paid (only a test can make the store take money): the server adds Starter's 10 credits,
        // and no more, so the unpaid try added none.
        BillingService.setCashier(new BillingService.Cashier() {
            @Override
            public boolean pay(String sku) {
                return true;
            }
        });
        Tabs.list(credits).getChildAt(1).findViewById(R.id.BtBuy).performClick();
        TestSupport.waitUntil(() -> ("" + (Long.parseLong(before) + 10)).equals(rows(credits, R.id.TVcreditBalance).get(0)));
        assertEquals(act.getString(R.string.inapp_done), ShadowToast.getTextOfLatestToast());

        // Each return asks for the plans again and leaves no request threads behind.
        final long threads = dispatchers();
        main.pause().resume();
        TestSupport.waitUntil(() -> dispatchers() <= threads);
    }

    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
