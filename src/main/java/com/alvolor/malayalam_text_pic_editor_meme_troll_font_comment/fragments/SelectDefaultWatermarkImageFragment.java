/*
 * Shows a dialog where the user picks a default watermark image from two grids: a single row of
 * recently used items and a grid of every default item. Creation inflates the layout, gets the
 * watermarks manager, builds both grids from cached data, and then asks the manager for newer
 * items. If the item count changes, the main grid is refreshed. Recently used items are kept in
 * shared preferences as a JSON array of IDs, newest first. The main grid loads thumbnails only for
 * visible cells once scrolling pauses, while the recent row loads them as its cells are built.
 * Picking an item whose original image file exists notifies the listener and dismisses the dialog.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ProgressBar;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.WatermarksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.WatermarkItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectDefaultWatermarkImageFragment extends FbbDialogFragment {

    public interface SelectDefaultWatermarkImageFragmentListener {
        void onDefaultWatermarkImageCancelled();

        void onDefaultWatermarkImageSelected(WatermarkItem imageSelected);
    }

    /**
     * Shared preferences key holding the recently used watermark IDs as a JSON array string, most
     * recent first.
     */
    String RECENTLY_USED_WATERMARK_ITEMS = "RECENTLY_USED_WATERMARK_ITEMS_JSON_3";


    ProgressBar pbLoading;

    GridView gvRecentlyUsedWatermarkItems;
    GridView gvWatermarkItems;

    WatermarksManager watermarksManager;

    ArrayList<WatermarkItem> defaultWatermarkItems;

    WatermarkItemsAdapter watermarkItemsAdapter;
    WatermarkItemsAdapter recentlyUsedWatermarkImagesAdapter;

    SelectDefaultWatermarkImageFragmentListener parentListener;

    /**
     * Debounces thumbnail loading: every scroll event and every server refresh removes the pending
     * runnable and posts it again 300 ms later, so loading runs once the grid has been still for
     * that long.
     */
    Handler loadThumbnailHandler;
    Runnable loadThumbnailRunnable;


    public SelectDefaultWatermarkImageFragment() {
    }

    /**
     * Stores the listener on the instance only; it is not put in the fragment arguments.
     */
    public static SelectDefaultWatermarkImageFragment newInstance(SelectDefaultWatermarkImageFragmentListener parentListener) {
        SelectDefaultWatermarkImageFragment fragment = new SelectDefaultWatermarkImageFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_default_watermark_image, container,
                false);
        return rootView;
    }

    /**
     * Order matters: the manager must exist before either grid reads from it, and the main grid's
     * list, adapter and handler must exist before the server callback uses them.
     */
    protected void initialize() {
        initializeVariables();

        initializeRecentlyUsedWatermarkImagesGridView();
        initializeAllWatermarkImagesGridView();

        loadWatermarkItemsFromServerAndShow();
    }

    protected void initializeVariables() {
        watermarksManager = WatermarksManager.getInstance(getActivity());

        pbLoading = ((ProgressBar) rootView.findViewById(R.id.pbLoading));
    }


    /**
     * Shows the progress bar while the manager checks for newer items; oldSize is taken before the
     * request so the callback can tell whether the manager's list changed in size.
     */
    protected void loadWatermarkItemsFromServerAndShow() {
        pbLoading.setVisibility(View.VISIBLE);


        final int oldSize = watermarksManager.getWatermarkItems(true).size();
        watermarksManager.getLatestWatermarkItemsFromServerIfRequired(false, new WatermarksManager.GetAllWatermarkItemsListener() {
            @Override
            public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> watermarkItems) {
                pbLoading.setVisibility(View.GONE);


                log("onGetAllWatermarkItemsSuccessful (" + oldSize + ") : " + watermarkItems + " : " + watermarkItems.size());


                final int newSize = watermarksManager.getWatermarkItems(true).size();
                // Only a change in count triggers a refresh: 12 items before and 14 after refills
                // the grid, while 12 and 12 leaves it as it is.
                if (newSize == oldSize) {
                    return;
                }


                // Refills the same list object the adapter was built with, so notifyDataSetChanged
                // shows the new contents without a new adapter.
                defaultWatermarkItems.clear();
                defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(true));


                watermarkItemsAdapter.notifyDataSetChanged();
                // New cells need thumbnails, so the debounced visible-range load is scheduled
                // again.
                loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);


            }

            @Override
            public void onGetAllWatermarkItemsError(String serverError) {
                log("onGetAllWatermarkItemsError : " + serverError);

                // Hidden on failure too, leaving the cached items already on screen.
                pbLoading.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Builds the horizontal recent row and hides its whole container when no recent items remain.
     */
    private void initializeRecentlyUsedWatermarkImagesGridView() {

        gvRecentlyUsedWatermarkItems = (GridView) rootView.findViewById(R.id.gvRecentlyUsedWatermarkItems);


        ArrayList<WatermarkItem> recentlyUsedWatermarkItems = getRecentlyUsedWatermarkItems();

        if (recentlyUsedWatermarkItems.size() == 0) {
            rootView.findViewById(R.id.llRecentlyUsedWatermarkImages).setVisibility(View.GONE);
        }


        recentlyUsedWatermarkImagesAdapter = new WatermarkItemsAdapter(getActivity(), recentlyUsedWatermarkItems, true);
        gvRecentlyUsedWatermarkItems.setAdapter(recentlyUsedWatermarkImagesAdapter);
        gvRecentlyUsedWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WatermarkItem watermarkItemClicked = recentlyUsedWatermarkImagesAdapter.getItem(position);

                // Items whose original image file is missing are ignored and the dialog stays
                // open; picks from this row do not reorder the stored history.
                if (!watermarkItemClicked.getOriginalImageFile().exists()) {
                    return;
                }


                parentListener.onDefaultWatermarkImageSelected(watermarkItemClicked);
                dismiss();
            }
        });


        // Updating width
        LinearLayout.LayoutParams gvParams = (LinearLayout.LayoutParams) gvRecentlyUsedWatermarkItems.getLayoutParams();
        // Each cell is 90 dp and the column count equals the item count, so the grid forms one row
        // exactly as wide as its cells; three items give 270 dp and three columns.
        gvParams.width = FbbUtils.convertDpToPixels(getActivity(), 90) * recentlyUsedWatermarkImagesAdapter.getCount();
        gvRecentlyUsedWatermarkItems.setLayoutParams(gvParams);

        gvRecentlyUsedWatermarkItems.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 90));
        gvRecentlyUsedWatermarkItems.setNumColumns(recentlyUsedWatermarkImagesAdapter.getCount());
    }


    /**
     * Reads the stored ID array and resolves each ID through the manager's cache, reading at most
     * the first five IDs because writes can leave six. IDs that no longer resolve, or whose item
     * is not shown in the default list, are skipped, so the result can hold fewer than five. A
     * missing or empty preference gives an empty list, and a JSON failure returns whatever was
     * collected before it.
     */
    public ArrayList<WatermarkItem> getRecentlyUsedWatermarkItems() {


        ArrayList<WatermarkItem> recentlyUsedWatermarkItems = new ArrayList<>();
        String recentlyUsedWatermarkItemsJsonString = FbbUtils.getStringFromSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_ITEMS, null);
        if (TextUtils.isEmpty(recentlyUsedWatermarkItemsJsonString)) {
            return recentlyUsedWatermarkItems;
        }


        try {
            JSONArray recentlyUsedWatermarkItemJsonArray = new JSONArray(recentlyUsedWatermarkItemsJsonString);


            int MAX_RECENTLY_USED_ITEM_COUNT = 5;
            int recentlyUsedWatermarkItemsCount = recentlyUsedWatermarkItemJsonArray.length();
            if (recentlyUsedWatermarkItemsCount > MAX_RECENTLY_USED_ITEM_COUNT) {
                recentlyUsedWatermarkItemsCount = MAX_RECENTLY_USED_ITEM_COUNT;
            }


            WatermarkItem watermarkItem;
            for (int i = 0; i < recentlyUsedWatermarkItemsCount; i++) {
                long watermarkId = recentlyUsedWatermarkItemJsonArray.getLong(i);


                watermarkItem = watermarksManager.getWatermarkFromCache(watermarkId);


                // Making sure watermark item hasn't been deleted
                if (watermarkItem != null && watermarkItem.isShownInDefaultWatermarkList()) {
                    recentlyUsedWatermarkItems.add(watermarkItem);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recentlyUsedWatermarkItems;
    }


    /**
     * Puts the item's ID in front of the IDs currently in the recent row and saves the result,
     * newest first. An item already in the row (by equals) leaves storage unchanged, and only IDs
     * that resolved at load time are written back, so stale IDs drop out here. Example: a row of
     * 7,3,9,2,5 and a pick of 4 saves 4,7,3,9,2,5, which the next read trims to 4,7,3,9,2.
     */
    public void addRecentlyUsedWatermarkImage(WatermarkItem watermarkItem) {
        ArrayList<WatermarkItem> recentlyUsedWatermarkItems = recentlyUsedWatermarkImagesAdapter.getAllItems();


        // If the watermark item already exists in the recently used list don't save it
        if (recentlyUsedWatermarkItems != null) {
            for (int i = 0; i < recentlyUsedWatermarkItems.size(); i++) {
                if (recentlyUsedWatermarkItems.get(i).equals(watermarkItem)) {
                    return;
                }
            }
        }


        log("adding RecentlyUsedWatermarkImage To Shared Prefs : " + watermarkItem);


        JSONArray recentlyUsedWatermarkItemsJson = new JSONArray();
        try {
            recentlyUsedWatermarkItemsJson.put(0, watermarkItem.getId());
            int i = 0;
            for (WatermarkItem watermarkItem1 : recentlyUsedWatermarkItems) {
                recentlyUsedWatermarkItemsJson.put(i + 1, watermarkItem1.getId());
                i++;
            }
            FbbUtils.saveToSharedPreferences(getActivity(), RECENTLY_USED_WATERMARK_ITEMS, recentlyUsedWatermarkItemsJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Builds the main grid from the manager's current items and ties thumbnail loading to
     * scrolling instead of cell creation.
     */
    private void initializeAllWatermarkImagesGridView() {

        gvWatermarkItems = (GridView) rootView.findViewById(R.id.gvWatermarkItems);

        defaultWatermarkItems = new ArrayList<>();
        defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(true));

        watermarkItemsAdapter = new WatermarkItemsAdapter(getActivity(), defaultWatermarkItems, false);
        gvWatermarkItems.setAdapter(watermarkItemsAdapter);
        gvWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WatermarkItem watermarkItemClicked = watermarkItemsAdapter.getItem(position);


                if (!watermarkItemClicked.getOriginalImageFile().exists()) {
                    return;
                }


                // Recorded before the listener runs and the dialog is dismissed.
                addRecentlyUsedWatermarkImage(watermarkItemClicked);

                parentListener.onDefaultWatermarkImageSelected(watermarkItemClicked);
                dismiss();

            }
        });

        loadThumbnailHandler = new Handler();
        loadThumbnailRunnable = new Runnable() {
            @Override
            public void run() {
                // Loads thumbnails for the visible position range: a first position of -1 is
                // treated as 0, and a last position above the item count is pulled back to count -
                // 1.
                int firstVisibleItem = gvWatermarkItems.getFirstVisiblePosition();

                if (firstVisibleItem == -1) {
                    firstVisibleItem = 0;
                }

                int lastVisibleItem = gvWatermarkItems.getLastVisiblePosition();
                if (lastVisibleItem > watermarkItemsAdapter.getCount()) {
                    lastVisibleItem = watermarkItemsAdapter.getCount() - 1;
                }

                for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                    watermarkItemsAdapter.loadThumbnailForItem(i);
                }
            }
        };
        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
            }
        };
        gvWatermarkItems.setOnScrollListener(onScrollListener);

        // A scroll event may not arrive before the user touches the grid, so a synthetic onScroll
        // 500 ms after setup schedules the first load of visible thumbnails.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onScrollListener.onScroll(gvWatermarkItems, 0, 0, 0);
            }
        }, 500);

    }


    /**
     * Inflates one view per item name and keeps it for the adapter's lifetime, ignoring
     * convertView, so a cell's thumbnail stays in place once set; items sharing a name share a
     * view. With autoloadThumbnails the thumbnail is requested whenever a cell is built or
     * rebuilt, otherwise the owner calls loadThumbnailForItem.
     */
    static class WatermarkItemsAdapter extends ArrayAdapter<WatermarkItem> {

        Context context;
        LayoutInflater layoutInflater;

        ArrayList<WatermarkItem> watermarkItems;

        HashMap<String, View> viewsCache;

        /**
         * Per name: true once a load has started or finished, false after a failed load so a later
         * pass retries it.
         */
        HashMap<String, Boolean> isThumbnailLoadedMap;
        boolean autoloadThumbnails;


        public WatermarkItemsAdapter(Context context, ArrayList<WatermarkItem> watermarkItems, boolean autoloadThumbnails) {
            // The list passed in is kept by reference, so the owner can change it and then call
            // notifyDataSetChanged.
            super(context, 0, watermarkItems);
            this.context = context;
            this.watermarkItems = watermarkItems;
            this.autoloadThumbnails = autoloadThumbnails;

            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<>();
            this.isThumbnailLoadedMap = new HashMap<>();
        }

        @Override
        public int getCount() {
            return watermarkItems.size();
        }

        public ArrayList<WatermarkItem> getAllItems() {
            return watermarkItems;
        }

        @Override
        public WatermarkItem getItem(int position) {
            return watermarkItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; the click handlers look up items by position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final WatermarkItem watermarkItem = getItem(position);
            View v;
            if (!viewsCache.containsKey(watermarkItem.getName())) {
                v = layoutInflater.inflate(R.layout.item_fl_select_watermark_image, parent, false);
                viewsCache.put(watermarkItem.getName(), v);
            } else {
                v = viewsCache.get(watermarkItem.getName());
            }


            if (autoloadThumbnails) {
                loadThumbnailForItem(position);
            }


            return v;
        }


        /**
         * Does nothing if a load for this name already started or succeeded, or if getView has not
         * yet created the name's view, because the bitmap is written into that cached view. The
         * flag is set before the asynchronous load so overlapping passes do not start a second
         * load, and an error clears it.
         */
        public void loadThumbnailForItem(final int position) {
            final WatermarkItem watermarkItem = getItem(position);


            if (isThumbnailLoadedMap.containsKey(watermarkItem.getName()) && isThumbnailLoadedMap.get(watermarkItem.getName()).booleanValue()) {
                return;
            }

            if (!viewsCache.containsKey(watermarkItem.getName())) {
                return;
            }


            isThumbnailLoadedMap.put(watermarkItem.getName(), true);


            watermarkItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap fileIcon) {
                    // The view is looked up by name when the load finishes, so the bitmap lands in
                    // the cell kept for that name.
                    View v = viewsCache.get(watermarkItem.getName());
                    ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                    imageView.setImageBitmap(fileIcon);
                }

                @Override
                public void onFileIconLoadingError() {
                    isThumbnailLoadedMap.put(watermarkItem.getName(), false);
                }
            });
        }

    }


}
