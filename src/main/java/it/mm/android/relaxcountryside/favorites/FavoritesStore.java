/*
 * SQLite helper for a single table of favorites keyed by pager position. open() must be called
 * before any read or write, and close() drops the handle again. Every query orders by position, so
 * titles and positions come back in pager order.
 */
package it.mm.android.relaxcountryside.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Favorite sounds, kept in SQLite by pager position and title, listed in pager order.
 */
public class FavoritesStore extends SQLiteOpenHelper {
    private static final String TABLE = "favorites";
    /**
     * Null before open() and after close(); every method below needs it set.
     */
    private SQLiteDatabase db;

    public FavoritesStore(Context context) {
        super(context, "favorites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Position is the primary key, so each position holds at most one favorite.
        db.execSQL("CREATE TABLE " + TABLE + " (position INTEGER PRIMARY KEY, title TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    @Override
    public void close() {
        super.close();
        db = null;
    }

    public void addFavorite(int position, String title) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        values.put("title", title);
        // Adding a position twice replaces the row, which updates its title instead of failing.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeFavorite(int position) {
        db.delete(TABLE, "position = ?", new String[]{String.valueOf(position)});
    }

    public boolean isFavorite(int position) {
        // Reads all positions and searches the list on every call.
        return getFavoritePositions().contains(position);
    }

    /**
     * Deletes every favorite and returns how many there were.
     */
    public int deleteAllFavorites() {
        // The "1" where clause matches every row and makes delete report how many were removed.
        return db.delete(TABLE, "1", null);
    }

    public List<String> getFavoriteTitles() {
        List<String> titles = new ArrayList<>();
        Cursor cursor = db.query(TABLE, new String[]{"title"}, null, null, null, null, "position");
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        return titles;
    }

    public List<Integer> getFavoritePositions() {
        List<Integer> positions = new ArrayList<>();
        Cursor cursor = db.query(TABLE, new String[]{"position"}, null, null, null, null, "position");
        while (cursor.moveToNext()) {
            positions.add(cursor.getInt(0));
        }
        cursor.close();
        return positions;
    }

    /**
     * Position of the first favorite, -1 when there is none.
     */
    public int getFavoriteSound() {
        List<Integer> positions = getFavoritePositions();
        // Positions come back in ascending order, so favorites at 3 and 1 give 1.
        return positions.isEmpty() ? -1 : positions.get(0);
    }
}
