/*
 * Creates the tables of both data sources in one SQLite file the first time it is opened. Any
 * change of DATABASE_VERSION runs onUpgrade, which drops both tables and recreates them empty.
 */
package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one app database, holding the tables of ExportedEditorImagesDataSource and
 * FavoriteWorksDataSource.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "malayalam_text_pic_editor.db";
    /**
     * Raising this discards every stored row on the next open, through onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ExportedEditorImagesDataSource.TABLE.getCreateTableSql());
        db.execSQL(FavoriteWorksDataSource.TABLE.getCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // "if exists" keeps the drop from failing when a table was never created.
        db.execSQL("drop table if exists " + ExportedEditorImagesDataSource.TABLE.TABLE_NAME);
        db.execSQL("drop table if exists " + FavoriteWorksDataSource.TABLE.TABLE_NAME);
        onCreate(db);
    }
}
