/*
 * Lets the user preview image effects on a bitmap and pick one, shown as a full-screen dialog.
 * `newInstance` stores the source bitmap and listener and tries to load the native filter library.
 * `onCreateView` then shrinks the source if needed and builds a downscaled thumbnail. It fills a
 * single-row grid with one filtered thumbnail per effect, plus a leading "ORIGINAL" entry. Tapping
 * a cell re-filters a copy of the full bitmap into the large preview. OK reports the current
 * choice, which is null for the original image, while back, cancel and the back key all report
 * cancellation before dismissing.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.EffectOfImageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ChooseEffectOfImageFragment extends FbbDialogFragment {
    ChooseEffectOfImageFragmentListener parentListener;
    LinearLayout llEffectOfImageViewContainer;
    ImageView imgEffectOfImagePreview;
    GridView gvEffectOfImageTypes;
    List<EffectOfImageType> effectOfImageTypes;
    EffectOfImageTypeAdapter effectOfImageTypeAdapter;
    Bitmap originalBitmap;
    Bitmap originalBitmapThumb;
    EffectOfImageType selectedEffectOfImageType;
    /**
     * Shared by every instance, so the native library is loaded at most once per process.
     */
    static boolean IsNativeImageProcessorLoaded;

    /**
     * Returns true if the library is already loaded or loads now, and false if loading throws.
     * Catching `Error` covers the linkage error raised when the library cannot be found.
     */
    public static boolean loadLibraryIfNecessary() {
        try {
            if (IsNativeImageProcessorLoaded)
                return true;
            System.loadLibrary("NativeImageProcessor");
            IsNativeImageProcessorLoaded = true;
            return true;
        } catch (Error e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The bitmap and listener are assigned directly to fields rather than passed as arguments, and
     * the library load result is not checked here.
     */
    public static ChooseEffectOfImageFragment newInstance(final Bitmap originalBitmap, final ChooseEffectOfImageFragmentListener parentListener) {
        ChooseEffectOfImageFragment f = new ChooseEffectOfImageFragment();
        f.parentListener = parentListener;
        f.originalBitmap = originalBitmap;
        loadLibraryIfNecessary();

        return f;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretches the dialog window to fill the screen in both directions; this runs in
        // `onStart`, after the dialog and its window have been created.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle gSavedInstanceState) {
        // Routes the hardware back key through `handleBackPressed`, so the listener hears about a
        // cancel instead of the dialog simply closing.
        Dialog d = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };

        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater gInflater, ViewGroup parent, Bundle bundle) {
        inflateRootView(gInflater, parent);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater gInflater, ViewGroup parent) {
        rootView = gInflater.inflate(R.layout.fragment_effect_of_image, parent, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Order matters: `initializeVariables` must run first, because it produces
        // `originalBitmapThumb` for the grid adapter and finds the preview `ImageView` that
        // `setSelectedEffectOfImageType(null)` fills with the unfiltered image.
        initializeVariables();
        initializeButtons();
        initializeEffectOfImagesGridView();
        setSelectedEffectOfImageType(null);
    }

    @Override
    protected void initializeButtons() {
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
                // Passes whatever is currently selected; null means the "ORIGINAL" cell was chosen
                // or nothing was tapped.
                parentListener.onEffectOfImageSelected(selectedEffectOfImageType);
                dismiss();
            }
        });
    }

    private void handleBackPressed() {
        parentListener.onEffectOfImageCancelled();
        dismiss();
    }

    @Override
    protected void initializeVariables() {
        llEffectOfImageViewContainer = (LinearLayout) rootView.findViewById(R.id.llEffectOfImageViewContainer);
        imgEffectOfImagePreview = (ImageView) rootView.findViewById(R.id.imgEffectOfImagePreview);
        // If either side reaches the `GOOD` limit, the source is replaced by a resized bitmap.
        // That smaller bitmap is then used for every preview filter run.
        if (originalBitmap.getWidth() >= FileIconLoader.THUMBNAIL_SIZE.GOOD.getWidth() ||
                originalBitmap.getHeight() >= FileIconLoader.THUMBNAIL_SIZE.GOOD.getHeight()) {
            log("Image is more than High, resizing to GOOD " + Size.from(originalBitmap));
            originalBitmap = FileIconLoader.resizeBitmapToPreferredSize(originalBitmap, FileIconLoader.THUMBNAIL_SIZE.GOOD);
        }
        // The grid thumbnails come from this smaller `PX_300` version, so filtering each cell
        // costs less than filtering the preview.
        originalBitmapThumb = FileIconLoader.resizeBitmapToPreferredSize(originalBitmap, FileIconLoader.THUMBNAIL_SIZE.PX_300);
    }

    /**
     * A null type shows the unfiltered bitmap. Any other type filters a mutable `ARGB_8888` copy,
     * so `originalBitmap` itself is never passed to a filter and stays available for the next
     * selection.
     */
    private void setSelectedEffectOfImageType(final EffectOfImageType selectedEffectOfImageType) {
        this.selectedEffectOfImageType = selectedEffectOfImageType;
        log("setSelectedEffectOfImageType : " + this.selectedEffectOfImageType + " - " + originalBitmap);
        if (this.selectedEffectOfImageType == null) {
            imgEffectOfImagePreview.setImageBitmap(originalBitmap);
            return;
        }
        Bitmap clonedOriginalBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap processedBitmap = this.selectedEffectOfImageType.processFilter(getActivity(), clonedOriginalBitmap);
        imgEffectOfImagePreview.setImageBitmap(processedBitmap);
    }


    private void initializeEffectOfImagesGridView() {
        gvEffectOfImageTypes = (GridView) rootView.findViewById(R.id.gvEffectOfImageTypes);
        effectOfImageTypes = Arrays.asList(EffectOfImageType.values());
        effectOfImageTypeAdapter = new EffectOfImageTypeAdapter(getActivity(), originalBitmapThumb, effectOfImageTypes);
        // All items in one row, scrolled horizontally
        gvEffectOfImageTypes.setNumColumns(effectOfImageTypeAdapter.getCount());
        gvEffectOfImageTypes.setAdapter(effectOfImageTypeAdapter);
        gvEffectOfImageTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View selectedColorView, int position,
                                    long id) {
                // Taps are ignored when no listener was supplied.
                if (parentListener == null)
                    return;

                Object selectedObject = parent.getItemAtPosition(position);
                // Position 0 holds the null "original" entry, so the selected type can be null
                // here.
                final EffectOfImageType selectedEffectOfImageType = (selectedObject != null) ? (EffectOfImageType) selectedObject
                        : null;
                log("effectOfImageType : selected : " + selectedEffectOfImageType);

                setSelectedEffectOfImageType(selectedEffectOfImageType);
            }
        });
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gvEffectOfImageTypes.getLayoutParams();
        // The grid width is 80dp times the item count, so every cell fits on one row. For example,
        // with 5 items and 80dp converting to 160px, the grid is 800px wide and each column is
        // 160px.
        params.width = FbbUtils.convertDpToPixels(getActivity(), 80.0F) * gvEffectOfImageTypes.getCount();
        gvEffectOfImageTypes.setLayoutParams(params);
        gvEffectOfImageTypes.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 80.0F));
    }

    /**
     * Builds one cell per effect and caches each filtered cell by its type's `toString()`, so
     * scrolling does not re-run the filter. The null "original" cell is never cached and is
     * re-inflated on each call.
     */
    static class EffectOfImageTypeAdapter extends BaseAdapter {
        HashMap<String, View> viewsCache;
        Context context;
        Bitmap baseBitmapThumb;
        LayoutInflater layoutInflater;

        public EffectOfImageTypeAdapter(final Context context, final Bitmap baseBitmapThumb, final List<EffectOfImageType> alignments) {
            this.context = context;
            this.baseBitmapThumb = baseBitmapThumb;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
            items = new ArrayList<>();
            // A null entry stands for the original, unfiltered image
            items.add(null);
            items.addAll(alignments);
        }

        ArrayList<EffectOfImageType> items;

        public int getCount() {
            return items.size();
        }

        public Object getItem(int paramInt) {
            return items.get(paramInt);
        }

        public long getItemId(int paramInt) {
            // Every item reports id 0, so callers must work from positions, not ids.
            return 0;
        }

        /**
         * The recycled `paramView` is not reused; views come either from `viewsCache` or from a
         * fresh inflate.
         */
        public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
            Object sel = getItem(paramInt);
            EffectOfImageType selectedEffectOfImage = (sel != null) ? (EffectOfImageType) sel : null;
            View v = null;
            if (selectedEffectOfImage != null && viewsCache.containsKey(selectedEffectOfImage.toString())) {
                v = viewsCache.get(selectedEffectOfImage.toString());
            } else {
                v = layoutInflater.inflate(R.layout.item_effect_of_image_type, null);
                TextView tvDisplayName = (TextView) v.findViewById(R.id.tvEffectOfImageDisplayName);
                ImageView imgView = (ImageView) v.findViewById(R.id.imageView);

                if (selectedEffectOfImage == null) {
                    imgView.setImageBitmap(baseBitmapThumb);
                    tvDisplayName.setText("ORIGINAL");
                } else {
                    tvDisplayName.setText(selectedEffectOfImage.getFriendlyName());

                    // Each effect filters its own mutable copy of the shared thumbnail, so one
                    // cell's result does not affect another's source.
                    Bitmap clonedOriginalBitmap = baseBitmapThumb.copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap processedBitmap = selectedEffectOfImage.processFilter(context, clonedOriginalBitmap);
                    imgView.setImageBitmap(processedBitmap);

                    viewsCache.put(selectedEffectOfImage.toString(), v);
                }
            }
            return v;
        }
    }


    /**
     * `onEffectOfImageSelected` may receive null, meaning the original, unfiltered image was
     * chosen.
     */
    public interface ChooseEffectOfImageFragmentListener {
        void onEffectOfImageSelected(final EffectOfImageType clipartDetails);

        void onEffectOfImageCancelled();
    }
}
