package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.boilerplate.widgets.zoomablelayout.ZoomLayout;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.AnimationOrderRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SelectPatternFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.CustomEditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.layer_animations.EditorAnimationPreset;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.PatternItem;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.GradientDrawableV2;
import com.michael.easydialog.EasyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Editor {

    Context context;
    FbbAppCompatActivity parentActivity;
    ZoomLayout rootView;

    Size size;
    FrameLayout layerContainer;

    FbbRecyclerView rvAnimationOrder;
    ItemTouchHelper rvAnimationOrderItemTouchHelper;
    AnimationOrderRecyclerAdapter animationOrderRecyclerAdapter;
    protected View llButtonPanelAnimationOrderButton;
    protected View llButtonPanelBackgroundOptionsButton;
    Spinner spEditorAnimationRepeatCount, spEditorAnimationLastFrameDelay;

    View llAnimationOrderContainer, llSetAnimationOrderDoneButton, llSetAnimationOrderCancelButton;

    protected LinearLayout llButtonPanelControls, llEditorBackgroundOptionsDialogView = null;
    ArrayList<EditorAnimationPreset> allEditorAnimationPresets;
    ArrayList<Layer> layersToShowInAnimationOrderRecyclerView;
    ArrayList<Integer> allEditorAnimationDelays;

    protected int backgroundColor = Color.WHITE;

    protected String backgroundPattern = null;
    protected GradientDrawableV2 backgroundGradient = null;
    EasyDialog backgroundOptionsPopup;
    EditorAnimationPreset selectedEditorAnimationPreset;

    int selectedEditorAnimationRepeatCount = 0;

    int selectedEditorAnimationLastFrameDelay = 2000;

    protected void showBackgroundPatternChooserDialog() {
        PatternItem initialPatternItem = null;
        // A null or empty pattern name means no pattern is set, so the chooser opens with nothing
        // preselected.
        if (!TextUtils.isEmpty(backgroundPattern)) {
            initialPatternItem = PatternItem.fromFileName(context, backgroundPattern);
        }
        SelectPatternFragment.newInstance(initialPatternItem, new SelectPatternFragment.SelectPatternFragmentListener() {
            @Override
            public void onPatternSelected(PatternItem patternItem) {
                updateBackgroundPattern(patternItem.getOriginalImageFile().getName());
                updateBackgroundTypeHint();
            }

            @Override
            public void onPatternCancelled() {

            }
        }).show(parentActivity.getSupportFragmentManager(), "fragment_select_pattern");
    }


    protected void updateBackgroundPattern(String patternFileName) {
        // Setting a pattern clears the gradient; updateBackgroundTypeHint checks the gradient
        // first, so a leftover one would hide the pattern.
        backgroundPattern = patternFileName;
        backgroundGradient = null;
        log("onOK backgroundPattern : " + backgroundPattern);


        File backgroundPatternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, patternFileName);
        // If the file is missing, patterns are re-extracted from assets once and the path rebuilt;
        // there is no second check after that.
        if (!backgroundPatternFile.exists()) {
            FbbFileSystem.extractBackgroundPatternsFromAssets(parentActivity);
            backgroundPatternFile = new File(FbbFileSystem.BACKGROUND_PATTERNS, patternFileName);
        }
        Bitmap imageBitmap = FileIconLoader.getBitmapIcon(context, backgroundPatternFile, true);
        BitmapDrawable backgroundDrawable = new BitmapDrawable(context.getResources(), imageBitmap);
        // Repeat tiling on both axes fills the container with the pattern instead of stretching a
        // single image.
        backgroundDrawable.setTileModeX(Shader.TileMode.REPEAT);
        backgroundDrawable.setTileModeY(Shader.TileMode.REPEAT);

        layerContainer.setBackground(backgroundDrawable);

    }

    protected void updateBackgroundGradient(GradientDrawableV2 gradientDrawableV2) {
        // The reverse of updateBackgroundPattern: a gradient clears the pattern so only one
        // background kind is recorded.
        backgroundPattern = null;

        backgroundGradient = gradientDrawableV2;
        backgroundGradient.setShape(GradientDrawable.RECTANGLE);
        backgroundGradient.onBackgroundOf(layerContainer);
    }

    protected void showChangeBackgroundOptionsPopup() {
        // A non-null popup means one is already showing; onDismissed clears it, so a second tap
        // while open is ignored.
        if (backgroundOptionsPopup == null) {


            backgroundOptionsPopup = new EasyDialog(parentActivity)
                    .setLayout(llEditorBackgroundOptionsDialogView)//layout of custom view
                    .setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest))
                    //background color of pop window
                    .setLocationByAttachedView(llButtonPanelBackgroundOptionsButton)

                    .setGravity(EasyDialog.GRAVITY_TOP)

                    .setAnimationAlphaShow(200, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(200, 1.0f, 0.0f)

                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setOnEasyDialogShow(new EasyDialog.OnEasyDialogShow() {
                        @Override
                        public void onShow() {
                            onBackgroundOptionsPopupShown();

                        }
                    }).setOnEasyDialogDismissed(new EasyDialog.OnEasyDialogDismissed() {
                        @Override
                        public void onDismissed() {
                            log("showChangeOpacityPopup : onDismissed");
                            ((ViewGroup) llEditorBackgroundOptionsDialogView.getParent()).removeView(llEditorBackgroundOptionsDialogView);
                            backgroundOptionsPopup = null;

                        }
                    }).setMarginLeftAndRight(24, 24).setOutsideColor(context.getResources().getColor(R.color.transparent))
                    .show();
        } else {
            log("Ignoring double click on show  backgroundOptionsPopup ");
        }
    }

    protected void onBackgroundOptionsPopupShown() {
        updateBackgroundTypeHint();


    }

    protected void updateBackgroundTypeHint() {
        try {
            String backgroundOptionHint;
            // Priority order is gradient, then pattern, then color. White counts as the default
            // color.
            if (backgroundGradient != null) {
                backgroundOptionHint = "gradient";
            } else if (TextUtils.isEmpty(backgroundPattern)) {
                if (backgroundColor == Color.TRANSPARENT) {
                    backgroundOptionHint = "transparent";
                } else if (backgroundColor == Color.WHITE) {
                    backgroundOptionHint = "default";

                } else {
                    backgroundOptionHint = FbbUtils.getRgbaStringFromColor(new ColorDrawable(backgroundColor));
                }

            } else {
                backgroundOptionHint = "pattern";
            }
            ((TextView) llEditorBackgroundOptionsDialogView.findViewById(R.id.tvCurrentEditorBackgroundType)).setText(backgroundOptionHint);
            // Reference comparison works only because both sides are the same string literal; a
            // built string with equal text would not match.
            if (backgroundOptionHint == "transparent") {
                rootView.setBackgroundResource(R.drawable.bg_editor_in_transparent_mode);
            } else {
                rootView.setBackgroundResource(R.drawable.bg_card_material_normal);
            }

            int paddingValueInPx = FbbUtils.convertDpToPixels(parentActivity,1);
            rootView.setPadding(paddingValueInPx,paddingValueInPx,paddingValueInPx,paddingValueInPx);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void setOptionsPopupToImmersiveMode(EasyDialog easyDialog, View header) {
        if (easyDialog == null) {
            return;
        }
        // Assumes the dialog content is a LinearLayout with id llContent whose background, if any,
        // is a GradientDrawable; any other type throws ClassCastException.
        LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
        GradientDrawable gradientDrawable = (GradientDrawable) llContent.getBackground();
        if (gradientDrawable != null) {
            gradientDrawable.setColor(context.getResources().getColor(R.color.blackWithOpacity));

        } else {
            llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacity));

        }
        header.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));
        // Half alpha on the whole window lets the editor show through while a control is adjusted.
        // setOptionsPopupToNormalMode restores 1.0.
        easyDialog.getDialog().getWindow().getDecorView().setAlpha(0.5f);
    }

    protected void setOptionsPopupToNormalMode(EasyDialog easyDialog, View header) {

        if (easyDialog == null) {
            return;
        }
        LinearLayout llContent = (LinearLayout) easyDialog.getDialog().getWindow().getDecorView().findViewById(R.id.llContent);
        GradientDrawable gradientDrawable = (GradientDrawable) llContent.getBackground();
        if (gradientDrawable != null) {
            gradientDrawable.setColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));

        } else {
            llContent.setBackgroundColor(context.getResources().getColor(R.color.blackWithOpacityDarkest));

        }

        header.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        easyDialog.getDialog().getWindow().getDecorView().setAlpha(1.0f);
    }


    protected void setTvDisplayNameAndValueLabelText(TextView textView, int value) {
        setTvDisplayNameAndValueLabelText(textView, String.valueOf(value));
    }

    protected void setTvDisplayNameAndValueLabelText(TextView textView, float value) {
        String valueString = String.valueOf(value);
        // Cuts the float text to 4 characters, for example 0.123456 becomes "0.12" and 12.345
        // becomes "12.3". There is no rounding, and an exponent form would be cut as well.
        if (valueString.length() > 4) {
            valueString = valueString.substring(0, 4);
        }
        setTvDisplayNameAndValueLabelText(textView, valueString);
    }

    protected void setTvDisplayNameAndValueLabelText(TextView textView, String value) {
        if (textView == null) {
            return;
        }

        // Concatenating with "" turns a missing tag into the text "null" instead of throwing.
        String tag = textView.getTag() + "";
        SpannableString ssTag = new SpannableString(tag);
        ssTag.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 7)), 0, tag.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        String tagValue = " (" + value + ") ";
        SpannableString ssValue = new SpannableString(tagValue);
        ssValue.setSpan(new AbsoluteSizeSpan(FbbUtils.convertDpToPixels(context, 6)), 0, tagValue.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // let's put the simple spannable in the textview
        textView.setText(TextUtils.concat(ssTag, " ", ssValue));
    }

    protected void initializeButtonPanelControls_AnimationOrder() {


        llButtonPanelAnimationOrderButton = LayoutInflater.from(context).inflate(R.layout.partial_ll_editor_animation_order_button, null);

        llButtonPanelControls.addView(llButtonPanelAnimationOrderButton);
        llButtonPanelAnimationOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnimationOrderPopup();

            }
        });
    }

    public void initAnimationOrderPopup() {
        llAnimationOrderContainer = getParentActivity().findViewById(R.id.llAnimationOrderContainer);
        llAnimationOrderContainer.setVisibility(View.GONE);


        llSetAnimationOrderDoneButton = llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderDoneButton);
        llSetAnimationOrderDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimationOrderPopup(true);
            }
        });

        llSetAnimationOrderCancelButton = llAnimationOrderContainer.findViewById(R.id.llSetAnimationOrderCancelButton);
        llSetAnimationOrderCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimationOrderPopup(false);
            }
        });

        allEditorAnimationPresets = EditorAnimationPreset.getAllAvailableEditorAnimationPresets(this);
        spEditorAnimationLastFrameDelay = (Spinner) llAnimationOrderContainer.findViewById(R.id.spEditorAnimationLastFrameDelay);
        allEditorAnimationDelays = EditorAnimationPreset.getAllAvailableEditorAnimationLastFrameDelays();
        spEditorAnimationLastFrameDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Stores the delay in milliseconds taken from the shared list, so the spinner
                // order must match allEditorAnimationDelays.
                setSelectedEditorAnimationLastFrameDelay(allEditorAnimationDelays.get(position));
                log("selectedEditorAnimationLastFrameDelay set : " + selectedEditorAnimationLastFrameDelay);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        ArrayAdapter<Integer> editorAnimationDelaysArrayAdapter =
                new ArrayAdapter<Integer>(getParentActivity(), R.layout.simple_spinner_dropdown_item, allEditorAnimationDelays) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        ((TextView) view).setText(allEditorAnimationDelays.get(position) / 1000 + "s");
                        return view;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ((TextView) view).setText(allEditorAnimationDelays.get(position) / 1000 + "s");
                        view.setPadding(6, 6, 6, 6);
                        return view;
                    }
                };

        spEditorAnimationLastFrameDelay.setAdapter(editorAnimationDelaysArrayAdapter);


        spEditorAnimationRepeatCount = (Spinner) llAnimationOrderContainer.findViewById(R.id.spEditorAnimationRepeatCount);
        spEditorAnimationRepeatCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The position is stored directly as the repeat count, so 0 stands for "Forever".
                // Reordering the adapter's string array would change what each stored count means.
                setSelectedEditorAnimationRepeatCount(position);
                log("selectedEditorAnimationRepeatCount set : " + selectedEditorAnimationRepeatCount);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> editorAnimationRepeatCountArrayAdapter =
                new ArrayAdapter<String>(getParentActivity(), R.layout.simple_spinner_dropdown_item, new String[]{
                        "Forever", "1", "2", "3"
                }) {
                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);
                        ((TextView) view).setText(getItem(position));
                        return view;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        ((TextView) view).setText(getItem(position));
                        view.setPadding(6, 6, 6, 6);
                        return view;
                    }
                };

        spEditorAnimationRepeatCount.setAdapter(editorAnimationRepeatCountArrayAdapter);

        log("selectedEditorAnimationLastFrameDelay is not null during init of order popup : " + selectedEditorAnimationLastFrameDelay);
        int pos = -1;
        for (Integer delay : allEditorAnimationDelays) {
            pos++;
            log("delay compare exist index : " + delay + " : " + selectedEditorAnimationLastFrameDelay + " = " + (delay == selectedEditorAnimationLastFrameDelay));
            // Integer-to-int comparison: the boxed delay is unboxed, so values compare
            // numerically. If no delay matches, the spinner keeps its first entry, whose listener
            // then overwrites the stored delay.
            if (delay == selectedEditorAnimationLastFrameDelay) {
                log("delay Already exist index : " + pos);
                spEditorAnimationLastFrameDelay.setSelection(pos);
                break;
            }
        }

        // The repeat-count spinner position is the stored count itself: position 0 is "Forever",
        // positions 1 to 3 mean that many repeats.
        spEditorAnimationRepeatCount.setSelection(selectedEditorAnimationRepeatCount);

        if (isAnimationRepeatCountEnabled(getParentActivity())) {
            llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.VISIBLE);
            ((View) spEditorAnimationRepeatCount.getParent()).setVisibility(View.VISIBLE);

        } else {
            llAnimationOrderContainer.findViewById(R.id.tvEditorAnimationRepeatCountLabel).setVisibility(View.GONE);
            ((View) spEditorAnimationRepeatCount.getParent()).setVisibility(View.GONE);
        }

        layersToShowInAnimationOrderRecyclerView = new ArrayList<>();
        rvAnimationOrder = (FbbRecyclerView) llAnimationOrderContainer.findViewById(R.id.rvAnimationOrder);
        rvAnimationOrder.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManagerAnimationOrder = new LinearLayoutManager(getParentActivity());
        rvAnimationOrder.setLayoutManager(linearLayoutManagerAnimationOrder);
        animationOrderRecyclerAdapter = new AnimationOrderRecyclerAdapter(getParentActivity(), layersToShowInAnimationOrderRecyclerView, rvAnimationOrder, 100, new AnimationOrderRecyclerAdapter.AnimationOrderRecyclerAdapterListener() {
            @Override
            public void onLayerSelected(Layer layer) {
                log("onLayerSelected : " + layer);
            }

            @Override
            public void doStartDrag(Layer layer, RecyclerView.ViewHolder viewHolder) {
                log("doStartDrag : " + layer);
                rvAnimationOrderItemTouchHelper.startDrag(viewHolder);
            }
        });
        rvAnimationOrder.setAdapter(animationOrderRecyclerAdapter);

        rvAnimationOrderItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                log("onMove");
                // Swaps the backing list first so the adapter data matches the drag before
                // notifyItemMoved animates it. Each callback moves by one slot, so repeated swaps
                // carry the item along.
                Collections.swap(layersToShowInAnimationOrderRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                animationOrderRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                log("Moved");
                // a manual reorder switches to the last preset in the list
                onSpEditorAnimationPresetChanged(allEditorAnimationPresets.get(allEditorAnimationPresets.size() - 1));
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                log("Swiped");
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long press is off; dragging starts only through doStartDrag, which calls
                // startDrag on this helper. The helper is assigned after the adapter is built, so
                // a drag before this point would hit a null helper.
                return false;
            }
        });
        rvAnimationOrderItemTouchHelper.attachToRecyclerView(rvAnimationOrder);


        // First open uses the first preset. Later inits keep the chosen one, which also reapplies
        // its order to the layers and reloads the list.
        if (selectedEditorAnimationPreset == null) {
            onSpEditorAnimationPresetChanged(allEditorAnimationPresets.get(0));

        } else {
            onSpEditorAnimationPresetChanged(selectedEditorAnimationPreset);
        }

    }

    public boolean isAnimationOrderPopupVisible() {
        if (llAnimationOrderContainer == null) {
            return false;
        }
        return llAnimationOrderContainer.getVisibility() != View.GONE;
    }

    public boolean hideAnimationOrderPopup(boolean applyChanges) {
        log("hideAnimationOrderPopup : " + applyChanges);
        if (llAnimationOrderContainer == null) {
            return false;
        }


        // Returns false when the popup was not showing, so callers can tell whether anything was
        // closed.
        if (llAnimationOrderContainer.getVisibility() == View.GONE) {

            return false;
        }


        // Cancel skips this block, so the list order is dropped and layer indices stay as they
        // were.
        if (applyChanges) {

            // Starts at -1 so the first layer gets index 0. For three layers the indices are 0,
            // 10, 20; each layer keeps its own timing mode.
            int pos = -1;

            // layers are indexed top to bottom in steps of 10
            for (Layer layer : layersToShowInAnimationOrderRecyclerView) {
                pos++;
                layer.setAnimationIndexAndMode(pos * 10, layer.getAnimationTimingMode());

            }

        }


        llAnimationOrderContainer.setVisibility(View.GONE);


        return true;

    }

    public void showAnimationOrderPopup() {
        // The popup is built lazily on first show; later shows reuse it and only reload the layer
        // list.
        if (llAnimationOrderContainer == null) {
            initAnimationOrderPopup();
        }
        llAnimationOrderContainer.setVisibility(View.VISIBLE);
        reloadAnimationOrderRecyclerView();
    }

    public void reloadAnimationOrderRecyclerView() {
        // Refills the same list instance the adapter holds, so notifyDataSetChanged sees the new
        // content.
        layersToShowInAnimationOrderRecyclerView.clear();
        layersToShowInAnimationOrderRecyclerView.addAll(getAnimatableLayers());

        animationOrderRecyclerAdapter.notifyDataSetChanged();
    }

    private void onSpEditorAnimationPresetChanged(EditorAnimationPreset editorAnimationPreset) {
        selectedEditorAnimationPreset = editorAnimationPreset;
        log("onSpEditorAnimationPresetChanged : " + selectedEditorAnimationPreset.getFriendlyName());
        // Custom presets are kept as they are so a user's manual order is not overwritten by a
        // preset order.
        if (selectedEditorAnimationPreset instanceof CustomEditorAnimationPreset) {
            return;
        }
        selectedEditorAnimationPreset.setAnimationOrderToAllLayers();
        // Applies the order before the animations, then reloads so the list shows the new order.
        selectedEditorAnimationPreset.setAnimationToAllLayers(true);
        reloadAnimationOrderRecyclerView();

    }

    public int getSelectedEditorAnimationRepeatCount() {
        return selectedEditorAnimationRepeatCount;
    }
}
