/*
 * The public setters store the style in fields and invalidate. The curving angle also requests a
 * layout, because it changes the measured size. When the text is curved, onMeasure and onDraw both
 * take their sizes from getCurvedTextBounds, so the measured box and the drawing offset agree.
 * Straight text keeps TextView's own measuring, but onDraw still draws the Layout itself, placed
 * the way TextView places it. drawTextPass repeats the whole text once per pass, on either the arc
 * or the Layout, with whatever paint state the pass has set.
 */
package com.alvolor.boilerplate.widgets.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;

import java.util.ArrayList;

/**
 * TextView that draws its text in passes: outer shadows, then the stroke (outline), then the
 * fill, which can be covered by a foreground drawable (a pattern) clipped to the glyphs. With a
 * curving angle the text is drawn on one line along an arc of that many degrees; positive angles
 * bend it upwards (like a rainbow), negative ones downwards.
 */
public class MagicTextView extends AppCompatTextView {

    /**
     * Drawn in the order added; each shadow costs one full extra text pass.
     */
    private final ArrayList<Shadow> outerShadows = new ArrayList<>();
    /**
     * Zero skips the outline pass and makes the shadows follow the plain fill.
     */
    private float strokeWidth = 0;
    private int strokeColor;
    private Drawable foregroundDrawable;
    /**
     * Zero means the normal multi-line layout; the sign picks the bend direction.
     */
    private int curvingAngle = 0;

    /**
     * Reused and rebuilt on every curved onDraw.
     */
    private final Path curvePath = new Path();
    /**
     * SRC_IN keeps this layer only where the layer below (the filled glyphs) has pixels.
     */
    private final Paint foregroundLayerPaint = new Paint();

