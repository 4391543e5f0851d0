/*
 * Holds the views of a department header row, found by id once at creation. UsersAdapter writes
 * the department name into TV_dept_name; the fields have package access, so only classes in this
 * package can reach them.
 */
package com.lanlerel.lcwm.paymentModule;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

public class ViewHolderAgentsHeader extends RecyclerView.ViewHolder {
   TextView TV_dept_name;
   LinearLayout LL_deptUsers;

    public ViewHolderAgentsHeader(View view) {
        super(view);
        TV_dept_name=(TextView) view.findViewById(R.id.TV_dept_name);
        LL_deptUsers=(LinearLayout) view.findViewById(R.id.LL_deptUsers);

    }
}
