/*
 * Lets the user browse template categories, download a category with everything it depends on, and
 * confirm one template to hand back to a listener. Setup is lazy: onCreateView only inflates the
 * layout and gets the TemplatesManager, and doInitIfNecessary wires the views on first show.
 * Tapping a category either fills the templates grid or opens a download panel. That panel runs
 * four chained downloads (clip art, background frames, tagged images, then the template archive)
 * behind a progress dialog. Tapping a template opens a zoomable preview, and its confirm button
 * reports the choice through SelectTemplateFragmentListener.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Template;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Holds the UI state of both screens (category grid and template grid) plus the preview overlay.
 * Almost every view field stays null until doInitIfNecessary runs for the first time.
 */
public class SelectTemplateFragment extends FbbFragment {


    /**
     * Receives the confirmed template. It is set only by newInstance.
     */
    SelectTemplateFragmentListener parentListener;
    private View imgBackButton;
    TextView tvHeaderDisplayName;
    ProgressBar pbLoading;
    View imgRefreshButton;
    /**
     * The first two containers hold the template grid and the category grid, and only one of them
     * is visible at a time. The third holds the download panel.
     */
    FrameLayout flTemplateItemsContainer, flTemplateCategoriesContainer, llDownloadTemplateCategory;

    EditText etSearchTerm;
    TemplateCategoriesAdapter templateCategoriesAdapter;
    TemplatesAdapter templatesAdapter;
    GridView gvTemplateCategories;

    GridView gvTemplates;

    /**
     * allTemplateCategories is the full list. trimmedTemplateCategories is the filtered subset,
     * and it is the exact list object the category adapter reads, so it is only ever changed in
     * place.
     */
    ArrayList<TemplateCategory> allTemplateCategories, trimmedTemplateCategories;
    /**
     * The exact list object given to templatesAdapter, so it is refilled in place rather than
     * replaced.
     */
    ArrayList<Template> templatesToShowInGridView;
    TemplatesManager templatesManager;
    TemplateCategory selectedTemplateCategory;
    /**
     * Non-null only while the download dialog is showing. Each step of the download chain reads
     * it.
     */
    ShowTemplateDownloadProgressFragment showTemplateDownloadProgressFragment;

    View btnConfirm;
    View llConfirmImageContainer;
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;

    View llDownloadArchiveFileButton;
    ImageView imgBackgroundCategoryThumbnail;
    View llTemplateInfo;
    View llClipartInfo;
    View llBackgroundFrameInfo;
    View llTaggedImagesInfo;

    /**
     * The template whose preview is open, or null when no preview is open. handleBackPressed and
     * the image-load callbacks check this value.
     */
    Template selectedTemplate;

    /**
     * isInitialized makes the setup in doInitIfNecessary run once. isDownloadingTemplate is true
     * from the time the progress dialog is shown until it is dismissed.
     */
    boolean isInitialized = false, isDownloadingTemplate = false;
    /**
     * Holds the most recently started archive download. Each download step overwrites it.
     */
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;

    /**
     * Makes initializeConfirmImageDialog run once, on the first template tap.
     */
    boolean isConfirmImageDialogInitialized = false;

    /**
     * A process-wide flag that other code can raise. On the next doInitIfNecessary of an
     * already-initialized fragment, the categories are reloaded and the flag is cleared.
     */
    public static boolean reloadGlobalTemplatesOnShow = false;


    /**
     * The listener is stored straight into the field, and returnSelectedItemToCaller uses it
     * later.
     */
    public static SelectTemplateFragment newInstance(SelectTemplateFragmentListener parentListener) {
        SelectTemplateFragment selectTemplateFragment = new SelectTemplateFragment();
        selectTemplateFragment.parentListener = parentListener;
        return selectTemplateFragment;
    }


