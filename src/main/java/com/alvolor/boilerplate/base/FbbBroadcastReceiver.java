/*
 * Abstract broadcast receiver base that only adds logging helpers tagged with the concrete
 * subclass's simple name; all receiving logic is left to subclasses.
 */
package com.alvolor.boilerplate.base;

import android.content.BroadcastReceiver;

import com.alvolor.boilerplate.utils.FbbUtils;

public abstract class FbbBroadcastReceiver extends BroadcastReceiver {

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
