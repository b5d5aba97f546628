/*
 * Shows a full-screen dialog for picking one clip art image. A navigation drawer lists clip art
 * categories, and typing in a search box filters that list. The main area shows either a grid of
 * the selected category's clip arts or, for a category whose archive is not on disk yet, a panel
 * offering to download and extract it. initialize() wires the views in a fixed order, opens the
 * drawer, picks a starting category and asks ClipArtsManager to refresh the category data. Tapping
 * a grid item opens a zoomable preview, where confirming reports the category and clip art to the
 * listener and back cancels. selectedClipArt is non-null exactly while that preview is open.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.alvolor.boilerplate.media.FileIconLoader.OnFileIconLoaderListener;
import com.alvolor.boilerplate.media.FileIconLoader.THUMBNAIL_SIZE;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ClipArtsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArt;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ClipArtCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SelectClipArtFragment extends FbbDialogFragment {
	/**
	 * Key passed to FileIconLoader.destroyCacheForTag in onDestroy.
	 */
	public static final String	IMAGE_CACHE_TAG						= "SelectClipArtActivity_IMAGE_CACHE_TAG";

	ClipArtCategoriesAdapter	clipArtCategoriesAdapter;
	/**
	 * The category adapter holds this list by reference, so filtering clears and refills it in
	 * place and then calls notifyDataSetChanged; replacing the list object would leave the adapter
	 * on the old one.
	 */
	ArrayList<ClipArtCategory>	trimmedClipArtCategories;
	/**
	 * Unfiltered source list for the drawer search; reassigned after a server refresh and
	 * re-filtered into trimmedClipArtCategories.
	 */
	ArrayList<ClipArtCategory>	allClipArtCategories;
	/**
	 * Category whose clip arts or download panel are currently shown; also passed as the old
	 * selection when a new row is highlighted.
	 */
	ClipArtCategory				selectedClipArtCategory;

	FrameLayout					llDownloadClipArtCategory;
	TextView					tvNumberOfItemsInArchiveFile;
	TextView					tvSizeOfArchiveFile;
	ImageView					imgBackgroundCategoryThumbnail;
	View						llDownloadArchiveFileButton;

	/**
	 * Created anew for each download and dismissed by the success and error callbacks.
	 */
	ProgressDialog				downloadFileProgressDialog				= null;
	FbbApi.DownloadFileAsyncTask				downloadFileAsyncTask	= null;

	ListView					lvClipArtCategories;
	DrawerLayout				dlMain;
	FrameLayout					flCategoryItemsContainer;
	FrameLayout					flNavigationDrawer;
	EditText					etSearchTerm;

	TextView					tvHeaderDisplayName;
	ProgressBar					pbLoading;
	View						imgRefreshButton;

	GridView					gvClipArts;
	/**
	 * Backing list of clipArtsAdapter, refilled in place by updateGridViewData.
	 */
	ArrayList<ClipArt>			clipArtsToShowInGridView;
	ClipArtsAdapter				clipArtsAdapter;

	/**
	 * Guards initializeConfirmImageDialog so its listeners and view lookups run only on the first
	 * preview.
	 */
	boolean						isConfirmImageDialogInitialized			= false;
	View						btnConfirm;
	View						llConfirmImageContainer;
	/**
	 * Non-null while the confirm preview is visible; handleBackPressed and the preview's load
	 * callbacks test it for that.
	 */
	ClipArt						selectedClipArt;
	View						localPreviewPanel;
	ImageView					imgLocalZoomablePreviewCustomIcon;
	PhotoViewAttacher			imgLocalZoomablePreviewCustomIconPhotoViewAttacher;
	/**
	 * Set by newInstance; receives either onClipArtSelected on confirm or onClipArtCancelled on
	 * back.
	 */
	SelectClipArtFragmentListener	parentListener;

	ClipArtCategory defaultSelectedClipArtCategory;

	/**
	 * A null defaultSelectedClipArtCategory makes initialize start on the first category in the
	 * list.
	 */
	public static SelectClipArtFragment newInstance(ClipArtCategory defaultSelectedClipArtCategory, SelectClipArtFragmentListener listener) {
		SelectClipArtFragment f = new SelectClipArtFragment();
		f.parentListener = listener;
		f.defaultSelectedClipArtCategory = defaultSelectedClipArtCategory;
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Anonymous Dialog subclass so the hardware back key goes through the same
		// handleBackPressed logic as the on-screen back button.
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				handleBackPressed();
			}
		};
		
		// The no-title feature is requested on the window before any content is attached, the
		// stage at which requestFeature takes effect.
		dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	    // safety check
	    Dialog dialog = getDialog();
	    if (dialog != null) {
	        // Resizes the window to full screen in onStart, once super.onStart has run; the null
	        // check covers the case where no dialog is attached.
	        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflateRootView must run first, because every initialize step looks views up through
		// rootView.
		inflateRootView(inflater, container);
		
		initialize();
		
		return rootView;
	}

	@Override
	protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.fragment_select_clip_art, container, false);
		return rootView;
	}

	@Override
	protected void initialize() {
		// Order matters: initializeVariables finds flNavigationDrawer, flCategoryItemsContainer
		// and tvHeaderDisplayName, which the later steps use. The adapters must exist before a
		// category is selected below.
		initializeVariables();
		initializeViews();
		initializeButtons();
		initializeClipArtCategoriesListView();
		initializeClipArtsGridView();
		initializeDownloadClipArtCategoryContainer();
		
		// Starts with the category drawer open.
		dlMain.openDrawer(Gravity.LEFT);
		
		if(defaultSelectedClipArtCategory != null){
			ArrayList<ClipArtCategory> allClipArtCategories = ClipArtsManager.getInstance(getActivity().getApplicationContext()).getClipArtCategories();
			// Looked up in the manager's full list; at this point trimmedClipArtCategories is
			// still an unfiltered copy of it, so the same index is valid for
			// clipArtCategoriesAdapter.getItem.
			int defaultClipArtCategoryIndexInAllCategories = allClipArtCategories.indexOf(defaultSelectedClipArtCategory);
			
			log("defaultSelectedClipArtCategory index : " + defaultClipArtCategoryIndexInAllCategories + " , " + clipArtsToShowInGridView.size());
			
			if(defaultClipArtCategoryIndexInAllCategories != -1){
				ClipArtCategory category = clipArtCategoriesAdapter.getItem(defaultClipArtCategoryIndexInAllCategories);
				setSelectedClipArtCategory(category);
				// The archive download for the preselected category is posted to run 300 ms later
				// on this thread instead of starting inline.
				// startDownloadingSelectedClipArtCategoryArchive returns at once if the category
				// is already on disk.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						startDownloadingSelectedClipArtCategoryArchive();
					}
				}, 300);
				

				// Shows the category name in the header instead of the search box.
				etSearchTerm.setVisibility(View.GONE);
				tvHeaderDisplayName.setVisibility(View.VISIBLE);
			}
			else{
				// Falls back to the first category when the default is not in the list. getItem(0)
				// requires at least one category.
				ClipArtCategory category = clipArtCategoriesAdapter.getItem(0);
				setSelectedClipArtCategory(category);
			}
		}
		else{
			ClipArtCategory category = clipArtCategoriesAdapter.getItem(0);
			setSelectedClipArtCategory(category);
		}
		// Passes true only while ClipArtsManager.isDataLoadedFromServerOnce is false; the refresh
		// button always passes true.
		loadDataFromServerAndShow(!ClipArtsManager.isDataLoadedFromServerOnce);
	}

	private void initializeClipArtCategoriesListView() {
		
		
		etSearchTerm = (EditText) rootView.findViewById(R.id.etSearchTerm);
		etSearchTerm.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters on every keystroke, with the full current text.
				doSearchListView(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		allClipArtCategories = ClipArtsManager.getInstance(getActivity().getApplicationContext()).getClipArtCategories();
		trimmedClipArtCategories = new ArrayList<ClipArtCategory>();
		
		trimmedClipArtCategories.addAll(allClipArtCategories);
		
		// The list is looked up inside the drawer container, so flNavigationDrawer must already be
		// set by initializeVariables.
		lvClipArtCategories = (ListView) flNavigationDrawer.findViewById(R.id.lvClipArtCategories);
		lvClipArtCategories.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Highlights the row before setSelectedClipArtCategory overwrites
				// selectedClipArtCategory, so the previous category can still be passed in and its
				// row background restored.
				clipArtCategoriesAdapter.setSelectedItemIndex(clipArtCategoriesAdapter.getItem(position), selectedClipArtCategory);
				setSelectedClipArtCategory( clipArtCategoriesAdapter.getItem(position));
				dlMain.closeDrawers();
			}
		});
		clipArtCategoriesAdapter = new ClipArtCategoriesAdapter(getActivity(), trimmedClipArtCategories);
		lvClipArtCategories.setAdapter(clipArtCategoriesAdapter);
	}
	
	private void doSearchListView(String searchTerm) {
		
		// Empty or null text restores the full list rather than matching nothing.
		if(TextUtils.isEmpty(searchTerm)){
			trimmedClipArtCategories.clear();
			trimmedClipArtCategories.addAll(allClipArtCategories);
			clipArtCategoriesAdapter.notifyDataSetChanged();
			return;
		}
		
		// Case-insensitive substring match against the display name. For example, "ani" keeps a
		// category named "Animals" and drops "Faces".
		searchTerm = searchTerm.toString().toLowerCase();
		
		trimmedClipArtCategories.clear();
		
		for(ClipArtCategory category : allClipArtCategories){
			if(category.getDisplayName().toLowerCase().contains(searchTerm)){
				trimmedClipArtCategories.add(category);
			}
		}
		
		clipArtCategoriesAdapter.notifyDataSetChanged();
	}
	private void setSelectedClipArtCategory(ClipArtCategory clipArtCategory) {
		selectedClipArtCategory = clipArtCategory;
		// Downloaded categories refresh the grid and hide the download panel; others show the
		// panel with archive size and item count. The grid keeps its previous contents in that
		// case.
		if(selectedClipArtCategory.isDownloaded()){
			updateGridViewData();
			hideDownloadClipArtCategoryContainer();
		}
		else{
			showDownloadClipArtCategoryContainer();
		}
		tvHeaderDisplayName.setText(selectedClipArtCategory.getDisplayName());
	}

	protected void loadDataFromServerAndShow(boolean isHandleCachedData) {
		
		pbLoading.setVisibility(View.VISIBLE);
		imgRefreshButton.setVisibility(View.GONE);
		
		ClipArtsManager clipArtsManager = ClipArtsManager.getInstance(getActivity().getApplicationContext());
		// Captured only for the success log line, to compare with the refreshed count.
		final int oldSize = clipArtsManager.getClipArtCategories().size();
		// The progress bar replaces the refresh button until either callback fires; both callbacks
		// swap them back.
		clipArtsManager.getLatestClipArtDataFromServerIfRequired(isHandleCachedData, new ClipArtsManager.GetAllClipArtsDataListener() {
			@Override
			public void onGetAllClipArtsDataSuccessful(ArrayList<ClipArtCategory> categories) {
				pbLoading.setVisibility(View.GONE);
				imgRefreshButton.setVisibility(View.VISIBLE);
				log("onGetAllClipArtsDataSuccessful (" + oldSize + ") : " + categories + " : " + categories.size());
				// Re-reads the manager's list and reapplies the current search text, so the drawer
				// shows refreshed data without clearing the user's filter.
				allClipArtCategories = clipArtsManager.getClipArtCategories();
				doSearchListView(etSearchTerm.getText().toString());
			}

			@Override
			public void onGetAllClipArtsDataError(String error) {
				log("onGetAllClipArtsDataError : " + error);
				imgRefreshButton.setVisibility(View.VISIBLE);
				pbLoading.setVisibility(View.GONE);
			}
		});
	}

	private void initializeDownloadClipArtCategoryContainer() {
		llDownloadClipArtCategory = (FrameLayout) rootView.findViewById(R.id.llDownloadClipArtCategory);
		tvNumberOfItemsInArchiveFile = (TextView) llDownloadClipArtCategory.findViewById(R.id.tvNumberOfItemsInArchiveFile);
		tvSizeOfArchiveFile = (TextView) llDownloadClipArtCategory.findViewById(R.id.tvSizeOfArchiveFile);
		imgBackgroundCategoryThumbnail = (ImageView) llDownloadClipArtCategory.findViewById(R.id.imgBackgroundCategoryThumbnail);
		llDownloadArchiveFileButton = llDownloadClipArtCategory.findViewById(R.id.llDownloadArchiveFileButton);
		
		
		
		llDownloadArchiveFileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownloadingSelectedClipArtCategoryArchive();
			}
		});
		// Starts hidden; setSelectedClipArtCategory decides later whether it is shown.
		hideDownloadClipArtCategoryContainer();
	}

	private void startDownloadingSelectedClipArtCategoryArchive() {
		
		// Guards against repeated taps and the delayed auto-start when the archive is already
		// present.
		if(selectedClipArtCategory.isDownloaded()){
			log("clipart is already download : " + selectedClipArtCategory);
			return;
		}

		// Creates the category's working folder, including parents, before the archive is fetched
		// into it.
		selectedClipArtCategory.getWorkingFolder().mkdirs();
		
		downloadFileProgressDialog = new ProgressDialog(getActivity());
		downloadFileProgressDialog.setTitle("Downloading...");
		downloadFileProgressDialog.setMessage("Downloading " + selectedClipArtCategory.getDisplayName());
		downloadFileProgressDialog.setIndeterminate(false);
		// A non-cancelable horizontal bar from 0 to 100 blocks the dialog until the success or
		// error callback dismisses it; it starts at 1.
		downloadFileProgressDialog.setCancelable(false);
		downloadFileProgressDialog.setProgress(1);
		downloadFileProgressDialog.setMax(100);
		downloadFileProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Uses a low-size thumbnail as the progress icon when the category thumbnail file exists,
		// otherwise a generic down-arrow drawable.
		if(selectedClipArtCategory.getThumbnailImageFile().exists()){
			downloadFileProgressDialog.setIcon(new BitmapDrawable(getResources(), FileIconLoader.getBitmapIcon(getActivity(), selectedClipArtCategory.getThumbnailImageFile(), true, THUMBNAIL_SIZE.LOW)));
		}
		else{
			downloadFileProgressDialog.setIcon(R.drawable.ic_arrow_down_simple_black);
		}
		
		downloadFileProgressDialog.show();
		
		
		downloadFileAsyncTask = selectedClipArtCategory.downloadArchiveFromServerAndExtract( new ClipArtCategory.DownloadAndExtractArchiveListener() {
			
			@Override
			public void onDownloadAndExtractArchiveSuccess() {
				// Each callback returns early once the activity is finished, so no view or dialog
				// is touched after that. In that case the progress dialog is also left
				// undismissed.
				if(isActivityFinished()){
					return;
				}
				// Loads the extracted clip arts from disk and marks the drawer row downloaded,
				// then reselects the category. The reselect refreshes the grid and download panel
				// according to isDownloaded.
				selectedClipArtCategory.loadClipArtsFromDisk();
				
				clipArtCategoriesAdapter.setItemAsDownloaded(selectedClipArtCategory);
				setSelectedClipArtCategory(selectedClipArtCategory);
				
				downloadFileProgressDialog.dismiss();
			}
			
			@Override
			public void onDownloadAndExtractArchiveProgress(int progressValue) {
				if(isActivityFinished()){
					return;
				}
				downloadFileProgressDialog.setProgress(progressValue);
			}
			
			@Override
			public void onDownloadAndExtractArchiveError(String error) {
				if(isActivityFinished()){
					return;
				}
				log("onDownloadFailed : " + error);
				downloadFileProgressDialog.dismiss();
			}
		});
	}

	private void hideDownloadClipArtCategoryContainer() {
		llDownloadClipArtCategory.setVisibility(View.GONE);
	}
	
	private void showDownloadClipArtCategoryContainer() {
		// Fills the panel from the currently selected category, so selectedClipArtCategory must be
		// set first.
		tvSizeOfArchiveFile.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(selectedClipArtCategory.getSizeOfArchiveFileInBytes()));
		tvNumberOfItemsInArchiveFile.setText(selectedClipArtCategory.getNumberOfItems() +  " Items ");
		if(selectedClipArtCategory.getThumbnailImageFile().exists()){
			// Loads the thumbnail synchronously on the calling thread; a missing thumbnail file
			// shows an error drawable instead.
			imgBackgroundCategoryThumbnail.setImageBitmap(selectedClipArtCategory.getThumbnailSync(getActivity()));
		}
		else{
			imgBackgroundCategoryThumbnail.setImageResource(R.drawable.ic_error);
		}
		
		llDownloadClipArtCategory.setVisibility(View.VISIBLE);
	}

	private void updateGridViewData() {
		clipArtsToShowInGridView.clear();
		// Copies the category's clip arts into the adapter's backing list; the grid shows whatever
		// was copied at this moment.
		clipArtsToShowInGridView.addAll(selectedClipArtCategory.getClipArts());
		clipArtsAdapter.notifyDataSetChanged();
	}

	private void initializeClipArtsGridView() {
		clipArtsToShowInGridView = new ArrayList<ClipArt>();
		gvClipArts = (GridView) rootView.findViewById(R.id.gvClipArts);
		gvClipArts.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's getItem reads the same list the grid displays, so the position
				// maps to the tapped clip art.
				setSelectedClipArt(clipArtsAdapter.getItem(position));
			}
		});
		clipArtsAdapter = new ClipArtsAdapter(getActivity(), clipArtsToShowInGridView);
		gvClipArts.setAdapter(clipArtsAdapter);
	}
	
	@Override
	protected void initializeVariables() {
		tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
		pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		
		imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
		imgRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Manual refresh always passes true.
				loadDataFromServerAndShow(true);
			}
		});
		flCategoryItemsContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
		flNavigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);
		
		
		
		llConfirmImageContainer	= rootView.findViewById(R.id.llConfirmImageContainer);
		// The confirm preview starts hidden; showOnItemSelectedWindow makes it visible.
		llConfirmImageContainer.setVisibility(View.GONE);
	}
	
	protected void initializeViews() {
		// Computed once and captured by the listener. For example, with 100 dp equal to 300 px and
		// slideOffset 0.5, onDrawerSlide shifts the content by 150 px.
		final int navigationDrawerElementWidth = FbbUtils.convertDpToPixels(getActivity(), 100);
		
		dlMain = (DrawerLayout) rootView.findViewById(R.id.dlMain);
        dlMain.setDrawerListener(new DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				
			}
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// shift the content along with the opening drawer
				float offsetDelta = slideOffset * navigationDrawerElementWidth;
				flCategoryItemsContainer.setTranslationX(offsetDelta);
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				// While the drawer is open the header shows the search box; when it closes, the
				// category name returns.
				etSearchTerm.setVisibility(View.VISIBLE);
				tvHeaderDisplayName.setVisibility(View.GONE);
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				// Resets any leftover slide offset so the content sits flush when the drawer is
				// fully closed.
				flCategoryItemsContainer.setTranslationX(0);
				
				etSearchTerm.setVisibility(View.GONE);
				tvHeaderDisplayName.setVisibility(View.VISIBLE);
				
				try{
					// Hides the keyboard that the search box may have opened. Any exception, such
					// as getActivity() returning null, is printed and ignored.
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etSearchTerm.getWindowToken(), 0);	
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	private View imgBackButton;
	@Override
	protected void initializeButtons() {
		imgBackButton = rootView.findViewById(R.id.imgBackButton);
		imgBackButton.setClickable(true);
		imgBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPressed();
			}
		});
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Releases the PhotoViewAttacher and drops the reference, then destroys the icon cache
		// under IMAGE_CACHE_TAG.
		if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null){
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher.cleanup();
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher = null;
		}
		
		FileIconLoader.destroyCacheForTag(IMAGE_CACHE_TAG);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		log("On Pause Called : " + selectedClipArt);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		log("On Resume Called : " + selectedClipArt);
	}

	private void setSelectedClipArt(ClipArt selectedClipArt) {
		this.selectedClipArt = selectedClipArt;
		// Setting the field first matters, because showOnItemSelectedWindow loads the preview from
		// selectedClipArt.
		showOnItemSelectedWindow();
	}
	
	public void showOnItemSelectedWindow(){
		// Lazily wires the preview's views and listeners on first use only.
		if(!this.isConfirmImageDialogInitialized){
			this.initializeConfirmImageDialog();
			this.isConfirmImageDialogInitialized = true;
		}
		setUpLocalZoomableImageView(selectedClipArt.getFile());
		llConfirmImageContainer.setVisibility(View.VISIBLE);
	}
	
	public void returnSelectedItemToCaller() {
		log("returnSelectedItemToCaller : " + selectedClipArtCategory + " , " + selectedClipArt);
		// Reports the current category and clip art, then closes the dialog.
		parentListener.onClipArtSelected(selectedClipArtCategory, selectedClipArt);
		this.dismiss();
	}
	
	public static interface SelectClipArtFragmentListener {
		void onClipArtSelected(ClipArtCategory selectedClipArtCategoryClipArt, ClipArt clipArt);
		void onClipArtCancelled();
	}
	
	public void handleBackPressed(){
		// Back is handled in three levels: an open drawer closes first, then an open preview is
		// hidden, and only then is the pick cancelled and the dialog dismissed.
		if(dlMain.isDrawerOpen(flNavigationDrawer)){
			dlMain.closeDrawers();
		}
		else{
			if(selectedClipArt != null){
				hideOnItemSelectedWindow();
			}
			else{
				parentListener.onClipArtCancelled();
				this.dismiss();
			}
		}
	}
	
	private void initializeConfirmImageDialog() {
		btnConfirm = llConfirmImageContainer.findViewById(R.id.llConfirmImageButton);
		localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
		imgLocalZoomablePreviewCustomIcon = (ImageView)localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);
		llConfirmImageContainer.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the dimmed container hides the preview on finger-up. Returning false
				// leaves the event unconsumed, so child views still receive it.
				if(event.getAction() == MotionEvent.ACTION_UP){
					hideOnItemSelectedWindow();
				}
				return false;
			}
		});
		
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelectedItemToCaller();
			}
		});
	}
	
	public void hideOnItemSelectedWindow(){
		// Clearing the field also makes any in-flight preview load callback return without
		// touching the image.
		selectedClipArt = null;
		llConfirmImageContainer.setVisibility(View.GONE);
	}
	
	private void setUpLocalZoomableImageView(File file) {
		// Clears the previous bitmap before the new load, so the last clip art is not shown while
		// loading. One PhotoViewAttacher is created on first use and afterwards only refreshed
		// with update().
		imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
		if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null){
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
		}
		else{
			imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
		}
		
			
		FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
			@Override
			public void onFileIconLoadingComplete(Bitmap bitmap) {
				// The load is asynchronous; if the preview was closed (selectedClipArt null) or
				// the activity finished meanwhile, the result is dropped.
				if(selectedClipArt==null){
					return;
				}
				
				if(isActivityFinished()){
					return;
				}
				imgLocalZoomablePreviewCustomIcon.setImageBitmap(bitmap);
				imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
			}

			@Override
			public void onFileIconLoadingError() {
				if(selectedClipArt==null){
					return;
				}
				
				if(isActivityFinished()){
					return;
				}
				imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
			}
		};

		// Loads a GOOD-size bitmap of the clip art file through the loader's preferred executor;
		// the callbacks above apply it.
		FileIconLoader iconLoader = new FileIconLoader(getActivity(), file, onFileIconLoaderListener, true, THUMBNAIL_SIZE.GOOD);
		iconLoader.executeOnPreferredExecutor();
	}
	
	/**
	 * Caches one row view per category instead of recycling convertView, so a row keeps its state
	 * between scrolls. That state includes its thumbnail, download badge and selection background.
	 */
	static class ClipArtCategoriesAdapter extends ArrayAdapter<ClipArtCategory>{
		
		Context				context;
		LayoutInflater		layoutInflater;
		HashMap<String, View>	viewsCache;
		ArrayList<ClipArtCategory>	items;

		/**
		 * Passes 0 as the layout resource; every view is built in getView, and count and item come
		 * from the shared items list.
		 */
		public ClipArtCategoriesAdapter(Context context, ArrayList<ClipArtCategory> items){
			super(context, 0);
			this.context = context;
			this.items = items;
			this.layoutInflater = LayoutInflater.from(context);
			this.viewsCache = new HashMap<String, View>();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public ClipArtCategory getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClipArtCategory clipArtCategory = getItem(position);
			View view;
			// Rows are keyed by display name, so categories sharing a name share one cached view.
			if(!viewsCache.containsKey(clipArtCategory.getDisplayName())){
				view = layoutInflater.inflate(R.layout.item_ll_clip_art_category, parent, false);
				((TextView)view.findViewById(R.id.tvDisplayName)).setText(clipArtCategory.getDisplayName());
				((TextView)view.findViewById(R.id.tvNumberOfItems)).setText(clipArtCategory.getNumberOfItems() + " Items");

				// The not-yet-downloaded badge and archive size are set only when the row is first
				// built; setItemAsDownloaded hides the badge later.
				if(clipArtCategory.isDownloaded()){
					view.findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
				}
				else{
					view.findViewById(R.id.llNotYetDownloaded).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.tvSizeOfArchiveFile)).setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(clipArtCategory.getSizeOfArchiveFileInBytes()));

				}
				viewsCache.put(clipArtCategory.getDisplayName(), view);
				final View viewToReturn = view;
				// Thumbnail arrives asynchronously into the captured row view; on error the icon
				// is left unchanged.
				clipArtCategory.getThumbnailAsync(context, new OnFileIconLoaderListener() {
					@Override
					public void onFileIconLoadingComplete(Bitmap bitmap) {
						((ImageView)viewToReturn.findViewById(R.id.imgIcon)).setImageBitmap(bitmap);
					}

					@Override
					public void onFileIconLoadingError() {
					}
				});
			}
			else{
				view = viewsCache.get(clipArtCategory.getDisplayName());
			}
			return view;
		}

		public void setItemAsDownloaded(ClipArtCategory clipArtCategory) {
			// Only touches rows that were already built; a category without a cached row is
			// ignored.
			if(viewsCache.containsKey(clipArtCategory.getDisplayName())){
				viewsCache.get(clipArtCategory.getDisplayName()).findViewById(R.id.llNotYetDownloaded).setVisibility(View.GONE);
			}
		}

		public void setSelectedItemIndex(ClipArtCategory clipArtCategory, ClipArtCategory oldClipArtCategory) {
			// Restores the selector background on the previous row, if any, then paints the new
			// row with the selected overlay colour.
			if(oldClipArtCategory != null && viewsCache.containsKey(oldClipArtCategory.getDisplayName())){
				viewsCache.get(oldClipArtCategory.getDisplayName()).setBackgroundResource(R.drawable.bg_card_material_selector);
			}
			viewsCache.get(clipArtCategory.getDisplayName()).setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
		}
	}
	
	/**
	 * Grid adapter for the clip arts of one category, reading the shared clipArtsToShowInGridView
	 * list.
	 */
	static class ClipArtsAdapter extends ArrayAdapter<ClipArt>{
		
		Context				context;
		LayoutInflater		layoutInflater;
		HashMap<String, View>	viewsCache;
		ArrayList<ClipArt>	items;

		public ClipArtsAdapter(Context context, ArrayList<ClipArt> items){
			super(context, 0);
			this.context = context;
			this.items = items;
			this.layoutInflater = LayoutInflater.from(context);
			this.viewsCache = new HashMap<String, View>();
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public ClipArt getItem(int position) {
			return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row loads its thumbnail asynchronously at DEFAULT size into the image view of
			// the inflated item layout.
			ClipArt clipArt = getItem(position);
			final File file = clipArt.getFile();
			View view;
			if(!viewsCache.containsKey(file.getAbsolutePath())){
				view = layoutInflater.inflate(R.layout.item_ll_clip_art, parent, false);
				
				final View viewToReturn = view;
				clipArt.getThumbnailAsync(context, THUMBNAIL_SIZE.DEFAULT, new OnFileIconLoaderListener() {
					@Override
					public void onFileIconLoadingComplete(Bitmap bitmap) {
						((ImageView)viewToReturn.findViewById(R.id.imageView)).setImageBitmap(bitmap);
					}

					@Override
					public void onFileIconLoadingError() {
					}
				});
			}
			else{
				view = viewsCache.get(file.getAbsolutePath());
			}
			return view;
		}
	}
}