    /**
     * Inflates the layout and gets the manager only; the views themselves are wired in
     * doInitIfNecessary.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        inflateRootView(inflater, container);

        initialize();

        return rootView;
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_template, container, false);
        return rootView;
    }

    /**
     * Returns true only on the call that performs setup. The order matters: initializeVariables
     * finds the containers that the grid initializers need, and setSelectedTemplateCategory relies
     * on the grids, the search box and the download panel all existing. Item 0 must exist,
     * otherwise getItem(0) throws. setSelectedTemplateCategory switches to the template screen, so
     * showTemplateCategoriesView then switches back, leaving category 0 preloaded. Later calls
     * only do the optional reload.
     */
    public boolean doInitIfNecessary() {
        if (isInitialized) {

            if (reloadGlobalTemplatesOnShow) {
                reloadTemplateCategoriesGridViewIfNecessary();
                reloadGlobalTemplatesOnShow = false;
            }

            return false;

        } else {
            isInitialized = true;
            initializeVariables();
            initializeButtons();

            initializeTemplateCategoriesListView();
            initializeTemplatesGridView();
            initializeDownloadTemplateCategoryContainer();

            setSelectedTemplateCategory(templateCategoriesAdapter.getItem(0));

            showTemplateCategoriesView();

            loadDataFromServerAndShow(false);
            return true;
        }
    }


