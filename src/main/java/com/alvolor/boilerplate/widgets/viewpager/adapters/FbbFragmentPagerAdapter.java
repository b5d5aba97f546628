/*
 * Caches FbbFragment instances by page position and forwards page-state callbacks to them.
 * FbbViewPager calls the notify methods when a page is selected. The array is sized from
 * getCount() on first use and dropped by notifyDataSetChanged, so it is rebuilt at the new count.
 */
package com.alvolor.boilerplate.widgets.viewpager.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.widgets.viewpager.FbbViewPager;

public abstract class FbbFragmentPagerAdapter extends FragmentPagerAdapter {
	FbbViewPager viewPager;

	/**
	 * Null until the first cache access. Slots stay null until putFragmentToCache fills them, and
	 * the notify methods skip null slots.
	 */
	protected FbbFragment[] fragments = null;

	public FbbFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public void notifyDataSetChanged() {
		fragments = null;
		super.notifyDataSetChanged();
	}

	public void notifyFragmentSelected(int position) {
		FbbFragment fragment = getFragmentFromCache(position);
		if (fragment != null) {
			fragment.onSelected();
		}
	}

	public void notifyFragmentNearByBefore(int position) {
		FbbFragment fragment = getFragmentFromCache(position);
		if (fragment != null) {
			fragment.onNearByBefore();
		}
	}

	public void notifyFragmentNearByBeforeFirst(int position) {
		FbbFragment fragment = getFragmentFromCache(position);
		if (fragment != null) {
			fragment.onNearByBeforeFirst();
		}
	}

	public void notifyFragmentNearByAfter(int position) {
		FbbFragment fragment = getFragmentFromCache(position);
		if (fragment != null) {
			fragment.onNearByAfter();
		}
	}

	public void notifyFragmentNearByAfterFirst(int position) {
		FbbFragment fragment = getFragmentFromCache(position);
		if (fragment != null) {
			fragment.onNearByAfterFirst();
		}
	}

	public void notifyFragmentUnselected(int position) {
		FbbFragment fragment = getFragmentFromCache(position);
		if (fragment != null) {
			fragment.onUnselected();
		}
	}

	public void setViewPager(FbbViewPager viewPager) {
		this.viewPager = viewPager;
	}

	/**
	 * Returns null for a negative position, a position at or past the array length, or an unfilled
	 * slot. Callers can therefore pass positions like position - 2 without checking them.
	 */
	public FbbFragment getFragmentFromCache(int position) {

		if (fragments == null) {
			fragments = new FbbFragment[getCount()];
		}
		if (position >= fragments.length || position < 0) {
			return null;
		}
		return fragments[position];
	}

	/**
	 * Position must lie from 0 to one below the array length, or the store throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void putFragmentToCache(int position, FbbFragment fragment) {
		if (fragments == null) {
			fragments = new FbbFragment[getCount()];
		}
		fragments[position] = fragment;
	}
}
