/*
 * Stores records of exported editor images in the SQLite table exported_editor_images and turns
 * its rows back into ExportedEditorImage objects. The constructor only creates the helper, and
 * open() must run before any other data method, because every query and write goes through the
 * handle it sets. Inserts and lookups select rows by id with the TABLE.allColumns projection and
 * pass the cursor to ExportedEditorImage.from. Most updates write one column by id and then copy
 * the new value onto the object passed in. The nested TABLE class holds the shared table and
 * column names and the CREATE TABLE text.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.Size;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.fragments.MyWorksFragment;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.ExportedEditorImage;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.Hashtag;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.util.ArrayList;

import org.json.JSONException;

public class ExportedEditorImagesDataSource {
    /**
     * Created in the constructor; open() and close() both go through this helper.
     */
    public DatabaseOpenHelper dbHelper;
    /**
     * Null until open() runs; every query, insert, update and delete below dereferences it.
     */
    private SQLiteDatabase database;

    public ExportedEditorImagesDataSource(Context context) {
        dbHelper = new DatabaseOpenHelper(context);
    }

    /**
     * The handle comes from the helper's getWritableDatabase, and a failure there surfaces as the
     * declared SQLException.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * Writes a row with a caller-chosen id, a trending flag of 0 and empty hashtags, while caption
     * and caption language stay null and favourites takes the column default of 0. It returns
     * false only when an exception escapes. SQLiteDatabase.insert reports a rejected row, such as
     * a duplicate id, by returning -1 rather than throwing, so true does not prove that a row was
     * written.
     */
    public boolean insertExportedEditorImageForExistingImage (long id, String uniqueId, Size imageSize) {
        try { ContentValues values = new ContentValues();
            values.put(TABLE.Columns.ID, id);
            values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
            try {
                // If the size cannot be serialised, IMAGE_SIZE is left unset, and the not-null
                // column then makes the insert fail.
                values.put(TABLE.Columns.IMAGE_SIZE, imageSize.toJsonObject().toString());
            } catch (JSONException e) {e.printStackTrace();}
            values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 0);
            values.put(TABLE.Columns.HASHTAGS, "");

            database.insert(TABLE.TABLE_NAME, null, values);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Inserts a new row and then reads it back by the returned row id, so the returned object
     * carries what the table actually holds, including column defaults.
     */
    public ExportedEditorImage insertExportedEditorImage
            (String uniqueId, Size imageSize, boolean isSharedAsTrending, int numberOfFavorites, long id) {
        ContentValues values = new ContentValues();

        // An id above zero is stored as given, so 42 becomes row 42. An id of 0 or below is left
        // out, so the autoincrement key picks the next value.
        if (id>0)
            values.put(TABLE.Columns.ID, id);

        values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
        try {
            values.put(TABLE.Columns.IMAGE_SIZE, imageSize.toJsonObject().toString());
        } catch (JSONException e) {e.printStackTrace();}
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, isSharedAsTrending?1:0);
        values.put(TABLE.Columns.HASHTAGS, "");

        long insertId = database.insert(TABLE.TABLE_NAME, null, values);
        // insertId is the rowid, which equals the id for an integer primary key column, so this
        // query selects the row just inserted.
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns,
                TABLE.Columns.ID + " = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        ExportedEditorImage exportedEditorImage = null;
        try {
            exportedEditorImage = ExportedEditorImage.from(cursor);
            // After the row is loaded, the object is given the category that MyWorksFragment
            // supplies for new insertions. A JSONException from from() leaves the result null.
            exportedEditorImage.updateCategoryIdToFile(MyWorksFragment.getExportedEditorImageCategoryToUseForNewInsertion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();
        log("ExportedEditorImage added with id: " + insertId);
        return exportedEditorImage;
    }

    /**
     * Looks up one row by primary key; a JSONException while building the object is swallowed and
     * null is returned.
     */
    public ExportedEditorImage getExportedEditorImageFromId(long id) {
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns,
                TABLE.Columns.ID + " = " + id, null, null, null, null);

        cursor.moveToFirst();
        ExportedEditorImage exportedEditorImage = null;
        try {
            exportedEditorImage = ExportedEditorImage.from(cursor);
        } catch (JSONException e) {}

        cursor.close();
        log("ExportedEditorImage returning with id: " + id+" -- "+exportedEditorImage);
        return exportedEditorImage;
    }

    /**
     * A null where clause deletes every row in the table.
     */
    public void deleteAllExportedEditorImages() {
        log("ExportedEditorImage deleting all");
        database.delete(TABLE.TABLE_NAME, null, null);
    }

    public void deleteExportedEditorImage(ExportedEditorImage exportedEditorImage) {
        long id = exportedEditorImage.getId();
        log("ExportedEditorImage deleted with id: " + id);
        // Only the stored row is removed, by the object's id; the object passed in is not changed.
        database.delete(TABLE.TABLE_NAME, TABLE.Columns.ID+" = "+id, null);
    }

    /**
     * A null caption becomes an empty string and a null language becomes ENGLISH, so both columns
     * are always written with a value. The hashtags column is written as a CSV string from
     * HashtagManager only when a list is given; otherwise the stored hashtags are kept. The
     * object's setters run after the update, so they receive the defaulted caption and language.
     */
    public void setExportedEditorImageCaptionAndHashtags(ExportedEditorImage exportedEditorImage,
                                                         String caption, CustomFontLanguage captionLanguage, ArrayList<Hashtag> taggedHashtags){
        ContentValues values = new ContentValues();
        if (caption == null) caption = "";
        if (captionLanguage == null) captionLanguage = CustomFontLanguage.ENGLISH;
        values.put(TABLE.Columns.CAPTION, caption);
        values.put(TABLE.Columns.CAPTION_LANGUAGE, captionLanguage.toString());
        if (taggedHashtags != null)
            values.put(TABLE.Columns.HASHTAGS, HashtagManager.toCsvString(taggedHashtags));
        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.ID + " = " + exportedEditorImage.getId(), null);
        exportedEditorImage.setHashtags(taggedHashtags);
        exportedEditorImage.setCaption(caption);
        exportedEditorImage.setCaptionLanguage(captionLanguage);
    }

    /**
     * Matches by unique_id through a bound parameter and updates every matching row, since the
     * schema does not make unique_id unique. No in-memory object is changed.
     */
    public void updateNumberOfFavorites(String uniqueId, int numberOfFavorites) {
        ContentValues values = new ContentValues();
        values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfFavorites);
        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.UNIQUE_ID+" = ?",
                new String[]{String.valueOf(uniqueId)});
    }

    /**
     * Runs the same update keyed by primary key, then copies the count onto the passed object so
     * that holders of it see the new value.
     */
    public void updateNumberOfFavorites(ExportedEditorImage exportedEditorImage, int numberOfFavorites) {
        long id = exportedEditorImage.getId();
        ContentValues values = new ContentValues();
        values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfFavorites);
        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.ID+" = "+id, null);
        exportedEditorImage.setNumberOfFavorites(numberOfFavorites);
    }

    /**
     * Stores the flag as 1 or 0 for the row with this id, then sets it on the object.
     */
    public void setExportedEditorImageAsSharedAsTrending(ExportedEditorImage exportedEditorImage, boolean isSharedAsTrending) {
        long id = exportedEditorImage.getId();
        ContentValues values = new ContentValues();
        values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, isSharedAsTrending?1:0);
        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.ID+" = "+id, null);
        exportedEditorImage.setIsSharedAsTrending(isSharedAsTrending);
    }

    /**
     * Rows come highest id first because of the "id desc" order. A row whose JSON cannot be parsed
     * is skipped rather than ending the loop. On an empty table isAfterLast is true at once, so an
     * empty list is returned.
     */
    public ArrayList<ExportedEditorImage> getAllExportedEditorImages() {
        ArrayList<ExportedEditorImage> exportedEditorImages = new ArrayList<>();
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, null, null, null, null, "id desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try { ExportedEditorImage exportedEditorImage = ExportedEditorImage.from(cursor);
                exportedEditorImages.add(exportedEditorImage);
            } catch (JSONException e) {e.printStackTrace();}
            cursor.moveToNext();
        }
        cursor.close();
        log("Returning all ExportedEditorImages : : "+exportedEditorImages.size());
        return exportedEditorImages;
    }


    /**
     * Every message goes to FbbUtils.log under one fixed tag.
     */
    public static void log(String message) {
        FbbUtils.log("ExportedEditorImageDataSource", message);
    }

    /**
     * Keeps the table name, column names and schema text in one place, so the queries and the
     * CREATE statement use the same strings.
     */
    public final static class TABLE {
        public final static String TABLE_NAME = "exported_editor_images";

        public final static class Columns {
            public static final String ID = "id";
            /**
             * This column exists in the schema but is not in allColumns, so queries here never
             * read it and no insert here writes it.
             */
            public static final String _CREATION_TIMESTAMP = "_creation_timestamp";
            public static final String UNIQUE_ID = "unique_id";
            public static final String CAPTION = "caption";
            public static final String CAPTION_LANGUAGE = "caption_language";
            public static final String IMAGE_SIZE = "image_size";
            public static final String NUMBER_OF_FAVORITES = "number_of_favorites";
            public static final String IS_SHARED_AS_TRENDING = "is_shared_as_trending";
            public static final String HASHTAGS = "hashtags";
        }

        /**
         * Projection used by every query in this class; its order sets the column order of the
         * returned cursors.
         */
        public static final String[] allColumns = {
                Columns.ID,
                Columns.UNIQUE_ID,
                Columns.CAPTION,
                Columns.CAPTION_LANGUAGE,
                Columns.IMAGE_SIZE,
                Columns.NUMBER_OF_FAVORITES,
                Columns.IS_SHARED_AS_TRENDING,
                Columns.HASHTAGS,
        };

        /**
         * Builds the CREATE TABLE statement. The id autoincrements, unique_id and image_size must
         * be non-null, the caption fields may be null, and favourites and the trending flag
         * default to 0.
         */
        public static String getCreateTableSql() {
            return  "create table " + TABLE.TABLE_NAME + " ( "+
                    TABLE.Columns.ID+" integer primary key autoincrement" + " , "+
                    TABLE.Columns._CREATION_TIMESTAMP + " integer" + " , "+
                    TABLE.Columns.UNIQUE_ID + " text not null" + " ,  "+
                    TABLE.Columns.CAPTION + " text " + " null" + " ,  "+
                    TABLE.Columns.CAPTION_LANGUAGE + " text " + " null" + " ,  "+
                    TABLE.Columns.IMAGE_SIZE + " text not null" + " ,  "+
                    TABLE.Columns.NUMBER_OF_FAVORITES + " INTEGER DEFAULT 0" + " ,  "+
                    TABLE.Columns.IS_SHARED_AS_TRENDING + " INTEGER DEFAULT 0" + " ,  "+
                    TABLE.Columns.HASHTAGS + " text null" + " "+
                    ");  ";
        }
    }
}