    /**
     * Only gets the shared TemplatesManager here. Everything else is deferred to
     * doInitIfNecessary.
     */
    @Override
    protected void initialize() {
        templatesManager = TemplatesManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    protected void initializeVariables() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        // Forces a fresh fetch from the server (reload = true), unlike the initial load.
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataFromServerAndShow(true);
            }
        });
        flTemplateItemsContainer = (FrameLayout) rootView.findViewById(R.id.flTemplateItemsContainer);
        flTemplateCategoriesContainer = (FrameLayout) rootView.findViewById(R.id.flTemplateCategoriesContainer);
        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        // The preview overlay starts hidden and is shown only by showOnItemSelectedWindow.
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner in place of the refresh button until the manager calls back. Passing
     * reload = false leaves the decision to fetch to getLatestTemplateDataFromServerIfRequired.
     */
    protected void loadDataFromServerAndShow(final boolean reload) {

        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);
        // Captured only so the success log can compare the category count before and after.
        final int oldSize = templatesManager.getTemplateCategories().size();

        TemplatesManager.GetAllTemplatesDataListener getAllTemplatesDataListener = new TemplatesManager.GetAllTemplatesDataListener() {
            @Override
            public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> allTemplateCategories) {
                // Stops before touching views if the activity has already finished by the time the
                // callback arrives.
                if (isActivityFinished()) return;
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
                log("onGetAllTemplatesDataSuccessful (" + oldSize + ") : " + allTemplateCategories + " : " + allTemplateCategories.size());

                // Re-reads the list from the manager instead of using the callback argument. It
                // then re-applies the current search text so that the visible subset matches the
                // new data.
                SelectTemplateFragment.this.allTemplateCategories = templatesManager.getTemplateCategories();
                doSearchListView(etSearchTerm.getText().toString());
            }

            @Override
            public void onGetAllTemplatesDataError(String errorText) {
                // Logs before the finished check, so errors are recorded even after the activity
                // has gone.
                log("onGetAllTemplatesDataError : " + errorText);
                if (isActivityFinished()) return;
                imgRefreshButton.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }
        };
        templatesManager.getLatestTemplateDataFromServerIfRequired(reload, getAllTemplatesDataListener);
    }


    private void initializeTemplateCategoriesListView() {

        etSearchTerm = (EditText) rootView.findViewById(R.id.etSearchTerm);
        // Filters on every keystroke. The two other callbacks are required by TextWatcher but are
        // empty.
        etSearchTerm.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doSearchListView(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        allTemplateCategories = templatesManager.getTemplateCategories();

        // A separate copy, so filtering can clear and refill it without touching the full list.
        trimmedTemplateCategories = new ArrayList<TemplateCategory>();
        trimmedTemplateCategories.addAll(allTemplateCategories);


        gvTemplateCategories = (GridView) this.flTemplateCategoriesContainer.findViewById(R.id.gvTemplateCategories);
        gvTemplateCategories.setNumColumns(3);

        //set onclick listener
        gvTemplateCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index into the filtered list, because that list is the adapter's
                // backing list.
                setSelectedTemplateCategory(templateCategoriesAdapter.getItem(position));
            }
        });

        this.templateCategoriesAdapter = new TemplateCategoriesAdapter(getActivity(), trimmedTemplateCategories);
        //now set the adapter

        gvTemplateCategories.setAdapter(this.templateCategoriesAdapter);
    }

    /**
     * Copies the manager's current categories into allTemplateCategories in place, refreshes the
     * category adapter and returns to the category screen. It always returns true.
     */
    private boolean reloadTemplateCategoriesGridViewIfNecessary() {
            ArrayList<TemplateCategory> newTemplateCategories = TemplatesManager.getInstance(getActivity()).getTemplateCategories();
            this.allTemplateCategories.clear();
            this.allTemplateCategories.addAll(newTemplateCategories);
            this.templateCategoriesAdapter.notifyDataSetChanged();

            //go to the listview
            showTemplateCategoriesView();

            return true;
    }

    /**
     * Case-insensitive substring match on the display name. A null or empty term restores every
     * category. For example, "film" keeps "Old Films" and drops "Cartoons". The filtered list is
     * rebuilt in place, and then the adapter is notified.
     */
    private void doSearchListView(String searchTerm) {

        if (TextUtils.isEmpty(searchTerm)) {
            trimmedTemplateCategories.clear();
            trimmedTemplateCategories.addAll(allTemplateCategories);
            templateCategoriesAdapter.notifyDataSetChanged();
            return;
        }

        searchTerm = searchTerm.toString().toLowerCase();

        trimmedTemplateCategories.clear();
        for (TemplateCategory templateCategory : allTemplateCategories) {
            if (templateCategory.getDisplayName().toLowerCase().contains(searchTerm)) {
                trimmedTemplateCategories.add(templateCategory);
            }
        }

        templateCategoriesAdapter.notifyDataSetChanged();

    }


    /**
     * A null category is ignored. A downloaded category fills the template grid and hides the
     * download panel; any other category shows the download panel with its sizes. In both cases
     * the header shows the category's name and the template screen is opened.
     */
    private void setSelectedTemplateCategory(TemplateCategory selectedTemplateCategory) {
        if (selectedTemplateCategory == null)
            return;
        this.selectedTemplateCategory = selectedTemplateCategory;
        if (selectedTemplateCategory.isDownloaded()) {
            updateGridViewData();
            hideDownloadTemplateCategoryContainer();
        } else {
            showDownloadTemplateCategoryContainer();
        }
        tvHeaderDisplayName.setText(this.selectedTemplateCategory.getDisplayName());
        showTemplateItemsView();


    }

    /**
     * Wires the download panel's four info rows, its thumbnail and its download button. The panel
     * starts hidden.
     */
    private void initializeDownloadTemplateCategoryContainer() {

        llDownloadTemplateCategory = (FrameLayout) rootView.findViewById(R.id.llDownloadTemplateCategory);

        llClipartInfo = llDownloadTemplateCategory.findViewById(R.id.llClipartInfo);
        llBackgroundFrameInfo = llDownloadTemplateCategory.findViewById(R.id.llBackgroundFrameInfo);
        llTaggedImagesInfo = llDownloadTemplateCategory.findViewById(R.id.llTaggedImagesInfo);
        llTemplateInfo = llDownloadTemplateCategory.findViewById(R.id.llTemplateInfo);
        imgBackgroundCategoryThumbnail = (ImageView) llDownloadTemplateCategory.findViewById(R.id.imgBackgroundCategoryThumbnail);
        llDownloadArchiveFileButton = llDownloadTemplateCategory.findViewById(R.id.llDownloadArchiveFileButton);
        llDownloadArchiveFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadTemplateCategoryAndDependenciesAndExtract();
            }
        });
        hideDownloadTemplateCategoryContainer();

    }

    /**
     * The null check turns repeat calls into no-ops. This matters because every error branch of
     * the download chain calls this method.
     */
    protected void dismissShowTemplateDownloadProgressFragment() {
        if (showTemplateDownloadProgressFragment == null) return;
        showTemplateDownloadProgressFragment.dismiss();
        showTemplateDownloadProgressFragment = null;
        isDownloadingTemplate = false;
    }

    /**
     * Stores the dialog before showing it, because the listener code and the later chain steps
     * call setters on this field. The wrapped callback moves to the UI thread through
     * runOnUiThread before forwarding, so the caller can update views.
     */
    protected void showTemplateDownloadProgressFragment(final ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener listener) {
        showTemplateDownloadProgressFragment = ShowTemplateDownloadProgressFragment.newInstance(selectedTemplateCategory, new ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener() {
            @Override
            public void onCreateViewComplete() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCreateViewComplete();
                    }
                });
            }
        });


        showTemplateDownloadProgressFragment.show(getFragmentManager(), "fragment_show_template_download_progress");
        isDownloadingTemplate = true;
    }

    /**
     * Does nothing without a selected category or when the category is already downloaded. The
     * chain starts only after the dialog's view exists, so its progress setters have views to
     * update. Each step begins in the previous step's success callback. Any error dismisses the
     * dialog, shows a toast and stops the chain, and later steps do not run.
     */
    protected void downloadTemplateCategoryAndDependenciesAndExtract() {

        if (selectedTemplateCategory == null) return;

        if (selectedTemplateCategory.isDownloaded()) return;


        showTemplateDownloadProgressFragment(new ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener() {
            @Override
            public void onCreateViewComplete() {
                // Clip art is step one. Its success moves the dialog to background frames.
                showTemplateDownloadProgressFragment.setAsDownloadingClipArt();
                //now download clip art, background frames & taggedImages

                downloadClipArtCategoryArchiveFromServerAndExtractIfRequired(new ClipArtCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveProgress(int percent) {
                        showTemplateDownloadProgressFragment.setClipArtDownloadingProgress(percent);
                    }

                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        showTemplateDownloadProgressFragment.setClipArtDownloadingAsComplete();
                        showTemplateDownloadProgressFragment.setAsDownloadingBackgroundFrame();
                        // Step two runs only after clip art has succeeded or was already present.
                        downloadBackgroundFrameCategoryArchiveFromServerAndExtractIfRequired(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                            @Override
                            public void onDownloadAndExtractArchiveProgress(int percent) {
                                showTemplateDownloadProgressFragment.setBackgroundFrameDownloadingProgress(percent);
                            }

                            @Override
                            public void onDownloadAndExtractArchiveSuccess() {
                                showTemplateDownloadProgressFragment.setBackgroundFrameDownloadingAsComplete();
                                showTemplateDownloadProgressFragment.setAsDownloadingTaggedImage();

                                // Step three reuses the background-frame listener type for the
                                // tagged images.
                                downloadTaggedImagesFromServerAndExtractIfRequired(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                                    @Override
                                    public void onDownloadAndExtractArchiveProgress(int percent) {
                                        showTemplateDownloadProgressFragment.setTaggedImageDownloadingProgress(percent);
                                    }

                                    @Override
                                    public void onDownloadAndExtractArchiveSuccess() {
                                        showTemplateDownloadProgressFragment.setTaggedImageDownloadingAsComplete();
                                        showTemplateDownloadProgressFragment.setAsDownloadingTemplate();

                                        // The last step is the template archive itself. It runs
                                        // without an "already downloaded" check because the method
                                        // exits early when the category is already downloaded.
                                        downloadTemplateCategoryArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
                                            @Override
                                            public void onDownloadAndExtractArchiveProgress(int percent) {
                                                showTemplateDownloadProgressFragment.setTemplateDownloadingProgress(percent);
                                            }

                                            @Override
                                            public void onDownloadAndExtractArchiveSuccess() {
                                                // Hides the "not downloaded" badge on the cached row
                                                // view, which does not rebuild itself. Re-selecting
                                                // the category then takes the downloaded branch and
                                                // fills the grid.
                                                templateCategoriesAdapter.setItemAsDownloaded(selectedTemplateCategory);
                                                setSelectedTemplateCategory(selectedTemplateCategory);
                                                showTemplateDownloadProgressFragment.setTemplateDownloadingAsComplete();
                                                dismissShowTemplateDownloadProgressFragment();
                                            }

                                            @Override
                                            public void onDownloadAndExtractArchiveError(String errorText) {
                                                dismissShowTemplateDownloadProgressFragment();
                                                FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorText);

                                            }
                                        });

                                    }

                                    @Override
                                    public void onDownloadAndExtractArchiveError(String errorText) {
                                        dismissShowTemplateDownloadProgressFragment();
                                        FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorText);

                                    }
                                });
                            }

                            @Override
                            public void onDownloadAndExtractArchiveError(String errorText) {
                                dismissShowTemplateDownloadProgressFragment();
                                FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorText);

                            }
                        });
                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String errorText) {
                        dismissShowTemplateDownloadProgressFragment();
                        FbbUtils.showShortToast(getActivity().getApplicationContext(), "Failed to download archive : " + errorText);

                    }
                });
            }


        });


    }


    /**
     * When the frames are already present, success is called synchronously and the chain moves on
     * at once. Otherwise the frames are loaded from disk before success is forwarded, so they are
     * in memory for the steps that follow.
     */
    private void downloadBackgroundFrameCategoryArchiveFromServerAndExtractIfRequired(final BackgroundFrameCategory.DownloadAndExtractArchiveListener listener) {

        final BackgroundFrameCategory backgroundFrameCategory = selectedTemplateCategory.getBackgroundFrameCategory();
        if (backgroundFrameCategory.isDownloaded()) {
            listener.onDownloadAndExtractArchiveSuccess();
            return;
        }


        downloadFileAsyncTask = backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int percent) {
                listener.onDownloadAndExtractArchiveProgress(percent);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                backgroundFrameCategory.loadBackgroundFramesFromDisk();
                listener.onDownloadAndExtractArchiveSuccess();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorText) {
                log("onDownloadFailed : " + errorText);
                listener.onDownloadAndExtractArchiveError(errorText);
            }
        });
    }

    /**
     * Same pattern as the background-frame step: synchronous success when already downloaded,
     * otherwise download, then loadClipArtsFromDisk, then forward success.
     */
    private void downloadClipArtCategoryArchiveFromServerAndExtractIfRequired(final ClipArtCategory.DownloadAndExtractArchiveListener listener) {

        final ClipArtCategory clipArtCategory = selectedTemplateCategory.getClipArtCategory();
        if (clipArtCategory.isDownloaded()) {
            listener.onDownloadAndExtractArchiveSuccess();
            return;
        }


        downloadFileAsyncTask = clipArtCategory.downloadArchiveFromServerAndExtract(new ClipArtCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int percent) {
                listener.onDownloadAndExtractArchiveProgress(percent);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                clipArtCategory.loadClipArtsFromDisk();
                listener.onDownloadAndExtractArchiveSuccess();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorText) {
                log("onDownloadFailed : " + errorText);
                listener.onDownloadAndExtractArchiveError(errorText);
            }
        });
    }

    /**
     * Always downloads, with no downloaded check. The templates are loaded from disk before
     * success is forwarded, so updateGridViewData has items to show.
     */
    private void downloadTemplateCategoryArchiveFromServerAndExtract(final TemplateCategory.DownloadAndExtractArchiveListener listener) {

        downloadFileAsyncTask = selectedTemplateCategory.downloadArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int percent) {
                listener.onDownloadAndExtractArchiveProgress(percent);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                selectedTemplateCategory.loadTemplatesFromDisk();
                listener.onDownloadAndExtractArchiveSuccess();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorText) {
                listener.onDownloadAndExtractArchiveError(errorText);
            }
        });
    }

    /**
     * Fetches each tagged image one by one on a parallel-executor background task and reports the
     * result through a listener. An empty list publishes no progress and reports success. The
     * first exception stops the loop, and its text becomes the error.
     */
    private void downloadTaggedImagesFromServerAndExtractIfRequired(final BackgroundFrameCategory.DownloadAndExtractArchiveListener listener) {

        new AsyncTaskV2<String, Integer, String>(){

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    ArrayList<TaggedImage> taggedImageCategory = selectedTemplateCategory.getTaggedImages();
                    int processed = 0;
                    // Images whose original file already exists are skipped, but they still count
                    // toward progress. For example, with 4 images, after the third one the
                    // progress is (int)(1.0f * 3 / 4 * 100) = 75.
                    for (TaggedImage taggedImage : taggedImageCategory) {
                        if(taggedImage.getOriginalImageFile().exists()){
                            log("Skipping "+taggedImage.getUniqueId());
                            processed++;
                            publishProgress((int)(1.0f * processed / taggedImageCategory.size() * 100));
                            continue;
                        }
                        log("Downloading "+taggedImage.getUniqueId());
                        // Blocking fetch, which is acceptable here because this runs in
                        // doInBackground.
                        taggedImage.getOriginalImageSync(getActivity().getApplicationContext());
                        processed++;
                        publishProgress((int)(1.0f * processed / taggedImageCategory.size() * 100));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Progress and the final result are delivered through onProgressUpdate and
                // onPostExecute, which AsyncTask-style classes run on the UI thread.
                listener.onDownloadAndExtractArchiveProgress(values[0]);
            }

            @Override
            protected void onPostExecute(String error) {
                // A null result means every image was handled. Any other value is the caught
                // exception's text.
                if(error == null)
                    listener.onDownloadAndExtractArchiveSuccess();
                else
                    listener.onDownloadAndExtractArchiveError(error);

            }
        }.executeOnPreferredExecutor();

    }


    private void hideDownloadTemplateCategoryContainer() {
        llDownloadTemplateCategory.setVisibility(View.GONE);
    }

    /**
     * Fills in the count and size for each of the four rows, then the thumbnail, and finally makes
     * the panel visible. The clip art and frame rows show "Already Downloaded" when their category
     * is present.
     */
    private void showDownloadTemplateCategoryContainer() {
        //now set the values

        ((TextView) llClipartInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(selectedTemplateCategory.getClipArtCategory().getNumberOfItems() + " ClipArts ");
        if(selectedTemplateCategory.getClipArtCategory().isDownloaded()){
            ((TextView) llClipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
        }else{
            ((TextView) llClipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedTemplateCategory.getClipArtCategory().getSizeOfArchiveFileInBytes()));
        }


        ((TextView) llBackgroundFrameInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(selectedTemplateCategory.getBackgroundFrameCategory().getNumberOfItems() + " Frames ");
        if(selectedTemplateCategory.getBackgroundFrameCategory().isDownloaded()) {
            ((TextView) llBackgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
        }else{
            ((TextView) llBackgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedTemplateCategory.getBackgroundFrameCategory().getSizeOfArchiveFileInBytes()));
        }

        //calculate taggedimages
        ArrayList<TaggedImage> taggedImages = selectedTemplateCategory.getTaggedImages();
        ((TextView) llTaggedImagesInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(taggedImages.size() + " Images ");
        // Adds up only the tagged images that are still missing. For example, with three images
        // where one is downloaded and the others are 200 and 300 bytes, numberToDownload is 2 and
        // sizeInBytes is 500. A total of zero shows "Already Downloaded".
        long sizeInBytes = 0;
        int numberToDownload = 0;
        for (TaggedImage taggedImage : taggedImages) {
            if(taggedImage.isDownloaded())
                continue;
            numberToDownload++;
            sizeInBytes = sizeInBytes + taggedImage.getFileSizeInBytes();
        }
        log("to Download tagged : " + numberToDownload + ", " + sizeInBytes);
        if(sizeInBytes == 0)
            ((TextView) llTaggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
        else
            ((TextView) llTaggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(sizeInBytes));




        ((TextView) llTemplateInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(selectedTemplateCategory.getNumberOfItems() + " Templates ");
        ((TextView) llTemplateInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedTemplateCategory.getSizeOfArchiveFileInBytes()));



        // Loads the thumbnail synchronously when its file exists, otherwise shows the error
        // drawable.
        if (selectedTemplateCategory.getThumbnailImageFile().exists()) {
            imgBackgroundCategoryThumbnail.setImageBitmap(selectedTemplateCategory.getThumbnailSync(getActivity()));
        } else {
            imgBackgroundCategoryThumbnail.setImageResource(R.drawable.ic_error);
        }


        llDownloadTemplateCategory.setVisibility(View.VISIBLE);

    }

    /**
     * Refills the adapter's own list in place. Assigning a new list would leave the adapter
     * reading the old one.
     */
    private void updateGridViewData() {
        this.templatesToShowInGridView.clear();
        this.templatesToShowInGridView.addAll(selectedTemplateCategory.getTemplates());
        this.templatesAdapter.notifyDataSetChanged();
    }

    private void initializeTemplatesGridView() {

        templatesToShowInGridView = new ArrayList<>();

        gvTemplates = (GridView) rootView.findViewById(R.id.gvTemplates);

        //set onclick listener
        gvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any failure while opening the preview is logged and swallowed, so a bad item
                // cannot crash the click handler.
                try {
                    setSelectedTemplate(templatesAdapter.getItem(position));
                } catch (Exception e) {
                    log("Error in going to setSelectedTemplate : " + e);
                    e.printStackTrace();
                }
            }
        });

        this.templatesAdapter = new TemplatesAdapter(getActivity(), this.templatesToShowInGridView);
        //now set the adapter

        gvTemplates.setAdapter(this.templatesAdapter);
    }

    /**
     * Category screen: the search box replaces the header, and only the category grid is visible.
     */
    public void showTemplateCategoriesView() {
        etSearchTerm.setVisibility(View.VISIBLE);
        tvHeaderDisplayName.setVisibility(View.GONE);
        flTemplateItemsContainer.setVisibility(View.GONE);
        flTemplateCategoriesContainer.setVisibility(View.VISIBLE);
    }

    public void showTemplateItemsView() {
        // Clears any horizontal offset on the container before showing it.
        flTemplateItemsContainer.setTranslationX(0);
        etSearchTerm.setVisibility(View.GONE);
        tvHeaderDisplayName.setVisibility(View.VISIBLE);
        flTemplateItemsContainer.setVisibility(View.VISIBLE);
        flTemplateCategoriesContainer.setVisibility(View.GONE);
        //hide soft keyboard
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initializeButtons() {
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });
    }

    /**
     * Releases the zoom attacher so it stops holding the preview ImageView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedTemplate);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedTemplate);
    }




/*
    ==============
    * On Item Selected Functions
    ==============
     */


    private void setSelectedTemplate(Template selectedTemplate) {
        this.selectedTemplate = selectedTemplate;
        showOnItemSelectedWindow();
    }

    /**
     * Builds the overlay's listeners only on the first use. Later calls just load the new
     * thumbnail and show the overlay.
     */
    public void showOnItemSelectedWindow() {

        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }


        //now load image
        setUpLocalZoomableImageView(selectedTemplate.getThumbnailFile());
        llConfirmImageContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Back closes the preview first, then goes from templates back to categories. It returns false
     * only when the category screen is already showing, leaving the press to the caller.
     */
    @Override
    public boolean handleBackPressed() {


        if (selectedTemplate != null) {
            hideOnItemSelectedWindow();
            return true;
        }

        if (this.flTemplateCategoriesContainer.getVisibility() != View.VISIBLE) {
            showTemplateCategoriesView();
            return true;
        }

        return false;
    }


    private void initializeConfirmImageDialog() {


        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);


        // An ACTION_UP that reaches the overlay itself closes the preview. Returning false leaves
        // the event unconsumed.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideOnItemSelectedWindow();
                }
                return false;
            }
        });


        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });

    }

    /**
     * Clearing selectedTemplate also makes any pending preview-load callback drop its bitmap.
     */
    public void hideOnItemSelectedWindow() {
        this.selectedTemplate = null;
        //show prev elements
        llConfirmImageContainer.setVisibility(View.GONE);
    }


    /**
     * Clears the old bitmap first, so the previous template never shows while the new one loads. A
     * single attacher is created and then only updated. Load results are ignored if the preview
     * was closed or the activity finished in the meantime.
     */
    private void setUpLocalZoomableImageView(File fileToShow) {
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);


        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }


        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {

                if (selectedTemplate == null) return;
                if (isActivityFinished()) return;
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }

            @Override
            public void onFileIconLoadingError() {
                if (selectedTemplate == null) return;
                if (isActivityFinished()) return;
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
        };


        FileIconLoader fileIconLoaderAsyncTask = new FileIconLoader(getActivity(), fileToShow, onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.GOOD);
        fileIconLoaderAsyncTask.executeOnPreferredExecutor();
    }


    /**
     * Hides the overlay but leaves selectedTemplate set, so the next back press still goes through
     * hideOnItemSelectedWindow.
     */
    private void returnSelectedItemToCaller() {
        llConfirmImageContainer.setVisibility(View.GONE);
        this.parentListener.onTemplateSelected(selectedTemplate);
    }


