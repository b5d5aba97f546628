package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Path;

import com.github.florent37.shapeofview.ShapeOfViewV2;
import com.github.florent37.shapeofview.manager.ClipPathManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rectangle with one edge cut at an angle.
 */
public class DiagonalViewV2 extends ShapeOfViewV2 {

    public static final int POSITION_BOTTOM = 1;
    public static final int POSITION_TOP = 2;
    public static final int POSITION_LEFT = 3;
    public static final int POSITION_RIGHT = 4;

    /** The cut is deepest at the start of the edge: its left end, or its top end for a side edge. */
    public static final int DIRECTION_LEFT = 1;
    /** The cut is deepest at the end of the edge: its right end, or its bottom end for a side edge. */
    public static final int DIRECTION_RIGHT = 2;

    private int diagonalPosition = POSITION_BOTTOM;
    private int diagonalDirection = DIRECTION_LEFT;
    private float diagonalAngle = 0;

    public DiagonalViewV2(Context context) {
        super(context);
        super.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                // Built for a bottom edge, then mirrored or transposed onto the chosen edge, with
                // placeBottomEdgePathOnEdge.
                final boolean vertical = diagonalPosition == POSITION_LEFT || diagonalPosition == POSITION_RIGHT;
                final float length = vertical ? height : width;
                final float depth = vertical ? width : height;
                // The drop over the whole edge is length * tan(angle), at most the full depth, so
                // angles of 90 degrees or more cut a triangle.
                float cut = diagonalAngle >= 90 ? depth : (float) (length * Math.tan(Math.toRadians(Math.max(0, diagonalAngle))));
                cut = Math.min(cut, depth);
                final boolean cutAtStart = diagonalDirection == DIRECTION_LEFT;
                final Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(length, 0);
                path.lineTo(length, cutAtStart ? depth : depth - cut);
                path.lineTo(0, cutAtStart ? depth - cut : depth);
                path.close();

                return placeBottomEdgePathOnEdge(path, vertical, diagonalPosition == POSITION_LEFT || diagonalPosition == POSITION_TOP, width, height);
            }

            @Override
            public boolean requiresBitmap() {
                return true;
            }
        });
    }

    public float getDiagonalAngle() {
        return diagonalAngle;
    }

    public void setDiagonalAngle(float diagonalAngle) {
        this.diagonalAngle = diagonalAngle;
        requiresShapeUpdate();
    }

    public int getDiagonalPosition() {
        return diagonalPosition;
    }

    public void setDiagonalPosition(int diagonalPosition) {
        this.diagonalPosition = diagonalPosition;
        requiresShapeUpdate();
    }

    public int getDiagonalDirection() {
        return diagonalDirection;
    }

    public void setDiagonalDirection(int diagonalDirection) {
        this.diagonalDirection = diagonalDirection;
        requiresShapeUpdate();
    }

    @Override
    public void parseConfiguration(JSONObject jsonObject) {
        super.parseConfiguration(jsonObject);
        if (jsonObject.has("diagonalAngle")) setDiagonalAngle((float) jsonObject.optDouble("diagonalAngle", diagonalAngle));
        if (jsonObject.has("diagonalPosition")) setDiagonalPosition(jsonObject.optInt("diagonalPosition", diagonalPosition));
        if (jsonObject.has("diagonalDirection")) setDiagonalDirection(jsonObject.optInt("diagonalDirection", diagonalDirection));
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("diagonalAngle", diagonalAngle);
        jsonObject.put("diagonalPosition", diagonalPosition);
        jsonObject.put("diagonalDirection", diagonalDirection);
        return jsonObject;
    }
}
