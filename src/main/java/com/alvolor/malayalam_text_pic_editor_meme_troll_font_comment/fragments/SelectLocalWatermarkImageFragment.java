/*
 * Lets the user choose a small PNG from the device's images as a watermark, using two grids: a
 * single row of recently used images and a grid of every qualifying PNG. Choosing from either grid
 * moves that file to the front of the recent list, which is stored as JSON in shared preferences,
 * and passes its absolute path to the listener. Thumbnails in the recent row load as their views
 * are created. The main grid loads thumbnails only for the visible positions, once scrolling has
 * paused for 300 ms, plus one load 500 ms after setup.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectLocalWatermarkImageFragment extends FbbFragment {

	/**
	 * 100 * 1024 = 102400 bytes; an image must be strictly smaller than this to be listed.
	 */
	private static final long MAX_WATERMARK_PNG_IMAGE_SIZE_IN_BYTES = 100 * 1024; // 100 kb

	public static interface SelectLocalWatermarkImageFragmentListener {
		public void onLocalWatermarkImageSelected(String localWatermarkImagePath);
	}

	/**
	 * Set only by newInstance; it is not stored in the arguments.
	 */
	SelectLocalWatermarkImageFragmentListener parentListener;

	public static SelectLocalWatermarkImageFragment newInstance(SelectLocalWatermarkImageFragmentListener listener) {
		SelectLocalWatermarkImageFragment selectLocalWatermakeImageFragment = new SelectLocalWatermarkImageFragment();
		selectLocalWatermakeImageFragment.parentListener = listener;
		return selectLocalWatermakeImageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateRootView(inflater, container);
		initialize();
		return rootView;
	}

	@Override
	protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup container) {
		this.rootView = layoutInflater.inflate(R.layout.fragment_select_watermark_image, container, false);
		return this.rootView;
	}

	@Override
	protected void initialize() {
		initializeVariables();
	}

	@Override
	protected void initializeVariables() {
		initializeRecentlyUsedWatermarkImagesGridView();
		initializeAllWatermarkImagesGridView();
	}

	GridView gvRecentlyUsedWatermarkImages;
	WatermarkImagesAdapter recentlyUsedWatermarkImagesAdapter;
	/**
	 * Shared-preferences key whose value is a JSON array of absolute paths, with the most recent
	 * first.
	 */
	String RECENTLY_USED_WATERMARK_IMAGES = "RECENTLY_USED_WATERMARK_IMAGES_JSON_1";

	private void initializeRecentlyUsedWatermarkImagesGridView() {
		gvRecentlyUsedWatermarkImages = (GridView) rootView.findViewById(R.id.gvRecentlyUsedWatermarkImages);

		ArrayList<File> recentlyUsedWatermarkImages = getRecentlyUsedWatermarkImages();
		// The whole recent section is hidden when no stored path still exists on disk.
		if (recentlyUsedWatermarkImages.size() == 0) {
			rootView.findViewById(R.id.llRecentlyUsedWatermarkImages).setVisibility(View.GONE);
		}

		recentlyUsedWatermarkImagesAdapter = new WatermarkImagesAdapter(getActivity(), recentlyUsedWatermarkImages, true);
		gvRecentlyUsedWatermarkImages.setAdapter(recentlyUsedWatermarkImagesAdapter);
		gvRecentlyUsedWatermarkImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File imageSelectedFile = recentlyUsedWatermarkImagesAdapter.getItem(position);
				addRecentlyUsedWatermarkImage(imageSelectedFile);
				parentListener.onLocalWatermarkImageSelected(imageSelectedFile.getAbsolutePath());
			}
		});

		// One column per item at 90 dp each keeps every recent image in one row; for example, 4
		// items give a width of 360 dp and 4 columns. The cast assumes the grid's parent is a
		// LinearLayout.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gvRecentlyUsedWatermarkImages.getLayoutParams();
		layoutParams.width = FbbUtils.convertDpToPixels(getActivity(), 90) * recentlyUsedWatermarkImagesAdapter.getCount();
		gvRecentlyUsedWatermarkImages.setLayoutParams(layoutParams);
		gvRecentlyUsedWatermarkImages.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 90));
		gvRecentlyUsedWatermarkImages.setNumColumns(recentlyUsedWatermarkImagesAdapter.getCount());
	}

	/**
	 * Reads at most the first 10 stored paths and skips any that no longer exist, so fewer than 10
	 * files can come back. If the JSON is malformed, the files collected so far are returned.
	 */
	public ArrayList<File> getRecentlyUsedWatermarkImages() {
		ArrayList<File> images = new ArrayList<>();
		String jsonValue = FbbUtils.getStringFromSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_IMAGES, null);
		if (TextUtils.isEmpty(jsonValue)) return images;
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(jsonValue);
			int maxItemsToDisplay = 10;
			int count = jsonArray.length();
			count = count > maxItemsToDisplay ? maxItemsToDisplay : count;
			for (int index = 0; index < count; index++) {
				File file = new File(jsonArray.getString(index));
				if (file.exists())
					images.add(file);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return images;
	}


	public void addRecentlyUsedWatermarkImage(File image) {
		// This is the adapter's own list, so the removal below also changes what the recent grid
		// holds.
		ArrayList<File> files = recentlyUsedWatermarkImagesAdapter.getAllItems();
		int indexToDelete = -1;
		if (files != null) {
			for (int index = 0; index < files.size(); index++) {
				if (files.get(index).getAbsolutePath().equalsIgnoreCase(image.getAbsolutePath())) {
					indexToDelete = index;
					break;
				}
			}
		}
		if (indexToDelete != -1) {
			files.remove(indexToDelete);
		}
		// The chosen image goes to index 0 and the rest follow in their old order. For example,
		// [A, B, C] with B chosen becomes [B, A, C], and a file not yet in the list is simply
		// prepended. Paths are compared ignoring case. The saved array is not trimmed; the limit
		// of 10 is applied only when reading.
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray.put(0, image.getAbsolutePath());
			int index = 0;
			for (File file : files) {
				jsonArray.put(++index, file.getAbsolutePath());
			}
			FbbUtils.saveToSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_IMAGES, jsonArray.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	GridView gvWatermarkImages;
	/**
	 * Shared by the scroll listener and the delayed first load, so scroll events can cancel and
	 * reschedule the same runnable.
	 */
	Handler loadThumbnailHandler;
	Runnable loadThumbnailRunnable;

	private void initializeAllWatermarkImagesGridView() {
		gvWatermarkImages = (GridView) rootView.findViewById(R.id.gvWatermarkImages);
		final ArrayList<File> filesToLoad = getPngImageFiles(getActivity());
		final WatermarkImagesAdapter watermarkImagesAdapter = new WatermarkImagesAdapter(getActivity(), filesToLoad, false);
		gvWatermarkImages.setAdapter(watermarkImagesAdapter);
		gvWatermarkImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File imageSelectedFile = watermarkImagesAdapter.getItem(position);
				addRecentlyUsedWatermarkImage(imageSelectedFile);
				parentListener.onLocalWatermarkImageSelected(imageSelectedFile.getAbsolutePath());
			}
		});

		loadThumbnailHandler = new Handler();
		loadThumbnailRunnable = new Runnable() {
			@Override
			public void run() {

				int firstVisibleItem = gvWatermarkImages.getFirstVisiblePosition();
				// An invalid first position counts as 0, and the last position is clamped against
				// the adapter count before the visible range is loaded.
				firstVisibleItem = firstVisibleItem == AbsListView.INVALID_POSITION ? 0 : firstVisibleItem;
				int lastItem = gvWatermarkImages.getLastVisiblePosition();
				lastItem = lastItem > watermarkImagesAdapter.getCount() ? watermarkImagesAdapter.getCount() - 1 : lastItem;
				for (int i = firstVisibleItem; i <= lastItem; i++) {
					watermarkImagesAdapter.loadThumbnailForItem(i);
				}
			}
		};

		final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Every scroll event cancels the pending load and schedules it again, so
				// thumbnails load only once scrolling has stopped for 300 ms.
				loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
				loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
			}
		};

		gvWatermarkImages.setOnScrollListener(onScrollListener);

		// Triggers a first load so the initially visible items get thumbnails without the user
		// scrolling.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onScrollListener.onScroll(gvWatermarkImages, 0, 0, 0);
			}
		}, 500);

	}

	/**
	 * Queries MediaStore for external images, newest first. The filter keeps paths that contain
	 * "png" anywhere, then drops any path containing "screen" (compared in lower case) and any
	 * file not smaller than the size limit.
	 */
	public static ArrayList<File> getPngImageFiles(Context context) {
		final String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
		final String whereClause = MediaStore.Images.Media.DATA + " like " + "'%png%' ";
		Cursor imagecursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				whereClause, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		ArrayList<File> result = new ArrayList<File>(imagecursor.getCount());
		int dataColumnIndex = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		try {
			if (imagecursor.moveToFirst()) {
				do {
					String fileName = imagecursor.getString(dataColumnIndex);
					// Inside a do-while, continue jumps to the moveToNext condition, so the next
					// row is still read.
					if (fileName.toLowerCase().contains("screen")) continue;
					File imageFile = new File(fileName);
					if (imageFile.length() < MAX_WATERMARK_PNG_IMAGE_SIZE_IN_BYTES)
						result.add(imageFile);
				} while (imagecursor.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		imagecursor.close();
		return result;
	}

	static class WatermarkImagesAdapter extends ArrayAdapter<File> {

		Context context;
		ArrayList<File> files;
		LayoutInflater layoutInflater;
		/**
		 * One view per absolute path, built on first display and reused afterwards; the thumbnail
		 * callback writes into the view held here.
		 */
		HashMap<String, View> viewsCache;
		/**
		 * Set to true when a load starts and back to false on error, so a later call can retry a
		 * failed load.
		 */
		HashMap<String, Boolean> isThumbnailLoadedMap;
		boolean autoloadThumbnails;

		public WatermarkImagesAdapter(Context context, ArrayList<File> files, boolean autoloadThumbnails) {
			super(context, 0, files);
			this.context = context;
			this.files = files;
			this.autoloadThumbnails = autoloadThumbnails;
			this.layoutInflater = LayoutInflater.from(context);
			this.viewsCache = new HashMap<>();
			this.isThumbnailLoadedMap = new HashMap<>();
		}

		@Override
		public int getCount() {
			return files.size();
		}

		public ArrayList<File> getAllItems() {
			return files;
		}

		@Override
		public File getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File file = getItem(position);
			View view = null;
			if (!viewsCache.containsKey(file.getAbsolutePath())) {
				view = layoutInflater.inflate(R.layout.item_fl_select_watermark_image, parent, false);
				viewsCache.put(file.getAbsolutePath(), view);
			} else {
				view = viewsCache.get(file.getAbsolutePath());
			}

			// Only the recent row loads as views are made; the main grid relies on the
			// scroll-driven load.
			if (autoloadThumbnails) {
				loadThumbnailForItem(position);
			}

			return view;
		}

		/**
		 * Returns early if a load has already started, or if the item's view has not been built
		 * yet, because the result is written into the cached view. The flag is set before the
		 * loader runs, so repeated calls during a load do not start another one.
		 */
		public void loadThumbnailForItem(int position) {
			final File file = getItem(position);
			if (isThumbnailLoadedMap.containsKey(file.getAbsolutePath()) &&
					isThumbnailLoadedMap.get(file.getAbsolutePath())) {
				FbbUtils.log("image already loaded or loading for " + position + " ,, " + file.getName());
				return;
			}
			if (!viewsCache.containsKey(file.getAbsolutePath())) {
				return;
			}
			isThumbnailLoadedMap.put(file.getAbsolutePath(), true);
			new FileIconLoader(context, file, new FileIconLoader.OnFileIconLoaderListener() {
				@Override
				public void onFileIconLoadingComplete(Bitmap bitmap) {
					((ImageView) viewsCache.get(file.getAbsolutePath()).findViewById(R.id.imageView)).setImageBitmap(bitmap);
				}

				@Override
				public void onFileIconLoadingError() {
					isThumbnailLoadedMap.put(file.getAbsolutePath(), false);
				}
			}, true, FileIconLoader.THUMBNAIL_SIZE.MEDIUM).executeOnPreferredExecutor();
		}
	}

}
