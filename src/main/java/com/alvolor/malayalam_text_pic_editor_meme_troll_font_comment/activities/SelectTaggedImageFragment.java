/*
 * Runs a full-screen dialog where the user builds a search from person, category and keyword
 * tokens, pages through matching images in a grid, previews one with zoom, saves it to or removes
 * it from the device, and hands the chosen image back to a listener. initialize wires the views,
 * fills in a default keyword after a short delay and refreshes the token suggestions once the
 * manager has fetched the tags. The search button, the keyboard search action, page taps and
 * related-category taps all go through getLatestTaggedImagesFromServer, whose callback passes
 * results to updateGridViewData to refresh the grid, pager and related categories. Tapping a grid
 * item sets selectedTaggedImage and shows the confirm panel. Whether that field is null decides
 * what back does, so the show and hide methods must keep it in step with the panel.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.app.Dialog;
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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbAppCompatActivity;
import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.network.NetworkImageLoader;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TaggedImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.SendFeedbackFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.ViewSavedPlainMemesFragment;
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
 * The layout views are looked up in stages by the initialize helpers, so most fields stay null
 * until initialize has run. The confirm-panel views stay null until the first image is selected.
 */
public class SelectTaggedImageFragment extends FbbDialogFragment {

    public static final String SELECTED_TAGGED_IMAGE_ID = "SELECTED_TAGGED_IMAGE_CATEGORY_ID";

    /**
     * onTaggedImageSelected is called just before the dialog is dismissed with a chosen image.
     * onTaggedImageCancelled is called when back is pressed with nothing selected.
     * getDefaultSearchKeyword is read once, shortly after the views are built, to prefill the
     * search box.
     */
    public interface SelectTaggedImageFragmentListener {
        public void onTaggedImageSelected(TaggedImage selectedTaggedImage);
        public void onTaggedImageCancelled();
        public String getDefaultSearchKeyword();
    }

    TaggedImageFilterCompletionView taggedImageFilterCompletionView;
    ImageView imgSearchButton;

    FrameLayout flCategoryItemsContainer;
    FrameLayout flNavigationDrawer;

    TextView tvHeaderDisplayName;
    TextView tvRequestMemeButton;
    TextView tvViewSavedMemesButton;

    private View imgBackButton;

    /**
     * Caches its row views by image id, and updateGridViewData empties that cache before each
     * refresh.
     */
    TaggedImagesAdapter taggedImagesAdapter;

    TaggedImagesManager taggedImagesManager;

    View flRelatedCategoriesContainer;
    LinearLayout llRelatedCategories;
    TaggedImageFilterAdapter taggedImageFilterAdapter;

    /**
     * The same list instance is handed to taggedImagesAdapter, so it is only ever cleared and
     * refilled in place, never reassigned.
     */
    ArrayList<TaggedImage> taggedImagesToShowInGridView;
    ArrayList<TaggedImageCategory> relatedCategoriesToShowInListView;

    View llConfirmTaggedImageContainer;

    GridView gvTaggedImages;

    TextView tvCategoryDisplayName;
    TextView tvPersonDisplayName;
    TextView tvKeywords;

    View flButtonPanelLoadingOverlay;

    View btnConfirm;
    View llSaveTaggedImageToDeviceButton;

    /**
     * Non-null while an image is being previewed in the confirm panel, and also briefly after a
     * pick from the saved-memes dialog. It is cleared only by hideOnItemSelectedWindow.
     * handleBackPressed and the async preview callbacks test it for null to tell whether the panel
     * is still open.
     */
    TaggedImage selectedTaggedImage;

    View localPreviewPanel;
    ImageView imgLocalZoomablePreviewCustomIcon;
    /**
     * Created on the first preview and reused afterwards; onDestroy cleans it up and drops the
     * reference.
     */
    PhotoViewAttacher imgLocalZoomablePreviewCustomIconPhotoViewAttacher;

    LinearLayout llAvailablePageNumbers;

    /**
     * The page number is 1-based. Every search not started from a page tap resets it to 1, and
     * updatePageNumbers highlights the button that matches it.
     */
    int selectedPageNumber = 1;
    Spinner spPageSize;
    TextView tvPagerInfo;

    /**
     * Only newInstance assigns this. initialize, handleBackPressed and returnSelectedItemToCaller
     * use it without a null check, so the fragment must be created through newInstance.
     */
    SelectTaggedImageFragmentListener parentListener;

