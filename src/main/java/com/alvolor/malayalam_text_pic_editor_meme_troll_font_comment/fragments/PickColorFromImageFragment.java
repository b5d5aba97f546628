/*
 * Shows a caller-supplied image in a dialog and lets the user tap or drag over it to sample a
 * color, which is previewed in a swatch and handed to the parent listener when OK is pressed.
 * newInstance must supply the bitmap and listener before the dialog is built, because
 * onCreateDialog inflates the layout and then initialize loads the resized image into the
 * ImageView. The first touch takes a snapshot of the ImageView as drawn, and every later touch
 * reads pixels from that snapshot. A nested adapter, separate from the picker, lists built-in
 * fonts for a language, each showing the same text in its own typeface.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PickColorFromImageFragment extends FbbDialogFragment {

    View tvSelectedColor;
    ImageView imageView;
    /**
     * bitmap starts as the image passed to newInstance and is replaced by its resized copy in
     * initialize; bitmapToParse is a lazily captured snapshot of the ImageView, cleared whenever a
     * new image is set.
     */
    Bitmap bitmap,bitmapToParse;
    /**
     * Starts as transparent, which no tap can produce (picked colors are opaque), so OK without
     * any tap reports Color.TRANSPARENT as "nothing picked".
     */
    int newSelectedColor = Color.TRANSPARENT;

    /**
     * Stores both values directly in fields, so it must be used instead of the bare constructor;
     * onCreateDialog and the OK button read them.
     */
    public static PickColorFromImageFragment newInstance(Bitmap bitmap, PickColorFromImageFragmentListener parentListener) {

        PickColorFromImageFragment frag = new PickColorFromImageFragment();
        frag.parentListener = parentListener;
        frag.bitmap = bitmap;
        return frag;
    }

    PickColorFromImageFragmentListener parentListener;

    public interface PickColorFromImageFragmentListener {
        public void onColorPickedFromImage(int color);
        public void onPickColorFromImageCancelled();
    }

    public PickColorFromImageFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The OK button calls the listener and AlertDialog then dismisses the dialog by itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Pick Color From Image")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the last color tapped, or the initial Color.TRANSPARENT if the
                        // image was never touched.
                        parentListener.onColorPickedFromImage(newSelectedColor);


                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only closes the dialog; onPickColorFromImageCancelled is not called from
                        // this button.
                        dialog.dismiss();
                    }
                });

        // The layout is inflated with no parent because the dialog window does not exist yet;
        // rootView must be set before setView and before initialize looks up child views in it.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        builder.setView(rootView);


        initialize();

        return builder.create();
    }



    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_pick_color_from_image, container, false);

        return rootView;
    }

    @Override
    protected void initialize() {

        initializeVariables();
        initializeImageView();

        // If resizing returns null the original bitmap is kept and displayed as is.
        Bitmap resizedBitmap = FileIconLoader.resizeBitmapToPreferredSize(this.bitmap, FileIconLoader.THUMBNAIL_SIZE.HIGH);
        if(resizedBitmap !=null){
            this.bitmap = resizedBitmap;
        }
        imageView.setImageBitmap(bitmap);

        // Clearing the snapshot makes the next touch capture the view with the newly set image
        // instead of reading stale pixels.
        bitmapToParse = null;

    }

    @Override
    protected void initializeVariables() {
        tvSelectedColor = rootView.findViewById(R.id.tvSelectedColor);

    }

    /**
     * Renders the ImageView as currently displayed, including its scaling, into a bitmap the same
     * size as the view, so view coordinates index it directly.
     */
    public Bitmap getImageViewAsBitmap(){

        // Bitmap.createBitmap throws if the view has zero width or height, as before layout; the
        // touch handler catches that and ignores the touch.
        Bitmap returnedBitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        imageView.layout(0, 0, imageView.getWidth(), imageView.getHeight());
        imageView.draw(canvas);
        return returnedBitmap;

    }



    private void initializeImageView(){

        imageView = (ImageView)rootView.findViewById(R.id.imageView);
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try{
                    // Snapshot the displayed image once so touch coordinates map to its pixels
                    if(bitmapToParse == null){
                        bitmapToParse = getImageViewAsBitmap();
                    }
                    // Coordinates are in view space and truncated, e.g. a tap at (300.7, 120.2) on
                    // a 600x400 view reads pixel (300, 120); a drag outside the view, such as x =
                    // -5 or x = 600, makes getPixel throw and the touch is rejected.
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    int buttonColor = bitmapToParse.getPixel(x,y);
                    // Only the red, green and blue channels are taken, so the sampled pixel's
                    // alpha does not carry into the rebuilt color.
                    int r = Color.red(buttonColor);
                    int b = Color.blue(buttonColor);
                    int g = Color.green(buttonColor);
                    int color = FbbUtils.getIntFromColor(r, g, b);

                    newSelectedColor = color;

                    tvSelectedColor.setBackgroundColor(newSelectedColor);

                }catch(Exception e){

                    return false;
                }

                // Consuming the event keeps move events of the same gesture coming, so the swatch
                // follows the finger while it drags.
                return true;
            }
        });

    }

    /**
     * Lists the built-in fonts for one language, each row showing displayText in that font's
     * typeface.
     */
    static class CustomFontFamiliesAdapter extends BaseAdapter {

        Context context;
        String displayText;
        HashMap<String, View> viewsCache;
        LayoutInflater layoutInflater;
        CustomFontLanguage customFontLanguage;
        ArrayList<CustomFont> customFonts;

        public CustomFontFamiliesAdapter(Context context, String displayText, CustomFontLanguage language){
            this.context = context;
            this.displayText = displayText;
            this.customFontLanguage = language;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
            CustomFontsManager cfm = CustomFontsManager.getSharedInstance(context, language);
            // The font list is fetched once here; getCount and getItem read this same list
            // afterwards.
            customFonts = cfm.getInbuiltCustomFonts();

        }


        @Override
        public int getCount() {
            return customFonts.size();
        }

        @Override
        public Object getItem(int position) {
            return customFonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomFont customFont = customFonts.get(position);
            TextView tv;
            // convertView is ignored and one TextView is inflated per font id and reused on later
            // calls, so each typeface is loaded once; two fonts with the same id would share the
            // first one's view.
            if(!viewsCache.containsKey(customFont.getId())){
                tv = (TextView) layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);
                tv.setText(displayText);

                Typeface tf = customFont.getTypeface(context);
                tv.setTypeface(tf);
                viewsCache.put(customFont.getId(), tv);
            }else{
                tv = (TextView) viewsCache.get(customFont.getId());
            }
            return tv;
        }

    }

}
