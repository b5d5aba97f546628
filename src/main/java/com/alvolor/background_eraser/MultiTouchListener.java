package com.alvolor.background_eraser;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the touched view be dragged with one finger and pinch-zoomed with two.
 */
public class MultiTouchListener implements View.OnTouchListener {
    public float minimumScale = 0.5f;
    public float maximumScale = 8.0f;
    private final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(new ScaleGestureListener());
    private float previousX, previousY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Fed first, so isInProgress below already reflects this event.
        scaleGestureDetector.onTouchEvent(view, event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                previousX = event.getX();
                previousY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The view moves with the finger, so the finger stays at the same view coordinates
                // and the previous point need not be updated.
                if (event.getPointerCount() == 1 && !scaleGestureDetector.isInProgress()) {
                    float[] delta = {event.getX() - previousX, event.getY() - previousY};
                    // Delta is in view coordinates; the view matrix turns it into parent
                    // coordinates, e.g. at zoom 2 a 10 px move becomes 20 px.
                    view.getMatrix().mapVectors(delta);
                    view.setTranslationX(view.getTranslationX() + delta[0]);
                    view.setTranslationY(view.getTranslationY() + delta[1]);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the view becomes the drag finger.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                previousX = event.getX(index);
                previousY = event.getY(index);
                break;
        }
        return true;
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(View view, ScaleGestureDetector detector) {
            // Clamped, e.g. at 8 a factor of 1.1 leaves the scale at 8.
            float scale = Math.max(minimumScale, Math.min(maximumScale, view.getScaleX() * detector.getScaleFactor()));
            view.setScaleX(scale);
            view.setScaleY(scale);
            // The touch points are in view coordinates, which shrink as the view grows, so the
            // factor is kept relative to the start of the pinch.
            return false;
        }
    }
}
