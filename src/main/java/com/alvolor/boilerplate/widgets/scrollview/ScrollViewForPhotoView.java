package com.alvolor.boilerplate.widgets.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that can hold a PhotoView: the IllegalArgumentException a pinch on the PhotoView can
 * cause in onInterceptTouchEvent is swallowed, so the touch simply stays with the child.
 */
public class ScrollViewForPhotoView extends ScrollView {

    public ScrollViewForPhotoView(Context context) {
        super(context);
    }

    public ScrollViewForPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Returning false lets the child keep this event. The scroll view only misses
            // intercepting this one; later events are checked again.
            return false;
        }
    }
}
