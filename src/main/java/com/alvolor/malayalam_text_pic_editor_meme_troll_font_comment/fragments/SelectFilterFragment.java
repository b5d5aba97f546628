/*
 * Shows a full-screen dialog where the user picks filters for a trending-works list: a date range,
 * a sort order, a verified-only flag and any number of hashtags. newInstance seeds the current
 * choices, and initialize builds each area from them. Two radio-group listeners keep the
 * date-range and sort-order fields in step with whichever button is checked. On OK the hashtag
 * tokens, the two enum fields and the checkbox state go to the parent listener; on Cancel the
 * parent is told and the dialog closes. Hashtag suggestions come from an inner adapter whose
 * filter does a substring search over every hashtag the manager returned.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbDialogFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TrendingWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.widgets.HashtagCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectFilterFragment extends FbbDialogFragment {

    /**
     * Receives the OK and Cancel results; it is set only by newInstance.
     */
    SelectFiltersFragmentListener parentListener;
    /**
     * Current date-range choice, seeded by newInstance and overwritten by the date-range group's
     * listener each time a button becomes checked; this value is sent to the parent on OK.
     */
    TrendingWorksManager.FilterDateRange selectedFilterDateRange;
    TrendingWorksManager.OrderByType selectedOrderByType;
    /**
     * Initial verified-only state, used only to tick the checkbox; the value sent on OK is read
     * from the checkbox itself.
     */
    boolean selectedShowOnlyVerifiedPosts;
    /**
     * Hashtags shown as tokens when the view is built; on OK the tokens are returned, not this
     * list.
     */
    ArrayList<Hashtag> selectedHashtags;
    HashtagManager hashtagManager;
    HashtagCompletionView hashtagCompletionView;
    HashtagFilterAdapter hashtagFilterAdapter;
    SegmentedGroup sgOrderBy;
    SegmentedGroup sgDateRange;
    CheckBox chkShowOnlyVerifiedPosts;
    View llOkButton;
    View llCancelButton;

    public SelectFilterFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the dialog from the caller's current filters. The hashtags are copied into a fresh
     * list, so later changes to the caller's list do not change the tokens shown. The hashtag
     * list, date range and order type must be non-null, because addAll and the view setup's
     * toString calls use them.
     */
    public static SelectFilterFragment newInstance(
            ArrayList<Hashtag> alreadySelectedHashtags,
            TrendingWorksManager.FilterDateRange filterDateRange,
            TrendingWorksManager.OrderByType orderByType,
            boolean showOnlyVerifiedPosts,
            SelectFiltersFragmentListener aParentListener) {

        SelectFilterFragment selectFilterFragment = new SelectFilterFragment();

        selectFilterFragment.parentListener = aParentListener;

        selectFilterFragment.selectedFilterDateRange = filterDateRange;
        selectFilterFragment.selectedOrderByType = orderByType;
        selectFilterFragment.selectedShowOnlyVerifiedPosts = showOnlyVerifiedPosts;
        selectFilterFragment.selectedHashtags = new ArrayList<>();

        selectFilterFragment.selectedHashtags.addAll(alreadySelectedHashtags);

        return selectFilterFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, which is
        // why it is done here on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates with the activity's inflater and no parent, ignoring the inflater and container
        // passed in; the result lands in the inherited rootView field that initialize reads.
        inflateRootView(LayoutInflater.from(getActivity()), null);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup containerViewGroup) {
        rootView = layoutInflater.inflate(R.layout.fragment_select_filter, containerViewGroup, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows its dialog in super.onStart, so the window exists here and the
        // full-screen size set on it takes effect; getDialog is null when the fragment is not
        // shown as a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int dialfogueWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int dialogueHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(dialfogueWidth, dialogueHeight);
        }
    }

    @Override
    protected void initialize() {
        // initializeVariables must run before initializeHashtagCompletionView, which builds its
        // adapter from hashtagManager; the other areas only read fields set by newInstance.
        initializeVariables();
        initializeButtons();
        initializeSortByArea();
        initializeAdvancedFiltersArea();
        initializeFilterDateRangeArea();
        initializeHashtagCompletionView();
    }

    @Override
    protected void initializeVariables() {
        hashtagManager = HashtagManager.getInstance(getActivity());
    }

    protected void initializeHashtagCompletionView() {
        hashtagCompletionView = (HashtagCompletionView) rootView.findViewById(R.id.hashtagCompletionView);
        // Duplicate tokens are rejected, suggestions appear after one typed character, and
        // clicking a token removes it.
        hashtagCompletionView.allowDuplicates(false);
        hashtagCompletionView.setThreshold(1);
        hashtagCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        hashtagFilterAdapter = new HashtagFilterAdapter(hashtagManager.getAllHashtags());
        hashtagCompletionView.setAdapter(hashtagFilterAdapter);

        // The Search key only hides the keyboard and is consumed by returning true; any other
        // action returns false, so the view's default handling runs.
        hashtagCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(hashtagCompletionView.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // Preselected hashtags are added as tokens after the adapter is set, one token per list
        // entry.
        if (selectedHashtags.size() > 0) {
            for (Hashtag hashtag : selectedHashtags) {
                hashtagCompletionView.addObject(hashtag);
            }
        }

    }

    protected void initializeFilterDateRangeArea() {

        sgDateRange = (SegmentedGroup) rootView.findViewById(R.id.sgDateRange);
        sgDateRange.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck fires this listener with -1, which this guard skips; only a real
                // check turns the button's tag back into an enum through from().
                if (checkedId > -1) {
                    RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                    if (radioButton != null) {
                        String dateRangeTag = radioButton.getTag().toString();
                        selectedFilterDateRange = TrendingWorksManager.FilterDateRange.from(dateRangeTag);
                    }
                }
            }
        });

        // Clearing first means the following setChecked always produces a change event, so the
        // listener rewrites selectedFilterDateRange from the tag even if that button was already
        // checked in the layout. The enum's toString must equal the tag of one button in the
        // group, or findViewWithTag returns null and setChecked throws a NullPointerException.
        sgDateRange.clearCheck();
        ((RadioButton) sgDateRange.findViewWithTag(selectedFilterDateRange.toString()))
                .setChecked(true);

    }

    protected void initializeSortByArea() {

        sgOrderBy = (SegmentedGroup) rootView.findViewById(R.id.sgOrderBy);
        sgOrderBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId > -1) {
                    RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                    if (radioButton != null) {
                        String orderByType = radioButton.getTag().toString();
                        selectedOrderByType = TrendingWorksManager.OrderByType.from(orderByType);
                    }
                }
            }
        });

        // Same clear-then-check order as the date-range area: the listener turns the checked
        // button's tag back into selectedOrderByType, so the tag strings and the enum's toString
        // values must match.
        sgOrderBy.clearCheck();
        ((RadioButton) sgOrderBy.findViewWithTag(selectedOrderByType.toString()))
                .setChecked(true);

    }

    protected void initializeAdvancedFiltersArea() {

        chkShowOnlyVerifiedPosts = (CheckBox) rootView.findViewById(R.id.chkShowOnlyVerifiedPosts);
        // Only the initial state is set here; no listener is attached, because the checkbox is
        // read directly when OK is pressed.
        chkShowOnlyVerifiedPosts.setChecked(selectedShowOnlyVerifiedPosts);

    }

    @Override
    protected void initializeButtons() {

        llOkButton = rootView.findViewById(R.id.llOkButton);
        llCancelButton = rootView.findViewById(R.id.llCancelButton);

        llOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed only when returnValueToParent reports true.
                boolean dismissDialog = returnValueToParent();
                if (dismissDialog) {
                    SelectFilterFragment.this.dismiss();
                }
            }
        });
        llCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parent is notified before the dialog is dismissed, and no chosen values are
                // sent back.
                parentListener.onFilterDialogCancelClicked();
                SelectFilterFragment.this.dismiss();
            }
        });

    }

    protected boolean returnValueToParent() {

        // The token list is the source of the hashtags returned, so tokens the user deleted are
        // dropped and newly added ones are included; it is cast to ArrayList to fit the listener
        // signature.
        List<Hashtag> selectedHashtagObjects = hashtagCompletionView.getObjects();

        parentListener.onFilterDialogOkClicked(
                (ArrayList<Hashtag>) selectedHashtagObjects,
                selectedFilterDateRange,
                selectedOrderByType,
                chkShowOnlyVerifiedPosts.isChecked()
        );

        // Always true, so the OK handler always closes the dialog.
        return true;

    }

    /**
     * Implemented by the screen that opened the dialog: one call carries all four filter values on
     * OK, and the other signals Cancel.
     */
    public interface SelectFiltersFragmentListener {
        public void onFilterDialogOkClicked(ArrayList<Hashtag> selectedHashtags,
                                            TrendingWorksManager.FilterDateRange selectedFilterDateRange,
                                            TrendingWorksManager.OrderByType selectedOrderByType,
                                            boolean showOnlyVerifiedPosts);

        public void onFilterDialogCancelClicked();
    }

    /**
     * Suggestion adapter for the hashtag field: items is the list currently displayed and replaced
     * by filtering, allItemsWithoutFilter is the full list that every search scans, and viewsCache
     * keeps one inflated row per item text.
     */
    class HashtagFilterAdapter extends BaseAdapter implements Filterable {

        ArrayList<Hashtag> items;
        ArrayList<Hashtag> allItemsWithoutFilter;
        HashtagFilter filter;
        LayoutInflater inflater;
        HashMap<String, View> viewsCache;

        /**
         * Both lists start as separate copies of the given hashtags, so clearing items during
         * filtering never empties the search source.
         */
        public HashtagFilterAdapter(ArrayList<Hashtag> itemsArrayList) {
            super();
            items = new ArrayList<>();
            items.addAll(itemsArrayList);

            allItemsWithoutFilter = new ArrayList<>();
            allItemsWithoutFilter.addAll(itemsArrayList);

            filter = new HashtagFilter();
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

        /**
         * Ignores convertView and serves rows from viewsCache, keyed on the item's simple class
         * name plus its toString text; for example, a Hashtag whose toString is abc gets the key
         * Hashtag_abc. Items with equal text share one view, and the cache gains one entry for
         * each distinct text shown.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);

            if (viewsCache.containsKey(item.getClass().getSimpleName() + "_" + item.toString())) {
                convertView = viewsCache.get(item.getClass().getSimpleName() + "_" + item.toString());
            } else {
                convertView = inflater.inflate(R.layout.item_hashtag_filter, parent, false);
                TextView tvName = (TextView) convertView.findViewById(R.id.tvDisplayName);
                tvName.setText(item.toString());
                viewsCache.put(item.getClass().getSimpleName() + "_" + item.toString(), convertView);
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        public class HashtagFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // An empty or null constraint returns a copy of the list currently shown, not the
                // full list, so the suggestions stay as they were. Otherwise the constraint is
                // lower-cased, and each hashtag whose name, as stored, contains that text is kept.
                if (!TextUtils.isEmpty(constraint)) {

                    String constraintString = constraint.toString().toLowerCase();

                    // The break is checked after the count is incremented, so with resultCount 10
                    // it first fires when count reaches 11, and up to 11 matches are returned; for
                    // example, 11 of 30 matching names.
                    int resultCount = 10;
                    int count = 0;

                    ArrayList<Hashtag> filterItems = new ArrayList<Hashtag>();

                    for (Hashtag hashtag : allItemsWithoutFilter) {

                        String nameString = hashtag.getName();

                        if (nameString.contains(constraintString)) {

                            filterItems.add(hashtag);
                            count++;

                            if (count > resultCount) {
                                break;
                            }
                        }

                    }

                    results.values = filterItems;
                    results.count = filterItems.size();

                } else {
                    // Copy, since publishResults clears items before adding the results
                    results.values = new ArrayList<Hashtag>(items);
                    results.count = items.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread: items is replaced by the results, a zero count leaves it
                // empty, and notifyDataSetChanged makes the dropdown redraw.
                log("publishResults : " + constraint + " , " + results);
                items.clear();
                if (results.count != 0) {
                    items.addAll((List<Hashtag>) results.values);
                }
                notifyDataSetChanged();
            }

        }
    }
}
