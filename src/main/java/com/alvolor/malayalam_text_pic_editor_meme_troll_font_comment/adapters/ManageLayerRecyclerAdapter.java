/*
 * Shows the editor's layers as rows in a RecyclerView. Each row has a type label, a visibility
 * toggle, a drag handle and a scaled preview bitmap. getItemViewType only returns VIEW_TYPE_ITEM,
 * so every row is a ManageLayerViewHolder, and onBindViewHolder hands it the layer at that
 * position through setLayer. Row actions go to the listener given to the constructor. Touching the
 * drag handle or the type label starts a drag, and the toggle reports a visibility click and then
 * redraws the row from the layer's new state.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbViewHolder;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;

import java.util.ArrayList;

public class ManageLayerRecyclerAdapter extends RecyclerView.Adapter<ManageLayerRecyclerAdapter.ManageLayerViewHolderBase>{
    /**
     * This is the caller's own list, not a copy, so row count and positions always reflect it;
     * changes show on screen only after a notify call such as setToNormalMode.
     */
    private ArrayList<Layer> layers;
    private LayoutInflater inflater;
    Activity parentActivity;
    FbbRecyclerView recyclerView;
    private final int itemViewCacheSize;
    private ManageLayerRecyclerAdapterListener listener;

    public boolean areAdsEnabled = false;

    public static final int VIEW_TYPE_ITEM = 1;


    public String baseStringToStyle;

    public ManageLayerRecyclerAdapter(Activity parentActivity, ArrayList<Layer> layers, FbbRecyclerView recyclerView,
                                      final int itemViewCacheSize,
                                      ManageLayerRecyclerAdapterListener listener) {
        this.layers = layers;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        this.inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        this.baseStringToStyle = "Hello";

        // Passing -1 keeps the RecyclerView's default view cache size.
        if(itemViewCacheSize != -1)
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
    }

    @Override
    public ManageLayerViewHolderBase onCreateViewHolder (ViewGroup parent, final int viewType) {

        ManageLayerViewHolderBase viewHolder = null;

        View itemView;
        // Only VIEW_TYPE_ITEM is handled; any other type would return a null holder, but
        // getItemViewType never produces one.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                itemView = inflater.inflate(R.layout.item_manage_layer, parent, false);
                viewHolder = new ManageLayerRecyclerAdapter.ManageLayerViewHolder(this, itemView, listener);
                break;
        }


        return viewHolder;
    }

    @Override
    public void onBindViewHolder (final ManageLayerViewHolderBase holder, final int position) {

        if(holder instanceof ManageLayerViewHolder) {
            // ArrayList.get throws IndexOutOfBoundsException for a position outside the list.
            Layer layer = getItemAtPosition(position);
            ManageLayerViewHolder actualViewHolder = (ManageLayerViewHolder) holder;
            actualViewHolder.setLayer(layer);
        }
    }


    @Override
    public int getItemCount() {
       return layers.size();
    }


    public Layer getItemAtPosition(int position) {
        return layers.get(position);
    }


    public void setToNormalMode() {
        // Rebinds every row; rows whose layer is unchanged only redraw their thumbnail in
        // setLayer.
        notifyDataSetChanged();
    }

    public static abstract class ManageLayerViewHolderBase extends FbbViewHolder {
        public ManageLayerRecyclerAdapter parentAdapter;
        ManageLayerRecyclerAdapterListener listener;

        public ManageLayerViewHolderBase(ManageLayerRecyclerAdapter parentAdapter, View itemView, ManageLayerRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }

    }

    public static class ManageLayerViewHolder extends ManageLayerViewHolderBase {


        View imgManageLayerDragHandle;
        View llManagerLayerVisibilityToggleButton;
        TextView tvManagerLayerVisibilityStatus;
        /**
         * The layer currently bound to this row. The listeners below read it when the event
         * happens, not when they are created, so a recycled row reports its new layer.
         */
        Layer layer;
        TextView tvManageLayerLayerType;
        ImageView imgManageLayerLayerPreview;

        public ManageLayerViewHolder(ManageLayerRecyclerAdapter parentAdapter, View itemView, ManageLayerRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);

            initialize();
        }


        protected void initialize () {
            initializeVariables();


            // Drag starts on touch-down; returning false leaves the event unconsumed, so other
            // handlers still see it.
            imgManageLayerDragHandle.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.doStartDrag(layer, ManageLayerViewHolder.this);
                    }
                    return false;
                }
            });

            // The type label acts as a second drag handle with the same behaviour.
            tvManageLayerLayerType.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        listener.doStartDrag(layer, ManageLayerViewHolder.this);
                    }
                    return false;
                }
            });



            llManagerLayerVisibilityToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener must change the layer's visibility first; the status text and
                    // alpha below read the layer afterwards, so the other order would show the old
                    // state.
                    listener.onToggleLayerVisibilityClicked(layer);

                    tvManagerLayerVisibilityStatus.setText(layer.getVisibilityStatusText());

                    // Hidden layers dim the toggle to 0.7 alpha, visible ones restore full
                    // opacity.
                    if (layer.isHiddenFromEditor()) {
                        llManagerLayerVisibilityToggleButton.setAlpha(0.7f);
                    }
                    else {
                        llManagerLayerVisibilityToggleButton.setAlpha(1f);
                    }

                }
            });

        }

        @Override
        protected void initializeVariables() {

             imgManageLayerDragHandle = itemView.findViewById(R.id.imgManageLayerDragHandle);
             llManagerLayerVisibilityToggleButton = itemView.findViewById(R.id.llManagerLayerVisibilityToggleButton);
             tvManagerLayerVisibilityStatus = (TextView) itemView.findViewById(R.id.tvManagerLayerVisibilityStatus);
            tvManageLayerLayerType = (TextView) itemView.findViewById(R.id.tvManageLayerLayerType);
            imgManageLayerLayerPreview = itemView.findViewById(R.id.imgManageLayerLayerPreview);
        }

        public void setLayer(Layer layer) {

            // only refresh the thumbnail if the layer is unchanged
            if ((this.layer != null) && (this.layer.equals(layer))) {
                updateThumbnail();
                return;
            }

            // On the first bind this.layer is null, so the labels and alpha are always set at
            // least once.
            this.layer = layer;


            // Drops the " Layer" suffix, so a friendly name such as "Image Layer" is shown as
            // "Image".
            tvManageLayerLayerType.setText(layer.getFriendlyName().replace(" Layer", ""));
            tvManagerLayerVisibilityStatus.setText(layer.getVisibilityStatusText());

            if (layer.isHiddenFromEditor()) {
                llManagerLayerVisibilityToggleButton.setAlpha(0.7f);
            }
            else {
                llManagerLayerVisibilityToggleButton.setAlpha(1f);
            }

            updateThumbnail();
        }

        public Layer getLayer() {
            return layer;
        }


        public void updateThumbnail() {
            Bitmap bitmap;

            Size layerSize = layer.getSize();

            // taller layers are exported at a smaller scale
            float scale = 0.5f;

            // Heights are checked from tallest down. For example, a 900 px tall layer fails the
            // first test and matches ">800", giving scale 0.2, which exports about 180 px tall. A
            // height of exactly 300 passes no test and keeps 0.5.
            if (layerSize.getHeight()>1000) {
                scale = 0.1f;
            }
            else if (layerSize.getHeight()>800) {
                scale = 0.2f;
            }
            else if (layerSize.getHeight() > 500) {
                scale = 0.3f;
            }
            else if (layerSize.getHeight() > 300) {
                scale = 0.4f;
            }

            bitmap = layer.exportAsBitmap(scale);

            // When the export returns null, the preview keeps whatever image it already had.
            if (bitmap != null) {
                log("size of layer bitmap : " + Size.from(bitmap) + " for " + scale + " . Actual : " + layerSize + " | " + layer);
                imgManageLayerLayerPreview.setImageBitmap(bitmap);
            }
            else {
                log("bitmap is null : " + layer);
            }

        }
    }





    //region utility code

    public static void log(String msg) {
        FbbUtils.log("ManageLayerRecyclerAdapter", msg);
    }

    //endregion






    @Override
    public int getItemViewType(final int position) {
        // Every position uses the same row type.
        int viewType = VIEW_TYPE_ITEM;

        return viewType;
    }





    // This class is a simple container for our listener functions
    public interface ManageLayerRecyclerAdapterListener {

        void onLayerSelected(Layer layer);

        void onToggleLayerVisibilityClicked(Layer layer);

        /**
         * Called on touch-down of the drag handle or type label; the row's own holder is passed as
         * the second argument.
         */
        void doStartDrag(Layer layer, RecyclerView.ViewHolder fromRecyclerView);
    }
}
