/*
 * Shows trending works fetched from a server in a two-column staggered grid, loads further pages
 * when the user reaches the bottom, and lets the user open a work or toggle whether it is a
 * favorite. onCreateView inflates the layout, then initialize sets up the managers, the recycler,
 * the filter defaults and finally starts the first load, in that order. trendingWorksToList is the
 * same list instance the adapter displays, so every load edits it in place with clear and addAll
 * and then changes the adapter's mode. The host activity must implement
 * TrendingWorksFragmentListener; it receives selections and favorite changes and calls back in
 * through the two public update methods.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.TrendingWorksRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FavoriteWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.TrendingWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;

import java.util.ArrayList;

public class TrendingWorksFragment extends FbbFragment
{
    RecyclerView rvTrendingWorks;
    StaggeredGridLayoutManager staggeredGridLayoutManager;
    ArrayList<TrendingWork> trendingWorksToList;
    SwipeRefreshLayout swipeRefreshLayout;
    TrendingWorksRecyclerAdapter trendingWorksRecyclerAdapter;
    TrendingWorksFragmentListener parentListener;
    /**
     * Holds the request most recently started by a full or next-page load; each listener resets it
     * to null once its result arrives.
     */
    FbbApi.ExecuteApiRequestAsyncTask currentExecuteApiRequestAsyncTask;
    FavoriteWorksManager favoriteWorksManager;
    TrendingWorksManager trendingWorksManager;
    ArrayList<Hashtag> hashtagsToFilter;
    TrendingWorksManager.FilterDateRange selectedFilterDateRange;
    TrendingWorksManager.OrderByType selectedOrderByType;
    boolean selectedShowOnlyVerifiedPosts = true;
    
    /**
     * Callbacks the hosting activity must provide; onAttach casts the activity to this type, so
     * attaching to an activity that does not implement it throws ClassCastException.
     */
    public interface TrendingWorksFragmentListener extends FbbFragmentEvents
    {
        public void onTrendingWorkSelected(TrendingWork trendingWork);
        public void onFavoriteWorkAdded(FavoriteWork favoriteWork);
        public void onFavoriteWorkRemoved(FavoriteWork favoriteWork, boolean triggerServerSync);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        inflateRootView(inflater, container);
        // Runs after inflation because initializeRecyclerViews looks its views up in rootView.
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = inflater.inflate(R.layout.fragment_trending_works, container, false);
        return rootView;
    }
    @Override
    protected void initialize()
    {
        initializeVariables();
        initializeButtons();
        initializeRecyclerViews();
        // Filter defaults must be set before startLoadingTrendingWorks, which passes them straight
        // to the server request; without this they would still be null.
        initializeFilterArea();
        startLoadingTrendingWorks();
    }
    @Override
    protected void initializeVariables()
    {
        trendingWorksManager = TrendingWorksManager.getInstance(getActivity());
        favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());
        trendingWorksToList = new ArrayList<>();
        // Seeds the list from the cache, though startLoadingTrendingWorks clears it again during
        // the same initialize call.
        trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());

    }
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        parentListener = (TrendingWorksFragmentListener) activity;
    }
    private void initializeFilterArea()
    {
        hashtagsToFilter = new ArrayList<>();
        selectedFilterDateRange = TrendingWorksManager.FilterDateRange.MONTH;
        selectedOrderByType = TrendingWorksManager.OrderByType.LATEST_FIRST;
        selectedShowOnlyVerifiedPosts = true;
    }

    @Override
    protected void initializeRecyclerViews()
    {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // The pull gesture is disabled, so the layout serves only as a spinner while
        // startLoadingTrendingWorks is running.
        swipeRefreshLayout.setEnabled(false);
        rvTrendingWorks = (RecyclerView) rootView.findViewById(R.id.rvTrendingWorks);
        rvTrendingWorks.setHasFixedSize(true);
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        rvTrendingWorks.setLayoutManager(staggeredGridLayoutManager);
        // The adapter shares trendingWorksToList, which is why later loads mutate this list rather
        // than replacing it; tapping the adapter's error view restarts the full load.
        trendingWorksRecyclerAdapter = new TrendingWorksRecyclerAdapter(getActivity(), trendingWorksToList, rvTrendingWorks, 100, new TrendingWorksRecyclerAdapter.TrendingWorksRecyclerAdapterListener()
        {
            @Override
            public void onTrendingWorkSelected(TrendingWork trendingWork)
            {
                TrendingWorksFragment.this.itemSelected(trendingWork);
            }

            @Override
            public void onToggleFavoriteClicked(TrendingWork trendingWork, TrendingWorksRecyclerAdapter.TrendingWorkViewHolder trendingWorkViewHolder)
            {
                toggleFavoriteStatusOfTrendingWork(trendingWork,trendingWorkViewHolder);
            }

            @Override
            public void onErrorViewClicked()
            {
                startLoadingTrendingWorks();
            }
        });
        rvTrendingWorks.setAdapter(trendingWorksRecyclerAdapter);
        rvTrendingWorks.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the bottom is reached; loading mode blocks
                // a second request while one is running, and error mode stops paging until the
                // user taps the error view.
                if (!recyclerView.canScrollVertically(1) && !trendingWorksRecyclerAdapter.isInLoadingMode() && !trendingWorksRecyclerAdapter.isInErrorMode())
                {
                    // When offline nothing is requested and nothing is shown, so the next scroll
                    // at the bottom tries again.
                    if(BasicNetworkType.isConnectedToInternet(getActivity()))
                        getNextPageDataOfTrendingWorks();

                }
            }
        });

    }

    private void toggleFavoriteStatusOfTrendingWork(final TrendingWork trendingWork, final TrendingWorksRecyclerAdapter.TrendingWorkViewHolder trendingWorkViewHolder)
    {
        // The button shows a loading state until the server answers. newSetAsFavorite is the
        // opposite of the current state, so a work not yet favorited is sent with true.
        trendingWorkViewHolder.setAsToggleFavoriteStatusLoading();
        final boolean newSetAsFavorite = !trendingWork.isAddedToFavorites();
        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(trendingWork, newSetAsFavorite, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener()
        {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful()
            {
                //refresh the favorite button right away for a live update
                trendingWorkViewHolder.updateAddOrRemoveFavoriteButton();

                // Only after the server accepts the change is the local store updated; the parent
                // activity is told only when that local step also succeeds, and local failures are
                // ignored.
                if (newSetAsFavorite)
                {
                    //newly added to favorites
                    FavoriteWorksManager.getInstance(getActivity()).addTrendingWorkToFavoriteWorksAsync(trendingWork, new FavoriteWorksManager.AddTrendingWorkToFavoriteWorksListener()
                    {
                        @Override
                        public void onAddTrendingWorkToFavoriteWorksSuccessful(FavoriteWork favoriteWork)
                        {
                            parentListener.onFavoriteWorkAdded(favoriteWork);
                        }

                        @Override
                        public void onAddTrendingWorkToFavoriteWorksFailed(String errorReason)
                        {
                        }
                    });
                }
                else
                {
                    //removed from favorites.
                    final FavoriteWork favoriteWork = favoriteWorksManager.getFavoriteWorkFromId(trendingWork.getId());
                    // The stored favorite is looked up by the trending work's id, since favorites
                    // share ids with trending works.
                    favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork, new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener()
                    {
                        @Override
                        public void onFavoriteWorkDeleteSuccessful()
                        {
                            // Passes true so the activity also triggers a server sync for the
                            // removal.
                            parentListener.onFavoriteWorkRemoved(favoriteWork,true);
                        }

                        @Override
                        public void onFavoriteWorkDeleteError()
                        {
                        }
                    });
                }
            }
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorReason)
            {
                FbbUtils.showShortToast(getActivity(), errorReason);
                // Redraws the button to end the loading state after the failed request.
                trendingWorkViewHolder.updateAddOrRemoveFavoriteButton();
            }
        });
    }

    private void getNextPageDataOfTrendingWorks()
    {
        //check if there is more data available
        if(!trendingWorksManager.hasNextPage())
            return;

        // Loading mode is set before the request so the scroll guard in initializeRecyclerViews
        // blocks duplicate page requests; scrolling to the last index (getItemCount()-1) brings
        // the loading indicator into view.
        trendingWorksRecyclerAdapter.setToLoadingMode();
        rvTrendingWorks.scrollToPosition(trendingWorksRecyclerAdapter.getItemCount()-1);
        currentExecuteApiRequestAsyncTask = trendingWorksManager.getNextPageFromServer( new TrendingWorksManager.GetAllTrendingWorksListener()
        {
            @Override
            public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks, int offset, int limit)
            {
                //the cache holds all items, including the ones already listed,
                //so the list is rebuilt from it
                trendingWorksToList.clear();
                trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());
                trendingWorksRecyclerAdapter.setToNormalMode();
                currentExecuteApiRequestAsyncTask = null;
            }

            @Override
            public void onGetAllTrendingWorksError(String errorReason)
            {
                FbbUtils.showShortToast(getActivity(), "Error loading next page data : " + errorReason);
                // Returns to normal rather than error mode, so the next scroll to the bottom
                // retries the page request.
                trendingWorksRecyclerAdapter.setToNormalMode();
                currentExecuteApiRequestAsyncTask = null;
            }
        });
    }

    private void startLoadingTrendingWorks()
    {
        // Clears the list and shows both spinners, then requests the first page using the current
        // hashtag, date-range, ordering and verified-only filters.
        swipeRefreshLayout.setRefreshing(true);
        trendingWorksToList.clear();
        trendingWorksRecyclerAdapter.setToLoadingMode();
        currentExecuteApiRequestAsyncTask = trendingWorksManager.getAllTrendingWorksFromServer(hashtagsToFilter, selectedFilterDateRange, selectedOrderByType,selectedShowOnlyVerifiedPosts, new TrendingWorksManager.GetAllTrendingWorksListener()
        {
            @Override
            public void onGetAllTrendingWorksSuccessful(ArrayList<TrendingWork> trendingWorks, int offset, int limit)
            {
                swipeRefreshLayout.setRefreshing(false);
                // Appends only the returned page; the list was cleared before the request was
                // sent.
                trendingWorksToList.addAll(trendingWorks);
                trendingWorksRecyclerAdapter.setToNormalMode();
                currentExecuteApiRequestAsyncTask = null;
            }

            @Override
            public void onGetAllTrendingWorksError(String errorReason)
            {
                swipeRefreshLayout.setRefreshing(false);
                // Error mode makes the adapter show its error view, and tapping it calls this
                // method again.
                trendingWorksRecyclerAdapter.setToErrorMode();
                currentExecuteApiRequestAsyncTask = null;
            }
        });
    }
    /**
     * Called by the host to sync with the shared cache and scroll near the item the user last
     * opened. The list is rebuilt when forced or when its size differs from the cache's, which
     * catches pages loaded elsewhere.
     */
    public void loadCurrentTrendingWorksFromCacheIfNecessary(int selectedItem, boolean forceRefresh)
    {

        log("loadCurrentTrendingWorksFromCacheIfNecessary ("+forceRefresh+") : "+trendingWorksToList.size() +" ,, "+trendingWorksManager.getTrendingWorksInCache().size());
        //reload from cache when forced or when the cache size differs from the current list
        if(forceRefresh || trendingWorksToList.size() != trendingWorksManager.getTrendingWorksInCache().size())
        {
            trendingWorksToList.clear();
            trendingWorksToList.addAll(trendingWorksManager.getTrendingWorksInCache());
            log("added items from cache ");
            // When setToNormalMode returns false, the adapter is told directly that its data
            // changed so the rebuilt list is drawn.
            if(!trendingWorksRecyclerAdapter.setToNormalMode())
                trendingWorksRecyclerAdapter.notifyDataSetChanged();
        }

        // Scrolls to selectedItem+2, clamped to the last index. With 10 items: 5 gives 6 then 7; 8
        // gives 9, then 10 is clamped back to 9. A selectedItem of 0, or one at or past the list
        // size, skips scrolling.
        if(selectedItem>0 && trendingWorksToList.size()>selectedItem)
        {
            int newSelectedItem = selectedItem+1 ;
            if(newSelectedItem >= trendingWorksToList.size())
                newSelectedItem--;
            newSelectedItem++ ;
            if(newSelectedItem >= trendingWorksToList.size())
                newSelectedItem--;
            log("newPosition : "+newSelectedItem+" : "+selectedItem);
            rvTrendingWorks.scrollToPosition(newSelectedItem);

        }
    }

    private void itemSelected(TrendingWork trendingWork)
    {
        //notify the selection to the activity
        parentListener.onTrendingWorkSelected(trendingWork);
    }

    /**
     * positionInViewPager is a field set directly on the new instance rather than passed through
     * an arguments bundle.
     */
    public static TrendingWorksFragment newInstance(int positionInViewPager)
    {
        TrendingWorksFragment trendingWorksFragment = new TrendingWorksFragment();
        trendingWorksFragment.positionInViewPager = positionInViewPager;
        return trendingWorksFragment;
    }
    public void updateTrendingWorkFavoriteInfoInRecyclerView(FavoriteWork favoriteWork)
    {
        // getViewHolderIndexOfItem returns -1 when the work is not in the adapter, and then
        // nothing is updated.
        int indexOfItem = trendingWorksRecyclerAdapter.getViewHolderIndexOfItem(favoriteWork);
        log("indexOfItem  : "+indexOfItem);
        if(indexOfItem==-1)
            return;

        // findViewHolderForAdapterPosition returns null when that row is not currently laid out,
        // so only a visible row is edited here.
        TrendingWorksRecyclerAdapter.TrendingWorkViewHolder trendingWorkViewHolder = (TrendingWorksRecyclerAdapter.TrendingWorkViewHolder) rvTrendingWorks.findViewHolderForAdapterPosition(indexOfItem);
        log("getIndexOfItem findViewHolderForAdapterPosition : "+trendingWorkViewHolder);
        if(trendingWorkViewHolder!=null)
        {
            // Copies the favorite count from favoriteWork and marks the work as not favorited,
            // then redraws the button with that state.
            trendingWorkViewHolder.trendingWork.setNumberOfFavorites(favoriteWork.getNumberOfFavorites());
            trendingWorkViewHolder.trendingWork.setIsAddedToFavorites(false);
            trendingWorkViewHolder.updateAddOrRemoveFavoriteButton();
        }
    }
}
