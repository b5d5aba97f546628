/*
 * Shows images in a grid mixed with date section headers, all taken from one list holding
 * SectionHeader and ImageInfo objects. Each element's type picks its view type and holder. Image
 * cells are squares one third of the screen width wide. A newly bound image cell is blanked, and
 * 250 ms later a low-resolution thumbnail is loaded asynchronously if its position still lies in
 * the visible range, widened by the item view cache size. When the thumbnail arrives, it is faded
 * in only if the cell is still in range. Tapping a cell reports its ImageInfo to the listener.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbViewHolder;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.ImageInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.SectionHeader;

import java.util.ArrayList;

public class ImageInfosRecyclerAdapter extends RecyclerView.Adapter<ImageInfosRecyclerAdapter.ImageInfoViewHolder> {
    private LayoutInflater inflater;

    Activity parentActivity;

    /**
     * With -1, the RecyclerView's cache size is left unchanged and isVisibleNow adds no margin. A
     * non-negative value is passed to setItemViewCacheSize and also widens the visibility window
     * by that many positions on each side.
     */
    private final int itemViewCacheSize;

    /**
     * Elements must be SectionHeader or ImageInfo objects, because onBindViewHolder casts every
     * non-header element to ImageInfo.
     */
    private ArrayList<Object> imageInfosWithSectionHeaders;
    private ImageInfosRecyclerAdapterListener listener;
    Size sizeOfItemLayout;
    RecyclerView recyclerView;

    public ImageInfosRecyclerAdapter(Activity parentActivity, ArrayList<Object> imageInfosWithSectionHeaders, RecyclerView recyclerView, int itemViewCacheSize, ImageInfosRecyclerAdapterListener listener) {
        this.imageInfosWithSectionHeaders = imageInfosWithSectionHeaders;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;

        if (itemViewCacheSize != -1) {
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
        }
        initializeSizeOfItemLayout();
    }

    private void initializeSizeOfItemLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int w,h;
        // Example: a display 1080 px wide gives 360 x 360 cells, so three cells span the width.
        w = h = metrics.widthPixels/3;
        sizeOfItemLayout = new Size(w,h);
    }




    @Override
    public ImageInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a section header and any other type is an image, matching the 1 and 2 returned
        // by getItemViewType.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_image_info_section_header, parent, false);
            return new ImageInfoViewHolderSectionHeader(this, view);
        } else {
            View view = inflater.inflate(R.layout.item_image_info_element, parent, false);
            return new ImageInfoViewHolderImage(this, view, sizeOfItemLayout, listener);
        }
    }

    @Override
    public void onBindViewHolder(ImageInfoViewHolder holder, int position) {
        // Dispatch goes by holder class, not by position, so the element at a position must be of
        // the kind the holder was created for.
        if (holder instanceof ImageInfoViewHolderSectionHeader) {
            ((ImageInfoViewHolderSectionHeader) holder).setSectionHeader((SectionHeader) imageInfosWithSectionHeaders.get(position));
        } else {
            ((ImageInfoViewHolderImage) holder).setImageInfo((ImageInfo) imageInfosWithSectionHeaders.get(position));
        }
    }


    @Override
    public int getItemViewType(int position) {
        if (imageInfosWithSectionHeaders.get(position) instanceof SectionHeader) {
            return 1;
        } else {
            return 2;
        }
    }




    @Override
    public int getItemCount() {
        return imageInfosWithSectionHeaders.size();
    }

    public interface ImageInfosRecyclerAdapterListener{
        void onImageInfoSelected(ImageInfo imageInfo);
    }

    public static abstract class ImageInfoViewHolder extends FbbViewHolder{
        public ImageInfosRecyclerAdapter parentAdapter;
        /**
         * Set to true only by the section header holder's constructor.
         */
        boolean isHeader = false;

        public ImageInfoViewHolder(View itemView) {
            super(itemView);
        }

    }


    public static class ImageInfoViewHolderSectionHeader extends ImageInfoViewHolder{
        TextView tvHeaderName;
        TextView tvNumberOfItems;
        SectionHeader sectionHeader;
        public ImageInfoViewHolderSectionHeader(ImageInfosRecyclerAdapter parentAdapter, View itemView) {
            super(itemView);
            isHeader = true;
            this.parentAdapter = parentAdapter;
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
        }

        @Override
        protected void initializeVariables() {
            tvHeaderName = (TextView) itemView.findViewById(R.id.tvHeaderName);
            tvNumberOfItems = (TextView) itemView.findViewById(R.id.tvNumberOfItems);
        }

        public void setSectionHeader(SectionHeader sectionHeader) {
            this.sectionHeader = sectionHeader;
            tvHeaderName.setText(sectionHeader.getDateString());
            tvNumberOfItems.setText(String.valueOf(sectionHeader.getNumberOfItems()));
        }
    }

    public static class ImageInfoViewHolderImage extends ImageInfoViewHolder{
        ImageView imageView;
        ImageInfo imageInfo;
        final Size sizeOfItemLayout;
        ImageInfosRecyclerAdapterListener listener;

        public ImageInfoViewHolderImage(ImageInfosRecyclerAdapter parentAdapter, View itemView, Size sizeOfItemLayout, ImageInfosRecyclerAdapterListener listener) {
            super(itemView);
            this.sizeOfItemLayout = sizeOfItemLayout;
            this.parentAdapter = parentAdapter;
            this.listener = listener;
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();
            // The click handler reads imageInfo at tap time, so one listener set at creation
            // always reports the item the holder is currently bound to.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageInfoSelected(imageInfo);
                }
            });

            // The cast requires the image view's layout params to be FrameLayout params. The cell
            // is sized once per holder here, not on every bind.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            params.height = sizeOfItemLayout.getHeight();
            params.width = sizeOfItemLayout.getWidth();
            imageView.setLayoutParams(params);



        }

        @Override
        protected void initializeVariables() {
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

        public void setImageInfo(ImageInfo imageInfo) {
            this.imageInfo = imageInfo;
            // Clearing the bitmap keeps a reused cell from showing its previous image while the
            // new one is pending.
            imageView.setImageBitmap(null);

            // Use Handler and Runnable delay so that this item gets to know if it is visible or not
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isVisibleNow()){
                        loadImageThumbnail();
                    }
                }
            }, 250);

        }

        private boolean isVisibleNow() {
            GridLayoutManager layoutManager = (GridLayoutManager) parentAdapter.recyclerView.getLayoutManager();
            int min = 0;
            int max = 0;

            int x;

            if(parentAdapter.itemViewCacheSize> -1){
                x = parentAdapter.itemViewCacheSize;
            }else{
                x=0;
            }
            int adapterPosition = getAdapterPosition();


            // Example: with first visible 10, last visible 20 and a cache size of 2, min is 8 and
            // max is 22, so positions 9 through 21 pass. With no margin, only 11 through 19 pass,
            // because both comparisons are strict.
            min = layoutManager.findFirstVisibleItemPosition()-x;
            max = layoutManager.findLastVisibleItemPosition()+x;

            return  (adapterPosition>min && adapterPosition<max);

        }


        private void loadImageThumbnail() {
                // A low-size thumbnail is requested, and every cell's load runs under the same
                // fixed tag.
                new FileIconLoader(parentAdapter.parentActivity, imageInfo.getFile(), new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(final Bitmap thumbnail) {
                        // Visibility is checked again because the cell may have scrolled away
                        // while the thumbnail loaded. If it has, the bitmap is not set and the
                        // cell stays blank.
                        if(isVisibleNow()){
                            Animation fadeInAnimation = AnimationUtils.loadAnimation(parentAdapter.parentActivity, android.R.anim.fade_in);
                            imageView.setImageBitmap(thumbnail);
                            imageView.startAnimation(fadeInAnimation);
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                }, true, FileIconLoader.THUMBNAIL_SIZE.LOW).executeOnPreferredExecutor("SelectImageActivity_IMAGE_CACHE_TAG");
        }

    }


}
