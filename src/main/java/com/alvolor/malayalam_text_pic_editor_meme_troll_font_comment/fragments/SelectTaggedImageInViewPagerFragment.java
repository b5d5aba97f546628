/*
 * Lets the user search a server for tagged images by choosing person, category and keyword tokens,
 * shows the results page by page in a grid, and hands a confirmed image to a listener.
 * onCreateView only inflates the layout and starts loading the tag lists. The views are wired
 * later, once, by doInitIfNecessary, and reloadFilterAdapter rebuilds the suggestions when the
 * tags arrive. A search reads the tokens, sorts them by type and asks TaggedImagesManager for one
 * page; updateGridViewData then refreshes the grid, result count, page buttons and related
 * categories. Tapping a cell fills selectedTaggedImage and opens a confirm panel with a zoomable
 * preview, from which the image is returned, saved or removed, or its person or category searched.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TaggedImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TaggedImagePerson;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.TaggedImageFilterCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Setup is split in two. Creation only inflates the layout, and most fields are assigned by
 * doInitIfNecessary. The host must call that method before any search, grid or confirm-panel code
 * runs.
 */
public class SelectTaggedImageInViewPagerFragment extends FbbFragment {
    /**
     * Left empty because each of the other initialize methods called by doInitIfNecessary does its
     * own view lookups.
     */
    protected void initializeViews() {}

    /**
     * Runs the one-time setup on the first call and returns true. Later calls only raise the
     * keyboard for the filter field and return false, so a caller can tell a first display from a
     * return visit.
     */
    public boolean doInitIfNecessary() {
        if (isInitialized) {
            // On a repeat visit the views already exist, so only focus and the soft keyboard are
            // restored.
            showSoftUiKeyboard(taggedImageFilterCompletionView);
            return false;
        }

        isInitialized = true;

        // initializeVariables must come first. It assigns taggedImagesManager, which
        // initializeFilterView reads to build its adapter, and it hides the confirm container
        // before anything can show it.
        initializeVariables();
        initializeViews();
        initializeButtons();

        // The related-categories and grid setup create the backing lists, pager text and
        // page-number row that updateGridViewData fills. They must exist before a search started
        // from the filter view can complete.
        initializeRelatedCategoriesView();
        initializeTaggedImagesGridView();
        initializeFilterView();

        showSoftUiKeyboard(taggedImageFilterCompletionView);

        return true;
    }

    @Override
    protected void initialize() {
        // Called from onCreateView, before doInitIfNecessary, so the tag lists can load while the
        // page is not yet set up. A success rebuilds the filter suggestions. An error is only
        // logged and leaves the suggestions as they are.
        TaggedImagesManager taggedImagesManager = TaggedImagesManager.getInstance(getActivity());
        taggedImagesManager.getAllTaggedImageTagsFromServerIfRequired(false, new TaggedImagesManager.GetAllTaggedImageTagsListener() {
            @Override
            public void onGetAllTaggedImageTagsSuccessful() {
                log("onGetAllTaggedImageTagsSuccessful from SelectTaggedImage Fragment");
                // reloadFilterAdapter returns early when setup has not assigned the manager yet.
                // initializeFilterView then builds the adapter from whatever lists the manager
                // holds at that time.
                reloadFilterAdapter();
            }

            @Override
            public void onGetAllTaggedImageTagsError(String errorMessage) {
                log("onGetAllTaggedImageTagsError from SelectTaggedImage Fragment : " + errorMessage);
            }
        });
    }

