/*
 * Shows a full-screen dialog in which the user builds a gradient of two to five colours and
 * returns it to the caller through CreateGradientFragmentListener. It starts from the selected
 * layer's background gradient, or else the editor's, or else the first saved or sample gradient,
 * and copies that gradient's orientation, radius, colour count and colours into the selected*
 * fields. Each control (direction buttons, radius seek bar, colour-count radio group, colour
 * swatches and gradient tiles) writes into those fields, then rebuilds latestGradientDrawableV2
 * and paints it on the preview frame. OK passes latestGradientDrawableV2 to the listener, while
 * back and cancel report a cancellation, and both then dismiss. Gradients the user saves and the
 * sample list are each kept as a JSON array string in shared preferences.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.GradientDrawableV2;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker.AmbilWarnaDialogV2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import yuku.ambilwarna.AmbilWarnaDialogV1;

/**
 * Instances are meant to be created through newInstance, which puts the listener, editor and layer
 * straight into fields; nothing in this class reads fragment arguments.
 */
@SuppressWarnings("deprecation")
public class CreateGradientFragment extends FbbDialogFragment {

    /**
     * selectedLayer may be null, and then initialize edits the editor's background gradient
     * instead. parentListener is called with no null check on OK and on every back path, so it
     * must be set here.
     */
    public static CreateGradientFragment newInstance(Editor editor,Layer selectedLayer, CreateGradientFragmentListener parentListener) {
        CreateGradientFragment createGradientFragment = new CreateGradientFragment();
        createGradientFragment.parentListener = parentListener;
        createGradientFragment.editor = editor;
        createGradientFragment.selectedLayer = selectedLayer;
        return createGradientFragment;
    }


    /**
     * Each close through the OK, cancel or back controls, or the system back key, calls one of
     * these just before dismiss.
     */
    public interface CreateGradientFragmentListener {
        void onCreateGradientCancelled();
        /**
         * Receives the object held in latestGradientDrawableV2 at the moment OK is tapped.
         */
        void onCreateGradientDone(GradientDrawableV2 result);
    }

    CreateGradientFragmentListener parentListener;

