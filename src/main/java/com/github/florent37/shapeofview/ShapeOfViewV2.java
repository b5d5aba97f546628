package com.github.florent37.shapeofview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.github.florent37.shapeofview.manager.ClipPathManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FrameLayout that clips its children to the path built by its ClipPathCreator. The path is
 * rebuilt lazily on the next draw after requiresShapeUpdate() or a size change.
 */
public class ShapeOfViewV2 extends FrameLayout {

    private final ClipPathManager clipManager = new ClipPathManager();
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path inversePath = new Path();
    private boolean requiresShapeUpdate = true;

    public ShapeOfViewV2(Context context) {
        super(context);
        init();
    }

    public ShapeOfViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShapeOfViewV2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setClipPathCreator(ClipPathManager.ClipPathCreator createClipPath) {
        clipManager.setClipPathCreator(createClipPath);
        requiresShapeUpdate();
    }

    /**
     * Moves a path built against the bottom edge onto the given edge of a width x height view:
     * side edges swap x and y (the bottom edge becomes the right one), left and top mirror it.
     */
    protected static Path placeBottomEdgePathOnEdge(Path path, boolean onSideEdge, boolean mirrored, int width, int height) {
        final Matrix matrix = new Matrix();
        if (onSideEdge) {
            matrix.setValues(new float[]{0, 1, 0, 1, 0, 0, 0, 0, 1});
            if (mirrored) matrix.postScale(-1, 1, width / 2f, 0);
        } else if (mirrored) {
            matrix.setScale(1, -1, 0, height / 2f);
        }
        path.transform(matrix);
        return path;
    }

    /**
     * Marks the shape as stale and schedules a redraw, which rebuilds it.
     */
    public void requiresShapeUpdate() {
        this.requiresShapeUpdate = true;
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        requiresShapeUpdate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (requiresShapeUpdate) {
            clipManager.setupClipLayout(getWidth(), getHeight());
            final Path path = clipManager.getClipPath();
            inversePath.reset();
            if (path != null) {
                inversePath.addPath(path);
                inversePath.setFillType(Path.FillType.INVERSE_WINDING);
            }
            requiresShapeUpdate = false;
        }
        final Path path = clipManager.getClipPath();
        if (path == null) {
            super.dispatchDraw(canvas);
        } else if (clipManager.requiresBitmap()) {
            // The children are drawn into a layer, then everything outside the shape is cleared
            // with an anti-aliased paint, which gives smooth edges.
            final int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
            super.dispatchDraw(canvas);
            canvas.drawPath(inversePath, clearPaint);
            canvas.restoreToCount(count);
        } else {
            final int count = canvas.save();
            canvas.clipPath(path);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(count);
        }
    }

    /**
     * Applies a configuration written by toJsonObject(). The base shape has no keys of its own,
     * so this only refreshes the shape; subclasses read their keys after calling it.
     */
    public void parseConfiguration(JSONObject jsonObject) {
        requiresShapeUpdate();
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject();
    }
}
