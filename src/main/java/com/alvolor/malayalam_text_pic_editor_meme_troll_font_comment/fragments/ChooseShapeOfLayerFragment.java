/*
 * Shows a full-screen dialog in which the selected layer's root view is lifted out of its editor
 * parent into a centered preview container, so the user can pick a shape (or none) from a one-row
 * grid and tune that shape's options, with every change applied to the layer live.
 * initializeVariables first snapshots the layer's shape type, shape view, that view's JSON
 * configuration and its border width and color. The back key and back button put the view back at
 * its old index, restore that snapshot and report cancellation. Done puts the view back and keeps
 * the changes. The selected* fields carry the current control values between the sliders, option
 * taps and setSelectedShapeOfLayerType, which packs them into a JSON configuration for the layer.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ShapeOfLayerType;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker.AmbilWarnaDialogV2;
import com.github.florent37.shapeofview.ShapeOfViewV2;
import com.github.florent37.shapeofview.shapes.ArcViewV2;
import com.github.florent37.shapeofview.shapes.CircleViewV2;
import com.github.florent37.shapeofview.shapes.DiagonalViewV2;
import com.github.florent37.shapeofview.shapes.PolygonViewV2;
import com.github.florent37.shapeofview.shapes.StarViewV2;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * Expects newInstance to have set selectedLayer before the view is created, since
 * initializeVariables reads it without a null check.
 */
public class ChooseShapeOfLayerFragment extends FbbDialogFragment {
    /**
     * Receives the cancel or select outcome. While it is null, taps in the shape grid are ignored.
     */
    ChooseShapeLayerFragmentListener parentListener;
    Layer selectedLayer;

    GridView gvShapeOfLayerTypes;
    ShapeOfLayerTypeAdapter shapeOfLayerTypeAdapter;
    List<ShapeOfLayerType> shapeOfLayerTypes;

    FrameLayout flShapeOfLayerViewContainer;

    /**
     * Snapshot taken by initializeVariables before any control writes to the layer.
     * handleBackPressed uses it to undo everything done in this dialog.
     */
    ShapeOfLayerType previousShapeOfLayerType;
    ShapeOfViewV2 previousShapeOfView;
    /**
     * Stays null if the layer had no shape or toJsonObject failed; in either case the back path
     * skips re-parsing.
     */
    JSONObject previousShapeOfViewConfiguration;
    int previousLayerBorderWidth;
    int previousLayerBorderColor;

    /**
     * Both values are stored directly on fields rather than in arguments. Both are dereferenced
     * later without null checks, on the back and Done paths.
     */
    public static ChooseShapeOfLayerFragment newInstance(Layer selectedLayer, ChooseShapeLayerFragmentListener parentListener) {
        ChooseShapeOfLayerFragment controlsFragment = new ChooseShapeOfLayerFragment();
        controlsFragment.parentListener = parentListener;
        controlsFragment.selectedLayer = selectedLayer;
        return controlsFragment;
    }

    /**
     * onShapeOfLayerCancelled fires after the snapshot is restored and the view is back in the
     * editor. onShapeOfLayerSelected fires after the view is back and the new shape is kept.
     */
    public interface ChooseShapeLayerFragmentListener
    {
        void onShapeOfLayerCancelled();
        void onShapeOfLayerSelected();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to the full screen, because the default dialog size
            // would only wrap the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back key restores the layer's previous shape instead of just closing
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to happen before the dialog's content is set, so it is done here,
        // before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    /**
     * Override to define layout
     *
     * @param inflater           layout inflater
     * @param container          layout root container
     * @param savedInstanceState saved instance state
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView has to run first because every initialize helper looks up its views
        // through the rootView field it assigns.
        final View root = inflateRootView(inflater, container);
        initialize();
        return root;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_choose_shape_of_layer, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The order matters. The snapshot is taken before anything touches the layer, the option
        // panels must exist before initializeControlsArea wires them, and
        // setControlsValuesFromLayer needs every slider and panel field to be set.
        initializeVariables();
        initializeLayerArea();
        initializeButtons();
        initializeShapeOfLayerTypesGridView();
        initializeBackgroundOptionsArea();
        initializeControlsArea();
        setControlsValuesFromLayer();
    }

