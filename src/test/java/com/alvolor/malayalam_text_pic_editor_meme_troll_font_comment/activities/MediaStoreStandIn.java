/*
 * Acts as a content provider that answers every image query from the static IMAGES list, so the
 * pickers that read the device's image index see exactly the files a test puts there. It returns
 * one row per file in list order, and it ignores the selection, sort order and URI. Writes are
 * accepted but change nothing.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The device's image index (MediaStore "media" provider) holding the given files, for the pickers that query it. */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Static and shared by every query, so the files listed for one test stay listed until that
     * list is changed.
     */
    static final List<File> IMAGES = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Row ids are 1, 2, 3, and so on, in list order and counted afresh on each query, so a
        // file's id is only its position plus one.
        int id = 1;
        for (File file : IMAGES) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Only the columns the caller asked for are filled, in the caller's order. Any
                // other requested column gets null.
                switch (projection[i]) {
                    case MediaStore.Images.Media._ID: row[i] = id; break;
                    case MediaStore.Images.Media.DATA: row[i] = file.getAbsolutePath(); break;
                    // Files in the same folder share one bucket because the id is the hash of the
                    // parent path string.
                    case MediaStore.Images.Media.BUCKET_ID: row[i] = file.getParent().hashCode(); break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[i] = file.getParentFile().getName(); break;
                    // Milliseconds become whole seconds, as a string; for example, 1500000 ms
                    // becomes "1500".
                    case MediaStore.Images.Media.DATE_ADDED: row[i] = String.valueOf(file.lastModified() / 1000); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
            id++;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
