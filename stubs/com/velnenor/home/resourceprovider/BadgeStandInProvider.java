/*
 * Stand-in, not the other home app's code: a small badge provider in place of the other home
 * app's, for runs and tests in Robolectric, which register it under
 * BadgeProviderContract.AUTHORITY, e.g.
 * Robolectric.setupContentProvider(BadgeStandInProvider.class, BadgeProviderContract.AUTHORITY).
 */
package com.velnenor.home.resourceprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps badge rows (package_name, badge_count) in an in-memory SQLite table. Insert, update and
 * delete change the rows and notify observers of {@link BadgeProviderContract#CONTENT_URI}.
 */
public class BadgeStandInProvider extends ContentProvider {

    private static final String TABLE = "badge";

    private SQLiteOpenHelper mHelper;

    /**
     * Opens an empty in-memory table.
     */
    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, emptied when the provider goes away.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + BadgeProviderContract.COLUMN_PACKAGE_NAME + " TEXT, "
                        + BadgeProviderContract.COLUMN_BADGE_COUNT + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Returns the rows that match the selection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /**
     * Adds a row and notifies observers.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        notifyChange();
        return ContentUris.withAppendedId(BadgeProviderContract.CONTENT_URI, id);
    }

    /**
     * Changes the rows that match the selection and notifies observers.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    /**
     * Deletes the rows that match the selection and notifies observers.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        notifyChange();
        return count;
    }

    /**
     * The rows have no MIME type of their own.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(BadgeProviderContract.CONTENT_URI, null);
    }
}