    public MagicTextView(Context context) {
        super(context);
        initialize();
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Made by a TextLayer for its element view.
     */
    public MagicTextView(Context context, TextLayer textLayer) {
        super(context);
        initialize();
    }

    private void initialize() {
        // Taken once, so a later text colour change doesn't recolour the outline until setStroke
        // is called.
        strokeColor = getCurrentTextColor();
        foregroundLayerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public void addOuterShadow(int radius, int dx, int dy, int color) {
        outerShadows.add(new Shadow(radius, dx, dy, color));
        invalidate();
    }

    public void clearOuterShadows() {
        outerShadows.clear();
        invalidate();
    }

    public void setStroke(float width, int color) {
        this.strokeWidth = width;
        this.strokeColor = color;
        invalidate();
    }

    /**
     * Drawn over the text only where there are glyphs, e.g. a tiled pattern; null removes it.
     */
    public void setForegroundDrawable(Drawable foregroundDrawable) {
        this.foregroundDrawable = foregroundDrawable;
        invalidate();
    }

    public void setCurvingAngle(int curvingAngle) {
        this.curvingAngle = curvingAngle;
        requestLayout();
        invalidate();
    }

    private boolean isCurved() {
        // Empty text takes the straight path, which avoids a zero-length arc and a zero radius.
        return curvingAngle != 0 && getText().length() > 0;
    }

    private String getSingleLineText() {
        // Curved text is one run along the arc, so line breaks become spaces.
        return getText().toString().replace('\n', ' ');
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!isCurved()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        RectF bounds = getCurvedTextBounds();
        // Rounded up so fractional bounds never clip the glyph edges.
        int width = (int) Math.ceil(bounds.width()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(bounds.height()) + getPaddingTop() + getPaddingBottom();
        // resolveSize caps the wanted size by AT_MOST and EXACTLY specs.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Radius of the arc on which the text baseline lies: the arc is as long as the text.
     */
    private float getCurveRadius() {
        float textLength = getPaint().measureText(getSingleLineText());
        // The arc length equals the text width: with 314 px of text at 180°, the radius is 314 / π
        // ≈ 100 px.
        return (float) (textLength / Math.toRadians(Math.abs(curvingAngle)));
    }

    /**
     * Bounds of the curved text with the circle centre at (0, 0).
     */
    private RectF getCurvedTextBounds() {
        TextPaint paint = getPaint();
        // ascent() is negative, hence the minus; each side grows by strokeWidth to make room for
        // the outline.
        float ascent = -paint.ascent() + strokeWidth, descent = paint.descent() + strokeWidth;
        float radius = getCurveRadius();
        double halfAngle = Math.toRadians(Math.abs(curvingAngle) / 2.0);
        // Upwards the glyphs stand outside the circle, downwards inside it
        float outer = radius + (curvingAngle > 0 ? ascent : descent);
        // Clamped at 0 when the glyphs are taller than the radius.
        float inner = Math.max(0, radius - (curvingAngle > 0 ? descent : ascent));
        // Past a half angle of 90° (over 180° in total), the widest point is the full outer
        // radius; otherwise the arc's ends set it. At 90° in total, halfWidth is outer · 0.707.
        float halfWidth = halfAngle >= Math.PI / 2 ? outer : (float) (outer * Math.sin(halfAngle));
        float cos = (float) Math.cos(halfAngle);
        // The y distance of the arc ends from the centre. Past 180°, cos is negative, so outer ·
        // cos is the lower one and the box crosses the centre.
        float farEnd = Math.min(inner * cos, outer * cos);
        if (curvingAngle > 0) {
            // An upward arc lies above the centre, at negative y.
            return new RectF(-halfWidth, -outer, halfWidth, -farEnd);
        }
        return new RectF(-halfWidth, farEnd, halfWidth, outer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // With no layout yet, straight text is left to TextView.
        if (layout == null && !isCurved()) {
            super.onDraw(canvas);
            return;
        }

        canvas.save();
        if (isCurved()) {
            RectF bounds = getCurvedTextBounds();
            float radius = getCurveRadius();
            // Centre the arc in the view
            float offsetX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - bounds.width()) / 2 - bounds.left;
            float offsetY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - bounds.height()) / 2 - bounds.top;
            canvas.translate(offsetX, offsetY);
            curvePath.reset();
            RectF oval = new RectF(-radius, -radius, radius, radius);
            if (curvingAngle > 0) {
                // Angles run clockwise from the +x axis and −90 is the top. At 90° the arc sweeps
                // from −135° to −45°, left to right over the top.
                curvePath.addArc(oval, -90 - curvingAngle / 2f, curvingAngle);
            } else {
                // With a negative sweep the arc runs anticlockwise over the bottom. At −90° it
                // goes from 135° to 45°, so the text still reads left to right.
                curvePath.addArc(oval, 90 - curvingAngle / 2f, curvingAngle);
            }
        } else {
            // Same origin TextView uses: compound padding, extended padding and the gravity
            // offset.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + getVerticalOffset(layout));
        }

        TextPaint paint = getPaint();
        int textColor = getCurrentTextColor();
        // The paint is TextView's own, so these settings stay after onDraw. Left alignment makes
        // the text start exactly at the arc start.
        paint.setTextAlign(Paint.Align.LEFT);
        // Round joins keep thick outlines from spiking at sharp corners.
        paint.setStrokeJoin(Paint.Join.ROUND);

        // 1. shadows, of the outlined shape
        paint.setStyle(strokeWidth > 0 ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        for (Shadow shadow : outerShadows) {
            paint.setColor(textColor);
            paint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
            drawTextPass(canvas, layout);
        }
        // Cleared so the outline and fill passes cast no shadow.
        paint.clearShadowLayer();

        // 2. outline
        if (strokeWidth > 0) {
            // Drawn before the fill, which then covers the stroke's inner half.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            drawTextPass(canvas, layout);
        }

        // 3. fill, with the foreground kept inside the glyphs
        paint.setStyle(Paint.Style.FILL);
        // Leaves the shared paint in plain fill state.
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        if (foregroundDrawable != null) {
            // The first layer holds only the filled glyphs. The second, drawn with SRC_IN, blends
            // the drawable into the glyph shapes. restoreToCount pops both layers in order.
            int saveCount = canvas.saveLayer(null, null);
            drawTextPass(canvas, layout);
            canvas.saveLayer(null, foregroundLayerPaint);
            float[] bounds = getDrawnTextBounds(layout);
            // Rounded outwards (floor-like cast, then ceil) so the drawable covers every glyph
            // pixel.
            foregroundDrawable.setBounds((int) bounds[0], (int) bounds[1], (int) Math.ceil(bounds[2]), (int) Math.ceil(bounds[3]));
            foregroundDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            drawTextPass(canvas, layout);
        }
        canvas.restore();
    }

    private void drawTextPass(Canvas canvas, Layout layout) {
        if (isCurved()) {
            canvas.drawTextOnPath(getSingleLineText(), curvePath, 0, 0, getPaint());
        } else {
            layout.draw(canvas);
        }
    }

    /**
     * Left, top, right, bottom of the text in the translated canvas.
     */
    private float[] getDrawnTextBounds(Layout layout) {
        if (isCurved()) {
            RectF bounds = getCurvedTextBounds();
            return new float[]{bounds.left, bounds.top, bounds.right, bounds.bottom};
        }
        // The canvas is already at the layout's origin, so the Layout's own size is the box.
        return new float[]{0, 0, layout.getWidth(), layout.getHeight()};
    }

    private int getVerticalOffset(Layout layout) {
        // Any vertical gravity other than TOP or BOTTOM is centred. For 200 px available and 80 px
        // of text, CENTER gives 60. Text at least as tall as the space gives 0.
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        int availableHeight = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int textHeight = layout.getHeight();
        if (textHeight >= availableHeight || gravity == Gravity.TOP) {
            return 0;
        }
        if (gravity == Gravity.BOTTOM) {
            return availableHeight - textHeight;
        }
        return (availableHeight - textHeight) / 2;
    }

    /**
     * Immutable setShadowLayer arguments for one outer shadow.
     */
    private static class Shadow {
        final float radius, dx, dy;
        final int color;

        Shadow(float radius, float dx, float dy, int color) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }
}
