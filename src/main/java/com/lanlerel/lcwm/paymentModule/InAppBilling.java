/*
 * Wraps the store billing service for credit plans. QueryItems asks the store which of the given
 * plans' SKUs are on sale and keeps those in onSale. Purchase refuses any SKU that is not in that
 * map and otherwise starts the store purchase, with this object as listener. When
 * onPurchaseFinished gets a paid result, buyPlan posts the plan to the server, and on success
 * every Credits fragment in the activity reloads. Any failure is shown as a long toast.
 */
package com.lanlerel.lcwm.paymentModule;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlerel.lcwm.ChatModule_Socket.AppController;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.Common;
import com.lanlerel.lcwm.utils.SessionMgr;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Buys credit plans through the app store's billing service. QueryItems asks the store which of
 * the plans' SKUs are on sale; Purchase buys one. A paid purchase is reported to the server
 * (Common.Buyplan) and the credits list is reloaded, so the balance shown goes up; an unpaid one
 * adds nothing and the user is told.
 */
public class InAppBilling implements BillingService.PurchaseListener {
    protected static final String TAG = InAppBilling.class.getSimpleName();
    private AppCompatActivity act;
    private BillingService store;
    /**
     * The plans the store has on sale, by SKU.
     */
    private Map<String, Plans> onSale = new HashMap<String, Plans>();

    public InAppBilling(AppCompatActivity act) {
        this.act = act;
        // The store connection is opened once, when this object is built, and is used for both the
        // query and the purchases.
        store = BillingService.connect(act);
    }

    /**
     * Credits passes its own list (plans only; it adds the balance row right after): the plans
     * are copied now.
     */
    public void QueryItems(ArrayList<Plans> plans) {
        // Plans are indexed by SKU. If two plans share a SKU, the later one in the list wins.
        final Map<String, Plans> bySku = new HashMap<String, Plans>();
        for (Plans p : plans)
            bySku.put(p.getSKU(), p);
        store.querySkus(new ArrayList<String>(bySku.keySet()), new BillingService.QueryListener() {
            @Override
            public void onSkusAvailable(List<String> skus) {
                // onSale is refilled only when the store answers. Until then, Purchase rejects
                // every SKU as unavailable.
                onSale.clear();
                for (String sku : skus) {
                    // SKUs the store reports but the list did not ask for are ignored.
                    if (bySku.containsKey(sku))
                        onSale.put(sku, bySku.get(sku));
                }
            }
        });
    }

    public void Purchase(String sku) {
        if (!onSale.containsKey(sku)) {
            tell(act.getString(R.string.inapp_unavailable));
            return;
        }
        // The store reports back through onPurchaseFinished on this object.
        store.purchase(act, sku, this);
    }

    @Override
    public void onPurchaseFinished(int result, String sku) {
        Log.d(TAG, "purchase " + sku + " result " + result);
        if (result != BillingService.RESULT_OK) {
            tell(act.getString(R.string.inapp_notpaid));
            return;
        }
        // The plan is looked up from the on-sale map, so the server is told its id and SKU from
        // the queried list.
        buyPlan(onSale.get(sku));
    }

    private void buyPlan(final Plans plan) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Common.Buyplan, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);
                try {
                    JSONObject obj = new JSONObject(response);
                    // errNum "0" means the server accepted the purchase. Any other value has its
                    // message shown to the user.
                    if (obj.getString("errNum").equals("0")) {
                        tell(act.getString(R.string.inapp_done));
                        // Only Credits fragments attached to this activity's support fragment
                        // manager are asked to reload.
                        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
                            if (f instanceof Credits)
                                ((Credits) f).requestCredits();
                        }
                    } else {
                        tell(obj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    tell(act.getString(R.string.inapp_failed));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error " + error);
                tell(act.getString(R.string.inapp_failed));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // These are sent as the form body of the POST: the user's number, the plan id and
                // its SKU.
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", SessionMgr.getInstance(act).getPhoneNumberOfCurrentUser());
                params.put("planId", plan.get_id());
                params.put("sku", plan.getSKU());
                return params;
            }
        };
        // A 20 second timeout with no retries, so the POST that reports a payment is sent only
        // once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        AppController.getInstance().addToRequestQueue(strReq, "buyPlanApiRequest");
    }

    private void tell(String text) {
        Toast.makeText(act, text, Toast.LENGTH_LONG).show();
    }
}