/*
    =============
    Adapters
    =============
     */

    static class TemplatesAdapter extends ArrayAdapter<Template> {

        /**
         * The adapter reads the fragment's list directly. getCount and getItem use it, while
         * ArrayAdapter's own storage stays empty, so the owner must call notifyDataSetChanged
         * after each change.
         */
        Context context;
        ArrayList<Template> items;
        LayoutInflater layoutInflater;
        /**
         * Row views keyed by thumbnail path. convertView is never used.
         */
        HashMap<String, View> viewsCache;

        public TemplatesAdapter(Context context, ArrayList<Template> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);

            this.viewsCache = new HashMap<>();

        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Template getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Looks up the row by the template's thumbnail path. On a miss it inflates a new row and
         * fills its image asynchronously. A failed load leaves the image empty.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Template itemToShow = getItem(position);

            View vItemToReturn;
            if (!this.viewsCache.containsKey(itemToShow.getThumbnailFile().getAbsolutePath())) {

                vItemToReturn = layoutInflater.inflate(R.layout.item_ll_template, parent, false);
                final View viewToReturn = vItemToReturn;

                itemToShow.getThumbnailAsync(context, FileIconLoader.THUMBNAIL_SIZE.DEFAULT, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        ((ImageView) viewToReturn.findViewById(R.id.imageView)).setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });


            } else {
                vItemToReturn = this.viewsCache.get(itemToShow.getThumbnailFile().getAbsolutePath());
            }

            return vItemToReturn;
        }
    }

    /**
     * Backed by the fragment's filtered list in the same way, with row views cached by display
     * name.
     */
    static class TemplateCategoriesAdapter extends ArrayAdapter<TemplateCategory> {

        Context context;
        ArrayList<TemplateCategory> items;
        LayoutInflater layoutInflater;
        HashMap<String, View> viewsCache;

        public TemplateCategoriesAdapter(Context context, ArrayList<TemplateCategory> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);

            this.viewsCache = new HashMap<>();

        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public TemplateCategory getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A cached row is built once, and its downloaded state, texts and thumbnail are fixed at
         * that moment. Two categories with the same display name share one row view. A category
         * that is not downloaded shows the archive size including its dependencies.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final TemplateCategory itemToShow = getItem(position);


            final View vItemToReturn;
            if (!this.viewsCache.containsKey(itemToShow.getDisplayName())) {

                vItemToReturn = layoutInflater.inflate(R.layout.item_ll_template_category, parent, false);

                ((TextView) vItemToReturn.findViewById(R.id.tvDisplayName)).setText(itemToShow.getDisplayName());
                ((TextView) vItemToReturn.findViewById(R.id.tvNumberOfItems)).setText(itemToShow.getNumberOfItems() + " Items");

                if(itemToShow.isDownloaded()) {
                    vItemToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
                }else{
                    vItemToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
                    ((TextView) vItemToReturn.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(itemToShow.getSizeOfArchiveFilePlusDependenciesInBytes()));
                }


                this.viewsCache.put(itemToShow.getDisplayName(), vItemToReturn);
                final View viewToReturn = vItemToReturn;


                itemToShow.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        ((ImageView) viewToReturn.findViewById(R.id.imgIcon)).setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });


            } else {
                vItemToReturn = this.viewsCache.get(itemToShow.getDisplayName());
            }

            return vItemToReturn;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }


        /**
         * Updates the cached row directly, because getView would otherwise keep returning it with
         * the old badge. A category without a cached row is ignored.
         */
        public void setItemAsDownloaded(TemplateCategory templateCategory) {
            if(viewsCache.containsKey(templateCategory.getDisplayName())){
                View vItemToReturn = viewsCache.get(templateCategory.getDisplayName());
                vItemToReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Called with the template the user confirmed in the preview.
     */
    public interface SelectTemplateFragmentListener {
        void onTemplateSelected(Template selectedTemplate);
    }




}
