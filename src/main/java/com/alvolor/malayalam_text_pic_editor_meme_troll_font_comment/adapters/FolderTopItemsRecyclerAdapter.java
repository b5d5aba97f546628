/*
 * Shows a folder's files as icon cells. Font files use a layout with a file name label, and all
 * other files use an icon-only layout. Each bind sets the holder's file and name, then starts an
 * asynchronous FileIconLoader. Its callbacks write a bitmap into the holder only if the holder is
 * still bound to the same file, because RecyclerView reuses holders while loads are still running.
 * If loading fails, the holder gets a default icon chosen from the file's extension.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.FolderInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.FolderInfo.FolderInfoListener;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.FolderInfo.FolderTopItemsViewHolder;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.io.File;
import java.util.ArrayList;

public class FolderTopItemsRecyclerAdapter extends RecyclerView.Adapter<FolderTopItemsViewHolder> {
    private ArrayList<File> files;
    private LayoutInflater inflater;
    private Context context;
    private final FolderInfoListener listener;

    public FolderTopItemsRecyclerAdapter(Context context, ArrayList<File> files, FolderInfo.FolderInfoListener listener) {
        this.files = files;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public FolderTopItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;

        // View type 1 comes from getItemViewType for font files; every other file gets type 0 and
        // the plain layout.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.item_rv_folder_top_items, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_rv_folder_top_items_with_filename, parent, false);
        }
        return new FolderTopItemsViewHolder(view, listener);
    }

    @Override
    public int getItemViewType(int position) {
        if (FbbUtils.isFontFile(files.get(position))) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final FolderTopItemsViewHolder folderTopItemsViewHolder, int position) {
        folderTopItemsViewHolder.file = files.get(position);
        // The name view may be absent from the inflated layout, so it is null-checked and the text
        // step is skipped when missing.
        if (folderTopItemsViewHolder.tvFileName != null) {
            folderTopItemsViewHolder.tvFileName.setText(FbbUtils.formatFileName(folderTopItemsViewHolder.file.getName()));
        }
        // The icon loads asynchronously, so a result is applied only if the holder still shows
        // the file it was requested for.
        final File boundFile = folderTopItemsViewHolder.file;
        new FileIconLoader(context, boundFile, new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap thumbnail) {
                // Example: a holder bound to file A is rebound to file B before A's icon arrives.
                // Its file now refers to B, the reference check fails, and A's bitmap is dropped
                // instead of appearing on B's cell.
                if (folderTopItemsViewHolder.file != boundFile) {
                    return;
                }
                try {
                    folderTopItemsViewHolder.bitmap = thumbnail;
                    folderTopItemsViewHolder.imgIcon.setImageBitmap(thumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFileIconLoadingError() {
                if (folderTopItemsViewHolder.file != boundFile) {
                    return;
                }
                // On error the fallback icon is also stored in the holder's bitmap field, so the
                // holder keeps a bitmap whichever way loading ends.
                folderTopItemsViewHolder.bitmap = FileIconLoader.getDefaultIconFromExtension(context, boundFile);
                folderTopItemsViewHolder.imgIcon.setImageBitmap(folderTopItemsViewHolder.bitmap);
            }
        }).executeOnPreferredExecutor();

    }

    @Override
    public int getItemCount() {
        return files.size();
    }
}
