/*
 * Lets the user pick a template from a downloadable category and hands the choice back to the
 * calling activity as its result. Categories come from TemplatesManager and appear in a ListView
 * inside a navigation drawer, filtered by a search box. Choosing a category either fills the
 * template GridView or, when the category is not yet on disk, shows a panel listing what must be
 * downloaded. The download runs four steps (clip arts, background frames, tagged images, then the
 * template archive), each started from the previous step's success callback and each reporting
 * progress into a dialog fragment. Tapping a template opens a zoomable preview overlay whose
 * confirm button puts the category id and the template filename into the result Intent and
 * finishes.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TemplatesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ShowTemplateDownloadProgressFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Template;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TemplateCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * State shared across the flow: selectedTemplateCategory drives the download chain, the grid
 * contents and the result Intent. selectedTemplate is set when a grid item is tapped and cleared
 * when the preview overlay is hidden.
 */
public class SelectTemplateActivity extends FbbAppCompatActivity {

    /**
     * Result extra keys. A caller reads these from the Intent passed back through setResult with
     * RESULT_OK.
     */
    public static final String SELECTED_TEMPLATE_CATEGORY_ID = "SELECTED_TEMPLATE_CATEGORY_ID";
    public static final String SELECTED_TEMPLATE_FILENAME = "SELECTED_TEMPLATE_FILENAME";


    /**
     * Written only by the two getIntentToStart factories. Its mere presence in the launching
     * Intent also suppresses the server refresh in initialize(), whatever its boolean value.
     */
    private static final String START_DOWNLOADING_AUTOMATICALLY = "START_DOWNLOADING_AUTOMATICALLY";


    TextView tvHeaderDisplayName;
    ProgressBar pbLoading;
    View imgRefreshButton;

    FrameLayout flCategoryItemsContainer;
    FrameLayout flNavigationDrawer;
    DrawerLayout dlMain;

    TemplateCategoriesAdapter templateCategoriesAdapter;
    EditText etSearchTerm;
    ListView lvTemplateCategories;
    GridView gvTemplates;
    TemplatesAdapter templatesAdapter;

    FrameLayout llDownloadTemplateCategory;
    ShowTemplateDownloadProgressFragment showTemplateDownloadProgressFragment;

    /**
     * Backing list for templatesAdapter. The adapter keeps this same list reference, so updates
     * must clear and refill it in place rather than assign a new list.
     */
    ArrayList<Template> templatesToShowInGridView;

    /**
     * Unfiltered categories from TemplatesManager. It is replaced after a successful server load,
     * and doSearchListView filters it into the list below.
     */
    ArrayList<TemplateCategory> allTemplateCategories;
    /**
     * Filtered view shared by reference with templateCategoriesAdapter. doSearchListView mutates
     * it in place and then notifies the adapter.
     */
    ArrayList<TemplateCategory> trimmedTemplateCategories;
    TemplateCategory selectedTemplateCategory;

    View llClipartInfo;
    View llBackgroundFrameInfo;
    View llTaggedImagesInfo;
    View llTemplateInfo;

    ImageView imgBackgroundCategoryThumbnail;
    View llDownloadArchiveFileButton;

    /**
     * True from showTemplateDownloadProgressFragment until
     * dismissShowTemplateDownloadProgressFragment.
     */
    boolean isDownloadingTemplate = false;
    /**
     * Holds the task returned by the most recent archive step (clip art, background frame or
     * template). The tagged-image step does not assign it.
     */
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;


    Template selectedTemplate;
    View localPreviewPanel;
    View llConfirmImageContainer;
    ImageView imgLocalZoomablePreviewCustomIcon;
    /**
     * Created lazily on the first preview, reused for later previews, and released in onDestroy.
     */
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    View btnConfirm;

    private View imgBackButton;
    /**
     * Ensures the overlay's listeners in initializeConfirmImageDialog are attached once, on the
     * first preview.
     */
    boolean isConfirmImageDialogInitialized = false;


