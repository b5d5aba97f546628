/*
 * Abstract Dialog base giving subclasses a rootView field, abstract hooks for inflating that view
 * and setting up state, an optional button hook, and logging tagged with the subclass name.
 * Nothing here calls the hooks or assigns rootView, so a subclass must do both itself.
 */
package com.alvolor.boilerplate.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.alvolor.boilerplate.utils.FbbUtils;

public abstract class FbbDialog extends Dialog {
    protected View rootView;

    public FbbDialog(Context context) {
        super(context);
    }

    public FbbDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Protected, so only subclasses can create a dialog with a cancel flag and a cancel listener.
     */
    protected FbbDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected abstract View inflateRootView();

    protected abstract void initializeVariables();

    protected abstract void initialize();

    protected void initializeButtons() {
    }

    public void log(String message) {
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }

    public void logError(String message) {
        FbbUtils.logError(this.getClass().getSimpleName(), message);
    }

    public void logWarning(String message) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), message);
    }
}
