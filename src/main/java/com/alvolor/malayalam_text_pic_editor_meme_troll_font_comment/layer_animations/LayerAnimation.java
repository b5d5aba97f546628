/*
 * Builds the entry animation of one editor layer and can save and restore it as JSON keyed by
 * class name, interpolator, speed and text pattern angles. EditorAnimationPreset drives it in a
 * set order: applyStartState hides the layer in its start pose, and createAnimator returns a
 * 0-to-1 ValueAnimator whose updates blend that pose toward the rest pose.
 * startTextPatternAnimation can also rotate a text pattern for the whole run. When playback stops,
 * resetState returns the view to full alpha, zero translation and unit scale, and
 * stopTextPatternAnimation restores the plain pattern. The subclasses differ only in the start
 * pose they return.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.alvolor.boilerplate.widgets.textview.MagicTextView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.TextLayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry animation of one layer. Each subclass moves the layer's root view from its own start
 * state (alpha, translation, scale) to the rest state, and needs a public (Layer) constructor, as
 * copies are made through getClass().getConstructor(Layer.class).
 */
public abstract class LayerAnimation {
    /**
     * Duration in milliseconds at speed 1; getDuration divides it by speed.
     */
    public static final long DEFAULT_DURATION = 1000;

    public enum Interpolator {
        LINEAR, ACCELERATE, DECELERATE, ACCELERATE_DECELERATE, OVERSHOOT, BOUNCE;

        TimeInterpolator create() {
            switch (this) {
                case LINEAR: return new LinearInterpolator();
                case ACCELERATE: return new AccelerateInterpolator();
                case DECELERATE: return new DecelerateInterpolator();
                case OVERSHOOT: return new OvershootInterpolator();
                case BOUNCE: return new BounceInterpolator();
                // The default branch covers ACCELERATE_DECELERATE, which is also the field's
                // initial value.
                default: return new AccelerateDecelerateInterpolator();
            }
        }
    }

    protected Layer layer;
    /**
     * Saved and restored by name, so renaming an enum constant changes how JSON is read.
     */
    Interpolator interpolator = Interpolator.ACCELERATE_DECELERATE;
    float speed = 1;
    /**
     * Angles in degrees for the text pattern rotation; null or empty turns the pattern animation
     * off.
     */
    ArrayList<Integer> textPattenAnimationSettings;
    /**
     * Non-null only between a successful startTextPatternAnimation and stopTextPatternAnimation.
     */
    ValueAnimator textPatternAnimator;

    public LayerAnimation(Layer layer) {
        this.layer = layer;
    }

    /**
     * Start state of the root view as {alpha, translationX, translationY, scale}.
     */
    protected abstract float[] getStartState(View view);

    public static LayerAnimation createDefault(Layer layer) {
        return new FadeIn(layer);
    }

