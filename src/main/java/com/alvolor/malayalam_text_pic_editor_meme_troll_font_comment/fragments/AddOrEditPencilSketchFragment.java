/*
 * A full-screen dialog where the user draws a pencil sketch, either on a blank square canvas
 * (INSERT) or over a base bitmap (UPDATE), and hands the drawn bitmap to a listener. newInstance
 * stores the mode, layer, bitmap and listener; onCreateView wires the views, and resetUi shows the
 * matching button and schedules the canvas build 500 ms later. Stroke colour and size live in
 * fields, kept in step with the preview, seek bar, text field and, once it exists, the canvas
 * config. Every exit (back, insert, update) calls one specific listener callback, then the
 * "Always" callback, sets mode to NONE and dismisses.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.PencilSketchLayer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker.AmbilWarnaDialogV2;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

import yuku.ambilwarna.AmbilWarnaDialogV1;

public class AddOrEditPencilSketchFragment extends FbbDialogFragment {

    /**
     * The new canvas config starts from this colour and DEFAULT_STROKE_SIZE, whatever the fields
     * hold at the time it is built.
     */
    public static final int DEFAULT_STROKE_COLOR = Color.BLACK;
    public static final float DEFAULT_STROKE_SIZE = 20f;
    /**
     * Set to DEFAULT_STROKE_COLOR during initializeStrokeColorArea, so the 0 here is only seen
     * before the views are wired.
     */
    int selectedStrokeColor = 0;
    /**
     * Replaced by DEFAULT_STROKE_SIZE during initializeStrokeSizeArea, and after that always kept
     * within 10 to 100 by setSelectedStrokeSize.
     */
    float selectedStrokeSize = 8f;
    /**
     * True while a size typed into etStrokeSize is applied, so the field keeps what is being typed.
     */
    boolean isStrokeSizeTyped = false;
    /**
     * Must be non-null before onCreateView, because resetUi switches on it; NONE marks a dialog
     * that has already been closed.
     */
    Mode mode;
    Layer selectedLayer;
    AddOrEditPencilSketchFragmentListener parentListener;

    TextView tvHeaderDisplayName;
    private View imgBackButton;
    private View llUndoButton;
    private View llInsertButton;
    private View llUpdateButton;

    /**
     * Null until the delayed canvas build runs, so the colour and size setters null-check it.
     */
    DrawableViewConfig dvCanvasConfig;
    ImageView imgStrokeColorPreview;
    EditText etStrokeSize;
    SeekBar sbStrokeSize;

    /**
     * Null until the delayed build too; insert, update and undo return early while it is null.
     */
    DrawableView dvCanvas;

    /**
     * Set by newInstance, cleared for INSERT, and replaced by a resized copy when the canvas takes
     * the bitmap's size.
     */
    Bitmap selectedBaseBitmap;

    /**
     * Values are put straight into fields rather than an arguments Bundle; the mode and listener
     * must both be non-null for the dialog to work.
     */
    public static AddOrEditPencilSketchFragment newInstance(Mode mode, Layer selectedLayer, Bitmap selectedBitmap, AddOrEditPencilSketchFragmentListener listener) {
        AddOrEditPencilSketchFragment fragment = new AddOrEditPencilSketchFragment();
        fragment.mode = mode;
        fragment.parentListener = listener;
        fragment.selectedLayer = selectedLayer;
        fragment.selectedBaseBitmap = selectedBitmap;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before initialize, because every find in it reads from
        // rootView.
        rootView = inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_add_or_edit_pencil_sketch, parent, false);
    }

    @Override
    protected void initialize() {
        // resetUi must follow initializeVariables, since it uses the header and the insert and
        // update buttons that are looked up there.
        initializeVariables();
        resetUi();
    }

    @Override
    protected void initializeVariables() {
        // The stroke areas apply their defaults as they are set up, so each must look up its own
        // views before it does so.
        initializeTextViews();
        initializeStrokeColorArea();
        initializeStrokeSizeArea();
        initializeButtons();
    }

    @Override
    protected void initializeTextViews() {
        tvHeaderDisplayName = rootView.findViewById(R.id.tvHeaderDisplayName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses are routed to handleBackPressed instead of the default dismissal, so the
        // listener is told on cancel.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // Both window calls run before the dialog has content, which is when requestFeature is
        // allowed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The window exists only once the dialog starts, so the full-screen size is applied
            // here rather than on creation.
            dialog.getWindow().setLayout(width, height);
        }
    }

    private void doUndoOnCanvas() {
        if (dvCanvas == null) {
            return;
        }
        dvCanvas.undo();
    }

    protected void initializeStrokeColorArea() {
        imgStrokeColorPreview = rootView.findViewById(R.id.imgStrokeColorPreview);
        imgStrokeColorPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStrokeColorChooserDialog();
            }
        });
        // The canvas config does not exist yet, so this sets only the field and the preview
        // background.
        setDefaultStrokeColor();
    }

    private void showStrokeColorChooserDialog() {
        // The picker opens on the current colour; cancelling leaves everything as it was.
        AmbilWarnaDialogV2 colorPicker = new AmbilWarnaDialogV2(Editor.getSharedInstance(), selectedStrokeColor,
                false, new AmbilWarnaDialogV1.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialogV1 dialog, int color) {
                // color is the color selected by the user.
                setSelectedStrokeColor(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialogV1 dialog) {
                // cancel was selected by the user
            }
        });
        colorPicker.show();
    }

    private void setDefaultStrokeColor() {
        setSelectedStrokeColor(DEFAULT_STROKE_COLOR);
    }

    private void setSelectedStrokeColor(int selectedStrokeColor) {
        this.selectedStrokeColor = selectedStrokeColor;
        log("setSelectedStrokeColor : " + selectedStrokeColor);

        imgStrokeColorPreview.setBackgroundColor(selectedStrokeColor);
        // Before the canvas is built, the colour is kept only in the field and the preview.
        if (dvCanvasConfig != null) {
            dvCanvasConfig.setStrokeColor(selectedStrokeColor);
        }
    }

    protected void initializeStrokeSizeArea() {
        etStrokeSize = rootView.findViewById(R.id.etStrokeSize);
        etStrokeSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text makes parseFloat throw; the catch ignores it, so
                    // the previous size stays in effect.
                    float size = Float.parseFloat(etStrokeSize.getText().toString());
                    // The flag is set only around this call, so a size set from the seek bar or
                    // the defaults still rewrites the field.
                    isStrokeSizeTyped = true;
                    setSelectedStrokeSize(size);
                    isStrokeSizeTyped = false;
                } catch (Exception ex) {

                }
            }
        });

        sbStrokeSize = rootView.findViewById(R.id.sbStrokeSize);
        // Range 0 to 100, but setSelectedStrokeSize lifts anything under 10 to 10.
        sbStrokeSize.setMax(100);
        sbStrokeSize.incrementProgressBy(2);
        sbStrokeSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from setSelectedStrokeSize report fromUser false
                // and are skipped here, which keeps the two from calling each other.
                if (!fromUser) {
                    return;
                } else {
                    setSelectedStrokeSize(progress);
                }
            }
        });
        // Runs last because setSelectedStrokeSize needs both sbStrokeSize and etStrokeSize, and
        // its setText goes back through the watcher registered above.
        setDefaultStrokeSize();
    }

    private void setDefaultStrokeSize() {
        setSelectedStrokeSize(DEFAULT_STROKE_SIZE);
    }

    /**
     * Only whole odd values match the % test, so 21 becomes 22 and 21.5 stays. It then clamps to
     * 10..100: 7 becomes 8, then 10; 101 becomes 102, then 100.
     */
    private void setSelectedStrokeSize(float strokeSize) {
        // Odd sizes are rounded up to the next even value
        if (strokeSize % 2 == 1) {
            strokeSize++;
        }
        if (strokeSize < 10f) {
            strokeSize = 10f;
        } else if (strokeSize > 100f) {
            strokeSize = 100f;
        }
        selectedStrokeSize = strokeSize;

        // The int progress is compared to the float size; a fractional size such as 15.5 sets
        // progress 15.
        if (sbStrokeSize.getProgress() != strokeSize) {
            sbStrokeSize.setProgress((int) strokeSize);
        }
        // The field holds the float form, so 20 is shown as "20.0". Comparing against the same
        // String.valueOf form lets the second pass through afterTextChanged find a match and stop.
        // A typed size is not written back, so a first digit below 10 is not replaced mid-typing.
        if (!isStrokeSizeTyped && !etStrokeSize.getText().toString().equals(String.valueOf(strokeSize))) {
            etStrokeSize.setText(String.valueOf(strokeSize));
        }
        if (dvCanvasConfig != null) {
            // Without the canvas config, the size waits in the field, and the build applies
            // DEFAULT_STROKE_SIZE instead.
            dvCanvasConfig.setStrokeWidth(strokeSize);
        }
    }

    @Override
    protected void initializeButtons() {
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCancel();
            }
        });

        llInsertButton = rootView.findViewById(R.id.llInsertButton);
        llInsertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doInsert();
            }
        });

        llUpdateButton = rootView.findViewById(R.id.llUpdateButton);
        llUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUpdate();
            }
        });

        llUndoButton = rootView.findViewById(R.id.llUndoButton);
        llUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUndoOnCanvas();
            }
        });
    }

    public boolean handleBackPressed() {
        // In NONE mode nothing happens at all, since the dialog's onBackPressed override never
        // calls the default dismissal.
        if (mode == Mode.NONE) {
            return false;
        }
        doCancel();
        return true;
    }

    private void doCancel() {
        log("doCancel");
        // parentListener is dereferenced without a check, so it must have been given to
        // newInstance.
        parentListener.onAddOrEditPencilSketchFragmentCancelled();
        parentListener.onAddOrEditPencilSketchFragmentAlways();
        mode = Mode.NONE;
        dismiss();
    }

    private void doInsert() {
        log("doInsert : ");
        if (dvCanvas == null) {
            return;
        }
        // Tapped before the delayed build, this does nothing and the dialog stays open.
        parentListener.onAddOrEditPencilSketchFragmentInserted(dvCanvas.obtainBitmap());
        parentListener.onAddOrEditPencilSketchFragmentAlways();
        mode = Mode.NONE;
        dismiss();
    }

    private void doUpdate() {
        log("doUpdate");
        if (dvCanvas == null) {
            return;
        }
        // The base bitmap passed here is the one shown as the background; in the bitmap-sized case
        // it has already been resized to the canvas size.
        parentListener.onAddOrEditPencilSketchFragmentUpdated(selectedLayer, dvCanvas.obtainBitmap(selectedBaseBitmap));
        parentListener.onAddOrEditPencilSketchFragmentAlways();
        mode = Mode.NONE;
        dismiss();
    }

    private void resetUi() {
        // Both are hidden first, so NONE shows neither and the other two modes show exactly one.
        llInsertButton.setVisibility(View.GONE);
        llUpdateButton.setVisibility(View.GONE);

        switch (mode) {
            case INSERT: {
                setToInsertMode();
            }
            break;
            case UPDATE: {
                setToUpdateMode();
            }
            break;
        }
    }

    private void setToInsertMode() {
        // Cleared so an inserted sketch never gets a background.
        selectedBaseBitmap = null;
        tvHeaderDisplayName.setText("Add Pencil Sketch");
        llInsertButton.setVisibility(View.VISIBLE);
        // Delayed so the container has been laid out before its size is read
        tvHeaderDisplayName.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSizeOfDrawingView(null, false);
            }
        }, 500);
    }

    private void setToUpdateMode() {
        tvHeaderDisplayName.setText("Update Pencil Sketch");
        llUpdateButton.setVisibility(View.VISIBLE);
        tvHeaderDisplayName.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An existing pencil sketch layer gets the square, container-based canvas; any
                // other layer gets a canvas sized to its bitmap.
                if (selectedLayer instanceof PencilSketchLayer) {
                    updateSizeOfDrawingView(selectedBaseBitmap,false);
                } else {
                    updateSizeOfDrawingView(selectedBaseBitmap, true);
                }
            }
        }, 500);
    }

    /**
     * Builds a new DrawableView and adds it to the container. It can only run after layout,
     * because it reads the container's measured size. Until then the buttons that use the canvas
     * do nothing, and a dialog closed before then gets no canvas.
     */
    private void updateSizeOfDrawingView(Bitmap selectedBitmap, boolean useBitmapSize) {
        // The delayed run can fire after the fragment has detached, and then there is no context
        // for the view.
        if (getActivity() == null) {
            return;
        }
        // A new view and config are made on each call and added to the container; each mode setup
        // schedules it once.
        dvCanvas = new DrawableView(getActivity());
        LinearLayout llCanvasContainer = rootView.findViewById(R.id.dvCanvasContainer);
        int newSizeToUse = 0;
        if (!useBitmapSize) {
            Size sizeOfParent = Size.from(llCanvasContainer);
            if (sizeOfParent.width > sizeOfParent.height) {
                newSizeToUse = sizeOfParent.height;
            } else {
                newSizeToUse = sizeOfParent.width;
            }
            // The smaller side of the container less 150, used for both sides: a 1080 by 1600
            // container gives 1080 - 150 = 930, so the canvas is 930 by 930.
            newSizeToUse = newSizeToUse - 150;
            log("sizeOfParent : " + sizeOfParent);
            log("newSizeToUse : " + newSizeToUse);

            dvCanvasConfig = new DrawableViewConfig();
            dvCanvasConfig.setStrokeColor(DEFAULT_STROKE_COLOR);
            dvCanvasConfig.setShowCanvasBounds(true);
            dvCanvasConfig.setStrokeWidth(DEFAULT_STROKE_SIZE);
            // Zoom may range from 1 to 1.5 on the square canvas, while the bitmap-sized canvas
            // below is fixed at 1.
            dvCanvasConfig.setMinZoom(1f);
            dvCanvasConfig.setMaxZoom(1.5f);

            dvCanvasConfig.setCanvasHeight(newSizeToUse);
            dvCanvasConfig.setCanvasWidth(newSizeToUse);
            dvCanvas.setConfig(dvCanvasConfig);
        } else {
            // The bound is 90% of the container, so 1080 by 1600 becomes 972 by 1440; the canvas
            // then takes whatever size getScaledSizeForBitmap returns for the bitmap within it.
            Size sizeOfParent = Size.from(llCanvasContainer);
            sizeOfParent = Size.multiplyBy(sizeOfParent, 0.9f);
            Size newSizeToBeUsed = FileIconLoader.getScaledSizeForBitmap(selectedBaseBitmap, sizeOfParent);
            // Resizing the stored bitmap to the canvas size keeps the drawn strokes and the
            // background on the same scale when doUpdate passes it on.
            selectedBaseBitmap = FileIconLoader.resizeBitmapToPreferredSize(selectedBaseBitmap, newSizeToBeUsed);
            dvCanvasConfig = new DrawableViewConfig();
            dvCanvasConfig.setStrokeColor(DEFAULT_STROKE_COLOR);
            dvCanvasConfig.setShowCanvasBounds(true);
            dvCanvasConfig.setStrokeWidth(DEFAULT_STROKE_SIZE);
            dvCanvasConfig.setMinZoom(1f);
            dvCanvasConfig.setMaxZoom(1f);

            dvCanvasConfig.setCanvasHeight(newSizeToBeUsed.height);
            dvCanvasConfig.setCanvasWidth(newSizeToBeUsed.width);
            dvCanvas.setConfig(dvCanvasConfig);
        }

        // addView without params gives the view default LinearLayout params, which the next two
        // lines then size to the canvas; before addView there are no params to cast.
        llCanvasContainer.addView(dvCanvas);
        ((LinearLayout.LayoutParams) dvCanvas.getLayoutParams()).height = dvCanvasConfig.getCanvasHeight();
        ((LinearLayout.LayoutParams) dvCanvas.getLayoutParams()).width = dvCanvasConfig.getCanvasWidth();


        // The parameter serves only as a flag; the background drawn is the field, which may be the
        // resized copy made above.
        if (selectedBitmap != null) {
            log("selectedBaseBitmap Size : " + Size.from(selectedBaseBitmap));
            dvCanvas.setBackground(new BitmapDrawable(getActivity().getResources(), selectedBaseBitmap));
        }
    }

    /**
     * NONE marks a dialog already closed by one of its exits, after which back presses are
     * ignored.
     */
    public enum Mode {
        INSERT, UPDATE, NONE
    }

    /**
     * Exactly one of the first three callbacks fires per exit, always followed by the "Always"
     * callback.
     */
    public interface AddOrEditPencilSketchFragmentListener {
        void onAddOrEditPencilSketchFragmentUpdated(Layer updatedLayer, Bitmap backgroundPick);

        void onAddOrEditPencilSketchFragmentInserted(Bitmap bitmapPick);

        void onAddOrEditPencilSketchFragmentCancelled();

        /**
         * Called after each of cancel, insert and update, so shared clean-up can go here.
         */
        void onAddOrEditPencilSketchFragmentAlways();
    }
}
