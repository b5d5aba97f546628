/*
 * A shape view that clips its content to a centred circle and can draw a solid ring over it. The
 * circle's radius is half of the smaller side. Border width and colour can come from XML
 * attributes at construction, from the public setters, or from a JSON configuration, and
 * toJsonObject writes them back under the same keys. After the children are drawn, dispatchDraw
 * strokes the ring only when the width is above zero.
 */
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.florent37.shapeofview.R;
import com.github.florent37.shapeofview.ShapeOfViewV2;
import com.github.florent37.shapeofview.manager.ClipPathManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleViewV2 extends ShapeOfViewV2 {

    /**
     * Border width in pixels; zero, the default, means dispatchDraw draws no ring.
     */
    private int borderWidthPx = 0;
    private int borderColor = Color.WHITE;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleViewV2(Context context) {
        super(context);
        init(context, null);
    }

    public CircleViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleViewV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Each constructor calls this after super. Null attrs, as from the one-argument constructor,
     * keeps the field defaults.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
            // styleable index 1: border width, index 0: border color
            borderWidthPx = array.getDimensionPixelSize(1, borderWidthPx);
            borderColor = array.getColor(0, borderColor);
            // The TypedArray must be recycled once its values have been read out.
            array.recycle();
        }
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        super.setClipPathCreator(new ClipPathManager.ClipPathCreator() {
            @Override
            public Path createClipPath(int width, int height) {
                final Path path = new Path();

                // For a 200x100 view, the centre is (100, 50) and the radius is min(100, 50) = 50,
                // so the circle fits the shorter side.
                float halfWidth = width / 2f;
                float halfHeight = height / 2f;

                path.addCircle(halfWidth, halfHeight, Math.min(halfWidth, halfHeight), Path.Direction.CW);

                return path;
            }

            @Override
            public boolean requiresBitmap() {
                return true;
            }
        });
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the ring is painted over them rather than under them.
        super.dispatchDraw(canvas);
        if (borderWidthPx > 0) {
            borderPaint.setStrokeWidth(borderWidthPx);
            borderPaint.setColor(borderColor);
            // A stroke is centred on its path, so the radius is reduced by the border width. For
            // example, 200x100 with width 10 gives radius min(95, 45) = 45, so the stroke spans 40
            // to 50 and stays inside the 100-pixel height.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min((getWidth() - borderWidthPx) / 2f, (getHeight() - borderWidthPx) / 2f), borderPaint);
        }
    }

    public void setBorderWidthPx(int borderWidthPx) {
        this.borderWidthPx = borderWidthPx;
        this.requiresShapeUpdate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        this.requiresShapeUpdate();
    }

    /**
     * Returns the stored integer pixel width widened to float.
     */
    public float getBorderWidth() {
        return this.borderWidthPx;
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    @Override
    public void parseConfiguration(JSONObject jsonObject) {
        super.parseConfiguration(jsonObject);
        // Only keys that are present are applied, so absent keys keep the current values. optInt
        // falls back to 5 or white when a value cannot be read as a number.
        if (jsonObject.has("circleBorderWidth")) {
            setBorderWidthPx(jsonObject.optInt("circleBorderWidth", 5));
        }
        if (jsonObject.has("circleBorderColor")) {
            setBorderColor(jsonObject.optInt("circleBorderColor", Color.WHITE));
        }
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        final JSONObject jsonObject = super.toJsonObject();
        // These key names match the ones parseConfiguration reads, so its output can be parsed
        // back in.
        jsonObject.put("circleBorderWidth", this.borderWidthPx);
        jsonObject.put("circleBorderColor", this.borderColor);
        return jsonObject;
    }
}
