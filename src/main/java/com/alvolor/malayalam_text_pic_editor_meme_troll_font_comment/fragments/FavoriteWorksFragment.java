/*
 * Shows the user's favorite works in a two-column staggered grid, but sets nothing up when the
 * view is created; setup and the first load wait for the first doInitIfNecessary call. Loading
 * runs on a background task that empties the shared favoriteWorks list, reads every favorite from
 * FavoriteWorksManager, refills the list and switches the adapter to normal or error mode.
 * Removing a favorite goes to the server first, then the local vault, then the host listener.
 * removeFavoriteWorkFromRecyclerView drops one item from the list and grid, and reloads once the
 * list is empty. The host activity must implement FavoriteWorksFragmentListener, because onAttach
 * casts it.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.FavoriteWorksRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.FavoriteWorksManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class FavoriteWorksFragment extends FbbFragment {

    RecyclerView rvFavoriteWorks;
    FavoriteWorksRecyclerAdapter favoriteWorksRecyclerAdapter;
    StaggeredGridLayoutManager staggeredGridLayoutManager;

    FavoriteWorksManager favoriteWorksManager;

    ArrayList<FavoriteWork>favoriteWorks;
    LoadFavoriteWorksAsyncTask loadFavoriteWorksAsyncTask;

    /**
     * Set only by doInitIfNecessary; until then startLoadingFavoriteWorks and
     * removeFavoriteWorkFromRecyclerView return at once, since the views and list they touch do
     * not exist yet.
     */
    boolean isInitialized = false;

    /**
     * Static, so every instance shares it; an already initialized fragment reloads on its next
     * doInitIfNecessary call when this is true, then clears it.
     */
    public static boolean reloadFavoritesOnShow = false;

    FavoriteWorksFragmentListener parentListener;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup viewGroup) {
        rootView = inflater.inflate(R.layout.fragment_favorite_works, viewGroup, false);
        return rootView;
    }


    @Override
    protected void initialize() {
        //This is DUMMY - not doing any initialization at the start, waiting for the first time it shows to do the initialization
    }

    /**
     * Returns true only on the first call, which does the full setup; later calls return false and
     * reload only if reloadFavoritesOnShow is set.
     */
    public boolean doInitIfNecessary() {

        boolean doInit = !isInitialized;

        if (doInit) {
            // Must be set before startLoadingFavoriteWorks below, which refuses to run while this
            // is false.
            isInitialized = true;
            // The first load already covers any pending reload request, so the flag is cleared
            // here.
            reloadFavoritesOnShow = false;
            initializeVariables();
            initializeButtons();
            // Recycler views must exist before the load starts, because the task's onPreExecute
            // clears favoriteWorks and notifies the adapter.
            initializeRecyclerViews();
            startLoadingFavoriteWorks();
            return true;
        } else {
            if (reloadFavoritesOnShow) {
                startLoadingFavoriteWorks();
                reloadFavoritesOnShow = false;
            }
            return false;
        }
    }

    @Override
    protected void initializeVariables() {
        favoriteWorksManager = FavoriteWorksManager.getInstance(getActivity());
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        // Throws ClassCastException if the activity does not implement
        // FavoriteWorksFragmentListener.
        parentListener = (FavoriteWorksFragmentListener)context;
    }

    @Override
    protected void initializeRecyclerViews() {
        rvFavoriteWorks = (RecyclerView) rootView.findViewById(R.id.rvFavoriteWorks);

        rvFavoriteWorks.setHasFixedSize(true);

        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        rvFavoriteWorks.setLayoutManager(staggeredGridLayoutManager);

        // The adapter gets this list; the load task and removeFavoriteWorkFromRecyclerView change
        // it in place and then notify the adapter.
        favoriteWorks = new ArrayList<FavoriteWork>();

        favoriteWorksRecyclerAdapter = new FavoriteWorksRecyclerAdapter(getActivity(),
                favoriteWorks,
                rvFavoriteWorks, 100, new FavoriteWorksRecyclerAdapter.FavoriteWorksRecyclerAdapterListener() {
            @Override
            public void onFavoriteWorkSelected(FavoriteWork favoriteWork) {
                itemSelected(favoriteWork);
            }

            @Override
            public void onRemoveFavoriteClicked(FavoriteWork favoriteWork, FavoriteWorksRecyclerAdapter.FavoriteWorkViewHolder favoriteWorkViewHolder) {
                removeFavoriteWork(favoriteWork, favoriteWorkViewHolder);

            }

            @Override
            public void onErrorViewClicked() {

                parentListener.onNoFavoriteWorksYetClicked();

            }
        });

        rvFavoriteWorks.setAdapter(favoriteWorksRecyclerAdapter);
        log("rvFavoriteWorks.setAdapter");
    }

    /**
     * The grid is not changed here: the server is updated first, the local vault delete runs only
     * if that succeeds, and the host is told only once the local delete succeeds; a server failure
     * just shows its message.
     */
    public void removeFavoriteWork(final FavoriteWork favoriteWork, final FavoriteWorksRecyclerAdapter.FavoriteWorkViewHolder
            favoriteWorkViewHolder) {

        favoriteWorksManager.toggleFavoriteStatusOfTrendingWorkInServer(favoriteWork, false, new FavoriteWorksManager.ToggleFavoriteStatusOfTrendingWorkInServerListener() {
            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerSuccessful() {

                favoriteWorksManager.deleteSingleFavoriteWorkFromVaultAsync(favoriteWork, new FavoriteWorksManager.DeleteSingleFavoriteWorkFromVaultListener() {
                    @Override
                    public void onFavoriteWorkDeleteSuccessful() {
                        parentListener.onFavoriteWorkRemoved(favoriteWork, false);
                    }

                    @Override
                    public void onFavoriteWorkDeleteError() {
                        //Doing nothing here - Already remote updated, only local deleted NOT done properly
                    }
                });
            }

            @Override
            public void onToggleFavoriteStatusOfTrendingWorkInServerFailed(String errorMessage) {
                FbbUtils.showShortToast(getActivity(), errorMessage);
            }
        });

    }

    public interface FavoriteWorksFragmentListener extends FbbFragmentEvents {
        public void onFavoriteWorkRemoved(FavoriteWork favoriteWork, boolean neverDownloaded);

        public void onFavoriteWorkSelected(FavoriteWork favoriteWork);

        public void onNoFavoriteWorksYetClicked();

    }

    public boolean startLoadingFavoriteWorks() {

        if (!isInitialized) return false;

        // A load still running is cancelled, so that two loads do not both fill the list.
        if (loadFavoriteWorksAsyncTask != null) loadFavoriteWorksAsyncTask.cancelAsyncTask(true);
        loadFavoriteWorksAsyncTask = new LoadFavoriteWorksAsyncTask();
        loadFavoriteWorksAsyncTask.executeOnPreferredExecutor();

        return true;
    }

    private void itemSelected(FavoriteWork favoriteWork) {
        parentListener.onFavoriteWorkSelected(favoriteWork);
    }

    public static FavoriteWorksFragment newInstance(int positionInViewPager) {
        FavoriteWorksFragment selectedImageFragment = new FavoriteWorksFragment();

        selectedImageFragment.positionInViewPager = positionInViewPager;

        return selectedImageFragment;
    }

    /**
     * onPreExecute empties the list on the UI thread, doInBackground reads the favorites, and
     * onPostExecute appends them and picks the adapter mode.
     */
    class LoadFavoriteWorksAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<FavoriteWork>> {


        @Override
        protected void onPreExecute() {
            favoriteWorks.clear();
            favoriteWorksRecyclerAdapter.notifyDataSetChanged();

        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Always cancels with interruption allowed, whatever the argument.
            cancel(true);
        }

        @Override
        protected ArrayList<FavoriteWork> doInBackground(Object... params) {

            // Starts empty so that any failure in the manager yields an empty list, which
            // onPostExecute turns into error mode.
            ArrayList<FavoriteWork> retrievedFavoriteWorks = new ArrayList<FavoriteWork>();

            try {

                // Both Error and Exception are caught, so the task always returns a list.
                retrievedFavoriteWorks = favoriteWorksManager.getAllFavoriteWorks();
            } catch (Error error) {
                ExceptionManager.processCaughtException(getActivity(), error, "Error in loading favorite works async task ");
            } catch (Exception exception) {
                ExceptionManager.processCaughtException(getActivity(), exception, "Error in loading favorite works async task ");

            }

            return retrievedFavoriteWorks;
        }

        @Override
        protected void onPostExecute(ArrayList<FavoriteWork> retrievedFavoriteWorks) {

            // Return immediately if cancelled. Else process results

            if (isCancelled()) return;

            if (retrievedFavoriteWorks != null) {
                favoriteWorks.addAll(retrievedFavoriteWorks);
            }


            // For example, zero favorites puts the adapter in error mode, whose error view click
            // reaches onNoFavoriteWorksYetClicked on the host.
            if (favoriteWorks.size() > 0)
                favoriteWorksRecyclerAdapter.setToNormalMode();
            else
                favoriteWorksRecyclerAdapter.setToErrorMode();

            return;
        }

    }

    /**
     * Needs both the adapter position, for the notification, and the list index, for the removal,
     * because the two can differ.
     */
    public void removeFavoriteWorkFromRecyclerView(FavoriteWork favoriteWork) {

        if(!isInitialized) return;

        log("Removing From R V : "+favoriteWork);
        int viewHolderIndex = favoriteWorksRecyclerAdapter.getViewHolderIndexOfItem(favoriteWork);
        int listIndex = favoriteWorks.indexOf(favoriteWork);

        if(viewHolderIndex==-1 || listIndex==-1) //Already deleted or never added
            return;

        favoriteWorks.remove(listIndex);



        //If the trailing item is of view type 2, remove it from view too
        if (favoriteWorksRecyclerAdapter.getItemViewType(favoriteWorksRecyclerAdapter.getItemCount()) == 2) {
            favoriteWorksRecyclerAdapter.notifyItemRemoved(favoriteWorksRecyclerAdapter.getItemCount());
        }

        favoriteWorksRecyclerAdapter.notifyItemRemoved(viewHolderIndex);


        // Removing the last item triggers a full reload, which clears the list and lets an empty
        // store put the adapter in error mode.
        if (favoriteWorks.size() == 0) {
            startLoadingFavoriteWorks();
        }

    }

}
