package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.DefaultWatermarkLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An editor-wide animation choice: which animation every layer gets and in which order the layers
 * enter. Layers run in the order of their animation index; a layer with timing mode
 * TIMING_MODE_AFTER_PREVIOUS starts when the layers before it have ended, one with
 * TIMING_MODE_WITH_PREVIOUS starts together with the previous layer.
 */
public class EditorAnimationPreset {
    public static final int TIMING_MODE_AFTER_PREVIOUS = 0;
    public static final int TIMING_MODE_WITH_PREVIOUS = 1;
    /**
     * Preference keys for the frame interval of each output format. 40 ms is used when nothing is
     * stored.
     */
    static final String SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF";
    static final String SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4 = "SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4";

    public enum EditorAnimationOrderType {
        IN_ORDER_OF_LAYERS, IN_REVERSE_ORDER_OF_LAYERS, ALL_AT_ONCE, CUSTOM
    }

    protected Editor editor;
    String friendlyName;
    EditorAnimationOrderType orderType;
    Class<? extends LayerAnimation> layerAnimationClass;
    AnimatorSet animatorSet;
    ArrayList<LayerAnimation> startedLayerAnimations = new ArrayList<>();

    /**
     * A null layerAnimationClass leaves the animation of every layer as it is.
     */
    public EditorAnimationPreset(Editor editor, String friendlyName, EditorAnimationOrderType orderType, Class<? extends LayerAnimation> layerAnimationClass) {
        this.editor = editor;
        this.friendlyName = friendlyName;
        this.orderType = orderType;
        this.layerAnimationClass = layerAnimationClass;
    }

    /**
     * The first entry is the default and the last one is the custom preset.
     */
    public static ArrayList<EditorAnimationPreset> getAllAvailableEditorAnimationPresets(Editor editor) {
        // Builds new instances on every call, so from() can change a preset's orderType without
        // affecting other lists. Index 0 is the default.
        return new ArrayList<>(Arrays.asList(
                new EditorAnimationPreset(editor, "Fade In One By One", EditorAnimationOrderType.IN_ORDER_OF_LAYERS, LayerAnimation.FadeIn.class),
                new EditorAnimationPreset(editor, "Fade In All At Once", EditorAnimationOrderType.ALL_AT_ONCE, LayerAnimation.FadeIn.class),
                new EditorAnimationPreset(editor, "Zoom In One By One", EditorAnimationOrderType.IN_ORDER_OF_LAYERS, LayerAnimation.ZoomIn.class),
                new EditorAnimationPreset(editor, "Slide In One By One", EditorAnimationOrderType.IN_ORDER_OF_LAYERS, LayerAnimation.SlideInFromLeft.class),
                new EditorAnimationPreset(editor, "Drop In From Top", EditorAnimationOrderType.IN_REVERSE_ORDER_OF_LAYERS, LayerAnimation.SlideInFromTop.class),
                new CustomEditorAnimationPreset(editor)));
    }

    public static EditorAnimationPreset getDefault(Editor editor) {
        return getAllAvailableEditorAnimationPresets(editor).get(0);
    }

    public static ArrayList<Integer> getAllAvailableEditorAnimationLastFrameDelays() {
        // Delays in milliseconds, from none up to 10 seconds.
        return new ArrayList<>(Arrays.asList(0, 1000, 2000, 3000, 4000, 5000, 10000));
    }

