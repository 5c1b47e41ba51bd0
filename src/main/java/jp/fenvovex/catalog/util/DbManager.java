/*
 * Opens a fixed SQLite database through SQLiteOpenHelper and runs raw SQL strings on it. onCreate
 * and onUpgrade are empty, so no tables are made here.
 */
package jp.fenvovex.catalog.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベース共通処理
 */
public class DbManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "zwilling";
    private static final int DB_VERSION = 1;
    /**
     * Static, so every instance shares one handle, and each constructor call replaces it with the
     * database just opened.
     */
    private static SQLiteDatabase db = null;

    public DbManager(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
        db = getReadableDatabase();
    }

    /**
     * クエリ系SQLを実行する
     */
    public Cursor query(String sql) {
        return db.rawQuery(sql, null);
    }

    /**
     * 登録・更新・削除系SQLを実行する
     */
    public void execute(String sql) {
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
