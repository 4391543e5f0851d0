package com.lanlerel.lcwm.ChatModule_Socket;

import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanlerel.lcwm.R;

import java.util.ArrayList;
import java.util.List;

/** What the tests of MainActivity's tabs look at and touch. */
public class Tabs {

    public static <T> T tab(MainActivity act, Class<T> c) {
        for (Fragment f : act.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    public static RecyclerView list(Fragment tab) {
        RecyclerView rv = (RecyclerView) tab.getView().findViewById(R.id.rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    /** The text of view id in each row of the tab's list. */
    public static List<String> rows(Fragment tab, int id) {
        RecyclerView rv = list(tab);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = (TextView) rv.getChildAt(i).findViewById(id);
            texts.add(t == null ? null : t.getText().toString());
        }
        return texts;
    }

    /** A finger tap on row i, as RecyclerItemClickListener sees it. */
    static void tap(Fragment tab, int i) {
        RecyclerView rv = list(tab);
        View row = rv.getChildAt(i);
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, row.getTop() + 5, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, row.getTop() + 5, 0));
    }

    /** The search box the tab puts in the options menu. */
    static SearchView search(MainActivity act, Fragment tab) {
        MenuBuilder menu = new MenuBuilder(act);
        tab.onCreateOptionsMenu(menu, act.getMenuInflater());
        return (SearchView) menu.findItem(R.id.chatsc_searchIcon).getActionView();
    }
}
