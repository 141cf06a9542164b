/*
 * Stand-in, not Android's code: a small contacts provider in place of Android's, for runs and
 * tests in Robolectric, which has none. They register it under ContactsContract.AUTHORITY, e.g.
 * Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY),
 * and insert the Contacts, Phone, Email and Profile rows they need.
 */
package com.velnenor.simplehome.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

/**
 * Keeps rows in an in-memory SQLite database and answers the URIs the app queries: contacts
 * (all, by id, by lookup key), phone and e-mail rows (data/phones, data/emails), and the
 * profile's raw contacts and data rows. A contact's has_phone_number is derived from its phone
 * rows, as Android's provider does. Every change notifies observers of the contacts URI.
 */
public class ContactsStandInProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_BY_ID = 2;
    private static final int CONTACT_BY_LOOKUP = 3;
    private static final int PHONES = 4;
    private static final int EMAILS = 5;
    private static final int PROFILE_RAW_CONTACTS = 6;
    private static final int PROFILE_DATA = 7;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        sMatcher.addURI(authority, "contacts", CONTACTS);
        sMatcher.addURI(authority, "contacts/#", CONTACT_BY_ID);
        sMatcher.addURI(authority, "contacts/lookup/*", CONTACT_BY_LOOKUP);
        sMatcher.addURI(authority, "contacts/lookup/*/#", CONTACT_BY_LOOKUP);
        sMatcher.addURI(authority, "data/phones", PHONES);
        sMatcher.addURI(authority, "data/emails", EMAILS);
        sMatcher.addURI(authority, "profile/raw_contacts", PROFILE_RAW_CONTACTS);
        sMatcher.addURI(authority, "profile/data", PROFILE_DATA);
    }

    private SQLiteOpenHelper mHelper;

    /**
     * Opens an empty in-memory database.
     */
    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " lookup TEXT, display_name TEXT, photo_id INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 INTEGER, data3 TEXT)");
                db.execSQL("CREATE VIEW contacts AS SELECT c.*, EXISTS (SELECT 1 FROM data d"
                        + " WHERE d.contact_id = c._id AND d.mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM contact c");
                db.execSQL("CREATE TABLE profile_raw_contacts (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, account_name TEXT, account_type TEXT, data_set TEXT)");
                db.execSQL("CREATE TABLE profile_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER,"
                        + " data3 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Returns the rows of the URI's table that match both the URI and the selection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        String table = (match <= CONTACT_BY_LOOKUP) ? "contacts" : table(match);
        return mHelper.getReadableDatabase().query(table, projection,
                where(match, uri, selection), args(match, uri, selectionArgs), null, null,
                sortOrder);
    }

    /**
     * Adds a row and returns its URI; phone and e-mail rows get their MIME type.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        if (match == PHONES || match == EMAILS) {
            row.put(ContactsContract.Data.MIMETYPE, fixedArg(match, uri));
        }
        long id = mHelper.getWritableDatabase().insertOrThrow(table(match), null, row);
        notifyChange();
        return ContentUris.withAppendedId(
                match == CONTACTS ? ContactsContract.Contacts.CONTENT_URI : uri, id);
    }

    /**
     * Changes the rows that match both the URI and the selection.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mHelper.getWritableDatabase().update(table(match), values,
                where(match, uri, selection), args(match, uri, selectionArgs));
        notifyChange();
        return count;
    }

    /**
     * Deletes the rows that match both the URI and the selection.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mHelper.getWritableDatabase().delete(table(match),
                where(match, uri, selection), args(match, uri, selectionArgs));
        notifyChange();
        return count;
    }

    /**
     * The rows have no MIME type of their own here.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        switch (match) {
            case PHONES:
            case EMAILS:
                return "data";
            case PROFILE_RAW_CONTACTS:
                return "profile_raw_contacts";
            case PROFILE_DATA:
                return "profile_data";
            default:
                return "contact";
        }
    }

    /** The column the URI itself selects on, or null when it selects all rows. */
    private static String fixedColumn(int match) {
        switch (match) {
            case CONTACT_BY_ID:
                return ContactsContract.Contacts._ID;
            case CONTACT_BY_LOOKUP:
                return ContactsContract.Contacts.LOOKUP_KEY;
            case PHONES:
            case EMAILS:
                return ContactsContract.Data.MIMETYPE;
            default:
                return null;
        }
    }

    private static String fixedArg(int match, Uri uri) {
        switch (match) {
            case CONTACT_BY_ID:
                return uri.getLastPathSegment();
            case CONTACT_BY_LOOKUP:
                return uri.getPathSegments().get(2);
            case PHONES:
                return Phone.CONTENT_ITEM_TYPE;
            default:
                return Email.CONTENT_ITEM_TYPE;
        }
    }

    private static String where(int match, Uri uri, String selection) {
        String column = fixedColumn(match);
        if (column == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? column + " = ?"
                : column + " = ? AND (" + selection + ")";
    }

    private static String[] args(int match, Uri uri, String[] selectionArgs) {
        if (fixedColumn(match) == null) {
            return selectionArgs;
        }
        int count = (selectionArgs == null) ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = fixedArg(match, uri);
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange() {
        // Android's provider notifies its whole authority; the contacts URI is the one observed.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI,
                null);
    }
}
