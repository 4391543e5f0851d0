/*
 * Supplies the ViewPager fragments: user list, chat list, camera and credits for a regular user,
 * and only the chat list when agent is true.
 */
package com.lanlerel.lcwm.ChatModule_Socket;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lanlerel.lcwm.paymentModule.Credits;
import com.lanlerel.lcwm.supnew.OpenCam;

public class PagerAdapter extends FragmentStatePagerAdapter {
	boolean agent;
	/**
	 * The fragment made by the latest getItem call, which need not be the tab on screen.
	 */
	public Fragment fragment = null;

	// Count number of tabs
	int mNumOfTabs;

	/**
	 * NumOfTabs is returned by getCount. Positions beyond the four cases, or beyond the first in
	 * agent mode, make getItem return null.
	 */
	public PagerAdapter(FragmentManager fm, int NumOfTabs,boolean agent) {
		super(fm);
		this.agent=agent;
		this.mNumOfTabs = NumOfTabs;
	}

	@Override
	public Fragment getItem(int position) {

		if(!agent){
			switch (position) {

				case 0:
					fragment = new UsersList();

					return fragment;

				case 1:

					fragment = new ChatList();
					return fragment;
				case 2:
					fragment = new OpenCam();
					return fragment;
				case 3:
					fragment = new Credits();
					return fragment;
				default:
					return null;
			}
		}

		else{

			switch (position) {
				case 0:

					fragment = new ChatList();
					return fragment;
				default:
					return null;
			}


		}
	}

	@Override
	public int getCount() {
		return mNumOfTabs;
	}
}