    @Override
    protected void initializeButtons() {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        rootView.findViewById(R.id.imgDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is returned to the editor before the listener is told, so the listener
                // sees the layer back in place with its new shape.
                appendLayerViewBackToEditor();
                parentListener.onShapeOfLayerSelected();
                dismiss();
            }
        });
    }

    /**
     * Undoes the dialog. The view is returned to the editor, the old shape type and view are
     * reattached, and the old border width and color are restored, before the listener is notified
     * and the dialog dismissed.
     */
    private void handleBackPressed() {
        appendLayerViewBackToEditor();
        // When the layer had no shape at open, both values are null, so this clears any shape
        // chosen since.
        selectedLayer.setSelectedShapeOfLayer(previousShapeOfLayerType, previousShapeOfView);
        if (previousShapeOfView != null && previousShapeOfViewConfiguration != null) {
            // The slider and option handlers change the layer's shape view in place, and that view
            // is the same object captured as previousShapeOfView. Parsing the saved JSON back into
            // it undoes those edits.
            previousShapeOfView.parseConfiguration(previousShapeOfViewConfiguration);
        }
        selectedLayer.setSelectedBorderWidth(previousLayerBorderWidth);
        selectedLayer.setSelectedBorderColor(previousLayerBorderColor);
        parentListener.onShapeOfLayerCancelled();
        dismiss();
    }


    /**
     * Where the layer's root view came from, recorded in initializeLayerArea so
     * appendLayerViewBackToEditor can return it exactly.
     */
    ViewGroup previousParentView = null;
    int layerPreviousIndex = -1;
    FrameLayout.LayoutParams previousLayoutParams = null;

    // Region : Layer specific
    protected Layer getCurrentLayer() {
        return selectedLayer;
    }

    protected FrameLayout getLayerRootView() {
        return getCurrentLayer().getRootView();
    }

    protected void initializeLayerArea() {
        // The index is read before the view is removed, while it still describes the view's place
        // in the editor.
        layerPreviousIndex = getCurrentLayer().getIndex();
        flShapeOfLayerViewContainer = rootView.findViewById(R.id.flShapeOfLayerViewContainer);

        // Parent and layout params are captured before removal; once the view is detached
        // getParent no longer gives the editor container.
        previousParentView = (ViewGroup) getLayerRootView().getParent();

        previousLayoutParams = (FrameLayout.LayoutParams) getLayerRootView().getLayoutParams();

        // Android allows a view only one parent, so it must leave the editor before it can be
        // added to the preview container.
        previousParentView.removeView(getLayerRootView());
        // Selection highlight and selectability are turned off while the layer is shown as a
        // preview. appendLayerViewBackToEditor turns them back on.
        getCurrentLayer().setRootViewBackgroundForSelection(false);
        getCurrentLayer().setIsSelectable(false);

        // Replaces the editor's positioning params with wrap-content centered ones for the
        // preview. The originals are kept in previousLayoutParams.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        );
        getLayerRootView().setLayoutParams(flp);
        flShapeOfLayerViewContainer.addView(getLayerRootView());
    }

    /**
     * Reverses initializeLayerArea: detaches the view from the preview and re-inserts it into the
     * recorded parent at the recorded index, so its stacking order among the sibling layers is
     * kept.
     */
    private void appendLayerViewBackToEditor() {
        flShapeOfLayerViewContainer.removeView(getLayerRootView());
        previousParentView.addView(getLayerRootView(), layerPreviousIndex);
        // addView keeps the view's current centered preview params, so the saved editor params are
        // set straight afterwards to restore the layer's placement.
        getLayerRootView().setLayoutParams(previousLayoutParams);
        getCurrentLayer().setRootViewBackgroundForSelection(true);
        getCurrentLayer().setIsSelectable(true);
    }
    // End Region : Layer specific


    @Override
    protected void initializeVariables() {
        previousShapeOfLayerType = null;
        previousShapeOfView = null;
        previousShapeOfViewConfiguration = null;
        // Border width and color are saved even when there is no shape, because with no shape they
        // apply to the layer itself.
        previousLayerBorderWidth = selectedLayer.getSelectedBorderWidth();
        previousLayerBorderColor = selectedLayer.getSelectedBorderColor();
        if (selectedLayer.getSelectedShapeOfLayerType() != null) {
            // The type is rebuilt from its string form through ShapeOfLayerType.from rather than
            // kept as the layer's own reference.
            previousShapeOfLayerType = ShapeOfLayerType.from(selectedLayer.getSelectedShapeOfLayerType().toString());
            previousShapeOfView = selectedLayer.getShapeOfViewInstance();

            try {
                // Serializing the view's current settings lets handleBackPressed undo in-place
                // edits. On JSONException the configuration stays null and no re-parse happens.
                previousShapeOfViewConfiguration = previousShapeOfView.toJsonObject();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each option opens one of the layer's own background dialogs. Those changes are not part of
     * the snapshot above, so handleBackPressed does not revert them.
     */
    protected void initializeBackgroundOptionsArea()
    {
        View bgOptionsArea = rootView.findViewById(R.id.llBackgroundOptions);

        bgOptionsArea.findViewById(R.id.llBackgroundOptions_Color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLayer.showBackgroundColorChooserDialog();
            }
        });

        bgOptionsArea.findViewById(R.id.llBackgroundOptions_Pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Layer.showBackgroundPatternChooserDialog(selectedLayer);
            }
        });

        bgOptionsArea.findViewById(R.id.llBackgroundOptions_Gradient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedLayer.showBackgroundGradientChooserDialog();
            }
        });
    }


    protected void initializeControlsArea()
    {
        // Assigned before the per-shape initializers because the arc, polygon, star and diagonal
        // panels are looked up inside this container; the circle panel is found through rootView.
        llShapeOptionsContainer = rootView.findViewById(R.id.llShapeOptionsContainer);
        initializeCircleArea();
        initializeArcArea();
        initializePolygonArea();
        initializeStarArea();
        initializeDiagonalArea();
     }

    SeekBar sbCircleBorderWidth = null;
    /**
     * Start values for the border controls. setControlsValuesFromLayer overwrites them with the
     * layer's real values.
     */
    int selectedBorderWidth = 1;
    int selectedBorderColor = Color.BLACK;
    LinearLayout llCircleOptions;
    View llBorderColor;

    LinearLayout llShapeOptionsContainer;

    protected void initializeCircleArea()
    {
        llCircleOptions = rootView.findViewById(R.id.llCircleOptions);

        // The label's original text is kept in its tag so each progress change can rebuild "text -
        // value" instead of appending to the previous result.
        TextView tvDisplayNameAndValueLabel = llCircleOptions.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbCircleBorderWidth = (SeekBar) llCircleOptions.findViewById(R.id.sbCircleBorderWidth);
        sbCircleBorderWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for programmatic setProgress calls too, so the label always matches
                // the slider. Only changes made by the user's drag go on to modify the layer. For
                // example, progress 12 shows "<label> - 12".
                tvDisplayNameAndValueLabel.setText(tvDisplayNameAndValueLabel.getTag() + " - " + progress);
                if (!fromUser) return;
                setSelectedBorderWidth(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        // The border width slider ranges from 0 to 100.
        sbCircleBorderWidth.setMax(100);
        // Changes the current progress by one step. This counts as a programmatic change, so it
        // refreshes the label without writing to the layer.
        sbCircleBorderWidth.incrementProgressBy(1);


        // This swatch shows the current border color and opens the color picker when tapped.
        llBorderColor = llCircleOptions.findViewById(R.id.llBorderColor);

        llBorderColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAmbiWarnaForBorderColor();
            }
        });
    }

    protected void setSelectedBorderWidth(int progress) {
        selectedBorderWidth = progress;
        updateBorderOfCircleShapeOfLayerPreview();
    }

    /**
     * The picker opens on the current selectedBorderColor and is given the editor's shared
     * instance as its context. Cancelling leaves both the layer and the swatch unchanged.
     */
    protected void showAmbiWarnaForBorderColor() {
        new AmbilWarnaDialogV2(Editor.getSharedInstance(), selectedBorderColor, true, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {

            }

            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                // The layer is updated before the swatch, so the preview and the swatch both end
                // up showing the chosen color.
                setSelectedBorderColor(color);
                llBorderColor.setBackgroundColor(color);
            }
        }).show();
    }

    protected void setSelectedBorderColor(int color) {
        selectedBorderColor = color;
        updateBorderOfCircleShapeOfLayerPreview();
    }

    /**
     * There are three cases. With no shape, the width and color go onto the layer itself. With a
     * non-circle shape, the layer's border width is forced to 0 and only the color is kept. With a
     * circle, the layer's own border is zeroed and the CircleViewV2 draws the border in pixels
     * instead.
     */
    private void updateBorderOfCircleShapeOfLayerPreview() {
        if (selectedLayer == null) return;
        if (selectedShapeOfLayerType == null) {
            selectedLayer.setSelectedBorderWidth(selectedBorderWidth);
            selectedLayer.setSelectedBorderColor(selectedBorderColor);
            return;
        }
        if (selectedShapeOfLayerType != ShapeOfLayerType.CIRCLE) {
            selectedLayer.setSelectedBorderWidth(0);
            selectedLayer.setSelectedBorderColor(selectedBorderColor);
            return;
        }
        // The cast is valid because this branch is reached only when the selected type is CIRCLE.
        CircleViewV2 shapeOfView = (CircleViewV2) selectedLayer.getShapeOfViewInstance();
        if (shapeOfView == null) return;
        selectedLayer.setSelectedBorderWidth(0);
        selectedLayer.setSelectedBorderColor(selectedBorderColor);
        shapeOfView.setBorderColor(selectedBorderColor);
        shapeOfView.setBorderWidthPx(selectedBorderWidth);
    }

    SeekBar sbArcHeight = null;
    /**
     * Holds the real arc height, which is the slider progress plus 25.
     */
    int selectedArcHeight = 10;
    LinearLayout llArcOptions;
    protected void initializeArcArea()
    {
        llArcOptions = llShapeOptionsContainer.findViewById(R.id.llArcOptions);
        llArcOptions.setVisibility(View.GONE);

        TextView tvDisplayNameAndValueLabel = llArcOptions.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbArcHeight = (SeekBar) llArcOptions.findViewById(R.id.sbArcHeight);
        sbArcHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider range 0..100 is shifted to an arc height of 25..125. For example,
                // progress 40 shows and applies 65. setControlsValuesFromLayer subtracts the same
                // 25 when loading.
                tvDisplayNameAndValueLabel.setText(tvDisplayNameAndValueLabel.getTag() + " - " + (progress+25));
                if (!fromUser) return;
                setSelectedArcHeight(progress+25);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        sbArcHeight.setMax(100);
        // Moves the slider by 4 at creation. As a programmatic change this only updates the label;
        // setControlsValuesFromLayer sets the real value afterwards for arcs.
        sbArcHeight.incrementProgressBy(4);
    }


    protected void setSelectedArcHeight(int progress) {
        selectedArcHeight = progress;
        updateArcHeightOfArcShapeOfLayerPreview();
    }

    /**
     * Assumes the layer's current shape view is an ArcViewV2. The arc slider is only visible when
     * showHideRelevantControls shows the ARC panel.
     */
    private void updateArcHeightOfArcShapeOfLayerPreview() {
        if (selectedShapeOfLayerType == null) return;
        if (selectedLayer == null) return;
        ArcViewV2 shapeOfView = (ArcViewV2) selectedLayer.getShapeOfViewInstance();
        if (shapeOfView == null) return;
        shapeOfView.setArcHeight(selectedArcHeight);
    }


    /**
     * Number of sides sent to a polygon shape, 4 until the user taps an option or the layer's
     * polygon is loaded.
     */
    int selectedPolygonNumberOfSides = 4;
    LinearLayout llPolygonOptions;
    LinearLayout llPolygonNumberOfSideOptionItems;
    protected void initializePolygonArea() {
        llPolygonOptions = llShapeOptionsContainer.findViewById(R.id.llPolygonOptions);
        llPolygonOptions.setVisibility(View.GONE);

        llPolygonNumberOfSideOptionItems = (LinearLayout) llPolygonOptions.findViewById(R.id.llPolygonNumberOfSideOptionItems);
        // Each child's tag holds its number of sides as text, and that tag is what is parsed on
        // tap.
        for (int i=0; i<llPolygonNumberOfSideOptionItems.getChildCount(); i++)
        {
            llPolygonNumberOfSideOptionItems.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedPolygonNumberOfSides(Integer.parseInt(view.getTag().toString()));
                    // setSelectedPolygonNumberOfSides has just reset every option to normal scale,
                    // so enlarging the tapped view afterwards leaves only that one highlighted.
                    view.setScaleX(1.2f);
                    view.setScaleY(1.2f);
                }
            });
        }

    }

    /**
     * Pushes the count to the preview and then resets every option's scale. The caller
     * re-highlights the chosen option after this returns.
     */
    protected void setSelectedPolygonNumberOfSides(int progress) {
        selectedPolygonNumberOfSides = progress;
        log("Setting new setSelectedPolygonNumberOfSides ("+progress+")");
        updatePolygonNumberOfSidesOfPolygonShapeOfLayerPreview();
        // Reset all
        for (int i=0; i<llPolygonNumberOfSideOptionItems.getChildCount(); i++)
        {
            llPolygonNumberOfSideOptionItems.getChildAt(i).setScaleX(1.0f);
            llPolygonNumberOfSideOptionItems.getChildAt(i).setScaleY(1.0f);
        }
    }

    private void updatePolygonNumberOfSidesOfPolygonShapeOfLayerPreview() {
        if (selectedShapeOfLayerType == null) return;
        if (selectedLayer == null) return;
        // The cast assumes the current shape is a polygon. Its options are only visible for
        // POLYGON.
        PolygonViewV2 shapeOfView = (PolygonViewV2) selectedLayer.getShapeOfViewInstance();
        if (shapeOfView == null) return;
        shapeOfView.setNoOfSides(selectedPolygonNumberOfSides);
    }




    /**
     * Number of points sent to a star shape, 5 until the user taps an option or the layer's star
     * is loaded.
     */
    int selectedStarNumberOfPoints = 5;
    LinearLayout llStarOptions;
    LinearLayout llStarNumberOfPointOptionItems = null;
    protected void initializeStarArea() {
        llStarOptions = llShapeOptionsContainer.findViewById(R.id.llStarOptions);
        llStarOptions.setVisibility(View.GONE);

        llStarNumberOfPointOptionItems = (LinearLayout) llStarOptions.findViewById(R.id.llStarNumberOfPointOptionItems);
        // As with polygons, each child's tag holds its number of points as text.
        for (int i=0; i<llStarNumberOfPointOptionItems.getChildCount(); i++)
        {
            llStarNumberOfPointOptionItems.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedStarNumberOfPoints(Integer.parseInt(view.getTag().toString()));
                    // This runs after setSelectedStarNumberOfPoints has reset all scales, so only
                    // the tapped option stays enlarged.
                    view.setScaleX(1.2f);
                    view.setScaleY(1.2f);
                }
            });
        }

    }

    /**
     * Updates the preview, then returns every option to normal scale so the caller can highlight
     * just the tapped one.
     */
    protected void setSelectedStarNumberOfPoints(int progress) {
        selectedStarNumberOfPoints = progress;
        log("Setting new setSelectedStarNumberOfPoints ("+progress+")");
        updateStarNumberOfPointsOfStarShapeOfLayerPreview();
        // Reset all
        for (int i=0; i<llStarNumberOfPointOptionItems.getChildCount(); i++)
        {
            llStarNumberOfPointOptionItems.getChildAt(i).setScaleX(1.0f);
            llStarNumberOfPointOptionItems.getChildAt(i).setScaleY(1.0f);
        }
    }

    private void updateStarNumberOfPointsOfStarShapeOfLayerPreview() {
        if (selectedShapeOfLayerType == null) return;
        if (selectedLayer == null) return;
        // The cast relies on the star panel being visible only for the STAR type.
        StarViewV2 shapeOfView = (StarViewV2) selectedLayer.getShapeOfViewInstance();
        if (shapeOfView == null) return;
        shapeOfView.setNoOfPoints(selectedStarNumberOfPoints);
    }




    LinearLayout llDiagonalOptions;
    SeekBar sbDiagonalAngle = null;
    /**
     * Defaults for the diagonal shape, replaced by the layer's values when it already has a
     * diagonal. Position and direction hold the integer tags of the segmented buttons.
     */
    int selectedDiagonalAngle = 10;
    SegmentedGroup sgDiagonalPosition, sgDiagonalDirection;
    int selectedDiagonalPosition = 1;
    int selectedDiagonalDirection = 1;
    protected void initializeDiagonalArea() {
        llDiagonalOptions = llShapeOptionsContainer.findViewById(R.id.llDiagonalOptions);
        llDiagonalOptions.setVisibility(View.GONE);

        initializeDiagonalArea_Angle();
        initializeDiagonalArea_Position();
        initializeDiagonalArea_Direction();
    }

    protected void initializeDiagonalArea_Angle()
    {
        View viewDiagonalAngle = llDiagonalOptions.findViewById(R.id.llDiagonalAngle);
        // The label lives inside the llDiagonalAngle row, but the slider is looked up from the
        // whole diagonal panel.
        TextView tvDisplayNameAndValueLabel = viewDiagonalAngle.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbDiagonalAngle = (SeekBar) llDiagonalOptions.findViewById(R.id.sbDiagonalAngle);
        sbDiagonalAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The angle is used directly from the slider, with no offset, across 0..100. As
                // with the other sliders, only changes made by the user reach the layer.
                tvDisplayNameAndValueLabel.setText(tvDisplayNameAndValueLabel.getTag() + " - " + progress);
                if (!fromUser) return;
                setSelectedDiagonalAngle(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        sbDiagonalAngle.setMax(100);
        sbDiagonalAngle.incrementProgressBy(4);
    }

    protected void setSelectedDiagonalAngle(int progress) {
        selectedDiagonalAngle = progress;
        updateDiagonalAngleOfDiagonalShapeOfLayerPreview();
    }

    protected void initializeDiagonalArea_Position()
    {
        sgDiagonalPosition = (SegmentedGroup) llDiagonalOptions.findViewById(R.id.sgDiagonalPosition);
        sgDiagonalPosition.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup reports -1 when its check is cleared, as clearCheck does in
                // setControlsValuesFromLayer, so that event is ignored.
                if (checkedId <= -1) return;
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                if (radioButton == null) return;
                // Each segmented button's tag holds the integer position value as text.
                setSelectedDiagonalPosition(Integer.parseInt(radioButton.getTag().toString()));
            }
        });

    }

    protected void setSelectedDiagonalPosition(int progress) {
        selectedDiagonalPosition = progress;
        updateDiagonalAngleOfDiagonalShapeOfLayerPreview();
    }

    protected void initializeDiagonalArea_Direction()
    {
        sgDiagonalDirection = (SegmentedGroup) llDiagonalOptions.findViewById(R.id.sgDiagonalDirection);
        sgDiagonalDirection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same guard as for position: a cleared check (-1) or a missing button changes
                // nothing.
                if (checkedId <= -1) return;
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                if (radioButton == null) return;
                setSelectedDiagonalDirection(Integer.parseInt(radioButton.getTag().toString()));
            }
        });

    }

    protected void setSelectedDiagonalDirection(int progress) {
        selectedDiagonalDirection = progress;
        updateDiagonalAngleOfDiagonalShapeOfLayerPreview();
    }

    /**
     * All three diagonal values are sent together on every change, so the view always reflects the
     * full current selection, not just the one field that changed.
     */
    private void updateDiagonalAngleOfDiagonalShapeOfLayerPreview() {
        if (selectedShapeOfLayerType == null) return;
        if (selectedLayer == null) return;
        DiagonalViewV2 shapeOfView = (DiagonalViewV2) selectedLayer.getShapeOfViewInstance();
        if (shapeOfView == null) return;
        shapeOfView.setDiagonalAngle(selectedDiagonalAngle);
        shapeOfView.setDiagonalPosition(selectedDiagonalPosition);
        shapeOfView.setDiagonalDirection(selectedDiagonalDirection);
    }




    /**
     * Null means the "None" option: the layer has no shape and the border controls apply to the
     * layer itself.
     */
    ShapeOfLayerType selectedShapeOfLayerType;
    /**
     * The null branch removes the shape and re-applies the current border to the layer itself.
     * Otherwise the current control values for the chosen type are packed into JSON and handed to
     * the layer, so switching shapes carries over the last values used. For example, picking STAR
     * with the defaults sends {"starNumberOfPoints":5}.
     */
    private void setSelectedShapeOfLayerType(ShapeOfLayerType shapeOfLayerType) {
        selectedShapeOfLayerType = shapeOfLayerType;

        if (selectedShapeOfLayerType == null)
        {
            showHideRelevantControls();
            selectedLayer.setSelectedShapeOfLayer(selectedShapeOfLayerType);
            selectedLayer.setSelectedBorderColor(selectedBorderColor);
            selectedLayer.setSelectedBorderWidth(selectedBorderWidth);
            return;
        }

        // Keys are written only for the chosen type. Types not named in the switch get an empty
        // object.
        JSONObject newSelectedConfiguration = new JSONObject();
        try {
            switch (selectedShapeOfLayerType)
            {
                case CIRCLE:
                    newSelectedConfiguration.put("circleBorderWidth", selectedBorderWidth);
                    newSelectedConfiguration.put("circleBorderColor", selectedBorderColor);
                    break;

                case ARC:
                    newSelectedConfiguration.put("arcHeight", selectedArcHeight);
                    break;

                case STAR:
                    newSelectedConfiguration.put("starNumberOfPoints", selectedStarNumberOfPoints);
                    break;

                case POLYGON:
                    newSelectedConfiguration.put("polygonNumberOfSides", selectedPolygonNumberOfSides);
                    break;

                case DIAGONAL:
                    newSelectedConfiguration.put("diagonalAngle", selectedDiagonalAngle);
                    newSelectedConfiguration.put("diagonalDirection", selectedDiagonalDirection);
                    newSelectedConfiguration.put("diagonalPosition", selectedDiagonalPosition);
                    break;
            }
        }
        catch (Exception exp) {
            log("Error creating configuration Json Object : " + exp);
            exp.printStackTrace();
        }
        selectedLayer.setSelectedShapeOfLayerWithConfiguration(selectedShapeOfLayerType, newSelectedConfiguration);
        // The panel is switched after the layer has its new shape, so the visible controls match
        // the shape they will edit.
        showHideRelevantControls();
    }


    /**
     * Hides every panel in the options container, then shows the one that matches the type. "None"
     * shows the circle panel because its border width and color controls also apply to a layer
     * without a shape.
     */
    private void showHideRelevantControls() {
        for (int i=0; i<llShapeOptionsContainer.getChildCount(); i++)
        {
            llShapeOptionsContainer.getChildAt(i).setVisibility(View.GONE);
        }

        if (selectedShapeOfLayerType == null) {
            llCircleOptions.setVisibility(View.VISIBLE);
            return;
        }

        switch (selectedShapeOfLayerType)
        {
            case CIRCLE:
                llCircleOptions.setVisibility(View.VISIBLE);
                break;

            case ARC:
                llArcOptions.setVisibility(View.VISIBLE);
                break;

            case STAR:
                llStarOptions.setVisibility(View.VISIBLE);
                break;

            case POLYGON:
                llPolygonOptions.setVisibility(View.VISIBLE);
                break;

            case DIAGONAL:
                llDiagonalOptions.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Loads the controls from the layer's current state so they start where the layer is. The
     * setProgress calls are programmatic, so they update labels without writing back to the layer.
     */
    private void setControlsValuesFromLayer() {
        if (selectedLayer.getSelectedShapeOfLayerType() == null)
        {
            // With no shape, only the border controls matter, and they are filled from the layer's
            // own border.
            sbCircleBorderWidth.setProgress(selectedLayer.getSelectedBorderWidth());
            selectedBorderWidth = selectedLayer.getSelectedBorderWidth();
            llBorderColor.setBackgroundColor(selectedLayer.getSelectedBorderColor());
            selectedBorderColor = selectedLayer.getSelectedBorderColor();

            selectedShapeOfLayerType = null;
            return;
        }

        log("setControlsValuesFromLayer : " + previousShapeOfViewConfiguration);
        selectedShapeOfLayerType = selectedLayer.getSelectedShapeOfLayerType();
        // The matching panel is shown before its values are filled in.
        showHideRelevantControls();
        switch (selectedShapeOfLayerType)
        {
            case CIRCLE:
                sbCircleBorderWidth.setProgress((int) ((CircleViewV2) (selectedLayer.getShapeOfViewInstance())).getBorderWidth());
                // The selected width is read back from the slider, so a shape border above the
                // slider's max of 100 is stored as 100.
                selectedBorderWidth = sbCircleBorderWidth.getProgress();
                llBorderColor.setBackgroundColor(((CircleViewV2) (selectedLayer.getShapeOfViewInstance())).getBorderColor());
                selectedBorderColor = ((CircleViewV2) (selectedLayer.getShapeOfViewInstance())).getBorderColor();
                break;

            case ARC:
                selectedArcHeight = (int) ((ArcViewV2) (selectedLayer.getShapeOfViewInstance())).getArcHeight();
                // This reverses the +25 offset: a stored height of 65 puts the slider at 40.
                sbArcHeight.setProgress(selectedArcHeight-25);
                break;

            case DIAGONAL:
                sbDiagonalAngle.setProgress((int) ((DiagonalViewV2) (selectedLayer.getShapeOfViewInstance())).getDiagonalAngle());
                selectedDiagonalAngle = sbDiagonalAngle.getProgress();
                selectedDiagonalPosition = ((DiagonalViewV2) (selectedLayer.getShapeOfViewInstance())).getDiagonalPosition();
                selectedDiagonalDirection = ((DiagonalViewV2) (selectedLayer.getShapeOfViewInstance())).getDiagonalDirection();

                // Clearing first lets the matching button be checked fresh. That check fires the
                // listener, which re-sends the values just read. Any failure, such as no button
                // with that tag, is shown as a toast.
                try {
                    sgDiagonalDirection.clearCheck();
                    ((RadioButton) sgDiagonalDirection.findViewWithTag(selectedDiagonalDirection + "")).setChecked(true);
                    sgDiagonalPosition.clearCheck();
                    ((RadioButton) sgDiagonalPosition.findViewWithTag(selectedDiagonalPosition + "")).setChecked(true);
                }
                catch (Exception exp)
                {
                    FbbUtils.showShortToast(getActivity(), "Exp caught : " + exp.toString());
                    exp.printStackTrace();
                }
                break;

            case POLYGON:
                // The count is turned into an int by going through its string form.
                selectedPolygonNumberOfSides = Integer.parseInt(((PolygonViewV2) (selectedLayer.getShapeOfViewInstance())).getNoOfSides() + "");
                // The option whose string tag equals the current count is highlighted.
                // findViewWithTag compares with equals, so the tag must be exactly that text.
                View vPoly = llPolygonNumberOfSideOptionItems.findViewWithTag(selectedPolygonNumberOfSides + "");
                vPoly.setScaleX(1.2f);
                vPoly.setScaleY(1.2f);
                break;
            case STAR:
                selectedStarNumberOfPoints = Integer.parseInt(((StarViewV2) (selectedLayer.getShapeOfViewInstance())).getNoOfPoints() + "");
                View vStar = llStarNumberOfPointOptionItems.findViewWithTag(selectedStarNumberOfPoints + "");
                vStar.setScaleX(1.2f);
                vStar.setScaleY(1.2f);
                break;
        }
    }

    /**
     * Fills the single-row shape picker. The grid's first cell is "None", followed by one cell per
     * ShapeOfLayerType value.
     */
    private void initializeShapeOfLayerTypesGridView() {
        gvShapeOfLayerTypes = rootView.findViewById(R.id.gvShapeOfLayerTypes);

        shapeOfLayerTypes = Arrays.asList(ShapeOfLayerType.values());
        shapeOfLayerTypeAdapter = new ShapeOfLayerTypeAdapter(getActivity(), shapeOfLayerTypes);
        // One column per item, including the extra "None" item the adapter adds, keeps every
        // choice in a single row.
        gvShapeOfLayerTypes.setNumColumns(shapeOfLayerTypeAdapter.getCount());
        gvShapeOfLayerTypes.setAdapter(shapeOfLayerTypeAdapter);

        gvShapeOfLayerTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The local selectedShapeOfLayerType shadows the field, which
                // setSelectedShapeOfLayerType then assigns. A null item (the "None" cell) selects
                // no shape.
                if (parentListener == null) return;
                ShapeOfLayerType selectedShapeOfLayerType = null;

                Object data = adapterView.getItemAtPosition(pos);
                if (data != null) selectedShapeOfLayerType = (ShapeOfLayerType) data;
                log("shapeOfLayerType : selected : " + selectedShapeOfLayerType);
                setSelectedShapeOfLayerType(selectedShapeOfLayerType);

                try {
                    // setSelection needs the chosen cell's view to already be cached by getView.
                    // If it is not, the exception is caught and only the highlight is skipped.
                    shapeOfLayerTypeAdapter.setSelection(selectedShapeOfLayerType);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gvShapeOfLayerTypes.getLayoutParams();
        // Each column is 80dp wide, so the grid is widened to 80dp times the item count; for
        // example, six items give 480dp.
        params.width = FbbUtils.convertDpToPixels(getActivity(), 80) * (gvShapeOfLayerTypes.getCount());
        gvShapeOfLayerTypes.setLayoutParams(params);

        gvShapeOfLayerTypes.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 80));

        // Posted so it runs after the grid has laid out and getView has cached the cells, and then
        // highlights the layer's current shape.
        gvShapeOfLayerTypes.post(new Runnable() {
            public void run() {
                try {
                    shapeOfLayerTypeAdapter.setSelection(getCurrentLayer().getSelectedShapeOfLayerType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }



    /**
     * Builds one view per item and caches it under "Shape_" plus the type name ("Shape_" alone for
     * None), ignoring convertView. The same View objects therefore stay alive, and setSelection
     * can restyle them directly.
     */
    static class ShapeOfLayerTypeAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<ShapeOfLayerType> items;
        HashMap<String, View> viewsCache;

        public ShapeOfLayerTypeAdapter(Context context, List<ShapeOfLayerType> data) {
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
            items = new ArrayList<>();
            // The leading null is the "None" option, so positions are shifted by one relative to
            // ShapeOfLayerType.values().
            items.add(null); // null item for "None" Shape type option
            items.addAll(data);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0; click handling uses the position and the item instead.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View resultView = convertView;

            Object d = getItem(i);

            ShapeOfLayerType shapeOfLayerType = null;
            if (d != null) shapeOfLayerType = (ShapeOfLayerType) d;

            String key = "Shape_";
            // Null and non-null types get different keys, so "None" has its own cached view.
            if (shapeOfLayerType != null) key += shapeOfLayerType.toString();

            if (!viewsCache.containsKey(key)) {
                // A cell is inflated only the first time its key is seen; later calls reuse the
                // cached view.
                View view = this.layoutInflater.inflate(R.layout.item_shape_image_type, null);

                if (shapeOfLayerType == null) {
                    ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.ic_shape_of_layer_none);
                } else {
                    ((ImageView) view.findViewById(R.id.imageView)).setImageResource(shapeOfLayerType.getThumbnailResource());
                }

                viewsCache.put(key, view);
                resultView = view;

            } else {
                resultView = viewsCache.get(key);
            }

            return resultView;
        }

        /**
         * Dims every cached cell to 40% opacity and 75% scale, then restores full opacity and size
         * for the cell matching the given type. Null highlights "None". It throws if that cell has
         * not been built yet.
         */
        public void setSelection(ShapeOfLayerType selectedShapeOfLayerType) {
            FbbUtils.log("setSelection : " + selectedShapeOfLayerType);
            // First reset all to default state
            for (View tv : viewsCache.values()) {
                tv.setAlpha(0.4f);
                tv.setScaleX(0.75f);
                tv.setScaleY(0.75f);
            }

            String key = "Shape_";
            if (selectedShapeOfLayerType != null) key += selectedShapeOfLayerType.toString();
            // Now select the provided one
            View view = viewsCache.get(key);
            view.setAlpha(1.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
        }
    }
}
