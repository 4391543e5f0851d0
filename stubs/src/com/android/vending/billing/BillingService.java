// Stand-in for the app store's billing service: answers every purchase unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's in-app billing service (Google Play billing on a device), which
 * cannot run here. SKU queries are answered from the SKUs the app asks for (every one is on
 * sale). A purchase goes to the store's payment step, the Cashier, which answers every purchase
 * unpaid. Nothing in the app can make it pay: only a test replaces the cashier (setCashier) with
 * one of its own that pays. Answers arrive later on the main thread, as the store's would.
 */
public class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_UNPAID = 1;

    public interface QueryListener {
        void onSkusAvailable(List<String> skus);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(int result, String sku);
    }

    /** The store's payment step. This one never takes money. */
    public static class Cashier {
        public boolean pay(String sku) {
            return false;
        }
    }

    private static Cashier cashier = new Cashier();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void setCashier(Cashier c) {
        cashier = c;
    }

    public static BillingService connect(Activity activity) {
        return new BillingService();
    }

    public void querySkus(List<String> skus, final QueryListener listener) {
        final List<String> answer = new ArrayList<String>(skus);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkusAvailable(answer);
            }
        });
    }

    public void purchase(Activity activity, final String sku, final PurchaseListener listener) {
        final boolean paid = cashier.pay(sku);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(paid ? RESULT_OK : RESULT_UNPAID, sku);
            }
        });
    }
}
