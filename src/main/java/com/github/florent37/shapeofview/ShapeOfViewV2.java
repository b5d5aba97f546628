package com.github.florent37.shapeofview;

import android.content.Context;
import android.graphics.Canvas;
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
