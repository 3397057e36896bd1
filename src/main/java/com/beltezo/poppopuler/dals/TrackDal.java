package com.beltezo.poppopuler.dals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltezo.poppopuler.models.DataMp3;

/**
 * The store of downloaded tracks. A record whose download path equals a playlist item's stands for
 * that item, so its own path (the downloaded file) is played.
 */
public class TrackDal extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public TrackDal(Context context) {
        super(context, "poppopuler.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE track (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, name TEXT,"
                + " path TEXT, download_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void getConnect() {
        database = getWritableDatabase();
    }

    public boolean checkExistTrackByDownloadPath(String downloadPath) {
        return getTrackByDownloadPath(downloadPath) != null;
    }

    /** Returns null when no record has this download path. */
    public DataMp3 getTrackByDownloadPath(String downloadPath) {
        Cursor cursor = database.rawQuery("SELECT title, name, path, download_path FROM track"
                + " WHERE download_path = ?", new String[]{downloadPath});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new DataMp3(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
        } finally {
            cursor.close();
        }
    }
}
