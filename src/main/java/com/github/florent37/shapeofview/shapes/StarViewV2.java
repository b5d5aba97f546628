/*
 * Clips the view to a star whose point count comes from XML attributes, the setter or a JSON
 * configuration. The path creator registered in init reads the current count each time it builds
 * the path, so setNoOfPoints only stores the value and asks for a shape update.
 */
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.florent37.shapeofview.R;
import com.github.florent37.shapeofview.ShapeOfViewV2;
import com.github.florent37.shapeofview.manager.ClipPathManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StarViewV2 extends ShapeOfViewV2 {

    private int noOfPoints = 5;

    public StarViewV2(Context context) {
        super(context);
        init(context, null);
    }

    public StarViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StarViewV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StarView);

            // Index 0 of the StarView styleable holds the number of points
            int numberOfPoints = ta.getInteger(0, noOfPoints);
            // Counts of 2 or fewer fall back to the default of 5, so an attribute value of 2
            // leaves 5.
            this.noOfPoints = numberOfPoints > 2 ? numberOfPoints : noOfPoints;

            ta.recycle();
        }

        super.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                // Each point needs an outer and an inner vertex, so 5 points give 10 vertices
                // spaced 36 degrees apart.
                int n = (noOfPoints * 2);
                float rot = (float) (2 * Math.PI) / n;

                // For a 300 by 200 view, r is 100 and the center is (150, 100), so the star fits
                // the shorter side.
                int r = (height > width ? width : height)/ 2; // Pick smaller one
                int xC = width / 2;
                int yC = height / 2;

                // Make the star, alternating between the outer and the inner radius
                Path path = new Path();
                // Runs n + 1 times, from n + 1 down to 1, so the last vertex repeats the first
                // angle.
                for (int i=n + 1; i!=0; i--) {
                    // Integer arithmetic: odd i gives r and even i gives r / 2 rounded down, e.g.
                    // 50 for r = 101.
                    float currentRadius = r * ((i%2) + 1) / 2;
                    path.lineTo(
                            (float)(currentRadius * Math.sin(i * rot)) + xC, // x
                            (float)(currentRadius * Math.cos(i * rot)) + yC  // y
                    );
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

    public void setNoOfPoints(int noOfPoints){
        this.noOfPoints = noOfPoints;
        requiresShapeUpdate();
    }

    public int getNoOfPoints(){
        return noOfPoints;
    }

    @Override
    public void parseConfiguration(JSONObject configuration) {
        super.parseConfiguration(configuration);

        if (configuration.has("starNumberOfPoints")) {
            // Since has() was checked, the 5 applies only when the value is not numeric.
            setNoOfPoints(configuration.optInt("starNumberOfPoints", 5));
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = super.toJsonObject();
        // Same key that parseConfiguration reads, so the count survives a round trip.
        jsonObject.put("starNumberOfPoints", noOfPoints);
        return jsonObject;
    }
}
