/*
 * Keeps a local SQLite table of favourite works, copying a TrendingWork's fields into a row and
 * reading rows back as FavoriteWork objects. The constructor only creates the helper, and open()
 * must be called first, because all queries go through the handle it stores. Rows inserted from a
 * TrendingWork are keyed by that work's id, so saving the same work twice hits the primary key,
 * and insertFavoriteWork then falls back to a lookup. The delete overloads that take an object
 * reduce to the id-based delete.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.controllers.HashtagManager;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.FavoriteWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.models.TrendingWork;
import com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.utils.CustomFontLanguage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteWorksDataSource {
    public DatabaseOpenHelper dbHelper;
    /**
     * Null until open() runs; all data methods use it.
     */
    private SQLiteDatabase database;

    public FavoriteWorksDataSource(Context context) {
        dbHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Must run before any data method, since it sets the handle they all use.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * Adds a row without an id, so SQLite assigns the next rowid. The caption is empty, the
     * language comes from CustomFontLanguage.getLocaleLanguage(), favourites start at 0 and
     * hashtags are empty. Any exception, such as one from a null image object, yields false.
     * insert returns -1 instead of throwing when a row is rejected, so true means only that
     * nothing was thrown.
     */
    public boolean insertFavoriteWorkForExistingImage (String uniqueId, JSONObject originalImage, JSONObject thumbnailImage) {
        try { ContentValues values = new ContentValues();
            values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
            values.put(TABLE.Columns.CAPTION, "");
            values.put(TABLE.Columns.CAPTION_LANGUAGE, CustomFontLanguage.getLocaleLanguage().toString());
            values.put(TABLE.Columns.ORIGINAL_IMAGE, originalImage.toString());
            values.put(TABLE.Columns.THUMBNAIL_IMAGE, thumbnailImage.toString());
            values.put(TABLE.Columns.NUMBER_OF_FAVORITES, 0);
            values.put(TABLE.Columns.HASHTAGS, "");

            long insertId = database.insert(TABLE.TABLE_NAME, null, values);
            log("FavoriteWork added with id: " + insertId);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Copies every field of the trending work, including its id, so the favourite row shares that
     * work's primary key. When the id is already present, the stored row is returned unchanged,
     * and its caption, count and hashtags are not refreshed from the new work. SQL errors other
     * than a constraint error propagate to the caller.
     */
    public FavoriteWork insertFavoriteWork (TrendingWork work) {
        ContentValues values = new ContentValues();
        values.put(TABLE.Columns.ID, work.getId());
        values.put(TABLE.Columns.UNIQUE_ID, work.getUniqueId());
        values.put(TABLE.Columns.CAPTION, work.getCaption());
        values.put(TABLE.Columns.CAPTION_LANGUAGE, work.getCaptionLanguage().toString());
        values.put(TABLE.Columns.ORIGINAL_IMAGE, work.getOriginalImageJsonObject().toString());
        values.put(TABLE.Columns.THUMBNAIL_IMAGE, work.getThumbnailImageJsonObject().toString());
        values.put(TABLE.Columns.NUMBER_OF_FAVORITES, work.getNumberOfFavorites());
        values.put(TABLE.Columns.HASHTAGS,
                HashtagManager.toCsvString(work.getHashtags()));

        FavoriteWork favoriteWork = null;
        try {
            // insertOrThrow reports a duplicate key as SQLiteConstraintException, caught below.
            long insertId = database.insertOrThrow(TABLE.TABLE_NAME, null, values);
            // Reading the row back returns the object as the table holds it, rather than
            // rebuilding it from the TrendingWork.
            Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns,
                    TABLE.Columns.ID + " = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            try {
                favoriteWork = FavoriteWork.from(cursor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
            log("FavoriteWork added with id: " + insertId);

        } catch (SQLiteConstraintException e) {
            // Already stored: return the existing entry
            favoriteWork = getFavoriteWorkFromId(work.getId());
        }

        return favoriteWork;
    }

    /**
     * Only counts matching rows and parses none, so a row with unreadable JSON still counts as a
     * favourite.
     */
    public boolean isInFavorites(long id) {
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns,
                TABLE.Columns.ID + " = " + id, null, null, null, null);
        boolean result = cursor.getCount()>0;
        cursor.close();
        return result;
    }

    /**
     * Looks up one row by primary key; a JSONException is printed and null is returned.
     */
    public FavoriteWork getFavoriteWorkFromId(long idFavoriteWork) {
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns,
                TABLE.Columns.ID + " = " + idFavoriteWork, null, null, null, null);

        cursor.moveToFirst();
        FavoriteWork favoriteWork = null;
        try {
            favoriteWork = FavoriteWork.from(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cursor.close();
        log("FavoriteWork returning with id: " + idFavoriteWork+" -- "+favoriteWork);
        return favoriteWork;
    }

    /**
     * unique_id is bound as a parameter. The column has no UNIQUE constraint and no order is
     * given, so when several rows share the value, the row SQLite returns first is used.
     */
    public FavoriteWork getFavoriteWorkFromUniqueId(String uniqueId) {
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns,
                TABLE.Columns.UNIQUE_ID + " = ?", new String[]{String.valueOf(uniqueId)}, null, null, null);

        cursor.moveToFirst();
        FavoriteWork favoriteWork = null;
        try {
            favoriteWork = FavoriteWork.from(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cursor.close();
        log("FavoriteWork returning with uniqueId: " + uniqueId +" -- "+favoriteWork);
        return favoriteWork;
    }

    /**
     * A null where clause removes every favourite.
     */
    public void deleteAllFavoriteWorks() {
        database.delete(TABLE.TABLE_NAME, null, null);
    }

    public void deleteFavoriteWork(long id) {
        log("FavoriteWork deleted with id: " + id);
        database.delete(TABLE.TABLE_NAME, TABLE.Columns.ID+" = "+id, null);
    }

    /**
     * This matches because insertFavoriteWork stores a favourite under the same id as its trending
     * work.
     */
    public void deleteFavoriteWork(TrendingWork trendingWork) {
        long id = trendingWork.getId();
        deleteFavoriteWork(id);
    }

    public void deleteFavoriteWork(FavoriteWork favoriteWork) {
        long id = favoriteWork.getId();
        deleteFavoriteWork(id);
    }

    /**
     * Updates every row with this unique_id through a bound parameter; no in-memory object is
     * changed.
     */
    public void updateNumberOfFavorites(String uniqueId, int numberOfFavorites) {
        ContentValues values = new ContentValues();
        values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfFavorites);
        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.UNIQUE_ID+" = ?",
                new String[]{String.valueOf(uniqueId)});
    }

    /**
     * Returns rows highest id first. Rows that fail JSON parsing are skipped, and an empty table
     * yields an empty list.
     */
    public ArrayList<FavoriteWork> getAllFavoriteWorks() {
        ArrayList<FavoriteWork> favoriteWorks = new ArrayList<>();

        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, null, null, null, null, "id desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                FavoriteWork favoriteWork = FavoriteWork.from(cursor);
                favoriteWorks.add(favoriteWork);
            } catch (JSONException e) {e.printStackTrace();
            }

            cursor.moveToNext();
        }
        cursor.close();
        log("Returning all FavoriteWorks : : "+favoriteWorks.size());
        return favoriteWorks;
    }


    public static void log(String message) {
        FbbUtils.log("FavoriteWorkDataSource", message);
    }

    /**
     * Holds the table name, column names and schema text, shared by the queries and the CREATE
     * statement.
     */
    public final static class TABLE {
        public final static String TABLE_NAME = "favorite_works";

        public final static class Columns {
            public static final String ID = "id";
            /**
             * Not part of allColumns, so it is never read here, and neither insert writes it.
             */
            public static final String _CREATION_TIMESTAMP = "_creation_timestamp";
            public static final String UNIQUE_ID = "unique_id";
            public static final String CAPTION = "caption";
            public static final String CAPTION_LANGUAGE = "caption_language";
            public static final String ORIGINAL_IMAGE = "original_image";
            public static final String THUMBNAIL_IMAGE = "thumbnail_image";
            public static final String NUMBER_OF_FAVORITES = "number_of_favorites";
            public static final String HASHTAGS = "hashtags";
        }

        /**
         * Query projection; it lists number_of_favorites before the image columns, unlike the
         * schema, and returned cursors follow this order.
         */
        public static final String[] allColumns = {
                Columns.ID,
                Columns.UNIQUE_ID,
                Columns.CAPTION,
                Columns.CAPTION_LANGUAGE,
                Columns.NUMBER_OF_FAVORITES,
                Columns.ORIGINAL_IMAGE,
                Columns.THUMBNAIL_IMAGE,
                Columns.HASHTAGS,
        };

        /**
         * The id is a plain integer primary key without autoincrement, so ids copied from trending
         * works are kept as given and a repeated id is a constraint error. number_of_favorites is
         * not null and has no default, so each insert must supply it, as both inserts here do.
         */
        public static String getCreateTableSql() {
            return  "create table " + TABLE.TABLE_NAME + " ( "+
                    TABLE.Columns.ID+" integer primary key" + " , "+
                    TABLE.Columns._CREATION_TIMESTAMP + " integer" + " , "+
                    TABLE.Columns.UNIQUE_ID + " text not null" + " ,  "+
                    TABLE.Columns.CAPTION + " text " + "null" + " ,  "+
                    TABLE.Columns.CAPTION_LANGUAGE + " text " + "null" + " ,  "+
                    TABLE.Columns.NUMBER_OF_FAVORITES + " integer not null" + " ,  "+
                    TABLE.Columns.ORIGINAL_IMAGE + " text not null" + " ,  "+
                    TABLE.Columns.THUMBNAIL_IMAGE + " text not null" + " ,  "+
                    TABLE.Columns.HASHTAGS + " text null" + " "+
                    ");  ";
        }
    }
}
