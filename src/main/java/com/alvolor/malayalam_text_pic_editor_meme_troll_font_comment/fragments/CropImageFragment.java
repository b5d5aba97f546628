/*
 * Shows a bitmap in a full-screen, untitled dialog where the user crops it, then reports the
 * result to a listener. newInstance stores the bitmap and listener in fields. onCreateView
 * inflates the layout, then initialize wires the buttons, finds the crop view, enlarges small
 * bitmaps and loads the bitmap into the view. OK sends getCroppedImage to onImageCropped and
 * dismisses. The back key, back image and cancel button all go through handleBackPressed, which
 * reports cancellation and dismisses. A nested adapter lists built-in fonts, caching one TextView
 * per font id.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.edmodo.cropper.CropImageViewV2;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFont;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontsManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CropImageFragment extends FbbDialogFragment {

    /**
     * Each dismissal from the buttons or the back key is preceded by exactly one of these
     * callbacks.
     */
    public static interface CropImageFragmentListener
    {
        public void onImageCropped(Bitmap croppedBitmap);
        public void onImageCroppingCancelled();
    }
    Bitmap bitmap;
    CropImageViewV2 cropImageView;

    CropImageFragmentListener parentListener;

    /**
     * Lists the built-in fonts of one language, each row showing the same display text in that
     * font.
     */
    static class CustomFontFamiliesAdapter extends BaseAdapter
    {
        LayoutInflater layoutInflater;
        String displayText;
        CustomFontLanguage customFontLanguage;
        ArrayList<CustomFont> customFonts;
        Context context;
        /**
         * Keyed by font id so each font's row is inflated and its typeface loaded only once.
         */
        HashMap<String, View> viewsCache;

        public CustomFontFamiliesAdapter(Context context, String displayText, CustomFontLanguage customFontLanguage)
        {
            this.context = context;
            this.displayText = displayText;
            this.customFontLanguage = customFontLanguage;
            this.layoutInflater = LayoutInflater.from(context);

            viewsCache = new HashMap<>();
            // The font list is fetched once here, so getCount stays fixed for the adapter's
            // lifetime.
            this.customFonts = CustomFontsManager.getSharedInstance(this.context, this.customFontLanguage).getInbuiltCustomFonts();

        }

        @Override
        public int getCount() {
            return this.customFonts.size();
        }

        @Override
        public Object getItem(int position) {
            return this.customFonts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CustomFont customFont = customFonts.get(position);

            if(!viewsCache.containsKey(customFont.getId()))
            {
                // Build view
                TextView item = (TextView) layoutInflater.inflate(R.layout.item_tv_select_font_family, parent, false);
                item.setText(this.displayText);
                Typeface fontItemTypeFace = customFont.getTypeface(this.context);
                item.setTypeface(fontItemTypeFace);
                viewsCache.put(customFont.getId(), item);
            }

            return viewsCache.get(customFont.getId());
        }
    }

    /**
     * The bitmap and listener are set directly on fields rather than through an arguments Bundle.
     */
    public static CropImageFragment newInstance(Bitmap bitmap, CropImageFragmentListener parentListener)
    {
        CropImageFragment instance = new CropImageFragment();
        instance.parentListener = parentListener;
        instance.bitmap = bitmap;
        return instance;
    }


    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is not shown as a dialog, so the resize is skipped
        // then. Running after super.onStart lets the base class set up the window first; the
        // window is then stretched to fill the screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        // Overriding onBackPressed sends the hardware back key through the same cancel path as the
        // on-screen buttons, so the listener is told.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        // Android requires window features to be requested before content is added, so this
        // happens while building the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout supply the visible background.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView must run first because initialize and its helpers read rootView.
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container)
    {
        this.rootView = inflater.inflate( R.layout.fragment_crop_image, container, false);
        return rootView;
    }

    @Override
    protected void initializeVariables() {
    }

    @Override
    protected void initialize()
    {
        initializeVariables();
        initializeButtons();
        // This must come before setImageBitmap below, because it is what assigns cropImageView.
        initializeCropImageView();

        // The bitmap is enlarged only when it is smaller than PX_512 in both width and height. A
        // bitmap that reaches that size in just one dimension is left as it is.
        if( this.bitmap.getWidth() < FileIconLoader.THUMBNAIL_SIZE.PX_512.getWidth() && this.bitmap.getHeight() < FileIconLoader.THUMBNAIL_SIZE.PX_512.getHeight())
        {
            log(" scaling image"+ Size.from(this.bitmap));
            this.bitmap = FileIconLoader.resizeBitmapToPreferredSize(this.bitmap, FileIconLoader.THUMBNAIL_SIZE.PX_768);
            log(" scaled image"+ Size.from(this.bitmap));
        }else{
            log("Not scaling image"+ Size.from(this.bitmap));
        }
        cropImageView.setImageBitmap(this.bitmap);
    }

    @Override
    protected void initializeButtons()
    {
        rootView.findViewById(R.id.imgBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        rootView.findViewById(R.id.llCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        rootView.findViewById(R.id.llOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cropped bitmap is taken from the crop view at tap time, and the listener is
                // notified before the dialog closes.
                parentListener.onImageCropped( cropImageView.getCroppedImage());
                dismiss();
            }
        });



    }

    private void handleBackPressed()
    {
        parentListener.onImageCroppingCancelled();
        dismiss();
    }

    private void initializeCropImageView()
    {
        cropImageView = (CropImageViewV2) rootView.findViewById(R.id.cropImageView);
        cropImageView.setGuidelines(1);
    }
}
