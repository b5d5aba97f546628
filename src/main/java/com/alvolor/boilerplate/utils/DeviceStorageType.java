/*
 * Models the device's main storage and an optional secondary card as two enum constants, each
 * lazily caching its root path, total size text and icon. getAvailableDeviceStorages builds a
 * cached list once: when a card path exists and differs from the main root both entries are added,
 * otherwise only the main one. The list size is stored in noOfStorages, which
 * formatFilePathToFriendlyString reads to decide how to shorten paths. The default choice is saved
 * in shared preferences as its toString text and parsed back from the first word. A nested adapter
 * shows the entries in a Spinner with label, icon and a selected-item marker.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum DeviceStorageType {
    MAIN_STORAGE, EXTERNAL_STORAGE;

    /**
     * Shared-preferences key under which the chosen default storage's toString text is saved.
     */
    public static final String DEFAULT_STORAGE_TYPE = "DEFAULT_STORAGE_TYPE";
    /**
     * Cached result of getAvailableDeviceStorages; null until the first call, then reused and
     * never rebuilt, so a card added or removed later is not reflected in this process.
     */
    static List<DeviceStorageType> availableDeviceStorageTypes;
    /**
     * -1 means the storage list has not been built yet; afterwards it holds 1 or 2.
     */
    public static int noOfStorages = -1;

    /**
     * Cached formatted size such as "12 GB"; null or empty means not measured yet, and it stays
     * empty when the measured size is 1 byte or less, so the next call measures again.
     */
    private String totalSizeInGb = null;
    /**
     * Raw total bytes, set together with totalSizeInGb; it stays -1 until a size above 1 byte is
     * measured, which is how getAvailableDeviceStorages knows to trigger measurement.
     */
    private long totalSizeInBytes = -1;
    /**
     * Icon loaded once from assets; stays null if loading fails, so the next call retries.
     */
    private Drawable drawable = null;

    /**
     * Root path cached by getRootFileObject; null or empty triggers resolution.
     */
    private String fullPath;
    public double totalSpaceAvailable;

    public static List<DeviceStorageType> getAvailableDeviceStorages() {
        if (availableDeviceStorageTypes != null) {
            return availableDeviceStorageTypes;
        }
        availableDeviceStorageTypes = new ArrayList<DeviceStorageType>();
        // A null card path means no secondary storage, so only MAIN_STORAGE is listed.
        String externalMediaDirPath = FbbFileSystem.getSdCardDirectoryPath();
        if (externalMediaDirPath != null) {
            File mainExternalStorage = MAIN_STORAGE.getRootFileObject();
            File secondaryExternalStorage = new File(externalMediaDirPath);
            // Both the plain and absolute paths must differ case-insensitively; if either matches,
            // the card path is the main volume itself and only one entry is added.
            if (!mainExternalStorage.getPath().equalsIgnoreCase(secondaryExternalStorage.getPath())
                    && !mainExternalStorage.getAbsolutePath().equalsIgnoreCase(secondaryExternalStorage.getAbsolutePath())) {
                // secondary storage is available along with default external storage

                // sizes decide which storage is listed first
                if (MAIN_STORAGE.totalSizeInBytes == -1)
                    MAIN_STORAGE.getTotalSizeInGb();
                if (EXTERNAL_STORAGE.totalSizeInBytes == -1)
                    EXTERNAL_STORAGE.getTotalSizeInGb();

                // Main goes first only when strictly larger; ties, including both still at -1
                // after failed lookups, put EXTERNAL_STORAGE first. E.g. main 32,000,000,000 bytes
                // vs card 64,000,000,000 bytes lists the card first.
                if (MAIN_STORAGE.totalSizeInBytes > EXTERNAL_STORAGE.totalSizeInBytes) {
                    availableDeviceStorageTypes.add(MAIN_STORAGE);
                    availableDeviceStorageTypes.add(DeviceStorageType.EXTERNAL_STORAGE);
                } else {
                    availableDeviceStorageTypes.add(EXTERNAL_STORAGE);
                    availableDeviceStorageTypes.add(MAIN_STORAGE);
                }

            } else {
                availableDeviceStorageTypes.add(MAIN_STORAGE);
            }

        } else {
            availableDeviceStorageTypes.add(MAIN_STORAGE);
        }
        // Recorded so path formatting can tell one- and two-storage layouts apart without
        // rebuilding the list.
        noOfStorages = availableDeviceStorageTypes.size();
        return availableDeviceStorageTypes;
    }

    /**
     * Resolves fullPath only the first time: main storage prefers the platform external storage
     * directory and falls back to the card path, while the external entry uses the card path.
     */
    public File getRootFileObject() {
        switch (this) {
            case MAIN_STORAGE:
                if (TextUtils.isEmpty(fullPath))
                    if (Environment.getExternalStorageDirectory() != null) {
                        fullPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        fullPath = FbbFileSystem.getSdCardDirectoryPath();
                    }
                break;
            case EXTERNAL_STORAGE:
                if (TextUtils.isEmpty(fullPath))
                    fullPath = FbbFileSystem.getSdCardDirectoryPath();
                break;
        }
        // Last fallback when the card path lookup gave nothing, so EXTERNAL_STORAGE then points at
        // the same root as main storage.
        if (TextUtils.isEmpty(fullPath)) {
            fullPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return new File(fullPath);
    }

    /**
     * Reads the saved label, defaulting to main storage's own label, and maps it back through
     * from.
     */
    public static DeviceStorageType getDefaultStorageType(Context context) {
        return from(FbbUtils.getStringFromSharedPreferences(context, DEFAULT_STORAGE_TYPE, MAIN_STORAGE.toString()));
    }

    /**
     * The preference is written before path variables are reinitialised and directories created;
     * the toast reports whether directory creation succeeded and embeds the label with its size.
     */
    public static void setDefaultStorageType( Context context, DeviceStorageType deviceStorageType) {
        FbbUtils.saveToSharedPreferences(context, DEFAULT_STORAGE_TYPE, deviceStorageType.toString());
        FbbFileSystem.initializePathVariables(context);

        if (FbbFileSystem.createRequiredDirectories(context)) {
            FbbUtils.showLongToast(context,  "Default Download Location Updated to " +  deviceStorageType);
        } else {
            FbbUtils.showLongToast(context,  "Error creating directories");
        }
    }

    /**
     * Any unrecognised first word maps to MAIN_STORAGE.
     */
    private static DeviceStorageType from(String storageType) {
        // stored values come from toString(), e.g. "Main [ 12 GB]", so only the first word is compared
        switch (storageType.toLowerCase(Locale.ENGLISH).split(" ")[0]) {
            case "main":
                return MAIN_STORAGE;
            case "external":
                return EXTERNAL_STORAGE;
        }
        return MAIN_STORAGE;
    }

    /**
     * The label carries the live size, e.g. "Main [ 12 GB]", and serves both as spinner text and
     * as the stored preference value; a failed size lookup gives "Main [ ]".
     */
    @Override
    public String toString() {
        String typeSuffix = "";
        switch (this) {
            case MAIN_STORAGE:
                typeSuffix = "Main [ " + MAIN_STORAGE.getTotalSizeInGb() + "]";
                break;
            case EXTERNAL_STORAGE:
                typeSuffix = "External [ " + EXTERNAL_STORAGE.getTotalSizeInGb() + "]";
                break;
        }
        return typeSuffix;
    }

    /**
     * Measures the root's total bytes via StatFs and caches the raw and formatted values; below
     * Android 4.3 it multiplies block size by block count, e.g. 4096 × 3,000,000 = 12,288,000,000
     * bytes.
     */
    public String getTotalSizeInGb() {
        String result = "";
        try {
            if (TextUtils.isEmpty(totalSizeInGb)) {
                // Set to empty first so that a size of 1 byte or less leaves an empty string
                // rather than null.
                totalSizeInGb = "";
                StatFs statFs = new StatFs(getRootFileObject().getAbsolutePath());
                long sizeInBytes;
                if (FbbApplication.isAndroidJellyBean4_3OrGreater) {
                    sizeInBytes = statFs.getTotalBytes();
                } else {
                    long blocklength = statFs.getBlockSize();
                    long total = statFs.getBlockCount();
                    sizeInBytes = blocklength * total;
                }
                if (sizeInBytes > 1) {
                    totalSizeInBytes = sizeInBytes;
                    totalSizeInGb = FbbUtils.convertBytesToGigaBytesWithFormatting(sizeInBytes) + " GB";
                }
            }
            // Any exception, such as StatFs rejecting the path, is swallowed and yields an empty
            // string.
            result = totalSizeInGb;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Ensures fullPath is resolved before it is returned.
     */
    public String getFullPath() {
        if (TextUtils.isEmpty(fullPath)) {
            // to initialize
            getRootFileObject();
        }
        return fullPath;
    }

    public String getFriendlyPrefix() {
        switch (this) {
            case MAIN_STORAGE:
                return "Main : ";
            case EXTERNAL_STORAGE:
                return "External : ";
        }
        return "Main : ";
    }

    /**
     * Shortens an absolute path to a display form of its folder: with one storage the main root is
     * removed, with two the matching root is replaced by its prefix, then the last segment is
     * dropped. E.g. with two storages "/storage/emulated/0/Pics/a.jpg" becomes "Main :
     * /Pics/a.jpg" and then "Main : /Pics".
     */
    public static String formatFilePathToFriendlyString(String filePathOnDisk) {
        if (noOfStorages == -1) {
            // to initialise variables
            getAvailableDeviceStorages();
        }
        String resultString = "";
        if (noOfStorages == 1) {
            // single storage only
            resultString = filePathOnDisk.replace( MAIN_STORAGE.getFullPath(), "");
        } else {
            if (filePathOnDisk.startsWith( MAIN_STORAGE.getFullPath())) {
                resultString = filePathOnDisk.replace( MAIN_STORAGE.getFullPath(), MAIN_STORAGE.getFriendlyPrefix());
            } else {
                // file resides on external storage file system
                resultString = filePathOnDisk.replace( EXTERNAL_STORAGE.getFullPath(), EXTERNAL_STORAGE.getFriendlyPrefix());
            }
        }
        // Cuts only when the last slash is beyond index 1, so "/a.jpg" (slash at 0) is returned
        // whole.
        int lastIndex = resultString.lastIndexOf("/");
        if (lastIndex > 1)
            resultString = resultString.substring(0, lastIndex);
        return resultString;
    }

    /**
     * Loads an asset named after the lowercase constant, e.g.
     * device_storage_types/main_storage.png, and caches it on the enum constant, so one drawable
     * is shared by all callers and contexts.
     */
    public Drawable getDefaultIconDrawable(Context context) {
        String drawableAssetPath;
        if (drawable == null) {
            drawableAssetPath = "device_storage_types/" + name().toLowerCase(Locale.ENGLISH) + ".png";
            try {
                drawable = Drawable.createFromStream(context.getAssets().open(drawableAssetPath), null);
                FbbUtils.log("Getting for " + this);
            } catch (IOException e) {
                FbbUtils.log("getDefaultIconDrawable", drawableAssetPath, e.toString());
                e.printStackTrace();
                drawable = null;
            }
        }
        return drawable;
    }

    /**
     * Spinner adapter over a list of storage types; it keeps the Spinner so drop-down rows can
     * mark the currently selected entry.
     */
    public static class DeviceStorageTypeArrayAdapter extends BaseAdapter {

        int resourceId;
        List<DeviceStorageType> values;
        LayoutInflater inflater;
        Context context;
        Spinner spinner;

        public DeviceStorageTypeArrayAdapter(Context context, int resourceId, List<DeviceStorageType> values, Spinner spinner) {
            super();
            this.resourceId = resourceId;
            this.values = values;
            this.context = context;
            this.spinner = spinner;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public DeviceStorageType getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell entries apart.
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            DeviceStorageType item = getItem(position);

            DeviceStorageType selectedType = (DeviceStorageType)spinner.getSelectedItem();
            // A fresh row is inflated each time and convertView is ignored, so no row carries over
            // a visible indicator from an earlier use.
            View view = inflater.inflate(resourceId, parent, false);
            // set text
            TextView tv = (TextView) view.findViewById(R.id.tvDeviceStorageTypeSpinnerItemText);
            tv.setText(item.toString());

            // set image
            ImageView img = (ImageView) view.findViewById(R.id.imgDeviceStorageTypeSpinnerItemIcon);
            img.setImageDrawable(item.getDefaultIconDrawable(context));

            // set selection indicator
            if (selectedType == item)
                view.findViewById(R.id.cbDeviceStorageTypeSpinnerSelectedItemIndicator).setVisibility(View.VISIBLE);
            return view;
        }

        /**
         * The closed spinner shows only label and icon, without the selection marker used in the
         * drop-down.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceStorageType item = getItem(position);

            View view = inflater.inflate(resourceId, parent, false);
            // set text
            TextView tv = (TextView) view.findViewById(R.id.tvDeviceStorageTypeSpinnerItemText);
            tv.setText(item.toString());

            // set image
            ImageView img = (ImageView) view.findViewById(R.id.imgDeviceStorageTypeSpinnerItemIcon);
            img.setImageDrawable(item.getDefaultIconDrawable(context));
            return view;
        }
    }
}
