package com.lanlerel.lcwm.paymentModule;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.TestSupport;
import com.lanlerel.lcwm.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CreditTransactionsTest {

    /** What the billing and the call screen tell the server, done here to have one of each. */
    private static void post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** The text of one view of the newest row of a page, bound as the page binds it. */
    private static String newest(Fragment page, int viewId) {
        RecyclerView rv = (RecyclerView) page.getView().findViewById(R.id.rv);
        RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(vh, 0);
        return ((TextView) vh.itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void bothPagesListTheUsersTransactionsNewestFirst() throws Exception {
        TestSupport.loginAs("5550201", "Ulla User", false);
        // Plan p1 brings 10 credits; 5 minutes of audio call at 2 credits a minute spend them again.
        post(Common.Buyplan, "msisdn=5550201&planId=p1");
        post(Common.chargeForCall, "msisdn=5550201&agent=5550101&duration=300&video=0");

        CreditTransactions screen = Robolectric.setupActivity(CreditTransactions.class);
        final Fragment in = screen.getSupportFragmentManager().getFragments().get(0);
        final Fragment out = screen.getSupportFragmentManager().getFragments().get(1);
        TestSupport.waitUntil(() -> ((Credit_In_Frag) in).mTxnData.size() > 0 && ((Credit_Out_Frag) out).mTxnData.size() > 0);

        assertEquals("Starter", newest(in, R.id.TV_txnPlanName));
        assertEquals("10", newest(in, R.id.TV_txnCredits));
        assertEquals("0.99\u20ac", newest(in, R.id.TV_txnPlanCost));
        assertEquals("audioCall", newest(out, R.id.TV_txnPlanId));
        assertEquals("10", newest(out, R.id.TV_txnPlanCost));
    }
}
