/*
 * Shows the memes saved on the device in a three-column grid and returns the one the user taps.
 * onCreateDialog first builds the grid, then loads the list of saved memes, then builds the
 * dialog, adding an empty-state message when the list is empty. The list is filled by scanning the
 * saved-images directory newest first and rebuilding each meme from JSON kept in shared
 * preferences under the file's name. The adapter and the click handler both index that same list,
 * so grid positions are list positions. A tap reports that meme and dismisses; Close, back or a
 * touch outside reports null.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Grid of the memes the user saved to the device, newest first. A tap returns that meme; closing
 * returns null.
 */
public class ViewSavedPlainMemesFragment extends FbbDialogFragment {

    ViewSavedPlainMemesFragmentListener parentListener;
    ArrayList<TaggedImage> savedTaggedImages;
    GridView gvSavedPlainMemes;

    /**
     * The listener is held only in the field, not in an arguments bundle.
     */
    public static ViewSavedPlainMemesFragment newInstance(ViewSavedPlainMemesFragmentListener listener) {
        ViewSavedPlainMemesFragment fragment = new ViewSavedPlainMemesFragment();
        fragment.parentListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflateRootView(LayoutInflater.from(getActivity()), null);
        initialize();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Saved Memes")
                .setView(rootView)
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        parentListener.onViewSavedPlainMemesFragmentDone(null);
                    }
                });
        // The list is already loaded here because initialize ran above.
        if (savedTaggedImages.isEmpty()) {
            builder.setMessage("No saved memes yet. Save a meme to the device to find it here.");
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside cancels the dialog, which also reports null, as the Close button
        // does.
        super.onCancel(dialog);
        parentListener.onViewSavedPlainMemesFragmentDone(null);
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup container) {
        gvSavedPlainMemes = new GridView(layoutInflater.getContext());
        gvSavedPlainMemes.setNumColumns(3);
        rootView = gvSavedPlainMemes;
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        // initializeVariables must fill savedTaggedImages before the adapter first reads it.
        gvSavedPlainMemes.setAdapter(new SavedPlainMemesAdapter());
        gvSavedPlainMemes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped position indexes the same list the adapter draws from.
                parentListener.onViewSavedPlainMemesFragmentDone(savedTaggedImages.get(position));
                dismiss();
            }
        });
    }

    /**
     * A saved file is listed only if its meme details were cached when it was saved, since the
     * meme is rebuilt from them.
     */
    @Override
    protected void initializeVariables() {
        savedTaggedImages = new ArrayList<>();
        File[] files = FbbFileSystem.getSavedMemeImagesDirectory().listFiles();
        // listFiles returns null when the directory is missing or unreadable; the list then stays
        // empty and the empty message shows.
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                // Compares in reverse, newest first: a file modified at 200 sorts before one
                // modified at 100, since 100 compared to 200 is negative.
                return Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
            }
        });
        for (File file : files) {
            // The key is "TI_" plus the file name, so a renamed file no longer finds its details.
            String json = FbbUtils.getStringFromSharedPreferences(getActivity(), "TI_" + file.getName(), null);
            if (TextUtils.isEmpty(json)) {
                continue;
            }
            try {
                savedTaggedImages.add(TaggedImage.from(new JSONObject(json)));
            } catch (Exception e) {
                log("Error reading saved meme " + file + " : " + e);
            }
        }
    }

    class SavedPlainMemesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return savedTaggedImages.size();
        }

        @Override
        public Object getItem(int position) {
            return savedTaggedImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the meme's own id, not the grid position.
            return savedTaggedImages.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageView imageView = convertView == null ? new ImageView(parent.getContext()) : (ImageView) convertView;
            // Each tile fills its column width and is a fixed 100 dp tall, cropped to fit.
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, FbbUtils.convertDpToPixels(parent.getContext(), 100)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A recycled view is cleared first so it does not show the previous meme's thumbnail
            // while the new one loads.
            imageView.setImageDrawable(null);
            final TaggedImage taggedImage = savedTaggedImages.get(position);
            imageView.setTag(taggedImage);
            taggedImage.getThumbnailAsync(parent.getContext(), new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    // The view may have been reused for another meme while this one loaded.
                    if (imageView.getTag() == taggedImage) {
                        imageView.setImageBitmap(bitmap);
                    }
                }

                // On a load error the tile stays blank.
                @Override
                public void onFileIconLoadingError() {
                }
            });
            return imageView;
        }
    }

    public interface ViewSavedPlainMemesFragmentListener {
        void onViewSavedPlainMemesFragmentDone(TaggedImage selectedTaggedImage);
    }
}
