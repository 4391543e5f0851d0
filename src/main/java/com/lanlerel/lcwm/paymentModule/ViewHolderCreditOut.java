/*
 * Holds the three text views of an outgoing-credit transaction row: plan id, date and cost. They
 * are looked up once when the holder is created and have package access, so the row is filled
 * without further lookups.
 */
package com.lanlerel.lcwm.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

public class ViewHolderCreditOut extends RecyclerView.ViewHolder {
   TextView TV_txnPlanId;
    TextView TV_txnDate;
   TextView TV_txnPlanCost;

    public ViewHolderCreditOut(View view) {
        super(view);
        TV_txnPlanId = (TextView) view.findViewById(R.id.TV_txnPlanId);
        TV_txnDate = (TextView) view.findViewById(R.id.TV_txnDate);
        TV_txnPlanCost = (TextView) view.findViewById(R.id.TV_txnPlanCost);
    }
}