    /**
     * Builds the whole screen and then applies the launching Intent. The order matters:
     * initializeVariables finds flNavigationDrawer and flCategoryItemsContainer, which the drawer
     * and list setup use. The grid adapter and the download panel must exist before
     * setSelectedTemplateCategory runs, because that method touches both.
     */
    @Override
    protected void initialize() {

        initializeVariables();
        initializeViews();

        initializeButtons();

        initializeTemplateCategoriesListView();
        initializeTemplatesGridView();

        initializeDownloadTemplateCategoryContainer();

        final TemplatesManager templatesManager = TemplatesManager.getInstance(getApplicationContext());

        try {
            Intent receivedIntent = getIntent();
            // The extra is present only when getIntentToStart received a positive id or a non-null
            // category.
            if (receivedIntent != null && getIntent().hasExtra("TEMPLATE_CATEGORY_ID")) {
                TemplateCategory selectTemplateCategory = templatesManager.getTemplateCategory(getIntent().getLongExtra("TEMPLATE_CATEGORY_ID", 0L));
                // An id that no longer resolves to a category falls back to drawer mode with the
                // first category selected. If the category list is empty, getItem(0) throws
                // IndexOutOfBoundsException, which the outer catch reports.
                if (selectTemplateCategory == null) {
                    //Show Drawer with all items
                    dlMain.openDrawer(Gravity.LEFT);
                    setSelectedTemplateCategory(templateCategoriesAdapter.getItem(0));
                    // Passes true only while TemplatesManager.isDataLoadedFromServerOnce is still
                    // false. The return skips the update-dialog check further down.
                    loadDataFromServerAndShow(!TemplatesManager.isDataLoadedFromServerOnce);
                    return;
                } else {
                    //Show the selected TemplateCategory
                    setSelectedTemplateCategory(selectTemplateCategory);
                    if (getIntent().hasExtra(START_DOWNLOADING_AUTOMATICALLY) && getIntent().getBooleanExtra(START_DOWNLOADING_AUTOMATICALLY, false)) {
                        // Posts the download 300 ms later so it runs after initialize() has
                        // returned rather than inside onCreate.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadTemplateCategoryAndDependenciesAndExtract();
                            }
                        }, 300);
                    }
                    // The drawer stays closed in this branch, so the header shows the category
                    // name instead of the search box.
                    etSearchTerm.setVisibility(View.GONE);
                    tvHeaderDisplayName.setVisibility(View.VISIBLE);
                }
            } else {
                //Show Drawer with all items
                dlMain.openDrawer(Gravity.LEFT);
                setSelectedTemplateCategory(templateCategoriesAdapter.getItem(0));
            }

            // Launches through getIntentToStart with a category always carry this extra, even when
            // it is false. For example, getIntentToStart(ctx, 5, false) skips the refresh here,
            // while an Intent without a category triggers it.
            if (receivedIntent == null || !receivedIntent.hasExtra(START_DOWNLOADING_AUTOMATICALLY)) {
                loadDataFromServerAndShow(!TemplatesManager.isDataLoadedFromServerOnce);
            }

            //Show update if there is any
            if ((receivedIntent != null || !receivedIntent.hasExtra(START_DOWNLOADING_AUTOMATICALLY))
                    && FbbApplication.getNewUpdateAvailableForAppDetails() != null) {
                // Any failure while building the dialog, such as a missing JSON key, is swallowed
                // here so that it does not reach ExceptionManager.
                try {
                    showNewAppVersionAvailableDialog(FbbApplication.getNewUpdateAvailableForAppDetails());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any exception raised while applying the Intent is handed to ExceptionManager with
            // this context label instead of crashing the activity.
            ExceptionManager.processCaughtException(SelectTemplateActivity.this, e, "On initialize select template activity");
        }
    }

    /**
     * Shows the update notice described by the JSON object. "title" and "message" are required,
     * because getString throws JSONException for a missing key and that propagates to the caller.
     * "primaryButtonText" and "linkToOpen" are optional.
     */
    private void showNewAppVersionAvailableDialog(final JSONObject newAppVersionDetails) throws JSONException {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialogBuilder.setTitle(newAppVersionDetails.getString("title"));
        TextView textView = new TextView(SelectTemplateActivity.this);
        textView.setTextSize(14.0f);
        textView.setPadding(FbbUtils.convertDpToPixels(this, 30), FbbUtils.convertDpToPixels(this, 10), FbbUtils.convertDpToPixels(this, 30), 10);
        textView.setTextColor(getResources().getColor(R.color.primary_text));
        final SpannableString s =
                new SpannableString(newAppVersionDetails.getString("message"));
        // Turns web URLs in the message into spans. LinkMovementMethod is what makes those spans
        // respond to taps inside a plain TextView.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        textView.setText(s);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLinksClickable(true);

        alertDialogBuilder.setView(textView);
        alertDialogBuilder.setCancelable(true);
        // Without "primaryButtonText" the positive button is labelled "Update".
        alertDialogBuilder.setPositiveButton((newAppVersionDetails.has("primaryButtonText") ? newAppVersionDetails.getString("primaryButtonText") : "Update"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Open the given link, otherwise the Google PlayStore App Listing
                if (newAppVersionDetails.has("linkToOpen")) {
                    try {

                        String url = newAppVersionDetails.getString("linkToOpen");
                        FbbUtils.openWebsiteInBrowser(getApplicationContext(), url);

                    } catch (Exception e) {
                        FbbUtils.openGooglePlayListingOfApplication(getApplicationContext(), "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
                        e.printStackTrace();
                    }

                } else {
                    FbbUtils.openGooglePlayListingOfApplication(getApplicationContext(), "com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment");
                }
            }
        });

        // "Later" only dismisses the dialog; nothing is recorded.
        alertDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Shows the spinner in place of the refresh button until one of the two callbacks restores
     * them. The argument is forwarded to TemplatesManager, which decides whether a network fetch
     * is needed.
     */
    protected void loadDataFromServerAndShow(boolean isLatstDataRequired) {//Load Latest Date from server
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);
        //Load DAta
        final TemplatesManager templatesManager = TemplatesManager.getInstance(getApplicationContext());

        // Captured before the load and used only in the success log line, so the old and new
        // category counts can be compared.
        final int oldSize = templatesManager.getTemplateCategories().size();

        templatesManager.getLatestTemplateDataFromServerIfRequired(isLatstDataRequired, new TemplatesManager.GetAllTemplatesDataListener() {
            @Override
            public void onGetAllTemplatesDataSuccessful(ArrayList<TemplateCategory> loadedTemplateCategories) {

                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);

                log("onGetAllTemplatesDataSuccessful (" + oldSize + ") : " + loadedTemplateCategories + " : " + loadedTemplateCategories.size());

                // Re-reads the categories and re-applies the current search text, so the drawer
                // shows the new data without losing the user's filter.
                allTemplateCategories = templatesManager.getTemplateCategories();
                doSearchListView(etSearchTerm.getText().toString());
            }

            @Override
            public void onGetAllTemplatesDataError(String errorMsg) {

                // On error the drawer list keeps whatever categories it already had; only the
                // loading indicator is reset.
                log("onGetAllTemplatesDataError : " + errorMsg);
                imgRefreshButton.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);

            }
        });

    }

    /**
     * Wires the drawer search and list. The search runs on every keystroke through onTextChanged,
     * and the filtered list starts as a full copy of all categories.
     */
    private void initializeTemplateCategoriesListView() {
        etSearchTerm = (EditText) findViewById(R.id.etSearchTerm);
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

        TemplatesManager templatesManager = TemplatesManager.getInstance(getApplicationContext());
        allTemplateCategories = templatesManager.getTemplateCategories();
        trimmedTemplateCategories = new ArrayList<>();
        trimmedTemplateCategories.addAll(allTemplateCategories);

        lvTemplateCategories = (ListView) flNavigationDrawer.findViewById(R.id.lvTemplateCategories);
        lvTemplateCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Select the chosen item
                templateCategoriesAdapter.setSelectedItemIndex(templateCategoriesAdapter.getItem(position), selectedTemplateCategory);
                setSelectedTemplateCategory(templateCategoriesAdapter.getItem(position));
                //Close the draw
                dlMain.closeDrawers();
            }
        });

        templateCategoriesAdapter = new TemplateCategoriesAdapter(this, trimmedTemplateCategories);
        lvTemplateCategories.setAdapter(templateCategoriesAdapter);
    }

    /**
     * Case-insensitive substring match on display names; for example, "TRO" matches "Troll Faces".
     * Empty or null text restores the full list. Either way the shared list is refilled in place
     * and the adapter notified.
     */
    private void doSearchListView(String searchTerm) {
        if (TextUtils.isEmpty(searchTerm)) {
            trimmedTemplateCategories.clear();
            trimmedTemplateCategories.addAll(allTemplateCategories);
            templateCategoriesAdapter.notifyDataSetChanged();
            return;//stop here for empty search term
        }

        String searchTermToLookFor = searchTerm.toString().toLowerCase();

        trimmedTemplateCategories.clear();
        for (TemplateCategory aCC : allTemplateCategories) {
            if (aCC.getDisplayName().toLowerCase().contains(searchTermToLookFor)) {
                trimmedTemplateCategories.add(aCC);
            }
        }
        templateCategoriesAdapter.notifyDataSetChanged();
    }

    /**
     * A null category is ignored and the previous selection stays. A downloaded category fills the
     * grid and hides the download panel; otherwise the panel is shown with that category's
     * details. The header text is updated in both cases.
     */
    private void setSelectedTemplateCategory(TemplateCategory templateCategory) {
        if(templateCategory == null){
            return;
        }
        this.selectedTemplateCategory = templateCategory;
        if (this.selectedTemplateCategory.isDownloaded()) {
            updateGridViewData();
            hideDownloadTemplateCategoryContainer();
        } else {
            showDownloadTemplateCategoryContainer();
        }
        tvHeaderDisplayName.setText(this.selectedTemplateCategory.getDisplayName());
    }

    /**
     * Finds the download panel's views and starts the download chain from its button. The panel
     * starts hidden until a category without local data is selected.
     */
    private void initializeDownloadTemplateCategoryContainer() {
        llDownloadTemplateCategory = (FrameLayout) findViewById(R.id.llDownloadTemplateCategory);
        llClipartInfo = llDownloadTemplateCategory.findViewById(R.id.llClipartInfo);
        llBackgroundFrameInfo = llDownloadTemplateCategory.findViewById(R.id.llBackgroundFrameInfo);
        llTaggedImagesInfo = llDownloadTemplateCategory.findViewById(R.id.llTaggedImagesInfo);
        llTemplateInfo = llDownloadTemplateCategory.findViewById(R.id.llTemplateInfo);

        imgBackgroundCategoryThumbnail = (ImageView) llDownloadTemplateCategory.findViewById(R.id.imgBackgroundCategoryThumbnail);

        llDownloadArchiveFileButton = llDownloadTemplateCategory.findViewById(R.id.llDownloadArchiveFileButton);
        llDownloadArchiveFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadTemplateCategoryAndDependenciesAndExtract();
            }
        });

        hideDownloadTemplateCategoryContainer();
    }

    /**
     * Does nothing when no dialog is showing. Clearing the reference and the flag means the next
     * download creates a fresh fragment.
     */
    protected void dismissShowTemplateDownloadProgressFragment() {
        if (showTemplateDownloadProgressFragment == null) {
            return;
        }
        showTemplateDownloadProgressFragment.dismiss();
        showTemplateDownloadProgressFragment = null;
        isDownloadingTemplate = false;
    }

    /**
     * Wraps the caller's listener so onCreateViewComplete is forwarded on the UI thread. The
     * download chain is started from that callback, so the first progress calls happen only after
     * the fragment's view exists.
     */
    protected void showTemplateDownloadProgressFragment(final ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener listener) {
        showTemplateDownloadProgressFragment = ShowTemplateDownloadProgressFragment.newInstance(selectedTemplateCategory, new ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener() {
            @Override
            public void onCreateViewComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCreateViewComplete();
                    }
                });
            }
        });
        showTemplateDownloadProgressFragment.show(getSupportFragmentManager(), "fragment_show_template_download_progress");
        isDownloadingTemplate = true;
    }

    /**
     * Does nothing without a selection or when the category is already downloaded. Otherwise it
     * runs clip arts, background frames, tagged images and the template archive in that order,
     * each started inside the previous success callback. Any error dismisses the dialog, shows a
     * toast with the message and leaves the remaining steps unstarted.
     */
    protected void downloadTemplateCategoryAndDependenciesAndExtract() {

        if (this.selectedTemplateCategory == null) {
            return;
        }

        if (this.selectedTemplateCategory.isDownloaded()) {
            return;
        }

        showTemplateDownloadProgressFragment(new ShowTemplateDownloadProgressFragment.ShowTemplateDownloadProgressFragmentListener() {
            @Override
            public void onCreateViewComplete() {
                showTemplateDownloadProgressFragment.setAsDownloadingClipArt();
                downloadClipArtCategoryArchiveFromServerAndExtractIfRequired(new ClipArtCategory.DownloadAndExtractArchiveListener() {
                    @Override
                    public void onDownloadAndExtractArchiveProgress(int percentageProgress) {
                        showTemplateDownloadProgressFragment.setClipArtDownloadingProgress(percentageProgress);
                    }

                    @Override
                    public void onDownloadAndExtractArchiveSuccess() {
                        showTemplateDownloadProgressFragment.setClipArtDownloadingAsComplete();
                        showTemplateDownloadProgressFragment.setAsDownloadingBackgroundFrame();
                        downloadBackgroundFrameCategoryArchiveFromServerAndExtractIfRequired(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                            @Override
                            public void onDownloadAndExtractArchiveProgress(int percentageProgress) {
                                showTemplateDownloadProgressFragment.setBackgroundFrameDownloadingProgress(percentageProgress);
                            }

                            @Override
                            public void onDownloadAndExtractArchiveSuccess() {
                                showTemplateDownloadProgressFragment.setBackgroundFrameDownloadingAsComplete();

                                showTemplateDownloadProgressFragment.setAsDownloadingTaggedImage();
                                // The tagged-image step reuses BackgroundFrameCategory's listener
                                // type for its callbacks.
                                downloadTaggedImagesFromServerAndExtractIfRequired(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
                                    @Override
                                    public void onDownloadAndExtractArchiveProgress(int percentageProgress) {
                                        showTemplateDownloadProgressFragment.setTaggedImageDownloadingProgress(percentageProgress);
                                    }

                                    @Override
                                    public void onDownloadAndExtractArchiveSuccess() {
                                        showTemplateDownloadProgressFragment.setTaggedImageDownloadingAsComplete();

                                        showTemplateDownloadProgressFragment.setAsDownloadingTemplate();
                                        downloadTemplateCategoryArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
                                            @Override
                                            public void onDownloadAndExtractArchiveProgress(int percentageProgress) {
                                                showTemplateDownloadProgressFragment.setTemplateDownloadingProgress(percentageProgress);
                                            }

                                            @Override
                                            public void onDownloadAndExtractArchiveSuccess() {

                                                // Updates the cached drawer row only if it was ever
                                                // rendered. Re-selecting the same category then
                                                // re-runs setSelectedTemplateCategory, which fills
                                                // the grid if the category now reports itself
                                                // downloaded.
                                                templateCategoriesAdapter.setItemAsDownloaded(selectedTemplateCategory);
                                                setSelectedTemplateCategory(selectedTemplateCategory);
                                                showTemplateDownloadProgressFragment.setTemplateDownloadingAsComplete();

                                                dismissShowTemplateDownloadProgressFragment();

                                            }

                                            @Override
                                            public void onDownloadAndExtractArchiveError(String errorMsg) {

                                                dismissShowTemplateDownloadProgressFragment();
                                                //Show alert saying download failed
                                                FbbUtils.showShortToast(getApplicationContext(), "Failed to download archive : " + errorMsg);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDownloadAndExtractArchiveError(String errorMsg) {

                                        dismissShowTemplateDownloadProgressFragment();
                                        //Show alert saying download failed
                                        FbbUtils.showShortToast(getApplicationContext(), "Failed to download archive : " + errorMsg);
                                    }
                                });

                            }

                            @Override
                            public void onDownloadAndExtractArchiveError(String errorMsg) {

                                dismissShowTemplateDownloadProgressFragment();
                                //Show alert saying download failed
                                FbbUtils.showShortToast(getApplicationContext(), "Failed to download archive : " + errorMsg);
                            }
                        });
                    }

                    @Override
                    public void onDownloadAndExtractArchiveError(String errorMsg) {

                        dismissShowTemplateDownloadProgressFragment();
                        //Show alert saying download failed
                        FbbUtils.showShortToast(getApplicationContext(), "Failed to download archive : " + errorMsg);
                    }
                });
            }
        });

    }

    /**
     * If the frames are already on disk, success is reported synchronously and the chain moves on
     * without any network use. Otherwise the frames are loaded from disk before the listener is
     * told of success, so later code sees them.
     */
    private void downloadBackgroundFrameCategoryArchiveFromServerAndExtractIfRequired(final BackgroundFrameCategory.DownloadAndExtractArchiveListener listener) {

        final BackgroundFrameCategory backgroundFrameCategory = this.selectedTemplateCategory.getBackgroundFrameCategory();
        if (backgroundFrameCategory.isDownloaded()) {
            listener.onDownloadAndExtractArchiveSuccess();
            return;
        }

        downloadFileAsyncTask = backgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int percentageProgress) {
                listener.onDownloadAndExtractArchiveProgress(percentageProgress);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                backgroundFrameCategory.loadBackgroundFramesFromDisk();
                listener.onDownloadAndExtractArchiveSuccess();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorMessage) {
                log("onDownloadFailed : " + errorMessage);
                listener.onDownloadAndExtractArchiveError(errorMessage);
            }
        });
    }

    /**
     * Same pattern as the background-frame step: immediate success when already downloaded, and
     * the clip arts are loaded from disk before the listener is notified.
     */
    private void downloadClipArtCategoryArchiveFromServerAndExtractIfRequired(final ClipArtCategory.DownloadAndExtractArchiveListener listener) {

        final ClipArtCategory clipArtCategory = this.selectedTemplateCategory.getClipArtCategory();
        if (clipArtCategory.isDownloaded()) {
            listener.onDownloadAndExtractArchiveSuccess();
            return;
        }

        downloadFileAsyncTask = clipArtCategory.downloadArchiveFromServerAndExtract(new ClipArtCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int percentageProgress) {
                listener.onDownloadAndExtractArchiveProgress(percentageProgress);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                clipArtCategory.loadClipArtsFromDisk();
                listener.onDownloadAndExtractArchiveSuccess();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorMessage) {
                log("onDownloadFailed : " + errorMessage);
                listener.onDownloadAndExtractArchiveError(errorMessage);
            }
        });
    }

    /**
     * Has no isDownloaded check of its own; downloadTemplateCategoryAndDependenciesAndExtract
     * returns early for downloaded categories. Templates are loaded from disk before success is
     * reported, so the following setSelectedTemplateCategory can fill the grid.
     */
    private void downloadTemplateCategoryArchiveFromServerAndExtract(final TemplateCategory.DownloadAndExtractArchiveListener listener) {

        downloadFileAsyncTask = this.selectedTemplateCategory.downloadArchiveFromServerAndExtract(new TemplateCategory.DownloadAndExtractArchiveListener() {
            @Override
            public void onDownloadAndExtractArchiveProgress(int percentageProgress) {
                listener.onDownloadAndExtractArchiveProgress(percentageProgress);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                selectedTemplateCategory.loadTemplatesFromDisk();
                listener.onDownloadAndExtractArchiveSuccess();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorMessage) {
                listener.onDownloadAndExtractArchiveError(errorMessage);
            }
        });
    }

    /**
     * Fetches the category's tagged images one by one on the parallel executor. A null result from
     * doInBackground means success, and any other string is an error message.
     */
    private void downloadTaggedImagesFromServerAndExtractIfRequired(final BackgroundFrameCategory.DownloadAndExtractArchiveListener listener) {

        new AsyncTaskV2<String, Integer, String>() {

            @Override
            protected Executor getPreferredExecutor() {
                return EXECUTORS.PARALLEL;
            }

            @Override
            protected String doInBackground(String... strings) {

                try {
                    ArrayList<TaggedImage> taggedImagesToDownload = selectedTemplateCategory.getTaggedImages();
                    int completedFiles = 0;
                    // An image whose file already exists is skipped but still counts toward
                    // progress. Progress is the truncated percentage of images handled so far;
                    // with three images the values are 33, 66 and 100. An empty list publishes no
                    // progress and succeeds.
                    for (TaggedImage aTI : taggedImagesToDownload) {
                        //Download file
                        File taggedImageFile = aTI.getOriginalImageFile();

                        if (taggedImageFile.exists()) {
                            log("Skipping " + aTI.getUniqueId());
                            completedFiles++;
                            publishProgress((int) ((completedFiles * 1.0f / taggedImagesToDownload.size()) * 100));
                        } else {
                            log("Downloading " + aTI.getUniqueId());
                            aTI.getOriginalImageSync(getApplicationContext());
                            completedFiles++;
                            publishProgress((int) ((completedFiles * 1.0f / taggedImagesToDownload.size()) * 100));
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return e.toString();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                listener.onDownloadAndExtractArchiveProgress(progress[0]);
            }


            @Override
            protected void onPostExecute(final String result) {

                if (result == null) {
                    listener.onDownloadAndExtractArchiveSuccess();
                } else {
                    listener.onDownloadAndExtractArchiveError(result);
                }
            }

            @Override
            public void cancelAsyncTask(boolean mayInterruptIfRunning) {

            }
        }.executeOnPreferredExecutor();

    }

    private void hideDownloadTemplateCategoryContainer() {
        llDownloadTemplateCategory.setVisibility(View.GONE);
    }

    /**
     * Fills the panel's four rows (clip arts, frames, tagged images, templates) and then shows it.
     * Clip-art and frame rows show "Already Downloaded" or their archive size.
     */
    private void showDownloadTemplateCategoryContainer() {

        ((TextView) llClipartInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(selectedTemplateCategory.getClipArtCategory().getNumberOfItems() + " ClipArts ");
        if (selectedTemplateCategory.getClipArtCategory().isDownloaded()) {
            ((TextView) llClipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
        } else {
            ((TextView) llClipartInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedTemplateCategory.getClipArtCategory().getSizeOfArchiveFileInBytes()));
        }
        ((TextView) llBackgroundFrameInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(selectedTemplateCategory.getBackgroundFrameCategory().getNumberOfItems() + " Frames ");
        if (selectedTemplateCategory.getBackgroundFrameCategory().isDownloaded()) {
            ((TextView) llBackgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
        } else {
            ((TextView) llBackgroundFrameInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedTemplateCategory.getBackgroundFrameCategory().getSizeOfArchiveFileInBytes()));
        }

        ArrayList<TaggedImage> taggedImages = selectedTemplateCategory.getTaggedImages();
        ((TextView) llTaggedImagesInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(taggedImages.size() + " Images ");
        // Sums the sizes of only the tagged images not yet downloaded. For example, one downloaded
        // 100 KB image plus undownloaded 200 KB and 50 KB images shows 250 KB. A total of 0,
        // including the case where every pending image reports size 0, shows "Already Downloaded".
        long sizeToDownloadInBytes = 0;
        int countToDownload = 0;
        for (TaggedImage aTaggedImage : taggedImages) {
            if(!aTaggedImage.isDownloaded()){
                countToDownload++;
                sizeToDownloadInBytes += aTaggedImage.getFileSizeInBytes();
            }
        }
        log("to Download tagged : " + countToDownload + ", " + sizeToDownloadInBytes);
        if (sizeToDownloadInBytes == 0) {
            ((TextView) llTaggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText("Already Downloaded");
        } else {
            ((TextView) llTaggedImagesInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(sizeToDownloadInBytes));
        }

        ((TextView) llTemplateInfo.findViewById(R.id.tvNumberOfItemsInArchiveFile)).setText(selectedTemplateCategory.getNumberOfItems() + " Templates ");
        ((TextView) llTemplateInfo.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedTemplateCategory.getSizeOfArchiveFileInBytes()));
        // The thumbnail is decoded synchronously on the UI thread when its file exists; otherwise
        // the error drawable is shown.
        if (selectedTemplateCategory.getThumbnailImageFile().exists()) {
            imgBackgroundCategoryThumbnail.setImageBitmap(selectedTemplateCategory.getThumbnailSync(this));
        } else {
            imgBackgroundCategoryThumbnail.setImageResource(R.drawable.ic_error);
        }

        llDownloadTemplateCategory.setVisibility(View.VISIBLE);
    }

    /**
     * Refills the shared list in place, because the adapter holds this exact list reference.
     */
    private void updateGridViewData() {

        templatesToShowInGridView.clear();
        templatesToShowInGridView.addAll(selectedTemplateCategory.getTemplates());
        templatesAdapter.notifyDataSetChanged();

    }

    /**
     * Tapping a grid item opens the preview for that template. Exceptions from that path are
     * logged instead of crashing the activity.
     */
    private void initializeTemplatesGridView() {
        templatesToShowInGridView = new ArrayList<Template>();

        gvTemplates = (GridView) findViewById(R.id.gvTemplates);
        gvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    setSelectedTemplate(templatesAdapter.getItem(position));

                } catch (Exception e) {
                    log("Error in goig to setSelectedTemplate : " + e);
                    e.printStackTrace();
                }

            }
        });

        templatesAdapter = new TemplatesAdapter(this, templatesToShowInGridView);
        gvTemplates.setAdapter(templatesAdapter);

    }

    protected void initializeVariables() {
        tvHeaderDisplayName = (TextView) findViewById(R.id.tvHeaderDisplayName);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        imgRefreshButton = findViewById(R.id.imgRefreshButton);
        // A manual refresh always passes true, unlike the startup load, which forces a fetch only
        // until the static flag is set.
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDataFromServerAndShow(true);
            }
        });

        flCategoryItemsContainer = (FrameLayout) findViewById(R.id.flCategoryItemsContainer);
        flNavigationDrawer = (FrameLayout) findViewById(R.id.flNavigationDrawer);

        llConfirmImageContainer = findViewById(R.id.llConfirmImageContainer);
        // The preview overlay starts hidden and is shown only by showOnItemSelectedWindow.
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    /**
     * Sets up the drawer listener. While the drawer slides, the content moves by 100 dp times the
     * slide offset; half open (0.5) moves it 50 dp, converted to pixels.
     */
    protected void initializeViews() {
        final int navigationDrawerElementWidth = FbbUtils.convertDpToPixels(SelectTemplateActivity.this, 100);
        dlMain = (DrawerLayout) findViewById(R.id.dlMain);
        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                float moveFactor = navigationDrawerElementWidth * slideOffset;
                flCategoryItemsContainer.setTranslationX(moveFactor);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // With the drawer open, the search box takes the header's place; closing swaps
                // them back.
                etSearchTerm.setVisibility(View.VISIBLE);
                tvHeaderDisplayName.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Resets the content offset and hides the soft keyboard that the search box may
                // have opened. A failure while hiding the keyboard is ignored.
                flCategoryItemsContainer.setTranslationX(0);

                etSearchTerm.setVisibility(View.GONE);
                tvHeaderDisplayName.setVisibility(View.VISIBLE);
                //Hide keyboard
                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    protected void initializeButtons() {
        imgBackButton = findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to onBackPressed so the on-screen button follows the same order:
                // drawer, then preview, then cancel.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Need to call clean-up
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize(), because every findViewById in the setup
        // depends on it.
        setContentView(R.layout.activity_select_template);
        initialize();
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("On Pause Called : " + selectedTemplate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedTemplate);
    }

    /**
     * Adds no state of its own, so after re-creation initialize() starts again from the launching
     * Intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Records the tapped template and opens the preview overlay for it.
     */
    private void setSelectedTemplate(Template selectedTemplateCategory) { //Show Preview for this template
        this.selectedTemplate = selectedTemplateCategory;
        showOnItemSelectedWindow();
    }

    /**
     * The overlay's listeners are wired only on the first call. Each call loads the chosen
     * template's thumbnail file into the zoomable view.
     */
    public void showOnItemSelectedWindow() {
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        setUpLocalZoomableImageView(this.selectedTemplate.getThumbnailFile());
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Reached only from the confirm button, while both a category and a template are selected. It
     * returns both values under the public extra keys with RESULT_OK.
     */
    public void returnSelectedItemToCaller() {
        Intent returnIntent = new Intent();

        returnIntent.putExtra(SELECTED_TEMPLATE_CATEGORY_ID, selectedTemplateCategory.getId());
        returnIntent.putExtra(SELECTED_TEMPLATE_FILENAME, selectedTemplate.getFilename());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Back closes things in layers: an open drawer first, then an open preview, and only otherwise
     * finishes with RESULT_CANCELED.
     */
    public void onBackPressed() {
        //If drawer is Open, close it
        if (dlMain.isDrawerOpen(flNavigationDrawer)) {
            dlMain.closeDrawers();
            return;
        }

        if (this.selectedTemplate != null) {
            hideOnItemSelectedWindow();
            return;
        }


        setResult(RESULT_CANCELED);
        finish();
    }

    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);

        this.localPreviewPanel = findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) this.localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        // An ACTION_UP that reaches the overlay closes the preview. Returning false leaves the
        // event unconsumed, so the view's own handling still runs.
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
            public void onClick(View view) {
                returnSelectedItemToCaller();
            }
        });

    }

    /**
     * Clearing selectedTemplate makes pending thumbnail callbacks ignore their result, and it lets
     * the next back press move on to cancel.
     */
    public void hideOnItemSelectedWindow() {
        this.selectedTemplate = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    /**
     * Clears the previous bitmap first so the last template's image is not shown while the new one
     * loads. The attacher is created once and update() is called after each bitmap change so its
     * zoom state matches the new image.
     */
    private void setUpLocalZoomableImageView(File filePathToFileToPreview) {
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap loadedFileIconBitmap) {
                // The load is asynchronous: if the preview was closed or the activity is finishing
                // by the time it completes, the result is dropped.
                if (selectedTemplate == null) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(loadedFileIconBitmap);
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }

            @Override
            public void onFileIconLoadingError() {
                if (selectedTemplate == null) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                // On a failed load the view stays blank; update() still resyncs the attacher with
                // the cleared image.
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
        };
        (new FileIconLoader(this, filePathToFileToPreview, onFileIconLoaderListener, true, FileIconLoader.THUMBNAIL_SIZE.GOOD)).executeOnPreferredExecutor();
    }

    /**
     * An id of 0 or less adds no extras, so the activity opens in drawer mode and loads from the
     * server. A positive id selects that category and records whether its download should start
     * automatically.
     */
    protected static Intent getIntentToStart(Context context, long templateCategoryId, boolean startDownloadingAutomatically){
        Intent returnIntent = new Intent(context, SelectTemplateActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if(templateCategoryId > 0){
            returnIntent.putExtra("TEMPLATE_CATEGORY_ID",templateCategoryId);
            returnIntent.putExtra(START_DOWNLOADING_AUTOMATICALLY,startDownloadingAutomatically);
        }
        return returnIntent;
    }

    /**
     * Same as the id variant, but keyed on a non-null category and using its getId().
     */
    protected static Intent getIntentToStart(Context context, TemplateCategory templateCategory, boolean startDownloadingAutomatically){
        Intent returnIntent = new Intent(context, SelectTemplateActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if(templateCategory != null){
            returnIntent.putExtra("TEMPLATE_CATEGORY_ID",templateCategory.getId());
            returnIntent.putExtra(START_DOWNLOADING_AUTOMATICALLY,startDownloadingAutomatically);
        }
        return returnIntent;
    }

    /**
     * Caches one inflated row per display name and returns that row whatever convertView holds.
     * This keeps the highlight and download state set by setSelectedItemIndex and
     * setItemAsDownloaded. Categories with equal display names map to the same cached row.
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
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TemplateCategory getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; selection code works with positions and category objects
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final TemplateCategory templateCategory = getItem(position);
            final View viewToReturn;
            if (!viewsCache.containsKey(templateCategory.getDisplayName())) {
                View toReturn = layoutInflater.inflate(R.layout.item_ll_template_category, parent, false);
                ((TextView) toReturn.findViewById(R.id.tvDisplayName)).setText(templateCategory.getDisplayName());
                ((TextView) toReturn.findViewById(R.id.tvNumberOfItems)).setText(templateCategory.getNumberOfItems() + " Items");

                if (templateCategory.isDownloaded()) {
                    toReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
                } else {
                    toReturn.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
                    ((TextView) toReturn.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(templateCategory.getSizeOfArchiveFilePlusDependenciesInBytes()));
                }

                viewsCache.put(templateCategory.getDisplayName(), toReturn);
                viewToReturn = toReturn;
                // The thumbnail loads asynchronously and is written into the cached row when it
                // arrives; a failed load leaves the icon unset.
                templateCategory.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap loadedFileIconBitmap) {
                        ((ImageView) viewToReturn.findViewById(R.id.imgIcon)).setImageBitmap(loadedFileIconBitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
            } else {
                viewToReturn = viewsCache.get(templateCategory.getDisplayName());
            }
            return viewToReturn;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Hides the "not yet downloaded" badge on the cached row, if that row has been rendered.
         */
        public void setItemAsDownloaded(TemplateCategory selectedTemplateCategory) {
            if (viewsCache.containsKey(selectedTemplateCategory.getDisplayName())) {
                View viewToUpdate = viewsCache.get(selectedTemplateCategory.getDisplayName());
                viewToUpdate.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }

        /**
         * Clears the previous row's highlight, if that row is cached, and highlights the current
         * one. It expects the current category's row to be cached, which holds for a row the user
         * has just tapped.
         */
        public void setSelectedItemIndex(TemplateCategory currentTemplateCategory, TemplateCategory previouslySelectedTemplateCategory) {

            if (previouslySelectedTemplateCategory != null) {
                View previouslySelectedItemView = viewsCache.get(previouslySelectedTemplateCategory.getDisplayName());
                if (previouslySelectedItemView != null) {
                    previouslySelectedItemView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            View selectedItemView = viewsCache.get(currentTemplateCategory.getDisplayName());
            selectedItemView.setBackgroundColor(this.context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
        }
    }

    /**
     * Grid adapter over the shared template list. It looks up rows by the thumbnail file's
     * absolute path; when no row is found it inflates a new one and loads the thumbnail into it
     * asynchronously.
     */
    static class TemplatesAdapter extends ArrayAdapter<Template> {

        Context context;
        LayoutInflater layoutInflater;
        HashMap<String, View> viewsCache;

        ArrayList<Template> items;

        public TemplatesAdapter(Context context, ArrayList<Template> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Template getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every grid item reports id 0; the click handler works with the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Template template = getItem(position);

            final View viewToReturn;

            File f = template.getThumbnailFile();
            if (!viewsCache.containsKey(f.getAbsolutePath())) {
                View toReturn = layoutInflater.inflate(R.layout.item_ll_template, parent, false);
                viewToReturn = toReturn;
                template.getThumbnailAsync(context, FileIconLoader.THUMBNAIL_SIZE.DEFAULT, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap loadedFileIconBitmap) {
                        ((ImageView) viewToReturn.findViewById(R.id.imageView)).setImageBitmap(loadedFileIconBitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {
                    }
                });
            } else {
                viewToReturn = viewsCache.get(f.getAbsolutePath());
            }

            return viewToReturn;
        }
    }

}
