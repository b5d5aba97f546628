/*
 * Abstract RecyclerView holder base that requires subclasses to supply initializeVariables and
 * initialize, with initializeButtons as an optional no-op hook. Nothing here calls these hooks, so
 * a subclass must invoke them itself, for example from its constructor.
 */
package com.alvolor.boilerplate.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvolor.boilerplate.utils.FbbUtils;

public abstract class FbbViewHolder extends RecyclerView.ViewHolder {

    public FbbViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Initialize variables here
     */
    protected abstract void initializeVariables();

    protected void initializeButtons() {
    }

    /**
     * Initializes the layout
     */
    protected abstract void initialize();

    /**
     * The tag is the runtime subclass's simple name, so each concrete holder logs under its own
     * class name.
     */
    public void log(String params) {
        FbbUtils.log(this.getClass().getSimpleName(), params);
    }

    public void logError(String params) {
        FbbUtils.logError(this.getClass().getSimpleName(), params);
    }

    public void logWarning(String params) {
        FbbUtils.logWarning(this.getClass().getSimpleName(), params);
    }
}
