/*
 * Shows a full-screen dialog that searches main device storage for font files, groups them by
 * parent folder and lists the folders. A selected folder's contents view is animated in. Picking a
 * file there opens a confirm panel for the font name, language and unicode flag, and confirming
 * hands the result to the listener. Data flows from onCreateView through startLoadingFiles into
 * ListImageFoldersAsyncTask, whose background walk and grouping feed onPostExecute, which builds
 * the FolderInfo list behind the adapter. selectedFolderInfo decides what back does, and the
 * confirm panel's views are looked up lazily on the first file selection, so the confirm and hide
 * methods rely on setSelectedFontFile having run first.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.DeviceStorageType;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.FolderInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.FoldersRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.ImageInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.MapEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Implements FolderInfo.FolderInfoListener because every FolderInfo built in onPostExecute gets
 * this fragment as its listener, so back presses and file picks inside a folder's contents view
 * come back through onBackButtonClicked and onItemSelected.
 */
public class ListLocalCustomFontFoldersFragment extends FbbDialogFragment implements FolderInfo.FolderInfoListener {

    /**
     * Reset to false in onCreate and set to true in onPostExecute once a scan result reaches the
     * UI, including when no folders were found.
     */
    public boolean isLoadingFilesAndFoldersFinished;

    /**
     * Set only by newInstance and not stored in the arguments, so an instance made through the
     * no-argument constructor has no listener, and returnSelectedItemToCaller then only dismisses;
     * cleared again in onDetach.
     */
    private ListLocalCustomFontFoldersFragmentListener mListener;
    private FrameLayout frItemTypeFolderContentsContainer;
    private RecyclerView rvFolders;
    private LinearLayoutManager llManager;
    private ProgressBar progressBar;
    private LinearLayout llProgressBarContainer;
    private View vListItemTypeSearchingForFiles;
    private View vListItemTypeNoFilesFound;
    /**
     * The same list instance is handed to FoldersRecyclerAdapter, so clearing or filling it
     * followed by notifyDataSetChanged is how the folder list is refreshed.
     */
    private ArrayList<FolderInfo> folderInfos;
    private FoldersRecyclerAdapter foldersRecyclerAdapter;
    /**
     * Non-null exactly while a folder's contents are shown; handleOnBackPressed uses it to decide
     * whether back closes the folder or the dialog.
     */
    private FolderInfo selectedFolderInfo;

    /**
     * These confirm-panel views stay null until initializeConfirmImageDialog runs on the first
     * file selection.
     */
    View btnConfirm;
    Spinner spLanguage;
    CheckBox chkIsUnicode;
    File selectedFontFile;
    EditText etSelectedFontName;
    View llConfirmImageContainer;
    CustomFontLanguage selectedCustomFontLanguage;
    ArrayAdapter<Object> customFontLanguageArrayAdapter;

    /**
     * In milliseconds; outgoing views animate for half of it (250 ms) and incoming views for the
     * full 500 ms, starting once the outgoing half has elapsed.
     */
    private final int ANIMATION_DURATION = 500;
    private ListImageFoldersAsyncTask listItemTypeMainAsyncTask;
    private boolean isFolderContentContainerVisible;


    private Point windowSize;
    private WindowManager windowManager;
    private boolean isConfirmImageDialogInitialized = false;

    /**
     * Kept so FolderInfo.getFolderContentsView can inflate or look up a folder's view inside the
     * contents container.
     */
    private LayoutInflater inflater;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding the dialog's onBackPressed sends hardware back through handleBackPressed, so
        // an open folder closes before the dialog is dismissed.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature must run before the window's content is set, which is why it happens
        // while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window's size is set in onStart, after the dialog exists, to make it fill the
            // screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Dismisses only when handleOnBackPressed reports that no folder was open to close.
     */
    private void handleBackPressed() {
        if (handleOnBackPressed()) return;
        dismiss();
    }

    public ListLocalCustomFontFoldersFragment() {
    }

