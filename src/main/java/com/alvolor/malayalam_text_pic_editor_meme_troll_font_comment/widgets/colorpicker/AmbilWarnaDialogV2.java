/*
 * Extends the AmbilWarna HSV color picker dialog with extra rows of ready-made colors and an
 * editable RGBA readout, all added after the base dialog is built. show() lets the base class
 * create the dialog and then inflates a panel with three rows: recently used colors, dominant
 * colors taken from a half-scale export of the editor image, and the user's saved colors. It also
 * wires custom Ok and Cancel buttons, and when alpha is on it resizes the square, hue and alpha
 * views. Two static lists are shared by every instance: recent colors, fed from outside through
 * addRecentlySelectedColorsWithTransparency, and saved colors, kept in step with a JSON string in
 * shared preferences. Choosing a color from a tile or a button dismisses the dialog and then
 * reports to the listener given to the constructor, while cursor moves refresh the RGBA fields and
 * feed live-preview listeners.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.PickColorFromImageFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import yuku.ambilwarna.AmbilWarnaDialogV1;
import yuku.ambilwarna.AmbilWarnaSquare;

public class AmbilWarnaDialogV2 extends AmbilWarnaDialogV1 {


    //Our Saved Colors
    static final String MY_SAVED_COLORS_TAG = "MY_SAVED_COLORS_TAG";

    /**
     * Shared by all dialog instances for the life of the process, newest first; seeded with four
     * defaults the first time the panel is built, and capped at 15 by
     * addRecentlySelectedColorsWithTransparency.
     */
    private static ArrayList<Integer> recentlySelectedColorsWithTransparency = new ArrayList<>();
    /**
     * In-memory copy of the saved colors, newest first; loaded from shared preferences whenever it
     * is found empty, and written back in full after each add or delete.
     */
    private static ArrayList<Integer> mySavedColorsList = new ArrayList<>();

    /**
     * Kept in this class because the custom buttons and swatch tiles call onOk and onCancel
     * directly instead of going through the base dialog.
     */
    protected OnAmbilWarnaListener parentListener;


    protected EditText etSelectedColor_R, etSelectedColor_G, etSelectedColor_B , etSelectedColor_A;
    protected boolean isAlphaSupported;
    protected Editor editor;

    /**
     * Alpha stays off with this constructor, so show() skips the width adjustments for the alpha
     * slider.
     */
    public AmbilWarnaDialogV2(Editor editor, int color, OnAmbilWarnaListener listener) {
        super(editor.getParentActivity(), color, listener);
        this.editor = editor;
        this.isAlphaSupported = false;
        parentListener = listener;
    }

    public AmbilWarnaDialogV2(Editor editor, int color, boolean supportsAlpha, OnAmbilWarnaListener listener) {
        super(editor.getParentActivity(), color, supportsAlpha, listener);
        this.editor = editor;
        this.isAlphaSupported = supportsAlpha;
        parentListener = listener;
    }

    @Override
    public void show() {
        // The base show() must run first, because every lookup below needs the dialog's views to
        // exist.
        super.show();
        try {
            Context context = getDialog().getContext();
            addRecentlySelectedColorsLayout();

            initCustomDialogButtons();

            // Without alpha the base layout is left as it is; the resizing below applies only to
            // the square, hue and alpha views shown with alpha on.
            if (!isAlphaSupported)
                return;
            else {
                //Lets change widths back
                AmbilWarnaSquare mAmbilWarnaSquare = (AmbilWarnaSquare) getDialog().findViewById(R.id.ambilwarna_viewSatBri);
                RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) mAmbilWarnaSquare.getLayoutParams();
                // The square takes the screen width minus 140 dp, kept between 190 dp and 230 dp;
                // at a density where 1 dp is 3 px, a 1080 px screen gives 1080 - 420 = 660 px,
                // which is above 690 px? no, it is below 230 dp = 690 px and above 190 dp = 570
                // px, so 660 px is kept.
                ll.width = FbbApplication.getDeviceScreenInfo().widthPixels - FbbUtils.convertDpToPixels(context, 140);
                if (ll.width > FbbUtils.convertDpToPixels(context, 230)) {
                    ll.width = FbbUtils.convertDpToPixels(context, 230);
                } else if (ll.width < FbbUtils.convertDpToPixels(context, 190)) {
                    ll.width = FbbUtils.convertDpToPixels(context, 190);
                }
                mAmbilWarnaSquare.setLayoutParams(ll);


                //Hue width change now
                int w = FbbUtils.convertDpToPixels(context, 30);
                View mHueView = getDialog().findViewById(R.id.ambilwarna_viewHue);
                RelativeLayout.LayoutParams llHue = (RelativeLayout.LayoutParams) mHueView.getLayoutParams();
                llHue.width = w;
                mHueView.setLayoutParams(llHue);


                //Alpha width change now
                int widthAlpha = FbbUtils.convertDpToPixels(context, 30);
                ImageView alphaViewChecked = (ImageView) getDialog().findViewById(R.id.ambilwarna_alphaCheckered);
                RelativeLayout.LayoutParams llAlpha = (RelativeLayout.LayoutParams) alphaViewChecked.getLayoutParams();
                llAlpha.width = widthAlpha;
                alphaViewChecked.setLayoutParams(llAlpha);
                alphaViewChecked.setScaleType(ImageView.ScaleType.FIT_CENTER);

                alphaViewChecked.setImageResource(R.drawable.bg_transparent);
                alphaViewChecked.setBackgroundResource(R.drawable.bg_transparent);
            }
        } catch (Exception e) {
            FbbUtils.log("Error in AmbiWarna " + e);
            e.printStackTrace();
        }
    }

    /**
     * Makes the dialog body draggable up and down. It reads the height of the translated view, so
     * it must run after layout has given that view a size; otherwise the height is 0 and no drag
     * target passes the range check.
     */
    public void onGlobalLayoutCallback() {
        View viewTranslator = getDialog().findViewById(R.id.ambilwarna_dialogView);
        final View llAmbilWarnaYTranslatorView = getDialog().findViewById(R.id.llAmbilWarnaYTranslatorView);
        final int mainViewHeight = llAmbilWarnaYTranslatorView.getHeight();

        viewTranslator.setOnTouchListener(new View.OnTouchListener() {
            // -1 marks that no touch-down has been seen yet; the first move then starts from its
            // own position, so the jump is 0.
            float previousY = -1;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //Saving this point
                        previousY = motionEvent.getY();
                        // Returning true on the press is what makes the system deliver the
                        // following move events to this listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (previousY == -1) previousY = motionEvent.getY();
                        float currentY = motionEvent.getY();
                        float offset = currentY - previousY;
                        //update the location
                        float targetTranslationPosY = llAmbilWarnaYTranslatorView.getTranslationY() + offset;
                        previousY = currentY;
                        // Translation is accepted only strictly between 100 px and the view
                        // height; with a height of 800, a drag from 780 by +30 is ignored, but
                        // previousY still moves on, so the next small step is measured from the
                        // new finger position.
                        if (targetTranslationPosY < mainViewHeight && targetTranslationPosY > 100) {
                            llAmbilWarnaYTranslatorView.setTranslationY(targetTranslationPosY);
                        }
                        break;
                }
                return false;
            }
        });
        // Starts with the panel pushed down by half its height, e.g. 400 px for an 800 px view.
        llAmbilWarnaYTranslatorView.setTranslationY(mainViewHeight / 2);
        log("llAmbilWarnaYTranslatorView touch : " + llAmbilWarnaYTranslatorView);

    }

    /***
     * Add the Ok and Cancel buttons on our own
     */
    public void initCustomDialogButtons (){
        // Dismisses first and then calls onOk with the base dialog's current color, so the
        // listener runs after the dialog is gone.
        dialog.findViewById(R.id.tvAmbilWarnaOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                parentListener.onOk(AmbilWarnaDialogV2.this, getColor());
            }
        });
        dialog.findViewById(R.id.tvAmbilWarnaCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                parentListener.onCancel(AmbilWarnaDialogV2.this);
            }
        });
    }


    /***
     * Initialize the layout of the picker
     */
    public void addRecentlySelectedColorsLayout() {
        // The four defaults appear only when no recent color was recorded in this process; once a
        // color is added, the list is never empty again, because it is only trimmed at 15.
        if(recentlySelectedColorsWithTransparency.size() == 0){
            //Lets add default colors
            recentlySelectedColorsWithTransparency.add(0xFF000000);
            recentlySelectedColorsWithTransparency.add(0x80181F22);
            recentlySelectedColorsWithTransparency.add(0xFF0482C3);
            recentlySelectedColorsWithTransparency.add(0xFFC80B0B);
        }
        //Get our context
        Context context = getDialog().getContext();
        RelativeLayout mViewContainer = (RelativeLayout) getDialog().findViewById(R.id.ambilwarna_viewContainer);
        RelativeLayout.LayoutParams rlVertical = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        //Adding it to view
        int margin = FbbUtils.convertDpToPixels(context, 10);
        int borderMargin = FbbUtils.convertDpToPixels(context, 3);

        rlVertical.topMargin = margin;
        rlVertical.bottomMargin = margin;
        // Places the panel under the base layout's state view inside the container, with 10 dp
        // above and below.
        rlVertical.addRule(RelativeLayout.BELOW, R.id.ambilwarna_state);

        View vRecentlySelected = LayoutInflater.from(context).inflate(R.layout.partial_hsv_recently_selected_colors, null, false);
        LinearLayout llRecentlySelectedColorsContainer = (LinearLayout) vRecentlySelected.findViewById(R.id.llRecentlySelectedColors);

        // Each tile stores its color as an Integer tag, so the same listener serves every tile and
        // reads the color back from the tapped view.
        View.OnClickListener alreadTappedColor = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                parentListener.onOk(AmbilWarnaDialogV2.this, (Integer)view.getTag());
            }
        };

        View.OnLongClickListener tappedOnLongColor = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //Add to favorites
                saveToMyColors((Integer)view.getTag());
                return true;
            }
        };

        for (Integer colorInt : recentlySelectedColorsWithTransparency) {
            log("adding color : " + colorInt);
            // Each tile is 50 by 35 dp with a 3 dp margin on every side; the same sizes are used
            // in the dominant and saved rows.
            View vColor = LayoutInflater.from(context).inflate(R.layout.partial_ll_recently_selected_color, null, false);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(FbbUtils.convertDpToPixels(context, 50),FbbUtils.convertDpToPixels(context, 35));
            //Lets set border margin
            ll.setMargins(borderMargin,borderMargin,borderMargin,borderMargin);
            vColor.setLayoutParams(ll);
            vColor.findViewById(R.id.vColor).setBackgroundColor(colorInt);
            vColor.setTag(colorInt);
            vColor.setOnClickListener(alreadTappedColor);
            vColor.setOnLongClickListener(tappedOnLongColor);

            llRecentlySelectedColorsContainer.addView(vColor);
        }

        log("colors size : " + recentlySelectedColorsWithTransparency.size() +" , "+ llRecentlySelectedColorsContainer.getChildCount());
        vRecentlySelected.findViewById(R.id.btnPickColorFromEditor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickColorFromImageFragment();
            }
        });

        //Save button for custom colors
        vRecentlySelected.findViewById(R.id.btnSaveToMyColors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // vNewBackgroundColor is only looked up in updateCurrentColorText, which runs
                // after a cursor move, so it can still be null here if the user has not moved
                // anything yet; in that case the tap does nothing.
                if(vNewBackgroundColor != null && vNewBackgroundColor.getBackground() != null && vNewBackgroundColor.getBackground() instanceof  ColorDrawable){
                    //This is a valid color drawable , proceed
                    int selectedColorForSaving = ((ColorDrawable) vNewBackgroundColor.getBackground()).getColor();
                    saveToMyColors(selectedColorForSaving);
                }
            }
        });

        // The saved-colors row must be set up here, because saveToMyColors and
        // addSingleSavedColorItem add views to the container that initializeSavedColorsArea
        // stores.
        initializeDominantColorsArea(vRecentlySelected, context);
        initializeSavedColorsArea(vRecentlySelected, context);

        // The panel is attached only after all rows and listeners are set; the dominant-color
        // tiles are added later, by the posted runnable.
        mViewContainer.addView(vRecentlySelected, rlVertical);
    }

    /***
     * Initializes the area for dominant colors
     */
    protected void initializeDominantColorsArea(View vRecentlySelected, final Context context){
        final LinearLayout llRecentlySelectedColorsContainer = (LinearLayout) vRecentlySelected.findViewById(R.id.llDominantColors);

        final View.OnClickListener alreadTappedColor = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                parentListener.onOk(AmbilWarnaDialogV2.this, (Integer)view.getTag());
            }
        };

        final View.OnLongClickListener tappedOnLongColor = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //Add to favorites
                saveToMyColors((Integer)view.getTag());
                return true;
            }
        };

        // The selected layer is cleared before the image export and restored once a bitmap is
        // obtained; the export itself runs in a posted runnable on the current thread's looper,
        // after this method has returned.
        try {
            final Layer actualSelectedLayer = editor.getSelectedLayer();
            if (actualSelectedLayer != null) {
                editor.clearSelectedLayer();
            }

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Bitmap mainImage;
                    try {
                        //We need bg , so get it from editor
                        mainImage = editor.exportAsBitmapForTemporaryUse(0.5f);
                    } catch (Error e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    if (mainImage == null) return;

                    if (actualSelectedLayer != null) {
                        editor.setSelectedLayer(actualSelectedLayer);
                    }

                    // By the time the runnable runs the user may have closed the dialog, so tiles
                    // are only added while it is still showing.
                    if(getDialog() == null || !getDialog().isShowing()) return;

                    int margin = FbbUtils.convertDpToPixels(context, 10);
                    int borderMargin = FbbUtils.convertDpToPixels(context, 3);

                    List<Palette.Swatch> swatches = FbbUtils.getDominantSwatches(mainImage);
                    int colorCount = 0;
                    for (Palette.Swatch swatch : swatches) {
                        colorCount ++;
                        View vColor = LayoutInflater.from(context).inflate(R.layout.partial_ll_recently_selected_color, null, false);
                        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(FbbUtils.convertDpToPixels(context, 50),FbbUtils.convertDpToPixels(context, 35));
                        //Lets set border margin
                        ll.setMargins(borderMargin,borderMargin, borderMargin,borderMargin);
                        vColor.setLayoutParams(ll);

                        vColor.findViewById(R.id.vColor).setBackgroundColor(swatch.getRgb());
                        vColor.setTag(swatch.getRgb());
                        vColor.setOnClickListener(alreadTappedColor);
                        vColor.setOnLongClickListener(tappedOnLongColor);

                        llRecentlySelectedColorsContainer.addView(vColor);

                        //Break , maximum 20
                        if(colorCount >= 20){
                            break;
                        }
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

        // This runs before the posted runnable, so the count logged for the container does not
        // include dominant-color tiles.
        log("colors size : " + recentlySelectedColorsWithTransparency.size() +" , "+ llRecentlySelectedColorsContainer.getChildCount());
    }

    /***
     * Delete color from my colors
     * @param color int - color to be removed
     */
    public void deleteFromMyColors(int color){
        if(mySavedColorsList.contains(color)){
            // Removing by index is required: remove(color) with an int would pick the
            // List.remove(int index) overload and treat the color value as a position.
            mySavedColorsList.remove(mySavedColorsList.indexOf(color));
        }
        persistMyColorsToSharedPrefs();
    }


    /***
     * Save to My colors
     * @param color int color to be added
     */
    public void saveToMyColors(int color){
        //Get our context
        Context context = getDialog().getContext();
        // An empty list is reloaded from storage first, so adding to it and persisting cannot
        // overwrite colors stored earlier with a one-item list.
        if(mySavedColorsList.size() == 0){
            initSavedColorsFromSharedPrefs();
        }
        log("saveToMyColors : " + color);
        // Duplicates are ignored, so a color appears at most once in the list and once in the row.
        if(mySavedColorsList.contains(color)) return;

        // The color goes to the front of the list and its tile to index 0 of the row, so list
        // order and view order stay the same.
        mySavedColorsList.add(0, color);
        addSingleSavedColorItem(context, color);
        persistMyColorsToSharedPrefs();
    }
    //Saved colors container
    LinearLayout llSavedColorsContainer;



    /**
     * Builds one saved-color tile and inserts it at the start of the saved row;
     * llSavedColorsContainer must already be set by initializeSavedColorsArea.
     */
    protected void addSingleSavedColorItem(Context context, Integer color){
        View.OnClickListener alreadTappedColor = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
                parentListener.onOk(AmbilWarnaDialogV2.this, (Integer)view.getTag());
            }
        };

        View.OnLongClickListener tappedOnLongColor = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //remove from favorites
                deleteFromMyColors((Integer)view.getTag());
                //Remove view
                llSavedColorsContainer.removeView(view);
                return true;
            }
        };

        //Adding it to view
        int borderMargin = FbbUtils.convertDpToPixels(context, 3);

        View vColor = LayoutInflater.from(context).inflate(R.layout.partial_ll_recently_selected_color, null, false);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(FbbUtils.convertDpToPixels(context, 50),FbbUtils.convertDpToPixels(context, 35));
        //Lets set border margin
        ll.setMargins(borderMargin,borderMargin,borderMargin,borderMargin);
        vColor.setLayoutParams(ll);
        vColor.findViewById(R.id.vColor).setBackgroundColor(color);
        vColor.setTag(color);
        vColor.setOnClickListener(alreadTappedColor);
        vColor.setOnLongClickListener(tappedOnLongColor);

        llSavedColorsContainer.addView(vColor,0);
    }

    /***
     * Persist my colors to shared preferences
     */
    public void persistMyColorsToSharedPrefs(){
        Context context = getDialog().getContext();
        JSONArray jsonArray = new JSONArray();
        for(Integer color : mySavedColorsList){
            jsonArray.put(color);
        }
        FbbUtils.saveToSharedPreferences(context, MY_SAVED_COLORS_TAG, jsonArray.toString());
    }

    /***
     * Initialize saved colors list from shared preferences
     */
    public void initSavedColorsFromSharedPrefs(){
        Context context = getDialog().getContext();
        //Now get saved colors
        try{
            // With no stored value, the default "[]" produces an empty list.
            String string = FbbUtils.getStringFromSharedPreferences(context, MY_SAVED_COLORS_TAG, "[]");
            // The string is parsed before the list is cleared, so text that is not a JSON array
            // leaves the in-memory list as it was.
            JSONArray jsonArray = new JSONArray(string);
            mySavedColorsList.clear();
            for(int i = 0 ; i < jsonArray.length() ; i++){
                mySavedColorsList.add(jsonArray.getInt(i));
            }
        }catch (JSONException j){
            j.printStackTrace();
        }
    }


    /***
     * Initializes the area for displaying SAVED COLORS
     */
    protected void initializeSavedColorsArea(View vRecentlySelected, final Context context){
        llSavedColorsContainer = (LinearLayout) vRecentlySelected.findViewById(R.id.llSavedColors);


        if(mySavedColorsList.size() == 0){
            //Init from shared prefs
            initSavedColorsFromSharedPrefs();
        }

        //Now finally adding all of them
        try{
            // Each add inserts at index 0, so walking the list from the end keeps the row in list
            // order: for [A, B, C], adding C, then B, then A gives A, B, C.
            for(int i = mySavedColorsList.size() - 1 ; i >= 0 ; i--) {
                addSingleSavedColorItem(context, mySavedColorsList.get(i));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /***
     * Show pick color from image dialog to pick a color from image
     */
    protected void showPickColorFromImageFragment() {
        //Since we will save image, remove selection of all the layers in the editor
        final Layer actualSelectedLayer = editor.getSelectedLayer();
        if (actualSelectedLayer != null) {
            editor.clearSelectedLayer();
        }

        // Posting defers the export and the fragment until this click has been handled.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Bitmap mainImage;
                try {
                    //We need bg , so get it from editor
                    mainImage = editor.exportAsBitmapForTemporaryUse(0.5f);
                } catch (Error e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                if (actualSelectedLayer != null) {
                    editor.setSelectedLayer(actualSelectedLayer);
                }


                PickColorFromImageFragment frag = PickColorFromImageFragment.newInstance(mainImage, new PickColorFromImageFragment.PickColorFromImageFragmentListener() {
                    @Override
                    public void onColorPickedFromImage(int colorPicked) {
                        //A color has been picked , no need of this dialog further
                        getDialog().dismiss();
                        // Color.TRANSPARENT means nothing was picked; a picked color is always opaque.
                        if (colorPicked == Color.TRANSPARENT) {
                            //Something went wrong , just cancel
                        } else {
                            //Return this to color dialog , color picked
                            parentListener.onOk(AmbilWarnaDialogV2.this, colorPicked);
                        }
                    }

                    @Override
                    public void onPickColorFromImageCancelled() {
                        // Cancelling the image picker only logs, so the color dialog stays open.
                        log("onPickColorFromImageCancelled");
                    }
                });

                // Shown through the editor activity's support fragment manager under a fixed tag,
                // with the app theme in normal style.
                frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_FbbApp);
                frag.show(editor.getParentActivity().getSupportFragmentManager(), "fragment_pick_color_from_image");

            }
        });

    }

    @Override
    protected void moveCursor() {
        // Each of the three cursor overrides refreshes the fields before the preview, because
        // updateCurrentColorText is where vNewBackgroundColor is first looked up, and
        // updateLivePreviewIfNecessary reads it without a null check.
        super.moveCursor();
        updateCurrentColorText();
        updateLivePreviewIfNecessary();
    }

    @Override
    protected void moveTarget() {
        super.moveTarget();
        updateCurrentColorText();
        updateLivePreviewIfNecessary();
    }

    @Override
    protected void moveAlphaCursor() {
        super.moveAlphaCursor();
        updateCurrentColorText();
        updateLivePreviewIfNecessary();
    }


    /**
     * The base dialog's view that shows the new color; its ColorDrawable is read as the current
     * color by the save button, the RGBA fields and the live preview.
     */
    protected View vNewBackgroundColor = null;

    protected LinearLayout llSelectedColorDetails;
    protected ImageView imgEditColorCodeManuallyButton;

    /**
     * Reads the four fields, uses 0 for an empty R, G or B and 255 for an empty A, and lowers any
     * value above 255 to 255; for example "300", "", "12", "" becomes 255, 0, 12, 255. It always
     * returns true.
     */
    protected boolean validateAndSetManualColorCode() {
        log(etSelectedColor_R.getText() + ", " + etSelectedColor_G.getText() + ", " + etSelectedColor_B.getText()+", "+ etSelectedColor_A.getText());

        int R = 0, G = 0, B = 0 , A = 255;
        if (!TextUtils.isEmpty(etSelectedColor_R.getText().toString())) {
            R = Integer.parseInt(etSelectedColor_R.getText().toString());
            if (R > 255) R = 255;
        }
        if (!TextUtils.isEmpty(etSelectedColor_G.getText().toString())) {
            G = Integer.parseInt(etSelectedColor_G.getText().toString());
            if (G > 255) G = 255;
        }
        if (!TextUtils.isEmpty(etSelectedColor_B.getText().toString())) {
            B = Integer.parseInt(etSelectedColor_B.getText().toString());
            if (B > 255) B = 255;
        }
        if (!TextUtils.isEmpty(etSelectedColor_A.getText().toString())) {
            A = Integer.parseInt(etSelectedColor_A.getText().toString());
            if (A > 255) A = 255;
        }
        log("New valued : " + R + ", " + G + ", " + B+", "+A);

        // Passes the result to the base dialog's setColorFromRgba to move the picker to the typed
        // color.
        setColorFromRgba(R, G, B, A);

        return true;
    }


    /**
     * Only listeners that also implement the live-preview interface get these calls; every other
     * listener hears only onOk and onCancel.
     */
    protected void updateLivePreviewIfNecessary() {
        //Handle for live back ground preview in editor
        if (parentListener instanceof OnAmbilWarnaListenerWithLivePreview) {
            if (vNewBackgroundColor.getBackground() != null && vNewBackgroundColor.getBackground() instanceof ColorDrawable) {
                final int color = ((ColorDrawable) vNewBackgroundColor.getBackground()).getColor();
                // The callback is posted, so it runs after the current cursor update has returned.
                vNewBackgroundColor.post(new Runnable() {
                    @Override
                    public void run() {
                        ((OnAmbilWarnaListenerWithLivePreview) parentListener).onColorSelectionChanged(AmbilWarnaDialogV2.this, color);
                    }
                });

            }
        }

    }

    /**
     * Looks up the detail views and wires the edit button once, on the first call, then fills the
     * RGBA fields from the preview color 50 ms later.
     */
    protected void updateCurrentColorText(){
        if (vNewBackgroundColor == null) {
            vNewBackgroundColor = getDialog().findViewById(R.id.ambilwarna_newColor);
        }

        if (llSelectedColorDetails == null) {
            llSelectedColorDetails = (LinearLayout) getDialog().findViewById(R.id.llSelectedColorDetails);
            imgEditColorCodeManuallyButton = (ImageView) llSelectedColorDetails.findViewById(R.id.imgEditColorCodeManuallyButton);
            etSelectedColor_R = (EditText) llSelectedColorDetails.findViewById(R.id.etSelectedColor_R);
            etSelectedColor_G = (EditText) llSelectedColorDetails.findViewById(R.id.etSelectedColor_G);
            etSelectedColor_B = (EditText) llSelectedColorDetails.findViewById(R.id.etSelectedColor_B);
            etSelectedColor_A = (EditText) llSelectedColorDetails.findViewById(R.id.etSelectedColor_A);

            // The fields start disabled; the edit button toggles between viewing and typing.
            etSelectedColor_R.setEnabled(false);
            etSelectedColor_G.setEnabled(false);
            etSelectedColor_B.setEnabled(false);
            etSelectedColor_A.setEnabled(false);

            imgEditColorCodeManuallyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (etSelectedColor_R.isEnabled()) {
                        //Set the color
                        if (!validateAndSetManualColorCode()) return;

                        etSelectedColor_R.setEnabled(false);
                        etSelectedColor_G.setEnabled(false);
                        etSelectedColor_B.setEnabled(false);
                        etSelectedColor_A.setEnabled(false);
                        imgEditColorCodeManuallyButton.setImageResource(R.drawable.ic_edit_black);
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    } else {
                        // Only R, G and B become editable; the alpha field stays disabled, so
                        // validateAndSetManualColorCode reads the alpha value already shown there.
                        etSelectedColor_R.setEnabled(true);
                        etSelectedColor_G.setEnabled(true);
                        etSelectedColor_B.setEnabled(true);
                        imgEditColorCodeManuallyButton.setImageResource(R.drawable.ic_done);
                        etSelectedColor_R.requestFocus();
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        FbbUtils.showSoftInputKeyboard(dialog.getContext(), etSelectedColor_R);
                    }

                }
            });
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each channel is written as a decimal string from 0 to 255; alpha comes from
                    // the drawable's own getAlpha rather than from the color int.
                    if (vNewBackgroundColor.getBackground() != null && vNewBackgroundColor.getBackground() instanceof ColorDrawable) {
                        ColorDrawable colorDrawable = (ColorDrawable) (vNewBackgroundColor.getBackground());
                        int colorint = colorDrawable.getColor();

                        etSelectedColor_R.setText("" + FbbUtils.getRedIntFromColor(colorint));
                        etSelectedColor_G.setText("" + FbbUtils.getGreenIntFromColor(colorint));
                        etSelectedColor_B.setText("" + FbbUtils.getBlueIntFromColor(colorint));
                        etSelectedColor_A.setText(""+colorDrawable.getAlpha());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);

    }

    /**
     * Moves a color to the front of the shared recent list and removes an earlier copy; for [A, B,
     * C], adding B gives [B, A, C]. A 16th entry drops the oldest, so at most 15 are kept.
     */
    public static void addRecentlySelectedColorsWithTransparency(int color){
         if(recentlySelectedColorsWithTransparency.contains(color)){
             //Remove that
             recentlySelectedColorsWithTransparency.remove(recentlySelectedColorsWithTransparency.indexOf(color));
         }

         recentlySelectedColorsWithTransparency.add(0, color);
         if(recentlySelectedColorsWithTransparency.size() > 15){
             recentlySelectedColorsWithTransparency.remove(recentlySelectedColorsWithTransparency.size() - 1);
         }
    }

    public void log(String s){
        // All messages from this class share one log tag.
        FbbUtils.log("AmbilWarnaV2" , s);
    }

}
