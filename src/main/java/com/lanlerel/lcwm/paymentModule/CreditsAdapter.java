/*
 * Binds the shared plan list to two row layouts: the balance header for rows whose itemType is
 * "0", and a plan card for every other row. Plan cards forward Buy clicks to the owning Credits
 * fragment with their adapter position, and that position indexes the same list the fragment
 * holds. The view type chosen in getItemViewType decides which ViewHolder onCreateViewHolder
 * builds, and onBindViewHolder then dispatches on that holder's class.
 */
package com.lanlerel.lcwm.paymentModule;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlerel.lcwm.R;

import java.util.ArrayList;

public class CreditsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;
    private ArrayList<Plans> mListData = new ArrayList<>();
    private Context mContext;
    private Credits fragment;
    private String mainBal;

    public CreditsAdapter(Context context, ArrayList<Plans> listData,Credits fragment,String mainBal) {
        // The list is kept by reference and not copied, so changes the fragment makes followed by
        // notifyDataSetChanged show up here.
        this.mListData = listData;
        this.mContext = context;
        this.fragment = fragment;
        this.mainBal=mainBal;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolderHeader;
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.credits_single_row, viewGroup, false);
            viewHolderHeader = new ViewHolderCredit(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.credits_header, viewGroup, false);
            viewHolderHeader = new ViewHolderCreditHeader(v);
        }
        else {
            // Only types 0 and 1 are produced by getItemViewType, so reaching this branch means
            // the two methods disagree.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
        return viewHolderHeader;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolderCredit) {
            ViewHolderCredit vh = (ViewHolderCredit) viewHolder;
            configureViewHolderCredit(vh, position);
        }
        else if (viewHolder instanceof ViewHolderCreditHeader) {
            ViewHolderCreditHeader vh = (ViewHolderCreditHeader) viewHolder;
            configureViewHolderCreditHeader(vh, position);
        }
    }

    /**
     * Fills a plan card; the cost text is the localized "Only" string, a space, the cost and a
     * euro sign, so a cost of "4.99" shows as "<Only> 4.99€".
     */
    private void configureViewHolderCredit(ViewHolderCredit vh, final int position) {
        final Plans credit = mListData.get(position);

        vh.TV_planName.setText(credit.getPlanName());
        vh.Plan_cost.setText(mContext.getResources().getString(R.string.Only) +" " +credit.getPlanCost() + "\u20ac");
        vh.TV_planCredits.setText(credit.getCredits());
        vh.BtBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured when the row is bound; the list is only changed
                // together with notifyDataSetChanged, which rebinds the rows, so the click
                // resolves to the plan that was displayed.
                fragment.openTransaction(position);
            }
        });

    }


    private void configureViewHolderCreditHeader(ViewHolderCreditHeader vh, int position) {
        final Plans header = mListData.get(position);

        vh.TVcreditBalance.setText(header.getBalance());

        vh.RL_creditsBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row needs a non-null itemType, since equals is called on it; "0" gives the header
        // and any other value gives a plan card.
        return mListData.get(position).getItemType().equals("0") ? TYPE_HEADER :  TYPE_ITEM;
    }
}
