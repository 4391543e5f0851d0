/*
 * Holds the views of the balance header row, found by id once. CreditsAdapter writes the balance
 * string into TVcreditBalance and attaches a click listener to RL_creditsBalance; both fields have
 * package access.
 */
package com.lanlerel.lcwm.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

public class ViewHolderCreditHeader extends RecyclerView.ViewHolder {
   TextView TVcreditBalance;
   RelativeLayout RL_creditsBalance;

    public ViewHolderCreditHeader(View view) {
        super(view);

        TVcreditBalance = (TextView) view.findViewById(R.id.TVcreditBalance);
        RL_creditsBalance = (RelativeLayout) view.findViewById(R.id.RL_creditsBalance);

    }
}
