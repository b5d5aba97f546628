/*
 * Shows a full-screen dialog with no title bar and a grid of background pattern image files read
 * from a patterns directory. It fills that directory from bundled assets when the directory is
 * empty or when a stored preference flag reads false. onCreateView inflates the layout and then
 * runs initialize, which sets up the grid. The grid's adapter loads a low-size thumbnail for each
 * file in the background and caches each cell view by file name. Tapping a cell passes that file's
 * name to the parent listener and closes the dialog, and any already chosen pattern is tinted and
 * scrolled to.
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
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.io.File;
import java.util.HashMap;

public class SelectBackgroundPatternFragment extends FbbDialogFragment {

    /**
     * Preference key read in initializeBackgroundPatternsGridView; whenever its stored value is
     * false (also the default when the key is absent), the directory is recreated and the patterns
     * are extracted again.
     */
    public static String IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE = "IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE";
    SelectBackgroundPatternFragmentListener parentListener;
    /**
     * Name of the chosen pattern file, compared against File.getName(); null means no cell is
     * tinted or scrolled to.
     */
    String selectedPattern;
    GridView gvBackgroundPatterns;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog gets its content, so it is
        // done right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not being shown as a dialog, and then the window
        // size is left alone.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is set by inflateRootView and must exist before initialize, since the grid
        // setup looks up its views in it.
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_background_pattern, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        initializeBackgroundPatternsGridView();
    }

    private void initializeBackgroundPatternsGridView() {
        gvBackgroundPatterns = rootView.findViewById(R.id.gvBackgroundPatterns);

        File patternsDirectory = FbbFileSystem.getBackgroundPatternsDirectory();
        File files[] = patternsDirectory.listFiles();

        if (patternsDirectory == null) {
            files = new File[0];
        }

        // A false flag discards the listing by setting files to null, which forces the extraction
        // below; any exception while reading the flag or touching the directory is ignored and the
        // earlier listing stands.
        try {
            boolean isBackgroundPatternsExtractedForUpdate = FbbUtils.getBooleanFromSharedPreferences(getActivity(), IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_UPDATE, false);
            if (isBackgroundPatternsExtractedForUpdate == false) {
                patternsDirectory.delete();
                patternsDirectory.mkdirs();
                files = null;
            }
        }
        catch (Exception e) {

        }

        // Extraction runs when the listing is null or empty, and the directory is then listed
        // again so the adapter gets the extracted files.
        if (files == null || files.length == 0) {
            FbbFileSystem.extractBackgroundPatternsFromAssets(getActivity().getApplicationContext());
            files = patternsDirectory.listFiles();
        }

        final BackgroundPatternsAdapter backgroundPatternsAdapter = new BackgroundPatternsAdapter(getActivity(), files, selectedPattern);
        gvBackgroundPatterns.setAdapter(backgroundPatternsAdapter);
        gvBackgroundPatterns.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener receives only the file name, not the full path.
                parentListener.onBackgroundPatternSelected(backgroundPatternsAdapter.getItem(position).getName());
                dismiss();
            }
        });

        // Linear search by name: for files [a.png, b.png, c.png] and selectedPattern "c.png",
        // foundfileIndex becomes 2 and the grid scrolls there. Null entries are skipped but still
        // counted, so the index matches the adapter position.
        if (selectedPattern != null) {
            int foundfileIndex = -1;
            int index = 0;
            for (File file : files) {
                if (file != null) {
                    if (file.getName().equals(selectedPattern)) {
                        foundfileIndex = index;
                        break;
                    }
                }
                index++;
            }

            log("smoothScrollToPosition index  : "+foundfileIndex + " , "+selectedPattern);
            if (foundfileIndex != -1) {
                gvBackgroundPatterns.smoothScrollToPosition(foundfileIndex);
            }
        }
    }

    /**
     * Grid adapter over a fixed File array that keeps one inflated cell per file name and hands
     * that cell back instead of using convertView, so each thumbnail is requested once per
     * adapter.
     */
    static class BackgroundPatternsAdapter extends ArrayAdapter<File> {

        Context context;
        File files[];
        LayoutInflater layoutInflater;
        String selectedPattern;
        /**
         * Cell views keyed by file name; two files with the same name would share one view.
         */
        HashMap<String, View> viewsCache;

        public BackgroundPatternsAdapter(Context context, File files[], String selectedPattern) {
            super(context, 0, files);
            this.context = context;
            this.files = files;
            this.selectedPattern = selectedPattern;

            layoutInflater = LayoutInflater.from(context);

            viewsCache = new HashMap<>();
        }


        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public File getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final File file = getItem(position);

            View view;
            // On the first request for a file, inflate a cell and start an asynchronous low-size
            // thumbnail load that puts the bitmap into that cell's ImageView when done; on error
            // the image stays empty.
            if (viewsCache.containsKey(file.getName()) == false) {
                view = layoutInflater.inflate(R.layout.item_fl_select_pattern, parent, false);
                final ImageView imageView = view.findViewById(R.id.imageView);

                final FileIconLoader fileIconLoader = new FileIconLoader(context, file, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                }, true, FileIconLoader.THUMBNAIL_SIZE.LOW);
                fileIconLoader.executeOnPreferredExecutor(new String[0]);

                viewsCache.put(file.getName(), view);
            }
            else {
                view = viewsCache.get(file.getName());
            }

            // Only the cell whose name equals selectedPattern gets the overlay colour; other cells
            // keep their layout background.
            if ((selectedPattern != null) && (selectedPattern.equals(file.getName()))) {
                view.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }

            return view;
        }

    }

    /**
     * Callback to the host; this class calls only onBackgroundPatternSelected.
     */
    public static interface SelectBackgroundPatternFragmentListener {
        void onBackgroundPatternSelected(String pattern);
        void onBackgroundPatternCancelled();
    }
}