    Editor editor;
    Layer selectedLayer;

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The anonymous subclass routes the hardware back key through handleBackPressed, so the
        // listener hears a cancellation and the dialog is not just closed.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // requestFeature has to run before the dialog gets its content, so it is done at creation.
        // The transparent window background leaves the inflated layout to draw all visible edges.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize and every step under it read rootView, so inflation must come first.
        inflateRootView(inflater,container);
        initialize();
        return rootView;
    }



    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_create_gradient, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Buttons are wired first, and then initializeControls binds the editing widgets and loads
        // the starting gradient.
        initializeVariables();
        initializeButtons();

        // A selected layer's background gradient is edited when there is one, and otherwise the
        // editor's. If either getter returns null, initializeControls falls back to the first
        // saved or sample gradient.
        if(selectedLayer!=null) {
            initializeControls(selectedLayer.getSelectedBackgroundGradient());
        }else {
            initializeControls(editor.getBackgroundGradient());
        }

    }

    @Override
    protected void initializeVariables() {


    }

    @Override
    protected void initializeButtons() {
        // The toolbar back arrow and the cancel button behave like the system back key and report
        // a cancellation.
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
        rootView.findViewById(R.id.llCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
        // Hands over whatever initializeControls or the last updateGradientPreview stored in
        // latestGradientDrawableV2.
        rootView.findViewById(R.id.llOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentListener.onCreateGradientDone(latestGradientDrawableV2);
                dismiss();
            }
        });
        // Appends the current gradient to the saved list and rebuilds the tile strip, where it
        // then shows as the first tile.
        rootView.findViewById(R.id.llSaveToSampleGradients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToSavedGradients(latestGradientDrawableV2);
            }
        });

        // The JSON share action is made visible and wired only for users the registration manager
        // reports as template admins. For everyone else the view keeps the visibility set in the
        // layout.
        if(UserRegistrationManager.getInstance(getActivity()).isTemplateAdmin()) {
            rootView.findViewById(R.id.tvShareJsonOfGradient).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tvShareJsonOfGradient).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(latestGradientDrawableV2==null){
                        return;
                    }
                    try {
                        // toString(2) pretty-prints the JSON with two-space indentation. Any
                        // exception, including a JSONException, is only printed, and no share menu
                        // opens.
                        FbbUtils.showNativeShareMenuForSharingText(getActivity(), latestGradientDrawableV2.toJsonObject().toString(2), "Share Json", true, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Used by the system back key, the back arrow and the cancel button. The listener is told
     * first and the dialog is closed afterwards.
     */
    private void handleBackPressed() {
        parentListener.onCreateGradientCancelled();
        dismiss();
    }

    /**
     * flGradientPreview is bound before anything else because every preview update paints on it.
     * The four init calls bind views and listeners, and initializeSampleGradients also fills the
     * tile strip and returns the fallback gradient.
     */
    private void initializeControls(GradientDrawableV2 existingGradientV2) {
        flGradientPreview = rootView.findViewById(R.id.flGradientPreview);

        initializeGradientDirectionTable();
        initializeGradientAngleSeekBar();
        initializeGradientColorPickers();
        GradientDrawableV2 startingGradient = initializeSampleGradients();
        if(existingGradientV2!=null){
            latestGradientDrawableV2 = existingGradientV2;
        }else {
            latestGradientDrawableV2 = startingGradient;
        }

        // Copies the starting gradient into the editing fields, so each later control change
        // replaces one value and keeps the others.
        selectedGradientColor_1 = latestGradientDrawableV2.color1;
        selectedGradientColor_2 = latestGradientDrawableV2.color2;
        selectedGradientColor_3 = latestGradientDrawableV2.color3;
        selectedGradientColor_4 = latestGradientDrawableV2.color4;
        selectedGradientColor_5 = latestGradientDrawableV2.color5;

        selectedGradientOrientation = latestGradientDrawableV2.orientation;
        selectedGradientRadius = latestGradientDrawableV2.radius;
        selectedGradientNumberOfColors = latestGradientDrawableV2.numberOfColors;

        latestGradientDrawableV2.onBackgroundOf(flGradientPreview);

        // Widgets are synced last. Their listeners are already installed at this point, so the
        // changes made here can fire them.
        updateUiControlsBasedOnCurrentSelectedConfiguration();
    }

    /**
     * Pushes the editing fields into the widgets: swatch colours, the checked count button, the
     * seek bar position, the direction highlight and how many swatches are visible.
     */
    private void updateUiControlsBasedOnCurrentSelectedConfiguration() {
        vGradientColor1.setBackgroundColor(selectedGradientColor_1);
        vGradientColor2.setBackgroundColor(selectedGradientColor_2);
        // Swatches 3 to 5 are repainted only when their stored colour is not -1; otherwise they
        // keep the background they already had.
        if(selectedGradientColor_3!=-1){ vGradientColor3.setBackgroundColor(selectedGradientColor_3); }
        if(selectedGradientColor_4!=-1){ vGradientColor4.setBackgroundColor(selectedGradientColor_4); }
        if(selectedGradientColor_5!=-1){ vGradientColor5.setBackgroundColor(selectedGradientColor_5); }

        ((RadioButton)rgGradientNumberOfColors.getChildAt(selectedGradientNumberOfColors-2)).setChecked(true);
        // The count button checked just above is child number count - 2, so counts 2 to 5 map to
        // radio-group children 0 to 3. The seek bar holds radius / 10 with integer division, so a
        // radius of 617 shows as progress 61.
        sbGradientAngle.setProgress(selectedGradientRadius/10);
        updateSelectedGradientDirectionUi(selectedGradientOrientation);
        updateSelectedNumberOfColorsUi(selectedGradientNumberOfColors);
    }

    FrameLayout flGradientPreview;

    /**
     * Contains only TableRows whose children are direction buttons; the linear buttons carry an
     * Orientation constant name as their tag.
     */
    TableLayout tlGradientDirectionButtons;
    /**
     * Sets the radius in steps of ten. Its parent row is shown only while the radial choice is
     * selected.
     */
    SeekBar sbGradientAngle;

    View vGradientColor1,vGradientColor2,vGradientColor3,vGradientColor4,vGradientColor5;
    /**
     * Holds the same five swatches in colour order, so index i belongs to colour i + 1. It is used
     * to show only the first N swatches.
     */
    View[] vGradientColors;

    /**
     * Holds the saved tiles first and the sample tiles after them; removeFromSavedGradients relies
     * on the saved tiles starting at child 0.
     */
    LinearLayout llSampleGradients;

    RadioGroup rgGradientNumberOfColors;


    /**
     * Working copy of the gradient being edited. initializeControls replaces these defaults before
     * the screen is used.
     */
    int selectedGradientColor_1 = Color.BLUE;
    int selectedGradientColor_2 = Color.RED;
    int selectedGradientColor_3 = Color.WHITE;
    int selectedGradientColor_4 = Color.WHITE;
    int selectedGradientColor_5 = Color.WHITE;

    /**
     * Kept between 2 and 5, matching the four radio buttons and the five swatches.
     */
    int selectedGradientNumberOfColors = 2;

    /**
     * A null orientation means the radial choice throughout this class.
     */
    GradientDrawable.Orientation selectedGradientOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
    int selectedGradientRadius = 250;

    /**
     * The last gradient built, shown in the preview and returned on OK. Each preview update
     * replaces it with a new object.
     */
    GradientDrawableV2 latestGradientDrawableV2;

    private void initializeGradientDirectionTable() {
        tlGradientDirectionButtons = rootView.findViewById(R.id.tlGradientDirectionButtons);
        // Reads the clicked view's tag as the name of an Orientation constant. valueOf throws if a
        // tag is not exactly a constant name.
        View.OnClickListener onGradientDirectionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = view.getTag().toString();
                GradientDrawable.Orientation selectedOrientation = GradientDrawable.Orientation.valueOf(tag);
                updateGradientPreview_Direction(selectedOrientation);
                updateSelectedGradientDirectionUi(selectedOrientation);
            }
        };

        // The radial button passes null, which both the preview update and the highlight code
        // treat as radial.
        View.OnClickListener onGradientDirectionRadialClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateGradientPreview_Direction(null);
                updateSelectedGradientDirectionUi(null);
            }
        };


        // The eight linear directions share one listener, and only the radial button has a
        // listener of its own.
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_BR_TL).setOnClickListener(onGradientDirectionClickListener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_BOTTOM_TOP).setOnClickListener(onGradientDirectionClickListener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_BL_TR).setOnClickListener(onGradientDirectionClickListener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_RIGHT_LEFT).setOnClickListener(onGradientDirectionClickListener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_RADIAL).setOnClickListener(onGradientDirectionRadialClickListener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_LEFT_RIGHT).setOnClickListener(onGradientDirectionClickListener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_TR_BL).setOnClickListener(onGradientDirectionClickListener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_TOP_BOTTOM).setOnClickListener(onGradientDirectionClickListener);
        tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_TL_BR).setOnClickListener(onGradientDirectionClickListener);

    }

    /**
     * Highlights the button for the given orientation and shows or hides the radius row to match.
     */
    private void updateSelectedGradientDirectionUi(GradientDrawable.Orientation selectedOrientation)
    {

        for(int r=0;r<tlGradientDirectionButtons.getChildCount();r++)
        {
            View row = tlGradientDirectionButtons.getChildAt(r);
            TableRow tableRow = (TableRow)row;

            for(int ci=0;ci<tableRow.getChildCount();ci++)
            {
                View currentDirectionButton = tableRow.getChildAt(ci);
                // Every button is first dimmed to 0.4 alpha and 0.75 scale. A button whose tag
                // matches is then restored to full alpha and size.
                currentDirectionButton.setAlpha(0.4f);
                currentDirectionButton.setScaleX(0.75f); currentDirectionButton.setScaleY(0.75f);

                // getTag()+"" turns a null tag into the text "null", which never equals an
                // Orientation name, so untagged buttons stay dimmed here.
                if(selectedOrientation !=null && selectedOrientation.name().equals(currentDirectionButton.getTag()+""))
                {
                    currentDirectionButton.setAlpha(1f);
                    currentDirectionButton.setScaleX(1f); currentDirectionButton.setScaleY(1f);
                }
            }
        }

        // The radial button has no orientation to compare against, so it is found by id and
        // highlighted when the orientation is null.
        if(selectedOrientation ==null)
        {
            View selectedChild = tlGradientDirectionButtons.findViewById(R.id.imgGradientDirection_RADIAL);
            selectedChild.setAlpha(1f);
            selectedChild.setScaleX(1f); selectedChild.setScaleY(1f);
        }


        // The radius seek bar's parent row is visible only for the radial choice and hidden for
        // every linear direction.
        if(selectedOrientation ==null)
        {
            ((View)sbGradientAngle.getParent()).setVisibility(View.VISIBLE);
        }else {
            ((View)sbGradientAngle.getParent()).setVisibility(View.GONE);
        }

    }

    private void initializeGradientAngleSeekBar() {
        sbGradientAngle = rootView.findViewById(R.id.sbGradientAngle);
        sbGradientAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                log("onProgressChanged sbGradientAngle : " + progress);
                // Progress is multiplied by ten to give the radius; for example, progress 25 gives
                // the default radius of 250.
                updateGradientPreview_Angle(progress * 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The touch start and stop callbacks only log; every change goes through
                // onProgressChanged.
                log("onStartTrackingTouch sbGradientAngle");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                log("onStopTrackingTouch sbGradientAngle");
            }
        });
    }

    private void initializeGradientColorPickers() {

        rgGradientNumberOfColors = rootView.findViewById(R.id.rgGradientNumberOfColors);
        // Maps the checked button id to a count from 2 to 5; an id not in the switch leaves the
        // count unchanged. The visible swatches and the preview are refreshed either way.
        rgGradientNumberOfColors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i)
                {
                    case R.id.rbGradientNumberOfColors_2: selectedGradientNumberOfColors = 2; break;
                    case R.id.rbGradientNumberOfColors_3: selectedGradientNumberOfColors = 3; break;
                    case R.id.rbGradientNumberOfColors_4: selectedGradientNumberOfColors = 4; break;
                    case R.id.rbGradientNumberOfColors_5: selectedGradientNumberOfColors = 5; break;
                }

                updateSelectedNumberOfColorsUi(selectedGradientNumberOfColors);
                updateGradientPreview();
            }
        });


        vGradientColor1 = rootView.findViewById(R.id.vGradientColor1);
        vGradientColor2 = rootView.findViewById(R.id.vGradientColor2);
        vGradientColor3 = rootView.findViewById(R.id.vGradientColor3);
        vGradientColor4 = rootView.findViewById(R.id.vGradientColor4);
        vGradientColor5 = rootView.findViewById(R.id.vGradientColor5);
        // Array order matches colour order, which updateSelectedNumberOfColorsUi relies on.
        vGradientColors = new View[] {vGradientColor1 , vGradientColor2 , vGradientColor3 , vGradientColor4 , vGradientColor5 };

        // Each swatch opens the picker with its current colour. A confirmed pick rebuilds the
        // preview with only that colour replaced, then repaints the swatch.
        vGradientColor1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSolidColorChooserDialog(selectedGradientColor_1, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int chosenColor) {
                        updateGradientPreview_Color1(chosenColor);
                        vGradientColor1.setBackgroundColor(chosenColor);
                    }
                });
            }
        });
        vGradientColor2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSolidColorChooserDialog(selectedGradientColor_2, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int chosenColor) {
                        updateGradientPreview_Color2(chosenColor);
                        vGradientColor2.setBackgroundColor(chosenColor);
                    }
                });
            }
        });
        vGradientColor3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSolidColorChooserDialog(selectedGradientColor_3, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int chosenColor) {
                        updateGradientPreview_Color3(chosenColor);
                        vGradientColor3.setBackgroundColor(chosenColor);
                    }
                });
            }
        });
        vGradientColor4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSolidColorChooserDialog(selectedGradientColor_4, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int chosenColor) {
                        updateGradientPreview_Color4(chosenColor);
                        vGradientColor4.setBackgroundColor(chosenColor);
                    }
                });
            }
        });
        vGradientColor5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSolidColorChooserDialog(selectedGradientColor_5, new OnColorChosenListener() {
                    @Override
                    public void onColorChosen(int chosenColor) {
                        updateGradientPreview_Color5(chosenColor);
                        vGradientColor5.setBackgroundColor(chosenColor);
                    }
                });
            }
        });
    }

    /**
     * Hides all five swatches, then shows the first N. N above 5 would index past the array, so
     * callers keep it within 2 to 5.
     */
    private void updateSelectedNumberOfColorsUi(int selectedGradientNumberOfColors) {
        for(int i=0;i<vGradientColors.length;i++) {
            vGradientColors[i].setVisibility(View.GONE);
        }
        for(int i=0;i<selectedGradientNumberOfColors;i++) {
            vGradientColors[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives a colour the user confirmed in the picker.
     */
    private interface OnColorChosenListener{
        void onColorChosen(int chosenColor);
    }

    // color value the picker reports for a transparent choice; such picks are ignored
    private static final int TRANSPARENT_COLOR = -13724488;

    /**
     * Opens the colour picker with editor as its first argument and initialColor preselected. On
     * OK the colour is added to the picker's recent colours before the listener runs. Cancel does
     * nothing, so the swatch and the preview keep their values.
     */
    public void showSolidColorChooserDialog(int initialColor, OnColorChosenListener listener)
    {
        AmbilWarnaDialogV2 colorPickerDialog = new AmbilWarnaDialogV2(editor, initialColor, true, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                if(color==TRANSPARENT_COLOR){
                    return;
                }
                AmbilWarnaDialogV2.addRecentlySelectedColorsWithTransparency(color);
                listener.onColorChosen(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {

            }
        });
        colorPickerDialog.show();
    }

    /**
     * Rebuilds the tile strip from scratch. removeAllViews clears the old tiles, so repeated
     * calls, such as the one after a save, do not duplicate them.
     */
    private GradientDrawableV2 initializeSampleGradients() {

        llSampleGradients = rootView.findViewById(R.id.llSampleGradients);
        llSampleGradients.removeAllViews();

        // Saved gradients are added first, newest first, as getSavedGradients returns them.
        ArrayList<GradientDrawableV2> existingSavedGradientList = getSavedGradients(getActivity());
        for(GradientDrawableV2 savedGradient : existingSavedGradientList) {
            View gradientView = getActivity().getLayoutInflater().inflate(R.layout.item_sample_gradient, llSampleGradients, false);
            llSampleGradients.addView(gradientView);
            FbbUtils.log("Saved gradient : " + savedGradient);
            savedGradient.onBackgroundOf(gradientView);
            // Each tile keeps its gradient as its tag so that the click and long-press handlers
            // can read it back.
            gradientView.setTag(savedGradient);
            gradientView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GradientDrawableV2 gradientDrawableTag = (GradientDrawableV2) view.getTag();
                    if(gradientDrawableTag!=null){
                        // Loading a tile copies all of its values, including the colour count,
                        // into the editing fields.
                        updateGradientPreview(gradientDrawableTag);
                    }
                }
            });

            // Long-press delete is wired only from API level 19, the level at which
            // JSONArray.remove, used by the removal path, became available.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                gradientView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        GradientDrawableV2 gradientDrawableTag = (GradientDrawableV2) view.getTag();
                        if(gradientDrawableTag!=null){
                            // Because the saved tiles are added first, a saved tile's child index
                            // equals its position in the newest-first saved list.
                            int positionOfChild = llSampleGradients.indexOfChild(view);
                            removeFromSavedGradients(gradientDrawableTag,positionOfChild);
                        }
                        return true;
                    }
                });
            }

        }


        // Sample tiles follow the saved ones and have tap-to-load only, with no long-press delete.
        ArrayList<GradientDrawableV2> existingSampleGradientList = getSampleGradients(getActivity());

        for(GradientDrawableV2 sampleGradient : existingSampleGradientList) {
            View gradientView = getActivity().getLayoutInflater().inflate(R.layout.item_sample_gradient, llSampleGradients, false);
            llSampleGradients.addView(gradientView);
            FbbUtils.log("Sample gradient : " + sampleGradient);
            sampleGradient.onBackgroundOf(gradientView);
            gradientView.setTag(sampleGradient);
            gradientView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GradientDrawableV2 gradientDrawableTag = (GradientDrawableV2) view.getTag();
                    if(gradientDrawableTag!=null){
                        updateGradientPreview(gradientDrawableTag);
                    }
                }
            });

        }
        // The fallback start is the newest saved gradient, or else the first sample. When nothing
        // is saved, the sample list must hold at least one entry.
        if(existingSavedGradientList.size()>0){
            return existingSavedGradientList.get(0);
        }
        return existingSampleGradientList.get(0);
    }

    /**
     * Preference key for the user's saved gradients, stored as a JSON array string in the order
     * they were saved.
     */
    private static final String SAVED_GRADIENTS_JSON_SHARED_PREFS = "SAVED_GRADIENTS_JSON_SHARED_PREFS";

    /**
     * When no value has been stored under this key, getSampleGradients uses the built-in
     * SAMPLE_GRADIENTS_JSON.
     */
    private static final String SAMPLE_GRADIENTS_JSON_SHARED_PREFS = "SAMPLE_GRADIENTS_JSON_SHARED_PREFS";
    /**
     * Replaces the stored sample list in full. The strip shows the new list the next time
     * initializeSampleGradients runs.
     */
    public static void setSampleGradients(Context context, JSONArray newGradientsJson) {
        FbbUtils.saveToSharedPreferences(context, SAMPLE_GRADIENTS_JSON_SHARED_PREFS, newGradientsJson.toString());
    }


    /**
     * Example: with stored items A, B, C the strip shows C, B, A, and a long press on child 1 (B)
     * gives index 3 - 1 - 1 = 1, which is B. The array is saved before the tile is removed. Any
     * exception is printed, and the steps after it are skipped.
     */
    public void removeFromSavedGradients(GradientDrawableV2 gradientDrawableTag , int positionOfChild) {

        try {
            JSONArray existingJsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, "[]"));
            // saved gradients are listed in reverse order of the stored array
            int indexInJsonArray = existingJsonArray.length() - 1 - positionOfChild;
            existingJsonArray.remove(indexInJsonArray);
            FbbUtils.saveToSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, existingJsonArray.toString());
            llSampleGradients.removeViewAt(positionOfChild);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * put appends to the end of the stored array, and getSavedGradients reads from the end, so the
     * new gradient becomes the first tile after the rebuild. Only JSONException is caught, and the
     * strip is rebuilt in either case.
     */
    public void addToSavedGradients(GradientDrawableV2 latestGradientDrawableV2) {
        try {
            JSONArray existingJsonArray = new JSONArray(FbbUtils.getStringFromSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, "[]"));
            existingJsonArray.put(latestGradientDrawableV2.toJsonObject());
            FbbUtils.saveToSharedPreferences(getActivity(), SAVED_GRADIENTS_JSON_SHARED_PREFS, existingJsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initializeSampleGradients();
    }


    /**
     * Parses each entry with GradientDrawableV2.from. A parse error stops the loop and returns the
     * entries read before it.
     */
    private static ArrayList<GradientDrawableV2> getSampleGradients(Context context) {
        ArrayList<GradientDrawableV2> sampleGradientList = new ArrayList<>();

        try {
            // The built-in JSON is the default string used when no sample list has been stored.
            JSONArray jsonArrayOfSampleGradients = new JSONArray(
                    FbbUtils.getStringFromSharedPreferences(
                            context ,
                            SAMPLE_GRADIENTS_JSON_SHARED_PREFS ,
                            SAMPLE_GRADIENTS_JSON));

            for(int i=0;i<jsonArrayOfSampleGradients.length();i++){
                sampleGradientList.add(GradientDrawableV2.from(jsonArrayOfSampleGradients.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sampleGradientList;
    }

    /**
     * Returns stored entries in reverse order. It reads only until 16 are listed, so at most the
     * last 16 array items are shown. A parse error returns the entries collected so far.
     */
    private static ArrayList<GradientDrawableV2> getSavedGradients(Context context) {
        ArrayList<GradientDrawableV2> sampleGradientList = new ArrayList<>();

        try {
            // A missing key reads as an empty array, which gives an empty list.
            JSONArray jsonArrayOfSampleGradients = new JSONArray( FbbUtils.getStringFromSharedPreferences( context , SAVED_GRADIENTS_JSON_SHARED_PREFS , "[]" ) );

            for(int i=jsonArrayOfSampleGradients.length()-1;i>=0;i--){
                GradientDrawableV2 gradientFromJson = GradientDrawableV2.from(jsonArrayOfSampleGradients.getJSONObject(i));
                // Reading from the end reverses the stored order, so later saves come first.
                sampleGradientList.add( gradientFromJson );

                if(sampleGradientList.size()>15){// stop once more than 15 are listed
                    return sampleGradientList;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sampleGradientList;
    }

    /**
     * Built-in default sample list of nine objects with numberOfColors, color1 to color5 and
     * radius fields. Colours are Android colour ints, and the last two objects have no orientation
     * key.
     */
    private static final String SAMPLE_GRADIENTS_JSON = "[\n\t{\n\t  \"numberOfColors\": 3,\n\t  \"color1\": -2557775,\n\t  \"color2\": -14650,\n\t  \"color3\": -5051149,\n\t  \"color4\": -4342339,\n\t  \"color5\": -749647,\n\t  \"radius\": 50,\n\t  \"orientation\": \"BOTTOM_TOP\"\n\t},\n\t{\n\t  \"numberOfColors\": 3,\n\t  \"color1\": -15257790,\n\t  \"color2\": -15317140,\n\t  \"color3\": -14398358,\n\t  \"color4\": -4342339,\n\t  \"color5\": -749647,\n\t  \"radius\": 1000,\n\t  \"orientation\": \"TL_BR\"\n\t},\t\n\t{\n\t  \"numberOfColors\": 5,\n\t  \"color1\": -65536,\n\t  \"color2\": -5308161,\n\t  \"color3\": -16766209,\n\t  \"color4\": -14156032,\n\t  \"color5\": -7680,\n\t  \"radius\": 617,\n\t  \"orientation\": \"LEFT_RIGHT\"\n\t},\n\t{\n\t  \"numberOfColors\": 2,\n\t  \"color1\": -14702892,\n\t  \"color2\": -1955189,\n\t  \"color3\": -1,\n\t  \"color4\": -1,\n\t  \"color5\": -1,\n\t  \"radius\": 50,\n\t  \"orientation\": \"LEFT_RIGHT\"\n\t},\n\t{\n\t  \"numberOfColors\": 4,\n\t  \"color1\": -14895465,\n\t  \"color2\": -15471882,\n\t  \"color3\": -14307462,\n\t  \"color4\": -16597527,\n\t  \"color5\": -1,\n\t  \"radius\": 1000,\n\t  \"orientation\": \"BR_TL\"\n\t},\n\t{\n\t  \"numberOfColors\": 3,\n\t  \"color1\": -3171184,\n\t  \"color2\": -762880,\n\t  \"color3\": -16777216,\n\t  \"color4\": -1,\n\t  \"color5\": -1,\n\t  \"radius\": 50,\n\t  \"orientation\": \"TOP_BOTTOM\"\n\t},\n\t{\n\t  \"numberOfColors\": 3,\n\t  \"color1\": -13141263,\n\t  \"color2\": -14199643,\n\t  \"color3\": -8939049,\n\t  \"color4\": -4342339,\n\t  \"color5\": -749647,\n\t  \"radius\": 50,\n\t  \"orientation\": \"TL_BR\"\n\t},\n\t{\n\t  \"numberOfColors\": 2,\n\t  \"color1\": -15257790,\n\t  \"color2\": -15909275,\n\t  \"color3\": -879457,\n\t  \"color4\": -4342339,\n\t  \"color5\": -749647,\n\t  \"radius\": 750\n\t},\n\t{\n\t  \"numberOfColors\": 2,\n\t  \"color1\": -2736293,\n\t  \"color2\": -3989442,\n\t  \"color3\": -756340,\n\t  \"color4\": -4342339,\n\t  \"color5\": -749647,\n\t  \"radius\": 480\n\t}\n]";

    /**
     * Each single-value helper passes the current field values with one of them replaced, so the
     * seven-argument updater stores them all and rebuilds the preview.
     */
    private void updateGradientPreview_Color1(int chosenColor) {
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, chosenColor, selectedGradientColor_2, selectedGradientColor_3, selectedGradientColor_4, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color2(int chosenColor) {
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, selectedGradientColor_1, chosenColor, selectedGradientColor_3, selectedGradientColor_4, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color3(int chosenColor) {
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, selectedGradientColor_1, selectedGradientColor_2, chosenColor, selectedGradientColor_4, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color4(int chosenColor) {
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3, chosenColor, selectedGradientColor_5);
    }

    private void updateGradientPreview_Color5(int chosenColor) {
        updateGradientPreview(selectedGradientOrientation, selectedGradientRadius, selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3, selectedGradientColor_4, chosenColor);
    }

    /**
     * A null orientation selects the radial gradient.
     */
    private void updateGradientPreview_Direction(GradientDrawable.Orientation selectedOrientation) {
        updateGradientPreview(selectedOrientation, selectedGradientRadius, selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3, selectedGradientColor_4, selectedGradientColor_5);
    }

    /**
     * selectedAngle is stored as the radius; the seek bar supplies its progress times ten.
     */
    private void updateGradientPreview_Angle(int selectedAngle) {
        updateGradientPreview(selectedGradientOrientation, selectedAngle, selectedGradientColor_1, selectedGradientColor_2, selectedGradientColor_3, selectedGradientColor_4, selectedGradientColor_5);
    }

    /**
     * Loads a whole gradient when a tile is tapped: every field is copied, the widgets are synced,
     * and then a new GradientDrawableV2 is built from the fields. latestGradientDrawableV2
     * therefore ends up as a new object, not the tile's tag.
     */
    private void updateGradientPreview(GradientDrawableV2 gradientDrawableV2) {
        selectedGradientOrientation = gradientDrawableV2.orientation;
        selectedGradientRadius = gradientDrawableV2.radius;

        selectedGradientColor_1 = gradientDrawableV2.color1;
        selectedGradientColor_2 = gradientDrawableV2.color2;
        selectedGradientColor_3 = gradientDrawableV2.color3;
        selectedGradientColor_4 = gradientDrawableV2.color4;
        selectedGradientColor_5 = gradientDrawableV2.color5;

        selectedGradientNumberOfColors = gradientDrawableV2.numberOfColors;

        updateUiControlsBasedOnCurrentSelectedConfiguration();
        updateGradientPreview();
    }

    /**
     * Stores all seven values and leaves the colour count as it is.
     */
    private void updateGradientPreview(GradientDrawable.Orientation selectedOrientation, int selectedRadius, int selectedColor_1,int selectedColor_2,int selectedColor_3 ,int selectedColor_4 ,int selectedColor_5) {
        selectedGradientOrientation = selectedOrientation;
        selectedGradientRadius = selectedRadius;

        selectedGradientColor_1 = selectedColor_1;
        selectedGradientColor_2 = selectedColor_2;
        selectedGradientColor_3 = selectedColor_3;
        selectedGradientColor_4 = selectedColor_4;
        selectedGradientColor_5 = selectedColor_5;

        log("updateGradientPreview : " + selectedGradientOrientation + " , " + selectedGradientRadius );
        log("updateGradientPreview colors : " + selectedGradientColor_1 + " , " + selectedGradientColor_2 );
        log("updateGradientPreview colors : " + selectedGradientColor_3 + " , " + selectedGradientColor_4 + " , " + selectedGradientColor_5);
        updateGradientPreview();
    }

    /**
     * The one place where the preview is rebuilt: it builds a new GradientDrawableV2 from the
     * current fields and paints it onto flGradientPreview, which must already be bound.
     */
    private void updateGradientPreview() {
        log("selectedGradientNumberOfColors : " + selectedGradientNumberOfColors);

        latestGradientDrawableV2 =  new GradientDrawableV2(selectedGradientOrientation,
                selectedGradientNumberOfColors,
                selectedGradientColor_1,
                selectedGradientColor_2,
                selectedGradientColor_3,
                selectedGradientColor_4,
                selectedGradientColor_5,
                selectedGradientRadius);
        latestGradientDrawableV2.onBackgroundOf(flGradientPreview);
    }

}
