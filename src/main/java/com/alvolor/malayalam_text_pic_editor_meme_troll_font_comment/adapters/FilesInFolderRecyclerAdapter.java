/*
 * Supplies a RecyclerView grid of a folder's files, with one cell per entry of the file name
 * array. Each cell's holder, a class defined in FolderInfo, gets the matching child file of the
 * FolderInfo and does the image loading itself. This adapter picks the cell layout and passes the
 * click listener to each holder. Through loadRealImagesForItems, it also asks the holders now on
 * screen to load their images, which callers must trigger themselves, for example after scrolling.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.FolderInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.FolderInfo.FilesInFolderViewHolder;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.io.File;

public class FilesInFolderRecyclerAdapter extends RecyclerView.Adapter<FilesInFolderViewHolder> {
    private LayoutInflater inflater;
    public Context context;

    public String[] fileNames;
    public boolean showFilename;
    private boolean forceUseThumbnailUtils;
    private ItemTypeFilesInFolderRecyclerAdapterListener listener;
    public FolderInfo folderInfo;

    public RecyclerView.LayoutManager parentLayoutManager;
    public RecyclerView parentRecyclerView;

    public FilesInFolderRecyclerAdapter(Context context, RecyclerView.LayoutManager parentLayoutManager, RecyclerView parentRecyclerView, String[] fileNames, FolderInfo folderInfo, boolean showFilename, ItemTypeFilesInFolderRecyclerAdapterListener listener) {
        this.parentLayoutManager = parentLayoutManager;
        this.parentRecyclerView = parentRecyclerView;

        this.context = context;
        this.fileNames = fileNames;
        this.showFilename = showFilename;
        this.inflater = LayoutInflater.from(context);
        this.folderInfo = folderInfo;
        this.listener = listener;
    }

    @Override
    public FilesInFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        // The flag is read whenever a holder is created, so changing it later affects only holders
        // inflated afterwards.
        if (showFilename) {
            view = inflater.inflate(R.layout.item_rv_files_in_folder_with_filename, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_rv_files_in_folder_big, parent, false);
        }
        return new FilesInFolderViewHolder(view, this, listener);
    }

    @Override
    public void onBindViewHolder(FilesInFolderViewHolder filesInFolderViewHolder, int position) {
        // The file comes from folderInfo by position while the count comes from fileNames, so both
        // must list the same children in the same order.
        filesInFolderViewHolder.setFileAndLoadImage(folderInfo.getChildFile(position));
    }

    @Override
    public void onViewRecycled(FilesInFolderViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return fileNames.length;
    }

    /**
     * Load real images for visible items in the RecyclerView
     */
    public void loadRealImagesForItems(GridLayoutManager layoutManager, RecyclerView recyclerView) {
        try {
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

            // Positions reported by the layout manager are capped at getItemCount before the loop
            // walks them.
            if (lastVisibleItemPosition > getItemCount())
                lastVisibleItemPosition = getItemCount();

            for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
                View view = layoutManager.findViewByPosition(i);
                // findViewByPosition returns null for positions with no attached view, and those
                // positions are skipped.
                if (view != null) {
                    FilesInFolderViewHolder holder = (FilesInFolderViewHolder) recyclerView.getChildViewHolder(view);
                    if (holder != null)
                        holder.loadImageIfNecessary();
                }
            }
        } catch (Exception e) {
            // An IndexOutOfBoundsException ends the loop without any log line. Any other exception
            // is logged with its stack trace, and the remaining items are skipped.
            if (!(e instanceof IndexOutOfBoundsException)){
                FbbUtils.log("Error in loadRealImagesForItems");
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the file of a tapped cell together with the drawable that cell shows. Each holder
     * is given this listener when it is created.
     */
    public interface ItemTypeFilesInFolderRecyclerAdapterListener {
        void onItemClicked(File file, Drawable drawableAtItem);
    }
}
