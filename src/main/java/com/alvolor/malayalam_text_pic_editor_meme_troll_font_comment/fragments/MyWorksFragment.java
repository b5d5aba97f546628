/*
 * Shows the user's saved exported images in a two-column grid, filtered by the category chosen
 * from a row of tabs. onCreateView only wires the sticker-pack button. The rest of the setup
 * happens on the first doInitIfNecessary call, which also starts the first load. Picking a tab
 * stores that category's id in a static field, which
 * getExportedEditorImageCategoryToUseForNewInsertion reads, and reloads the grid through
 * LoadMyWorksAsyncTask; the task clears myWorks before its background read and appends the results
 * afterwards. A lazily built category overlay lets the user drag categories into a new order,
 * saves that order on Done and rebuilds the tabs.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.boilerplate.widgets.recyclerview.FbbRecyclerView;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.MainActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.ExportedEditorImageCategoriesRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.MyWorksRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.ExportedEditorImagesManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.StickerPacksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImageCategory;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.RemoveDefaultWatermarkType;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas.StickerPack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;

public class MyWorksFragment extends FbbFragment {

    /**
     * Set once by doInitIfNecessary. Until then the grid, tabs and manager are null, which is why
     * startLoadingMyWorks refuses to run before it.
     */
    boolean isInitialized = false;

    ArrayList<ExportedEditorImage> myWorks;
    MyWorksRecyclerAdapter myWorksRecyclerAdapter;
    MyWorksFragmentListener parentListener;
    RecyclerView rvMyWorks;
    StaggeredGridLayoutManager staggeredGridLayoutManager;
    View llRemoveAdsForOneYear;
    LoadMyWorksAsyncTask loadMyWorksAsyncTask;
    View btnAddStickerPackToWhatsApp;

    ExportedEditorImagesManager exportedEditorImagesManager;
    ArrayList<ExportedEditorImageCategory> exportedEditorImageCategoriesToShow;
    ExportedEditorImageCategory selectedExportedEditorImageCategory;
    TabLayout tlExportedEditorImageCategories;
    View imgManageExportedEditorImageCategoryButton;
    View llExportedEditorImageCategoryContainer;
    View llManageExportedEditorImageCategoriesDoneButton;
    FbbRecyclerView rvExportedEditorImageCategories;
    ArrayList<ExportedEditorImageCategory> categoriesToShowInExportedEditorImageCategoryRecyclerView;
    ExportedEditorImageCategoriesRecyclerAdapter exportedEditorImageCategoryRecyclerAdapter;
    ItemTouchHelper rvExportedEditorImageCategoriesItemTouchHelper;
    /**
     * -1 means no tab has been picked yet. The field is static, so it is shared by every instance
     * and outlives this fragment; setSelectedExportedEditorImageCategory updates it.
     */
    public static int exportedEditorImageCategoryIdToUseForNewInsertion = -1;
    /**
     * Nothing in this class sets this to true. doInitIfNecessary reads it, reloads if it is set,
     * and clears it.
     */
    public static boolean reloadMyWorksOnShow = false;

    /**
     * Callbacks to the host activity. onAttach casts the activity to this type, so a host that
     * does not implement it fails there with a ClassCastException.
     */
    public interface MyWorksFragmentListener extends FbbFragmentEvents {
        void onMyWorkShareClicked(ExportedEditorImage clickedExportedEditorImage);

        void onMyWorkSelected(ExportedEditorImage selectedExportedEditorImage, ExportedEditorImageCategory category);

        void onAddToWhatsAppClicked();

        void onNoWorksYetClicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the sticker button is wired here. The grid, tabs and premium area are left for
        // doInitIfNecessary.
        inflateRootView(inflater, container);
        this.initialize();
        return this.rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        this.rootView = inflater.inflate(R.layout.fragment_my_works, container, false);
        return this.rootView;
    }

    /**
     * Returns true only on the first call. Later calls return false and reload only when
     * reloadMyWorksOnShow is set. The order of steps matters: the manager must exist before the
     * categories area reads it, and the selected category must be set before startLoadingMyWorks,
     * whose task reads its id. isInitialized is set first so that the final startLoadingMyWorks is
     * not refused.
     */
    public boolean doInitIfNecessary() {
        if (isInitialized) {
            if (reloadMyWorksOnShow) {
                startLoadingMyWorks();
                reloadMyWorksOnShow = false;
            }
            return false;
        }
        this.isInitialized = true;
        // Clears any pending reload request, because the full load below already covers it.
        this.reloadMyWorksOnShow = false;
        this.initializeVariables();
        this.initializeButtons();
        this.initializeRecyclerViews();
        this.initializePurchasePremiumArea();
        this.initializeCategoriesArea();
        this.startLoadingMyWorks();
        return true;
    }

    @Override
    protected void initialize() {
        btnAddStickerPackToWhatsApp = rootView.findViewById(R.id.btnAddStickerPackToWhatsApp);
        btnAddStickerPackToWhatsApp.setClickable(true);
        btnAddStickerPackToWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentListener.onAddToWhatsAppClicked();

            }
        });
        // The button stays visible when there is no default pack. It is hidden once the add button
        // has been clicked for that pack.
        StickerPack defaultStickerPack = StickerPacksManager.getInstance(getActivity()).getDefaultStickerPack();

        if (defaultStickerPack != null) {
            if (StickerPacksManager.getInstance(getActivity()).isAddToWhatsAppButtonClickedAtLeastOnce(defaultStickerPack)) {
                hideAddStickerPackButton();
            }
        }
    }

    public void hideAddStickerPackButton() {
        btnAddStickerPackToWhatsApp.setVisibility(View.GONE);
    }

    @Override
    protected void initializeVariables() {
        exportedEditorImagesManager = ExportedEditorImagesManager.getInstance(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.parentListener = (MyWorksFragmentListener) activity;
    }

    protected void initializeCategoriesArea() {
        tlExportedEditorImageCategories = (TabLayout) rootView.findViewById(R.id.tlExportedEditorImageCategories);
        exportedEditorImageCategoriesToShow = new ArrayList<>();
        // get(0) throws if the manager returns no categories. The first category becomes the
        // initial selection.
        exportedEditorImageCategoriesToShow.addAll(exportedEditorImagesManager.getAllExportedEditorImageCategories());
        selectedExportedEditorImageCategory = exportedEditorImageCategoriesToShow.get(0);

        // TabLayout selects the first tab added while the listener is not yet registered, so no
        // callback fires for it. That is why the selection was set directly above and the static
        // id is left untouched.
        for (ExportedEditorImageCategory exportedEditorImageCategory : exportedEditorImageCategoriesToShow) {
            TabLayout.Tab newTab = tlExportedEditorImageCategories.newTab();
            newTab.setText(exportedEditorImageCategory.displayName);
            newTab.setTag(exportedEditorImageCategory);
            tlExportedEditorImageCategories.addTab(newTab);
        }

        // Only a new selection matters here; reselecting the current tab does nothing.
        tlExportedEditorImageCategories.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                log("setSelectedExportedEditorImageCategory : " + tab.getTag());
                setSelectedExportedEditorImageCategory((ExportedEditorImageCategory) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        imgManageExportedEditorImageCategoryButton = rootView.findViewById(R.id.imgManageExportedEditorImageCategoryButton);
        imgManageExportedEditorImageCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManageExportedEditorImageCategoryPopup();
            }
        });
    }

    /**
     * Prefers the id of the tab the user last picked. Otherwise it reads the first category from
     * the manager through the application context. For example, with no tab picked and categories
     * whose first id is 5, it returns 5. A null context or any exception falls through to 1000.
     */
    public static int getExportedEditorImageCategoryToUseForNewInsertion() {
        try {
            if (MyWorksFragment.exportedEditorImageCategoryIdToUseForNewInsertion != -1)
                return MyWorksFragment.exportedEditorImageCategoryIdToUseForNewInsertion;
            Context context = FbbApplication.getSharedApplicationContext();
            if (context != null) {
                ExportedEditorImageCategory firstExportedEditorImageCategory = ExportedEditorImagesManager.getInstance(context).getAllExportedEditorImageCategories().get(0);
                return firstExportedEditorImageCategory.getId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1000;
    }


    /**
     * Rebuilds the tabs from the manager after the overlay saves a new order. The tab listener
     * stays attached, so any selection the TabLayout makes while the tabs are re-added goes
     * through setSelectedExportedEditorImageCategory.
     */
    private void reloadCategoriesArea() {
        exportedEditorImageCategoriesToShow.clear();
        exportedEditorImageCategoriesToShow.addAll(exportedEditorImagesManager.getAllExportedEditorImageCategories());
        tlExportedEditorImageCategories.removeAllTabs();
        for (ExportedEditorImageCategory exportedEditorImageCategory : exportedEditorImageCategoriesToShow) {
            TabLayout.Tab newTab = tlExportedEditorImageCategories.newTab();
            newTab.setText(exportedEditorImageCategory.displayName);
            newTab.setTag(exportedEditorImageCategory);
            tlExportedEditorImageCategories.addTab(newTab);
        }
    }


    /**
     * Besides reloading the grid, this makes the chosen category the one that
     * getExportedEditorImageCategoryToUseForNewInsertion returns.
     */
    private void setSelectedExportedEditorImageCategory(ExportedEditorImageCategory exportedEditorImageCategory) {
        selectedExportedEditorImageCategory = exportedEditorImageCategory;
        MyWorksFragment.exportedEditorImageCategoryIdToUseForNewInsertion = selectedExportedEditorImageCategory.getId();
        startLoadingMyWorks();
    }

    /**
     * The container is looked up in the activity's views, not in rootView. It is built only once,
     * from showManageExportedEditorImageCategoryPopup. Long-press drag and swipe are both
     * disabled, so a drag starts only when the adapter calls doStartDrag.
     */
    public void initExportedEditorImageCategoryPopup() {
        this.llExportedEditorImageCategoryContainer = getActivity().findViewById(R.id.llManageExportedEditorImageCategoriesContainer);
        this.llExportedEditorImageCategoryContainer.setVisibility(View.GONE);
        this.llManageExportedEditorImageCategoriesDoneButton = this.llExportedEditorImageCategoryContainer.findViewById(R.id.llManageExportedEditorImageCategoriesDoneButton);
        this.llManageExportedEditorImageCategoriesDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the dragged order first, so that reloadCategoriesArea reads the new order
                // back from the manager.
                hideExportedEditorImageCategoryPopup(true);
                reloadCategoriesArea();
            }
        });
        categoriesToShowInExportedEditorImageCategoryRecyclerView = new ArrayList<>();
        rvExportedEditorImageCategories = (FbbRecyclerView) this.llExportedEditorImageCategoryContainer.findViewById(R.id.rvExportedEditorImageCategories);
        rvExportedEditorImageCategories.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvExportedEditorImageCategories.setLayoutManager(linearLayoutManager);
        // The adapter shares categoriesToShowInExportedEditorImageCategoryRecyclerView with onMove
        // and with the save in hideExportedEditorImageCategoryPopup, so the list must be cleared
        // and refilled, never replaced.
        exportedEditorImageCategoryRecyclerAdapter = new ExportedEditorImageCategoriesRecyclerAdapter(getActivity(), categoriesToShowInExportedEditorImageCategoryRecyclerView, rvExportedEditorImageCategories, 100, new ExportedEditorImageCategoriesRecyclerAdapter.ExportedEditorImageCategoriesRecyclerAdapterListener() {
            @Override
            public void doStartDrag(ExportedEditorImageCategory exportedEditorImageCategory, RecyclerView.ViewHolder viewHolder) {
                log("doStartDrag : " + exportedEditorImageCategory);
                rvExportedEditorImageCategoriesItemTouchHelper.startDrag(viewHolder);
            }
        });
        rvExportedEditorImageCategories.setAdapter(exportedEditorImageCategoryRecyclerAdapter);
        rvExportedEditorImageCategoriesItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                log("onMove");
                Collections.swap(categoriesToShowInExportedEditorImageCategoryRecyclerView, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                exportedEditorImageCategoryRecyclerAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                log("Swiped");
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                log("Moved");
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

        });
        rvExportedEditorImageCategoriesItemTouchHelper.attachToRecyclerView(rvExportedEditorImageCategories);

    }

    /**
     * A null container means the overlay was never opened.
     */
    public boolean isExportedEditorImageCategoryPopupVisible() {
        if (llExportedEditorImageCategoryContainer == null) return false;
        return !(llExportedEditorImageCategoryContainer.getVisibility() == View.GONE);
    }

    /**
     * Returns true only when it actually hid a visible overlay. When the flag is true, the current
     * order of the shared list is written back through the manager; when it is false, the order is
     * dropped.
     */
    public boolean hideExportedEditorImageCategoryPopup(boolean shouldUpdateStoredDefaultComments) {
        log("hideExportedEditorImageCategoryPopup : " + shouldUpdateStoredDefaultComments);
        if (llExportedEditorImageCategoryContainer == null) return false;
        if ((llExportedEditorImageCategoryContainer.getVisibility() == View.GONE)) return false;
        if (shouldUpdateStoredDefaultComments) {
            exportedEditorImagesManager.updateExportedEditorImageCategories(categoriesToShowInExportedEditorImageCategoryRecyclerView);
        }
        llExportedEditorImageCategoryContainer.setVisibility(View.GONE);
        return true;
    }

    /**
     * Refills the list from the manager on every show, so an unsaved reordering from an earlier
     * hide without saving is lost.
     */
    public void showManageExportedEditorImageCategoryPopup() {
        if (llExportedEditorImageCategoryContainer == null)
            initExportedEditorImageCategoryPopup();
        llExportedEditorImageCategoryContainer.setVisibility(View.VISIBLE);
        reloadExportedEditorImageCategoryRecyclerView();
    }

    public void reloadExportedEditorImageCategoryRecyclerView() {
        categoriesToShowInExportedEditorImageCategoryRecyclerView.clear();
        categoriesToShowInExportedEditorImageCategoryRecyclerView.addAll(exportedEditorImagesManager.getAllExportedEditorImageCategories());
        exportedEditorImageCategoryRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initializeRecyclerViews() {
        // Two vertical columns with staggered heights.
        rvMyWorks = (RecyclerView) rootView.findViewById(R.id.rvMyWorks);
        rvMyWorks.setHasFixedSize(true);
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvMyWorks.setLayoutManager(staggeredGridLayoutManager);

        myWorks = new ArrayList<>();
        // The adapter holds myWorks, which LoadMyWorksAsyncTask clears and fills in place, so this
        // list must not be replaced. A click on the error view is passed to the host as
        // onNoWorksYetClicked.
        myWorksRecyclerAdapter = new MyWorksRecyclerAdapter(getActivity(), myWorks, rvMyWorks, 100, new MyWorksRecyclerAdapter.MyWorksRecyclerAdapterListener() {
            @Override
            public void onMyWorkSelected(ExportedEditorImage exportedEditorImage) {
                itemSelected(exportedEditorImage);
            }

            @Override
            public void onMyWorkShareClicked(ExportedEditorImage exportedEditorImage) {
                onMyWorkShowShareClicked(exportedEditorImage);
            }

            @Override
            public void onMyWorkShowContextMenuClicked(ExportedEditorImage exportedEditorImage, View anchorForMenu) {
                handleOnMyWorkShowContextMenuClicked(exportedEditorImage, anchorForMenu);
            }

            @Override
            public void onErrorViewClicked() {
                parentListener.onNoWorksYetClicked();
            }
        });
        rvMyWorks.setAdapter(myWorksRecyclerAdapter);
        log("rvMusicInfos.setAdapter");


    }

    /**
     * Returns false and does nothing before doInitIfNecessary, because the task needs the selected
     * category, the manager and the adapter.
     */
    public boolean startLoadingMyWorks() {
        if (!isInitialized) return false;

        // Each call cancels the previous task before starting a new one, so only the latest
        // load appends to myWorks.
        if (loadMyWorksAsyncTask != null) loadMyWorksAsyncTask.cancelAsyncTask(true);
        loadMyWorksAsyncTask = new LoadMyWorksAsyncTask();
        loadMyWorksAsyncTask.executeOnPreferredExecutor();
        return true;
    }

    private void itemSelected(ExportedEditorImage exportedEditorImage) {
        parentListener.onMyWorkSelected(exportedEditorImage, selectedExportedEditorImageCategory);
    }

    private void onMyWorkShowShareClicked(ExportedEditorImage exportedEditorImage) {
        parentListener.onMyWorkShareClicked(exportedEditorImage);
    }

    /**
     * Inflates the fixed menu items, then adds a disabled "Choose Category" header with id 0 and
     * one item per category, using the category id as the item id. The image's current category is
     * hidden. The click listener treats any clicked item's id as the target category id.
     */
    private void handleOnMyWorkShowContextMenuClicked(final ExportedEditorImage exportedEditorImage, View anchorForMenu) {
        PopupMenu popup = new PopupMenu(getActivity(), anchorForMenu);
        final Menu menu = popup.getMenu();
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.menu_item_exported_editor_image, menu);
        MenuItem menuItemSelectCategory = menu.add(Menu.NONE, 0, Menu.NONE, "Choose Category");
        menuItemSelectCategory.setEnabled(false);
        for (ExportedEditorImageCategory cat : exportedEditorImageCategoriesToShow) {
            MenuItem menuItem = menu.add(Menu.NONE, cat.getId(), Menu.NONE, cat.getDisplayName());
            if (exportedEditorImage.getCategoryId() == cat.getId()) {
                menuItem.setChecked(true);
                menuItem.setVisible(false);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {

                // The Handler is created on the UI thread that runs the click callback, so the
                // move, toast and reload run there 100 ms later.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Writes the new category for this image, then reloads the current tab.
                        exportedEditorImage.updateCategoryIdToFile(item.getItemId());
                        FbbUtils.showShortToast(getActivity(), "Moved to : " + item.getTitle());
                        startLoadingMyWorks();
                    }
                }, 100);
                return true;
            }
        });
        popup.show();
    }

    /**
     * Leaves the area untouched when the pages tab is enabled or the manager says not to show it.
     * Otherwise it fills in the price text, shows the area and wires the buy and close clicks.
     */
    protected void initializePurchasePremiumArea() {
        llRemoveAdsForOneYear = rootView.findViewById(R.id.llRemoveAdsForOneYear);
        if (FbbApplication.isPagesTabEnabled()) return;
        if (!UserRegistrationManager.getInstance(getActivity()).shallShowPurchasePremiumView()) {
            log("User already has interstitial removed or this view closed : not showing llRemoveAdsForOneYear (shallShowPurchasePremiumView is false) ");
            return;
        }
        TextView tvRemoveAdsTextContent = (TextView) llRemoveAdsForOneYear.findViewById(R.id.tvRemoveAdsTextContent);
        tvRemoveAdsTextContent.setText(Editor.getAdRemovalPriceText(getActivity()));
        llRemoveAdsForOneYear.setVisibility(View.VISIBLE);
        llRemoveAdsForOneYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBuyPremiumToRemoveAdsFlow();
            }
        });
        llRemoveAdsForOneYear.findViewById(R.id.ivRemoveAdsForOneYearClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                removePurchasePremiumArea();
            }
        });

    }

    /**
     * Only hides the view. Unlike removePurchasePremiumArea, it records nothing.
     */
    public void hidePurchasePremiumArea() {
        rootView.findViewById(R.id.llRemoveAdsForOneYear).setVisibility(View.GONE);

    }

    /**
     * Also records through UserRegistrationManager that the user closed the view.
     */
    protected void removePurchasePremiumArea() {
        llRemoveAdsForOneYear.setVisibility(View.GONE);
        UserRegistrationManager.getInstance(getActivity()).setAsPurchasePremiumViewClosed();
    }

    /**
     * Casts the activity, so this works only when the host is MainActivity.
     */
    protected void showBuyPremiumToRemoveAdsFlow() {
        ((MainActivity) getActivity()).showBuyPremiumViaGoogleInAppBilling(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR);
    }

    protected void showContactUsToResolveIssuesDialog() {
        final Dialog dialog = FbbUtils.getContactUsToResolveIssuesDialog(getActivity());
        dialog.show();
    }

    /**
     * Stores the tab position in the inherited positionInViewPager field.
     */
    public static MyWorksFragment newInstance(int selectedTabPosition) {
        MyWorksFragment mwf = new MyWorksFragment();
        mwf.positionInViewPager = selectedTabPosition;
        return mwf;
    }

    /**
     * onPreExecute empties the grid on the UI thread before the background read. doInBackground
     * reports any Error or Exception through ExceptionManager and returns the empty list it
     * started with. onPostExecute then sees nothing and puts the adapter into error mode, as it
     * does when a category simply has no images.
     */
    class LoadMyWorksAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<ExportedEditorImage>> {
        @Override
        protected void onPreExecute() {
            myWorks.clear();
            myWorksRecyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected Executor getPreferredExecutor() {
            // Runs in parallel, so a cancelled load may still finish in the background.
            // onPostExecute discards its result through the isCancelled check.
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Ignores the flag and always cancels with interruption.
            cancel(true);
        }

        @Override
        protected ArrayList<ExportedEditorImage> doInBackground(Object... params) {
            ArrayList<ExportedEditorImage> result = new ArrayList<>();
            try {
                // Reads the selection when the task runs. A later tab change starts a new task,
                // which cancels this one.
                int categoryId = MyWorksFragment.this.selectedExportedEditorImageCategory.getId();
                result = MyWorksFragment.this.exportedEditorImagesManager.getAllExportedEditorImages(categoryId);
            } catch (Error e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
            } catch (Exception e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ExportedEditorImage> exportedEditorImagesList) {
            // Prevents a stale load from appending its images to the list that a newer task has
            // just cleared.
            if (isCancelled()) return;
            if (exportedEditorImagesList != null)
                myWorks.addAll(exportedEditorImagesList);
            // An empty result shows the adapter's error view, whose click reaches
            // onNoWorksYetClicked.
            if (myWorks.size() > 0)
                myWorksRecyclerAdapter.setToNormalMode();
            else
                myWorksRecyclerAdapter.setToErrorMode();
        }

    }
}