    /**
     * Finds the preset by its friendly name, falling back to the default one.
     */
    public static EditorAnimationPreset from(Editor editor, JSONObject jsonObject) throws JSONException {
        String friendlyName = jsonObject.getString("friendlyName");
        for (EditorAnimationPreset preset : getAllAvailableEditorAnimationPresets(editor)) {
            if (preset.friendlyName.equals(friendlyName)) {
                // A saved orderType overrides the preset's own. A missing key keeps it, and an
                // unknown name makes valueOf throw IllegalArgumentException.
                preset.orderType = EditorAnimationOrderType.valueOf(jsonObject.optString("orderType", preset.orderType.name()));
                return preset;
            }
        }
        // An unknown friendly name also drops the saved order type.
        return getDefault(editor);
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("friendlyName", friendlyName);
        jsonObject.put("orderType", orderType.name());
        return jsonObject;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setOrderType(EditorAnimationOrderType orderType) {
        this.orderType = orderType;
    }

    /**
     * Writes the order of this preset into the animation index and timing mode of every layer
     * (steps of 10); CUSTOM keeps the layers' own order.
     */
    public void setAnimationOrderToAllLayers() {
        if (orderType == EditorAnimationOrderType.CUSTOM) return;
        ArrayList<Layer> layers = new ArrayList<>();
        for (Layer layer : editor.getLayers()) {
            // The watermark layer is left out, so it never receives an animation index.
            if (!(layer instanceof DefaultWatermarkLayer)) layers.add(layer);
        }
        if (orderType == EditorAnimationOrderType.IN_REVERSE_ORDER_OF_LAYERS) Collections.reverse(layers);
        // With ALL_AT_ONCE every layer starts with the previous one. The first layer still starts
        // at 0, because getStartTimes() ignores the mode at index 0.
        int timingMode = orderType == EditorAnimationOrderType.ALL_AT_ONCE ? TIMING_MODE_WITH_PREVIOUS : TIMING_MODE_AFTER_PREVIOUS;
        for (int i = 0; i < layers.size(); i++) {
            // For example, three layers get indices 0, 10 and 20. Reversed, the last layer in
            // editor order gets 0.
            layers.get(i).setAnimationIndexAndMode(i * 10, timingMode);
        }
    }

    /**
     * Gives every animatable layer a new animation of this preset's class. With
     * keepAnimationSettings the interpolator, speed and text pattern settings of the layer's
     * current animation are carried over.
     */
    public void setAnimationToAllLayers(boolean keepAnimationSettings) {
        if (layerAnimationClass == null) return;
        for (Layer layer : editor.getAnimatableLayers()) {
            try {
                LayerAnimation current = layer.getSelectedAnimation();
                // Requires a public (Layer) constructor. Any exception leaves this layer's
                // animation unchanged and moves on to the next layer.
                LayerAnimation layerAnimation = layerAnimationClass.getConstructor(Layer.class).newInstance(layer);
                if (keepAnimationSettings) {
                    layerAnimation.setInterpolator(current.getInterpolator());
                    layerAnimation.setSpeed(current.getSpeed());
                    layerAnimation.setTextPattenAnimationSettings(current.getTextPattenAnimationSettings());
                }
                layer.setSelectedAnimation(layerAnimation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start offsets in milliseconds, following the layers' order. AFTER_PREVIOUS waits for the
     * latest end so far, not just the previous layer's end. For example, durations 1000, 2000
     * (with previous) and 500 (after previous) give starts 0, 0 and 2000.
     */
    private static long[] getStartTimes(ArrayList<Layer> layers) {
        long[] startTimes = new long[layers.size()];
        long previousStart = 0, previousEnd = 0;
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            // The first layer always starts at 0, whatever its mode.
            startTimes[i] = (i > 0 && layer.getAnimationTimingMode() == TIMING_MODE_WITH_PREVIOUS) ? previousStart : previousEnd;
            previousStart = startTimes[i];
            previousEnd = Math.max(previousEnd, startTimes[i] + layer.getSelectedAnimation().getDuration());
        }
        return startTimes;
    }

    /**
     * The time at which the last layer animation ends, 0 without animatable layers.
     */
    public long calculateTotalAnimationDuration() {
        ArrayList<Layer> layers = editor.getAnimatableLayers();
        long[] startTimes = getStartTimes(layers);
        long total = 0;
        for (int i = 0; i < layers.size(); i++) {
            // Uses the same start times as beginLayerAnimations(), so the total matches the played
            // timeline.
            total = Math.max(total, startTimes[i] + layers.get(i).getSelectedAnimation().getDuration());
        }
        return total;
    }

    /**
     * Hides every layer in its start state and starts all layer animations, each delayed to its
     * start time. Text pattern animations run over the whole duration.
     */
    public void beginLayerAnimations(boolean isForPreview) {
        log("beginLayerAnimations isForPreview : " + isForPreview);
        // Stopping first resets layers from an earlier run and avoids two animator sets running at
        // once.
        stopLayerAnimations();
        ArrayList<Layer> layers = editor.getAnimatableLayers();
        long[] startTimes = getStartTimes(layers);
        long total = calculateTotalAnimationDuration();
        ArrayList<Animator> animators = new ArrayList<>();
        for (int i = 0; i < layers.size(); i++) {
            LayerAnimation layerAnimation = layers.get(i).getSelectedAnimation();
            // The start state is applied right away, so layers with a start delay stay hidden
            // until their turn.
            layerAnimation.applyStartState();
            Animator animator = layerAnimation.createAnimator();
            animator.setStartDelay(startTimes[i]);
            animators.add(animator);
            // Pattern rotation spans the whole animation, not only this layer's own duration.
            layerAnimation.startTextPatternAnimation(total);
            // Recorded so stopLayerAnimations() resets exactly the layers started here.
            startedLayerAnimations.add(layerAnimation);
        }
        animatorSet = new AnimatorSet();
        // All animators start together, and their start delays produce the computed timeline.
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    /**
     * Cancels the running animations and puts every layer back into its rest state.
     */
    public void stopLayerAnimations() {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        for (LayerAnimation layerAnimation : startedLayerAnimations) {
            layerAnimation.resetState();
        }
        // Must run before the list is cleared, because it iterates startedLayerAnimations.
        stopLayerTextPresetAnimations();
        startedLayerAnimations.clear();
    }

    public void stopLayerTextPresetAnimations() {
        for (LayerAnimation layerAnimation : startedLayerAnimations) {
            layerAnimation.stopTextPatternAnimation();
        }
    }

    /**
     * Interval between two captured frames while rendering; the server can tune both values.
     */
    public int getSleepTimeoutForMainWhileLoop(Context context, boolean isForGif) {
        return FbbUtils.getIntFromSharedPreferences(context, isForGif ? SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF : SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4, 40);
    }

    public static void setSleepTimeoutForMainWhileLoop_Gif(Context context, int value) {
        FbbUtils.saveToSharedPreferences(context, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_GIF, value);
    }

    public static void setSleepTimeoutForMainWhileLoop_Mp4(Context context, int value) {
        FbbUtils.saveToSharedPreferences(context, SLEEP_TIMEOUT_FOR_MAIN_WHILE_LOOP_MP4, value);
    }

    /**
     * Wait after the last captured frame before the frames are encoded.
     */
    public long getAnimationStepToIncreaseInMilliSeconds() {
        return 40;
    }

    /**
     * Fallback wait after the animation end, after which encoding starts even if the last frame
     * did not trigger it.
     */
    public long getDelayToWaitOnAnimationEndForStopCachingBitmaps() {
        return 3000;
    }

    void log(String message) {
        FbbUtils.log(getClass().getSimpleName(), message);
    }
}
