package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Path;

import com.github.florent37.shapeofview.ShapeOfViewV2;
import com.github.florent37.shapeofview.manager.ClipPathManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rectangle with one edge replaced by an arc.
 */
public class ArcViewV2 extends ShapeOfViewV2 {

    public static final int POSITION_BOTTOM = 1;
    public static final int POSITION_TOP = 2;
    public static final int POSITION_LEFT = 3;
    public static final int POSITION_RIGHT = 4;

    /** The arc cuts into the view: the middle of the edge is arcHeight in from the corners. */
    public static final int CROP_INSIDE = 1;
    /** The arc bulges out: the corners are arcHeight in from the middle of the edge. */
    public static final int CROP_OUTSIDE = 2;

    private int arcPosition = POSITION_BOTTOM;
    private int cropDirection = CROP_INSIDE;
    private float arcHeightPx = 0;

    public ArcViewV2(Context context) {
        super(context);
        super.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                // The shape is built for a bottom edge of the given length and depth, then
                // mirrored or transposed onto the chosen edge.
                final boolean vertical = arcPosition == POSITION_LEFT || arcPosition == POSITION_RIGHT;
                final float length = vertical ? height : width;
                final float depth = vertical ? width : height;
                final float arc = Math.min(arcHeightPx, depth);
                final Path path = new Path();
                path.moveTo(0, 0);
                path.lineTo(length, 0);
                // A quad curve passes through its midpoint at (start + 2 * control + end) / 4, so
                // these control points put the middle of the edge exactly arc away from its ends.
                if (cropDirection == CROP_OUTSIDE) {
                    path.lineTo(length, depth - arc);
                    path.quadTo(length / 2, depth + arc, 0, depth - arc);
                } else {
                    path.lineTo(length, depth);
                    path.quadTo(length / 2, depth - 2 * arc, 0, depth);
                }
                path.close();

                return placeBottomEdgePathOnEdge(path, vertical, arcPosition == POSITION_LEFT || arcPosition == POSITION_TOP, width, height);
            }

            @Override
            public boolean requiresBitmap() {
                return true;
            }
        });
    }

    public float getArcHeight() {
        return arcHeightPx;
    }

    public void setArcHeight(float arcHeight) {
        this.arcHeightPx = arcHeight;
        requiresShapeUpdate();
    }

    public void setArcPosition(int arcPosition) {
        this.arcPosition = arcPosition;
        requiresShapeUpdate();
    }

    public void setCropDirection(int cropDirection) {
        this.cropDirection = cropDirection;
        requiresShapeUpdate();
    }

    @Override
    public void parseConfiguration(JSONObject jsonObject) {
        super.parseConfiguration(jsonObject);
        if (jsonObject.has("arcHeight")) setArcHeight((float) jsonObject.optDouble("arcHeight", arcHeightPx));
        if (jsonObject.has("arcPosition")) setArcPosition(jsonObject.optInt("arcPosition", arcPosition));
        if (jsonObject.has("arcCropDirection")) setCropDirection(jsonObject.optInt("arcCropDirection", cropDirection));
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("arcHeight", arcHeightPx);
        jsonObject.put("arcPosition", arcPosition);
        jsonObject.put("arcCropDirection", cropDirection);
        return jsonObject;
    }
}
