/*
 * Lists export categories in a RecyclerView where each row lets the user rename a category and
 * drag it to a new place. The adapter reads categories by position from the list it was given.
 * Each holder keeps the category it is bound to, and its text watcher writes edits straight into
 * that category object. Pressing the handle starts a drag, and the listener receives both the
 * category and the holder so it can move the row. Because edits go into the shared objects, the
 * caller's list already holds the new names without any save step in this adapter.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvolor.boilerplate.base.FbbViewHolder;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImageCategory;

import java.util.ArrayList;

public class ExportedEditorImageCategoriesRecyclerAdapter extends RecyclerView.Adapter<ExportedEditorImageCategoriesRecyclerAdapter.ExportedEditorImageCategoryViewHolderBase> {
    public static final int VIEW_TYPE_ITEM = 1;
    Activity parentActivity;
    FbbRecyclerView recyclerView;
    private final int itemViewCacheSize;
    private LayoutInflater inflater;
    private ExportedEditorImageCategoriesRecyclerAdapterListener listener;
    private ArrayList<ExportedEditorImageCategory> exportedEditorImageCategories;
    public String baseStringToStyle;
    public boolean areAdsEnabled = false;

    /**
     * A value of -1 leaves the RecyclerView's item view cache size alone, and any other value is
     * applied. The list is kept by reference, so changes the caller makes appear after a notify.
     */
    public ExportedEditorImageCategoriesRecyclerAdapter(Activity parentActivity, ArrayList<ExportedEditorImageCategory> exportedEditorImageCategories, FbbRecyclerView recyclerView, int itemViewCacheSize, ExportedEditorImageCategoriesRecyclerAdapterListener listener) {
        this.exportedEditorImageCategories = exportedEditorImageCategories;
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
    public ExportedEditorImageCategoryViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        ExportedEditorImageCategoryViewHolderBase viewHolder = null;

        // Every position reports VIEW_TYPE_ITEM, so each holder is an
        // ExportedEditorImageCategoryViewHolder inflated from
        // item_manage_exported_editor_image_category.
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                view = inflater.inflate(R.layout.item_manage_exported_editor_image_category, parent, false);
                viewHolder = new ExportedEditorImageCategoryViewHolder(this, view, this.listener);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ExportedEditorImageCategoryViewHolderBase holder, int position) {

        // The holder ignores a category equal to the one it already shows, so rebinding does not
        // reset text the user is typing.
        if (holder instanceof ExportedEditorImageCategoryViewHolder) {
            ExportedEditorImageCategory exportedEditorImageCategory = getItemAtPosition(position);
            ((ExportedEditorImageCategoryViewHolder) holder).setExportedEditorImageCategory(exportedEditorImageCategory);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return this.exportedEditorImageCategories.size();

    }

    public ExportedEditorImageCategory getItemAtPosition(int position) {
        return this.exportedEditorImageCategories.get(position);
    }

    /**
     * Rebinds all rows. A row that gets the same category back keeps its current text.
     */
    public void setToNormalMode() {
        this.notifyDataSetChanged();
    }

    public static void log(String string) {
        FbbUtils.log("ExportedEditorImageCategoriesRecyclerAdapter", string);
    }

    public static class ExportedEditorImageCategoryViewHolder extends ExportedEditorImageCategoryViewHolderBase {
        View imgExportedEditorImageCategoryDragHandle;

        EditText etExportedEditorImageCategoryDisplayName;
        ExportedEditorImageCategory exportedEditorImageCategory;

        public ExportedEditorImageCategoryViewHolder(ExportedEditorImageCategoriesRecyclerAdapter parentAdapter, View itemView, ExportedEditorImageCategoriesRecyclerAdapterListener listener) {
            super(parentAdapter, itemView, listener);
            initialize();
        }

        @Override
        protected void initialize() {
            initializeVariables();

            etExportedEditorImageCategoryDisplayName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                // A name that is blank after trimming is not saved, so the category keeps its last
                // non-blank name. A non-blank entry is saved untrimmed, so " Memes " is stored
                // with its spaces. This also runs when setExportedEditorImageCategory calls
                // setText, which writes the category's own name back to it.
                @Override
                public void afterTextChanged(Editable editable) {
                    if (etExportedEditorImageCategoryDisplayName.getText().toString().trim().length() > 0)
                        exportedEditorImageCategory.setDisplayName(etExportedEditorImageCategoryDisplayName.getText().toString());
                }
            });

            // ACTION_DOWN on the handle asks the listener to start a drag for this row. Returning
            // false lets the touch continue to any other handling.
            imgExportedEditorImageCategoryDragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            listener.doStartDrag(exportedEditorImageCategory, ExportedEditorImageCategoryViewHolder.this);
                            break;
                    }
                    return false;
                }
            });
        }

        @Override
        protected void initializeVariables() {
            imgExportedEditorImageCategoryDragHandle = itemView.findViewById(R.id.imgExportedEditorImageCategoryDragHandle);
            etExportedEditorImageCategoryDisplayName = (EditText) itemView.findViewById(R.id.etExportedEditorImageCategoryDisplayName);
        }

        /**
         * Raw field text. It can differ from the stored name when the field holds only spaces.
         */
        public String getEnteredDisplayName() {
            return etExportedEditorImageCategoryDisplayName.getText().toString();
        }

        /**
         * The field is assigned before setText, so the watcher that setText triggers writes to the
         * new category and not to the previous one.
         */
        public void setExportedEditorImageCategory(ExportedEditorImageCategory exportedEditorImageCategory) {
            if (this.exportedEditorImageCategory != null && this.exportedEditorImageCategory.equals(exportedEditorImageCategory))
                return;

            this.exportedEditorImageCategory = exportedEditorImageCategory;

            etExportedEditorImageCategoryDisplayName.setText(exportedEditorImageCategory.getDisplayName());
        }

    }

    /**
     * Base for the holders. It keeps the adapter and the listener used to request drags.
     */
    public static abstract class ExportedEditorImageCategoryViewHolderBase extends FbbViewHolder {
        ExportedEditorImageCategoriesRecyclerAdapterListener listener;
        public ExportedEditorImageCategoriesRecyclerAdapter parentAdapter;

        public ExportedEditorImageCategoryViewHolderBase(ExportedEditorImageCategoriesRecyclerAdapter parentAdapter, View itemView, ExportedEditorImageCategoriesRecyclerAdapterListener listener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.listener = listener;
        }

    }

    public interface ExportedEditorImageCategoriesRecyclerAdapterListener {
        public void doStartDrag(ExportedEditorImageCategory c, RecyclerView.ViewHolder viewHolder);
    }
}
