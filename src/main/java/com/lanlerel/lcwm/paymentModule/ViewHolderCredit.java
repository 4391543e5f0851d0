/*
 * Holds the views of one plan card, found by id when the holder is created. CreditsAdapter fills
 * the plan name, the cost text in Plan_cost and the credits, and attaches the purchase click to
 * BtBuy; the remaining fields are looked up but not written there.
 */
package com.lanlerel.lcwm.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

public class ViewHolderCredit extends RecyclerView.ViewHolder {
    public TextView TV_planName;
    public TextView TV_planCredits, TV_planCost, TV_planDetails,Plan_cost;
    public Button BtBuy;

    public ViewHolderCredit(View view) {
        super(view);
        TV_planName = (TextView) view.findViewById(R.id.TV_planName);
        TV_planCredits = (TextView) view.findViewById(R.id.TV_planCredits);
        TV_planCost = (TextView) view.findViewById(R.id.TV_planCost);
        TV_planDetails = (TextView) view.findViewById(R.id.TV_planDetails);
        Plan_cost = (TextView) view.findViewById(R.id.Plan_cost);
        BtBuy = (Button) view.findViewById(R.id.BtBuy);
    }
}
