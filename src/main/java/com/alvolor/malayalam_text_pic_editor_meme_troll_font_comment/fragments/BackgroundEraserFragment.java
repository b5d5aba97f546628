/*
 * Runs a full-screen dialog in which the user erases the background of a bitmap passed to
 * newInstance, and returns the edited result through a listener. On creation the views are bound.
 * A worker thread then fits the bitmap to the screen area and pads it with a transparent 42dp
 * border. When the progress dialog is dismissed, a DrawingView is installed and the auto tool is
 * selected. Tool buttons set DrawingView's MODE and show the matching seekbar panel, and the
 * seekbars feed offset, radius and threshold into it. On save the padding is scaled and cropped
 * back out, masked against an unpadded copy, and handed to onImageErased. A stored preference flag
 * switches on a guided tutorial that enables one tool at a time.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvolor.background_eraser.DrawingView;
import com.alvolor.background_eraser.ImageUtils;
import com.alvolor.background_eraser.MultiTouchListener;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.io.File;
import java.util.Date;

/**
 * Implementing OnClickListener routes every tool button, its wrapping layouts, the cut options,
 * undo, redo, back and save through the single onClick switch.
 */
public class BackgroundEraserFragment extends FbbDialogFragment implements View.OnClickListener{

    private RelativeLayout main_rel, outside_cut_lay, inside_cut_lay, rel_arrow_up, rel_desc, rel_auto, rel_lasso, rel_zoom, rel_color, rel_bw, offset_seekbar_lay, rel_instr1, rel_instr2, rel_seek_container, rel_down;
    private RelativeLayout rel_down_btns;
    private LinearLayout rel_instr, lay_offset_seek, lay_threshold_seek, lay_lasso_cut;
    private ImageView tbg_img, dv1;
    private View erase_btn_rel, restore_btn_rel, zoom_btn_rel, auto_btn_rel, lasso_btn_rel;
    /**
     * Holds the five tool-button layouts in the order auto, erase, restore, lasso, zoom.
     * setSelected highlights the one whose id matches and clears the rest.
     */
    private View[] btnArr;
    private Animation scale_anim, animSlideUp, animSlideDown;
    /**
     * The import worker sets showDialog when loading fails, and the progress dialog's dismiss
     * listener reads it to choose between cancelling and showing the image. isTutOpen comes from
     * preferences and turns on the guided tutorial.
     */
    private boolean showDialog, isTutOpen;
    SharedPreferences sharedpreferences;
    private static final String MyPREFERENCES = "MyPrefs";
    /**
     * This field is static, so it is shared by every instance; initializeEraserArea resets it to 1
     * each time.
     */
    public static int curBgType = 1;
    /**
     * Static holder for the bitmap built on save; onDestroy clears it.
     */
    public static Bitmap bitmap;
    /**
     * Size of the drawing area in pixels: the screen size with 120dp taken off the height.
     * Imported images are fitted to it.
     */
    private int width, height;
    private DrawingView drawingView;
    /**
     * Unpadded copy of the fitted input, taken before the border is added. It is drawn under the
     * green layer and passed as the first argument to the masking step on save.
     */
    private Bitmap originalBitmap;
    /**
     * Starts as the caller's bitmap. The import worker replaces it with the padded, fitted version
     * before DrawingView receives it.
     */
    private Bitmap bitmapToWorkOn;
    BackgroundEraserFragmentListener parentListener;
    private TextView headertext, headerDescription,txt_desc, txt_undo, txt_redo;
    private SeekBar offset_seekbar, radius_seekbar, threshold_seekbar,offset_seekbar1,offset_seekbar2;
    private ImageButton erase_btn, undo_btn, redo_btn, btn_bg, lasso_btn, restore_btn, zoom_btn, auto_btn, save_btn, back_btn;

    public interface BackgroundEraserFragmentListener {
        void onImageErased(Bitmap bitmap);
        void onBackgroundEraserFragmentCancelled();
    }

    /**
     * Static, and set to null at the start of every import.
     */
    public static Uri selectedImageUri;
    /**
     * Size of the fitted image before padding. Save uses these values to reverse the padding and
     * scaling. They are static, so a newer instance overwrites them.
     */
    public static int orgBitWidth, orgBitHeight;

    /**
     * Stores the listener and bitmap directly on the new instance. The listener must be non-null,
     * because save, back confirmation and import failure all call it without checking.
     */
    public static BackgroundEraserFragment newInstance(Bitmap bitmapToWorkOn, BackgroundEraserFragmentListener listener) {
        BackgroundEraserFragment fragment = new BackgroundEraserFragment();
        fragment.parentListener = listener;
        fragment.bitmapToWorkOn = bitmapToWorkOn;
        return fragment;
    }

