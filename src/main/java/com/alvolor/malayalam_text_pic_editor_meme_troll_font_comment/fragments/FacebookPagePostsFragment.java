/*
 * Shows Facebook page posts in a two-column staggered grid that is fed from
 * FacebookPagePostsManager's cache and the server, with paging, favorites and an optional
 * ad-removal banner. After the view is inflated, initialize builds the list and adapter and then
 * requests the first page. Scrolling to the bottom requests the next page. facebookPagePostsToList
 * is the same list object held by the adapter, so every load changes it in place and then switches
 * the adapter between loading, normal and error modes. Toggling a favorite updates the server
 * first and then the local favorites vault, and the host activity, which must implement the
 * listener, is told about adds and removals.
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
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.BasicNetworkType;
import com.alvolor.boilerplate.utils.FbbApi;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities.MainActivity;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.FacebookPagePostsRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FacebookPagePostsManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FavoriteWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.editor.Editor;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FacebookPagePost;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.RemoveDefaultWatermarkType;

import java.util.ArrayList;

public class FacebookPagePostsFragment extends FbbFragment {
    //data
    public FacebookPagePostsManager facebookPagePostsManager;
    /**
     * Built once in initializeRecyclerViews around facebookPagePostsToList, so later loads refill
     * that list in place rather than replacing the field.
     */
    FacebookPagePostsRecyclerAdapter facebookPagePostsRecyclerAdapter;
    ArrayList<FacebookPagePost> facebookPagePostsToList;
    FavoriteWorksManager favoriteWorksManager;
    /**
     * Holds the request in flight; each success or error callback sets it back to null.
     */
    FbbApi.ExecuteApiRequestAsyncTask currentExecuteApiRequestAsyncTask;

    //views
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView rvFacebookPagePosts;
    StaggeredGridLayoutManager staggeredGridLayoutManager;
    View llRemoveAdsForOneYear;

    //listeners
    FacebookPagePostsFragmentListener parentListener;
    public interface FacebookPagePostsFragmentListener extends FbbFragmentEvents {
        public void onFacebookPagePostSelected(FacebookPagePost selectedFacebookPagePost);
        public void onFavoriteWorkRemoved(FavoriteWork selectedFavoriteWork, boolean showToastesults);
        public void onFavoriteWorkAdded(FavoriteWork selectedFavoriteWork);
    }

    public FacebookPagePostsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView=inflater.inflate(R.layout.fragment_facebook_page_posts, container,false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();
        // The order matters: variables create the list before initializeRecyclerViews hands it to
        // the adapter, and loading runs last because it uses the swipe layout and the adapter.
        initializePurchasePremiumArea();
        initializeRecyclerViews();
        startLoadingFacebookPagePosts();
    }

    @Override
    protected void initializeVariables() {
        facebookPagePostsManager=FacebookPagePostsManager.getInstance(getActivity());
        favoriteWorksManager=FavoriteWorksManager.getInstance(getActivity());
        facebookPagePostsToList=new ArrayList<>();
        // The list is seeded from the cache here, but startLoadingFacebookPagePosts clears it
        // again at the end of initialize.
        facebookPagePostsToList.addAll(facebookPagePostsManager.getFacebookPagePostsInCache());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FacebookPagePostsFragmentListener or this cast throws
        // ClassCastException; onAttach runs before onCreateView, so the listener is ready for
        // every callback.
        parentListener=(FacebookPagePostsFragmentListener)activity;
    }


    protected void initializePurchasePremiumArea() {
        llRemoveAdsForOneYear=rootView.findViewById(R.id.llRemoveAdsForOneYear);

        // Returns early and leaves the banner in its layout visibility when the registration
        // manager says the premium view should not be shown.
        if(!UserRegistrationManager.getInstance(getActivity()).shallShowPurchasePremiumView()) {
            log("User already has interstitial removed or this view closed : not showing llRemoveAdsForOneYear (shallShowPurchasePremiumView is false) ");
            return;
        }

        ((TextView)llRemoveAdsForOneYear.findViewById(R.id.tvRemoveAdsTextContent)).setText(Editor.getAdRemovalPriceText(getActivity()));
        llRemoveAdsForOneYear.setVisibility(View.VISIBLE);
        llRemoveAdsForOneYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBuyPremiumToRemoveAdsFlow();
            }
        });
        // The close button goes through removePurchasePremiumArea, which records the closing, so
        // later calls to this method return early.
        llRemoveAdsForOneYear.findViewById(R.id.ivRemoveAdsForOneYearClose).setOnClickListener(new View.OnClickListener() {
                                                                                                    @Override
                                                                                                    public void onClick(View v) {
                                                                                                        removePurchasePremiumArea();
                                                                                                    }
                                                                                                }
        );
    }

    /**
     * Only hides the banner, unlike removePurchasePremiumArea, so the banner can show again the
     * next time this view is created.
     */
    public void hidePurchasePremiumArea() {
        llRemoveAdsForOneYear.setVisibility(View.GONE);
    }

    protected void removePurchasePremiumArea() {
        llRemoveAdsForOneYear.setVisibility(View.GONE);
        UserRegistrationManager.getInstance(getActivity()).setAsPurchasePremiumViewClosed();
    }

    /**
     * Assumes the host activity is MainActivity; any other host throws ClassCastException here.
     */
    protected void showBuyPremiumToRemoveAdsFlow() {
        ((MainActivity)getActivity()).showBuyPremiumViaGoogleInAppBilling(RemoveDefaultWatermarkType.ADS_ONLY_FOR_ONE_YEAR);
    }


    protected void showContactUsToResolveIssuesDialog() {
        FbbUtils.getContactUsToResolveIssuesDialog(getActivity()).show();
    }

    @Override
    protected void initializeRecyclerViews() {
        swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        // The pull gesture is off, so setRefreshing serves only as a progress indicator during the
        // first-page load.
        swipeRefreshLayout.setEnabled(false);
        rvFacebookPagePosts = (RecyclerView)rootView.findViewById(R.id.rvFacebookPagePosts);
        rvFacebookPagePosts.setHasFixedSize(true);

        int NUMBER_OF_COLUMNS = 2;
        staggeredGridLayoutManager=new StaggeredGridLayoutManager(NUMBER_OF_COLUMNS,StaggeredGridLayoutManager.VERTICAL);

        rvFacebookPagePosts.setLayoutManager(staggeredGridLayoutManager);
        facebookPagePostsRecyclerAdapter=new FacebookPagePostsRecyclerAdapter(getActivity(),facebookPagePostsToList,rvFacebookPagePosts,100, new FacebookPagePostsRecyclerAdapter.FacebookPagePostsRecyclerAdapterListener() {
            @Override
            public void onFacebookPagePostSelected(FacebookPagePost facebookPagePost) {
                itemSelected(facebookPagePost);
            }

            @Override
            public void onToggleFavoriteClicked(final FacebookPagePost facebookPagePost, final FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolder facebookPagePostViewHolder) {
                toggleFavoriteStatusOfFacebookPagePost(facebookPagePost,facebookPagePostViewHolder);
            }

            @Override
            public void onErrorViewClicked() {
                startLoadingFacebookPagePosts();
            }

        });
        rvFacebookPagePosts.setAdapter(facebookPagePostsRecyclerAdapter);
        rvFacebookPagePosts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A direction of 1 asks about downward scrolling, so false means the grid has
                // reached its last row.
                if (!recyclerView.canScrollVertically(1)){
                    //reached bottom, load next page if available
                    if(!facebookPagePostsRecyclerAdapter.isInLoadingMode() && !facebookPagePostsRecyclerAdapter.isInErrorMode() && BasicNetworkType.isConnectedToInternet(getActivity())) {
                        getNextPageDataOfFacebookPagePosts();
                    }
                }
            }
        });
    }

    private void toggleFavoriteStatusOfFacebookPagePost(final FacebookPagePost facebookPagePost, final FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolder facebookPagePostViewHolder) {
        facebookPagePostViewHolder.setAsToggleFavoriteStatusLoading();
        // The target state is fixed before the request so that both callbacks act on the same
        // intended value, whatever the post's flag holds later.
        final boolean newSetAsFavorite = !facebookPagePost.isAddedToFavorites();
        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(facebookPagePost, newSetAsFavorite, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {
                // Runs only after the server accepts the change; the local vault is then updated,
                // and the host is notified only if that local step succeeds, since both local
                // failure callbacks are empty.
                facebookPagePostViewHolder.updateAddOrRemoveFavoriteButton();
                if (newSetAsFavorite) {
                    //add the work to favorites and notify the parent
                    FavoriteWorksManager.getInstance(getActivity()).addTrendingWorkToFavoriteWorksAsync(facebookPagePost,new FavoriteWorksManager.AddTrendingWorkToFavoriteWorksListener() {
                        @Override
                        public void onAddTrendingWorkToFavoriteWorksSuccessful(FavoriteWork addedFavoriteWork) {
                            parentListener.onFavoriteWorkAdded(addedFavoriteWork);
                        }

                        @Override
                        public void onAddTrendingWorkToFavoriteWorksFailed(String errorMessage) {
                        }
                    });
                }else {
                    //remove the work from favorites
                    final FavoriteWork favoriteWork=favoriteWorksManager.getFavoriteWorkFromId(facebookPagePost.getId());
                    favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork,new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener() {
                        @Override
                        public void onFavoriteWorkDeleteSuccessful() {
                            parentListener.onFavoriteWorkRemoved(favoriteWork, true);
                        }

                        @Override
                        public void onFavoriteWorkDeleteError() {
                        }

                    });
                }
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                // On failure the button is only refreshed and the server message is shown as a
                // toast; no local favorite is touched.
                facebookPagePostViewHolder.updateAddOrRemoveFavoriteButton();
                FbbUtils.showShortToast(getActivity(),errorMessage);
            }
        });
    }

    private void getNextPageDataOfFacebookPagePosts() {
        // Does nothing once the manager reports no further page, so reaching the bottom of the
        // last page sends no request.
        if(!facebookPagePostsManager.hasNextPage()) {
            return;
        }
        // Posted so the mode change runs after the current scroll callback; it then scrolls to the
        // last adapter position so the loading row is visible.
        rvFacebookPagePosts.post(new Runnable() {
            @Override
            public void run() {
                facebookPagePostsRecyclerAdapter.setToLoadingMode();
                rvFacebookPagePosts.scrollToPosition(facebookPagePostsRecyclerAdapter.getItemCount()-1);
            }
        });
        //load next page of data from server
        currentExecuteApiRequestAsyncTask=facebookPagePostsManager.getNextPageFromServer(new FacebookPagePostsManager.GetAllFacebookPagePostsListener() {
            @Override
            public void onGetAllFacebookPagePostsSuccessful(ArrayList<FacebookPagePost> facebookPagePosts, int pageIndex,int pageSize) {
                // Rebuilds the list from the whole cache instead of appending facebookPagePosts,
                // so the grid shows everything the manager has cached so far.
                facebookPagePostsToList.clear();
                facebookPagePostsToList.addAll(facebookPagePostsManager.getFacebookPagePostsInCache());
                facebookPagePostsRecyclerAdapter.setToNormalMode();
                currentExecuteApiRequestAsyncTask=null;
            }

            @Override
            public void onGetAllFacebookPagePostsError(String errorMessage) {
                FbbUtils.showShortToast(getActivity(), "Error loading next page data : "+errorMessage);
                facebookPagePostsRecyclerAdapter.setToNormalMode();
                currentExecuteApiRequestAsyncTask=null;
            }
        });
    }

    private void startLoadingFacebookPagePosts() {
        // Clears the shown posts and turns on the refresh spinner before the first-page request;
        // the error callback switches the adapter to error mode, whose row click calls this method
        // again.
        swipeRefreshLayout.setRefreshing(true);
        facebookPagePostsToList.clear();
        rvFacebookPagePosts.post(new Runnable() {
            @Override
            public void run() {
                facebookPagePostsRecyclerAdapter.setToLoadingMode();
            }
        });
        //load first page of data from server
        currentExecuteApiRequestAsyncTask=facebookPagePostsManager.getAllFacebookPagePostsFromServer(null,new FacebookPagePostsManager.GetAllFacebookPagePostsListener() {
            @Override
            public void onGetAllFacebookPagePostsSuccessful(ArrayList<FacebookPagePost> facebookPagePosts, int pageIndex, int pageSize) {
                swipeRefreshLayout.setRefreshing(false);
                // The first page is appended to the list cleared at the start of this method.
                facebookPagePostsToList.addAll(facebookPagePosts);
                facebookPagePostsRecyclerAdapter.setToNormalMode();
                currentExecuteApiRequestAsyncTask=null;
                log("onGetAllFacebookPagePostsSuccessful : "+pageSize+", "+pageIndex+", "+facebookPagePostsManager.getFacebookPageInfos().size());
            }

            @Override
            public void onGetAllFacebookPagePostsError(String errorMessage) {
                swipeRefreshLayout.setRefreshing(false);
                facebookPagePostsRecyclerAdapter.setToErrorMode();
                currentExecuteApiRequestAsyncTask=null;
            }
        });
    }

    /**
     * Refills the list from the cache when forced or when the counts differ, then moves the grid
     * near the given position. The target is position + 2, clamped to the last index after each
     * step. For example, with 10 posts and position 5 the steps give 6 and then 7. With position 8
     * they give 9 and then 10, which is clamped to 9. A position of 0, or one at or beyond the
     * list size, causes no scrolling.
     */
    public void loadCurrentFacebookPagePostsFromCacheIfNecessary(int scrollItemPositionOnView, boolean forceReload) {
        log("loadCurrentFacebookPagePostsFromCacheIfNecessary ("+forceReload+") : "+facebookPagePostsToList.size()+" ,, "+facebookPagePostsManager.getFacebookPagePostsInCache().size());
        if(forceReload || facebookPagePostsToList.size()!=facebookPagePostsManager.getFacebookPagePostsInCache().size()) {
            //forced or different sizes, clear current list and add items from cache
            facebookPagePostsToList.clear();
            facebookPagePostsToList.addAll(facebookPagePostsManager.getFacebookPagePostsInCache());
            log("added items from cache ");
            // When setToNormalMode returns false, the replaced list is pushed to the grid with an
            // explicit notifyDataSetChanged.
            if(!facebookPagePostsRecyclerAdapter.setToNormalMode()) {
                facebookPagePostsRecyclerAdapter.notifyDataSetChanged();
            }
            if(scrollItemPositionOnView>0 && facebookPagePostsToList.size()>scrollItemPositionOnView) {
                int newPostition;
                newPostition = scrollItemPositionOnView==0?scrollItemPositionOnView:scrollItemPositionOnView + 1;
                if (newPostition >= facebookPagePostsToList.size()) {
                    newPostition--;
                }
                newPostition = scrollItemPositionOnView==0?scrollItemPositionOnView:newPostition+1;
                if (newPostition >= facebookPagePostsToList.size()) {
                    newPostition--;
                }
                log("newPosition : " + newPostition + " : " + scrollItemPositionOnView);
                if(newPostition==-1) {
                    newPostition = 0;
                }
                rvFacebookPagePosts.scrollToPosition(newPostition);
            }
        } else {
            //same size, only scroll to the position
            if(scrollItemPositionOnView>0 && facebookPagePostsToList.size()>scrollItemPositionOnView) {
                // Uses the same +2 step with clamping as the reload branch, without touching the
                // list.
                int newPostition = scrollItemPositionOnView==0?scrollItemPositionOnView:scrollItemPositionOnView + 1;
                if(newPostition>=facebookPagePostsToList.size()) {
                    newPostition--;
                }
                newPostition = scrollItemPositionOnView==0?scrollItemPositionOnView:newPostition +1;
                if (newPostition >= facebookPagePostsToList.size()) {
                    newPostition--;
                }
                log("newPosition : " + newPostition + " : " + scrollItemPositionOnView);
                rvFacebookPagePosts.scrollToPosition(newPostition);
            }
        }

    }

    private void itemSelected(FacebookPagePost facebookPagePost) {
        parentListener.onFacebookPagePostSelected(facebookPagePost);
    }

    /**
     * positionInViewPager is inherited from FbbFragment and is set directly on the new instance.
     */
    public static FacebookPagePostsFragment newInstance(int positionInViewPager) {
        FacebookPagePostsFragment fragment = new FacebookPagePostsFragment();
        fragment.positionInViewPager = positionInViewPager;
        return fragment;
    }

    /**
     * Updates only a row that is currently bound: -1 means the adapter has no matching item, and
     * findViewHolderForAdapterPosition returns null for rows not laid out, so off-screen posts are
     * left unchanged here. A bound row gets the work's favorite count, is marked as not favorited,
     * and has its button refreshed.
     */
    public void updateFacebookPagePostFavoriteInfoInRecyclerView(FavoriteWork deletedFavoriteWork) {
        int indexOfItem=facebookPagePostsRecyclerAdapter.getViewHolderIndexOfItem(deletedFavoriteWork);
        log("indexOfItem  : "+indexOfItem);
        if(indexOfItem==-1) {
            return;
        }
        FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolder facebookPagePostViewHolder=(FacebookPagePostsRecyclerAdapter.FacebookPagePostViewHolder)rvFacebookPagePosts.findViewHolderForAdapterPosition(indexOfItem);
        log("getIndexOfItem findViewHolderForAdapterPosition : "+facebookPagePostViewHolder);
        if(facebookPagePostViewHolder!=null) {
            facebookPagePostViewHolder.facebookPagePost.setNumberOfFavorites(deletedFavoriteWork.getNumberOfFavorites());
            facebookPagePostViewHolder.facebookPagePost.setIsAddedToFavorites(false);
            facebookPagePostViewHolder.updateAddOrRemoveFavoriteButton();
        }
    }

}