    /**
     * Focuses the view at once and posts the keyboard request so it runs in a later UI message,
     * after the current one finishes. A null view does nothing. Any exception in the posted
     * request, for example from getActivity() returning null after the fragment detaches, is
     * printed and ignored.
     */
    public void showSoftUiKeyboard(final View view) {
        log("showSoftUiKeyboard :" + view);
        if (view != null) {
            view.requestFocus();
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The chosen image leaves this fragment through this callback. returnSelectedItemToCaller
     * calls it, both after the confirm button and after a pick in the saved-memes dialog.
     */
    public interface SelectTaggedImageFragmentListener {
        public void onTaggedImageSelected(TaggedImage selectedTaggedImage);
    }

    /**
     * Only newInstance assigns this plain field, and it is not stored in the fragment's arguments.
     * A fragment built any other way has no listener to receive a selection.
     */
    SelectTaggedImageFragmentListener parentListener;


    // Gridview

    public static SelectTaggedImageInViewPagerFragment newInstance(SelectTaggedImageFragmentListener parentListener) {
        SelectTaggedImageInViewPagerFragment fragment = new SelectTaggedImageInViewPagerFragment();
        fragment.parentListener = parentListener;
        return fragment;
    }


    /**
     * Grid adapter over a list it does not copy. items is the same ArrayList that
     * updateGridViewData fills, so changes reach the grid once notifyDataSetChanged is called. The
     * super constructor gets no list, which is why getCount and getItem read items directly.
     */
    static class TaggedImagesAdapter extends ArrayAdapter<TaggedImage> {

        Context context;
        ArrayList<TaggedImage> items;
        LayoutInflater layoutInflater;
        /**
         * Holds one inflated view per image id, reused for every request of that image instead of
         * recycling convertView. The fragment clears it whenever the image list is replaced.
         */
        HashMap<Long, View> viewsCache;

        public TaggedImagesAdapter(Context context, ArrayList<TaggedImage> items) {
            super(context, 0);
            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);
            viewsCache = new HashMap<Long, View>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TaggedImage getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TaggedImage taggedImage = getItem(position);
            View view;
            if (!viewsCache.containsKey(taggedImage.getId())) {
                view = layoutInflater.inflate(R.layout.item_ll_tagged_image, parent, false);
                final View viewToReturn = view;
                taggedImage.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap icon) {
                        if (viewsCache.containsKey(taggedImage.getId())) {
                            ((ImageView) viewToReturn.findViewById(R.id.imageView)).setImageBitmap(icon);
                        } else {
                            FbbUtils.log("onFileIconLoadingComplete  taggedImage view not in cache : " + taggedImage);
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });
                viewsCache.put(taggedImage.getId(), view);
            } else {
                view = viewsCache.get(taggedImage.getId());
            }
            return view;
        }
    }



    //Filter
    TaggedImageFilterAdapter taggedImageFilterAdapter;
    TaggedImagesManager taggedImagesManager;

    /**
     * Suggestion adapter for the token field, mixing persons, categories and keyword strings in
     * one list, in that order. items is what the dropdown shows and what the filter rewrites.
     * allItemsWithoutFilter keeps the full list the filter searches. It is an inner class because
     * its constructor takes the layout inflater from the fragment's activity.
     */
    class TaggedImageFilterAdapter extends BaseAdapter implements Filterable {
        public class TaggedImageFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                log("performFiltering : " + constraint + " , ");
                FilterResults filterResults = new FilterResults();
                if (TextUtils.isEmpty(constraint)) {
                    filterResults.values = items;
                    filterResults.count = items.size();
                } else {
                    String searchText = constraint.toString().toLowerCase();
                    ArrayList<Object> filteredArrayList = new ArrayList<>();
                    for (Object object : allItemsWithoutFilter) {
                        if (object.toString().toLowerCase().contains(searchText)) {
                            filteredArrayList.add(object);
                        }
                    }
                    filterResults.values = filteredArrayList;
                    filterResults.count = filteredArrayList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                log("publishResults : " + constraint + " , " + results);
                items.clear();
                if(results.count != 0) {
                    items.addAll((List<Object>) results.values);
                }
                notifyDataSetChanged();
            }
        }

        TaggedImageFilter filter;
        ArrayList<Object> items, allItemsWithoutFilter;
        LayoutInflater inflater;
        HashMap<String, View> viewsCache;

