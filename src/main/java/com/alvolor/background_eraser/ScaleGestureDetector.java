/*
 * Tracks a two-finger pinch from the first two pointers and gives the listener the span and focus
 * between them; the span baseline is kept from the start of the pinch and moves on only when
 * onScale returns true.
 */
package com.alvolor.background_eraser;

import android.view.MotionEvent;
import android.view.View;

/**
 * A two-finger pinch detector that also reports the span vector between the fingers, for
 * rotation. As long as onScale returns false the scale factor stays relative to the previous
 * accepted state.
 */
public class ScaleGestureDetector {
    private final SimpleOnScaleGestureListener listener;
    private boolean isInProgress;
    private final Vector2D previousSpanVector = new Vector2D(0, 0);
    private final Vector2D currentSpanVector = new Vector2D(0, 0);
    private float focusX, focusY;

    public static class SimpleOnScaleGestureListener {
        public boolean onScaleBegin(View view, ScaleGestureDetector detector) {
            return true;
        }

        public boolean onScale(View view, ScaleGestureDetector detector) {
            return false;
        }
    }

    public ScaleGestureDetector(SimpleOnScaleGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // The pinch ends when fewer than two pointers remain or any pointer lifts, even with a
        // third finger still down.
        if (event.getPointerCount() < 2 || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isInProgress = false;
            return true;
        }
        // The span points from pointer 0 to pointer 1.
        currentSpanVector.set(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
        focusX = (event.getX(0) + event.getX(1)) / 2;
        focusY = (event.getY(0) + event.getY(1)) / 2;
        if (!isInProgress) {
            // The first two-finger event sets the baseline, and onScaleBegin decides whether the
            // pinch counts as started.
            previousSpanVector.set(currentSpanVector);
            isInProgress = listener.onScaleBegin(view, this);
        } else if (action == MotionEvent.ACTION_MOVE && listener.onScale(view, this)) {
            previousSpanVector.set(currentSpanVector);
        }
        return true;
    }

    public boolean isInProgress() {
        return isInProgress;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public Vector2D getCurrentSpanVector() {
        return currentSpanVector;
    }

    public float getScaleFactor() {
        float previousSpan = previousSpanVector.length();
        // Fingers on the same spot at the start give a zero span, and the factor is then 1.
        return previousSpan > 0 ? currentSpanVector.length() / previousSpan : 1;
    }
}
