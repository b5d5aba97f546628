/*
 * Static helpers that the rest of the app calls directly, with no instance or setup needed.
 * Logging goes to logcat and, through logToTextFile, also to a daily text file. All preference
 * reads and writes go to the app's default shared preferences; numbers are read through getAll so
 * a key saved as one numeric type can be read as another. File, stream and bitmap helpers usually
 * report failure by returning false or null and printing the stack trace instead of throwing.
 * Every share and open-app helper goes through the private startActivity, which optionally adds
 * FLAG_ACTIVITY_NEW_TASK and swallows launch errors; the contact dialog reads the support numbers
 * that the setters store.
 */
package com.alvolor.boilerplate.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the whole app: logging, default shared preferences, files, dialogs,
 * toasts, sharing, screen and bitmap helpers, dates and opening external apps.
 */
public class FbbUtils {

    /**
     * Used only by the single-argument log overload; every other logging method takes the caller's
     * tag.
     */
    private static final String TAG = "FbbUtils";
    /**
     * Preference keys for the support numbers; each key string is the same text as its constant's
     * name.
     */
    private static final String PRIMARY_SUPPORT_PHONE_NUMBER = "PRIMARY_SUPPORT_PHONE_NUMBER";
    private static final String SECONDARY_SUPPORT_PHONE_NUMBER = "SECONDARY_SUPPORT_PHONE_NUMBER";
    /**
     * One generator shared by getRandomNumber and getNextUniqueId, so calls draw from one sequence
     * instead of building a new Random each time.
     */
    private static final Random random = new Random();

    /**
     * Each constant holds a SimpleDateFormat pattern that formatDate applies with English month
     * and day names; DD_MMM_YYYY gives a two-digit day, three-letter month and four-digit year
     * separated by dashes.
     */
    public enum DATE_FORMATS {
        DD_MMM("dd MMM"),
        DD_MMM_YYYY("dd-MMM-yyyy"),
        DDD_dd_MMM_hh_mm_a("EEE, dd MMM hh:mm a"),
        MMM("MMM");

        /**
         * Private, but formatDate can read it because members of a nested enum are visible to the
         * enclosing class.
         */
        private final String pattern;

        DATE_FORMATS(String pattern) {
            this.pattern = pattern;
        }
    }