    /**
     * Stores the listener directly on the instance rather than in arguments; the caller keeps
     * ownership of it.
     */
    public static SelectTaggedImageFragment newInstance(SelectTaggedImageFragmentListener parentListener) {
        SelectTaggedImageFragment frag = new SelectTaggedImageFragment();
        frag.parentListener = parentListener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides the dialog's back handling so the hardware back key follows the same two-step
        // rule as the on-screen back button: first close the preview, then cancel.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed(){
                handleBackPressed();
            }
        };
        // A window feature must be requested before the dialog's content is set, which is why it
        // is done here while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // The window is stretched to full screen here rather than in onCreateDialog, so that
            // it applies to the window of the dialog now being shown. The null check covers the
            // case where the fragment is not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflateRootView must run first, because every initialize helper looks its views up
        // through the rootView field that it assigns.
        inflateRootView(inflater, container);
        initialize();

        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_select_tagged_image, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        // The order matters. initializeVariables sets taggedImagesManager, which
        // initializeFilterView needs to build the suggestion adapter. The grid setup creates the
        // result list and pager views before any search can run. The filter view must exist before
        // the delayed task below touches it.
        initializeVariables();
        initializeViews();
        initializeButtons();
        initializeRelatedCategoriesView();
        initializeTaggedImagesGridView();
        initializeFilterView();

        // Runs about 200 ms later, and only if the activity is still alive. It prefills the
        // listener's default keyword when it is non-empty, then asks for the keyboard. A failure
        // to show the keyboard is only printed.
        taggedImageFilterCompletionView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isActivityFinished()){
                    return;
                }

                if(!TextUtils.isEmpty(parentListener.getDefaultSearchKeyword())){
                    taggedImageFilterCompletionView.setText(parentListener.getDefaultSearchKeyword());
                }

                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(taggedImageFilterCompletionView, InputMethodManager.SHOW_IMPLICIT);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 200);

        // If the tag lists arrive, the suggestion adapter is rebuilt from them. If they fail, the
        // error is only logged and the adapter built in initializeFilterView stays in use.
        TaggedImagesManager.getInstance(getActivity()).getAllTaggedImageTagsFromServerIfRequired(false, new TaggedImagesManager.GetAllTaggedImageTagsListener(){

            @Override
            public void onGetAllTaggedImageTagsSuccessful() {

                log("onGetAllTaggedImageTagsSuccessful from SelectTaggedImage Fragment");

                reloadFilterAdapter();

            }

            @Override
            public void onGetAllTaggedImageTagsError(String message) {
                log("onGetAllTaggedImageTagsError from SelectTaggedImage Fragment : " + message);
            }

        });

    }

    /**
     * An empty hook kept for the base-class initialization sequence; the views are looked up in
     * the other helpers.
     */
    protected void initializeViews() {

    }

    protected void initializeFilterView() {
        spPageSize = (Spinner) rootView.findViewById(R.id.spPageSize);
        taggedImageFilterCompletionView = (TaggedImageFilterCompletionView) rootView.findViewById(R.id.taggedImageFilterCompletionView);
        // Stops the same person, category or keyword from being added as a token twice, including
        // when a related-category chip is tapped again.
        taggedImageFilterCompletionView.allowDuplicates(false);
        taggedImageFilterCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);


        // Built from whatever tag lists the manager already holds, which may be empty.
        // reloadFilterAdapter replaces it once the server fetch in initialize succeeds.
        taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(), taggedImagesManager.getTaggedImageCategories(), taggedImagesManager.getTaggedImageKeywords());
        taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);


        imgSearchButton = (ImageView) rootView.findViewById(R.id.imgSearchButton);
        imgSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button search always starts again from page 1, because it passes false for
                // isFromPageNumber.
                hideSoftInputKeyboard();
                getLatestTaggedImagesFromServer(false);
            }
        });

        taggedImageFilterCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. Any other action returns false so
                // the text view handles it normally.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getLatestTaggedImagesFromServer(false);
                    hideSoftInputKeyboard();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Any exception is swallowed, for example when the fragment is no longer attached and
     * getActivity returns null.
     */
    private void hideSoftInputKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(taggedImageFilterCompletionView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e){

        }
    }

    /**
     * This can be reached from an async callback after the fragment's views have gone, so it
     * returns early when the manager is missing or the activity is finishing. A fresh adapter is
     * built rather than the old one being updated, so the new lists become both the visible and
     * the unfiltered sets.
     */
    public void reloadFilterAdapter(){

        if(taggedImagesManager == null){
            return;
        }

        if(isActivityFinished()){
            return;
        }

        taggedImageFilterAdapter = new TaggedImageFilterAdapter(taggedImagesManager.getTaggedImagePersons(), taggedImagesManager.getTaggedImageCategories(), taggedImagesManager.getTaggedImageKeywords());
        taggedImageFilterCompletionView.setAdapter(taggedImageFilterAdapter);

    }

    protected void doVerifyWithUserAndSearch(final Object objectToSet){

        String title = "Search for @title@";
        if(objectToSet instanceof TaggedImagePerson){
            title = title.replace("@title@", ((TaggedImagePerson)objectToSet).getName());
        } else if (objectToSet instanceof TaggedImageCategory){
            title = title.replace("@title@", ((TaggedImageCategory)objectToSet).getName());
        }

        String message = "This will clear current search criteria";

        FbbUtils.createSimpleAlertDialog(getActivity(), title, message, true, "Search", new DialogInterface.OnClickListener() {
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
     * Ignores null. Otherwise it removes every existing token, adds the given object as the only
     * token, closes the preview, and then searches from page 1.
     */
    protected void setCurrentValueAutocompleteValueAndSearch(Object currentTaggedObject) {

        if (currentTaggedObject == null) {
            return;
        }

        for (Object existingObject : taggedImageFilterCompletionView.getObjects()) {
            taggedImageFilterCompletionView.removeObject(existingObject);
        }

        taggedImageFilterCompletionView.addObject(currentTaggedObject);

        // Clears selectedTaggedImage and hides the panel, so back after the search closes the
        // dialog instead of a preview.
        hideOnItemSelectedWindow();

        // The search runs on a later turn of the main loop, after the view has handled the token
        // change, so that getObjects there sees the new token.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getLatestTaggedImagesFromServer(false);
            }
        }, 10);


    }

    /**
     * Builds the request from the current tokens and runs it; isFromPageNumber is true only when
     * called from a page button. With no tokens, the typed text is trimmed and, if it has at least
     * 4 characters, compared case-insensitively with person names and then category names. A match
     * becomes a token, the text is cleared, and the method runs again on the next loop pass with
     * the same flag. For example, typing "Mohanlal" when a person named "mohanlal" exists searches
     * for that person. If there are still no tokens, the user is prompted and nothing is
     * requested.
     */
    private void getLatestTaggedImagesFromServer(final boolean isFromPageNumber) {
        // The host activity must be an FbbAppCompatActivity, because its progress dialog is shown
        // and dismissed around the request.
        final FbbAppCompatActivity parentActivity = (FbbAppCompatActivity) getActivity();

        List<Object> selectedObjects = taggedImageFilterCompletionView.getObjects();

        if (selectedObjects.size() == 0) {
            log("No items. Text : " + taggedImageFilterCompletionView.getText());
            final String newItem = ("" + taggedImageFilterCompletionView.getText()).trim();
            Object customObjectToAdd = null;
            // Shorter text, such as "abc", is never matched and falls through to the "select at
            // least one tag" prompt. Keywords are never matched from typed text.
            if (newItem.length() >= 4) {
                Object customPerson = null;
                for (TaggedImagePerson person : taggedImagesManager.getTaggedImagePersons()) {
                    if (person.getName().equalsIgnoreCase(newItem)) {
                        customPerson = person;
                        break;
                    }
                }

                log("customPerson : " + customPerson);
                if (customPerson == null) {
                    Object customCategory = null;
                    for (TaggedImageCategory category : taggedImagesManager.getTaggedImageCategories()) {
                        if (category.getName().equalsIgnoreCase(newItem)) {
                            customCategory = category;
                            break;
                        }
                    }

                    log("customCategory : " + customCategory);
                    if (customCategory != null) {
                        customObjectToAdd = customCategory;
                    }
                } else {
                    customObjectToAdd = customPerson;
                }
            }

            log("customObjectToAdd : " + customObjectToAdd);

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

        // Only a page tap keeps the chosen page; any new search starts at page 1.
        if(!isFromPageNumber){
            selectedPageNumber = 1;
        }

        final ArrayList<TaggedImagePerson> taggedImagePersons = new ArrayList<TaggedImagePerson>();
        final ArrayList<TaggedImageCategory> taggedImageCategories = new ArrayList<TaggedImageCategory>();
        final ArrayList<String> keywords = new ArrayList<String>();

        // Splits the tokens into the three lists the manager expects. A token of any other type is
        // left out of the request.
        for (Object objToAdd : selectedObjects) {
            if (objToAdd instanceof TaggedImagePerson) {
                taggedImagePersons.add((TaggedImagePerson) objToAdd);
            } else if (objToAdd instanceof TaggedImageCategory) {
                taggedImageCategories.add((TaggedImageCategory) objToAdd);
            } else if (objToAdd instanceof String) {
                keywords.add((String) objToAdd);
            }
        }

        // This is reached with no tokens only when the typed text was too short or matched
        // nothing.
        if (selectedObjects.size() == 0) {
            FbbUtils.showShortToast(getActivity(), "Please select at least one tag from the list");
            taggedImageFilterCompletionView.post(new Runnable() {
                @Override
                public void run() {

                    if(isActivityFinished()){
                        return;
                    }

                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(taggedImageFilterCompletionView, InputMethodManager.SHOW_IMPLICIT);
                        // The suggestion list is reopened only when at least 2 characters are
                        // typed, so the user can pick a tag from it.
                        if (taggedImageFilterCompletionView.getText() != null && taggedImageFilterCompletionView.getText().length() >= 2) {
                            taggedImageFilterCompletionView.showDropDown();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            return;
        }

        // The progress dialog is dismissed first in both callbacks, before the finished-activity
        // check, so it never stays on screen after the fragment has gone.
        parentActivity.showProgressDialog("Getting Images", "Please Wait...");

        // Defaults to 50 when the spinner has no selection or its value does not parse as an int.
        // updatePageNumbers reads the same spinner so the page count matches.
        int pageSize = 50;
        try {
            pageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
        } catch (Exception e){
            e.printStackTrace();
        }

        log("Filter : " + TextUtils.join(", ", selectedObjects) + " | pageSize : " + pageSize);

        // The current page number is sent along, so a page tap requests that page with the same
        // tokens.
        taggedImagesManager.getTaggedImagesFromServer(taggedImagePersons, taggedImageCategories, keywords, pageSize, selectedPageNumber, new TaggedImagesManager.GetTaggedImagesListener() {
            @Override
            public void onGetTaggedImagesSuccessful(final ArrayList<TaggedImage> taggedImages, final ArrayList<TaggedImageCategory> taggedImageCategories, final JSONObject pagingInfo) {
                parentActivity.dismissProgressDialog();

                if(isActivityFinished()){
                    return;
                }

                updateGridViewData(taggedImages, taggedImageCategories, pagingInfo);

            }

            @Override
            public void onGetTaggedImagesError(String message) {
                parentActivity.dismissProgressDialog();

                if(isActivityFinished()){
                    return;
                }

                // On failure, the grid, pager and related categories are emptied by passing empty
                // lists and null paging info, then the server message is shown.
                updateGridViewData(new ArrayList<TaggedImage>(), new ArrayList<TaggedImageCategory>(), null);
                FbbUtils.showShortToast(getActivity(), "Failed to get images. " + message);
            }
        });

    }

    /**
     * Refills the shared list in place and empties the adapter's view cache. This makes every row
     * inflate afresh and load its own thumbnail. A late thumbnail for an image no longer cached is
     * only logged.
     */
    private void updateGridViewData(ArrayList<TaggedImage> taggedImages, ArrayList<TaggedImageCategory> taggedImageCategories, JSONObject pagingInfo) {
        log("updateGridViewData : " + taggedImages + " , " + taggedImages.size());
        taggedImagesToShowInGridView.clear();
        taggedImagesToShowInGridView.addAll(taggedImages);
        taggedImagesAdapter.viewsCache.clear();
        taggedImagesAdapter.notifyDataSetChanged();

        if(pagingInfo == null){
            tvPagerInfo.setText("");
        } else {
            try {
                // numberOfRows is read as a string, giving text such as "120 results". If the key
                // is missing, the JSONException is printed and the previous text stays.
                tvPagerInfo.setText(pagingInfo.getString("numberOfRows") + " results");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        updatePageNumbers(pagingInfo);
        updateRelatedCategoriesView(taggedImageCategories);
    }

    private void initializeRelatedCategoriesView() {
        relatedCategoriesToShowInListView = new ArrayList<TaggedImageCategory>();

        flRelatedCategoriesContainer = rootView.findViewById(R.id.flRelatedCategoriesContainer);
        flRelatedCategoriesContainer.setVisibility(View.GONE);

        llRelatedCategories = (LinearLayout) flRelatedCategoriesContainer.findViewById(R.id.llRelatedCategories);
    }

    /**
     * An empty category list only hides the container. The old chips stay inside it until the next
     * non-empty update removes them.
     */
    private void updateRelatedCategoriesView(ArrayList<TaggedImageCategory> taggedImageCategories) {

        relatedCategoriesToShowInListView.clear();
        relatedCategoriesToShowInListView.addAll(taggedImageCategories);

        if (relatedCategoriesToShowInListView.size() == 0) {
            flRelatedCategoriesContainer.setVisibility(View.GONE);
            return;
        }

        flRelatedCategoriesContainer.setVisibility(View.VISIBLE);
        llRelatedCategories.removeAllViews();

        log("updateRelatedCategoriesView : " + relatedCategoriesToShowInListView.size());

        // 5 dp is used both as each chip's left margin and as its padding on all sides.
        final int marginPx = FbbUtils.convertDpToPixels(getActivity(), 5);

        final OnClickListener tvClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                log("tvClicked : " + v.getTag());

                // The tag holds the category id boxed as a Long by setTag below, and the manager
                // looks the category up again by that id.
                TaggedImageCategory taggedImageCategory = taggedImagesManager.getTaggedImageCategoryFromId((Long)v.getTag());

                if(taggedImageCategory != null){
                    // The category is added next to the existing tokens rather than replacing
                    // them. A category already present is refused because duplicates are turned
                    // off, and the search then runs with the tokens unchanged.
                    taggedImageFilterCompletionView.addObject(taggedImageCategory);

                    taggedImageFilterCompletionView.post(new Runnable() {
                        @Override
                        public void run() {
                            getLatestTaggedImagesFromServer(false);
                        }
                    });

                }

            }
        };

        for (final TaggedImageCategory taggedImageCategory : relatedCategoriesToShowInListView) {
            TextView tvCategoryName = new TextView(getActivity());
            tvCategoryName.setText(taggedImageCategory.getName());
            tvCategoryName.setTag(taggedImageCategory.getId());

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = marginPx;            tvCategoryName.setLayoutParams(layoutParams);
            tvCategoryName.setPadding(marginPx, marginPx, marginPx, marginPx);

            tvCategoryName.setOnClickListener(tvClickListener);

            llRelatedCategories.addView(tvCategoryName);
        }
    }

    /**
     * Rebuilds one button per page from the total row count, rounding up. For example, 120 rows
     * with a page size of 50 gives 120 / 50 = 2 with a remainder of 20, so 3 buttons; 100 rows
     * gives exactly 2. The row is always cleared first, so missing paging info or zero rows leaves
     * no buttons.
     */
    private void updatePageNumbers(JSONObject pagingInfo) {

        llAvailablePageNumbers.removeAllViews();

        if(pagingInfo == null){
            return;
        }

        // optInt falls back to 0 when the key is missing or not a number, which leads to the empty
        // pager below.
        int totalNumberOfRecords = pagingInfo.optInt("numberOfRows", 0);

        if(totalNumberOfRecords == 0){
            return;
        }

        int pageSize = 50;
        try {
            pageSize = Integer.parseInt(spPageSize.getSelectedItem().toString());
        } catch (Exception e){
            e.printStackTrace();
        }

        int remainder = totalNumberOfRecords % pageSize;
        int pageCount = totalNumberOfRecords / pageSize;

        if(remainder > 0){
            pageCount++;
        }

        int marginHorizontalPx = FbbUtils.convertDpToPixels(getActivity(), 10);
        int marginVerticalPx = FbbUtils.convertDpToPixels(getActivity(), 6);
        int marginPx = FbbUtils.convertDpToPixels(getActivity(), 5);

        for(int i = 1; i <= pageCount; i++){

            TextView tvPageNumber = new TextView(getActivity());
            tvPageNumber.setText("" + i);
            tvPageNumber.setTag(i);
            tvPageNumber.setPadding(marginHorizontalPx, marginVerticalPx, marginHorizontalPx, marginVerticalPx);
            tvPageNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            // Only the button for selectedPageNumber is highlighted, using the theme's dark
            // primary colour.
            if(i == selectedPageNumber){
                tvPageNumber.setBackgroundColor(FbbUtils.getColorValueFromOfTheme(getActivity(), R.attr.primary_dark));
                tvPageNumber.setTextColor(getResources().getColor(R.color.primary_text_light));
            }

            llAvailablePageNumbers.addView(tvPageNumber);

            // The margin is set after addView, because LinearLayout only gives a view default
            // layout params when it is added.
            if(tvPageNumber.getLayoutParams() != null){
                ((LinearLayout.LayoutParams)tvPageNumber.getLayoutParams()).leftMargin = marginPx;
            }

            tvPageNumber.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    log("Clicked : " + view.getTag());

                    // The tag is the boxed page index i, so the Integer cast matches it.
                    selectedPageNumber = (Integer)view.getTag();

                    // Passing true keeps the tapped page instead of resetting to 1. The rebuilt
                    // pager in the response then highlights that page.
                    getLatestTaggedImagesFromServer(true);
                }
            });

        }
    }

    /**
     * The list is created before the adapter, which keeps a reference to it rather than a copy.
     */
    private void initializeTaggedImagesGridView() {
        taggedImagesToShowInGridView = new ArrayList<TaggedImage>();


        llAvailablePageNumbers = (LinearLayout) rootView.findViewById(R.id.llAvailablePageNumbers);
        tvPagerInfo = (TextView) rootView.findViewById(R.id.tvPagerInfo);

        gvTaggedImages = (GridView) rootView.findViewById(R.id.gvTaggedImages);
        gvTaggedImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the confirm panel for the tapped image by way of setSelectedTaggedImage.
                setSelectedTaggedImage(taggedImagesAdapter.getItem(position));
            }
        });
        taggedImagesAdapter = new TaggedImagesAdapter(getActivity(), taggedImagesToShowInGridView);
        gvTaggedImages.setAdapter(taggedImagesAdapter);
    }

    @Override
    protected void initializeVariables() {
        tvHeaderDisplayName = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);

        taggedImagesManager = TaggedImagesManager.getInstance(getActivity());

        flCategoryItemsContainer = (FrameLayout) rootView.findViewById(R.id.flCategoryItemsContainer);
        flNavigationDrawer = (FrameLayout) rootView.findViewById(R.id.flNavigationDrawer);

        llConfirmTaggedImageContainer = rootView.findViewById(R.id.llConfirmTaggedImageContainer);
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    @Override
    protected void initializeButtons() {
        // Uses the same path as the dialog's back key, so the on-screen button also closes an open
        // preview before it cancels.
        imgBackButton = rootView.findViewById(R.id.imgBackButton);
        imgBackButton.setClickable(true);
        imgBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackPressed();
            }
        });

        tvRequestMemeButton = (TextView) rootView.findViewById(R.id.tvRequestMemeButton);
        tvRequestMemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendFeedbackDialog();
            }
        });

        tvViewSavedMemesButton = (TextView) rootView.findViewById(R.id.tvViewSavedMemesButton);
        tvViewSavedMemesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSavedMemesDialog();
            }
        });
    }

    /**
     * Opens the feedback form titled "Request Meme" as a separate dialog; nothing happens here
     * when it finishes.
     */
    public void showSendFeedbackDialog() {
        SendFeedbackFragment fragment = SendFeedbackFragment.newInstance("Request Meme", new SendFeedbackFragment.SendFeedbackFragmentListener(){

            @Override
            public void onSendFeedbackDone() {

            }

        });

        fragment.show(getFragmentManager(), "fragment_send_feedback");
    }

    /**
     * Opens the saved-memes dialog. A non-null pick is returned to the caller at once, skipping
     * this fragment's confirm panel; a null result leaves this dialog open.
     */
    public void showSavedMemesDialog() {
        ViewSavedPlainMemesFragment fragment = ViewSavedPlainMemesFragment.newInstance(new ViewSavedPlainMemesFragment.ViewSavedPlainMemesFragmentListener(){

            @Override
            public void onViewSavedPlainMemesFragmentDone(TaggedImage selectedTaggedImage) {
                log("onViewSavedPlainMemesFragmentDone : " + selectedTaggedImage);

                if(selectedTaggedImage != null){
                    SelectTaggedImageFragment.this.selectedTaggedImage = selectedTaggedImage;
                    returnSelectedItemToCaller();
                }

            }

        });

        fragment.show(getFragmentManager(), "fragment_list_saved_plain_memes");
    }

    /**
     * Releases the zoom attacher's hold on the preview image and drops the reference.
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

    /**
     * The field must be set before showOnItemSelectedWindow runs, because it reads every value
     * from selectedTaggedImage.
     */
    private void setSelectedTaggedImage(TaggedImage taggedImage) {
        selectedTaggedImage = taggedImage;
        showOnItemSelectedWindow();
    }

    /**
     * Initializes the panel views on first use only. It fills in the category, person and keywords
     * (prefixed with "#") and loads the preview. If the image is already saved publicly, the
     * button reads "Remove From Device" and the image's JSON is written to cache if missing;
     * otherwise it reads "Save To Device". The button is made visible again because a previous
     * save or remove hid it.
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

        if(selectedTaggedImage.isSavedToDiskAsPublic()){

            TextView tvSaveTaggedImageToDeviceButtonText = (TextView)llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText);

            tvSaveTaggedImageToDeviceButtonText .setText("Remove From Device");

            if(!selectedTaggedImage.isJsonSavedInCache(getActivity())){
                selectedTaggedImage.saveJsonToCache(getActivity());
            }
        } else {

            TextView tvSaveTaggedImageToDeviceButtonText = (TextView)llSaveTaggedImageToDeviceButton.findViewById(R.id.llSaveTaggedImageToDeviceButtonText);
            tvSaveTaggedImageToDeviceButtonText .setText("Save To Device");

        }

        llSaveTaggedImageToDeviceButton.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the image's public saved state for the current selection. The button is then hidden
     * until the panel is shown again, so the same action cannot be repeated on a stale label.
     */
    public void saveOrRemoveSelectedTaggedImageToOrFromDisk() {

        if(selectedTaggedImage.isSavedToDiskAsPublic()){

            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Removing : " + selectedTaggedImage);

            selectedTaggedImage.removeFromDiskAsPublic();
        } else {
            log("saveOrRemoveSelectedTaggedImageToOrFromDisk Saving : " + selectedTaggedImage);

            selectedTaggedImage.saveToDiskAsPublic(getActivity());
        }

        llSaveTaggedImageToDeviceButton.setVisibility(View.GONE);
    }

    /**
     * The listener is called before dismiss, while the fragment is still attached.
     */
    public void returnSelectedItemToCaller() {

        log("returnSelectedItemToCaller : " + selectedTaggedImage);

        parentListener.onTaggedImageSelected(selectedTaggedImage);
        dismiss();
    }

    /**
     * An open preview or a pending selection is cleared first; only when nothing is selected does
     * back notify the listener and close the dialog.
     */
    public void handleBackPressed() {
        if(selectedTaggedImage != null){
            hideOnItemSelectedWindow();
        } else {
            parentListener.onTaggedImageCancelled();
            dismiss();
        }
    }

    /**
     * Keeps initializeConfirmImageDialog to a single run, so its listeners are attached once.
     */
    boolean isConfirmImageDialogInitialized = false;
    /**
     * Looks up the confirm panel's views and attaches their listeners. Tapping the row around the
     * person or category name asks whether to restart the search with that value alone. Tapping
     * the panel background closes the preview, the save button toggles the device copy, and
     * confirm returns the image to the caller.
     */
    private void initializeConfirmImageDialog() {

        btnConfirm = llConfirmTaggedImageContainer.findViewById(R.id.llConfirmImageButton);
        llSaveTaggedImageToDeviceButton = llConfirmTaggedImageContainer.findViewById(R.id.llSaveTaggedImageToDeviceButton);

        tvPersonDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvPersonDisplayName);
        ((View)tvPersonDisplayName.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getPerson());
            }
        });

        tvCategoryDisplayName = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvCategoryDisplayName);
        ((View)tvCategoryDisplayName.getParent()).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doVerifyWithUserAndSearch(selectedTaggedImage.getCategory());
            }
        });
        tvKeywords = (TextView) llConfirmTaggedImageContainer.findViewById(R.id.tvKeywords);

        flButtonPanelLoadingOverlay = llConfirmTaggedImageContainer.findViewById(R.id.flLoadingOverlay);

        // The preview panel is looked up from rootView, not from the confirm container.
        localPreviewPanel = rootView.findViewById(R.id.localPreviewPanel);
        imgLocalZoomablePreviewCustomIcon = (ImageView) localPreviewPanel.findViewById(R.id.imgLocalZoomablePreviewCustomIcon);


        llConfirmTaggedImageContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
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
            public void onClick(View view) {
                returnSelectedItemToCaller();
            }
        });



    }

    /**
     * The field is cleared as well as the panel hidden; callers and back handling rely on the two
     * staying in step.
     */
    public void hideOnItemSelectedWindow() {
        selectedTaggedImage = null;
        llConfirmTaggedImageContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the cached thumbnail at once when there is one, and clears the image otherwise. It
     * then asks for the full image asynchronously while the loading overlay covers the buttons.
     * The attacher is created on first use and only told to update afterwards.
     */
    private void setUpLocalZoomableImageView() {

        if(NetworkImageLoader.hasImageUrlInCache(selectedTaggedImage.getThumbnailUrl())){

            try {
                Bitmap localSmallImageBitmap = NetworkImageLoader.getBitmapSync(selectedTaggedImage.getThumbnailUrl());

                imgLocalZoomablePreviewCustomIcon.setImageBitmap(localSmallImageBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            imgLocalZoomablePreviewCustomIcon.setImageBitmap(null);
        }

        if(imgLocalZoomablePreviewCustomIconPhotoViewAttacher != null) {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
        } else {
            imgLocalZoomablePreviewCustomIconPhotoViewAttacher = new PhotoViewAttacher(imgLocalZoomablePreviewCustomIcon);
        }

        flButtonPanelLoadingOverlay.setVisibility(View.VISIBLE);

        // Both callbacks hide the overlay first. They then return without touching the view if the
        // preview was closed in the meantime, which leaves selectedTaggedImage null, or if the
        // activity is finishing.
        FileIconLoader.OnFileIconLoaderListener fileIconLoadedListener = new FileIconLoader.OnFileIconLoaderListener(){

            @Override
            public void onFileIconLoadingComplete(Bitmap bitmap) {
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);

                if (selectedTaggedImage == null) {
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
                flButtonPanelLoadingOverlay.setVisibility(View.GONE);

                if (selectedTaggedImage == null) {
                    return;
                }

                if(isActivityFinished()){
                    return;
                }

                imgLocalZoomablePreviewCustomIconPhotoViewAttacher.update();
            }
        };

        selectedTaggedImage.getOriginalImageAsync(getActivity(), fileIconLoadedListener);
    }

    /**
     * Supplies the token suggestions. allItemsWithoutFilter keeps every person, then every
     * category, then every keyword, in that order. items is the currently filtered subset that the
     * list shows, and the filter replaces its contents.
     */
    class TaggedImageFilterAdapter extends BaseAdapter implements Filterable {

        TaggedImageFilter filter;
        LayoutInflater inflater;

        ArrayList<Object> items;
        ArrayList<Object> allItemsWithoutFilter;

        HashMap<String, View> viewsCache;

        public TaggedImageFilterAdapter(ArrayList<TaggedImagePerson> taggedImagePersons, ArrayList<TaggedImageCategory> taggedImageCategories, ArrayList<String> taggedImageKeywords) {
            items = new ArrayList<Object>();
            items.addAll(taggedImagePersons);
            items.addAll(taggedImageCategories);
            items.addAll(taggedImageKeywords);

            allItemsWithoutFilter = new ArrayList<Object>();
            allItemsWithoutFilter.addAll(taggedImagePersons);
            allItemsWithoutFilter.addAll(taggedImageCategories);
            allItemsWithoutFilter.addAll(taggedImageKeywords);

            this.filter = new TaggedImageFilter();
            this.inflater = getActivity().getLayoutInflater();
            this.viewsCache = new HashMap<String, View>();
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            View result = null;
            if (viewsCache.containsKey(item.getClass().getSimpleName() + "_" + item.toString())) {
                result = viewsCache.get(item.getClass().getSimpleName() + "_" + item.toString());
            } else {

                if (item instanceof TaggedImagePerson) {
                    result = inflater.inflate(R.layout.item_ll_tagged_filter_person, parent, false);
                } else if (item instanceof TaggedImageCategory) {
                    TaggedImageCategory taggedImageCategory = (TaggedImageCategory) item;

                    result = inflater.inflate(R.layout.item_ll_tagged_filter_category, parent, false);
                } else if (item instanceof String) {
                    result = inflater.inflate(R.layout.item_ll_tagged_filter_keyword, parent, false);
                }

                ((TextView)result.findViewById(R.id.tvDisplayName)).setText(item.toString());

                viewsCache.put(item.getClass().getSimpleName() + "_" + item.toString(), result);
            }

            return result;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public class TaggedImageFilter extends Filter {

            /**
             * Runs on the filter's worker thread. A non-empty constraint keeps every unfiltered
             * item whose text contains it, ignoring case; for example "mo" keeps "Mohan" and the
             * keyword "mood". An empty constraint returns a copy of the current items rather than
             * the full list.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                log("performFiltering : " + constraint + " , ");

                FilterResults results = new FilterResults();

                if (!TextUtils.isEmpty(constraint)) {

                    ArrayList<Object> newItems = new ArrayList<Object>();
                    String selectedKeyword = constraint.toString().toLowerCase();

                    for (Object thisItem : allItemsWithoutFilter) {

                        if (thisItem.toString().toLowerCase().contains(selectedKeyword)) {
                            newItems.add(thisItem);
                        }
                    }

                    results.values = newItems;
                    results.count = newItems.size();

                } else {
                    // A copy, since publishResults clears items before adding the results
                    ArrayList<Object> currentItems = new ArrayList<Object>(items);
                    results.values = currentItems;
                    results.count = currentItems.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                log("publishResults : " + constraint + " , " + results);

                items.clear();

                if (results.count != 0) {
                    items.addAll((List<Object>) results.values);
                }

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Backed by the fragment's shared result list rather than ArrayAdapter's own storage, which is
     * why getCount and getItem are overridden. It keeps one inflated view per image id and ignores
     * convertView.
     */
    static class TaggedImagesAdapter extends ArrayAdapter<TaggedImage> {

        Context context;
        ArrayList<TaggedImage> items;
        LayoutInflater layoutInflater;
        HashMap<Long, View> viewsCache;

        public TaggedImagesAdapter(Context context, ArrayList<TaggedImage> items) {
            super(context, 0);

            this.context = context;
            this.items = items;
            this.layoutInflater = LayoutInflater.from(context);
            this.viewsCache = new HashMap<Long, View>();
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
        public View getView(int position, final View convertView, final ViewGroup parent) {

            final TaggedImage taggedImage = getItem(position);

            View taggedImageView = null;
            final View viewToReturn;
            // The thumbnail is requested only when a view is first inflated for an id; later calls
            // return the cached view as it is.
            if (!viewsCache.containsKey(taggedImage.getId())) {

                taggedImageView = layoutInflater.inflate(R.layout.item_ll_tagged_image, parent, false);
                viewToReturn = taggedImageView;

                taggedImage.getThumbnailAsync(context, new FileIconLoader.OnFileIconLoaderListener() {
                    @Override
                    public void onFileIconLoadingComplete(Bitmap bitmap) {

                        // If updateGridViewData has emptied the cache since the request, the
                        // bitmap is dropped and only logged. The check looks only at the id, so a
                        // refill that brings the same id back would still accept it.
                        if(viewsCache.containsKey(taggedImage.getId())){
                            ImageView imgPreview = ((ImageView) viewToReturn.findViewById(R.id.imageView));
                            imgPreview.setImageBitmap(bitmap);
                        } else {
                            FbbUtils.log("onFileIconLoadingComplete  taggedImage view not in cache : " + taggedImage);
                        }
                    }

                    @Override
                    public void onFileIconLoadingError() {

                    }
                });

                // The view is cached right after the request starts, so the completion check above
                // finds it.
                viewsCache.put(taggedImage.getId(), taggedImageView);
            } else {
                taggedImageView = viewsCache.get(taggedImage.getId());
            }

            return taggedImageView;
        }

    }

}
