package com.alvolor.boilerplate.widgets.zoomablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * FrameLayout that zooms its first child with a two finger pinch (the fingers also pan it) and
 * pans the zoomed child with one finger on an empty area. Single finger touches on the child's
 * views go to those views as usual.
 */
public class ZoomLayout extends FrameLayout {

    /**
     * A scale of 1 is unzoomed. The child never shrinks below its bounds and never grows past four
     * times its size.
     */
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;

    private float scale = 1.0f;
    private boolean isPinching = false;
    private boolean hasMovedInGesture = false;
    private float startSpan, startScale, contentFocusX, contentFocusY;
    private float lastX, lastY;
    private final int touchSlop;

    private View.OnClickListener onMotionEventUpListener;

    public ZoomLayout(Context context) {
        this(context, null);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Called with this layout when a touch that no child took ends without pinch or pan, i.e. a tap
     * on an empty area.
     */
    public void setOnMotionEventUpListener(View.OnClickListener onMotionEventUpListener) {
        this.onMotionEventUpListener = onMotionEventUpListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A second finger takes the gesture away from the children
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2 && getChildCount() > 0) {
            startPinch(ev);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        // Without a child the layout behaves as a plain FrameLayout.
        if (child == null) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isPinching = false;
                hasMovedInGesture = false;
                lastX = ev.getX();
                lastY = ev.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (ev.getPointerCount() == 2) {
                    startPinch(ev);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (isPinching && ev.getPointerCount() >= 2) {
                    float span = getSpan(ev);
                    // A zero start span, from two fingers landing on one point, leaves the scale
                    // unchanged.
                    if (startSpan > 0) {
                        scale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, startScale * span / startSpan));
                    }
                    // Keep the content point that was under the fingers under them
                    float focusX = (ev.getX(0) + ev.getX(1)) / 2, focusY = (ev.getY(0) + ev.getY(1)) / 2;
                    // With the pivot at 0, content point p lands at left + translation + p ×
                    // scale. For example, focus 200, left 0, contentFocus 50 and scale 2 give a
                    // translation of 100.
                    applyTransform(child, focusX - child.getLeft() - contentFocusX * scale,
                            focusY - child.getTop() - contentFocusY * scale);
                } else if (!isPinching) {
                    float dx = ev.getX() - lastX, dy = ev.getY() - lastY;
                    // Panning starts only past the touch slop. After that every move pans, and the
                    // gesture's ACTION_UP no longer counts as a tap.
                    if (hasMovedInGesture || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        hasMovedInGesture = true;
                        // At scale 1 the clamp allows only 0, so panning there would do nothing.
                        if (scale > MIN_ZOOM) {
                            applyTransform(child, child.getTranslationX() + dx, child.getTranslationY() + dy);
                        }
                        lastX = ev.getX();
                        lastY = ev.getY();
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // During ACTION_POINTER_UP the pointer count still includes the finger being
                // lifted.
                if (isPinching && ev.getPointerCount() - 1 < 2) {
                    // Continue panning with the finger left on the screen
                    isPinching = false;
                    int remainingIndex = ev.getActionIndex() == 0 ? 1 : 0;
                    lastX = ev.getX(remainingIndex);
                    lastY = ev.getY(remainingIndex);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!hasMovedInGesture && onMotionEventUpListener != null) {
                    onMotionEventUpListener.onClick(this);
                }
                isPinching = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                isPinching = false;
                break;
        }
        return true;
    }

    private void startPinch(MotionEvent ev) {
        View child = getChildAt(0);
        isPinching = true;
        // A pinch marks the gesture as moved, so its ACTION_UP is not taken as a tap.
        hasMovedInGesture = true;
        startSpan = getSpan(ev);
        startScale = scale;
        float focusX = (ev.getX(0) + ev.getX(1)) / 2, focusY = (ev.getY(0) + ev.getY(1)) / 2;
        // Point of the unscaled child that is under the fingers
        contentFocusX = (focusX - child.getLeft() - child.getTranslationX()) / scale;
        contentFocusY = (focusY - child.getTop() - child.getTranslationY()) / scale;
    }

    private static float getSpan(MotionEvent ev) {
        float dx = ev.getX(0) - ev.getX(1), dy = ev.getY(0) - ev.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Scales the child about its top left corner and keeps it covering its own bounds.
     */
    private void applyTransform(View child, float translationX, float translationY) {
        // A child 500 px wide at scale 2 may move up to -500, so its right edge stays at its
        // bounds' right edge. The upper clamp of 0 keeps the left edge, and at scale 1 both limits
        // are 0.
        float minTranslationX = child.getWidth() * (1 - scale), minTranslationY = child.getHeight() * (1 - scale);
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        child.setTranslationX(Math.max(minTranslationX, Math.min(0, translationX)));
        child.setTranslationY(Math.max(minTranslationY, Math.min(0, translationY)));
    }
}