    public static LayerAnimation from(Layer layer, JSONObject jsonObject) throws JSONException {
        LayerAnimation layerAnimation;
        try {
            // Any failure here, such as an unknown class name or a missing (Layer) constructor,
            // falls back to FadeIn, and the stored settings are still applied to it.
            layerAnimation = (LayerAnimation) Class.forName(jsonObject.getString("className")).getConstructor(Layer.class).newInstance(layer);
        } catch (Exception e) {
            layerAnimation = createDefault(layer);
        }
        // Missing keys fall back to ACCELERATE_DECELERATE and speed 1, the same defaults a new
        // instance has.
        layerAnimation.interpolator = Interpolator.valueOf(jsonObject.optString("interpolator", Interpolator.ACCELERATE_DECELERATE.name()));
        layerAnimation.speed = (float) jsonObject.optDouble("speed", 1);
        // The settings list is left null when the key is absent, which keeps the pattern animation
        // off.
        JSONArray settings = jsonObject.optJSONArray("textPattenAnimationSettings");
        if (settings != null) {
            layerAnimation.textPattenAnimationSettings = new ArrayList<>();
            for (int i = 0; i < settings.length(); i++) {
                layerAnimation.textPattenAnimationSettings.add(settings.getInt(i));
            }
        }
        return layerAnimation;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("className", getClass().getName());
        jsonObject.put("interpolator", interpolator.name());
        jsonObject.put("speed", speed);
        if (textPattenAnimationSettings != null) {
            // Written only when settings exist, so from reads an absent key back as null.
            jsonObject.put("textPattenAnimationSettings", new JSONArray(textPattenAnimationSettings));
        }
        return jsonObject;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public ArrayList<Integer> getTextPattenAnimationSettings() {
        return textPattenAnimationSettings;
    }

    public void setTextPattenAnimationSettings(ArrayList<Integer> textPattenAnimationSettings) {
        this.textPattenAnimationSettings = textPattenAnimationSettings;
    }

    /**
     * A speed of 2 halves the default duration of one second.
     */
    public long getDuration() {
        // With speed 0.5 the result is 1000 / 0.5 = 2000 ms; the cast to long drops any fraction.
        return (long) (DEFAULT_DURATION / speed);
    }

    /**
     * Puts the root view into the start state, so it stays hidden until its animator starts.
     */
    void applyStartState() {
        // Fraction 0 applies the start pose exactly, so a FadeIn layer gets alpha 0.
        applyState(getStartState(layer.getRootView()), 0);
    }

    void resetState() {
        // At fraction 1 the start values cancel out, giving alpha 1, no translation and scale 1.
        applyState(new float[]{1, 0, 0, 1}, 1);
    }

    private void applyState(float[] start, float fraction) {
        View view = layer.getRootView();
        // Alpha and scale blend linearly from their start values to 1, and translation shrinks to
        // 0; for ZoomIn at fraction 0.5 this gives alpha 0.5 and scale 0.5.
        view.setAlpha(start[0] + (1 - start[0]) * fraction);
        view.setTranslationX(start[1] * (1 - fraction));
        view.setTranslationY(start[2] * (1 - fraction));
        view.setScaleX(start[3] + (1 - start[3]) * fraction);
        view.setScaleY(start[3] + (1 - start[3]) * fraction);
    }

    Animator createAnimator() {
        // The start pose is captured once, so slide distances come from the view's position when
        // the animator is created.
        final float[] start = getStartState(layer.getRootView());
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(getDuration());
        // Overshoot returns fractions above 1 near the end, so scale briefly goes past 1 before
        // settling.
        animator.setInterpolator(interpolator.create());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                applyState(start, (float) valueAnimator.getAnimatedValue());
            }
        });
        return animator;
    }

    /**
     * For a text layer with an enabled text pattern, rotates the pattern inside the glyphs through
     * the angles of the settings (e.g. 0, 90, 180, 270 degrees) over the given duration.
     */
    void startTextPatternAnimation(long duration) {
        // Only text layers with at least one angle take part; every other layer returns without
        // creating an animator.
        if (textPattenAnimationSettings == null || textPattenAnimationSettings.isEmpty() || !(layer instanceof TextLayer)) return;
        final TextLayer textLayer = (TextLayer) layer;
        BitmapDrawable patternDrawable = textLayer.getTextPatternDrawable();
        if (!textLayer.isTextPatternAnimationEnabled() || patternDrawable == null) return;
        final MagicTextView textView = (MagicTextView) textLayer.getElementView();
        final BitmapShader shader = new BitmapShader(patternDrawable.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        final ShapeDrawable rotatingPattern = new ShapeDrawable();
        rotatingPattern.getPaint().setShader(shader);
        // The text is drawn with a shape drawable whose shader tiles the pattern bitmap, so
        // rotating the shader's matrix turns the pattern inside the glyphs.
        textView.setForegroundDrawable(rotatingPattern);

        float[] angles = new float[textPattenAnimationSettings.size()];
        for (int i = 0; i < angles.length; i++) angles[i] = textPattenAnimationSettings.get(i);
        textPatternAnimator = ValueAnimator.ofFloat(angles);
        // Clamped to at least 1 ms so that a total duration of 0 still gives a valid animator.
        textPatternAnimator.setDuration(Math.max(duration, 1));
        textPatternAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // One Matrix is reused for every frame instead of being allocated on each update.
            final Matrix matrix = new Matrix();

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Rect bounds = rotatingPattern.getBounds();
                // Rotates around the drawable's centre, so the pattern spins in place and does not
                // swing from the corner.
                matrix.setRotate((float) valueAnimator.getAnimatedValue(), bounds.exactCenterX(), bounds.exactCenterY());
                shader.setLocalMatrix(matrix);
                textView.invalidate();
            }
        });
        textPatternAnimator.start();
    }

    void stopTextPatternAnimation() {
        // A non-null animator means the start method passed its TextLayer check, so the casts
        // below hold.
        if (textPatternAnimator == null) return;
        textPatternAnimator.cancel();
        textPatternAnimator = null;
        ((MagicTextView) ((TextLayer) layer).getElementView()).setForegroundDrawable(((TextLayer) layer).getTextPatternDrawable());
    }

    public static class FadeIn extends LayerAnimation {
        public FadeIn(Layer layer) {
            super(layer);
        }

        @Override
        protected float[] getStartState(View view) {
            // Only alpha starts at 0; position and scale are already at rest.
            return new float[]{0, 0, 0, 1};
        }
    }

    public static class ZoomIn extends LayerAnimation {
        public ZoomIn(Layer layer) {
            super(layer);
        }

        @Override
        protected float[] getStartState(View view) {
            // Alpha and scale both start at 0, so the layer grows from its centre while fading in.
            return new float[]{0, 0, 0, 0};
        }
    }

    /**
     * The slide animations start just outside the editor canvas on their side.
     */
    public static class SlideInFromLeft extends LayerAnimation {
        public SlideInFromLeft(Layer layer) {
            super(layer);
        }

        @Override
        protected float[] getStartState(View view) {
            // Shifting left by the right edge puts that edge at the parent's left edge; with left
            // 100 and right 300 the view starts at -200 to 0.
            return new float[]{1, -view.getRight(), 0, 1};
        }
    }

    public static class SlideInFromRight extends LayerAnimation {
        public SlideInFromRight(Layer layer) {
            super(layer);
        }

        @Override
        protected float[] getStartState(View view) {
            // With a parent width of 1080 and left 100, the shift is 980, placing the left edge on
            // the parent's right edge.
            return new float[]{1, ((View) view.getParent()).getWidth() - view.getLeft(), 0, 1};
        }
    }

    public static class SlideInFromTop extends LayerAnimation {
        public SlideInFromTop(Layer layer) {
            super(layer);
        }

        @Override
        protected float[] getStartState(View view) {
            // Shifting up by the bottom edge puts that edge on the parent's top edge.
            return new float[]{1, 0, -view.getBottom(), 1};
        }
    }

    public static class SlideInFromBottom extends LayerAnimation {
        public SlideInFromBottom(Layer layer) {
            super(layer);
        }

        @Override
        protected float[] getStartState(View view) {
            // The parent's height minus the top edge places the view's top exactly at the parent's
            // bottom edge.
            return new float[]{1, 0, ((View) view.getParent()).getHeight() - view.getTop(), 1};
        }
    }
}
