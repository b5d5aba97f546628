package com.alvolor.background_blur;

import android.graphics.RectF;

/**
 * A rectangle queued for blurring; blurRadius 1 marks it as not blurred yet.
 */
public class RectF2 extends RectF {
    /**
     * Stays 1 until blurred, so any other value means blurred.
     */
    public int blurRadius = 1;

    public RectF2(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }
}
