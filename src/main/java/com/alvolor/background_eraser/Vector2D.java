package com.alvolor.background_eraser;

import android.graphics.PointF;

public class Vector2D extends PointF {

    public Vector2D(float x, float y) {
        super(x, y);
    }

    /**
     * The signed angle in degrees that turns vector1 onto vector2.
     */
    public static float getAngle(Vector2D vector1, Vector2D vector2) {
        // Not normalised, from -360 to 360: e.g. from 170 to -170 degrees gives -340, not 20.
        return (float) Math.toDegrees(Math.atan2(vector2.y, vector2.x) - Math.atan2(vector1.y, vector1.x));
    }
}
