/*
 * Shows an editor's layers as rows in a RecyclerView so the user can reorder their animation and
 * choose each layer's timing mode. The adapter reads layers by position from the list it was
 * given, and each bound row keeps its Layer. Choosing a spinner entry writes that entry's position
 * into the layer as its timing mode and keeps the layer's animation index. Pressing the drag
 * handle or the type label passes the layer and its view holder to the listener's doStartDrag,
 * which does the dragging. The layer list is shared with the caller, so changes the caller makes
 * appear after a notify call such as setToNormalMode.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbViewHolder;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Layer;

import java.util.ArrayList;

public class AnimationOrderRecyclerAdapter extends RecyclerView.Adapter<AnimationOrderRecyclerAdapter.AnimationOrderViewHolderBase> {
    public static final int VIEW_TYPE_ITEM = 1;
    Activity parentActivity;
    FbbRecyclerView recyclerView;
    private final int itemViewCacheSize;
    private LayoutInflater inflater;
    private AnimationOrderRecyclerAdapterListener listener;
    private ArrayList<Layer> layers;
    public String baseStringToStyle;
    public boolean areAdsEnabled = false;

    /**
     * An itemViewCacheSize of -1 leaves the RecyclerView's own cache size in place, and any other
     * value goes to setItemViewCacheSize. The layers list is stored by reference, not copied, so
     * getItemCount and getItemAtPosition see the caller's later changes to it.
     */
    public AnimationOrderRecyclerAdapter(Activity parentActivity, ArrayList<Layer> layers, FbbRecyclerView recyclerView, int itemViewCacheSize, AnimationOrderRecyclerAdapterListener listener) {
        this.layers = layers;
        this.parentActivity = parentActivity;
        this.recyclerView = recyclerView;
        this.itemViewCacheSize = itemViewCacheSize;
        inflater = LayoutInflater.from(parentActivity);
        this.listener = listener;
        this.baseStringToStyle = "Hello";

        if (itemViewCacheSize != -1)
            recyclerView.setItemViewCacheSize(itemViewCacheSize);
    }

    @Override
    public AnimationOrderViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        AnimationOrderViewHolderBase viewHolder = null;

        // getItemViewType returns VIEW_TYPE_ITEM for every position, so each holder is an
        // AnimationOrderViewHolder built from item_animation_order.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                view = inflater.inflate(R.layout.item_animation_order, parent, false);
                viewHolder = new AnimationOrderViewHolder(this, view, this.listener);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AnimationOrderViewHolderBase holder, int position) {
        // Only AnimationOrderViewHolder rows carry a layer. Binding passes the layer at this
        // position to setLayer, which only redraws the thumbnail when the row already shows that
        // layer.
        if (holder instanceof AnimationOrderViewHolder) {
            Layer l = getItemAtPosition(position);
            ((AnimationOrderViewHolder) holder).setLayer(l);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return this.layers.size();

    }

    public Layer getItemAtPosition(int position) {
        return this.layers.get(position);
    }

    /**
     * Redraws every row through notifyDataSetChanged. A row bound again to the same layer keeps
     * its spinner and label and only refreshes its thumbnail.
     */
    public void setToNormalMode() {
        this.notifyDataSetChanged();
    }

    public static void log(String string) {
        FbbUtils.log("AnimationOrderRecyclerAdapter", string);
    }

    public static class AnimationOrderViewHolder extends AnimationOrderViewHolderBase {

        View imgAnimationOrderDragHandle;
        TextView tvAnimationOrderLayerType;
        ImageView imgAnimationOrderLayerPreview;
        Spinner spAnimationOrderTimingMode;

        /**
         * Layer this row shows. It stays null until the first setLayer, and the spinner listener
         * checks for that.
         */
        Layer layer;

        public AnimationOrderViewHolder(AnimationOrderRecyclerAdapter parentAdapter, View itemView, AnimationOrderRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();

            // The selected position i becomes the timing mode. The layer's current animation index
            // is passed back unchanged, so only the mode changes.
            spAnimationOrderTimingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (layer != null) {
                        layer.setAnimationIndexAndMode(layer.getAnimationIndex(), i);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // ACTION_DOWN on the handle starts a drag at once through the listener. Returning
            // false leaves the event unconsumed, so other handling of the same touch still runs.
            imgAnimationOrderDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            listener.doStartDrag(layer, AnimationOrderViewHolder.this);
                            break;
                    }
                    return false;
                }
            });

            // The type label starts a drag the same way, so the user can grab the row by either
            // view.
            tvAnimationOrderLayerType.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            listener.doStartDrag(layer, AnimationOrderViewHolder.this);
                            break;
                    }
                    return false;
                }
            });

        }

        @Override
        protected void initializeVariables() {

            imgAnimationOrderDragHandle = itemView.findViewById(R.id.imgAnimationOrderDragHandle);
            tvAnimationOrderLayerType = (TextView) itemView.findViewById(R.id.tvAnimationOrderLayerType);
            imgAnimationOrderLayerPreview = (ImageView) itemView.findViewById(R.id.imgAnimationOrderLayerPreview);
            spAnimationOrderTimingMode = (Spinner) itemView.findViewById(R.id.spAnimationOrderTimingMode);

        }

        /**
         * Spinner position, which the selection listener above writes into the layer as its timing
         * mode.
         */
        public int getSelectedOrderTimingMode() {
            return spAnimationOrderTimingMode.getSelectedItemPosition();
        }

        /**
         * Binding a layer equal to the current one only refreshes the thumbnail and leaves the
         * spinner and label as they are. For a new layer, the field is set before setSelection, so
         * any selection callback that follows writes to this layer. The label drops " Layer" from
         * the friendly name, so "Text Layer" shows as "Text".
         */
        public void setLayer(Layer layer) {
            if (this.layer != null && this.layer.equals(layer)) {
                updateThumbnail();
                return;
            }

            this.layer = layer;
            spAnimationOrderTimingMode.setSelection(layer.getAnimationTimingMode());
            tvAnimationOrderLayerType.setText(layer.getFriendlyName().replace(" Layer",""));

            updateThumbnail();
        }

        /**
         * Picks an export scale from the layer height so that taller layers shrink more: above
         * 1000 gives 0.1, above 800 gives 0.2, above 500 gives 0.3, above 300 gives 0.4, above 150
         * gives 0.7, and anything else stays full size. A layer 900 high exports at 0.2, about 180
         * high, and a height of exactly 150 keeps 1. If exportAsBitmap returns null, the previous
         * preview stays.
         */
        public void updateThumbnail() {
            Size s = layer.getSize();
            float thumbnailScaleFactor = 1f;
            if (s.getHeight() > 1000)
                thumbnailScaleFactor = 0.1f;
            else if (s.getHeight() > 800)
                thumbnailScaleFactor = 0.2f;
            else if (s.getHeight() > 500)
                thumbnailScaleFactor = 0.3f;
            else if (s.getHeight() > 300)
                thumbnailScaleFactor = 0.4f;
            else if (s.getHeight() > 150)
                thumbnailScaleFactor = 0.7f;

            Bitmap bmThumbNail = layer.exportAsBitmap(thumbnailScaleFactor);

            if (bmThumbNail != null)
                imgAnimationOrderLayerPreview.setImageBitmap(bmThumbNail);
        }
    }

    /**
     * Common base for the holders. It gives each holder the adapter and the listener it uses to
     * request drags.
     */
    public static abstract class AnimationOrderViewHolderBase extends FbbViewHolder {
        AnimationOrderRecyclerAdapterListener listener;
        public AnimationOrderRecyclerAdapter parentAdapter;

        public AnimationOrderViewHolderBase(AnimationOrderRecyclerAdapter parentAdapter, View itemView, AnimationOrderRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }

    }

    /**
     * Callbacks from the rows to the screen hosting the list. doStartDrag receives the holder so
     * the host can start dragging that row.
     */
    public interface AnimationOrderRecyclerAdapterListener {
        public void doStartDrag(Layer l, RecyclerView.ViewHolder viewHolder);

        public void onLayerSelected(Layer l);
    }
}
