/*
 * Runs a full-screen dialog in which the user picks a background frame. Categories from
 * BackgroundFramesManager fill a drawer list that a search box filters. A downloaded category
 * shows its frames in a grid. Any other category shows a download panel, and its archive is
 * downloaded and extracted behind a progress dialog. Tapping a frame opens a zoomable preview
 * overlay whose confirm button hands the category and frame to the listener. The selected category
 * and frame fields are the shared state, and handleBackPressed reads them to back out one layer at
 * a time.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.BackgroundFramesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrame;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.BackgroundFrameCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectBackgroundFrameFragment extends FbbDialogFragment {

    /**
     * Receives the outcome: the chosen category and frame on confirm, or a cancel notice when back
     * leaves the dialog. Only newInstance sets it, and both returnSelectedItemToCaller and
     * handleBackPressed call it without a null check.
     */
    SelectBackgroundFrameFragmentListener parentListener;

    View btnConfirm;
    FrameLayout flCategoryItemsContainer;
    FrameLayout flNavigationDrawer;
    View imgRefreshButton;
    ProgressBar pbLoading;
    private View imgBackButton;
    EditText etSearchTerm;
    TextView tvHeaderDisplayName;

    ListView lvBackgroundFrameCategories;
    BackgroundFrameCategoriesAdapter backgroundFrameCategoriesAdapter;
    /**
     * The full category list from the manager; the search filter reads from it, and each
     * successful server load replaces it.
     */
    ArrayList<BackgroundFrameCategory> allBackgroundFrameCategories;
    /**
     * This is the same list object the categories adapter was built with, so the filter must clear
     * and refill it in place and then notify. Assigning a new list here would leave the ListView
     * on the old one.
     */
    ArrayList<BackgroundFrameCategory> trimmedBackgroundFrameCategories;

    /**
     * The backing list of the frames adapter; updateGridViewData refills it in place for the same
     * reason.
     */
    ArrayList<BackgroundFrame> backgroundFramesToShowInGridView;
    GridView gvBackgroundFrames;
    BackgroundFramesAdapter backgroundFramesAdapter;

    FrameLayout llDownloadBackgroundFrameCategory;
    TextView tvNumberOfItemsInArchiveFile;
    TextView tvSizeOfArchiveFile;
    ImageView imgBackgroundCategoryThumbnail;
    View llDownloadArchiveFileButton;
    ProgressDialog downloadFileProgressDialog = null;
    FbbApi.DownloadFileAsyncTask downloadFileAsyncTask = null;

    DrawerLayout dlMain;

    /**
     * The category whose frames or download panel is on screen. initialize sets it before any user
     * input, and the download callbacks read it.
     */
    BackgroundFrameCategory selectedBackgroundFrameCategory;
    /**
     * Set when a grid cell is tapped and cleared when the overlay hides, so handleBackPressed and
     * the preview loader callbacks use it to tell whether the overlay is up.
     */
    BackgroundFrame selectedBackgroundFrame;

    View llConfirmImageContainer;
    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
    /**
     * Guards initializeConfirmImageDialog so the overlay's views are found and its listeners
     * attached on the first selection only.
     */
    boolean isConfirmImageDialogInitialized = false;


    public SelectBackgroundFrameFragment() {
    }

    public static SelectBackgroundFrameFragment newInstance(SelectBackgroundFrameFragmentListener parentListener) {
        SelectBackgroundFrameFragment newDialogFragment = new SelectBackgroundFrameFragment();
        // The listener lives only in this field, not in the fragment arguments.
        newDialogFragment.parentListener = parentListener;
        return newDialogFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed routes the hardware back key through handleBackPressed, so the
        // key first closes the drawer or the preview overlay instead of dismissing the dialog at
        // once.
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPressed();
            }
        };
        // requestFeature has to run before the window gets content, so it runs here while the
        // dialog is created, before onCreateView supplies the layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Runs on every start, so the window is stretched to fill the screen each time the
            // fragment becomes visible.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_background_frame, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Order matters here. initializeVariables finds the loading views, the header and the
        // drawer containers that later steps use. The category list and adapter must exist before
        // the first category is selected, and the download panel must be found before
        // setSelectedBackgroundFrameCategory can show or hide it.
        initializeVariables();
        initializeViews();
        initializeButtons();
        initializeBackgroundFrameCategoriesListView();
        initializeBackgroundFramesGridView();
        initializeDownloadBackgroundFrameCategoryContainer();
        // The drawer starts open, so the category list is the first thing shown.
        dlMain.openDrawer(Gravity.LEFT);
        // Selects position 0 of the filtered list, which holds every category from the manager at
        // this point, so the header and the content area are filled before any tap.
        setSelectedBackgroundFrameCategory(backgroundFrameCategoriesAdapter.getItem(0));
        // While the manager's static flag is false this passes true and forces a server load; once
        // the flag is true it passes false and leaves the choice to
        // getLatestBackgroundFrameDataFromServerIfRequired.
        loadDataFromServerAndShow(!BackgroundFramesManager.isDataLoadedFromServerOnce);
    }


    protected void loadDataFromServerAndShow(boolean isToLoadAlways) {

        // The spinner replaces the refresh button until the manager calls back. Both the success
        // and error paths put the button back, so the user can retry.
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);

        final BackgroundFramesManager backgroundFramesManager = BackgroundFramesManager.getInstance(getActivity().getApplicationContext());
        // Captured only for the success log line.
        final int oldSize = backgroundFramesManager.getBackgroundFrameCategories().size();
        backgroundFramesManager.getLatestBackgroundFrameDataFromServerIfRequired(isToLoadAlways, new BackgroundFramesManager.GetAllBackgroundFramesDataListener() {

            @Override
            public void onGetAllBackgroundFramesDataSuccessful(ArrayList<BackgroundFrameCategory> backgroundFrameCategories) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
                log("onGetAllBackgroundFramesDataSuccessful (" + oldSize + ") : " + backgroundFrameCategories + " : " + backgroundFrameCategories.size());
                // Takes the manager's current list rather than the callback argument, then reruns
                // the filter with the current search text so an active search survives the
                // refresh. For example, with "love" typed, only categories whose names contain
                // "love" come back.
                allBackgroundFrameCategories = backgroundFramesManager.getBackgroundFrameCategories();
                doSearchListView(etSearchTerm.getText().toString());
            }

            @Override
            public void onGetAllBackgroundFramesDataError(String message) {
                // On error both lists are left as they were; only the loading indicators are
                // reset.
                log("onGetAllBackgroundFramesDataError : " + message);
                imgRefreshButton.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
            }

        });

    }

    private void initializeBackgroundFrameCategoriesListView() {
        etSearchTerm = (EditText) rootView.findViewById(R.id.etSearchTerm);
        // Filters on every keystroke; TextWatcher requires the other two callbacks, and they do
        // nothing here.
        etSearchTerm.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                doSearchListView(cs.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        // Copies the manager's list into the filtered list, so all categories show until something
        // is typed.
        allBackgroundFrameCategories = BackgroundFramesManager.getInstance(getActivity().getApplicationContext()).getBackgroundFrameCategories();
        trimmedBackgroundFrameCategories = new ArrayList<BackgroundFrameCategory>();
        trimmedBackgroundFrameCategories.addAll(allBackgroundFrameCategories);

        lvBackgroundFrameCategories = (ListView) flNavigationDrawer.findViewById(R.id.lvBackgroundFrameCategories);
        lvBackgroundFrameCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> baseAdapter, View view, int position, long l) {
                // Highlights the tapped row and restores the old row's background before
                // selectedBackgroundFrameCategory is overwritten on the next line. Swapping these
                // two calls would pass the new category as the previous one.
                backgroundFrameCategoriesAdapter.setSelectedItemIndex(backgroundFrameCategoriesAdapter.getItem(position),
                        selectedBackgroundFrameCategory);
                setSelectedBackgroundFrameCategory(backgroundFrameCategoriesAdapter.getItem(position));
                // Closing fires onDrawerClosed, which swaps the search box back for the header and
                // hides the keyboard.
                dlMain.closeDrawers();
            }

        });
        // The click listener above reads this field only when a row is tapped, by which time it is
        // set.
        backgroundFrameCategoriesAdapter = new BackgroundFrameCategoriesAdapter(getActivity(), trimmedBackgroundFrameCategories);
        lvBackgroundFrameCategories.setAdapter(backgroundFrameCategoriesAdapter);
    }

    /**
     * Case-insensitive substring match on the display name. For example, the query "Love" becomes
     * "love", keeps "Lovely Frames" and "My LOVE", and drops "Birthday". An empty query restores
     * the full list, so clearing the box undoes the filter.
     */
    private void doSearchListView(String query) {
        if (TextUtils.isEmpty(query)) {
            trimmedBackgroundFrameCategories.clear();
            trimmedBackgroundFrameCategories.addAll(allBackgroundFrameCategories);
            backgroundFrameCategoriesAdapter.notifyDataSetChanged();
            return;
        }
        // The query and each name below are both lower-cased, which makes the match ignore case.
        query = query.toString().toLowerCase();

        trimmedBackgroundFrameCategories.clear();

        for (BackgroundFrameCategory category : allBackgroundFrameCategories) {
            if (category.getDisplayName().toLowerCase().contains(query)) {
                trimmedBackgroundFrameCategories.add(category);
            }
        }
        backgroundFrameCategoriesAdapter.notifyDataSetChanged();
    }

    /**
     * A downloaded category refills the grid and hides the download panel; any other shows the
     * panel with its archive details. The header follows the selection either way. The download
     * success callback calls this again to switch the view over.
     */
    private void setSelectedBackgroundFrameCategory(BackgroundFrameCategory category) {
        selectedBackgroundFrameCategory = category;
        if (selectedBackgroundFrameCategory.isDownloaded()) {
            updateGridViewData();
            hideDownloadBackgroundFrameCategoryContainer();
        } else {
            showDownloadBackgroundFrameCategoryContainer();
        }
        tvHeaderDisplayName.setText(selectedBackgroundFrameCategory.getDisplayName());
    }

    private void initializeDownloadBackgroundFrameCategoryContainer() {
        // These views are looked up once. The panel starts hidden, and only
        // setSelectedBackgroundFrameCategory shows it.
        llDownloadBackgroundFrameCategory = (FrameLayout) rootView.findViewById(R.id.llDownloadBackgroundFrameCategory);
        tvNumberOfItemsInArchiveFile = (TextView) llDownloadBackgroundFrameCategory.findViewById(R.id.tvNumberOfItemsInArchiveFile);
        tvSizeOfArchiveFile = (TextView) llDownloadBackgroundFrameCategory.findViewById(R.id.tvSizeOfArchiveFile);

        imgBackgroundCategoryThumbnail = (ImageView) llDownloadBackgroundFrameCategory.findViewById(R.id.imgBackgroundCategoryThumbnail);

        llDownloadArchiveFileButton = llDownloadBackgroundFrameCategory.findViewById(R.id.llDownloadArchiveFileButton);
        llDownloadArchiveFileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startDownloadingSelectedBackgroundFrameCategoryArchive();
            }
        });

        hideDownloadBackgroundFrameCategoryContainer();
    }

    private void startDownloadingSelectedBackgroundFrameCategoryArchive() {

        // Returns early when the button is tapped for a category that is already on disk.
        if (selectedBackgroundFrameCategory.isDownloaded()) {
            log("bg frame is already download : " + selectedBackgroundFrameCategory);
            return;
        }

        // Creates the category's working folder and any missing parents before the download
        // starts; mkdirs returns false, without throwing, when the folder already exists.
        selectedBackgroundFrameCategory.getWorkingFolder().mkdirs();

        downloadFileProgressDialog = new ProgressDialog(getActivity());
        downloadFileProgressDialog.setTitle("Downloading...");
        downloadFileProgressDialog.setMessage("Downloading " + selectedBackgroundFrameCategory.getDisplayName());
        downloadFileProgressDialog.setIndeterminate(false);
        // Not cancelable, so the user stays on this dialog until the success or error callback
        // dismisses it.
        downloadFileProgressDialog.setCancelable(false);
        // Progress runs against a maximum of 100, and the listener's progress value is set on it
        // as is.
        downloadFileProgressDialog.setProgress(1);
        downloadFileProgressDialog.setMax(100);
        downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Uses a low-size thumbnail of the category as the dialog icon when its file exists,
        // otherwise a down-arrow drawable.
        if (selectedBackgroundFrameCategory.getThumbnailImageFile().exists()) {
            downloadFileProgressDialog.setIcon(new BitmapDrawable(getResources(), FileIconLoader.getBitmapIcon(getActivity(), selectedBackgroundFrameCategory.getThumbnailImageFile(), true, FileIconLoader.THUMBNAIL_SIZE.LOW)));
        } else {

            downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
        }
        downloadFileProgressDialog.show();
        downloadFileAsyncTask = selectedBackgroundFrameCategory.downloadArchiveFromServerAndExtract(new BackgroundFrameCategory.DownloadAndExtractArchiveListener() {

            @Override
            public void onDownloadAndExtractArchiveProgress(int progress) {
                // Each callback first checks isActivityFinished and returns without touching any
                // view if the host is finishing.
                if (isActivityFinished()) {
                    return;
                }
                downloadFileProgressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadAndExtractArchiveSuccess() {
                if (isActivityFinished()) {
                    return;
                }
                // We have to load the background frames here
                selectedBackgroundFrameCategory.loadBackgroundFramesFromDisk();
                // setItemAsDownloaded only changes a row already built. Re-selecting the same
                // category then takes the downloaded branch, which refills the grid and hides the
                // download panel.
                backgroundFrameCategoriesAdapter.setItemAsDownloaded(selectedBackgroundFrameCategory);
                setSelectedBackgroundFrameCategory(selectedBackgroundFrameCategory);
                downloadFileProgressDialog.dismiss();
            }

            @Override
            public void onDownloadAndExtractArchiveError(String errorMessage) {
                if (isActivityFinished()) {
                    return;
                }
                log("onDownloadFailed : " + errorMessage);
                // Nothing else changes on failure; the download panel stays visible, so the button
                // can be tapped again.
                downloadFileProgressDialog.dismiss();
            }
        });

    }

    private void hideDownloadBackgroundFrameCategoryContainer() {
        llDownloadBackgroundFrameCategory.setVisibility(View.GONE);
    }

    private void showDownloadBackgroundFrameCategoryContainer() {
        // Fills the panel from the category's metadata. The thumbnail is read synchronously, and
        // an error icon stands in when its file does not exist.
        tvSizeOfArchiveFile.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedBackgroundFrameCategory.getSizeOfArchiveFileInBytes()));
        tvNumberOfItemsInArchiveFile.setText(selectedBackgroundFrameCategory.getNumberOfItems() + " Items ");

        if (selectedBackgroundFrameCategory.getThumbnailImageFile().exists()) {
            imgBackgroundCategoryThumbnail.setImageBitmap(selectedBackgroundFrameCategory.getThumbnailSync(getActivity()));
        } else {
            imgBackgroundCategoryThumbnail.setImageResource(R.drawable.ic_error);
        }
        llDownloadBackgroundFrameCategory.setVisibility(View.VISIBLE);
    }

    private void updateGridViewData() {
        // Replaces the grid contents in place with the selected category's frames.
        backgroundFramesToShowInGridView.clear();
        backgroundFramesToShowInGridView.addAll(selectedBackgroundFrameCategory.getBackgroundFrames());
        backgroundFramesAdapter.notifyDataSetChanged();
    }

    private void initializeBackgroundFramesGridView() {

        backgroundFramesToShowInGridView = new ArrayList<BackgroundFrame>();
        gvBackgroundFrames = (GridView) rootView.findViewById(R.id.gvBackgroundFrames);
        gvBackgroundFrames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> baseAdapter, View view, int i, long l) {
                // Tapping a cell opens the confirm overlay for that frame.
                setSelectedBackgroundFrame(backgroundFramesAdapter.getItem(i));
            }
        });
        backgroundFramesAdapter = new BackgroundFramesAdapter(getActivity(), backgroundFramesToShowInGridView);
        gvBackgroundFrames.setAdapter(backgroundFramesAdapter);
    }


    @Override
    protected void initializeVariables() {
        // Finds the header, loading and container views that later initialization steps and
        // callbacks use.
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The refresh button always forces a server load, whatever the manager's flag
                // says.
                loadDataFromServerAndShow(true);
            }
        });
        flCategoryItemsContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
        flNavigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);
        llConfirmImageContainer = rootView.findViewById(R.id.llConfirmImageContainer);
        // The confirm overlay starts hidden; showOnItemSelectedWindow is what shows it.
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    protected void initializeViews() {

        // 100 dp in pixels: how far the content slides when the drawer is fully open.
        final int navigationDrawerElementWidth = FbbUtils.convertDpToPixels(getActivity(), 100);
        dlMain = (DrawerLayout) rootView
                .findViewById(R.id.dlMain);

        dlMain.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int arg0) {
            }

            @Override
            public void onDrawerSlide(View arg0, float offset) {
                // The offset runs from 0 (closed) to 1 (open), so the content follows the drawer.
                // For example, if 100 dp comes to 200 px, a half-open drawer gives 0.5 * 200 = 100
                // px of shift.
                float toPush = navigationDrawerElementWidth * offset;
                flCategoryItemsContainer.setTranslationX(toPush);
            }

            @Override
            public void onDrawerOpened(View arg0) {
                // While the drawer is open, the search box takes the header's place.
                etSearchTerm.setVisibility(View.VISIBLE);
                tvHeaderDisplayName.setVisibility(View.GONE);
            }

            @Override
            public void onDrawerClosed(View arg0) {
                // Sets the content's shift back to zero once the drawer is fully closed.
                flCategoryItemsContainer.setTranslationX(0);
                etSearchTerm.setVisibility(View.GONE);
                tvHeaderDisplayName.setVisibility(View.VISIBLE);
                // Hides any keyboard the search box raised. Any exception is caught and printed,
                // so closing the drawer does not throw.
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initializeButtons() {

        // The header's back arrow behaves like the hardware back key.
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroy libraries here.
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            // The attacher is created only on the first preview, so it can still be null here; it
            // is released and its reference dropped.
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume only log the current frame.
        log("On Pause Called : " + selectedBackgroundFrame);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedBackgroundFrame);
    }

    private void setSelectedBackgroundFrame(BackgroundFrame bg) {
        // The frame is stored before the overlay opens because the preview loader's callbacks
        // return early while this field is null.
        selectedBackgroundFrame = bg;
        showOnItemSelectedWindow();
    }

    public void showOnItemSelectedWindow() {
        // The overlay's views and listeners are set up lazily, on the first frame selection only.
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }
        // Starts loading the frame's file as a good-size image into the zoomable preview.
        setUpLocalZoomableImageView(selectedBackgroundFrame.getFile());
        llConfirmImageContainer.setVisibility(View.VISIBLE);
    }

    public void returnSelectedItemToCaller() {
        // Reached from the confirm button, so selectedBackgroundFrame is the frame in the preview.
        // Both selections go to the listener before the dialog is dismissed.
        log("returnSelectedItemToCaller : " + selectedBackgroundFrameCategory + " , " + selectedBackgroundFrame);
        parentListener.onBackgroundFrameSelected(selectedBackgroundFrameCategory, selectedBackgroundFrame);
        dismiss();
    }

    /**
     * Back steps out one layer at a time. An open drawer closes first, then an open preview
     * overlay, and only when neither is up is the listener told of the cancellation and the dialog
     * dismissed.
     */
    public void handleBackPressed() {
        if (dlMain.isDrawerOpen(flNavigationDrawer)) {
            dlMain.closeDrawers();
            return;
        }
        if (selectedBackgroundFrame != null) {
            hideOnItemSelectedWindow();
            return;
        }
        parentListener.onBackgroundFrameCancelled();
        dismiss();
    }

    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
        // Lifting a finger on a touch the container receives hides the overlay; returning false
        // leaves the event unconsumed.
        llConfirmImageContainer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideOnItemSelectedWindow();
                }
                return false;
            }
        });
        // Confirming hands the current category and frame to the caller and closes the dialog.
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }

    public void hideOnItemSelectedWindow() {
        // Clearing the frame marks the overlay as closed, both for handleBackPressed and for any
        // preview load still running.
        selectedBackgroundFrame = null;
        llConfirmImageContainer.setVisibility(View.GONE);
    }

    private void setUpLocalZoomableImageView(File selectedLocalTouchImage) {
        // Blanks the image first so the previous frame's bitmap is not shown while the new one
        // loads. The attacher is created on first use and refreshed with update() afterwards so it
        // follows the changed drawable.
        imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        FileIconLoader.OnFileIconLoaderListener l = new FileIconLoader.OnFileIconLoaderListener() {

            @Override
            public void onFileIconLoadingComplete(final Bitmap bitmap) {
                // A load that finishes after the overlay was hidden is dropped here.
                if (SelectBackgroundFrameFragment.this.selectedBackgroundFrame == null) {
                    return;
                }
                if (isActivityFinished()) {
                    return;
                }
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }

            @Override
            public void onFileIconLoadingError() {
                if (SelectBackgroundFrameFragment.this.selectedBackgroundFrame == null) {
                    return;
                }
                if (isActivityFinished()) {
                    return;
                }
                // On error the view stays blank, and update keeps the attacher in step with the
                // empty image.
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
        };
        // Runs the load; the result arrives through l.
        new FileIconLoader(getActivity(), selectedLocalTouchImage, l, true, FileIconLoader.THUMBNAIL_SIZE.GOOD).executeOnPreferredExecutor();
    }

    /**
     * Both adapters hold the fragment's list by reference and answer getCount and getItem from it
     * directly, since super gets no list of its own.
     */
    static class BackgroundFramesAdapter extends ArrayAdapter<BackgroundFrame> {
        Context context;
        LayoutInflater layoutInflater;
        HashMap<String, View> viewsCache;
        ArrayList<BackgroundFrame> items;

        public BackgroundFramesAdapter(Context context, ArrayList<BackgroundFrame> categories) {
            super(context, 0);
            this.context = context;
            this.items = categories;
            layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<String, View>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BackgroundFrame getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BackgroundFrame frame = getItem(position);
            final View viewToReturn;
            File file = frame.getFile();
            // When the file's absolute path is not a key in viewsCache, a new cell is inflated,
            // and a default-size thumbnail load sets its ImageView when done. A failed load leaves
            // the cell empty.
            if (!viewsCache.containsKey(file.getAbsolutePath())) {
                View createdView = layoutInflater.inflate(R.layout.item_ll_background_frame, parent, false);
                viewToReturn = createdView;
                frame.getThumbnailAsync(context, FileIconLoader.THUMBNAIL_SIZE.DEFAULT, new FileIconLoader.OnFileIconLoaderListener() {

                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        ((ImageView) viewToReturn.findViewById(R.id.imageView)).setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {
                    }
                });
            } else {
                viewToReturn = viewsCache.get(file.getAbsolutePath());
            }
            return viewToReturn;
        }
    }

    /**
     * Builds one row per display name and keeps it in viewsCache, so later getView calls return
     * that same view. convertView is ignored, and the methods below change the selection highlight
     * and download badge on the cached rows directly.
     */
    static class BackgroundFrameCategoriesAdapter extends ArrayAdapter<BackgroundFrameCategory> {
        Context context;
        LayoutInflater layoutInflater;
        HashMap<String, View> viewsCache;
        ArrayList<BackgroundFrameCategory> items;

        public BackgroundFrameCategoriesAdapter(Context context, ArrayList<BackgroundFrameCategory> categories) {
            super(context, 0);
            this.context = context;
            this.items = categories;
            layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<String, View>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BackgroundFrameCategory getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BackgroundFrameCategory backgroundFrameCategory = getItem(position);
            final View viewToReturn;
            // A name not yet cached gets a new row filled with the name and item count, and for
            // categories not yet downloaded, the archive size badge. A cached row is returned as
            // is, with its texts not refreshed.
            if (!viewsCache.containsKey(backgroundFrameCategory.getDisplayName())) {
                View createdView = layoutInflater.inflate(R.layout.item_ll_background_frame_category, parent, false);
                ((TextView) createdView.findViewById(R.id.tvDisplayName)).setText(backgroundFrameCategory.getDisplayName());
                ((TextView) createdView.findViewById(R.id.tvNumberOfItems)).setText(backgroundFrameCategory.getNumberOfItems() + " Items");
                if (backgroundFrameCategory.isDownloaded()) {
                    createdView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
                } else {
                    createdView.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
                    ((TextView) createdView.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(backgroundFrameCategory.getSizeOfArchiveFileInBytes()));

                }
                // The row is cached before the thumbnail load starts, so the bitmap lands on the
                // view that later calls return.
                viewsCache.put(backgroundFrameCategory.getDisplayName(), createdView);
                viewToReturn = createdView;

                backgroundFrameCategory.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {

                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        ((ImageView) viewToReturn.findViewById(R.id.imgIcon)).setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFileIconLoadingError() {
                    }
                });
            } else {
                viewToReturn = viewsCache.get(backgroundFrameCategory.getDisplayName());
            }

            return viewToReturn;
        }

        public void setItemAsDownloaded(BackgroundFrameCategory selectedBackgroundFrameCategory) {
            // Only a row already built is updated; a row built later reads isDownloaded when it is
            // created.
            if (viewsCache.containsKey(selectedBackgroundFrameCategory.getDisplayName())) {
                viewsCache.get(selectedBackgroundFrameCategory.getDisplayName()).findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
            }
        }

        /**
         * The previous row gets back the card selector drawable, and the new one gets the overlay
         * colour. Both are looked up by display name in viewsCache, so both rows must already have
         * been built by getView.
         */
        public void setSelectedItemIndex(BackgroundFrameCategory newSelection, BackgroundFrameCategory previousSelection) {
            if (previousSelection != null) {
                viewsCache.get(previousSelection.getDisplayName()).setBackgroundResource(R.drawable.bg_card_material_selector);
            }
            viewsCache.get(newSelection.getDisplayName()).setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
        }

    }

    /**
     * Implemented by the host. onBackgroundFrameSelected is called on confirm, and
     * onBackgroundFrameCancelled when back is pressed with neither the drawer nor the overlay
     * open; the dialog is dismissed after either one.
     */
    public interface SelectBackgroundFrameFragmentListener {

        public void onBackgroundFrameSelected(BackgroundFrameCategory backgroundFrameCategory, BackgroundFrame backgroundFrame);

        public void onBackgroundFrameCancelled();
    }

}
