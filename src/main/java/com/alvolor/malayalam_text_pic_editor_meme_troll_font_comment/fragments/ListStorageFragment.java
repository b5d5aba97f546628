/*
 * Shows the folders and files of one device storage in a GridView that acts as a one-column list
 * or an auto-fit grid, and passes a tapped file to an OnFileSelectedListener. Each move (root,
 * parent, folder tap, back press, storage change) saves the scroll position of the folder being
 * left, changes directory and calls refreshFilesList. That call cancels pending icon loads and the
 * previous listing task, then starts a ListFilesAsyncTask that reads, filters, sorts and caches
 * the folder off the UI thread before filling the adapter. Once the list settles, a debounced
 * runnable starts FileIconLoader tasks for the visible files.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbFragment;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.AsyncTaskV2;
import com.alvolor.boilerplate.utils.DeviceStorageType;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.widgets.materialbutton.MaterialButton;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.interfaces.OnFileSelectedListener;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class ListStorageFragment extends FbbFragment
{
//    costants

    public final static String FOLDER_IS_EMPTY = "Folder is Empty";

//    enums

    private enum ViewMode
    {LIST, GRID}

//    fragment arguments

    private String[] allowedExtensions;

//    interfaces

    private OnFileSelectedListener mListener;

//    variables

    protected FileFilter folderNotEmptyFileFilter;

    /**
     * Folder being shown. The background listing reads it on a worker thread, and onPostExecute
     * reads it again for the cache key and the saved scroll position.
     */
    protected File directory;
    /**
     * Both are set to the selected storage's root. The first decides when the Root button is
     * hidden, the second when the Parent button is hidden in refreshFilesList.
     */
    protected File startingRootDirectory, maximumRootDirectory;
    protected ArrayList<File> filesInCurrentFolder;
    protected String[] acceptedFileExtensions;

    /**
     * Static, so it is shared by every instance and outlives a single fragment. In this file only
     * newInstance creates or clears it. The key is the absolute path only, not the extension
     * filter.
     */
    protected static HashMap<String, ArrayList<File>> filesCacheMap;

    /*
     * Key is folder path and value is List<File> arrayList of
     * files inside current folder
     */

    private HashMap<String, Integer> listViewPositionsCache = new HashMap<>();
    /*
     * Key is folder path and value is ListView first visible position
     */

    private ViewMode selectedViewMode = ViewMode.LIST;

    protected boolean showHiddenFiles = false;

    private HashMap<String, Integer> folderToNoOfFilesMap = new HashMap<>();

    /*
     * fields
     */
    MaterialButton mbListStorageGoToParentFolderButton;
    MaterialButton mbListStorageGoToRootButton;
    private Spinner spDeviceStorageType;

    /**
     * Compared by reference in the spinner listener, so picking the storage already open does not
     * reload it.
     */
    private DeviceStorageType selectedDeviceStorageType = null;
    DeviceStorageType.DeviceStorageTypeArrayAdapter deviceStorageTypeArrayAdapter = null;

    private TextView tvListStorageCurrentFolderPath;

    private View llButtonsContainer;
    private GridView gvStorageItems;
    private ProgressBar pBarListStorage;
    MaterialButton mbToggleViewMode;
    protected FilePickerListAdapter listAdapter;

    /**
     * Task for the latest refresh, kept so that the next refresh can cancel it.
     */
    private ListFilesAsyncTask listFilesAsyncTask = null;

    public ListStorageFragment()
    {}

    /**
     * Get new instance of List Storage Fragment.
     *
     * @param listener callback when file is selected.
     * @param allowedFileExtension optional. pass null for allowing all file extensions.
     * @return fragment
     */
    public static ListStorageFragment newInstance(OnFileSelectedListener listener, String[] allowedFileExtension)
    {
        ListStorageFragment fragment = new ListStorageFragment();
        Bundle bundle = new Bundle();
        // The bundle stays empty. The listener and the extensions are kept in fields, not in the
        // arguments.
        fragment.setArguments(bundle);

        fragment.mListener = listener;
        // The cache is keyed only by path, so it is reset for each new picker. Without this,
        // listings filtered with another picker's extensions could be reused.
        if (ListStorageFragment.filesCacheMap == null)
        {
            ListStorageFragment.filesCacheMap = new HashMap<>();
        }
        else
        {
            ListStorageFragment.filesCacheMap.clear();
        }
        fragment.allowedExtensions = allowedFileExtension;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Order matters: initialize looks up the views that the list setup and the button setup
        // then use.
        inflateRootView(inflater, container);
        initialize();
        initializeStorageListView();
        initializeButtons();

        loadSpDeviceStorageType();
        // Opens the first storage directly. Because this sets selectedDeviceStorageType, the
        // spinner's own callback for position 0 later returns early on the reference check instead
        // of loading again.
        spDeviceStorageTypeChanged((DeviceStorageType) spDeviceStorageType.getItemAtPosition(0));

        return rootView;
    }

    /**
     * Inflate root view and return it
     *
     * @param layoutInflater
     * @param container
     * @return rootView
     */
    @Override
    protected View inflateRootView(LayoutInflater layoutInflater, ViewGroup container)
    {
        rootView = layoutInflater.inflate(R.layout.fragment_list_storage, container, false);

        return rootView;
    }

    @Override
    protected void initialize()
    {
        initializeVariables();
    }

    @Override
    protected void initializeVariables()
    {
        // Accepts every non-directory, and a directory only if listFiles returns a non-empty
        // array. An unreadable directory (null array) is rejected like an empty one.
        folderNotEmptyFileFilter = new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                if (pathname.isDirectory())
                {
                    File[] list = pathname.listFiles();

                    if (list != null)
                    {
                        if (list.length > 0)
                            return true;
                    }

                    return false;
                }

                return true;
            }
        };

        gvStorageItems = (GridView) rootView.findViewById(R.id.gvStorageItems);
        pBarListStorage = (ProgressBar) rootView.findViewById(R.id.pBarListStorage);
        mbListStorageGoToRootButton = (MaterialButton) rootView.findViewById(R.id.mbListStorageGoToRootButton);
        mbListStorageGoToParentFolderButton = (MaterialButton) rootView.findViewById(R.id.mbListStorageGoToParentFolderButton);
        spDeviceStorageType = (Spinner) rootView.findViewById(R.id.spDeviceStorageType);
        tvListStorageCurrentFolderPath = (TextView) rootView.findViewById(R.id.tvListStorageCurrentFolderPath);
        mbToggleViewMode = ((MaterialButton) rootView.findViewById(R.id.mbToggleViewMode));
        llButtonsContainer = (View) spDeviceStorageType.getParent();

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    private void loadSpDeviceStorageType()
    {
        DeviceStorageType.DeviceStorageTypeArrayAdapter arrayAdapter;
        // The adapter is stored in a field and also gets the spinner itself.
        arrayAdapter = deviceStorageTypeArrayAdapter = new DeviceStorageType.DeviceStorageTypeArrayAdapter(
                getActivity(),
                R.layout.sp_device_storage_type_list_item,
                DeviceStorageType.getAvailableDeviceStorages(),
                spDeviceStorageType);

        spDeviceStorageType.setAdapter(arrayAdapter);
        spDeviceStorageType.setSelection(0);

        // With only one storage there is nothing to choose, so the spinner is hidden.
        if (deviceStorageTypeArrayAdapter.getCount() == 1)
            spDeviceStorageType.setVisibility(View.GONE);

        spDeviceStorageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                DeviceStorageType deviceStorageType = (DeviceStorageType) parent.getItemAtPosition(position);

                if (deviceStorageType == selectedDeviceStorageType)
                    return;

                spDeviceStorageTypeChanged(deviceStorageType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Sets all three directory fields to the new storage root before goToRootFolder runs. That
     * call first saves the scroll position of the folder that was open.
     */
    public void spDeviceStorageTypeChanged(DeviceStorageType deviceStorageType)
    {
        selectedDeviceStorageType = deviceStorageType;

        directory = selectedDeviceStorageType.getRootFileObject();
        startingRootDirectory = selectedDeviceStorageType.getRootFileObject();
        maximumRootDirectory = selectedDeviceStorageType.getRootFileObject();

        goToRootFolder();
    }

    @Override
    public void initializeButtons()
    {
        mbListStorageGoToRootButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goToRootFolder();
            }
        });

        mbListStorageGoToParentFolderButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goToParentFolder();
            }
        });

        mbToggleViewMode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleViewMode();
            }
        });
    }

    /**
     * The icon set here shows the mode a further tap will switch to.
     */
    private void toggleViewMode()
    {
        if (selectedViewMode == ViewMode.LIST)
        {// change to grid
            selectedViewMode = ViewMode.GRID;
            mbToggleViewMode.setIcon(R.drawable.ic_list);
            gvStorageItems.setNumColumns(GridView.AUTO_FIT);
        }
        else
        {// change to list
            selectedViewMode = ViewMode.LIST;
            mbToggleViewMode.setIcon(R.drawable.ic_grid);
            gvStorageItems.setNumColumns(1);
        }
        // Cached rows were inflated with the other mode's layout. Without clearing them, getView
        // would keep returning old-mode rows, and icons would not be reloaded into the new ones.
        listAdapter.clearViewHolderCache();
        refreshFilesList();
    }

    /**
     * At the file system top getParentFile is null, so nothing happens.
     */
    private void goToParentFolder()
    {
        if (directory.getParentFile() != null)
        {
            listViewPositionsCache.put(directory.getAbsolutePath(), gvStorageItems.getFirstVisiblePosition());
            directory = directory.getParentFile();
            refreshFilesList();
        }
    }

    private void goToRootFolder()
    {
        // The position is saved even when the root is already open.
        listViewPositionsCache.put(directory.getAbsolutePath(), gvStorageItems.getFirstVisiblePosition());
        directory = startingRootDirectory;
        refreshFilesList();
    }

    /**
     * A Handler made with no arguments posts to the looper of the thread that creates the
     * fragment.
     */
    Handler loadRealIconsHandler = new Handler();
    /**
     * Debounce: each call drops any pending run and schedules a new one. Calls at 0 ms and 300 ms
     * with a 500 ms delay give a single run at 800 ms.
     */
    private void runLoadRealIconsHandler(int delayMs)
    {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
        loadRealIconsHandler.postDelayed(loadRealIconsRunnable, delayMs);
    }

    Runnable loadRealIconsRunnable = new Runnable() {
        @Override
        public void run()
        {
            log("Running handler loadRealIcons");

            try
            {
                // Only rows between the first and last visible positions get real icons.
                listAdapter.loadRealImagesForItems(gvStorageItems.getFirstVisiblePosition(), gvStorageItems.getLastVisiblePosition());
            }
            catch (Exception e)
            {
                log("Error in handler loadRealIcons");
                e.printStackTrace();
            }
        }
    };

    public void initializeStorageListView()
    {
        // The adapter keeps this same list object, so the listing task fills it in place and then
        // calls notifyDataSetChanged.
        filesInCurrentFolder = new ArrayList<File>();

        listAdapter = new FilePickerListAdapter(getActivity(), filesInCurrentFolder);
        gvStorageItems.setAdapter(listAdapter);
        gvStorageItems.setNumColumns(1);

        gvStorageItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                File selected = (File) parent.getItemAtPosition(position);

                if (selected.isFile())
                { // If the user has clicked on a file then send it back to the parent fragment.
                    itemSelected(selected);
                }
                else
                { // If the user has clicked on a folder, then update the list
                    // A folder whose list() is null (unreadable) is still opened. Only a readable
                    // folder with zero entries is refused with a toast.
                    if (selected.list() != null)
                    {
                        if (selected.list().length == 0)
                        {
                            FbbUtils.showShortToast(getActivity(), FOLDER_IS_EMPTY);
                            return;
                        }
                    }

                    listViewPositionsCache.put(directory.getAbsolutePath(), gvStorageItems.getFirstVisiblePosition());
                    directory = selected;

                    // The click arrives on the UI thread, and there runOnUiThread runs the action
                    // at once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            refreshFilesList();
                        }
                    });
                }
            }
        });

        gvStorageItems.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Idle and touch scrolling both schedule an icon load. Flinging schedules nothing,
                // so no loaders start mid-fling; the idle state at the end of a fling schedules
                // one.
                switch (scrollState)
                {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        runLoadRealIconsHandler(500);
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        runLoadRealIconsHandler(500);
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });
    }

    /**
     * Call this on Activity's onBackPressed method or overriden
     * onBackPressed method
     *
     * @return true if you want Activity's onBackPressed method to finish the activity
     */
    public boolean handleOnBackPressed()
    {
        // Returns true (let the activity close) at the file system top or at the open storage's
        // root. Otherwise it moves up one level and returns false. Example: with root R, pressing
        // back in R/Pics opens R and returns false, and pressing again returns true.
        if (directory.getParentFile() != null)
        {
            if (directory.getAbsolutePath().equals(selectedDeviceStorageType.getRootFileObject().getAbsolutePath()))
                return true;

            listViewPositionsCache.put(directory.getAbsolutePath(), gvStorageItems.getFirstVisiblePosition());
            directory = directory.getParentFile();
            refreshFilesList();
            return false;
        }

        return true;
    }

    protected void refreshFilesList()
    {
        // Stops icon loads started for the folder being left, and forgets them.
        for (FileIconLoader loader : listAdapter.fileIconLoaders)
        {
            loader.cancelAsyncTask(true);
        }
        listAdapter.fileIconLoaders.clear();

        // A new task is made for each refresh. The earlier task is cancelled first, so its result
        // is not shown or cached under the new directory.
        if (listFilesAsyncTask != null)
            listFilesAsyncTask.cancelAsyncTask(true);
        listFilesAsyncTask = new ListFilesAsyncTask(allowedExtensions);
        listFilesAsyncTask.executeOnPreferredExecutor();

        tvListStorageCurrentFolderPath.setText(directory.getPath());

        // Path comparison, not File equality. The Root button is hidden only when the starting
        // root itself is open.
        if (startingRootDirectory.getAbsolutePath().equals(directory.getAbsolutePath()))
        {
            mbListStorageGoToRootButton.setVisibility(View.GONE);
        }
        else
        {
            mbListStorageGoToRootButton.setVisibility(View.VISIBLE);
        }

        if (directory.getAbsolutePath().equals(maximumRootDirectory.getAbsolutePath()))
        {
            mbListStorageGoToParentFolderButton.setVisibility(View.GONE);
        }
        else
        {
            mbListStorageGoToParentFolderButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards the file to the listener given to newInstance.
     */
    public void itemSelected(File file)
    {
        mListener.onFileSelected(file);
    }

    /**
     * Keeps one row View per absolute path and hands it back each time for that file instead of
     * recycling convertView. Rows are filled once, when they are created.
     */
    private class FilePickerListAdapter extends ArrayAdapter<File>
    {
        private List<File> mObjects = null;

        private LayoutInflater inflater;
        private PackageManager packageManager;
        /**
         * Month abbreviation, day, year, then 12-hour time with an AM/PM marker.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
        private HashMap<String, Drawable> fileToDrawablesMap = new HashMap<String, Drawable>();
        private List<FileIconLoader> fileIconLoaders = new ArrayList<>();
        // Android OS is case sensitive about file paths,
        // so there should be no issue in using file path as key

        public HashMap<String, View> viewHolderCache = new HashMap<>();
        /**
         * Paths whose real icon has arrived, so later passes skip them.
         */
        public HashMap<String, Boolean> isRealImageLoaded = new HashMap<>();

        public FilePickerListAdapter(Context context, List<File> objects)
        {
            super(context, R.layout.item_file_in_storage_list, android.R.id.text1, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            packageManager = getActivity().getPackageManager();
            mObjects = objects;
        }

        /**
         * Walks positions first through last inclusive. It skips folders and files already loaded,
         * starts one FileIconLoader per remaining file, and records it in fileIconLoaders so
         * refreshFilesList can cancel it.
         */
        public void loadRealImagesForItems(int first, int last)
        {
            try
            {
                // last is capped at the list size. Reading index size throws
                // IndexOutOfBoundsException, which ends the loop after the earlier files have
                // started loading.
                if (last > mObjects.size())
                    last = mObjects.size();

                for (; first <= last; first++)
                {
                    final File currentFile = mObjects.get(first);

                    if (currentFile.isDirectory())
                        continue;

                    if (isRealImageLoaded.containsKey(currentFile.getAbsolutePath()))
                        continue;

                    FileIconLoader fileIconLoader = new FileIconLoader(getContext(), currentFile, new FileIconLoader.OnFileIconLoaderListener()
                    {
                        @Override
                        public void onFileIconLoadingComplete(Bitmap iconBitmap)
                        {
                            try
                            {
                                // The file is marked loaded before the view lookup. If its row is
                                // not cached, the lookup throws and the exception is passed to
                                // ExceptionManager.
                                isRealImageLoaded.put(currentFile.getAbsolutePath(), true);
                                ImageView imageView = (ImageView) viewHolderCache.get(currentFile.getAbsolutePath()).findViewById(R.id.imgStorageItemListItemIcon);
                                imageView.setImageBitmap(iconBitmap);
                            }
                            catch (Exception e)
                            {
                                ExceptionManager.processCaughtException(getActivity(), e, "ListStorage onFileIconLoadingComplete : ");
                            }
                        }

                        @Override
                        public void onFileIconLoadingError()
                        {
                            // On failure a default icon is chosen from the extension. The file is
                            // not marked loaded, so a later pass tries again.
                            ImageView imageView = (ImageView) viewHolderCache.get(currentFile.getAbsolutePath()).findViewById(R.id.imgStorageItemListItemIcon);
                            imageView.setImageBitmap(FileIconLoader.getDefaultIconFromExtension(getContext(), currentFile));
                        }
                    });

                    fileIconLoader.executeOnPreferredExecutor();
                    fileIconLoaders.add(fileIconLoader);
                }
            }
            catch (Exception e)
            {
                // IndexOutOfBoundsException is ignored silently; other exceptions are logged.
                if (e instanceof IndexOutOfBoundsException)
                    ;
                else
                {
                    log("Error in loadRealImagesForItems");
                    e.printStackTrace();
                }
            }
        }

        public void clearViewHolderCache()
        {
            viewHolderCache.clear();
            isRealImageLoaded.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // With no items, a bare inflated row is returned.
            if (mObjects.size() == 0)
                return inflater.inflate(R.layout.item_file_in_storage_list, parent,
                        false);

            View rowView;

            File object = mObjects.get(position);

            // A row is built only on a cache miss. A hit returns the stored view as it is, without
            // touching its texts again.
            if (!viewHolderCache.containsKey(object.getAbsolutePath()))
            {
                if (selectedViewMode == ViewMode.LIST)
                    rowView = inflater.inflate(R.layout.item_file_in_storage_list, parent, false);
                else
                    rowView = inflater.inflate(R.layout.item_file_in_storage_grid, parent, false);

                ImageView fileIconView = (ImageView) rowView.findViewById(R.id.imgStorageItemListItemIcon);
                TextView tvStorageItemListItemFileName = (TextView) rowView.findViewById(R.id.tvStorageItemListItemFileName);

                if (selectedViewMode == ViewMode.LIST)
                {
                    TextView tvStorageItemListItemFileSize = (TextView) rowView.findViewById(R.id.tvStorageItemListItemFileSize);
                    TextView tvStorageItemListItemFileDateModified = (TextView) rowView.findViewById(R.id.tvStorageItemListItemFileDateModified);

                    if (object.isFile())
                    {
                        tvStorageItemListItemFileName.setText(object.getName());
                        tvStorageItemListItemFileSize.setText(FbbUtils.getFormattedFileSizeStringFromFileSizeInBytes(FbbUtils.getFileSizeInBytes(object)));

                        tvStorageItemListItemFileDateModified.setText(dateFormat.format(new Date(object.lastModified())));

                        fileIconView.setImageResource(R.drawable.ic_file);
                    }
                    else
                    {//folder
                        fileIconView.setImageResource(R.drawable.ic_folder);

                        tvStorageItemListItemFileDateModified.setText(dateFormat.format(new Date(object.lastModified())));
                        tvStorageItemListItemFileName.setText(object.getName());

                        // A null children array (unreadable) counts as zero. Examples: 0 gives
                        // "Empty", 1 gives "1 item", 3 gives "3 items".
                        int itemsCount = 0;

                        File[] children = object.listFiles();
                        if (children != null)
                            itemsCount = children.length;

                        if (itemsCount == 0)
                            tvStorageItemListItemFileSize.setText("Empty");
                        else if (itemsCount > 1)
                            tvStorageItemListItemFileSize.setText(itemsCount + " items");
                        else
                            tvStorageItemListItemFileSize.setText(itemsCount + " item");
                    }
                }
                else
                {// GRID
                    if (object.isFile())
                    {
                        // In grid mode file names are shortened with trimLongFileName and a limit
                        // of 30, while folder names are shown in full.
                        tvStorageItemListItemFileName.setText(FbbUtils.trimLongFileName(object.getName(), 30));
                        fileIconView.setImageResource(R.drawable.ic_file);
                    }
                    else
                    {//folder
                        fileIconView.setImageResource(R.drawable.ic_folder);
                        tvStorageItemListItemFileName.setText(object.getName());
                    }
                }
                viewHolderCache.put(object.getAbsolutePath(), rowView);
            }
            else
            {
                rowView = viewHolderCache.get(object.getAbsolutePath());
            }

            return rowView;
        }
    }

    /**
     * Puts directories before files, then orders by name ignoring case. Example: folder "b", file
     * "A.txt" and file "c.png" sort as b, A.txt, c.png.
     */
    private class FileComparator implements Comparator<File>
    {
        @Override
        public int compare(File file_1, File file_2)
        {
            if (file_1 == file_2)
                return 0;
            if (file_1.isDirectory() && file_2.isFile())
                // Show directories above files
                return -1;
            if (file_1.isFile() && file_2.isDirectory())
                // Show files below directories
                return 1;
            // Sort alphabetically by name
            return file_1.getName().compareToIgnoreCase(file_2.getName());
        }
    }

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The params are not used. The folder comes from the fragment's directory field, and the
     * result goes to the shared list and the cache.
     */
    public class ListFilesAsyncTask extends AsyncTaskV2<File, Integer, ArrayList<File>>
    {
        FilenameFilter filenameFilter, filenameFilter_filesOnly;
        List<String> allowedExtensions;

        public ListFilesAsyncTask(String[] allowedExtensions)
        {
            // With extensions, filenameFilter keeps every directory plus files whose extension (as
            // returned by getFileExtension) is in the list, matched with List.contains.
            // filenameFilter_filesOnly applies only the extension test and is used when searching
            // inside folders.
            if (allowedExtensions != null)
            {
                this.allowedExtensions = Arrays.asList(allowedExtensions);

                filenameFilter = new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String filename)
                    {
                        if ((new File(dir, filename)).isDirectory())
                            return true;

                        String extension = FbbUtils.getFileExtension(filename);
                        if (ListFilesAsyncTask.this.allowedExtensions.contains(extension))
                            return true;

                        return false;
                    }
                };

                filenameFilter_filesOnly = new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String filename)
                    {
                        String extension = FbbUtils.getFileExtension(filename);
                        if (ListFilesAsyncTask.this.allowedExtensions.contains(extension))
                            return true;

                        return false;
                    }
                };
            }
            else
            {// no filtering
                // No filter: every entry is listed, and folders are then kept only if they have
                // entries.
                filenameFilter = null;
                ListFilesAsyncTask.this.allowedExtensions = null;
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Empties the shown list at once, so the old folder's rows are not displayed while the
            // new one loads.
            filesInCurrentFolder.clear();
            listAdapter.notifyDataSetChanged();

            pBarListStorage.setVisibility(View.VISIBLE);

            // Show the up button if there is a parent
            if (directory.getParentFile() == null)
                mbListStorageGoToParentFolderButton.setVisibility(View.GONE);
            else
                mbListStorageGoToParentFolderButton.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<File> files)
        {
            // The result is dropped if the activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            filesInCurrentFolder.clear();

            if (files != null)
            {
                filesInCurrentFolder.addAll(files);
                // The same ArrayList object is cached. A later cache hit hands back this very list
                // to be copied into filesInCurrentFolder.
                filesCacheMap.put(directory.getAbsolutePath(), files);
            }

            // A null result (an exception in the background) and an empty listing are treated
            // alike: toast, then move up. goToParentFolder starts another refresh.
            if (filesInCurrentFolder.size() == 0)
            {
                FbbUtils.showShortToast(getActivity(), FOLDER_IS_EMPTY);
                goToParentFolder();
                return;
            }
            listAdapter.notifyDataSetChanged();

            // Restores the first visible position saved when this folder was last left.
            if (listViewPositionsCache.containsKey(directory.getAbsolutePath()))
                gvStorageItems.setSelection(listViewPositionsCache.get(directory.getAbsolutePath()));


            pBarListStorage.setVisibility(View.GONE);

            // A freshly filled list fires no scroll event, so the icon load is scheduled here.
            runLoadRealIconsHandler(500);
        }

        @Override
        protected ArrayList<File> doInBackground(File... params)
        {
            File[] listFiles;

            try
            {
                // A cached folder is returned without reading the disk, so entries added since the
                // first visit appear only after newInstance clears the cache.
                if (filesCacheMap.containsKey(directory.getAbsolutePath()))
                    return filesCacheMap.get(directory.getAbsolutePath());

                if (filenameFilter != null)
                    listFiles = directory.listFiles(filenameFilter);
                else
                    listFiles = directory.listFiles();

                ArrayList<File> files = new ArrayList<>();

                if (listFiles != null && listFiles.length > 0)
                {
                    // Cancellation is checked once, before the loop.
                    if (isCancelled())
                        return files;

                    for (File file : listFiles)
                    {
                        if (file.isDirectory())
                        {
                            // Unfiltered, a folder is kept only if list() returns a non-empty
                            // array. Filtered, it is kept only if checkContainsRecursive finds a
                            // matching file somewhere beneath it.
                            if (filenameFilter == null)
                            {
                                String[] localFilesList = file.list();
                                if (localFilesList != null && localFilesList.length > 0)
                                    files.add(file);
                            }
                            else
                            {// used for filtering folders to show only allowed extension, this
                                // command can be VERY VERY SLOW at times
                                if (FbbFileSystem.checkContainsRecursive(file, filenameFilter_filesOnly))
                                    files.add(file);
                            }
                        }
                        else
                            files.add(file);
                    }

                    // Sorted only when there was something to sort; an empty list is returned as
                    // it is.
                    Collections.sort(files, new ListStorageFragment.FileComparator());
                }

                return files;
            }
            catch (Error e)
            {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files in LIst Storage Fragment");

                return new ArrayList<>();
            }
            catch (Exception e)
            {
                ExceptionManager.processCaughtException(getActivity(), e, "Error in loading Files in LIst Storage Fragment");
            }

            return null;
        }

        @Override
        protected Executor getPreferredExecutor()
        {
            return EXECUTORS.SIMULTANEOUS;
        }

        @Override
        public void cancelAsyncTask(boolean mayInterruptIfRunning)
        {
            FbbUtils.log(ListStorageFragment.ListFilesAsyncTask.class.getSimpleName(), "Implement cancelAsyncTask Here");

            // A finished task is left alone. Otherwise AsyncTask.cancel is called with the given
            // interrupt flag.
            if (getStatus() == AsyncTask.Status.FINISHED)
                return;

            cancel(mayInterruptIfRunning);
        }
    }

}
