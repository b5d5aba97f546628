package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.CreateGradientFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.PickColorFromImageFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.GradientDrawableV2;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker.AmbilWarnaDialogV2;
import com.michael.easydialog.EasyDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import yuku.ambilwarna.AmbilWarnaDialogV1;

public class Editor {

    protected LinearLayout llEditorCommonOptionsDialogView = null;
    protected View llButtonPanelCommonOptionsButton;
    protected SeekBar sbWidth = null;
    protected String selectedAspectRatio = null;
    protected SeekBar sbHeight = null;

    protected LinearLayout llEditorBackgroundOptionsDialogView = null;
    protected View llButtonPanelBackgroundOptionsButton;

    protected int backgroundColor = Color.WHITE;
    protected String backgroundPattern = null;
    protected GradientDrawableV2 backgroundGradient = null;


    Context context;

    FrameLayout layerContainer;
    protected LinearLayout llButtonPanelControls;

    EasyDialog commonOptionsPopup;
    SegmentedGroup sgAspectRatio;

    FbbAppCompatActivity parentActivity;

    protected void initializeButtonPanelControls_CommonOptionsButton() {
        llButtonPanelCommonOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_common_options_button, null);
        llButtonPanelControls.addView(llButtonPanelCommonOptionsButton);

        llButtonPanelCommonOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeCommonOptionsPopup();
            }
        });

        initializeButtonPanelControls_CommonOptionItems();
    }

    protected void initializeButtonPanelControls_CommonOptionItems() {
        llEditorCommonOptionsDialogView = (LinearLayout) parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_options, null);

        initializeButtonPanelControls_CommonOptionItem_Width();

        initializeButtonPanelControls_CommonOptionItem_Height();

        initializeButtonPanelControls_CommonOptionItem_AspectRatio();
    }

    protected void initializeButtonPanelControls_CommonOptionItem_Width() {
        View llWidth = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_width, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llWidth.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            // The label's original text is kept in its tag so setTvDisplayNameAndValueLabelText
            // can rebuild it with each progress value.
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbWidth = (SeekBar) llWidth.findViewById(R.id.sbWidth);
        sbWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);

                // Progress set from code (the popup opening, an aspect ratio choice or the +/-
                // buttons) only refreshes the label; only a drag resizes here, because the other
                // callers resize themselves.
                if (!fromUser) {
                    return;
                }

                // Enforces a 10% minimum while dragging. The setProgress call comes back with
                // fromUser false, so it clamps the bar without resizing; the size stays at the
                // last value of 10% or more.
                if (progress < 10) {
                    sbWidth.setProgress(10);
                } else {
                    // Integer math on the percentage, e.g. max width 1080 at 37% gives 399 (399.6
                    // truncated). Only the width changes, and the current height is kept.
                    int newWidth = getMaxSize().getWidth() * progress / 100;

                    updateRootViewSize(new Size(newWidth, getSize().getHeight()));

                    // A manual width no longer matches the chosen ratio, so the segmented
                    // selection and the stored ratio are both cleared.
                    if (selectedAspectRatio != null) {
                        resetSgAspectRatio();
                        selectedAspectRatio = null;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Switches the popup to immersive mode while dragging, with this row passed in;
                // normal mode comes back when the touch ends.
                setOptionsPopupToImmersiveMode(commonOptionsPopup, llWidth);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(commonOptionsPopup, llWidth);
            }
        });
        // The seek bar works in percent of the maximum size. The key increment of 2 is also the
        // step used by the plus and minus buttons.
        sbWidth.setMax(100);
        sbWidth.incrementProgressBy(2);
        addPlusAndMinusButtonsToSeekBar(sbWidth,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Steps by the key increment, set to 2 above. The minus button refuses to
                        // reach 10 or less, so with a step of 2 the lowest it can produce is 12. A
                        // drag can still go down to 10.
                        int progress = sbWidth.getProgress() - sbWidth.getKeyProgressIncrement();

                        if (progress <= 10) {
                            return;
                        }

                        sbWidth.setProgress(progress);

                        int newWidth = getMaxSize().getWidth() * progress / 100;

                        updateRootViewSize(new Size(newWidth, getSize().getHeight()));

                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                },

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int progress = sbWidth.getProgress() + sbWidth.getKeyProgressIncrement();

                        // The plus button refuses to reach the max of 100, so it tops out at 98;
                        // only dragging reaches 100%.
                        if (progress >= sbWidth.getMax()) {
                            return;
                        }

                        sbWidth.setProgress(progress);

                        int newWidth = getMaxSize().getWidth() * progress / 100;

                        updateRootViewSize(new Size(newWidth, getSize().getHeight()));

                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                }
        );
        llEditorCommonOptionsDialogView.addView(llWidth);
    }

    protected void initializeButtonPanelControls_CommonOptionItem_AspectRatio() {
        View llAspectRatio = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_aspect_ratio, null);

        sgAspectRatio = (SegmentedGroup) llAspectRatio.findViewById(R.id.sgAspectRatio);
        sgAspectRatio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // clearCheck() from resetSgAspectRatio fires this listener with -1, and that must
                // not select a ratio again.
                if (i > -1) {
                    RadioButton rbAspectRatio = (RadioButton) radioGroup.findViewById(i);

                    if (rbAspectRatio != null) {
                        // Each aspect ratio button carries its ratio string as its view tag, for
                        // example "4:3".
                        String selectedAspectRatio = rbAspectRatio.getTag().toString();

                        setSelectedAspectRatio(selectedAspectRatio);
                    }
                }
            }
        });

        llEditorCommonOptionsDialogView.addView(llAspectRatio);
    }

    protected void resetSgAspectRatio() {
        sgAspectRatio.clearCheck();
    }

    protected void setSelectedAspectRatio(String selectedAspectRatio) {
        log("setSelectedAspectRatio : " + selectedAspectRatio);

        // Stored before the resize so later manual width or height edits can see a ratio is active
        // and clear it.
        this.selectedAspectRatio = selectedAspectRatio;

        Size maxSize = getMaxSize();

        double width = 0;
        double height = 0;

        // Only "4:3", "3:4" and "1:1" are handled; any other tag leaves width and height at 0 and
        // the root view is resized to 0x0. A null tag throws in the switch.
        switch (selectedAspectRatio) {
            case "4:3":
                width = maxSize.getWidth();
                // Width is taken from maxSize and the height derived from it; e.g. a max width of
                // 800 gives a height of 600.
                height = 0.75 * width;
                break;

            case "3:4":
                height = maxSize.getHeight();
                width = 0.75 * height;

                break;

            case "1:1":
                // "1:1" takes the smaller side of maxSize, so the square always fits without the
                // rescale step below.
                if (maxSize.getHeight() > maxSize.getWidth()) {
                    width = maxSize.getWidth();
                } else {
                    width = maxSize.getHeight();
                }

                height = width;

                break;
        }

        Size newSize = new Size(width, height);

        // Fit the requested ratio inside the maximum size
        if (width > maxSize.getWidth() || height > maxSize.getHeight()) {
            newSize = FileIconLoader.getScaledSizeForBitmap(new Size(width, height), maxSize);
        }

        if (sbWidth != null) {
            // Converts the fitted size back to a 0..100 percentage of maxSize so the bars match
            // the new size; the cast truncates, so 66.6 becomes 66. Programmatic setProgress
            // reaches the listeners with fromUser false, so only the labels update and the aspect
            // ratio choice is not cleared.
            double progress = newSize.getWidth() * 1.0 / maxSize.getWidth() * 100;
            sbWidth.setProgress((int) progress);
        }
        if (sbHeight != null) {
            double progress = newSize.getHeight() * 1.0 / maxSize.getHeight() * 100;
            sbHeight.setProgress((int) progress);
        }

        updateRootViewSize(newSize);
    }

    protected void initializeButtonPanelControls_CommonOptionItem_Height() {
        View llHeight = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_common_option_height, null);
        final TextView tvDisplayNameAndValueLabel = (TextView) llHeight.findViewById(R.id.tvDisplayNameAndValueLabel);
        if (tvDisplayNameAndValueLabel != null) {
            tvDisplayNameAndValueLabel.setTag(tvDisplayNameAndValueLabel.getText());
        }

        sbHeight = (SeekBar) llHeight.findViewById(R.id.sbHeight);
        sbHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setTvDisplayNameAndValueLabelText(tvDisplayNameAndValueLabel, progress);

                if (!fromUser) {
                    return;
                }

                // Same 10% minimum as for width. The clamped setProgress comes back with fromUser
                // false and does not resize.
                if (progress < 10) {
                    sbHeight.setProgress(10);
                } else {
                    // Percentage of the maximum height, truncated to an int. The current width is
                    // kept.
                    int newHeight = getMaxSize().getHeight() * progress / 100;

                    updateRootViewSize(new Size(getSize().getWidth(), newHeight));

                    if (selectedAspectRatio != null) {
                        resetSgAspectRatio();
                        selectedAspectRatio = null;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToImmersiveMode(commonOptionsPopup, llHeight);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setOptionsPopupToNormalMode(commonOptionsPopup, llHeight);
            }
        });
        sbHeight.setMax(100);
        sbHeight.incrementProgressBy(2);
        addPlusAndMinusButtonsToSeekBar(sbHeight,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int progress = sbHeight.getProgress() - sbHeight.getKeyProgressIncrement();

                        // Same limits as the width buttons: the minus button stops above 10, and
                        // the plus button below the max.
                        if (progress <= 10) {
                            return;
                        }

                        sbHeight.setProgress(progress);

                        int newHeight = getMaxSize().getHeight() * progress / 100;

                        updateRootViewSize(new Size(getSize().getWidth(), newHeight));

                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                },

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int progress = sbHeight.getProgress() + sbHeight.getKeyProgressIncrement();

                        if (progress >= sbHeight.getMax()) {
                            return;
                        }

                        sbHeight.setProgress(progress);

                        int newHeight = getMaxSize().getHeight() * progress / 100;

                        updateRootViewSize(new Size(getSize().getWidth(), newHeight));

                        if (selectedAspectRatio != null) {
                            resetSgAspectRatio();
                            selectedAspectRatio = null;
                        }
                    }
                }
        );
        llEditorCommonOptionsDialogView.addView(llHeight);
    }

    protected void showChangeCommonOptionsPopup() {
        // A non-null popup means one is already showing. The dismiss callback resets the field, so
        // the popup is built afresh each time it opens.
        if (commonOptionsPopup == null) {
            commonOptionsPopup = new EasyDialog(parentActivity)
                .setLayout(llEditorCommonOptionsDialogView)
                .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                .setLocationByAttachedView(llButtonPanelCommonOptionsButton)
                .setGravity(EasyDialog.GRAVITY_TOP)
                .setAnimationAlphaShow(200, 0.3f, 1.0f)
                .setAnimationAlphaDismiss(200, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(false)
                .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onCommonOptionsPopupShown();
                        }
                })
                .setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                    @Override
                    public void onDismissed() {
                        log("showChangeCommonOptionsPopup : onDismissed");

                        ((ViewGroup) llEditorCommonOptionsDialogView.getParent()).removeView(llEditorCommonOptionsDialogView);
                        commonOptionsPopup = null;
                    }
                })
                .setMarginLeftAndRight(24, 24)
                .setOutsideColor(context.getResources().getColor(R.color.transparent));

            commonOptionsPopup.show();
        } else {
            log("Ignoring double click on show common options popup ");
        }
    }

    protected void onCommonOptionsPopupShown() {
        // Syncs the bars to the current size as percentages of the maximum, with integer division:
        // 540 of 1080 gives 50. Because fromUser is false, this only updates the labels.
        sbWidth.setProgress(getSize().getWidth() * 100 / getMaxSize().getWidth());
        sbHeight.setProgress(getSize().getHeight() * 100 / getMaxSize().getHeight());
    }

    protected void initializeButtonPanelControls_BackgroundOptionsButton() {
        llButtonPanelBackgroundOptionsButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_background_options_button, null);
        llButtonPanelControls.addView(llButtonPanelBackgroundOptionsButton);

        llButtonPanelBackgroundOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangeBackgroundOptionsPopup();
            }
        });

        initializeButtonPanelControls_BackgroundOptionItems();
    }

    /**
     * The options are added to the dialog in call order, so this order sets their order in the
     * popup.
     */
    protected void initializeButtonPanelControls_BackgroundOptionItems() {
        llEditorBackgroundOptionsDialogView = (LinearLayout) parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_options, null);

        initializeButtonPanelControls_BackgroundOptionItem_SetDefaultBackground();

        initializeButtonPanelControls_BackgroundOptionItem_SetTransparentBackground();

        initializeButtonPanelControls_BackgroundOptionItem_Pattern();

        initializeButtonPanelControls_BackgroundOptionItem_Gradient();

        initializeButtonPanelControls_BackgroundOptionItem_Color();

        initializeButtonPanelControls_BackgroundOptionItem_PickColorFromEditor();
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_SetTransparentBackground() {
        View llSetTransparentBackgroundOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_set_transparent_background, null);

        llSetTransparentBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBackgroundColor(Color.TRANSPARENT);

                updateBackgroundTypeHint();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llSetTransparentBackgroundOption);
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_SetDefaultBackground() {
        View llSetDefaultBackgroundOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_set_default_background, null);

        llSetDefaultBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBackgroundColor(Color.WHITE);

                updateBackgroundTypeHint();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llSetDefaultBackgroundOption);
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Color() {
        View llSetColoredBackgroundOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_color, null);

        llSetColoredBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundColorChooserDialog();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llSetColoredBackgroundOption);
    }

    protected void showBackgroundColorChooserDialog() {
        AmbilWarnaDialogV2 ambilWarnaDialog = new AmbilWarnaDialogV2(this, this.backgroundColor, false, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                updateBackgroundColor(color);

                updateBackgroundTypeHint();
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
            }
        });
        ambilWarnaDialog.show();
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_PickColorFromEditor() {
        View llPickColorFromEditorImageOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_pick_color_from_editor, null);

        llPickColorFromEditorImageOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPickColorFromImageToSetAsEditorBackgroundFragment();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llPickColorFromEditorImageOption);
    }

    protected void showPickColorFromImageToSetAsEditorBackgroundFragment() {
        // Hide the selection background so it does not show up in the exported bitmap
        Layer selectedLayer = getSelectedLayer();
        if (selectedLayer != null) {
            selectedLayer.setRootViewBackgroundForSelection(false);
        }

        Bitmap bitmap;
        // Errors are caught along with exceptions, so a failed export of the bitmap is logged
        // instead of crashing, and the picker is not opened.
        try {
            // Exported at scale 0.5 for temporary use in the picker.
            bitmap = exportAsBitmapForTemporaryUse(0.5f);
        } catch (Error error) {
            error.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (selectedLayer != null) {
            selectedLayer.setRootViewBackgroundForSelection(true);
        }

        PickColorFromImageFragment newFragment = PickColorFromImageFragment.newInstance(bitmap, new PickColorFromImageFragment.PickColorFromImageFragmentListener() {
            @Override
            public void onColorPickedFromImage(int color) {
                // -1 is treated as "no color picked". Because -1 is also opaque white
                // (0xFFFFFFFF), picking pure white is ignored too.
                if (color != -1) {
                    updateBackgroundColor(color);
                    updateBackgroundTypeHint();
                }
            }

            @Override
            public void onPickColorFromImageCancelled() {
                log("onPickColorFromImageCancelled");
            }
        });
        newFragment.setStyle(0, R.style.Theme_FbbApp);
        newFragment.show(getParentActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");
    }

    /**
     * Color, pattern and gradient are mutually exclusive. Setting a color clears the other two,
     * and this also applies to Color.TRANSPARENT.
     */
    protected void updateBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.backgroundPattern = null;
        this.backgroundGradient = null;

        log("onOK : " + backgroundColor);

        layerContainer.setBackgroundColor(backgroundColor);
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Pattern() {
        View llSetPatternedBackgroundOption = parentActivity.getLayoutInflater().inflate(R.layout.dialog_ll_editor_background_option_pattern, null);

        llSetPatternedBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundPatternChooserDialog();
            }
        });
        llEditorBackgroundOptionsDialogView.addView(llSetPatternedBackgroundOption);
    }

    public GradientDrawableV2 getBackgroundGradient() {
        return backgroundGradient;
    }

    protected void initializeButtonPanelControls_BackgroundOptionItem_Gradient() {
        View llSetGradientBackgroundOption = LayoutInflater.from(context).inflate(R.layout.dialog_ll_editor_background_option_gradient, null);
        llEditorBackgroundOptionsDialogView.addView(llSetGradientBackgroundOption);

        llSetGradientBackgroundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundGradientChooserDialog();
            }
        });
    }

    public void showBackgroundGradientChooserDialog() {
        // Opens the gradient editor with no starting gradient (null), so any existing
        // backgroundGradient is not passed in to edit.
        CreateGradientFragment simpleCreateGradientFragment = CreateGradientFragment.newInstance(this, null,
                new CreateGradientFragment.CreateGradientFragmentListener() {
                    @Override
                    public void onCreateGradientDone(GradientDrawableV2 newBackgroundGradient) {
                        FbbUtils.log("onCreateGradientDone Simple : " + newBackgroundGradient);

                        updateBackgroundGradient(newBackgroundGradient);
                    }

                    @Override
                    public void onCreateGradientCancelled() {
                        log("onCreateGradientCancelled Simple");
                    }
                });
        simpleCreateGradientFragment.setStyle(0, R.style.Theme_FbbApp);
        simpleCreateGradientFragment.show(parentActivity.getSupportFragmentManager(), "fragment_create_gradient");
    }

}
