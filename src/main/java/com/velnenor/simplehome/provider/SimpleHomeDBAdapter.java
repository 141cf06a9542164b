package com.velnenor.simplehome.provider;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.velnenor.simplehome.home.model.SimpleHomeItem;

import java.util.List;

/**
 * Stores the items of the home screen in a SQLite database. One row is one tile, and the tile's
 * slot on the home screen is its "_order" value.
 */
public class SimpleHomeDBAdapter {

    private static final String DATABASE_NAME = "simplehome.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "home_items";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_KIND = "kind";
    private static final String COLUMN_LABEL_ID = "label_id";
    private static final String COLUMN_ICON_ID = "icon_id";
    private static final String COLUMN_EDITABLE = "editable";
    private static final String COLUMN_ORDER = "_order";
    private static final String COLUMN_GENRE = "genre";
    private static final String COLUMN_LABEL_URI = "label_uri";
    private static final String COLUMN_ICON_URI = "icon_uri";
    private static final String COLUMN_PACKAGE_NAME = "package_name";
    private static final String COLUMN_CLASS_NAME = "class_name";
    private static final String COLUMN_FOLDER_ITEMS = "folderItems";
    private static final String COLUMN_PREFERENCE_KEY = "preference_key";
    private static final String COLUMN_PAIR_ID = "pair_id";
    private static final String COLUMN_LABEL = "label";
    private static final String COLUMN_PROFILE_ID = "profile_id";

    private final DatabaseHelper mDbHelper;

    /**
     * Creates the adapter; the database is opened on first use.
     *
     * @param context the context
     */
    public SimpleHomeDBAdapter(Context context) {
        mDbHelper = new DatabaseHelper(context);
    }

    /**
     * Inserts the items; each item is stored at its index in the list as its slot (_order), and
     * the item takes that order.
     *
     * @param items the home items in slot order
     */
    public void insertItems(List<SimpleHomeItem> items) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < items.size(); i++) {
                SimpleHomeItem item = items.get(i);
                item.setOrder(i);
                db.insert(TABLE_NAME, null, createContentValues(item));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the stored rows of the items' slots (their order) with the items.
     *
     * @param items the items to store
     */
    public void updateItems(List<SimpleHomeItem> items) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (SimpleHomeItem item : items) {
                updateItem(db, item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the stored row of the item's slot (its order) with the item.
     *
     * @param item the item to store
     */
    public void updateItem(SimpleHomeItem item) {
        updateItem(mDbHelper.getWritableDatabase(), item);
    }

    /**
     * Deletes every stored item.
     */
    public void deleteAllItems() {
        mDbHelper.getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    /**
     * Returns every stored item ordered by slot. The caller closes the cursor.
     *
     * @return the cursor of all items
     */
    public Cursor getAllItems() {
        return mDbHelper.getReadableDatabase().query(TABLE_NAME, null, null, null, null, null,
                COLUMN_ORDER + " ASC");
    }

    /**
     * Returns the stored items of the package ordered by slot. The caller closes the cursor.
     *
     * @param packageName the package name
     * @return the cursor of the package's items
     */
    public Cursor queryItem(String packageName) {
        return mDbHelper.getReadableDatabase().query(TABLE_NAME, null,
                COLUMN_PACKAGE_NAME + " = ?", new String[] { packageName }, null, null,
                COLUMN_ORDER + " ASC");
    }

    /**
     * Closes the database.
     */
    public void closeDB() {
        mDbHelper.close();
    }

    private void updateItem(SQLiteDatabase db, SimpleHomeItem item) {
        db.update(TABLE_NAME, createContentValues(item), COLUMN_ORDER + " = ?",
                new String[] { String.valueOf(item.getOrder()) });
    }

    private static ContentValues createContentValues(SimpleHomeItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KIND, item.getKind());
        values.put(COLUMN_LABEL_ID, item.getLabelId());
        values.put(COLUMN_ICON_ID, item.getIconId());
        values.put(COLUMN_EDITABLE, item.getFolderEditable() ? 1 : 0);
        values.put(COLUMN_ORDER, item.getOrder());
        values.put(COLUMN_GENRE, item.getGenre());
        Uri labelUri = item.getLabelUri();
        values.put(COLUMN_LABEL_URI, labelUri != null ? labelUri.toString() : null);
        Uri iconUri = item.getIconUri();
        values.put(COLUMN_ICON_URI, iconUri != null ? iconUri.toString() : null);
        ComponentName component = item.getComponentName();
        values.put(COLUMN_PACKAGE_NAME, component != null ? component.getPackageName() : null);
        values.put(COLUMN_CLASS_NAME, component != null ? component.getClassName() : null);
        values.put(COLUMN_FOLDER_ITEMS, item.getFolderItems());
        values.put(COLUMN_PREFERENCE_KEY, item.getPreferenceKey());
        values.put(COLUMN_PAIR_ID, item.getId());
        values.put(COLUMN_LABEL, item.getLabel());
        values.put(COLUMN_PROFILE_ID, item.getProfileId());
        return values;
    }

    /**
     * Creates the table of the home items.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_KIND + " INTEGER, "
                    + COLUMN_LABEL_ID + " INTEGER, "
                    + COLUMN_ICON_ID + " INTEGER, "
                    + COLUMN_EDITABLE + " INTEGER, "
                    + COLUMN_ORDER + " INTEGER, "
                    + COLUMN_GENRE + " TEXT, "
                    + COLUMN_LABEL_URI + " TEXT, "
                    + COLUMN_ICON_URI + " TEXT, "
                    + COLUMN_PACKAGE_NAME + " TEXT, "
                    + COLUMN_CLASS_NAME + " TEXT, "
                    + COLUMN_FOLDER_ITEMS + " TEXT, "
                    + COLUMN_PREFERENCE_KEY + " TEXT, "
                    + COLUMN_PAIR_ID + " INTEGER, "
                    + COLUMN_LABEL + " TEXT, "
                    + COLUMN_PROFILE_ID + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 of the database exists.
        }
    }
}
