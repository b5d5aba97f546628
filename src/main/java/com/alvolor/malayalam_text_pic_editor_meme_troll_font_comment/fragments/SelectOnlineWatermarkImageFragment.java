/*
 * Shows a fragment with two grids of watermark images: a one-row strip of recently used ones and a
 * grid of all items held by WatermarksManager, which it asks to refresh from the server. Tapping
 * an item whose original image file exists passes that file's absolute path to the parent
 * listener; picks from the full grid are also saved, as a JSON array of ids in shared preferences,
 * at the front of the recent list. The full grid loads thumbnails only for visible cells, 300 ms
 * after scrolling settles. The recent grid loads each thumbnail as its cell is built. Both grids
 * share the nested adapter, which keeps one cell view per item name.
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

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.WatermarksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.WatermarkItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectOnlineWatermarkImageFragment extends FbbFragment {

    private static final long MAX_WATERMARK_PNG_IMAGE_SIZE_IN_BYTES = (100 * 1024);

    SelectOnlineWatermarkImageFragmentListener parentListener;
    ProgressBar pbLoading;

    GridView gvWatermarkItems;
    WatermarkItemsAdapter watermarkItemsAdapter;
    ArrayList<WatermarkItem> defaultWatermarkItems;

    GridView gvRecentlyUsedWatermarkItems;
    WatermarkItemsAdapter recentlyUsedWatermarkImagesAdapter;
    String RECENTLY_USED_ONLINE_WATERMARK_IMAGES = "RECENTLY_USED_ONLINE_WATERMARK_IMAGES";


    WatermarksManager watermarksManager;
    Handler loadThumbnailHandler;
    Runnable loadThumbnailRunnable;
    View imgRefreshButton;


    /**
     * The listener goes into a plain field and not into the arguments bundle, so each instance
     * must be made through this method for clicks to reach a parent.
     */
    public static SelectOnlineWatermarkImageFragment newInstance(SelectOnlineWatermarkImageFragmentListener parentListener) {
        SelectOnlineWatermarkImageFragment frag = new SelectOnlineWatermarkImageFragment();
        frag.parentListener = parentListener;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        // initialize needs rootView, so the inflate step must run first.
        initialize();
        return rootView;
    }


    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_default_watermark_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The order matters: the manager and views set up here are used by both grid builders, and
        // the server callback uses the full grid's list, adapter and thumbnail handler, so loading
        // must come last.
        initializeVariables();
        initializeRecentlyUsedWatermarkImagesGridView();
        initializeAllWatermarkImagesGridView();
        loadWatermarkItemsFromServerAndShow(false);
    }

    @Override
    protected void initializeVariables() {
        // The manager is kept as a process-wide instance, so its cached items outlive this
        // fragment.
        watermarksManager = WatermarksManager.getInstance(getActivity());
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadWatermarkItemsFromServerAndShow(true);
            }
        });
        imgRefreshButton.setVisibility(View.VISIBLE);

    }

    protected void loadWatermarkItemsFromServerAndShow(boolean forceRefresh) {
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);


        // The count is taken before the request, and the success callback compares against it to
        // decide whether the grid needs rebuilding.
        final int oldSize = watermarksManager.getWatermarkItems(true).size();
        watermarksManager.getLatestWatermarkItemsFromServerIfRequired(forceRefresh, new WatermarksManager.GetAllWatermarkItemsListener() {
            @Override
            public void onGetAllWatermarkItemsSuccessful(ArrayList<WatermarkItem> items) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);


                log("onGetAllWatermarkItemsSuccessful (" + oldSize + ") : " + items + " : " + items.size());
                // Only a change in count triggers a redraw. If the server returns a different list
                // of the same length, the grid keeps showing the old entries.
                if (watermarksManager.getWatermarkItems(true).size() == oldSize) {
                    return;
                }

                // The list is changed in place because the adapter holds this same list object.
                // Giving the field a new list would leave the adapter showing the old one.
                defaultWatermarkItems.clear();
                defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(true));

                watermarkItemsAdapter.notifyDataSetChanged();
                // Removing any pending run before posting again means only one thumbnail pass
                // happens, 300 ms after the new data is shown.
                loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
            }

            @Override
            public void onGetAllWatermarkItemsError(String errorMessage) {
                log("onGetAllWatermarkItemsError : " + errorMessage);
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
            }
        });

    }


    /**
     * Builds the recent strip once, from the ids saved in preferences. Picks made later are stored
     * but only appear when this runs again.
     */
    private void initializeRecentlyUsedWatermarkImagesGridView() {
        gvRecentlyUsedWatermarkItems = (GridView) rootView.findViewById(R.id.gvRecentlyUsedWatermarkItems);
        ArrayList<WatermarkItem> recentWatermarkItems = getRecentlyUsedWatermarkItems();
        // An empty history hides the whole section. The grid itself is still set up, with zero
        // columns.
        if (recentWatermarkItems.size() == 0) {
            rootView.findViewById(R.id.llRecentlyUsedWatermarkImages).setVisibility(View.GONE);
        }

        log("recent watermarkItems Count : " + recentWatermarkItems.size());
        recentlyUsedWatermarkImagesAdapter = new WatermarkItemsAdapter(getActivity(), recentWatermarkItems, true);
        gvRecentlyUsedWatermarkItems.setAdapter(recentlyUsedWatermarkImagesAdapter);
        gvRecentlyUsedWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A recent pick is sent to the parent but, unlike the full grid, is not moved to
                // the front of the history.
                WatermarkItem item = recentlyUsedWatermarkImagesAdapter.getItem(position);
                if (!item.getOriginalImageFile().exists()) {
                    return;
                }
                parentListener.onOnlineWatermarkImageSelected(item.getOriginalImageFile().getAbsolutePath());
            }
        });


        // Sizes the grid as a single horizontal row with one 90 dp column per item. For example, 4
        // items give 4 columns and a width of 360 dp in pixels.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gvRecentlyUsedWatermarkItems.getLayoutParams();
        lp.width = ((FbbUtils.convertDpToPixels(getActivity(), 90)) * recentlyUsedWatermarkImagesAdapter.getCount());
        gvRecentlyUsedWatermarkItems.setLayoutParams(lp);
        gvRecentlyUsedWatermarkItems.setColumnWidth(FbbUtils.convertDpToPixels(getActivity(), 90));
        gvRecentlyUsedWatermarkItems.setNumColumns(recentlyUsedWatermarkImagesAdapter.getCount());
    }

    /**
     * Turns the saved JSON array of ids into items, in saved order, reading at most the first 10.
     * Ids the manager's cache no longer knows are skipped, so fewer than 10 can come back even
     * when 10 or more are saved.
     */
    public ArrayList<WatermarkItem> getRecentlyUsedWatermarkItems() {
        ArrayList<WatermarkItem> items = new ArrayList<WatermarkItem>();
        String savedRecentWatermarkImages = FbbUtils.getStringFromSharedPreferences(getActivity(), RECENTLY_USED_ONLINE_WATERMARK_IMAGES, null);
        // No saved value, or an empty one, gives an empty list without parsing.
        if (TextUtils.isEmpty(savedRecentWatermarkImages) == true) {
            return items;
        }
        try {
            JSONArray jsonArray = new JSONArray(savedRecentWatermarkImages);
            int MAX_RECENT_WATERMARK_IMAGES = 10;
            int limit = jsonArray.length();
            if (limit > MAX_RECENT_WATERMARK_IMAGES) {
                limit = MAX_RECENT_WATERMARK_IMAGES;
            }
            for (int i = 0; i < limit; i++) {
                long id = jsonArray.getLong(i);
                WatermarkItem item = watermarksManager.getWatermarkFromCache(id);
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Rewrites the saved history with the new item's id first, followed by the strip's current
     * items in order. A match found through equals is removed first, so it appears only once. For
     * example, with [A, B, C] shown, picking B saves [B, A, C].
     */
    public void addRecentlyUsedWatermarkImage(WatermarkItem newRecentlyUseItem) {
        ArrayList<WatermarkItem> allItems = recentlyUsedWatermarkImagesAdapter.getAllItems();

        int foundIndex = -1;
        if (allItems != null) {
            for (int i = 0; i < allItems.size(); i++) {
                if (allItems.get(i).equals(newRecentlyUseItem) == true) {
                    foundIndex = i;
                    break;
                }
            }
        }

        if (foundIndex != -1) { // we already have this item in our recently used list
            // This removes the entry from the recent adapter's own backing list, not from a copy.
            allItems.remove(foundIndex);
        }

        log("addRecentlyUsedWatermarkImage Online : already found at " + foundIndex);
        log("adding RecentlyUsedWatermarkImage To Shared Prefs : " + newRecentlyUseItem);
        JSONArray jsonArray = new JSONArray();


        try {
            // The saved array is not limited to 10 here. The limit is applied only when the
            // history is read back.
            jsonArray.put(0, newRecentlyUseItem.getId()); // first one
            int i = 0;
            for (WatermarkItem item : allItems) {
                jsonArray.put(++i, item.getId());
            }
            FbbUtils.saveToSharedPreferences(getActivity(), RECENTLY_USED_ONLINE_WATERMARK_IMAGES, jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The full grid starts from the manager's current items. The server callback later swaps in
     * the refreshed list.
     */
    private void initializeAllWatermarkImagesGridView() {
        gvWatermarkItems = (GridView) rootView.findViewById(R.id.gvWatermarkItems);

        defaultWatermarkItems = new ArrayList<WatermarkItem>();
        defaultWatermarkItems.addAll(watermarksManager.getWatermarkItems(false));

        watermarkItemsAdapter = new WatermarkItemsAdapter(getActivity(),
                defaultWatermarkItems, false);
        gvWatermarkItems.setAdapter(watermarkItemsAdapter);
        gvWatermarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                WatermarkItem item = watermarkItemsAdapter.getItem(position);
                if (!item.getOriginalImageFile().exists()) {
                    return;
                }
                addRecentlyUsedWatermarkImage(item);
                parentListener.onOnlineWatermarkImageSelected(item.getOriginalImageFile().getAbsolutePath());

            }
        });

        loadThumbnailHandler = new Handler();
        // Loads thumbnails for the positions now on screen. The adapter skips positions whose cell
        // view has not been built yet or whose load is already done or running.
        loadThumbnailRunnable = (new Runnable() {
            @Override
            public void run() {

                int first = gvWatermarkItems.getFirstVisiblePosition();
                // A grid with no items laid out reports -1, so the loop starts at 0.
                if (first == -1) {
                    first = 0;
                }
                int last = gvWatermarkItems.getLastVisiblePosition();

                // Keeps the range inside the adapter when the grid reports a position past its
                // data.
                if (last > watermarkItemsAdapter.getCount()) {
                    last = (watermarkItemsAdapter.getCount() - 1);
                }


                for (int i = first; i <= last; i++) {
                    watermarkItemsAdapter.loadThumbnailForItem(i);
                }

            }
        });

        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling fires this often, so each call cancels the pending pass and schedules
                // a new one 300 ms later. Thumbnails load only once the grid has been still for
                // that long.
                loadThumbnailHandler.removeCallbacks(loadThumbnailRunnable);
                loadThumbnailHandler.postDelayed(loadThumbnailRunnable, 300);
            }
        };

        gvWatermarkItems.setOnScrollListener(onScrollListener);

        // Calls the scroll handler once, half a second after setup, so thumbnails also load for
        // the first screen before any scroll happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onScrollListener.onScroll(gvWatermarkItems, 0, 0, 0);
            }
        }, 500);

    }

    public interface SelectOnlineWatermarkImageFragmentListener {
        void onOnlineWatermarkImageSelected(String selectedPath);
    }

    /**
     * Adapter for both grids. It builds at most one cell view per item name and records per name
     * whether a thumbnail has been requested. With autoloadThumbnails set, each cell starts
     * loading as it is built. Without it, loading waits for loadThumbnailForItem calls.
     */
    static class WatermarkItemsAdapter extends ArrayAdapter<WatermarkItem> {

        Context context;
        ArrayList<WatermarkItem> watermarkItems;
        LayoutInflater layoutInflater;

        /**
         * Keyed by item name, so two items with the same name share a single cell view.
         */
        HashMap<String, View> viewsCache;
        /**
         * A true value means a load has been started or finished. An error sets it back to false
         * so the load can be tried again.
         */
        HashMap<String, Boolean> isThumbnailLoadedMap;

        boolean autoloadThumbnails;

        public WatermarkItemsAdapter(Context context, ArrayList<WatermarkItem> items, boolean autoloadThumbnails) {
            super(context, 0, items);
            this.context = context;
            this.watermarkItems = items;
            this.autoloadThumbnails = autoloadThumbnails;
            this.layoutInflater = LayoutInflater.from(context);

            this.viewsCache = new HashMap<String, View>();
            this.isThumbnailLoadedMap = new HashMap<String, Boolean>();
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
        public long getItemId(int i) {
            // Every row reports id 0. Click handlers look up items by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final WatermarkItem item = getItem(position);


            // The recycled view passed in is ignored. Each name keeps its own cell, so an image
            // already set stays with its item when scrolled back into view.
            if (viewsCache.containsKey(item.getName()) == false) {
                convertView = layoutInflater.inflate(R.layout.item_fl_select_watermark_image, parent, false);
                viewsCache.put(item.getName(), convertView);
            } else {
                convertView = viewsCache.get(item.getName());
            }
            if (autoloadThumbnails) {
                loadThumbnailForItem(position);
            }
            return convertView;
        }


        public void loadThumbnailForItem(int position) {
            final WatermarkItem watermarkItem = getItem(position);

            // A name counts as done only when its stored value is true. A missing name or false
            // lets the load run again.
            if (isThumbnailLoadedMap.containsKey(watermarkItem.getName()) == true) {
                if (isThumbnailLoadedMap.get(watermarkItem.getName()) == true) {
                    return;
                }
            }
            // There is no cell yet to show the image in. Returning without marking the name lets a
            // later pass try again after getView has built the cell.
            if (viewsCache.containsKey(watermarkItem.getName()) == false) {
                return;
            }

            // The name is marked before the async call, so passes that run while the load is in
            // progress do not start a second one.
            isThumbnailLoadedMap.put(watermarkItem.getName(), true);
            watermarkItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    // The view is looked up by name when the load finishes, so the image goes into
                    // that item's cached cell.
                    View convertView = viewsCache.get(watermarkItem.getName());
                    ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onFileIconLoadingError() {
                    isThumbnailLoadedMap.put(watermarkItem.getName(), false);
                }
            });
        }
    }
}
