package com.alvolor.boilerplate.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;

/**
 * Base fragment whose log calls are tagged with the concrete subclass name, so each screen logs
 * under its own tag.
 */
public abstract class FbbFragment extends Fragment implements FbbLogger {

    /**
     * Stays -1 until a pager assigns a page index, so -1 means the fragment is not hosted in a
     * pager.
     */
    protected int positionInViewPager = -1;
    protected boolean isInitialized;

    public FbbFragment() {
    }

    /**
     * Initialize variables here
     */
    protected abstract void initializeVariables();

    protected void initializeListViews() {
    }

    protected void initializeRecyclerViews() {
    }

    protected void initializeViewPagers() {
    }

    protected void initializeSpinners() {
    }

    protected void initializeTextViews() {
    }

    protected void initializeVideoViews() {
    }

    protected void initializeButtons() {
    }

    /**
     * Inflates the root view of the layout
     */
    protected abstract View inflateRootView(LayoutInflater inflater, ViewGroup container);

    /**
     * Initializes the layout
     */
    protected abstract void initialize();

    /**
     * Holds the view returned by inflateRootView; null until the view has been created.
     */
    protected View rootView;

    /**
     * Lets a host learn when a fragment's view is ready, together with the page position it was
     * created for.
     */
    public static interface FbbFragmentEvents {
        public void onCreateViewComplete(FbbFragment fbbFragmentView, int position);
    }

    /**
     * True both before attach and after detach, when getActivity() is null, so callers can skip UI
     * work at either end of the lifecycle.
     */
    protected boolean isActivityFinished() {
        return getActivity() == null || getActivity().isFinishing();
    }

    /**
     * will return the activity for current fragment
     */
    public FbbAppCompatActivity getFbbActivity() {
        // Throws ClassCastException if the host activity is not an FbbAppCompatActivity, and
        // returns null when the fragment is detached.
        return (FbbAppCompatActivity) getActivity();
    }

    /**
     * <b>The default implementation will do nothing.</b>
     * <p>
     * Override as needed.
     */
    public void onSelected() {

    }

    /**
     * <b>The default implementation will do nothing.</b>
     * <p>
     * Override as needed.
     */
    public void onUnselected() {

    }


    /**
     * <b>The default implementation will do nothing.</b>
     */
    public void onNearByBeforeFirst() {

    }

    /**
     * <b>The default implementation will do nothing.</b>
     */
    public void onNearByAfterFirst() {

    }

    /**
     * <b>The default implementation will do nothing.</b>
     */
    public void onNearByBefore() {

    }

    /**
     * <b>The default implementation will do nothing.</b>
     */
    public void onNearByAfter() {

    }

    @Override
    public void log(String params) {
        FbbUtils.log(this.getClass().getSimpleName(), params);
    }

    @Override
    public void logError(String params) {
        FbbUtils.logError(this.getClass().getSimpleName(), params);
    }

    @Override
    public void logWarning(String params) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), params);
    }

    /**
     * Returning false means the fragment did not consume the back press, so the host should handle
     * it.
     */
    public boolean handleBackPressed() {
        return false;
    }
}
