/*
 * Shows a full-screen dialog for picking a pattern. A spinner lists the pattern categories held by
 * PatternsManager, and a grid shows the items of the chosen category. initialize builds the views
 * in a fixed order and picks the starting category. It then asks the manager to refresh the
 * categories from the server, and the refresh button repeats that request with force set. Choosing
 * a spinner entry refills the one item list that the grid adapter shares, and clicking a
 * downloaded item hands it to the parent listener and dismisses the dialog.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.PatternsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.PatternCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.PatternItem;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectPatternFragment extends FbbDialogFragment {

    /**
     * Receives the item chosen in the grid click handler; it is assigned only through newInstance.
     */
    SelectPatternFragmentListener parentListener;
    PatternsManager patternsManager;

    Spinner spSelectedPatternCategory;
    ArrayList<PatternCategory> patternCategories;
    ArrayAdapter<PatternCategory> patternCategoriesArrayAdapter;
    /**
     * Category whose items fill the grid and whose drop-down row is highlighted. It is seeded from
     * the passed pattern in newInstance and replaced on each spinner selection.
     */
    PatternCategory selectedPatternCategory;

    ProgressBar pbLoading;
    View imgRefreshButton;

    GridView gvItems;
    /**
     * A single list instance shared with patternItemAdapter. It is cleared and refilled in place,
     * so the adapter sees new items without being rebuilt.
     */
    ArrayList<PatternItem> patternItems;
    PatternItemAdapter patternItemAdapter;
    /**
     * Item passed in by the caller; it is handed to the grid adapter so that its cell is
     * highlighted.
     */
    PatternItem selectedPattern;

    /**
     * Values are stored straight into fields. With a null pattern no category is preselected, and
     * initialize falls back to the first category.
     */
    public static SelectPatternFragment newInstance(PatternItem selectedPattern, SelectPatternFragmentListener parentListener) {
        SelectPatternFragment selectPatternFragment = new SelectPatternFragment();
        selectPatternFragment.parentListener = parentListener;
        selectPatternFragment.selectedPattern = selectedPattern;
        if(selectedPattern != null) {
            selectPatternFragment.selectedPatternCategory = selectedPattern.getPatternCategory();
        }
        return selectPatternFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog d = super.onCreateDialog(savedInstanceState);
        // Removes the dialog title bar. A window feature has to be requested before the dialog's
        // content is set, so it is done here right after creation.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog, and then there is no
        // window to size.
        Dialog dialog = getDialog();
        if(dialog == null){
            return;
        }

        Window window = dialog.getWindow();

        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // Sizing happens after super.onStart(), so the dialog's window fills the screen in both
        // directions instead of wrapping its content.
        window.setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView must be inflated first, because every initialize step looks up its views inside
        // it.
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_pattern, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // Order matters here. The manager is needed to build the spinner, and the grid's list and
        // adapter must exist before the spinner's selection callback calls
        // setSelectedPatternCategory.
        initializeVariables();
        initializePatternCategoriesSpinner();
        initializeMemeGridView();

        // indexOf relies on PatternCategory.equals. When the preselected category is absent or
        // null, the first entry is chosen; an empty list leaves nothing selected and the grid
        // empty.
        int indexOfPatternCategory = patternCategories.indexOf(selectedPatternCategory);
        log("patternCategories index : " + indexOfPatternCategory);
        if( indexOfPatternCategory != -1) {
            spSelectedPatternCategory.setSelection(indexOfPatternCategory);
        } else if(patternCategories.size() > 0) {
            spSelectedPatternCategory.setSelection(0);
        }

        // force is false here, so the manager decides whether a server fetch is needed.
        loadPatternDataFromServerAndShow(false);
    }

    @Override
    protected void initializeVariables() {
        patternsManager = PatternsManager.getInstance(getActivity());

        pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.GONE);

        imgRefreshButton = rootView.findViewById(R.id.imgRefreshButton);
        imgRefreshButton.setVisibility(View.VISIBLE);
        imgRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPatternDataFromServerAndShow(true);
            }
        });
    }

    protected void loadPatternDataFromServerAndShow(boolean force) {
        // The progress bar and refresh button swap visibility, so the button cannot start a second
        // refresh while one is pending. Both callbacks swap them back.
        pbLoading.setVisibility(View.VISIBLE);
        imgRefreshButton.setVisibility(View.GONE);
        // Captured before the request so the success callback can tell whether the category count
        // changed.
        final int oldPatternCategoriesSize = patternsManager.getPatternCategories().size();
        patternsManager.getLatestPatternCategoriesFromServerIfRequired(force, new PatternsManager.GetAllPatternCategoriesListener() {

            @Override
            public void onGetAllPatternCategoriesSuccessful(ArrayList<PatternCategory> patternCategoriesCache) {
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
                log("onGetAllWatermarkItemsSuccessful (" + patternCategoriesCache + ") : " + patternCategoriesCache + " : " + patternCategoriesCache.size());
                // Only a change in count triggers a redraw: 5 categories before and 5 after
                // returns here, while 5 before and 7 after notifies the adapter. The adapter wraps
                // the list from getPatternCategories(), so the redraw shows whatever that list now
                // holds; the callback's list is only used for its size.
                if(patternCategoriesCache.size() == oldPatternCategoriesSize) {
                    return;
                }

                patternCategoriesArrayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onGetAllPatternCategoriesError(String msg) {
                log("onGetAllWatermarkItemsError : " + msg);
                pbLoading.setVisibility(View.GONE);
                imgRefreshButton.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void initializePatternCategoriesSpinner() {
        spSelectedPatternCategory = (Spinner) rootView.findViewById(R.id.spSelectedPatternCategory);

        patternCategories = patternsManager.getPatternCategories();

        // Resource id 0 is never used, because both view methods below inflate their own row
        // layout instead of relying on ArrayAdapter's default inflation.
        patternCategoriesArrayAdapter = new ArrayAdapter<PatternCategory>(getActivity(), 0, patternCategories) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                PatternCategory pc = patternCategories.get(position);

                View v = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);

                ((TextView) v.findViewById(R.id.textView)).setText(pc.getDisplayName() + " ( " + pc.getNumberOfItems() + " )");

                if(selectedPatternCategory != null && selectedPatternCategory.equals(pc)) {
                    v.setBackgroundColor(getActivity().getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
                }

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PatternCategory pc = patternCategories.get(position);

                View v = getActivity().getLayoutInflater().inflate(R.layout.item_pattern_category, parent, false);

                ((TextView) v.findViewById(R.id.textView)).setText(pc.getDisplayName());
                return v;
            }
        };

        spSelectedPatternCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // This also fires for the initial setSelection, which is what fills the grid the
                // first time.
                setSelectedPatternCategory(patternCategories.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spSelectedPatternCategory.setAdapter(patternCategoriesArrayAdapter);
    }

    /**
     * Refills the shared patternItems list in place, so the grid adapter holding the same list
     * sees the new items after notifyDataSetChanged. The category must be non-null because its
     * items are read directly.
     */
    public void setSelectedPatternCategory(PatternCategory selectedPatternCategory) {
        this.selectedPatternCategory = selectedPatternCategory;
        patternItems.clear();
        patternItems.addAll(selectedPatternCategory.getPatternItems());
        patternItemAdapter.notifyDataSetChanged();
    }

    private void initializeMemeGridView() {
        gvItems = (GridView) rootView.findViewById(R.id.gvItems);
        patternItems = new ArrayList<PatternItem>();
        // The adapter gets the caller's pattern so the matching cell is highlighted.
        patternItemAdapter = new PatternItemAdapter(getActivity(), selectedPattern, patternItems);
        gvItems.setAdapter(patternItemAdapter);
        gvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                PatternItem clickedItem = (PatternItem) patternItemAdapter.getItem(position);
                // Clicks on missing items and on items not yet downloaded are ignored. Only a
                // downloaded item reaches the listener, after which the dialog closes.
                if(clickedItem == null){
                    return;
                }
                if(!clickedItem.isDownloaded()) {
                    return;
                }
                parentListener.onPatternSelected(clickedItem);
                dismiss();
            }
        });
    }


    /**
     * Grid adapter that keeps one view per pattern id instead of recycling convertView. Each
     * item's image is therefore loaded once, and its cell is reused across scrolling and category
     * changes.
     */
    static class PatternItemAdapter extends BaseAdapter {

        LayoutInflater layoutInflater;
        ArrayList<PatternItem> items;
        Context context;
        /**
         * Maps each item id to its inflated cell; this class only adds entries and never removes
         * them.
         */
        HashMap<Long, View> viewsCache;
        PatternItem selectedPatternItem;

        public PatternItemAdapter(Context context, PatternItem selectedPatternItem, ArrayList<PatternItem> items) {
            this.context = context;
            this.items = items;
            this.selectedPatternItem = selectedPatternItem;
            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<Long, View>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. The adapter finds items by position and keys its cache by
            // PatternItem.getId() instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final PatternItem patternItem = (PatternItem) getItem(position);

            FbbUtils.log("getView patternItem" + " : " + patternItem);

            View viewToReturn = null;

            // The first time an id is seen, a cell is inflated and its image load is started.
            // Later calls, such as scrolling back to an item with id 7, return the same cached
            // View.
            if(!viewsCache.containsKey(patternItem.getId())) {

                viewToReturn = layoutInflater.inflate(R.layout.item_fl_select_pattern, parent, false);
                final View finalViewToReturn = viewToReturn;
                patternItem.getOriginalImageAsync(context, new FileIconLoader.OnFileIconLoaderListener() {

                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {
                        // This check only passes once the put below has run, so a bitmap delivered
                        // before the view is cached is logged and not applied.
                        if(viewsCache.containsKey(patternItem.getId())) {

                                ((ImageView) finalViewToReturn.findViewById(R.id.imageView)).setImageBitmap(bitmap);
                        } else {
                            FbbUtils.log("onFileIconLoadingComplete" + "  patternItem view not in cache : " + String.valueOf(patternItem));
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {
                    }
                });

                viewsCache.put(patternItem.getId(), viewToReturn);
            } else {
                viewToReturn = viewsCache.get(patternItem.getId());
            }

            // The background is only ever set, never cleared, so the highlight lives on the cached
            // cell for the selected id. selectedPatternItem is fixed at construction.
            if(selectedPatternItem != null && patternItem.getId() == selectedPatternItem.getId()) {
                viewToReturn.setBackgroundColor(context.getResources().getColor(R.color.recyclerViewSelectedItemOverlay));
            }

            return viewToReturn;
        }

    }

    /**
     * Implemented by the caller of newInstance; onPatternSelected receives the clicked downloaded
     * item.
     */
    public interface SelectPatternFragmentListener {
        void onPatternSelected(PatternItem pattern);
        void onPatternCancelled();
    }
}