        /**
         * Each list gets its own ArrayList holding the same entries, so clearing and refilling
         * items during filtering never shrinks allItemsWithoutFilter.
         */
        public TaggedImageFilterAdapter(ArrayList<TaggedImagePerson> taggedImagePersons, ArrayList<TaggedImageCategory> taggedImageCategories, ArrayList<String> taggedImageKeywords) {
            items = new ArrayList<>();
            items.addAll(taggedImagePersons);
            items.addAll(taggedImageCategories);
            items.addAll(taggedImageKeywords);

            allItemsWithoutFilter = new ArrayList<>();
            allItemsWithoutFilter.addAll(taggedImagePersons);
            allItemsWithoutFilter.addAll(taggedImageCategories);
            allItemsWithoutFilter.addAll(taggedImageKeywords);

            filter = new TaggedImageFilter();
            inflater = getActivity().getLayoutInflater();
            viewsCache = new HashMap<>();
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object object = getItem(position);
            View view;
            if (viewsCache.containsKey(object.getClass().getSimpleName() + "_" + object.toString())) {
                view = viewsCache.get(object.getClass().getSimpleName() + "_" + object.toString());
            } else {
                // Person, category and keyword each have their own row layout. The constructor
                // only ever adds these three types to the list.
                if (object instanceof TaggedImagePerson) {
                    view = inflater.inflate(R.layout.item_ll_tagged_filter_person, parent, false);
                } else if (object instanceof TaggedImageCategory) {
                    TaggedImageCategory category = (TaggedImageCategory) object;
                    view = inflater.inflate(R.layout.item_ll_tagged_filter_category, parent, false);
                } else if (object instanceof String) {
                    view = inflater.inflate(R.layout.item_ll_tagged_filter_keyword, parent, false);
                } else {
                    view = null;
                }
                ((TextView) view.findViewById(R.id.tvDisplayName)).setText(object.toString());
                viewsCache.put(object.getClass().getSimpleName() + "_" + object.toString(), view);
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }


    // ViewPager


    TaggedImage selectedTaggedImage;

    View btnConfirm, localPreviewPanel;

    TextView tvViewSavedMemesButton;

    public ImageView  imgSearchButton;
    TextView tvKeywords, tvCategoryDisplayName, tvPersonDisplayName, tvPagerInfo;
    public TaggedImageFilterCompletionView  taggedImageFilterCompletionView;
    Spinner  spPageSize;
    GridView gvTaggedImages;

    View flButtonPanelLoadingOverlay, llConfirmTaggedImageContainer, flRelatedCategoriesContainer, llSaveTaggedImageToDeviceButton;
    LinearLayout llRelatedCategories, llAvailablePageNumbers;
    ImageView imgLocalZoomablePreviewCustomIcon;
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;

    /**
     * Set by the first doInitIfNecessary call so the setup runs once per fragment instance.
     */
    boolean isInitialized = false;
    /**
     * The 1-based page requested from the server. Every new search resets it to 1, and a page
     * button sets it before a paged search.
     */
    int selectedPageNumber = 1;
    /**
     * Shared with taggedImagesAdapter as its backing list and refilled in place by
     * updateGridViewData.
     */
    ArrayList<TaggedImage> taggedImagesToShowInGridView;
    ArrayList<TaggedImageCategory> relatedCategoriesToShowInListView;
    TaggedImagesAdapter taggedImagesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_tagged_image_in_view_pager, container, false);
        return rootView;
    }




    /**
     * Sets up the token field. Duplicate tokens are refused, and tapping a token deletes it.
     * Suggestions come from the manager's current person, category and keyword lists. Both the
     * search icon and the keyboard's search action start a fresh search from page 1.
     */
    protected void initializeFilterView() {
        spPageSize = (Spinner) rootView.findViewById(R.id.spPageSize);
        taggedImageFilterCompletionView = (TaggedImageFilterCompletionView) rootView.findViewById(R.id.taggedImageFilterCompletionView);
        taggedImageFilterCompletionView.allowDuplicates(false);
        taggedImageFilterCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(), taggedImagesManager.getTaggedImageCategories(), taggedImagesManager.getTaggedImageKeywords());
        taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);

        imgSearchButton = (ImageView) rootView.findViewById(R.id.imgSearchButton);
        imgSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FbbUtils.hideSoftInputKeyboard(getActivity(), taggedImageFilterCompletionView);
                // false marks this as a new search, so selectedPageNumber resets to 1.
                getLatestTaggedImagesFromServer(false);
            }
        });

        taggedImageFilterCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Other actions return false so the field's
                // default handling still runs.
                boolean isHandled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getLatestTaggedImagesFromServer(false);
                    FbbUtils.hideSoftInputKeyboard(getActivity(), taggedImageFilterCompletionView);
                    isHandled = true;
                }
                return isHandled;
            }
        });
    }

    /**
     * Rebuilds the suggestion adapter from the manager's lists once they have loaded. It is
     * skipped before doInitIfNecessary has assigned the manager, and while the activity is
     * finishing.
     */
    public void reloadFilterAdapter() {
        if(taggedImagesManager == null) return;
        if(isActivityFinished()) return;
        taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(), taggedImagesManager.getTaggedImageCategories(), taggedImagesManager.getTaggedImageKeywords());
        taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);
    }




    /**
     * Asks the user before replacing every token with the tapped person or category. The title
     * names it: a person called X gives "Search for X". Any other type leaves the placeholder text
     * in the title. Only the Search button acts; Cancel just logs.
     */
    protected void doVerifyWithUserAndSearch(final Object objectToSet) {
        String titleString = "Search for @title@";
        if (objectToSet instanceof TaggedImagePerson) {
            titleString = titleString.replace("@title@", ((TaggedImagePerson) objectToSet).getName());
        } else if (objectToSet instanceof TaggedImageCategory) {
            titleString = titleString.replace("@title@", ((TaggedImageCategory) objectToSet).getName());
        }

        FbbUtils.createSimpleAlertDialog(getActivity(), titleString, "This will clear current search criteria",
                true, "Search", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log("doVerifyWithUserAndSearch Ok : " + objectToSet);
                        setCurrentValueAutocompleteValueAndSearch(objectToSet);
                    }
                }, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log("doVerifyWithUserAndSearch Cancel : " + objectToSet);
                    }
                }).show();
    }

    /**
     * Removes every token, adds the single given object and closes the confirm panel, which also
     * clears the selection. It then searches from page 1. A null object returns at once and
     * changes nothing.
     */
    protected void setCurrentValueAutocompleteValueAndSearch(Object objectToSet) {
        if (objectToSet == null) {
            return;
        }
        List<Object> objects = taggedImageFilterCompletionView.getObjects();
        for (Object object : objects) {
            taggedImageFilterCompletionView.removeObject(object);
        }
        taggedImageFilterCompletionView.addObject(objectToSet);
        hideOnItemSelectedWindow();
        // The 10 ms delay posts the search to this thread's looper, so it runs after the current
        // handler returns rather than inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getLatestTaggedImagesFromServer(false);
            }
        }, 10);
    }

    /**
     * The main search path. isFromPageNumber true keeps selectedPageNumber as a page button set
     * it; false restarts at page 1. The tokens are sorted into person, category and keyword lists
     * and sent with the spinner's page size. Both success and error end in updateGridViewData.
     */
    private void getLatestTaggedImagesFromServer(final boolean isFromPageNumber) {
        final FbbAppCompatActivity parentActivity = (FbbAppCompatActivity) getActivity();
        List<Object> objects = taggedImageFilterCompletionView.getObjects();
        // With no tokens, plain typed text can still become one. Trimmed text of at least four
        // characters that equals a person name, ignoring case, is used; if no person matches, a
        // category name is tried. Persons are checked first, so a name shared by a person and a
        // category resolves to the person.
        if (objects.size() == 0) {
            log("No items. Text : " + taggedImageFilterCompletionView.getText());
            String taggedImageFilterCompletionViewTextString = ("" + taggedImageFilterCompletionView.getText()).trim();
            Object customObjectToAdd = null;

            // Typed text that exactly matches a person or category name becomes a token
            if (taggedImageFilterCompletionViewTextString.length() >= 4) {
                for (TaggedImagePerson person : taggedImagesManager.getTaggedImagePersons()) {
                    if (person.getName().equalsIgnoreCase(taggedImageFilterCompletionViewTextString)) {
                        customObjectToAdd = person;
                        break;
                    }
                }
                log("customPerson : " + customObjectToAdd);

                if (customObjectToAdd == null) {
                    for (TaggedImageCategory category : taggedImagesManager.getTaggedImageCategories()) {
                        if (category.getName().equalsIgnoreCase(taggedImageFilterCompletionViewTextString)) {
                            customObjectToAdd = category;
                            break;
                        }
                    }
                    log("customCategory : " + customObjectToAdd);
                }
            }
            log("customObjectToAdd : " + customObjectToAdd);
            // After the match is added and the text cleared, the search is posted again with the
            // same page flag and this call returns. The request is then built from the new token
            // list on the next pass. Text that matches nothing falls through and searches with
            // three empty filter lists.
            if (customObjectToAdd != null) {
                taggedImageFilterCompletionView.addObject(customObjectToAdd);
                taggedImageFilterCompletionView.setText("");
                taggedImageFilterCompletionView.post(new Runnable() {
                    @Override
                    public void run() {
                        getLatestTaggedImagesFromServer(isFromPageNumber);
                    }
                });
                return;
            }
        }

        if (!isFromPageNumber) {
            selectedPageNumber = 1;
        }

        ArrayList<TaggedImagePerson> filterByPersons = new ArrayList<>();
        ArrayList<TaggedImageCategory> filterByCategories = new ArrayList<>();
        ArrayList<String> filterByKeywords = new ArrayList<>();
        for (Object object : objects) {
            if (object instanceof TaggedImagePerson) {
                filterByPersons.add((TaggedImagePerson) object);
            } else if (object instanceof TaggedImageCategory) {
                filterByCategories.add((TaggedImageCategory) object);
            } else if (object instanceof String) {
                filterByKeywords.add((String) object);
            }
        }

        if (objects.size() < 0) {
            FbbUtils.showShortToast(getActivity(), "Please select at least one tag from the list");
            taggedImageFilterCompletionView.post(new Runnable() {
                @Override
                public void run() {
                    if (isActivityFinished()) {
                        return;
                    }
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(taggedImageFilterCompletionView, InputMethodManager.SHOW_IMPLICIT);
                        if (taggedImageFilterCompletionView.getText() != null && taggedImageFilterCompletionView.getText().length() >= 2) {
                            taggedImageFilterCompletionView.showDropDown();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            parentActivity.showProgressDialog("Getting Images", "Please Wait...");

            // The page size falls back to 50 when the spinner's selected text cannot be read or is
            // not a number.
            int pageSize = 50;
            try {
                pageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            log("Filter : " + TextUtils.join(", ", objects) + " | pageSize : " + pageSize);
            taggedImagesManager.getTaggedImagesFromServer(filterByPersons, filterByCategories, filterByKeywords, pageSize, selectedPageNumber, new TaggedImagesManager.GetTaggedImagesListener() {
                @Override
                public void onGetTaggedImagesSuccessful(ArrayList<TaggedImage> taggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject response) {
                    // The progress dialog is dismissed before the finishing check, so it never
                    // stays up when the results are dropped.
                    parentActivity.dismissProgressDialog();
                    if (isActivityFinished()) {
                        return;
                    }
                    updateGridViewData(taggedImages, relatedCategories, response);
                }

                @Override
                public void onGetTaggedImagesError(String errorString) {
                    parentActivity.dismissProgressDialog();
                    if (isActivityFinished()) {
                        return;
                    }
                    // An error shows an empty grid. Because the response is null, it also shows
                    // empty result text, no page buttons and no related categories.
                    updateGridViewData(new ArrayList<TaggedImage>(), new ArrayList<TaggedImageCategory>(), null);
                    FbbUtils.showShortToast(getActivity(), "Failed to get images. " + errorString);
                }
            });
        }
    }


    /**
     * Refills the grid's list in place and clears the adapter's view cache. Every cell is then
     * inflated again for the new images, and late thumbnails for the old cells are ignored. The
     * result count comes from the response's numberOfRows field; if reading it throws a
     * JSONException, the previous text stays.
     */
    private void updateGridViewData(ArrayList<TaggedImage> taggedImages, ArrayList<TaggedImageCategory> relatedCategories, JSONObject response) {
        log("updateGridViewData : " + taggedImages + " , " + taggedImages.size());
        taggedImagesToShowInGridView.clear();
        taggedImagesToShowInGridView.addAll(taggedImages);
        taggedImagesAdapter.viewsCache.clear();
        taggedImagesAdapter.notifyDataSetChanged();
        if (response == null) {
            tvPagerInfo.setText("");
        } else {
            try {
                tvPagerInfo.setText(response.getString("numberOfRows") + " results");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updatePageNumbers(response);
        updateRelatedCategoriesView(relatedCategories);
    }

    /**
     * Creates the backing list and hides the strip until a search returns related categories.
     */
    private void initializeRelatedCategoriesView() {
        relatedCategoriesToShowInListView = new ArrayList<>();
        flRelatedCategoriesContainer = rootView.findViewById(R.id.flRelatedCategoriesContainer);
        flRelatedCategoriesContainer.setVisibility(View.GONE);
        llRelatedCategories = (LinearLayout) flRelatedCategoriesContainer.findViewById(R.id.llRelatedCategories);
    }

    /**
     * Rebuilds the strip with one padded text label per category, each tagged with its id as a
     * Long. An empty list only hides the strip. Tapping a label looks the category up by id and
     * adds it as a token next to the current ones, then searches from page 1. An id the manager
     * does not know does nothing.
     */
    private void updateRelatedCategoriesView(ArrayList<TaggedImageCategory> relatedCategories) {
        relatedCategoriesToShowInListView.clear();
        relatedCategoriesToShowInListView.addAll(relatedCategories);
        if (relatedCategoriesToShowInListView.size() == 0) {
            flRelatedCategoriesContainer.setVisibility(View.GONE);
        } else {
            flRelatedCategoriesContainer.setVisibility(View.VISIBLE);


            llRelatedCategories.removeAllViews();
            log("updateRelatedCategoriesView : " + relatedCategoriesToShowInListView.size());

            // The same 5 dp serves as the left margin between labels and as the padding on all
            // four sides of each label.
            int margin = FbbUtils.convertDpToPixels(getActivity(), 5);
            OnClickListener tvClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("tvClicked : " + v.getTag());
                    TaggedImageCategory taggedImageCategory = taggedImagesManager.getTaggedImageCategoryFromId((Long) v.getTag());
                    if (taggedImageCategory != null) {
                        taggedImageFilterCompletionView.addObject(taggedImageCategory);
                        // The search runs in a later UI message, after this click handler has
                        // returned.
                        taggedImageFilterCompletionView.post(new Runnable() {
                            @Override
                            public void run() {
                                getLatestTaggedImagesFromServer(false);
                            }
                        });
                    }
                }
            };
            for (TaggedImageCategory taggedImageCategory : relatedCategoriesToShowInListView) {
                TextView tvRelatedCategory = new TextView(getActivity());
                tvRelatedCategory.setText(taggedImageCategory.getName());
                tvRelatedCategory.setTag(Long.valueOf(taggedImageCategory.getId()));
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = margin;
                tvRelatedCategory.setLayoutParams(layoutParams);
                tvRelatedCategory.setPadding(margin, margin, margin, margin);
                tvRelatedCategory.setOnClickListener(tvClickListener);
                llRelatedCategories.addView(tvRelatedCategory);
            }
        }
    }

    /**
     * Draws one button per page, rounding the page count up. For example, 123 results with a page
     * size of 50 gives 123 / 50 = 2 with remainder 23, so 3 pages. A null response or a zero or
     * absent count leaves the row empty. The button for selectedPageNumber gets the theme's dark
     * primary background and light text.
     */
    private void updatePageNumbers(JSONObject response) {
        llAvailablePageNumbers.removeAllViews();
        if (response == null) {
            return;
        }

        int totalResultsReturned = response.optInt("numberOfRows", 0);
        if (totalResultsReturned == 0) {
            return;
        }

        // The page size is read from the spinner again, the same way the request read it, with the
        // same fallback of 50.
        int selectedPageSize = 50;
        try {
            selectedPageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        int totalPages = totalResultsReturned / selectedPageSize;
        if (totalResultsReturned % selectedPageSize > 0) {
            totalPages++;
        }

        int paddingLeft = FbbUtils.convertDpToPixels(getActivity(), 10);
        int paddingTop = FbbUtils.convertDpToPixels(getActivity(), 6);
        int marginLeft = FbbUtils.convertDpToPixels(getActivity(), 5);

        for (int page = 1; page <= totalPages; page++) {
            TextView tvPageNumber = new TextView(getActivity());
            tvPageNumber.setText("" + page);
            tvPageNumber.setTag(page);
            tvPageNumber.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
            tvPageNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            if (page == selectedPageNumber) {
                tvPageNumber.setBackgroundColor(FbbUtils.getColorValueFromOfTheme(getActivity(), R.attr.primary_dark));
                tvPageNumber.setTextColor(getResources().getColor(R.color.primary_text_light));
            }
            llAvailablePageNumbers.addView(tvPageNumber);

            // Adding the label to the LinearLayout gives it layout params, so the left margin is
            // set on those after addView.
            if (tvPageNumber.getLayoutParams() != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvPageNumber.getLayoutParams();
                layoutParams.leftMargin = marginLeft;
            }

            tvPageNumber.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("Clicked : " + v.getTag());
                    // The tag holds the page number as an Integer.
                    selectedPageNumber = (Integer) v.getTag();
                    // true keeps the page just stored, so the same tokens are queried at that page
                    // instead of page 1.
                    getLatestTaggedImagesFromServer(true);
                }
            });
        }
    }

    /**
     * Binds the grid to the shared list. Tapping a cell selects the image at that position and
     * opens the confirm panel.
     */
    private void initializeTaggedImagesGridView() {
        taggedImagesToShowInGridView = new ArrayList<>();

        llAvailablePageNumbers = (LinearLayout) rootView.findViewById(R.id.llAvailablePageNumbers);
        tvPagerInfo = (TextView) rootView.findViewById(R.id.tvPagerInfo);
        gvTaggedImages = (GridView) rootView.findViewById(R.id.gvTaggedImages);
        gvTaggedImages.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedTaggedImage(taggedImagesAdapter.getItem(position));
            }
        });
        taggedImagesAdapter = new TaggedImagesAdapter(getActivity(), taggedImagesToShowInGridView);
        gvTaggedImages.setAdapter(taggedImagesAdapter);
    }
    @Override
    protected void initializeVariables() {
        // Fetches the manager singleton and hides the confirm panel, which
        // showOnItemSelectedWindow makes visible later.
        taggedImagesManager = TaggedImagesManager.getInstance(getActivity());
        llConfirmTaggedImageContainer = rootView.findViewById(R.id.llConfirmTaggedImageContainer);
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtons() {
        tvViewSavedMemesButton = (TextView) rootView.findViewById(R.id.tvViewSavedMemesButton);
        tvViewSavedMemesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSavedMemesDialog();
            }
        });
    }

    /**
     * Opens the saved-memes list as a dialog. A non-null pick becomes the selection and goes
     * straight to the listener without the confirm panel. A null result changes nothing.
     */
    public void showSavedMemesDialog() {
        ViewSavedPlainMemesFragment viewSavedPlainMemesFragment = ViewSavedPlainMemesFragment.newInstance(new ViewSavedPlainMemesFragment.ViewSavedPlainMemesFragmentListener() {
            @Override
            public void onViewSavedPlainMemesFragmentDone(TaggedImage selectedImage) {
                log("onViewSavedPlainMemesFragmentDone : " + selectedImage);
                if (selectedImage != null) {
                    selectedTaggedImage = selectedImage;
                    returnSelectedItemToCaller();
                }
            }
        });
        viewSavedPlainMemesFragment.show(getFragmentManager(), "fragment_list_saved_plain_memes");
    }

    /**
     * Releases the PhotoViewAttacher made for the preview, if a preview was ever shown, and clears
     * the field.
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
        log("On Pause Called : " + selectedTaggedImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("On Resume Called : " + selectedTaggedImage);
    }
    private void setSelectedTaggedImage(TaggedImage taggedImage) {
        // The selection is stored first because showOnItemSelectedWindow reads it.
        this.selectedTaggedImage = taggedImage;
        showOnItemSelectedWindow();
    }

    /**
     * The confirm-panel views are looked up and wired on the first selection only.
     */
    boolean isConfirmImageDialogInitialized = false;

    /**
     * Fills the panel from selectedTaggedImage, which must be non-null with a person and a
     * category. The save button's label follows the image's public-save state. An image saved as
     * public also gets its JSON written to cache if it is not there yet. The save button is made
     * visible each time, because a save or removal hides it.
     */
    public void showOnItemSelectedWindow() {
        if (!isConfirmImageDialogInitialized) {
            initializeConfirmImageDialog();
            isConfirmImageDialogInitialized = true;
        }

        tvCategoryDisplayName.setText(selectedTaggedImage.getCategory().getName());
        tvPersonDisplayName.setText(selectedTaggedImage.getPerson().getName());
        tvKeywords.setText("#" + selectedTaggedImage.getKeywords());
        setUpLocalZoomableImageView();
        llConfirmTaggedImageContainer.setVisibility(View.VISIBLE);

        if(selectedTaggedImage.isSavedToDiskAsPublic()) {
            ((TextView) llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText)).setText("Remove From Device");
            if(!selectedTaggedImage.isJsonSavedInCache(getActivity())) {
                selectedTaggedImage.saveJsonToCache(getActivity());
            }
        } else {
            ((TextView) llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText)).setText("Save To Device");
        }
        llSaveTaggedImageToDeviceButton.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the public on-disk copy of the selected image, then hides the button until the panel
     * is next shown. Each opening of the panel thus allows one save or removal.
     */
    public void saveOrRemoveSelectedTaggedImageToOrFromDisk() {
        if(selectedTaggedImage.isSavedToDiskAsPublic()) {
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Removing : " + selectedTaggedImage);
            selectedTaggedImage.removeFromDiskAsPublic();
        } else {
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Saving : " + selectedTaggedImage);
            selectedTaggedImage.saveToDiskAsPublic(getActivity());
        }
        llSaveTaggedImageToDeviceButton.setVisibility(View.GONE);
    }


    /**
     * Hides the panel but keeps selectedTaggedImage. handleBackPressed therefore still consumes
     * the next back press, which just clears the selection.
     */
    public void returnSelectedItemToCaller() {
        log("returnSelectedItemToCaller : " + selectedTaggedImage);
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
        parentListener.onTaggedImageSelected(selectedTaggedImage);
    }

    /**
     * Returning true consumes the back press. While an image is selected, back closes the panel
     * and clears the selection; otherwise the host handles it.
     */
    @Override
    public boolean handleBackPressed() {
        if (selectedTaggedImage != null) {
            hideOnItemSelectedWindow();
            return true;
        }
        return false;
    }

    /**
     * Taps on the parents of the person and category labels ask whether to restart the search with
     * only that tag. A tap that reaches the container itself dismisses the panel. The preview
     * panel is found from rootView, not from the container.
     */
    private void initializeConfirmImageDialog() {
        btnConfirm = llConfirmTaggedImageContainer.findViewById(R.id.llConfirmImageButton);
        llSaveTaggedImageToDeviceButton = llConfirmTaggedImageContainer.findViewById(R.id.llSaveTaggedImageToDeviceButton);
        tvPersonDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvPersonDisplayName);
        ((View) tvPersonDisplayName.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getPerson());
            }
        });
        tvCategoryDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvCategoryDisplayName);
        ((View) tvCategoryDisplayName.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getCategory());
            }
        });
        tvKeywords = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvKeywords);
        flButtonPanelLoadingOverlay = llConfirmTaggedImageContainer.findViewById(R.id.flLoadingOverlay);

        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);

        llConfirmTaggedImageContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOnItemSelectedWindow();
            }
        });

        llSaveTaggedImageToDeviceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                saveOrRemoveSelectedTaggedImageToOrFromDisk();
            }
        });

        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedItemToCaller();
            }
        });
    }


    public void hideOnItemSelectedWindow() {
        // Clearing the selection also makes pending preview loads skip their bitmap, since their
        // callbacks test for null.
        selectedTaggedImage = null;
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the cached thumbnail at once when there is one, else a blank image, then loads the
     * original image. The loading overlay on the button panel stays up until that load completes
     * or fails. The zoom attacher is created on first use and updated on later calls so it fits
     * the new bitmap.
     */
    private void setUpLocalZoomableImageView() {

        if(NetworkImageLoader.hasImageUrlInCache(selectedTaggedImage.getThumbnailUrl())) {
            try {
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(NetworkImageLoader.getBitmapSync(selectedTaggedImage.getThumbnailUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        }

        if (imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);
        FileIconLoader.OnFileIconLoaderListener onFileIconLoaderListener = new FileIconLoader.OnFileIconLoaderListener() {
            @Override
            public void onFileIconLoadingComplete(Bitmap icon) {
                // The overlay is hidden before the checks, so it goes away even when the selection
                // was cleared or the activity is finishing.
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                if(selectedTaggedImage == null) {
                    return;
                }
                if(isActivityFinished()) {
                    return;
                }
                imgLocalZoomablePreviewCustomIcon.setImageBitmap(icon);
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }

            @Override
            public void onFileIconLoadingError() {
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);
                if(selectedTaggedImage == null) {
                    return;
                }
                if(isActivityFinished()) {
                    return;
                }
                // On error the preview keeps the thumbnail or blank image, and the attacher is
                // updated to match it.
                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
        };
        selectedTaggedImage.getOriginalImageAsync(getActivity(), onFileIconLoaderListener);
    }
}
