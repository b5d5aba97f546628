/*
 * Queries the device's external image store, groups the image paths by parent directory and shows
 * one row per folder in a vertical RecyclerView. onCreateView inflates the layout, binds the views
 * and starts a background task. The task resets the UI before it runs, builds a
 * directory-to-file-names map off the UI thread, then fills the shared folderInfos list that backs
 * the adapter. Choosing "view all" on a folder with at least five files animates the folder list
 * away and shows that folder's contents view. selectedFolderInfo records which folder is open; a
 * back press clears it and reverses the animation.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.FolderInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.FoldersRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.interfaces.OnImageSelectedListener;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.ImageInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.MapEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class ListImageFoldersFragment extends FbbFragment implements FolderInfo.FolderInfoListener {

    /**
     * Raw SQL selection for the media query; null or empty means no filter, and a filter that
     * matches no rows falls back to all images.
     */
    private String customCondition;
    private WindowManager windowManager;
    private LinearLayoutManager llManager;
    private Point windowSize;
    private FoldersRecyclerAdapter foldersRecyclerAdapter;
    private OnImageSelectedListener mListener;
    private FolderInfo selectedFolderInfo;
    /**
     * Set false in onCreate and true in onPostExecute, but only when the task finishes while its
     * activity is still alive.
     */
    public boolean isLoadingFilesAndFoldersFinished;
    /**
     * In milliseconds; half of it is used both for each first animation phase and for the delay
     * before the second phase.
     */
    private final int ANIMATION_DURATION = 500;
    private RecyclerView rvFolders;
    /**
     * Same list instance the adapter was built with, so it is cleared and refilled in place rather
     * than replaced.
     */
    private ArrayList<FolderInfo> folderInfos;
    private ListImageFoldersAsyncTask listItemTypeMainAsyncTask;
    private FrameLayout frItemTypeFolderContentsContainer;
    private ProgressBar progressBar;
    private LinearLayout llProgressBarContainer;
    private View vListItemTypeSearchingForFiles, vListItemTypeNoFilesFound;
    private LayoutInflater inflater;
    private boolean isFolderContentContainerVisible;

    /**
     * The listener and condition are stored straight on the instance; the arguments bundle stays
     * empty.
     */
    public static ListImageFoldersFragment newInstance(OnImageSelectedListener listener, String customCondition) {
        ListImageFoldersFragment fragment = new ListImageFoldersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mListener = listener;
        fragment.customCondition = customCondition;
        return fragment;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // Needs an attached activity; initializeVariables later reads the display size through
        // this manager.
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_list_image_folders, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
        // Depends on rootView, so inflateRootView must have run first.
        rvFolders = (RecyclerView) rootView.findViewById(R.id.rvItemTypeFolders);
        rvFolders.setHasFixedSize(true);
        llManager = new LinearLayoutManager(getActivity());
        llManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvFolders.setLayoutManager(llManager);
        frItemTypeFolderContentsContainer = (FrameLayout) rootView.findViewById(R.id.frItemTypeFolderContentsContainer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pBarListItemType);
        llProgressBarContainer = (LinearLayout) rootView.findViewById(R.id.llProgressBarContainer);
        vListItemTypeSearchingForFiles = rootView.findViewById(R.id.imgListItemTypeSearchingForFiles);
        vListItemTypeNoFilesFound = rootView.findViewById(R.id.imgListItemTypeNoFilesFound);
        windowSize = new Point();
        // Fills windowSize with the default display's size in pixels.
        windowManager.getDefaultDisplay().getSize(windowSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoadingFilesAndFoldersFinished = false;
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: views must be bound before startLoadingFiles, because the task's
        // onPreExecute touches the progress views and the RecyclerView's layout params.
        inflateRootView(inflater, container);
        initialize();
        startLoadingFiles();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stops a background query that would otherwise finish after detach; onPostExecute also
        // returns early when the activity is gone.
        cancelAsyncTaskIfRunningOrPending();
    }

    private void startLoadingFiles() {
        // List and adapter are built only on the first call; later calls reuse them and only
        // restart the task.
        if (folderInfos == null) {
            folderInfos = new ArrayList<>();
            foldersRecyclerAdapter = new FoldersRecyclerAdapter(getActivity(), folderInfos, new FoldersRecyclerAdapter.FoldersRecyclerAdapterListener() {
                @Override
                public void onViewAllClicked(FolderInfo folderInfo) {
                    // Fills fileNames first, so the length check below counts the folder's real
                    // files.
                    folderInfo.populateFilesInFolderManuallyIfRequired();
                    // Folders with fewer than five names do nothing here; for example, a folder
                    // holding 3 images never opens the contents view.
                    if (folderInfo.fileNames.length >= 5) {

                        setSelectedFolderInfo(folderInfo);
                    }
                }
            });
            rvFolders.setAdapter(foldersRecyclerAdapter);
        }
        // Cancels any earlier task so two tasks cannot both clear and refill folderInfos.
        cancelAsyncTaskIfRunningOrPending();
        listItemTypeMainAsyncTask = new ListImageFoldersAsyncTask(getActivity());
        // Runs on the executor returned by getPreferredExecutor, SIMULTANEOUS.
        listItemTypeMainAsyncTask.executeOnPreferredExecutor();
    }

    private void setSelectedFolderInfo(FolderInfo folderInfo) {
        selectedFolderInfo = folderInfo;
        showFolderContentsContainer(selectedFolderInfo);
    }

    private void clearSelectedFolderInfo() {
        // Must run before nulling the field, because hideFolderContentsContainer reads
        // selectedFolderInfo to find the view to hide.
        hideFolderContentsContainer();
        selectedFolderInfo = null;
    }

    private void cancelAsyncTaskIfRunningOrPending() {
        // A FINISHED task is left alone; any pending or running task is cancelled with
        // interruption allowed.
        if (listItemTypeMainAsyncTask != null && listItemTypeMainAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            listItemTypeMainAsyncTask.cancelAsyncTask(true);
        }
    }

    /**
     * Three steps: the container fades out, grows to 1.3 and slides down 150 px over 250 ms; after
     * 250 ms the folder list grows from half alpha, 0.8 scale and -150 px back to normal over 500
     * ms; after 500 ms the contents view is set GONE.
     */
    private void hideFolderContentsContainer() {
        isFolderContentContainerVisible = false;
        // Resets the container to its fully shown state, so the animation starts from known values
        // even if a show animation was cut short.
        frItemTypeFolderContentsContainer.clearAnimation();
        frItemTypeFolderContentsContainer.setAlpha(1f);
        frItemTypeFolderContentsContainer.setScaleY(1f);
        frItemTypeFolderContentsContainer.setScaleX(1f);
        frItemTypeFolderContentsContainer.setTranslationY(0);
        frItemTypeFolderContentsContainer.animate().setDuration(ANIMATION_DURATION / 2).alpha(0f).scaleX(1.3f).scaleY(1.3f).translationY(150).setInterpolator(new DecelerateInterpolator());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rvFolders.clearAnimation();
                rvFolders.setAlpha(0.5f);
                rvFolders.setScaleX(0.8f);
                rvFolders.setScaleY(0.8f);
                rvFolders.setTranslationY(-150);
                rvFolders.animate().setDuration(ANIMATION_DURATION).alpha(1f).scaleX(1f).scaleY(1f).translationY(0).setInterpolator(new DecelerateInterpolator());
            }
        }, ANIMATION_DURATION / 2);
        if (selectedFolderInfo != null) {
            // Captured now as a final local, so the delayed runnable hides the view of the folder
            // open at this moment, even though the caller nulls selectedFolderInfo right after.
            final View viewToHide = selectedFolderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewToHide.setVisibility(View.GONE);
                }
            }, ANIMATION_DURATION);
        }
    }

    /**
     * Mirror of hideFolderContentsContainer: the list shrinks and fades to half over 250 ms, then
     * after 250 ms the container fades in from alpha 0, scale 1.3 and +150 px over 500 ms.
     */
    private void showFolderContentsContainer(FolderInfo folderInfo) {
        isFolderContentContainerVisible = true;
        rvFolders.clearAnimation();
        rvFolders.setAlpha(1f);
        rvFolders.setTranslationY(0);
        rvFolders.setScaleX(1f);
        rvFolders.setScaleY(1f);
        rvFolders.animate().setDuration(ANIMATION_DURATION / 2).alpha(0.5f).scaleY(0.8f).scaleX(0.8f).translationY(-150).setInterpolator(new DecelerateInterpolator());

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                frItemTypeFolderContentsContainer.clearAnimation();
                frItemTypeFolderContentsContainer.setAlpha(0f);
                frItemTypeFolderContentsContainer.setScaleX(1.3f);
                frItemTypeFolderContentsContainer.setScaleY(1.3f);
                frItemTypeFolderContentsContainer.setTranslationY(150);
                frItemTypeFolderContentsContainer.animate().alpha(1f).setDuration(ANIMATION_DURATION).translationY(0).scaleX(1f).scaleY(1f).setInterpolator(new DecelerateInterpolator());
            }
        }, ANIMATION_DURATION / 2);

        // The contents view becomes VISIBLE at once, but it stays unseen until the delayed fade-in
        // raises the container's alpha.
        View folderContentsView = folderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer);
        folderContentsView.setVisibility(View.VISIBLE);
        folderInfo.loadFilesGridView(getActivity(), null, false);
    }

    /**
     * Only the file is passed to the listener; the icon is dropped.
     */
    public void itemSelected(File itemFile, Drawable icon) {
        mListener.onImageSelected(itemFile);
    }

    @Override
    public void onBackButtonClicked() {
        clearSelectedFolderInfo();
    }

    @Override
    public void onItemSelected(File selectedFile, Drawable icon) {
        itemSelected(selectedFile, icon);
    }

    /**
     * Returns false when the back press was used to close an open folder, and true when no folder
     * is open, so the caller can carry on with its own back handling.
     */
    public boolean handleOnBackPressed() {
        if (selectedFolderInfo != null) {
            clearSelectedFolderInfo();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Takes no real input; the progress type is never published (onProgressUpdate is empty); the
     * result maps a directory path to the file names in it.
     */
    public class ListImageFoldersAsyncTask extends AsyncTaskV2<Object, MapEntry<String, String[]>, Map<String, ArrayList<String>>> {
        Context context;

        public ListImageFoldersAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread: clears the folder rows, shows the searching state and pushes
            // the list down 50 dp to make room for the progress container.
            folderInfos.clear();
            foldersRecyclerAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
            llProgressBarContainer.setVisibility(View.VISIBLE);
            vListItemTypeSearchingForFiles.setVisibility(View.VISIBLE);
            vListItemTypeNoFilesFound.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) rvFolders.getLayoutParams()).setMargins(0, FbbUtils.convertDpToPixels(getActivity(), 50), 0, 0);
        }

        @Override
        protected void onProgressUpdate(MapEntry<String, String[]>... values) {

        }

        @Override
        protected Map<String, ArrayList<String>> doInBackground(Object... arg0) {
            // A task cancelled before it starts skips the media query and returns null.
            if (isCancelled())
                return null;

            try {
                Map<String, ArrayList<String>> imageFolders = getImageFolders(getImage(getActivity()));
                return imageFolders;
            } catch (Error e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
                return new LinkedHashMap<>();
            } catch (Exception e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
                return new LinkedHashMap<>();
            }
        }

        @Override
        protected void onPostExecute(Map<String, ArrayList<String>> result) {
            // Nothing is touched once the activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing())
                return;
            // The loading UI is torn down before the cancel check below, so the spinner is hidden
            // even for a cancelled task.
            vListItemTypeSearchingForFiles.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            isLoadingFilesAndFoldersFinished = true;
            llProgressBarContainer.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) rvFolders.getLayoutParams()).setMargins(0, 0, 0, 0);
            vListItemTypeSearchingForFiles.setVisibility(View.GONE);

            // A null or empty result shows the no-files view, and the list stays empty.
            if (result == null || result.size() == 0) {
                vListItemTypeNoFilesFound.setVisibility(View.VISIBLE);
            }

            if (isCancelled())
                return;
            // A LinkedHashMap keeps insertion order, so folders appear in the order their first
            // image came from the query, which is sorted by bucket display name.
            for (String directoryName : result.keySet()) {
                ArrayList<String> files = result.get(directoryName);
                String[] filesArray = new String[files.size()];
                files.toArray(filesArray);
                // The fragment is passed as the FolderInfoListener, so the folder's back and item
                // callbacks reach onBackButtonClicked and onItemSelected.
                FolderInfo newFolder = new FolderInfo(getActivity(), directoryName, filesArray, null, ListImageFoldersFragment.this, null);
                folderInfos.add(newFolder);
            }
            foldersRecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected Executor getPreferredExecutor() {
            return AsyncTaskV2.EXECUTORS.SIMULTANEOUS;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            cancel(mayInterruptIfRunning);
        }

        /**
         * Groups by File.getParent. Each name is inserted at index 0, so names within a folder
         * come out in reverse cursor order: rows /x/a.jpg then /x/b.jpg give "/x" -> [b.jpg,
         * a.jpg]. A path with no parent is grouped under a null key, which LinkedHashMap allows.
         */
        public Map<String, ArrayList<String>> getImageFolders(
                ArrayList<ImageInfo> imageFiles) {

            Map<String, ArrayList<String>> imageFolderMap = new LinkedHashMap<String, ArrayList<String>>();

            for (ImageInfo imageFile : imageFiles) {
                File file = imageFile.getFile();

                String parent = file.getParent();

                ArrayList<String> files = null;
                if (!imageFolderMap.containsKey(parent)) {
                    files = new ArrayList<>();
                    imageFolderMap.put(parent, files);
                } else {
                    files = imageFolderMap.get(parent);
                }
                files.add(0, file.getName());
            }

            return imageFolderMap;
        }

        /**
         * Reads the path and date-added columns, sorted by bucket display name. It first queries
         * with customCondition, then queries again with no selection if the first cursor is null
         * or has no rows. Any exception inside the outer try is printed and the images collected
         * so far are returned; if both queries fail, the null cursor makes this return an empty
         * list.
         */
        public ArrayList<ImageInfo> getImage(Context context) {
            ArrayList<ImageInfo> imageList = new ArrayList<ImageInfo>();
            try {
                final String[] columns = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_ADDED};

                String orderBy = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " asc";
                String selection = null;
                if (!TextUtils.isEmpty(customCondition)) {
                    selection = customCondition;
                }
                Cursor imagecursor = null;
                try {
                    imagecursor = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                            selection, null, orderBy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Fall back to all images when the custom condition yields nothing
                try {
                    if (imagecursor == null || imagecursor.getCount() == 0) {
                        imagecursor = context.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                                null, null, orderBy);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int fileNameColumnIndex = imagecursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int dateAddedColumnIndex = imagecursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

                if (imagecursor.moveToFirst()) {
                    do {
                        String fileName = imagecursor.getString(fileNameColumnIndex);
                        // GIF and WebP files are left out; continue in a do-while still goes
                        // through moveToNext, so skipped rows still advance the cursor.
                        if (FileIconLoader.isGifFile(fileName) || FileIconLoader.isWebpFile(fileName)) {
                            continue;
                        }
                        // DATE_ADDED is read as a string and stored as-is in ImageInfo.
                        String dateAdded = imagecursor.getString(dateAddedColumnIndex);
                        ImageInfo item = new ImageInfo(fileName, dateAdded);
                        imageList.add(item);
                    } while (imagecursor.moveToNext());
                }
                imagecursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return imageList;
        }
    }
}