    /**
     * The arguments Bundle is empty; the listener is passed directly through the field rather than
     * through the arguments.
     */
    public static ListLocalCustomFontFoldersFragment newInstance(ListLocalCustomFontFoldersFragmentListener listener) {
        ListLocalCustomFontFoldersFragment fragment = new ListLocalCustomFontFoldersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        this.inflater = inflater;
        // Assigns the inherited rootView, which initializeVariables and
        // initializeConfirmImageDialog later search with findViewById.
        rootView = inflater.inflate(R.layout.fragment_list_local_custom_font_folders, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
    }

    @Override
    protected void initializeVariables() {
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

        rootView.findViewById(R.id.imgBackButton).setOnClickListener(v -> handleBackPressed());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoadingFilesAndFoldersFinished = false;

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: views must be inflated before initialize looks them up, and rvFolders
        // must exist before startLoadingFiles attaches the adapter and starts the scan.
        inflateRootView(inflater, container);
        initialize();
        startLoadingFiles();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Cancelling here keeps a running scan from touching this fragment's views after it has
        // left its activity.
        cancelAsyncTaskIfRunningOrPending();
    }

    private void startLoadingFiles() {
        // The list and adapter are created only on the first call; later calls reuse them, and the
        // task's onPreExecute empties the list before each new scan.
        if (folderInfos == null) {
            folderInfos = new ArrayList<>();
            foldersRecyclerAdapter = new FoldersRecyclerAdapter(getActivity(), folderInfos, new FoldersRecyclerAdapter.FoldersRecyclerAdapterListener() {
                @Override
                public void onViewAllClicked(FolderInfo folderInfo) {
                    folderInfo.populateFilesInFolderManuallyIfRequired();
                    // A folder opens only when it holds at least 5 files after population; for
                    // example, a folder with 3 fonts does not change the selection when "view all"
                    // is clicked.
                    if (folderInfo.fileNames.length >= 5) {
                        setSelectedFolderInfo(folderInfo);
                    }
                }
            });
            rvFolders.setAdapter(foldersRecyclerAdapter);
        }

        // Any earlier scan is cancelled first, so two tasks never fill folderInfos at the same
        // time.
        cancelAsyncTaskIfRunningOrPending();
        listItemTypeMainAsyncTask = new ListImageFoldersAsyncTask(getActivity());
        listItemTypeMainAsyncTask.executeOnPreferredExecutor();
    }

    private void setSelectedFolderInfo(FolderInfo folderInfo) {
        selectedFolderInfo = folderInfo;
        showFolderContentsContainer(selectedFolderInfo);
    }

    private void clearSelectedFolderInfo() {
        // Hiding runs before the field is nulled because hideFolderContentsContainer reads
        // selectedFolderInfo to find the view it will hide.
        hideFolderContentsContainer();
        selectedFolderInfo = null;
    }

    /**
     * Cancels only when a task exists and has not yet reached FINISHED.
     */
    private void cancelAsyncTaskIfRunningOrPending() {
        if (listItemTypeMainAsyncTask != null) {
            if (listItemTypeMainAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                listItemTypeMainAsyncTask.cancelAsyncTask(true);
            }
        }
    }

    /**
     * Reverses showFolderContentsContainer: the container fades out over 250 ms while scaling to
     * 1.3 and sliding down 150 px, then the list animates back from alpha 0.5, scale 0.8 and -150
     * px to its normal state over 500 ms.
     */
    private void hideFolderContentsContainer() {
        isFolderContentContainerVisible = false;
        frItemTypeFolderContentsContainer.clearAnimation();
        frItemTypeFolderContentsContainer.setAlpha(1f);
        frItemTypeFolderContentsContainer.setScaleY(1.0f);
        frItemTypeFolderContentsContainer.setScaleX(1.0f);
        frItemTypeFolderContentsContainer.setTranslationY(0);
        frItemTypeFolderContentsContainer.animate()
                .setDuration(ANIMATION_DURATION / 2)
                .alpha(0)
                .scaleX(1.3f)
                .scaleY(1.3f)
                .translationY(150f)
                .setInterpolator(new DecelerateInterpolator());

        // after the animation is finished, show the other view
        Handler handler1 = new Handler();
        handler1.postDelayed(() -> {
            rvFolders.clearAnimation();
            rvFolders.setAlpha(.5f);
            rvFolders.setScaleX(.8f);
            rvFolders.setScaleY(.8f);
            rvFolders.setTranslationY(-150f);
            rvFolders.animate()
                    .setDuration(ANIMATION_DURATION)
                    .alpha(1f)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator());
        }, ANIMATION_DURATION / 2);

        // hide the folder contents view after the animation has finished
        if (selectedFolderInfo != null) {
            // The view is captured in a local variable because clearSelectedFolderInfo nulls
            // selectedFolderInfo before the delayed runnable runs 500 ms later.
            View viewToHide = selectedFolderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer);
            Handler handler = new Handler();
            handler.postDelayed(() -> viewToHide.setVisibility(View.GONE), ANIMATION_DURATION);
        }
    }

    /**
     * The folder list shrinks to scale 0.8, fades to alpha 0.5 and moves up 150 px over 250 ms;
     * then the contents container starts at alpha 0, scale 1.3 and 150 px lower and settles into
     * place over 500 ms.
     */
    private void showFolderContentsContainer(FolderInfo folderInfo) {
        isFolderContentContainerVisible = true;
        rvFolders.clearAnimation();
        rvFolders.setAlpha(1f);
        rvFolders.setTranslationY(0);
        rvFolders.setScaleX(1);
        rvFolders.setScaleY(1);
        rvFolders.animate()
                .setDuration(ANIMATION_DURATION / 2)
                .alpha(.5f)
                .scaleY(.8f)
                .scaleX(.8f)
                .translationY(-150f)
                .setInterpolator(new DecelerateInterpolator());

        // after the animation is finished, show the other view
        Handler handler1 = new Handler();
        handler1.postDelayed(() -> {
            frItemTypeFolderContentsContainer.clearAnimation();
            frItemTypeFolderContentsContainer.setAlpha(0f);
            frItemTypeFolderContentsContainer.setScaleX(1.3f);
            frItemTypeFolderContentsContainer.setScaleY(1.3f);
            frItemTypeFolderContentsContainer.setTranslationY(150f);
            frItemTypeFolderContentsContainer.animate()
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION)
                    .translationY(0)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setInterpolator(new DecelerateInterpolator());

        }, ANIMATION_DURATION / 2);
        // The folder's own view is made visible right away, while the container that holds it is
        // still faded out, and its file grid is loaded with this activity.
        folderInfo.getFolderContentsView(inflater, frItemTypeFolderContentsContainer).setVisibility(View.VISIBLE);
        folderInfo.loadFilesGridView(getActivity(), null, true);
    }

    /**
     * The drawable is not used; only the file is passed on to the confirm panel.
     */
    public void itemSelected(File file, Drawable drawable) {
        setSelectedFontFile(file);
    }

    @Override
    public void onBackButtonClicked() {
        clearSelectedFolderInfo();
    }

    @Override
    public void onItemSelected(File file, Drawable drawable) {
        itemSelected(file, drawable);
    }

    /**
     * The type parameters are the unused Object params, a per-folder progress entry that
     * onProgressUpdate ignores, and the result map from folder path to the file names in it.
     */
    public class ListImageFoldersAsyncTask extends AsyncTaskV2<Object, MapEntry<String, String[]>, Map<String, ArrayList<String>>> {

        Context context;

        public ListImageFoldersAsyncTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the scan: it empties the visible list, shows the
            // searching state, and moves the list down 50 dp so the progress area above it stays
            // visible.
            folderInfos.clear();
            foldersRecyclerAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
            llProgressBarContainer.setVisibility(View.VISIBLE);
            vListItemTypeSearchingForFiles.setVisibility(View.VISIBLE);
            vListItemTypeNoFilesFound.setVisibility(View.GONE);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rvFolders.getLayoutParams();
            layoutParams.setMargins(0, FbbUtils.convertDpToPixels(getActivity(), 50), 0, 0);
        }

        @Override
        protected Map<String, ArrayList<String>> doInBackground(Object... fileNames) {
            // A task cancelled before it started returns null, which is the only path that
            // produces a null result.
            if (isCancelled()) {
                return null;
            }

            // Error is caught as well as Exception, so any failure during the storage walk is
            // reported and turned into an empty map, which onPostExecute shows as "no files
            // found".
            try {
                ArrayList<ImageInfo> imageInfos = getImage(getActivity());
                return getImageFolders(imageInfos);
            } catch (Error e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
                return new LinkedHashMap<>();
            } catch (Exception e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
                return new LinkedHashMap<>();
            }
        }


        @Override
        protected void onPostExecute(Map<String, ArrayList<String>> foldersMap) {
            // Nothing is touched once the activity is gone or finishing, because the views may no
            // longer be attached.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            vListItemTypeSearchingForFiles.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            isLoadingFilesAndFoldersFinished = true;
            llProgressBarContainer.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rvFolders.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            vListItemTypeSearchingForFiles.setVisibility(View.GONE);

            // The "no files found" view is shown before the cancel check, so it appears for an
            // empty result even when the task was cancelled.
            if (foldersMap == null || foldersMap.size() == 0) {
                vListItemTypeNoFilesFound.setVisibility(View.VISIBLE);
            }

            if (isCancelled()) {
                return;
            }

            // The result is a LinkedHashMap, so folders appear in the order their first font file
            // was found, and each folder becomes one FolderInfo with this fragment as its
            // listener.
            for (String folderName : foldersMap.keySet()) {
                ArrayList<String> files = foldersMap.get(folderName);
                // The ArrayList is copied into an array of exactly its size, which is the form
                // FolderInfo takes.
                String[] fileNames = new String[files.size()];
                files.toArray(fileNames);

                log("create FolderInfo : " + folderName);
                FolderInfo folderInfo = new FolderInfo(getActivity(), folderName, fileNames, null, ListLocalCustomFontFoldersFragment.this, null);
                folderInfos.add(folderInfo);
            }
            foldersRecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(MapEntry<String, String[]>... progress) {
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        public void cancelAsyncTask(boolean allowInterruption) {
            this.cancel(allowInterruption);
        }

        /**
         * Groups files by parent path, creating a list the first time a folder is seen. Inserting
         * at index 0 reverses the discovery order within a folder: a.ttf found before b.ttf in /x
         * gives ["b.ttf", "a.ttf"].
         */
        public Map<String, ArrayList<String>> getImageFolders(ArrayList<ImageInfo> imageInfos) {
            Map<String, ArrayList<String>> folders = new LinkedHashMap<>();
            for (ImageInfo imageInfo : imageInfos) {

                File file = imageInfo.getFile();
                String folder = file.getParent();

                ArrayList<String> fileNames;
                if (!folders.containsKey(folder)) {
                    fileNames = new ArrayList<>();
                    folders.put(folder, fileNames);
                } else {
                    fileNames = folders.get(folder);
                }
                fileNames.add(0, file.getName());
            }
            return folders;
        }


        /**
         * Both fields are reset on every call, so repeated calls on the same task do not pile up
         * results; the walk starts at the main storage root's absolute path.
         */
        public ArrayList<ImageInfo> getImage(Context context) {
            allImageInfos = new ArrayList<>();
            extensionsToFilter = new ArrayList<>();
            extensionsToFilter.addAll(FbbUtils.getSupportedFontExtensions());
            getAllFilesInFolderStatic(DeviceStorageType.MAIN_STORAGE.getRootFileObject().getAbsolutePath());

            return allImageInfos;
        }

        /**
         * Shared between getImage and the recursive walk, so the walk can add results without
         * passing the list down through each call.
         */
        private ArrayList<String> extensionsToFilter;
        private ArrayList<ImageInfo> allImageInfos;

        /**
         * Depth-first walk that skips paths that are unreadable, missing or not directories, and
         * skips a null listing. Each entry's path is built by joining with "/", files are kept
         * when their extension is in the supported font list, and directories are walked
         * recursively with no depth limit.
         */
        private void getAllFilesInFolderStatic(String path) {
            File f_Folder = new File(path);

            if (!f_Folder.canRead()) {
                return;
            }
            if (!f_Folder.exists() || !f_Folder.isDirectory()) {
                return;
            }

            String[] str_FilesInFolder = f_Folder.list();

            if (str_FilesInFolder != null) {
                for (int i = 0; i < str_FilesInFolder.length; i++) {
                    File f_Current = new File(path + "/" + str_FilesInFolder[i]);
                    if (f_Current.isFile()) {
                        String fileExtension = FbbUtils.getFileExtension(f_Current);
                        if (extensionsToFilter.contains(fileExtension)) {
                            // Matching files that FbbUtils places inside the editor's assets are
                            // left out of the results.
                            if (FbbUtils.isFileInsideEditorAsset(f_Current.getAbsolutePath())) {
                                continue;
                            }
                            allImageInfos.add(new ImageInfo(f_Current.getAbsolutePath(), 0));
                        }
                    } else if (f_Current.isDirectory()) {
                        getAllFilesInFolderStatic(f_Current.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Returns true when back was used to close an open folder, telling handleBackPressed not to
     * dismiss the dialog.
     */
    public boolean handleOnBackPressed() {
        if (selectedFolderInfo != null) {
            clearSelectedFolderInfo();
            return true;
        }
        return false;
    }

    /**
     * Callback for the selected font file.
     */
    public interface ListLocalCustomFontFoldersFragmentListener {
        /**
         * Called only from returnSelectedItemToCaller, after a language has been chosen, with the
         * trimmed or default name and the final unicode flag.
         */
        void onFontFileSelected(File selectedFontFile, String fontName, CustomFontLanguage language, boolean isUnicode);
    }


    /**
     * The confirm panel is set up once, on the first selection. Every selection after that
     * re-shows the panel and overwrites the name field with the file name minus its extension,
     * while the spinner keeps its last language.
     */
    private void setSelectedFontFile(File selectedFontFile) {
        this.selectedFontFile = selectedFontFile;
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        llConfirmImageContainer.setVisibility(View.VISIBLE);
        etSelectedFontName.setText(FbbUtils.getFileNameWithoutExtension(selectedFontFile));
    }

    /**
     * An empty or blank name falls back to the file's base name, and with no language chosen it
     * shows a toast and keeps the panel open. isUnicode starts from the checkbox but becomes true
     * when the chosen language differs from CustomFontLanguage.getLocaleLanguage() or when the app
     * uses only unicode fonts; for example, an unchecked box with a non-locale language still
     * yields true. The dialog is dismissed even without a listener.
     */
    public void returnSelectedItemToCaller() {
        String fontName = etSelectedFontName.getText().toString().trim();
        if (TextUtils.isEmpty(fontName)) {
            fontName = FbbUtils.getFileNameWithoutExtension(selectedFontFile);
        }

        if (selectedCustomFontLanguage == null) {
            FbbUtils.showShortToast(getActivity(), "Please select the font language");
            return;
        }

        boolean isUnicode = chkIsUnicode.isChecked();
        if (selectedCustomFontLanguage != CustomFontLanguage.getLocaleLanguage()) {
            isUnicode = true;
        }

        if (FbbApplication.isUsingUnicodeFontsOnly()) {
            isUnicode = true;
        }

        if (mListener != null) {
            mListener.onFontFileSelected(selectedFontFile, fontName, selectedCustomFontLanguage, isUnicode);
        }
        dismiss();
    }

    private void initializeConfirmImageDialog() {

        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
        etSelectedFontName = (EditText) rootView.findViewById(R.id.etSelectedFontName);
        spLanguage = (Spinner) rootView.findViewById(R.id.spLanguage);
        chkIsUnicode = (CheckBox) rootView.findViewById(R.id.chkIsUnicode);
        // The unicode checkbox row is hidden in unicode-only mode, because
        // returnSelectedItemToCaller forces true in that mode whatever the box says.
        if (FbbApplication.isUsingUnicodeFontsOnly()) {
            llConfirmImageContainer.findViewById(R.id.llIsUnicodeContainer).setVisibility(View.GONE);
        }

        // Returning true consumes every touch that the panel's child views do not take, so touches
        // never reach the folder list behind it, and lifting a finger on the panel's background
        // closes it.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideOnItemSelectedWindow();
                }
                return true;
            }
        });

        List<Object> languageItems = new ArrayList<>();
        // The placeholder at position 0 is a String rather than a CustomFontLanguage, so selecting
        // it sets the language to null, and that blocks confirmation.
        languageItems.add(" - Select -");

        languageItems.addAll(CustomFontLanguage.getValuesAsList());
        customFontLanguageArrayAdapter = new ArrayAdapter<Object>(getActivity(), R.layout.item_custom_font_language, R.id.textView, languageItems);
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The language is set only when the selected item is a CustomFontLanguage; any
                // other item clears it.
                if (spLanguage.getAdapter().getItem(position) instanceof CustomFontLanguage) {
                    selectedCustomFontLanguage = (CustomFontLanguage) spLanguage.getAdapter().getItem(position);
                } else {
                    selectedCustomFontLanguage = null;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter is attached after the listener so that the spinner's first selection, the
        // placeholder, also passes through onItemSelected.
        spLanguage.setAdapter(customFontLanguageArrayAdapter);


        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }

    /**
     * Needs the panel to have been set up by setSelectedFontFile; it drops the chosen file so a
     * new selection is required before confirming again.
     */
    public void hideOnItemSelectedWindow() {
        selectedFontFile = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

}
