/*
 * FrameLayout that can be switched into a mode where its own onTouchEvent handles nothing, and no
 * call switches it back. Only onTouchEvent is overridden, so touches are still dispatched to
 * children, and events the children leave unhandled go up to the parent instead of being consumed
 * here.
 */
package com.alvolor.boilerplate.framelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alvolor.boilerplate.utils.FbbUtils;

public class AdvancedFrameLayout extends FrameLayout {

    boolean isNonTouchable = false;

    public AdvancedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AdvancedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdvancedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedFrameLayout(Context context) {
        super(context);
    }

    public void setAsNotTouchable() {
        isNonTouchable = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false reports the event as unhandled; once ACTION_DOWN is unhandled, the
        // framework sends this view no further events of that gesture.
        if (isNonTouchable)
            return false;
        return super.onTouchEvent(ev);
    }

    public void log(String params) {
        FbbUtils.log(this.getClass().getSimpleName(), params);
    }

}
