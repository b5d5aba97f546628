/*
 * Extends ViewPager with a switch that turns swiping off. It also hands horizontal drags over a
 * CommunityTemplatesWebView to that view, and tags log output with the runtime class name. When it
 * is given a FbbFragmentPagerAdapter, it links that adapter back to itself and adds a listener. On
 * each page selection, the listener sends selection, neighbour and unselection callbacks through
 * the adapter.
 */
package com.alvolor.boilerplate.widgets.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.viewpager.adapters.FbbFragmentPagerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.webview.CommunityTemplatesWebView;

public class FbbViewPager extends ViewPager implements FbbLogger
{
	/**
	 * Both touch handlers check this flag. When it is false they ignore touches, so pages change
	 * only from code. initialize() sets it to true, and both constructors call initialize().
	 */
	protected boolean isSwipeEnabled;


	public FbbViewPager(Context context)
	{
		super(context);
		initialize();
	}


	public FbbViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}


	@Override
	public void setAdapter(PagerAdapter adapter)
	{
		super.setAdapter(adapter);
		// Only this adapter type gets the back link and the selection listener. Each call with one
		// adds a further listener.
		if (adapter instanceof FbbFragmentPagerAdapter)
		{
			final FbbFragmentPagerAdapter fbbFragmentPagerAdapter = (FbbFragmentPagerAdapter) adapter;
			fbbFragmentPagerAdapter.setViewPager(this);
			OnPageChangeListener pageChangeListener = new OnPageChangeListener()
			{
				// Last position this listener saw selected. The starting value -1 means nothing
				// has been selected yet, so the first selection sends no unselection.
				int currentItem = -1;


				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}


				@Override
				public void onPageSelected(int position)
				{

					// The adapter is read when the callback runs, so callbacks go to whichever
					// adapter is current, or nowhere if it is not a FbbFragmentPagerAdapter.
					if (getAdapter() instanceof FbbFragmentPagerAdapter)
					{
						final FbbFragmentPagerAdapter fragmentPagerAdapterChild = (FbbFragmentPagerAdapter) getAdapter();
						// Selecting 3 notifies 1 and 2 as before, 3 as selected, and 4 and 5 as
						// after. Positions outside the range, such as -1 when position 1 is
						// selected, get null from the cache and are skipped.
						fragmentPagerAdapterChild.notifyFragmentNearByBeforeFirst(position - 2);
						fragmentPagerAdapterChild.notifyFragmentNearByBefore(position - 1);
						fragmentPagerAdapterChild.notifyFragmentSelected(position);
						fragmentPagerAdapterChild.notifyFragmentNearByAfter(position + 1);
						fragmentPagerAdapterChild.notifyFragmentNearByAfterFirst(position + 2);
						// Moving from 3 to 4 calls notifyFragmentUnselected(3). Selecting the same
						// position again sends no unselection.
						if (currentItem != -1 && position != currentItem)
						{
							fragmentPagerAdapterChild.notifyFragmentUnselected(currentItem);
						}
						currentItem = position;

					}

				}


				@Override
				public void onPageScrollStateChanged(int state)
				{
				}
			};
			this.addOnPageChangeListener(pageChangeListener);
		}
	}


	public void initialize()
	{
		isSwipeEnabled = true;
	}


	public void setSwipeEnabled(boolean enabled)
	{
		isSwipeEnabled = enabled;
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Returning false before the base class runs means the pager never claims a drag while
		// swiping is off.
		if (!isSwipeEnabled)
		{
			return false;
		}
		// An IllegalArgumentException from the base handling is printed and treated as no
		// interception, which leaves the event with the children.
		try
		{
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!isSwipeEnabled)
		{
			return false;
		}
		return super.onTouchEvent(ev);
	}


	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		// Reporting this web view as scrollable makes the pager leave horizontal drags over it to
		// the view instead of paging.
		if (v instanceof CommunityTemplatesWebView)
		{
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}


	@Override
	public void log(String message)
	{
		FbbUtils.log(getClass().getSimpleName(), message);
	}


	@Override
	public void logError(String message)
	{
		FbbUtils.logError(getClass().getSimpleName(), message);
	}


	@Override
	public void logWarning(String message)
	{
		FbbUtils.logWarning(getClass().getSimpleName(), message);
	}

}
