package com.alvolor.boilerplate.widgets.drawerlayout;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * DrawerLayout that can hold a PhotoView: a pinch on the PhotoView can make the drawer's
 * onInterceptTouchEvent throw IllegalArgumentException (pointer index out of range), which is
 * swallowed here so the touch simply stays with the child.
 */
public class DrawerLayoutForPhotoView extends DrawerLayout {

    public DrawerLayoutForPhotoView(Context context) {
        super(context);
    }

    public DrawerLayoutForPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Returning false leaves the event with the child, so the PhotoView keeps its pinch.
            // The drawer only skips intercepting this one event; later events are checked as
            // usual.
            return false;
        }
    }
}
