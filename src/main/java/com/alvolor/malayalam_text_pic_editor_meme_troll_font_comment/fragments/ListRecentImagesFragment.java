/*
 * Shows the newest still images on the device in a three-column grid, grouped under one header per
 * calendar day. onCreateView inflates the layout, sets up the RecyclerView and its adapter, then
 * starts LoadImagesAsyncTask. That task queries the MediaStore through getImages, buckets the
 * results by day and flattens them into a header followed by that day's images. onPostExecute
 * appends the result to imageInfosWithSectionHeaders, the list the adapter was given and the span
 * lookup reads. A tapped image is forwarded to the listener passed to newInstance; onDetach clears
 * that listener and cancels the task.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.ImageInfosRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.interfaces.OnImageSelectedListener;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.ImageInfo;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.SectionHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class ListRecentImagesFragment extends FbbFragment {


    RecyclerView rvImageInfos;
    ImageInfosRecyclerAdapter imageInfosRecyclerAdapter;
    GridLayoutManager gridLayoutManager;
    /**
     * Mixed list of SectionHeader and ImageInfo objects in display order; it is filled in place
     * with clear and addAll rather than reassigned, and the span lookup indexes into it by adapter
     * position.
     */
    ArrayList<Object> imageInfosWithSectionHeaders;
    /**
     * Upper bound on images loaded, also used by getImages whenever the caller passes a limit of
     * zero or less.
     */
    public static final int MAX_NO_OF_ITEMS_IN_RECENTS = 300;

    private OnImageSelectedListener mListener;

    /**
     * The arguments bundle stays empty; the listener and the query condition are kept only in
     * fields set here, and customCondition later becomes the raw selection clause of the
     * MediaStore query.
     */
    public static ListRecentImagesFragment newInstance(int sectionNumber, OnImageSelectedListener listener, String customCondition) {
        ListRecentImagesFragment fragment = new ListRecentImagesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        fragment.mListener = listener;

        fragment.customCondition=customCondition;

        return fragment;
    }

    String customCondition;

    public ListRecentImagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        initialize();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener and cancelling the load keeps a late result from being applied
        // after detach; onPostExecute also checks isCancelled.
        mListener = null;

        if (loadImagesAsyncTask!=null) {
            loadImagesAsyncTask.cancelAsyncTask(true);
            loadImagesAsyncTask=null;
        }
    }

    @Override
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_list_recent_images, container, false);
        return rootView;
    }

    @Override
    protected void initialize() {
        initializeVariables();
        initializeButtons();

        initializeRecyclerViews();

        startLoadingImages();
    }

    @Override
    protected void initializeVariables() {
        rvImageInfos = (RecyclerView) rootView.findViewById(R.id.rvImageInfos);

    }


    @Override
    protected void initializeRecyclerViews() {
        super.initializeRecyclerViews();


        rvImageInfos.setHasFixedSize(true);

        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        // Headers fill all three columns and images take one, so each day starts on a new row; for
        // header, image, image the spans are 3, 1, 1.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (imageInfosWithSectionHeaders.get(position) instanceof SectionHeader) {
                    return 3;
                } else {
                    return 1;
                }
            }
        });
        rvImageInfos.setLayoutManager(gridLayoutManager);

        // Created after the span lookup is set, which is fine because the lookup only reads the
        // list during layout, after the adapter is attached.
        imageInfosWithSectionHeaders = new ArrayList<>();
        imageInfosRecyclerAdapter = new ImageInfosRecyclerAdapter(getActivity(), imageInfosWithSectionHeaders, rvImageInfos, 50, new ImageInfosRecyclerAdapter.ImageInfosRecyclerAdapterListener() {
            @Override
            public void onImageInfoSelected(ImageInfo imageInfo) {
                itemSelected(imageInfo);
            }
        });
        rvImageInfos.setAdapter(imageInfosRecyclerAdapter);
        log("rvImageInfos.setAdapter");
    }

    LoadImagesAsyncTask loadImagesAsyncTask;

    private void startLoadingImages() {
        loadImagesAsyncTask = new LoadImagesAsyncTask();
        // Runs on the parallel executor chosen in getPreferredExecutor.
        loadImagesAsyncTask.executeOnPreferredExecutor();
    }


    /**
     * Returns images newest first, since the query sorts by DATE_ADDED descending;
     * parentFolderPath is passed straight in as the selection string, and an empty or null value
     * selects every image. On any exception it reports it and returns what was collected so far.
     */
    public static ArrayList<ImageInfo> getImages(Context context, String parentFolderPath,int noOfImagesLimit) {
        ArrayList<ImageInfo> temp = new ArrayList<>();
        if (noOfImagesLimit<=0) noOfImagesLimit=MAX_NO_OF_ITEMS_IN_RECENTS;
        try {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
            //an empty condition selects all images

            Cursor imagecursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, !TextUtils.isEmpty(parentFolderPath) ? parentFolderPath : null, null, MediaStore.Video.Media.DATE_ADDED + " desc");
            // Get the column index of the image file path
            int available_data = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            int columnIndexOfDateAdded = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            int count = 0;
            if (imagecursor.moveToFirst()) {
                do {
                    String path = imagecursor.getString(available_data);
                    // GIF and WebP files are neither added nor counted toward the limit.
                    if (FileIconLoader.isGifFile(path) || FileIconLoader.isWebpFile(path)) {
                        //skip GIF and WebP files
                    } else {
                        String availableDateAddedString = imagecursor.getString(columnIndexOfDateAdded);
                        //creates a new object for the given path and date and adds it to the ArrayList
                        temp.add(new ImageInfo(path, availableDateAddedString));
                        // The check runs after the add and uses the old count, so one extra image
                        // gets in: with limit 300, the 301st add sees count 300 and breaks,
                        // leaving 301 items.
                        if (count++ >= noOfImagesLimit) {
                            break;
                        }
                    }
                }
                while (imagecursor.moveToNext());
            }
            imagecursor.close();

        } catch (Exception e) {
            ExceptionManager.processCaughtException(context, e, "Error in Recent getImages  ");
        }
        return temp;
    }

    public void itemSelected(ImageInfo imageInfo) {
        mListener.onImageSelected(imageInfo.getFile());
    }


    /**
     * Builds the sectioned list off the UI thread and applies it on the UI thread.
     */
    class LoadImagesAsyncTask extends AsyncTaskV2<Object, Integer, ArrayList<Object>> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so a repeated load replaces the
            // old items rather than duplicating them.
            imageInfosWithSectionHeaders.clear();
        }

        @Override
        protected Executor getPreferredExecutor() {
            return EXECUTORS.PARALLEL;
        }


        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning) {
            // Ignores the flag and always requests interruption.
            cancel(true);
        }

        @Override
        protected ArrayList<Object> doInBackground(Object... params) {
            ArrayList<Object> imageInfoTemp = new ArrayList<>();

            try {
                ArrayList<ImageInfo> availableImageInfoTemp = getImages(getActivity(), customCondition,MAX_NO_OF_ITEMS_IN_RECENTS);


                // LinkedHashMap keeps days in first-seen order, and since images arrive newest
                // first, sections come out newest day first.
                Map<String, ArrayList<ImageInfo>> dateToSectionMap = new LinkedHashMap<>();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                for (ImageInfo imageInfo : availableImageInfoTemp) {
                    Date date = new Date(imageInfo.dateAdded);
                    // The day key uses the default locale and time zone, so two images fall in one
                    // section when they format to the same dd-MM-yyyy string.
                    String dateString = dateFormat.format(date);
                    if (!dateToSectionMap.containsKey(dateString)) {
                        dateToSectionMap.put(dateString, new ArrayList<ImageInfo>());
                    }
                    ArrayList<ImageInfo> imageInfos = dateToSectionMap.get(dateString);
                    imageInfos.add(imageInfo);
                }

                Set<String> dateKeys = dateToSectionMap.keySet();

                for (String dateString : dateKeys) {
                    try {
                        // Parsing the key back gives the header a Date at the start of that day.
                        // Example: images dated 05-03, 05-03 and 04-03 become Header(05-03, 2),
                        // image, image, Header(04-03, 1), image.
                        Date date = dateFormat.parse(dateString);
                        ArrayList<ImageInfo> imageInfos = dateToSectionMap.get(dateString);
                        SectionHeader sectionHeader = new SectionHeader(date, imageInfos.size());
                        imageInfoTemp.add(sectionHeader);
                        int size = imageInfos.size();
                        for (int i = 0; i < size; i++) {
                            ImageInfo imageInfo = imageInfos.get(i);
                            // Each image keeps a reference to the header of its own day.
                            imageInfo.sectionHeader = sectionHeader;
                            imageInfoTemp.add(imageInfo);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Error e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
            } catch (Exception e) {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files And Folder async task ");
            }
            return imageInfoTemp;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> imageInfoTemp) {
            // The result is dropped if the task was cancelled, came back empty, or the activity is
            // gone or finishing; otherwise it is appended to the shared list and the whole adapter
            // is refreshed.
            if (isCancelled()) return;
            if (imageInfoTemp == null || imageInfoTemp.size() == 0) return;
            if (getActivity() == null || getActivity().isFinishing()) return;
            imageInfosWithSectionHeaders.addAll(imageInfoTemp);
            imageInfosRecyclerAdapter.notifyDataSetChanged();
        }
    }
}
