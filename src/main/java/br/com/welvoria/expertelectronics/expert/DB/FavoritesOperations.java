/*
 * Stores and lists the music player's favourite songs in an SQLite table. The path column is
 * unique, so adding a song whose path is already stored is ignored. Each call opens the database
 * and closes the helper when done.
 */
package br.com.welvoria.expertelectronics.expert.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.welvoria.expertelectronics.expert.Model.SongsList;

import java.util.ArrayList;

/**
 * The music player's favourite songs, kept in a small SQLite table.
 */
public class FavoritesOperations extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "favorites.db";
    private static final String TABLE = "favorites";

    public FavoritesOperations(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on path is what CONFLICT_IGNORE relies on to drop duplicates.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, subtitle TEXT, path TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Keeps the song; a song already kept (same path) is kept once. */
    public void addSongFav(SongsList song) {
        ContentValues values = new ContentValues();
        values.put("title", song.getTitle());
        values.put("subtitle", song.getSubTitle());
        values.put("path", song.getPath());
        // On a path that is already stored the insert is skipped without an error.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        close();
    }

    /** The kept songs, in the order they were added. */
    public ArrayList<SongsList> getAllFavorites() {
        ArrayList<SongsList> songs = new ArrayList<>();
        // Ordering by the AUTOINCREMENT id returns the songs in the order they were inserted; the
        // cursor is closed by try-with-resources.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"title", "subtitle", "path"},
                null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                songs.add(new SongsList(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        close();
        return songs;
    }
}
