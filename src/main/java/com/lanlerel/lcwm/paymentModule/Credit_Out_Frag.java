package com.lanlerel.lcwm.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lanlerel.lcwm.ChatModule_Socket.Utilities;
import com.lanlerel.lcwm.R;
import com.lanlerel.lcwm.utils.Common;

import org.json.JSONObject;

/**
 * Second page of the credit transactions: the credits the user spent (getmyexpenses), newest
 * first: one row per paid message, sticker or call, with what it was and its cost in credits.
 */
public class Credit_Out_Frag extends Credit_In_Frag {

    @Override
    String url() {
        return Common.CreditOut;
    }

    @Override
    RecyclerView.ViewHolder createHolder(ViewGroup parent) {
        return new ViewHolderCreditOut(LayoutInflater.from(parent.getContext()).inflate(R.layout.txn_out_row, parent, false));
    }

    @Override
    void bind(RecyclerView.ViewHolder holder, JSONObject txn) {
        ViewHolderCreditOut vh = (ViewHolderCreditOut) holder;
        vh.TV_txnPlanId.setText(txn.optString("planId"));
        vh.TV_txnDate.setText(Utilities.formatDate(txn.optString("date")));
        vh.TV_txnPlanCost.setText(txn.optString("planCost"));
    }
}
