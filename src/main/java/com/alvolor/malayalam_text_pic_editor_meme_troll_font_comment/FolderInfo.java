/*
 * Models one folder of files for a picker screen and drives the views that show it. It is built
 * either from a fresh directory listing or from a cached JSON record. A listing goes through
 * filterFileNamesToRelevantOnes, which keeps names whose extension is in extensions, updates
 * noOfFiles and picks up to 15 preview files for a horizontal strip. A cached record from from
 * holds only the count and the previews until mergeWith or populateFilesInFolderManuallyIfRequired
 * supplies names. getFolderContentsView must run before loadFilesGridView, because it creates the
 * RecyclerView and grid manager that the grid adapter and the delayed icon loader use.
 * toJsonObject and from write and read the same path, count and preview names.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.DeviceStorageType;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.FilesInFolderRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.FolderTopItemsRecyclerAdapter;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.adapters.FoldersRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderInfo {
    public Context context;
    public File folder;
    public String folderName;
    public List<String> extensions;
    /**
     * Holds the number of names left after filtering when a listing is known; for cached entries
     * it is the count read from JSON.
     */
    public int noOfFiles = 0;
    public boolean hasCustomIcon;
    public boolean isUsingBiggerView;
    public String[] fileNames;
    /**
     * True while the object was built from JSON without a listing, so fileNames is still null;
     * mergeWith and loadFilesGridView clear or use it.
     */
    public boolean isFromCacheOnly = false;

    /**
     * Holds at most 15 preview files; initializeTopFilesList rebuilds it from fileNames, and from
     * fills it with the cached names that still exist on disk.
     */
    public ArrayList<File> topFiles;
    public FolderTopItemsRecyclerAdapter topFilesRecyclerAdapter;

    FolderInfoListener listener;
    public FoldersViewHolder currentViewHolder;

    public View llFolderContents;
    private RecyclerView rvFilesInFolder;
    private FilesInFolderRecyclerAdapter filesInFolderRecyclerAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Holds the last RecyclerView scroll state reported by the grid's scroll listener.
     */
    public int lastGridViewScrollType;

    /**
     * Separator used to join preview file names into one JSON string and to split them again in
     * from; it is a regex for split, but it holds no regex metacharacters.
     */
    private static final String STRING_SPLITTER = ",_T_TOP_,";

    /**
     * With non-null fileNames the entry is filtered at once. With null fileNames it is cache-only,
     * and its preview adapter is built from the passed top files. The grid fields stay null until
     * getFolderContentsView and loadFilesGridView run.
     */
    public FolderInfo(Context context, String path, String[] fileNames, ArrayList<File> topFiles, FolderInfoListener listener, List<String> extensions) {
        this.context = context;
        this.folder = new File(path);
        this.topFiles = new ArrayList<File>();
        this.folderName = this.folder.getName();
        this.fileNames = fileNames;
        this.extensions = extensions;
        this.listener = listener;
        if(topFiles!=null){
            this.topFiles = topFiles;
        }

        this.hasCustomIcon = true;
        this.isUsingBiggerView = true;
        if(this.fileNames!=null){
            // Provisional count; filterFileNamesToRelevantOnes overwrites it with the count after
            // filtering.
            this.noOfFiles = fileNames.length;
            this.isFromCacheOnly = false;
            filterFileNamesToRelevantOnes();
        }else{
            this.isFromCacheOnly = true;
            this.topFilesRecyclerAdapter = new FolderTopItemsRecyclerAdapter(this.context, topFiles, this.listener);
        }
        this.rvFilesInFolder = null;
        this.filesInFolderRecyclerAdapter = null;
        this.llFolderContents = null;
    }

    /**
     * Rebuilds a cache-only entry from the JSON that toJsonObject writes. Each preview name is
     * resolved against folderAbsolutePath, and names whose file no longer exists are dropped.
     * noOfFiles is then set from the stored value, because the constructor does not count anything
     * in this case. A missing folderAbsolutePath or noOfFiles key throws JSONException.
     */
    public static FolderInfo from(Context context, FolderInfoListener listener, JSONObject obj, List<String> extensions) throws JSONException {
        ArrayList<File> topFiles = new ArrayList<File>();
        String path = obj.getString("folderAbsolutePath");
        if(obj.has("topFiles")){
            String topFilesStr = obj.getString("topFiles");
            // A stored empty string splits into one empty name, which resolves to the folder
            // itself; that path exists, so the folder can land in topFiles.
            String[] topFilesSeparated = topFilesStr.split(STRING_SPLITTER);
            for (String fileName : topFilesSeparated) {
                File file = new File(path + File.separator + fileName);
                if(file.exists()){
                    topFiles.add(file);
                }
            }
        }

        FolderInfo folderInfo = new FolderInfo(context, path, null, topFiles, listener, extensions);
        // Must come after the constructor, which leaves noOfFiles at 0 when fileNames is null.
        folderInfo.noOfFiles = obj.getInt("noOfFiles");
        return folderInfo;
    }

    /**
     * Lists the folder on disk only for cache-only entries. If the directory can't be read,
     * folder.list() returns null, and an empty list is used instead.
     */
    public void populateFilesInFolderManuallyIfRequired(){
        if(this.fileNames!=null){
            return;
        }

        File folder = new File(getFolderAbsolutePath());
        String[] fileNames = folder.list();
        if(fileNames==null){
            fileNames = new String[0];
        }
        mergeWith(fileNames);
    }

    /**
     * Only takes effect on an entry without a listing; once fileNames is set, later calls are
     * ignored, so the first listing supplied wins.
     */
    public void mergeWith(String[] fileNames){
        if(this.fileNames!=null){
            return;
        }

        this.isFromCacheOnly = false;
        this.fileNames = fileNames;
        filterFileNamesToRelevantOnes();
    }

    /**
     * Resolves the name at the given index of the already filtered fileNames, so indexes match the
     * grid adapter's positions.
     */
    public File getChildFile(int index){
        return new File(getFolderAbsolutePath() + File.separator + fileNames[index]);
    }

    /**
     * The extension is the text after the last dot, compared case-sensitively through
     * List.contains. With extensions ["png","jpg"], "a.png" is kept, "a.PNG" and "README" are
     * dropped, and "x.tar.jpg" is kept as "jpg". With null extensions every name is kept. Either
     * way, noOfFiles and the previews are then recomputed.
     */
    private void filterFileNamesToRelevantOnes(){
        if(extensions!=null){
            String[] files = this.fileNames;
            List<String> cleared = new ArrayList<String>();
            for (String file : files) {
                int dotIndex = file.lastIndexOf('.');
                if(dotIndex==-1){
                    continue;
                }

                String ext = file.substring(dotIndex+1);
                if(extensions.contains(ext)){
                    cleared.add(file);
                }
            }

            this.fileNames = cleared.toArray(new String[cleared.size()]);
        }
        this.noOfFiles = fileNames.length;
        initializeTopFilesList();
    }

    /**
     * Takes the first 15 matching names in listing order. It creates a new preview adapter on
     * every call, so a view holder bound earlier keeps the old adapter until
     * setRvTopItemsInFolderAdapter is called again.
     */
    public void initializeTopFilesList(){
        this.topFiles.clear();
        int noOfFiles = this.fileNames.length;

        if(extensions==null){
            for (int i = 0; i < noOfFiles; i++) {
                topFiles.add(getChildFile(i));

                if(topFiles.size()>=15){
                    break;
                }
            }
        }else{
            // Re-checks each name with FbbUtils.getFileExtension and skips names for which it
            // returns null.
            for (int i = 0; i < noOfFiles; i++) {
                String ext = FbbUtils.getFileExtension(fileNames[i]);
                if(ext!=null && extensions.contains(ext)){
                    topFiles.add(getChildFile(i));

                    if(topFiles.size()>=15){
                        break;
                    }
                }
            }
        }
        topFilesRecyclerAdapter = new FolderTopItemsRecyclerAdapter(this.context, topFiles, this.listener);
    }

    /**
     * Handler() binds to the looper of the thread that constructs this object, so FolderInfo has
     * to be created on a thread with a Looper, normally the main thread.
     */
    Handler loadRealIconsHandler = new Handler();
    /**
     * Asks the grid adapter to swap in real images for the items the grid manager reports.
     * Exceptions are logged and swallowed so that a failed pass does not crash the UI thread.
     */
    Runnable loadRealIconsRunnable = new Runnable() {
        @Override
        public void run() {
            log("Running handler loadRealIcons");
            try{
                filesInFolderRecyclerAdapter.loadRealImagesForItems(gridLayoutManager, rvFilesInFolder);
            }catch (Exception ex){
                log("Error in handler loadRealIcons");
                ex.printStackTrace();
            }
        }
    };

    /**
     * Removing the pending runnable before posting makes the calls debounce. Scroll-idle events
     * 100 ms apart leave only one load, 250 ms after the last event.
     */
    private void runLoadRealIconsHandler(int timeMillis) {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
        loadRealIconsHandler.postDelayed(loadRealIconsRunnable, timeMillis);
    }

    private void removeLoadRealIconsHandler() {
        loadRealIconsHandler.removeCallbacks(loadRealIconsRunnable);
    }

    /**
     * Builds the grid adapter once; later calls return at once. It needs rvFilesInFolder and
     * gridLayoutManager from getFolderContentsView, which are null until that method has run.
     * Names come from this.fileNames, listing the folder first for a cache-only entry that has
     * none yet.
     */
    public void loadFilesGridView(android.content.Context context, String[] fileNames, boolean isUsingBiggerView) {
        // Already loaded
        if(filesInFolderRecyclerAdapter!=null){
            return;
        }

        if(isFromCacheOnly && this.fileNames==null){
            this.fileNames = folder.list();
            filterFileNamesToRelevantOnes();
        }

        // Load
        filesInFolderRecyclerAdapter = new FilesInFolderRecyclerAdapter(context, gridLayoutManager, rvFilesInFolder,
                this.fileNames, this, isUsingBiggerView,
                new FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener() {
                    @Override
                    public void onItemClicked(File file, Drawable drawable) {
                        listener.onItemSelected(file, drawable);
                    }
                });
        rvFilesInFolder.setItemViewCacheSize(10);
        rvFilesInFolder.setAdapter(filesInFolderRecyclerAdapter);

        // Real images are loaded only when scrolling stops, 250 ms after the idle state. The 500
        // ms post below covers the first screen before any scroll happens.
        rvFilesInFolder.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                lastGridViewScrollType = newState;

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    runLoadRealIconsHandler(250);
                }
            }
        });
        runLoadRealIconsHandler(500);
    }

    /**
     * Inflates the contents panel once and adds it to parent; later calls return the same view
     * without adding it again.
     */
    public View getFolderContentsView(LayoutInflater inflater, ViewGroup parent) {

        if(this.llFolderContents!=null){
            return this.llFolderContents;
        }

        this.llFolderContents = inflater.inflate(R.layout.partial_ll_folder_contents, parent, false);
        parent.addView(this.llFolderContents);

        ((TextView)this.llFolderContents.findViewById(R.id.tvItemTypeFolderContentsFolderName))
                .setText(this.folderName);

        // Strips the folder's own name to show its parent path. For example,
        // "/storage/emulated/0/Pictures" with name "Pictures" gives "/storage/emulated/0".
        String folderPath = folder.getPath().replace(File.separator + folderName, "");
        ((TextView)this.llFolderContents.findViewById(R.id.tvItemTypeFolderContentsFolderPath))
                .setText(DeviceStorageType.formatFilePathToFriendlyString(folderPath));

        // Counts above 1 read "Items"; 0 and 1 read "Item".
        if(noOfFiles>1){
            ((TextView)this.llFolderContents.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles))
                    .setText(noOfFiles + " Items");
        }else{
            ((TextView)this.llFolderContents.findViewById(R.id.tvItemTypeFolderContentsNoOfFiles))
                    .setText(noOfFiles + " Item");
        }

        rvFilesInFolder = this.llFolderContents.findViewById(R.id.rvItemTypeFilesInFolder);
        // Three-column grid; loadFilesGridView hands this manager to the adapter for its
        // visibility checks.
        gridLayoutManager = new GridLayoutManager(context, 3);
        rvFilesInFolder.setLayoutManager(gridLayoutManager);

        this.llFolderContents.findViewById(R.id.imgItemTypeFolderContentsBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackButtonClicked();
            }
        });

        return this.llFolderContents;
    }

    public String getFolderAbsolutePath() {
        return folder.getAbsolutePath();
    }

    /**
     * Stores only the preview names, not full paths, since from resolves them against
     * folderAbsolutePath.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("folderAbsolutePath", getFolderAbsolutePath());
        jsonObject.put("noOfFiles", this.noOfFiles);

        List<String> content = new ArrayList<String>();
        for (File file : this.topFiles) {
            String fileName = file.getName();
            content.add(fileName);
        }

        jsonObject.put("topFiles", TextUtils.join(STRING_SPLITTER, content));
        return jsonObject;
    }

    @Override
    public String toString() {
        return getFolderAbsolutePath();
    }

    /**
     * Two entries are equal when their absolute paths match ignoring case. A plain String path
     * also compares equal, so a list of FolderInfo can be searched with a path string.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof FolderInfo){
            return ((FolderInfo)o).getFolderAbsolutePath().equalsIgnoreCase(this.getFolderAbsolutePath());
        }else if(o instanceof String){
            return (String.valueOf(o)).equalsIgnoreCase(this.getFolderAbsolutePath());
        }else {
            return false;
        }
    }

    public interface FolderInfoListener {
        public void onBackButtonClicked();
        public void onItemSelected(File item, Drawable drawable);
    }

    /**
     * Row for one folder in the folder list. folderInfo is assigned from outside, and a tap on the
     * row forwards it to onViewAllClicked only when it has been set.
     */
    public static class FoldersViewHolder extends RecyclerView.ViewHolder {

        public FolderInfo folderInfo;
        public View itemView;
        public TextView tvFolderName;
        public TextView tvItemTypeFolderListItemFolderPath;
        public TextView tvNoOfItems;
        public RecyclerView rvTopItemsInFolder;
        public LinearLayoutManager llManager;
        FoldersRecyclerAdapter.FoldersRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener;

        public FoldersViewHolder(View itemView,
                FoldersRecyclerAdapter.FoldersRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener) {
            super(itemView);
            this.itemTypeFoldersRecyclerAdapterListener = itemTypeFoldersRecyclerAdapterListener;
            this.itemView = itemView;
            tvFolderName = itemView.findViewById(R.id.tvItemTypeFolderListItemFolderName);
            tvItemTypeFolderListItemFolderPath = itemView.findViewById(R.id.tvItemTypeFolderListItemFolderPath);
            tvNoOfItems = itemView.findViewById(R.id.tvItemTypeFolderListItemNoOfItems);
            rvTopItemsInFolder = itemView.findViewById(R.id.rvTopItemsInFolder);
            // Built with the application context and set to horizontal, so the preview strip
            // scrolls sideways; up to 15 item views are cached, the same as the preview limit.
            llManager = new LinearLayoutManager(FbbApplication.getSharedApplicationContext());
            llManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rvTopItemsInFolder.setLayoutManager(llManager);
            rvTopItemsInFolder.setItemViewCacheSize(15);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(folderInfo != null){
                        itemTypeFoldersRecyclerAdapterListener.onViewAllClicked(folderInfo);
                    }else{
                        FbbUtils.log("=========== This should not happen temTypeFolderInfo is null in onClick");
                    }
                }
            });
        }

        public void setRvTopItemsInFolderAdapter(FolderTopItemsRecyclerAdapter adapter){
            rvTopItemsInFolder.setAdapter(adapter);
        }
    }

    /**
     * Grid cell for one file. It loads its thumbnail lazily through FileIconLoader and tracks
     * whether a load is running or done, so a recycled cell does not start duplicate loads.
     */
    public static class FilesInFolderViewHolder extends RecyclerView.ViewHolder {

        public File file;
        public View itemView;
        public TextView tvFileName;
        public TextView tvFileSize;
        public ImageView imgIcon;
        public FilesInFolderRecyclerAdapter parentAdapter;
        FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener;
        FileIconLoader imageLoaderTask;
        boolean isImageLoading = false;
        boolean isImageLoaded = false;

        public FilesInFolderViewHolder(View itemView, FilesInFolderRecyclerAdapter parentAdapter,
                FilesInFolderRecyclerAdapter.ItemTypeFilesInFolderRecyclerAdapterListener itemTypeFoldersRecyclerAdapterListener) {
            super(itemView);
            this.parentAdapter = parentAdapter;
            this.itemTypeFoldersRecyclerAdapterListener = itemTypeFoldersRecyclerAdapterListener;
            this.itemView = itemView;
            tvFileName = itemView.findViewById(R.id.tvItemTypeFileListItemFileName);
            tvFileSize = itemView.findViewById(R.id.tvItemTypeFileListItemFileSize);
            imgIcon = itemView.findViewById(R.id.imgItemTypeFileListItemIcon);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(file != null){
                        itemTypeFoldersRecyclerAdapterListener.onItemClicked(file, imgIcon.getDrawable());
                    }else{
                        FbbUtils.log("=========== This should not happen file is null in onClick");
                    }
                }
            });
        }

        /**
         * Rebinding the same path is ignored so a visible icon is not cleared. For a new file it
         * cancels a running loader, clears the icon, shows the name without extension, and waits
         * 1000 ms before trying a load. By then fast scrolling may have moved the cell out of
         * range.
         */
        public void setFileAndLoadImage(File file){
            if(this.file!=null && this.file.getAbsolutePath().equals(file.getAbsolutePath())){
                return;
            }

            isImageLoading = false;
            isImageLoaded = false;

            if(imageLoaderTask!=null && imageLoaderTask.getStatus() == AsyncTask.Status.RUNNING){
                imageLoaderTask.cancelAsyncTask(true);
                imageLoaderTask = null;
            }

            this.file = file;
            imgIcon.setImageBitmap(null);
            tvFileName.setText(FbbUtils.getFileNameWithoutExtension(file));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadImageIfNecessary();
                }
            }, 1000);
        }

        /**
         * Starts a load only when none has finished, none is running, and the cell is near the
         * visible range.
         */
        public void loadImageIfNecessary(){
            if(!isImageLoaded && !isImageLoading && isVisibleNow()){
                loadImageThumbnail();
            }
        }

        /**
         * Treats positions within 10 of the visible range as visible. With first visible 20 and
         * last visible 31, positions 10 to 41 qualify and 42 does not.
         */
        private boolean isVisibleNow(){
            GridLayoutManager manager = (GridLayoutManager)parentAdapter.parentRecyclerView.getLayoutManager();
            int position = getAdapterPosition();
            FbbUtils.log(position + " ,, " + (manager.findFirstVisibleItemPosition()-10) + " ,, " + (manager.findLastVisibleItemPosition()+10));
            return position >= manager.findFirstVisibleItemPosition()-10 && position <= manager.findLastVisibleItemPosition()+10;
        }

        /**
         * The result is applied only if the cell is still in range when loading ends; otherwise
         * isImageLoaded stays false, so a later loadImageIfNecessary can load it again.
         */
        private void loadImageThumbnail(){
            isImageLoading = true;
            isImageLoaded = false;

            this.imageLoaderTask = new FileIconLoader(this.parentAdapter.context, this.file, new FileIconLoader.OnFileIconLoaderListener() {
                @Override
                public void onFileIconLoadingComplete(Bitmap bitmap) {
                    isImageLoading = false;
                    if(isVisibleNow()){
                        isImageLoaded = true;
                        final Animation anim = AnimationUtils.loadAnimation(parentAdapter.context, android.R.anim.fade_in);
                        imgIcon.setImageBitmap(bitmap);
                        imgIcon.startAnimation(anim);
                    }
                }

                @Override
                public void onFileIconLoadingError() {
                    // Resetting both flags on error leaves the cell eligible for another attempt
                    // on the next check.
                    isImageLoading = false;
                    isImageLoaded = false;
                }
            });

            // Runs on the loader's preferred executor under the given tag string.
            imageLoaderTask.executeOnPreferredExecutor("SelectImageActivity_IMAGE_CACHE_TAG");
        }
    }

    /**
     * Cell in a folder's horizontal preview strip. Only a tap on the icon, not the whole row,
     * reports the file and its current drawable to the listener, and only when both are set.
     */
    public static class FolderTopItemsViewHolder extends RecyclerView.ViewHolder {

        public File file;
        public Bitmap bitmap;
        public View itemView;
        public TextView tvFileName;
        public ImageView imgIcon;

        public FolderTopItemsViewHolder(View itemView, FolderInfoListener listener) {
            super(itemView);
            this.itemView = itemView;
            imgIcon = itemView.findViewById(R.id.imgItemTypeFolderTopItemListItemIcon);
            tvFileName = itemView.findViewById(R.id.tvItemTypeFolderTopItemListItemFileName);

            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null && file != null){
                        listener.onItemSelected(file, imgIcon.getDrawable());
                    }else{
                        FbbUtils.log("=========== This should not happen file is null in onClick Top Items " + String.valueOf(listener) + ",," + file);
                    }
                }
            });
        }
    }

    /**
     * Prefixes each message with the runtime class's simple name before handing it to
     * FbbUtils.log.
     */
    private void log(String message){
        FbbUtils.log(this.getClass().getSimpleName(), message);
    }
}