    ////////////////////////// Logging

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * The parts are joined with " : ", so log("Net", "GET", "200") writes "GET : 200" under tag
     * "Net"; with no parts the message is empty.
     */
    public static void log(String tag, String... messages) {
        Log.d(tag, TextUtils.join(" : ", messages));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Appends to "log_<date>.txt" in the root directory; FbbFileSystem.getLogFilesAsZip picks
     * these files up by the "log_" prefix and the month name.
     */
    public static void logToTextFile(String tag, String message) {
        // The message reaches logcat first, so it is still seen when the file write below fails.
        log(tag, message);
        try {
            // The date in the name makes one file per day, and every call on that day appends to
            // the same file.
            File logFile = new File(FbbFileSystem.getRootDirectory(), "log_" + formatDate(DATE_FORMATS.DD_MMM_YYYY, new Date()) + ".txt");
            // Each line starts with a 12-hour timestamp with AM or PM, then the tag and message,
            // and ends with a newline so entries stay one per line.
            saveToTextFile(logFile, formatDate(DATE_FORMATS.DDD_dd_MMM_hh_mm_a, new Date()) + " " + tag + " : " + message + "\n", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////////////////// Shared preferences (default preferences file)

    private static SharedPreferences getSharedPreferences(Context context) {
        // Every key in this section shares this one file, so two features using the same key
        // overwrite each other.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveToSharedPreferences(Context context, String key, String value) {
        // apply() changes the in-memory value at once and writes to disk in the background, so a
        // read right after sees the new value.
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, long value) {
        getSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, float value) {
        getSharedPreferences(context).edit().putFloat(key, value).apply();
    }

    /**
     * Stored as its JSON text, to be read back with getStringFromSharedPreferences.
     */
    public static void saveToSharedPreferences(Context context, String key, JSONObject value) {
        // There is no JSONObject getter; callers parse the stored text themselves.
        saveToSharedPreferences(context, key, value.toString());
    }

    public static String getStringFromSharedPreferences(Context context, String key, String defaultValue) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean getBooleanFromSharedPreferences(Context context, String key, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Numbers are read whatever type they were saved with, since the same key is sometimes saved
     * as an int and read as a long.
     */
    private static Number getNumberFromSharedPreferences(Context context, String key) {
        // Reading through getAll avoids the ClassCastException that getInt or getLong raise when
        // the stored type differs; a value saved with the int overload as 5 is returned by
        // getLongFromSharedPreferences as 5L.
        Object value = getSharedPreferences(context).getAll().get(key);
        // A missing key or a non-numeric value, such as a string or boolean, gives null, so the
        // caller falls back to its default.
        return value instanceof Number ? (Number) value : null;
    }

    public static int getIntFromSharedPreferences(Context context, String key, int defaultValue) {
        Number value = getNumberFromSharedPreferences(context, key);
        // intValue narrows: a stored long of 4294967297 becomes 1, and a stored float of 2.9
        // becomes 2.
        return value == null ? defaultValue : value.intValue();
    }

    public static long getLongFromSharedPreferences(Context context, String key, long defaultValue) {
        Number value = getNumberFromSharedPreferences(context, key);
        return value == null ? defaultValue : value.longValue();
    }

    public static float getFloatFromSharedPreferences(Context context, String key, float defaultValue) {
        Number value = getNumberFromSharedPreferences(context, key);
        return value == null ? defaultValue : value.floatValue();
    }

    public static boolean checkContainsInSharedPreferences(Context context, String key) {
        // True whatever type the value was stored with.
        return getSharedPreferences(context).contains(key);
    }

    public static void removeFromSharedPreferences(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }

    public static String getPrimarySupportPhoneNumber(Context context) {
        // An empty string when never set; the contact dialog relies on this to leave out an unset
        // secondary number.
        return getStringFromSharedPreferences(context, PRIMARY_SUPPORT_PHONE_NUMBER, "");
    }

    public static void setPrimarySupportPhoneNumber(Context context, String phoneNumber) {
        saveToSharedPreferences(context, PRIMARY_SUPPORT_PHONE_NUMBER, phoneNumber);
    }

    public static String getSecondarySupportPhoneNumber(Context context) {
        return getStringFromSharedPreferences(context, SECONDARY_SUPPORT_PHONE_NUMBER, "");
    }

    public static void setSecondarySupportPhoneNumber(Context context, String phoneNumber) {
        saveToSharedPreferences(context, SECONDARY_SUPPORT_PHONE_NUMBER, phoneNumber);
    }

    ////////////////////////// Files

    /**
     * Lower-case text after the last dot of the name, or "" when there is none.
     */
    public static String getFileExtension(String fileName) {
        // Only the last dot counts: "archive.tar.gz" gives "gz" and ".nomedia" gives "nomedia".
        // Lower-casing with Locale.ENGLISH lets "Font.TTF" match isFontFile on devices whose
        // language has other casing rules.
        int index = fileName.lastIndexOf('.');
        return index < 0 ? "" : fileName.substring(index + 1).toLowerCase(Locale.ENGLISH);
    }

    public static String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    public static String getFileNameWithoutExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        // "report.v2.pdf" gives "report.v2", a name with no dot is returned unchanged, and
        // ".nomedia" gives "".
        return index < 0 ? fileName : fileName.substring(0, index);
    }

    public static String getFileNameWithoutExtension(File file) {
        return getFileNameWithoutExtension(file.getName());
    }

    public static String replaceIllegalCharsInFileName(String fileName) {
        // Each backslash, slash, colon, asterisk, question mark, double quote, angle bracket or
        // pipe becomes an underscore; "a/b:c?.txt" becomes "a_b_c_.txt".
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static String trimLongFileName(String fileName, int maxLength) {
        if (fileName.length() <= maxLength) {
            return fileName;
        }
        // The result is exactly maxLength characters: a 25-character name with maxLength 20 keeps
        // its first 17 characters plus "...". It expects maxLength of at least 3.
        return fileName.substring(0, maxLength - 3) + "...";
    }

    public static String formatFileName(String fileName) {
        // Display form capped at 20 characters.
        return trimLongFileName(fileName, 20);
    }

    public static long getFileSizeInBytes(File file) {
        return file.length();
    }

    public static String getFormattedFileSizeStringFromFileSizeInBytes(long sizeInBytes) {
        // Units step by 1024: 1023 gives "1023 B", 1536 gives "1.5 KB", and 3221225472 gives "3.00
        // GB".
        if (sizeInBytes < 1024) {
            return sizeInBytes + " B";
        } else if (sizeInBytes < 1024L * 1024) {
            // %.1f rounds, so 1048575 bytes, just under one MB, shows as "1024.0 KB".
            return String.format(Locale.ENGLISH, "%.1f KB", sizeInBytes / 1024.0);
        } else if (sizeInBytes < 1024L * 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1f MB", sizeInBytes / (1024.0 * 1024));
        }
        return convertBytesToGigaBytesWithFormatting(sizeInBytes) + " GB";
    }

    public static String convertBytesToGigaBytesWithFormatting(long sizeInBytes) {
        // Two decimals and no unit; Locale.ENGLISH keeps the dot as the decimal separator on every
        // device.
        return String.format(Locale.ENGLISH, "%.2f", sizeInBytes / (1024.0 * 1024 * 1024));
    }

    public static List<String> getSupportedFontExtensions() {
        // A new list on each call, in lower case to match what getFileExtension returns.
        return Arrays.asList("ttf", "otf");
    }

    public static boolean isFontFile(File file) {
        // Only the name's extension is checked, not the file's content.
        return getSupportedFontExtensions().contains(getFileExtension(file));
    }

    public static boolean isFolderHidden(File folder) {
        return folder.getName().startsWith(".");
    }

    public static boolean isFileInsideEditorAsset(String filePath) {
        // A plain text prefix test on the path, so filePath must be absolute and in the same form
        // for a match.
        return filePath.startsWith(FbbFileSystem.getEditorAssetsDirectory().getAbsolutePath());
    }

    public static boolean copyFile(File sourceFile, File destinationFile) {
        try {
            FbbFileSystem.copyFile(sourceFile, destinationFile);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies only the files directly inside the source folder; sub folders are skipped.
     */
    public static boolean copyDirectoryOneLevel(File sourceDirectory, File destinationDirectory) {
        // listFiles gives null when the source is not a readable directory; the method then
        // returns false before creating the destination.
        File[] files = sourceDirectory.listFiles();
        if (files == null) {
            return false;
        }
        destinationDirectory.mkdirs();
        for (File file : files) {
            // Stops at the first failed copy and leaves the files already copied in place.
            if (file.isFile() && !copyFile(file, new File(destinationDirectory, file.getName()))) {
                return false;
            }
        }
        return true;
    }

    public static void moveFile(File sourceFile, File destinationFile) {
        // renameTo can fail, for example across storage volumes; the method then copies and
        // deletes the source only when the copy succeeded. If both fail the source stays and
        // nothing is reported.
        if (!sourceFile.renameTo(destinationFile) && copyFile(sourceFile, destinationFile)) {
            sourceFile.delete();
        }
    }

    public static boolean copyUriToFile(Context context, Uri uri, File destinationFile) {
        try {
            // The content resolver opens content and file uris alike; copyStream closes both
            // streams once the copy ends.
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(destinationFile);
            copyStream(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int length;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        // Closing here means callers must not use either stream afterwards.
        in.close();
        out.close();
    }

    public static String getFileNameFromSharedUri(Uri uri) {
        // For a content uri this is whatever the provider put last in its path, not necessarily a
        // display name.
        return uri.getLastPathSegment();
    }

    /**
     * Path of a file or media content uri, or null when the provider gives no file path.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        // A file uri already holds the path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Asks the provider for its DATA column; a null cursor, a missing column or an empty
        // result leaves path null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(index);
            }
            // Closed whether or not a row was read.
            cursor.close();
        }
        return path;
    }

    /**
     * Writes the content as UTF-8, replacing the file. The parent folder must already exist.
     */
    public static boolean createAndSaveFile(String filePath, String content) {
        try {
            // Opening without append truncates an existing file.
            OutputStream out = new FileOutputStream(filePath);
            // An explicit charset makes the bytes the same on every device, matching the UTF-8
            // read in readStream.
            out.write(content.getBytes("UTF-8"));
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void saveToTextFile(File file, String content, boolean append) {
        try {
            // append true adds to the end; false replaces the content. The file is created when
            // missing.
            FileWriter writer = new FileWriter(file, append);
            writer.write(content);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * copyStream closes the ByteArrayOutputStream too, but closing it has no effect, so toString
     * still works.
     */
    private static String readStream(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toString("UTF-8");
    }

    /**
     * Whole file content as UTF-8, or null when it cannot be read.
     */
    public static String getTextFromFile(File file) {
        try {
            // A missing file raises FileNotFoundException, which ends in null.
            return readStream(new java.io.FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getJsonFromFile(File file) {
        // Returns the raw text; the JSON is not checked.
        return getTextFromFile(file);
    }

    public static String getTextFromAssets(Context context, String assetPath) {
        try {
            // assetPath is relative to the app's assets folder.
            return readStream(context.getAssets().open(assetPath));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getJsonFromAssets(Context context, String assetPath) {
        return getTextFromAssets(context, assetPath);
    }

    ////////////////////////// Bitmaps and colors

    public static void saveBitmapToFile(File file, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // quality runs from 0 to 100 and is ignored for lossless PNG.
            bitmap.compress(compressFormat, quality, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // NO_WRAP yields one line without newlines, so the text can sit inside JSON or a data url.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Accepts plain Base64 or a "data:image/...;base64," url.
     */
    public static Bitmap base64ToBitmap(String base64) {
        if (base64.startsWith("data:")) {
            // Everything up to and including the first comma is dropped, leaving only the Base64
            // data.
            base64 = base64.substring(base64.indexOf(',') + 1);
        }
        // DEFAULT also accepts wrapped input with line breaks. decodeByteArray returns null when
        // the bytes are not an image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap loadBitmapFromResources(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Guarding null and already-recycled bitmaps lets this be called more than once on the
        // same bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void triggerGarbageCollector() {
        // Only a request; the runtime decides whether and when to collect.
        System.gc();
    }

    /**
     * Palette swatches of the bitmap, most populated first.
     */
    public static List<Palette.Swatch> getDominantSwatches(Bitmap bitmap) {
        // Palette analysis runs on the calling thread; the swatches go into a new list so sorting
        // leaves the palette's own list alone.
        List<Palette.Swatch> swatches = new ArrayList<>(Palette.from(bitmap).generate().getSwatches());
        Collections.sort(swatches, new Comparator<Palette.Swatch>() {
            @Override
            public int compare(Palette.Swatch s1, Palette.Swatch s2) {
                // Subtracting s1 from s2 gives descending population; populations are pixel
                // counts, so the difference cannot overflow.
                return s2.getPopulation() - s1.getPopulation();
            }
        });
        return swatches;
    }

    public static int getIntFromColor(int red, int green, int blue) {
        // Alpha is always 255, giving an opaque color.
        return Color.rgb(red, green, blue);
    }

    public static int getRedIntFromColor(int color) {
        return Color.red(color);
    }

    public static int getGreenIntFromColor(int color) {
        return Color.green(color);
    }

    public static int getBlueIntFromColor(int color) {
        return Color.blue(color);
    }

    public static String getRgbaStringFromColor(ColorDrawable colorDrawable) {
        int color = colorDrawable.getColor();
        // RGB comes from the color and alpha from getAlpha scaled to 0 to 1, so an alpha of 128
        // prints as 0.50.
        return String.format(Locale.ENGLISH, "rgba(%d, %d, %d, %.2f)", Color.red(color), Color.green(color),
                Color.blue(color), colorDrawable.getAlpha() / 255f);
    }

    public static int getColorValueFromOfTheme(Activity activity, int attrResId) {
        TypedValue typedValue = new TypedValue();
        // true follows attribute references to the final value; data holds the color when the
        // attribute resolves to one, and stays 0 when the attribute is not found.
        activity.getTheme().resolveAttribute(attrResId, typedValue, true);
        return typedValue.data;
    }

    ////////////////////////// Screen and keyboard

    public static int convertDpToPixels(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest: 3dp at density 2.625 is 7.875, which
        // becomes 8 instead of the truncated 7.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showSoftInputKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard attaches to the focused view, so requestFocusToView focuses the view before
        // calling this.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInputKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token identifies which window's keyboard to hide; 0 means no extra flags.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void requestFocusToView(View view) {
        view.requestFocus();
        showSoftInputKeyboard(view.getContext(), view);
    }

    public static boolean isDontKeepActivitiesTurnedOn(Context context) {
        // The setting defaults to 0 when absent; any non-zero value means activities are destroyed
        // as soon as the user leaves them.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    ////////////////////////// Misc

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    public static Date getDateFromTimestampInMillis(long timestampInMillis) {
        return new Date(timestampInMillis);
    }

    public static String formatDate(DATE_FORMATS dateFormat, Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; the English
        // locale keeps month names the same on every device, which the log file names depend on.
        return new SimpleDateFormat(dateFormat.pattern, Locale.ENGLISH).format(date);
    }

    public static Locale getEnglishLocale() {
        return Locale.ENGLISH;
    }

    /**
     * Random number from min to max, both included.
     */
    public static int getRandomNumber(int min, int max) {
        // nextInt(bound) excludes bound, so the +1 includes max: min 3 and max 5 give nextInt(3),
        // which is 0 to 2, so 3 to 5. max must not be below min.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * The prefix followed by the given number of random lower-case letters and digits.
     */
    public static String getNextUniqueId(String prefix, int noOfRandomChars) {
        // 36 possible characters, so 6 random characters allow 36^6 = 2,176,782,336 ids per
        // prefix.
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder(prefix);
        for (int i = 0; i < noOfRandomChars; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    public static boolean isStringAsciiOnly(String text) {
        for (int i = 0; i < text.length(); i++) {
            // Any char above 127 is outside ASCII; an empty string returns true.
            if (text.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }

    public static void setClipboardData(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    ////////////////////////// Toasts and dialogs

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A button whose text is null is not shown.
     */
    public static AlertDialog.Builder createSimpleAlertDialog(Context context, String title, String message, boolean cancelable,
                                                              String positiveButtonText, DialogInterface.OnClickListener positiveListener,
                                                              String negativeButtonText, DialogInterface.OnClickListener negativeListener) {
        // Returns the builder, not a dialog, so callers can add buttons before create, as the
        // contact dialog does with its neutral button.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveButtonText, positiveListener)
                .setNegativeButton(negativeButtonText, negativeListener);
    }

    public static Dialog getContactUsToResolveIssuesDialog(final Activity activity) {
        // Read once and captured by both listeners; only the primary number is dialled or copied.
        final String phoneNumber = getPrimarySupportPhoneNumber(activity);
        String message = "Please contact us via WhatsApp or call @ " + phoneNumber;
        // With primary A and secondary B the message reads "Please contact us via WhatsApp or call
        // @ A / B to resolve your issue."
        if (!TextUtils.isEmpty(getSecondarySupportPhoneNumber(activity))) {
            message += " / " + getSecondarySupportPhoneNumber(activity);
        }
        AlertDialog.Builder builder = createSimpleAlertDialog(activity, "Contact Us", message + " to resolve your issue.", true,
                "Call", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callToPhoneNo(activity, phoneNumber);
                    }
                }, "Cancel", null);
        builder.setNeutralButton("Copy Phone No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setClipboardData(activity, phoneNumber);
                showShortToast(activity, "Phone Number copied to clipboard");
            }
        });
        // Created but not shown; the caller calls show().
        return builder.create();
    }

    ////////////////////////// Sharing and external apps

    private static void startActivity(Context context, Intent intent, boolean addNewTaskFlag) {
        if (addNewTaskFlag) {
            // Starting an activity from a non-Activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Launch failures, such as no app handling the intent, are only printed, so every open
            // helper silently does nothing then.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system share menu. fromOnActivityResult adds FLAG_ACTIVITY_NEW_TASK for non-Activity
     * contexts; shallCopyToClipboard also puts the shared text on the clipboard.
     */
    public static void showNativeShareMenuForSharingText(Context context, String text, String title,
                                                         boolean fromOnActivityResult, boolean shallCopyToClipboard) {
        if (shallCopyToClipboard) {
            setClipboardData(context, text);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the user pick a target every time.
        startActivity(context, Intent.createChooser(shareIntent, title), fromOnActivityResult);
    }

    /**
     * The file is shared through the "<package>.provider" FileProvider authority;
     * shallCopyToClipboard puts the file path on the clipboard.
     */
    public static void showNativeShareMenuForSharingFile(Context context, String filePath, String mimeType, String title,
                                                         boolean fromOnActivityResult, boolean shallCopyToClipboard) {
        if (shallCopyToClipboard) {
            setClipboardData(context, filePath);
        }
        try {
            // The authority must match a FileProvider declared by the app; otherwise getUriForFile
            // throws, the catch below prints it and nothing is shared.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content uri without storage permission.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(context, Intent.createChooser(shareIntent, title), fromOnActivityResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showNativeShareMenuForSharingImage(Context context, String filePath, String title,
                                                          boolean fromOnActivityResult, boolean shallCopyToClipboard) {
        showNativeShareMenuForSharingFile(context, filePath, "image/*", title, fromOnActivityResult, shallCopyToClipboard);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 fetch only basic info; the lookup throwing NameNotFoundException is what
            // marks the app as missing.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openWebsiteInBrowser(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), true);
    }

    public static void openGooglePlayListingOfApplication(Context context, String packageName) {
        // The store app's market link is tried first; resolveActivity gives null when nothing
        // handles it, and the web listing url is used instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        startActivity(context, intent, true);
    }

    /**
     * Opens the post in the Facebook app when installed, otherwise in the browser. The post id is
     * used only when no url is given.
     */
    public static void openFacebookPost(Context context, String facebookPostId, String url) {
        if (TextUtils.isEmpty(url)) {
            url = "https://www.facebook.com/" + facebookPostId;
        }
        if (isAppInstalled(context, "com.facebook.katana")) {
            // The url is wrapped in the app's facewebmodal link so the app opens the page itself.
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url)), true);
        } else {
            openWebsiteInBrowser(context, url);
        }
    }

    public static void openNewEmailWindowInEmailApplication(Context context, String emailAddress) {
        // SENDTO with a mailto uri leaves only email apps as handlers.
        startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress)), true);
    }

    public static void callToPhoneNo(Context context, String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in and places no call, so no call
        // permission is needed.
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)), true);
    }

    public static void openDeveloperOptionsInSettings(Context context) {
        // Devices without this settings screen hit the catch in startActivity.
        startActivity(context, new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), true);
    }
}
