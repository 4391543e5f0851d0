/*
 * Holds the five text views of an incoming-credit transaction row: plan id, date, plan name,
 * credits and cost. All are looked up once when the holder is created and have package access, so
 * a binder in this package can fill them without searching the layout again.
 */
package com.lanlerel.lcwm.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

public class ViewHolderCreditIn extends RecyclerView.ViewHolder {
   TextView TV_txnPlanId;
    TextView TV_txnDate;
   TextView TV_txnPlanName;
    TextView TV_txnCredits;
   TextView TV_txnPlanCost;

    public ViewHolderCreditIn(View view) {
        super(view);
        TV_txnPlanId = (TextView) view.findViewById(R.id.TV_txnPlanId);
        TV_txnDate = (TextView) view.findViewById(R.id.TV_txnDate);
        TV_txnPlanName = (TextView) view.findViewById(R.id.TV_txnPlanName);
        TV_txnCredits = (TextView) view.findViewById(R.id.TV_txnCredits);
        TV_txnPlanCost = (TextView) view.findViewById(R.id.TV_txnPlanCost);
    }
}
