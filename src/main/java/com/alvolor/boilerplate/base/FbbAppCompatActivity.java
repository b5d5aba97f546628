/*
 * Base activity for the app's screens, offering a single managed progress dialog, logging tagged
 * with the concrete subclass name, theme setup at creation, and a set of initialize hooks for
 * subclasses to fill in. Both progress-dialog show methods first dismiss whatever dialog the
 * progressDialog field holds, and the update and dismiss methods act on that same field, so the
 * four methods share one dialog slot. Two static helpers read a static sharedInstance field to
 * report whether an activity is available and to post work to its UI thread. Nothing in this class
 * calls the initialize hooks, so each subclass decides when to run them.
 */
package com.alvolor.boilerplate.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.ThemeSwitcher;

public abstract class FbbAppCompatActivity extends AppCompatActivity implements FbbFragment.FbbFragmentEvents {


    /**
     * Static handle read by isRunning and runOnUiThreadV2; both helpers act only while it holds a
     * non-null activity.
     */
    private static FbbAppCompatActivity sharedInstance;
    /**
     * The one dialog shared by the show, update and dismiss methods; dismissProgressDialog sets it
     * back to null.
     */
    public ProgressDialog progressDialog;
    protected boolean isInitialized = false;

    public static boolean isRunning() {
        return sharedInstance != null;
    }

    /**
     * To avoid exception if activity is not running
     */
    public static boolean runOnUiThreadV2(Runnable runnable) {

        // The runnable is posted only to an instance that exists and is not finishing; a false
        // return tells the caller the runnable was dropped, not queued.
        if (sharedInstance != null && !sharedInstance.isFinishing()) {
            sharedInstance.runOnUiThread(runnable);
            return true;
        } else {
            return false;
        }
    }

    public void showProgressDialog(String title, String content) {

        // Clears the previous dialog first so it is not left on screen with no reference to
        // dismiss it later.
        dismissProgressDialog();

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(content);
        progressDialog.setIndeterminate(true);
        // Back presses and outside taps cannot close it, so the caller must end it through
        // dismissProgressDialog.
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    public void showIncrementableProgressDialog(String title, String content) {

        dismissProgressDialog();

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(content);
        // The bar runs from 0 to 100 and starts at 10, so it shows some fill before the first
        // update call.
        progressDialog.setMax(100);
        progressDialog.setProgress(10);

        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    public boolean updateProgressDialogContent(String title, String content, int progress) {


        // Returns false and changes nothing when no dialog is showing. For example, (null, "", 55)
        // keeps the current title and message and moves the bar to 55.
        if (progressDialog != null && progressDialog.isShowing()) {

            if (!TextUtils.isEmpty(title)) {
                progressDialog.setTitle(title);
            }
            if (!TextUtils.isEmpty(content)) {
                progressDialog.setMessage(content);
            }

            progressDialog.setProgress(progress);

            progressDialog.show();

            return true;
        } else {
            return false;
        }
    }

    public void dismissProgressDialog() {

        // Can be called when there is no dialog; the field is cleared either way, so later update
        // calls return false.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    /**
     * Abstract hooks that every subclass must implement; nothing in this class invokes them.
     */
    protected abstract void initializeVariables();

    protected abstract void initialize();

    /**
     * Optional hooks with empty defaults; a subclass overrides only the ones it needs.
     */
    protected void initializeListViews() {
    }

    protected void initializeRecyclerViews() {
    }

    protected void initializeSpinners() {
    }

    protected void initializeTextViews() {
    }

    protected void initializeVideoViews() {
    }

    protected void initializeButtons() {
    }

    protected void initializeToolbar() {
    }

    protected void initializeViewPagers() {
    }

    protected void initializeActionBar() {
    }

    protected void initializeFragments() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // Runs after super.onCreate, so a subclass that calls super first gets the theme before it
        // inflates its own layout.
        ThemeSwitcher.onActivityCreateSetTheme(FbbAppCompatActivity.this);
    }

    public void log(String message) {
        // The tag is the runtime subclass's simple name, so each screen's lines can be told apart.
        FbbUtils.log(getClass().getSimpleName(), message);
    }

    public void logError(String message) {
        FbbUtils.logError(getClass().getSimpleName(), message);
    }

    public void logWarning(String message) {
        FbbUtils.logWarning(getClass().getSimpleName(), message);
    }

    /**
     * Being static, this method is hidden rather than overridden; calling it on this class always
     * yields null.
     */
    protected static Intent getIntentToStart(Context context) {
        return null;
    }

    /**
     * Default no-op for fragment view-creation callbacks; subclasses override it to react.
     */
    @Override
    public void onCreateViewComplete(FbbFragment fragment, int screenPosition) {

    }
}
