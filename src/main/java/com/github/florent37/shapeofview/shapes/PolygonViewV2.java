package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.graphics.Path;

import com.github.florent37.shapeofview.ShapeOfViewV2;
import com.github.florent37.shapeofview.manager.ClipPathManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Regular polygon inscribed in the largest circle that fits the view.
 */
public class PolygonViewV2 extends ShapeOfViewV2 {

    private int noOfSides = 4;

    public PolygonViewV2(Context context) {
        super(context);
        super.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                final float radius = Math.min(width, height) / 2f;
                final double step = 2 * Math.PI / noOfSides;
                // Odd counts start from a vertex at the top; even counts are turned half a step
                // so that the top and bottom edges are flat (4 sides give an upright square).
                final double start = -Math.PI / 2 + (noOfSides % 2 == 0 ? step / 2 : 0);
                final Path path = new Path();
                for (int i = 0; i < noOfSides; i++) {
                    final float x = (float) (width / 2f + radius * Math.cos(start + i * step));
                    final float y = (float) (height / 2f + radius * Math.sin(start + i * step));
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                path.close();
                return path;
            }

            @Override
            public boolean requiresBitmap() {
                return true;
            }
        });
    }

    public int getNoOfSides() {
        return noOfSides;
    }

    /**
     * Counts below 3 are raised to 3.
     */
    public void setNoOfSides(int noOfSides) {
        this.noOfSides = Math.max(3, noOfSides);
        requiresShapeUpdate();
    }

    @Override
    public void parseConfiguration(JSONObject jsonObject) {
        super.parseConfiguration(jsonObject);
        if (jsonObject.has("polygonNumberOfSides")) setNoOfSides(jsonObject.optInt("polygonNumberOfSides", noOfSides));
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = super.toJsonObject();
        jsonObject.put("polygonNumberOfSides", noOfSides);
        return jsonObject;
    }
}