    /**
     * Stretches the dialog window to fill the parent in both directions. getDialog returns null
     * when the fragment is not shown as a dialog, which is why the call is guarded.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * The Dialog subclass overrides onBackPressed, so the hardware back key goes through the same
     * confirmation as the back button instead of closing the window. No title bar and a
     * transparent background let the inflated layout define the whole look.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow()
                .setBackgroundDrawableResource(android.R.color
                        .transparent);
        return dialog;
    }

    /**
     * Inflation must come first, because initialize looks every view up through rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_erase_image, container, false);
        return rootView;
    }

    /**
     * Order matters here. initializeEraserArea binds the views (through initUI) before
     * importImageFromUri starts the worker, whose completion handler touches the seekbars and
     * main_rel.
     */
    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        initializeEraserArea();
        importImageFromUri();
    }

    @Override
    protected void initializeVariables() {

    }

    @Override
    protected void initializeButtons() {

    }

    /**
     * btnArr is allocated before initUI, which fills it. The animations are loaded here because
     * the tutorial branch below and the click handlers start them.
     */
    protected void initializeEraserArea() {
        btnArr = new View[5];
        showDialog = false;
        isTutOpen = false;
        animSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        animSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        scale_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_anim);
        initUI();

        // Reads the tutorial flag from the private "MyPrefs" file. It defaults to false, so the
        // tutorial stays off unless true was stored under "needForTut".
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        isTutOpen = sharedpreferences.getBoolean("needForTut", false);

        DisplayMetrics displayMetrics = FbbApplication.getDeviceScreenInfo();
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        // Reserves 120dp of height for the toolbars. For example, on a 1080x1920 screen where
        // dpToPx(120) gives 360, the working area is 1080x1560.
        height -= ImageUtils.dpToPx(getActivity(), 120);
        curBgType = 1;

        // The tiled backdrop is drawn one second later. postDelayed runs it on the UI thread once
        // main_rel is attached.
        main_rel.postDelayed(new SetBackgroundDrawableOfMainLayoutRunnable(), 1000);

        // In tutorial mode the pointer arrow pulses and every tool button, plus back and save,
        // starts disabled. ModeChangeRunnable then enables the tools one step at a time.
        if (isTutOpen) {
            rel_down_btns.setVisibility(View.VISIBLE);
            rel_arrow_up.setVisibility(View.VISIBLE);
            rel_arrow_up.startAnimation(scale_anim);
            auto_btn.setEnabled(false);
            erase_btn.setEnabled(false);
            restore_btn.setEnabled(false);
            lasso_btn.setEnabled(false);
            zoom_btn.setEnabled(false);
            back_btn.setEnabled(false);
            save_btn.setEnabled(false);
        }
    }

    /**
     * Binds every view from the inflated layout. The casts rely on each id having that widget type
     * in fragment_erase_image, and a mismatch throws ClassCastException here.
     */
    private void initUI() {
        rel_arrow_up = (RelativeLayout) rootView.findViewById(R.id.rel_arrow_up);
        rel_auto = (RelativeLayout) rootView.findViewById(R.id.rel_auto);
        rel_color = (RelativeLayout) rootView.findViewById(R.id.rel_color);
        rel_bw = (RelativeLayout) rootView.findViewById(R.id.rel_bw);
        rel_lasso = (RelativeLayout) rootView.findViewById(R.id.rel_lasso);
        rel_zoom = (RelativeLayout) rootView.findViewById(R.id.rel_zoom);
        rel_desc = (RelativeLayout) rootView.findViewById(R.id.rel_desc);
        rel_instr = (LinearLayout) rootView.findViewById(R.id.rel_instr);
        rel_instr1 = (RelativeLayout) rootView.findViewById(R.id.rel_instr1);
        rel_instr2 = (RelativeLayout) rootView.findViewById(R.id.rel_instr2);
        offset_seekbar_lay = (RelativeLayout) rootView.findViewById(R.id.offset_seekbar_lay);
        rel_seek_container = (RelativeLayout) rootView.findViewById(R.id.rel_seek_container);

        auto_btn_rel = rootView.findViewById(R.id.auto_btn_rel);
        erase_btn_rel = rootView.findViewById(R.id.erase_btn_rel);
        restore_btn_rel = rootView.findViewById(R.id.restore_btn_rel);
        lasso_btn_rel = rootView.findViewById(R.id.lasso_btn_rel);
        zoom_btn_rel = rootView.findViewById(R.id.zoom_btn_rel);
        headertext = (TextView) rootView.findViewById(R.id.headertext);
        headerDescription = (TextView) rootView.findViewById(R.id.headerDescription);

        txt_desc = (TextView) rootView.findViewById(R.id.txt_desc);
        main_rel = (RelativeLayout) rootView.findViewById(R.id.main_rel);
        lay_threshold_seek = (LinearLayout) rootView.findViewById(R.id.lay_threshold_seek);
        lay_offset_seek = (LinearLayout) rootView.findViewById(R.id.lay_offset_seek);
        lay_lasso_cut = (LinearLayout) rootView.findViewById(R.id.lay_lasso_cut);
        inside_cut_lay = (RelativeLayout) rootView.findViewById(R.id.inside_cut_lay);
        outside_cut_lay = (RelativeLayout) rootView.findViewById(R.id.outside_cut_lay);
        undo_btn = (ImageButton) rootView.findViewById(R.id.btn_undo);
        redo_btn = (ImageButton) rootView.findViewById(R.id.btn_redo);

        rel_down_btns = (RelativeLayout) rootView.findViewById(R.id.rel_down_btns);
        rel_down = (RelativeLayout) rootView.findViewById(R.id.rel_down);
        auto_btn = (ImageButton) rootView.findViewById(R.id.auto_btn);
        erase_btn = (ImageButton) rootView.findViewById(R.id.erase_btn);
        restore_btn = (ImageButton) rootView.findViewById(R.id.restore_btn);
        lasso_btn = (ImageButton) rootView.findViewById(R.id.lasso_btn);
        zoom_btn = (ImageButton) rootView.findViewById(R.id.zoom_btn);
        back_btn = (ImageButton) rootView.findViewById(R.id.btn_back);
        save_btn = (ImageButton) rootView.findViewById(R.id.save_image_btn);
        btn_bg = (ImageButton) rootView.findViewById(R.id.btn_bg);

        tbg_img = (ImageView) rootView.findViewById(R.id.tbg_img);

        txt_undo = (TextView) rootView.findViewById(R.id.txt_undo);
        txt_redo = (TextView) rootView.findViewById(R.id.txt_redo);

        rel_down.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        undo_btn.setOnClickListener(this);
        redo_btn.setOnClickListener(this);
        // Undo and redo start disabled. The UndoRedoListener set in setImageBitmap enables them
        // once DrawingView reports history.
        undo_btn.setEnabled(false);
        redo_btn.setEnabled(false);
        save_btn.setOnClickListener(this);
        btn_bg.setOnClickListener(this);
        erase_btn.setOnClickListener(this);
        auto_btn.setOnClickListener(this);
        lasso_btn.setOnClickListener(this);
        restore_btn.setOnClickListener(this);
        // Next, the grandparent of each tool button gets the same listener, so taps on the larger
        // surrounding area also reach onClick. They act there only if that view's id is one of the
        // switch cases.
        zoom_btn.setOnClickListener(this);

        ((View)erase_btn.getParent().getParent()).setOnClickListener(this);
        ((View)auto_btn.getParent().getParent()).setOnClickListener(this);
        ((View)lasso_btn.getParent().getParent()).setOnClickListener(this);
        ((View)restore_btn.getParent().getParent()).setOnClickListener(this);
        ((View)zoom_btn.getParent().getParent()).setOnClickListener(this);
        inside_cut_lay.setOnClickListener(this);
        outside_cut_lay.setOnClickListener(this);

        // The order here fixes btnArr's order, and setSelected compares against these ids.
        btnArr[0] = rootView.findViewById(R.id.auto_btn_lay);
        btnArr[1] = rootView.findViewById(R.id.erase_btn_lay);
        btnArr[2] = rootView.findViewById(R.id.restore_btn_lay);
        btnArr[3] = rootView.findViewById(R.id.lasso_btn_lay);
        btnArr[4] = rootView.findViewById(R.id.zoom_btn_lay);

        offset_seekbar = (SeekBar) rootView.findViewById(R.id.offset_seekbar);
        offset_seekbar1 = (SeekBar) rootView.findViewById(R.id.offset_seekbar1);
        offset_seekbar2 = (SeekBar) rootView.findViewById(R.id.offset_seekbar2);
        // One listener serves all three offset bars. Each tool panel shows its own bar, but they
        // all write the same DrawingView offset.
        SeekBarChangeListenerForOffset seekListener = new SeekBarChangeListenerForOffset();
        offset_seekbar.setOnSeekBarChangeListener(seekListener);
        offset_seekbar1.setOnSeekBarChangeListener(seekListener);
        offset_seekbar2.setOnSeekBarChangeListener(seekListener);
        radius_seekbar = (SeekBar) rootView.findViewById(R.id.radius_seekbar);
        radius_seekbar.setOnSeekBarChangeListener(new SeekBarChangeListenerForRadius());
        threshold_seekbar = (SeekBar) rootView.findViewById(R.id.threshold_seekbar);
        threshold_seekbar.setOnSeekBarChangeListener(new SeekBarChangeListenerForThreshold());
    }

    /**
     * drawingView exists only after a successful import. Until then every click except back shows
     * a warning and returns, because every other branch dereferences drawingView.
     */
    @Override
    public void onClick(View v) {
        if (drawingView == null && v.getId() != R.id.btn_back) {
            FbbUtils.showShortToast(getActivity(), getActivity().getResources().getString(R.string.import_img_warning));
            return;
        }
        // Each tool maps to a DrawingView MODE: zoom 0, erase 1, auto 2, lasso 3, restore 4. The
        // drawing tools enable touch clearing and remove main_rel's touch listener, so finger
        // input edits the image instead of moving the view.
        switch (v.getId()) {
            case R.id.erase_btn:
            case R.id.erase_btn_lay:
            case R.id.erase_btn_rel:
                setSelected(R.id.erase_btn_lay);
                drawingView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                drawingView.setMODE(1);
                drawingView.invalidate();
                // In the tutorial, selecting the highlighted tool hides its pointer bubble and
                // shows the next instruction in rel_desc. The next tool is unlocked when
                // DrawingView reports the action complete.
                if (isTutOpen) {
                    rel_color.setVisibility(View.GONE);
                    rel_color.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.drag_color));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    erase_btn_rel.clearAnimation();
                }
                break;

            case R.id.auto_btn:
            case R.id.auto_btn_lay:
            case R.id.auto_btn_rel:
                setSelected(R.id.auto_btn_lay);
                drawingView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                drawingView.setMODE(2);
                drawingView.invalidate();
                if (isTutOpen) {
                    rel_auto.setVisibility(View.GONE);
                    rel_auto.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.targate_drag));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    rel_instr.setVisibility(View.GONE);
                    auto_btn_rel.clearAnimation();
                }
                break;

            case R.id.restore_btn:
            case R.id.restore_btn_lay:
            case R.id.restore_btn_rel:
                setSelected(R.id.restore_btn_lay);
                drawingView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                drawingView.setMODE(4);
                drawingView.invalidate();
                if (isTutOpen) {
                    rel_bw.setVisibility(View.GONE);
                    rel_bw.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.drag_bw));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    restore_btn_rel.clearAnimation();
                }
                break;

            case R.id.lasso_btn:
            case R.id.lasso_btn_lay:
            case R.id.lasso_btn_rel:
                // Lasso shows the offset panel. In non-tutorial mode, OffsetHideRunnable hides it
                // again when DrawingView reports completion code 5.
                offset_seekbar_lay.setVisibility(View.VISIBLE);
                setSelected(R.id.lasso_btn_lay);
                drawingView.enableTouchClear(true);
                main_rel.setOnTouchListener(null);
                drawingView.setMODE(3);
                drawingView.invalidate();
                if (isTutOpen) {
                    rel_lasso.setVisibility(View.GONE);
                    rel_lasso.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.draw_lasso));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    lasso_btn_rel.clearAnimation();
                }
                break;

            case R.id.zoom_btn:
            case R.id.zoom_btn_lay:
            case R.id.zoom_btn_rel:
                // Zoom is the reverse of the drawing tools. Drawing touches are turned off and a
                // MultiTouchListener on main_rel moves and scales the whole layer stack.
                // setSelected later passes that scale to DrawingView when another tool is chosen.
                drawingView.enableTouchClear(false);
                MultiTouchListener touchListener = new MultiTouchListener();
                main_rel.setOnTouchListener(touchListener);
                setSelected(R.id.zoom_btn_lay);
                drawingView.setMODE(0);
                drawingView.invalidate();
                if (isTutOpen) {
                    rel_zoom.setVisibility(View.GONE);
                    rel_zoom.clearAnimation();
                    txt_desc.setText(getResources().getString(R.string.zoom_pinch));
                    rel_desc.setVisibility(View.VISIBLE);
                    rel_desc.startAnimation(scale_anim);
                    zoom_btn_rel.clearAnimation();
                }
                break;

            // These two options choose which side of the lasso is removed, passing false for
            // outside and true for inside. They also stop the tutorial's pulsing on both options.
            case R.id.outside_cut_lay:
                offset_seekbar_lay.setVisibility(View.VISIBLE);
                drawingView.enableInsideCut(false);
                inside_cut_lay.clearAnimation();
                outside_cut_lay.clearAnimation();
                break;

            case R.id.inside_cut_lay:
                offset_seekbar_lay.setVisibility(View.VISIBLE);
                drawingView.enableInsideCut(true);
                inside_cut_lay.clearAnimation();
                outside_cut_lay.clearAnimation();
                break;

            case R.id.btn_bg:
                changeBG();
                break;

            // A modal, non-cancelable progress dialog stays up while a worker thread posts the
            // undo to the UI thread, waits 500 ms and then dismisses it.
            case R.id.btn_undo:
                ProgressDialog pdUndo = ProgressDialog.show(getActivity(), "4.922", getString(R.string.undoing) + "...", true);
                pdUndo.setCancelable(false);
                new Thread(new UndoChangeRunnable(pdUndo)).start();
                break;

            // Mirrors undo, but calls redoChange instead.
            case R.id.btn_redo:
                ProgressDialog pdRedo = ProgressDialog.show(getActivity(), "4.922", getString(R.string.redoing) + "...", true);
                pdRedo.setCancelable(false);
                new Thread(new RedoChangeRunnable(pdRedo)).start();
                break;

            case R.id.btn_back:
                handleBackPressed();
                break;
            case R.id.rel_down:
                showButtonsLayout(false);
                break;
            // getFinalBitmap may return null; in that case nothing happens and the editor stays
            // open.
            case R.id.save_image_btn:
                bitmap = drawingView.getFinalBitmap();
                if (bitmap != null) {
                    try {
                        // Padding added around the image on import, cropped off again here
                        int deviceWidth = ImageUtils.dpToPx(getActivity(), 42);
                        // Example with orgBitWidth 600, orgBitHeight 800 and a border of 126 px:
                        // the result is resized to 852x1052, cropped from (126,126) to 600x800,
                        // scaled to 600x800, then masked with originalBitmap. The first resize
                        // reverses the fit-to-screen scaling applied after padding.
                        bitmap = ImageUtils.resizeBitmap(bitmap, orgBitWidth + deviceWidth + deviceWidth, orgBitHeight + deviceWidth + deviceWidth);
                        bitmap = Bitmap.createBitmap(bitmap, deviceWidth, deviceWidth, bitmap.getWidth() - (deviceWidth + deviceWidth), bitmap.getHeight() - (deviceWidth + deviceWidth));
                        bitmap = Bitmap.createScaledBitmap(bitmap, orgBitWidth, orgBitHeight, true);
                        bitmap = ImageUtils.bitmapmasking(originalBitmap, bitmap);

                        File root = FbbFileSystem.getRootDirectory();
                        root.mkdirs();
                        File image = new File(root, "test_" + new Date().getTime() + ".png");
                        // The listener receives the result before the dialog is dismissed.
                        parentListener.onImageErased(bitmap);
                        dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                        FbbUtils.showShortToast(getActivity(), "Exception : " + e.toString());
                    } catch (Error e) {
                        e.printStackTrace();
                        FbbUtils.showShortToast(getActivity(), "Error : " + e.toString());
                    }
                }
                break;
            default:
                break;
        }
    }

    private void changeBG() {
    }

    /**
     * The button roles are swapped against their labels. The negative button, labelled yes,
     * notifies the listener of cancellation and dismisses the editor. The positive button,
     * labelled no, only closes this alert.
     */
    private void handleBackPressed() {

        final AlertDialog backDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(getResources().getString(R.string.alert)).setMessage(getResources().getString(R.string.exit_cut_page))
                .setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        parentListener.onBackgroundEraserFragmentCancelled();
                        dismiss();
                    }
                }).setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        // Applies a custom window animation to the alert before it is shown.
        backDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        backDialog.show();
    }

    private void showButtonsLayout(boolean b) {
    }

    /**
     * Shows a non-cancelable progress dialog and loads the bitmap on a worker thread. The dismiss
     * listener, which runs on the UI thread, decides the outcome from showDialog once the worker
     * dismisses the dialog.
     */
    private void importImageFromUri() {
        selectedImageUri = null;
        showDialog = false;

        ProgressDialog pd = ProgressDialog.show(getActivity(), "4.922", getResources().getString(R.string.importing_image), true);
        pd.setCancelable(false);
        new Thread(new InitAndLoadIncomingBitmapRunnable(pd)).start();

        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // On failure the user sees a toast and the listener is told the editing was
                // cancelled.
                if (showDialog) {
                    FbbUtils.showShortToast(getActivity(), getResources().getString(R.string.import_error));
                    parentListener.onBackgroundEraserFragmentCancelled();
                } else {
                    // On success, setImageBitmap builds the drawing layers. The posted
                    // onClick(auto_btn) then makes auto (MODE 2) the starting tool, which in the
                    // tutorial also shows its first instruction.
                    setImageBitmap();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onClick(auto_btn);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on a worker thread. The undo is posted to the UI thread because DrawingView is a view,
     * and the 500 ms sleep keeps the progress dialog visible at least that long. Dialog.dismiss
     * can be called from this thread.
     */
    class UndoChangeRunnable implements Runnable {
        final ProgressDialog progressDialog;

        UndoChangeRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                getActivity().runOnUiThread(new UndoOnUiThreadRunnable());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();

        }

        class UndoOnUiThreadRunnable implements Runnable {
            @Override
            public void run() {
                drawingView.undoChange();
            }
        }
    }

    /**
     * Same flow as UndoChangeRunnable, with redoChange posted to the UI thread.
     */
    class RedoChangeRunnable implements Runnable {
        final ProgressDialog progressDialog;

        RedoChangeRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                getActivity().runOnUiThread(new RedoOnUiThreadRunnable());
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
        }

        class RedoOnUiThreadRunnable implements Runnable {
            @Override
            public void run() {
                drawingView.redoChange();
            }
        }
    }

    /**
     * Stacks two layers in main_rel: dv1, a green-tinted preview that setSelected shows only in
     * restore mode, and DrawingView on top. Setting the seekbars fires their change listeners.
     * Offset 225 becomes setOffset(75) and radius 18 becomes setRadius(20). The threshold bar acts
     * only on release, so its value of 20 is not sent here.
     */
    private void setImageBitmap() {

        drawingView = new DrawingView(getActivity());
        dv1 = new ImageView(getActivity());
        drawingView.setImageBitmap(bitmapToWorkOn);
        dv1.setImageBitmap(getGreenLayerBitmap(bitmapToWorkOn));
        drawingView.enableTouchClear(false);
        drawingView.setMODE(0);
        drawingView.invalidate();
        offset_seekbar.setProgress(225);
        radius_seekbar.setProgress(18);
        threshold_seekbar.setProgress(20);


        RelativeLayout main = (RelativeLayout) rootView.findViewById(R.id.main_rel_parent);
        RelativeLayout.LayoutParams mainparams = (RelativeLayout.LayoutParams) main.getLayoutParams();
        // Clears any earlier layers and resets scale to 1, so a previous zoom does not carry over
        // to the new image.
        main_rel.removeAllViews();
        main_rel.setScaleX(1.0f);
        main_rel.setScaleY(1.0f);
        main_rel.addView(dv1);
        main_rel.addView(drawingView);
        // Re-applies main_rel_parent's existing layout params object, which asks for a new layout
        // pass.
        main.setLayoutParams(mainparams);
        drawingView.invalidate();
        dv1.setVisibility(View.GONE);

        // Both callbacks forward the enabled flag and the history count to setBGDrawable, which
        // switches to the UI thread because DrawingView may call from elsewhere.
        drawingView.setUndoRedoListener(new DrawingView.UndoRedoListener() {
            @Override
            public void enableUndo(boolean enable, int backSize) {
                if (enable) {
                    setBGDrawable(txt_undo, backSize, undo_btn, R.drawable.ic_undo, enable);
                } else {
                    setBGDrawable(txt_undo, backSize, undo_btn, R.drawable.ic_undo, enable);
                }
            }

            @Override
            public void enableRedo(boolean enable, int frntSize) {
                if (enable) {
                    setBGDrawable(txt_redo, frntSize, redo_btn, R.drawable.ic_redo, enable);
                } else {
                    setBGDrawable(txt_redo, frntSize, redo_btn, R.drawable.ic_redo, enable);
                }
            }
        });

        // In the tutorial, completed actions go to actionCompleted to advance the steps. Otherwise
        // completion code 5 only hides the offset panel. In both cases, action 0 hides the seek
        // container, action 1 shows it, and other values are ignored.
        if (isTutOpen) {
            drawingView.setActionListener(new DrawingView.ActionListener() {
                @Override
                public void onActionCompleted(int mod) {
                    actionCompleted(mod);
                }

                @Override
                public void onAction(int act) {
                    getActivity().runOnUiThread(new ActionVisibilityRunnable(act));
                }

                class ActionVisibilityRunnable implements Runnable {
                    final int act;

                    ActionVisibilityRunnable(int act) {
                        this.act = act;
                    }

                    @Override
                    public void run() {
                        if (act == 0) {
                            rel_seek_container.setVisibility(View.GONE);
                        }
                        if (act == 1) {
                            rel_seek_container.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            drawingView.setActionListener(new DrawingView.ActionListener() {
                @Override
                public void onActionCompleted(int mod) {
                    getActivity().runOnUiThread(new OffsetHideRunnable(mod));
                }

                @Override
                public void onAction(int act) {
                    getActivity().runOnUiThread(new ActionVisibilityRunnable(act));
                }

                class ActionVisibilityRunnable implements Runnable {
                    final int act;

                    ActionVisibilityRunnable(int act) {
                        this.act = act;
                    }

                    @Override
                    public void run() {
                        if (act == 0) {
                            rel_seek_container.setVisibility(View.GONE);
                        }
                        if (act == 1) {
                            rel_seek_container.setVisibility(View.VISIBLE);
                        }
                    }
                }

                class OffsetHideRunnable implements Runnable {
                    final int mod;

                    OffsetHideRunnable(int mod) {
                        this.mod = mod;
                    }

                    @Override
                    public void run() {
                        if (mod == 5) {
                            offset_seekbar_lay.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Moves the tutorial step change onto the UI thread.
     */
    private void actionCompleted(int m) {
        getActivity().runOnUiThread(new ModeChangeRunnable(m));
    }

    // Advances the tutorial to the next step after a mode's action is completed
    class ModeChangeRunnable implements Runnable {
        final int m;

        ModeChangeRunnable(int m) {
            this.m = m;
        }

        /**
         * The chain is: auto (2) unlocks lasso; 5 shows the inside/outside cut options and hides
         * the offset panel; lasso (3) unlocks erase; erase (1) unlocks restore; restore (4)
         * unlocks zoom. Each step disables the tool just finished.
         */
        @Override
        public void run() {
            if (m == 2) {
                rel_desc.setVisibility(View.GONE);
                rel_desc.clearAnimation();
                rel_lasso.setVisibility(View.VISIBLE);
                rel_lasso.startAnimation(scale_anim);
                lasso_btn_rel.startAnimation(scale_anim);
                lasso_btn.setEnabled(true);
                auto_btn.setEnabled(false);
            }
            if (m == 1) {
                rel_desc.setVisibility(View.GONE);
                rel_desc.clearAnimation();
                rel_bw.setVisibility(View.VISIBLE);
                rel_bw.startAnimation(scale_anim);
                restore_btn_rel.startAnimation(scale_anim);
                restore_btn.setEnabled(true);
                erase_btn.setEnabled(false);
            }
            if (m == 4) {
                rel_desc.setVisibility(View.GONE);
                rel_desc.clearAnimation();
                rel_zoom.setVisibility(View.VISIBLE);
                rel_zoom.startAnimation(scale_anim);
                zoom_btn_rel.startAnimation(scale_anim);
                zoom_btn.setEnabled(true);
                restore_btn.setEnabled(false);
            }
            if (m == 3) {
                rel_instr.setVisibility(View.GONE);
                rel_instr1.clearAnimation();
                rel_instr2.clearAnimation();
                outside_cut_lay.clearAnimation();
                inside_cut_lay.clearAnimation();
                rel_color.setVisibility(View.VISIBLE);
                rel_color.startAnimation(scale_anim);
                erase_btn_rel.startAnimation(scale_anim);
                erase_btn.setEnabled(true);
                lasso_btn.setEnabled(false);
            }
            if (m == 5) {
                rel_desc.setVisibility(View.GONE);
                rel_desc.clearAnimation();
                rel_instr.setVisibility(View.VISIBLE);
                rel_instr1.startAnimation(scale_anim);
                rel_instr2.startAnimation(scale_anim);
                outside_cut_lay.startAnimation(scale_anim);
                inside_cut_lay.startAnimation(scale_anim);
                offset_seekbar_lay.setVisibility(View.GONE);
                rel_zoom.setVisibility(View.GONE);
                zoom_btn.clearAnimation();
            }
        }
    }


    /**
     * Tiles the tbg drawable to fill width x height in tbg_img. Both branches load the same
     * bitmap.
     */
    class SetBackgroundDrawableOfMainLayoutRunnable implements Runnable {
        @Override
        public void run() {
            if (isTutOpen) {
                tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(getActivity(), R.drawable.tbg, width, height));
            } else {
                tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(getActivity(), R.drawable.tbg, width, height));
            }
        }
    }

    /**
     * Can be called from any thread; it posts to the UI thread. For example, enableUndo(true, 3)
     * sets the undo icon, enables the button and labels it "3".
     */
    public void setBGDrawable(TextView tv, int backSize, ImageView img, int drawable, boolean enable) {
        getActivity().runOnUiThread(new SetBackgroundDrawableOfButtonRunnable(img, drawable, enable, tv, backSize));
    }

    class SetBackgroundDrawableOfButtonRunnable implements Runnable {
        final ImageView img;
        final int drawable;
        final boolean enable;
        final TextView tv;
        final int backSize;

        SetBackgroundDrawableOfButtonRunnable(ImageView img, int drawable, boolean enable, TextView tv, int backSize) {
            this.img = img;
            this.drawable = drawable;
            this.enable = enable;
            this.tv = tv;
            this.backSize = backSize;
        }

        @Override
        public void run() {
            img.setBackgroundResource(drawable);
            img.setEnabled(enable);
            tv.setText("" + backSize);
        }
    }


    /**
     * Rebuilds the padded geometry from import. It draws originalBitmap at (p,p) on a canvas of
     * orgBitWidth+2p by orgBitHeight+2p, covers exactly the image area with green at alpha 80,
     * then fits the result to width x height so it lines up under the padded DrawingView image.
     * Example: with p=126 and a 600x800 image, the rectangle spans (126,126) to (726,926). The
     * argument supplies only the bitmap config.
     */
    public Bitmap getGreenLayerBitmap(Bitmap b) {
        Paint ptColor;
        ptColor = new Paint();
        ptColor.setColor(0xFF00FF00);
        ptColor.setAlpha(80);

        int deviceWidth = ImageUtils.dpToPx(getActivity(), 42);

        Bitmap contanerBitmap = Bitmap.createBitmap(orgBitWidth + deviceWidth + deviceWidth, orgBitHeight + deviceWidth + deviceWidth, b.getConfig());
        Canvas canvas = new Canvas(contanerBitmap);
        canvas.drawColor(Color.TRANSPARENT);

        canvas.drawBitmap(originalBitmap, deviceWidth, deviceWidth, null);
        canvas.drawRect(deviceWidth, deviceWidth, orgBitWidth + deviceWidth, orgBitHeight + deviceWidth, ptColor);

        contanerBitmap = ImageUtils.resizeBitmap(contanerBitmap, width, height);
        return contanerBitmap;
    }

    /**
     * Drops bitmap references and, if the activity is still alive, closes DrawingView's own
     * progress dialog. Any exception is swallowed so that super.onDestroy always runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (bitmapToWorkOn != null) {
                bitmapToWorkOn = null;
            }
            if (bitmap != null) {
                bitmap = null;
            }
            if (!isActivityFinished()) {
                if ((drawingView.pd != null) && (drawingView.pd.isShowing())) {
                    drawingView.pd.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Highlights the chosen tool and shows only its seekbar panel. The bar is set to the current
     * offset plus 150, the inverse of the offset listener's progress minus 150; for example,
     * offset 75 gives progress 225, which the listener sends back unchanged.
     */
    public void setSelected(int id) {
        for (int i = 0; i < btnArr.length; i++) {
            if (btnArr[i].getId() == id) {
                btnArr[i].setBackgroundColor(FbbUtils.getColorValueFromOfTheme(getActivity(), R.attr.primary_darkest));
            } else {
                btnArr[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
        if (id == R.id.erase_btn_lay) {
            offset_seekbar.setProgress(drawingView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.VISIBLE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.erase));
            headerDescription.setText(getResources().getString(R.string.eraseDescription));

        }
        if (id == R.id.auto_btn_lay) {
            offset_seekbar1.setProgress(drawingView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.GONE);
            lay_threshold_seek.setVisibility(View.VISIBLE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.auto));
            headerDescription.setText(getResources().getString(R.string.autoDescription));
        }
        if (id == R.id.lasso_btn_lay) {
            offset_seekbar2.setProgress(drawingView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.GONE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.VISIBLE);
            headertext.setText(getResources().getString(R.string.lasso));
            headerDescription.setText(getResources().getString(R.string.lassoDescription));
        }
        if (id == R.id.restore_btn_lay) {
            offset_seekbar.setProgress(drawingView.getOffset() + 150);
            lay_offset_seek.setVisibility(View.VISIBLE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.restore));
            headerDescription.setText(getResources().getString(R.string.restoreDescription));
        }
        if (id == R.id.zoom_btn_lay) {
            lay_offset_seek.setVisibility(View.GONE);
            lay_threshold_seek.setVisibility(View.GONE);
            lay_lasso_cut.setVisibility(View.GONE);
            headertext.setText(getResources().getString(R.string.zoom));
            headerDescription.setText(getResources().getString(R.string.zoomDescription));
        }
        // The green preview layer is visible only while restoring.
        if (id == R.id.restore_btn_lay) {
            dv1.setVisibility(View.VISIBLE);
        } else {
            dv1.setVisibility(View.GONE);
        }
        // Every tool except zoom passes main_rel's current scale to DrawingView, so it works at
        // the zoom level left by the zoom tool.
        if (id != R.id.zoom_btn_lay)
            drawingView.updateOnScale(main_rel.getScaleX());
    }

    /**
     * Runs on a worker thread. The fit rule resizes when either side exceeds the area, or when
     * both sides are smaller. With a 1080x1560 area, 4000x3000 and 500x400 are both resized, while
     * 1080x900 is kept. The fit is skipped in the tutorial. Outside the tutorial, a null bitmap
     * throws in the log line and ends in the catch, with the same failure outcome.
     */
    class InitAndLoadIncomingBitmapRunnable implements Runnable {
        final ProgressDialog progressDialog;

        InitAndLoadIncomingBitmapRunnable(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            try {
                if (!isTutOpen) {
                    Log.i("texting", "" + bitmapToWorkOn.getWidth() + " " + width + " Resizing Image " + (bitmapToWorkOn.getWidth() > width ||
                            bitmapToWorkOn.getHeight() > height) + " " + bitmapToWorkOn.getHeight() + " " + height);

                    if (bitmapToWorkOn.getWidth() > width ||
                            bitmapToWorkOn.getHeight() > height ||
                            (bitmapToWorkOn.getWidth() < width &&
                                    bitmapToWorkOn.getHeight() < height)) {
                        bitmapToWorkOn = ImageUtils.resizeBitmap(bitmapToWorkOn, width, height);
                    }
                }

                if (bitmapToWorkOn != null) {
                    // The unpadded copy and the recorded size are taken before padding, because
                    // save and the green layer rebuild the border from them.
                    originalBitmap = bitmapToWorkOn.copy(bitmapToWorkOn.getConfig(), true);

                    // Transparent padding drawn around the image
                    int deviceWidth = ImageUtils.dpToPx(getActivity(), 42);

                    orgBitWidth = bitmapToWorkOn.getWidth();
                    orgBitHeight = bitmapToWorkOn.getHeight();
                    Bitmap contanerBitmap = Bitmap.createBitmap(bitmapToWorkOn.getWidth() + deviceWidth + deviceWidth, bitmapToWorkOn.getHeight() + deviceWidth + deviceWidth, bitmapToWorkOn.getConfig());
                    Canvas canvas = new Canvas(contanerBitmap);
                    canvas.drawColor(Color.TRANSPARENT);
                    canvas.drawBitmap(bitmapToWorkOn, deviceWidth, deviceWidth, null);
                    bitmapToWorkOn = contanerBitmap;

                    // The padded image is fitted again, so DrawingView's pixels no longer match
                    // orgBitWidth and orgBitHeight. Save reverses this by first resizing to the
                    // original size plus the border.
                    if (bitmapToWorkOn.getWidth() > width ||
                            bitmapToWorkOn.getHeight() > height ||
                            (bitmapToWorkOn.getWidth() < width &&
                                    bitmapToWorkOn.getHeight() < height)) {
                        bitmapToWorkOn = ImageUtils.resizeBitmap(bitmapToWorkOn, width, height);
                    }

                } else {
                    // A null input marks failure, and the dismiss listener reports it.
                    showDialog = true;
                }
                // The one-second sleep keeps the progress dialog visible before it is dismissed.
                Thread.sleep(1000);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                showDialog = true;
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                showDialog = true;
                progressDialog.dismiss();
            }

            progressDialog.dismiss();
        }
    }

    /**
     * The threshold is applied only when the user releases the bar, as progress plus 10 (20
     * becomes 30), and DrawingView is then asked to apply it.
     */
    class SeekBarChangeListenerForThreshold implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (drawingView != null) {
                drawingView.setThreshold(seekBar.getProgress() + 10);
                drawingView.updateThreshHold();
            }
        }
    }

    /**
     * The brush radius updates live as progress plus 2; for example, 18 gives 20 and 0 gives 2.
     */
    class SeekBarChangeListenerForRadius implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (drawingView != null) {
                drawingView.setRadius(progress + 2);
                drawingView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }


    /**
     * Maps progress to a signed offset by subtracting 150. For example, 225 gives 75, 150 gives 0
     * and 0 gives -150. The view redraws immediately.
     */
    class SeekBarChangeListenerForOffset implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (drawingView != null) {
                drawingView.setOffset(progress - 150);
                drawingView.invalidate();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
