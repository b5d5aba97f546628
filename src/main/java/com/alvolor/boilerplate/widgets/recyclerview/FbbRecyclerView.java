/*
 * Adds nothing to RecyclerView: both constructors only pass their arguments up, so it is inflated
 * and behaves exactly like RecyclerView.
 */
package com.alvolor.boilerplate.widgets.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView used across the app's lists.
 */
public class FbbRecyclerView extends RecyclerView {

    public FbbRecyclerView(Context context) {
        super(context);
    }

    public FbbRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
