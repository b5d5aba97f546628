/*
 * Lists folders, one row each, showing the folder's name, its file count and a friendly form of
 * its path. Each row also holds a nested list of the folder's top files, and FolderInfo owns that
 * list's adapter. Binding links the FolderInfo and its row holder in both directions, and
 * recycling breaks the link. A FolderInfo's currentViewHolder is therefore cleared whenever its
 * row is recycled.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.utils.DeviceStorageType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.FolderInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.FolderInfo.FoldersViewHolder;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.util.ArrayList;

public class FoldersRecyclerAdapter extends RecyclerView.Adapter<FoldersViewHolder> {
    private ArrayList<FolderInfo> folderInfos;
    private LayoutInflater inflater;
    private Context context;
    private FoldersRecyclerAdapterListener listener;

    public final static int NO_OF_ITEMS_IN_TOP_FILES = 15;
    /**
     * Threshold for the "View All" label: a folder with 5 files shows "View All 5", while one with
     * 4 shows just "4".
     */
    public final static int NO_OF_ITEMS_IN_TOP_FILES_MIN_VIEW_ALL_COUNT = 5;

    public FoldersRecyclerAdapter(Context context, ArrayList<FolderInfo> folderInfos, FoldersRecyclerAdapterListener listener) {
        this.folderInfos = folderInfos;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public FoldersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.item_folder_infos_list_item, parent, false);
        return new FoldersViewHolder(view, listener);
    }

    /**
     * Link current ViewHolder to CurrentFolder data.(FolderInfo)
     */
    @Override
    public void onBindViewHolder(FoldersViewHolder currentViewHolder, int position) {
        FolderInfo currentFolder = folderInfos.get(position);
        currentViewHolder.folderInfo = currentFolder;
        // The back reference lets FolderInfo code reach the row that currently shows it;
        // onViewRecycled clears it again.
        currentFolder.currentViewHolder = currentViewHolder;

        int noOfFiles = currentFolder.noOfFiles;

        if (noOfFiles >= NO_OF_ITEMS_IN_TOP_FILES_MIN_VIEW_ALL_COUNT) {
            currentViewHolder.tvNoOfItems.setText("View All " + noOfFiles);
        } else {
            currentViewHolder.tvNoOfItems.setText("" + noOfFiles);
        }

        currentViewHolder.tvFolderName.setText(currentFolder.folderName);
        currentViewHolder.tvItemTypeFolderListItemFolderPath.setText(DeviceStorageType.formatFilePathToFriendlyString(currentFolder.getFolderAbsolutePath()));
        if (currentFolder.topFilesRecyclerAdapter != null) { // The top files adapter may still be null while the folder is loading
            currentViewHolder.setRvTopItemsInFolderAdapter(currentFolder.topFilesRecyclerAdapter);
        } else {
            // When the adapter is still null, setRvTopItemsInFolderAdapter is not called, so the
            // row keeps whatever nested adapter it already had and only a log line is written.
            FbbUtils.log("===== This line should not be reached After real loading:- " + currentFolder.folderName);
        }

    }

    @Override
    public void onViewRecycled(FoldersViewHolder holder) {
        super.onViewRecycled(holder);

        // Both sides of the link are cleared, so the FolderInfo no longer points at a holder that
        // may soon show another folder. Holders that were never bound have a null folderInfo and
        // are skipped.
        if (holder.folderInfo != null) {
            holder.folderInfo.currentViewHolder = null;
            holder.folderInfo = null;
        }
    }

    @Override
    public int getItemCount() {
        return folderInfos.size();
    }

    public interface FoldersRecyclerAdapterListener {
        /**
         * Receives the folder whose view-all action was used. FoldersViewHolder is given this
         * listener when it is created.
         */
        void onViewAllClicked(FolderInfo folderInfo);
    }
}
