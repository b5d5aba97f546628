/*
 * Abstract DialogFragment base with root-view inflation and setup hooks, guards for the hosting
 * activity, selection callbacks for use inside a view pager, and logging through the FbbLogger
 * interface tagged with the subclass name. No hook is called here, so subclasses drive their own
 * setup order. It also declares a view-creation callback interface separate from the FbbFragment
 * one that FbbAppCompatActivity implements.
 */
package com.alvolor.boilerplate.base;

import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.utils.FbbLogger;
import com.alvolor.boilerplate.utils.FbbUtils;

public abstract class FbbDialogFragment extends DialogFragment implements FbbLogger {

    protected boolean isInitialized;

    protected View rootView;
    /**
     * -1 marks no pager position; nothing in this class assigns another value.
     */
    protected int positionInViewPager = -1;

    protected abstract View inflateRootView(LayoutInflater layoutInflater, ViewGroup viewPagerForGroup);

    protected abstract void initializeVariables();

    protected abstract void initialize();

    protected void initializeListViews() {
    }

    protected void initializeSpinners() {
    }

    protected void initializeTextViews() {
    }

    protected void initializeVideoViews() {
    }

    protected void initializeButtons() {
    }

    protected void initializeRecyclerViews() {
    }

    protected void initializeViewPagers() {
    }

    protected boolean isActivityFinished() {
        // True while detached (no activity) or while the activity is finishing, so callers can
        // skip UI work in both cases.
        return getActivity() == null || getActivity().isFinishing();
    }

    public FbbAppCompatActivity getFbbActivity() {
        // Unchecked cast: it throws ClassCastException when the host is not an
        // FbbAppCompatActivity, and returns null when detached.
        return (FbbAppCompatActivity) getActivity();
    }

    public void onSelected() {
    }

    public void onUnselected() {
    }

    @Override
    public void log(String message) {
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }

    @Override
    public void logError(String message) {
        FbbUtils.logError(this.getClass().getSimpleName(), message);
    }

    @Override
    public void logWarning(String message) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), message);
    }

    /**
     * A host implements this to learn when a fragment's view is ready and which screen position it
     * holds.
     */
    public interface FbbFragmentEvents {

        void onCreateViewComplete(FbbFragment fragment, int screenPosition);
    }
}
