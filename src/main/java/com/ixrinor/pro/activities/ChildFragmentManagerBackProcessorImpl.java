/*
 * Keeps an ordered list of fragment managers and sends back presses to them, newest first.
 * onBackPressed pops the back stack of the most recently registered manager that has an entry to
 * pop, and reports whether any did.
 */
package com.ixrinor.pro.activities;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.ListIterator;

public class ChildFragmentManagerBackProcessorImpl implements BackKeyProcessor {
	private ArrayList<FragmentManager> mFragmentManagers = new ArrayList<FragmentManager>();

	@Override
	public void registerFragmentManagerForBackKey(FragmentManager fm) {
		mFragmentManagers.add(fm);
	}

	@Override
	public void unregisterFragmentManagerForBackKey(FragmentManager fm) {
		// Removes only the first occurrence, so a manager registered twice needs two unregister
		// calls.
		mFragmentManagers.remove(fm);
	}

	public boolean onBackPressed() {
		// Walks from the end of the list: with [A, B] registered and B's stack empty, A's stack is
		// popped and true is returned.
		for (ListIterator<FragmentManager> iter = mFragmentManagers.listIterator(mFragmentManagers.size()); iter.hasPrevious();) {
			final FragmentManager fm = iter.previous();
			if (fm.popBackStackImmediate()) {
				return true;
			}
		}
		return false;
	}
}
