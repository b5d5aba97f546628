/*
 * Builds a dialog with three spinners, for animation type, easing and speed, and hands the choice
 * back as a new animation object. onCreateDialog inflates and fills the view before the dialog
 * exists. Each spinner's positions line up with one array: the six animations made for this layer,
 * the interpolator enum values, and SPEEDS. Reading a selected position therefore indexes straight
 * into the matching array. Only Done reports back to the listener, and the layer and listener live
 * in fields set by newInstance, not in arguments.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.LayerAnimation;

/**
 * Lets the user pick the entry animation of a layer for GIF and MP4 exports, with its easing and
 * speed. The current animation of the layer is preselected.
 */
public class ShowAvailableGifAnimationsFragment extends FbbDialogFragment {

    /**
     * Spinner positions map directly to these factors, so adding a speed here adds a spinner
     * entry.
     */
    private static final float[] SPEEDS = {0.5f, 1f, 1.5f, 2f};

    ShowAvailableGifAnimationsFragmentListener parentListener;
    Layer layer;
    LayerAnimation[] availableLayerAnimations;
    Spinner spAnimation, spEasing, spSpeed;

    /**
     * The layer and listener are held only in fields, not in an arguments bundle.
     */
    public static ShowAvailableGifAnimationsFragment newInstance(Layer layer, ShowAvailableGifAnimationsFragmentListener listener) {
        ShowAvailableGifAnimationsFragment fragment = new ShowAvailableGifAnimationsFragment();
        fragment.layer = layer;
        fragment.parentListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with no parent because the AlertDialog takes it through setView;
        // initialize needs rootView to exist first.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        initialize();
        // Cancel has a null handler, so it only closes the dialog and the listener hears nothing.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Animation of " + layer.getFriendlyName())
                .setView(rootView)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        returnSelectedAnimation();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup container) {
        rootView = layoutInflater.inflate(R.layout.fragment_show_available_gif_animations, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeSpinners();
    }

    @Override
    protected void initializeVariables() {
        // A fresh instance of each animation is created for the layer, and this order defines the
        // spinner positions.
        availableLayerAnimations = new LayerAnimation[]{
                new LayerAnimation.FadeIn(layer),
                new LayerAnimation.ZoomIn(layer),
                new LayerAnimation.SlideInFromLeft(layer),
                new LayerAnimation.SlideInFromRight(layer),
                new LayerAnimation.SlideInFromTop(layer),
                new LayerAnimation.SlideInFromBottom(layer)};
    }

    /**
     * Names come from the class and enum names, e.g. "SlideInFromLeft" is shown as "Slide In From
     * Left" and ACCELERATE_DECELERATE as "accelerate decelerate".
     */
    @Override
    protected void initializeSpinners() {
        LayerAnimation currentLayerAnimation = layer.getSelectedAnimation();

        String[] animationNames = new String[availableLayerAnimations.length];
        for (int i = 0; i < availableLayerAnimations.length; i++) {
            animationNames[i] = availableLayerAnimations[i].getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1 $2");
        }
        spAnimation = initializeSpinner(R.id.spAnimation, animationNames);
        // Matching is by class; if the layer's current animation is none of these six, the spinner
        // keeps its default first position, FadeIn.
        for (int i = 0; i < availableLayerAnimations.length; i++) {
            if (availableLayerAnimations[i].getClass() == currentLayerAnimation.getClass()) {
                spAnimation.setSelection(i);
            }
        }

        LayerAnimation.Interpolator[] interpolators = LayerAnimation.Interpolator.values();
        String[] easingNames = new String[interpolators.length];
        for (int i = 0; i < interpolators.length; i++) {
            easingNames[i] = interpolators[i].name().replace('_', ' ').toLowerCase();
        }
        spEasing = initializeSpinner(R.id.spEasing, easingNames);
        // Selecting by ordinal works because easingNames was filled in values() order.
        spEasing.setSelection(currentLayerAnimation.getInterpolator().ordinal());

        String[] speedNames = new String[SPEEDS.length];
        for (int i = 0; i < SPEEDS.length; i++) {
            // Float concatenation gives labels such as "0.5x", "1.0x", "1.5x" and "2.0x".
            speedNames[i] = SPEEDS[i] + "x";
        }
        spSpeed = initializeSpinner(R.id.spSpeed, speedNames);
        for (int i = 0; i < SPEEDS.length; i++) {
            // Exact float equality; a current speed not in SPEEDS leaves the spinner at 0.5x, its
            // first entry.
            if (SPEEDS[i] == currentLayerAnimation.getSpeed()) {
                spSpeed.setSelection(i);
            }
        }
    }

    private Spinner initializeSpinner(int spinnerId, String[] items) {
        Spinner spinner = (Spinner) rootView.findViewById(spinnerId);
        // The same dropdown item layout is used for both the closed spinner and its list.
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items));
        return spinner;
    }

    /**
     * The text pattern settings of the current animation are kept, so a text layer's pattern
     * animation stays as it was.
     */
    private void returnSelectedAnimation() {
        // For example, positions 2, 1 and 3 give SlideInFromLeft, the second interpolator and a
        // speed of 2f.
        LayerAnimation selectedLayerAnimation = availableLayerAnimations[spAnimation.getSelectedItemPosition()];
        selectedLayerAnimation.setInterpolator(LayerAnimation.Interpolator.values()[spEasing.getSelectedItemPosition()]);
        selectedLayerAnimation.setSpeed(SPEEDS[spSpeed.getSelectedItemPosition()]);
        selectedLayerAnimation.setTextPattenAnimationSettings(layer.getSelectedAnimation().getTextPattenAnimationSettings());
        parentListener.onShowAvailableGifAnimationsFragmentDone(selectedLayerAnimation);
    }

    public interface ShowAvailableGifAnimationsFragmentListener {
        void onShowAvailableGifAnimationsFragmentDone(LayerAnimation selectedLayerAnimation);
    }
}
