/*
 * Makes sure the device's profile contact has a raw contact tagged with ACCOUNT_NAME, ACCOUNT_TYPE
 * and DATA_SET, and that this raw contact holds at least one data row. prepare queries the
 * profile's raw contacts, then reuses a row matching all three values, re-tags a row matching only
 * name and type, or inserts a new raw contact. Each path yields a raw contact id, with 0 meaning
 * failure. If that id has no data rows yet, an empty structured-name row is added. Errors are
 * logged and swallowed, and callers get no result.
 */
package com.velnenor.simplehome.setting.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.simplehome.SimpleHomeUtil;

public class MyProfileHelper {

    private static final String TAG = "SimpleHome";
    /**
     * Debug logging follows the app-wide flag in SimpleHomeUtil.
     */
    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;

    /**
     * These three values are always written together and matched exactly with TextUtils.equals.
     */
    private static final String ACCOUNT_NAME = "docomo";
    private static final String ACCOUNT_TYPE = "com.android.nttdocomo";
    private static final String DATA_SET = "myprofile";

    public static void prepare(Context context) {
        Cursor profileCursor = null;
        try {
            profileCursor = context.getContentResolver().query(
                    ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                    null, null, null, null);
            long profileId = 0;

            // Only a cursor that has a first row reaches the scanning helpers, which assume that a
            // row exists.
            if (profileCursor != null && profileCursor.moveToFirst()) {
                profileId = checkDocomoMyProfile(context, profileCursor);
            } else {
                Log.w(TAG, "Creating my profile, because my profile does not exist.");
                profileId = createDocomoMyProfile(context);
            }

            // A 0 id from any path skips initialization.
            if (profileId != 0 && !isInitializedMyProfile(context, profileId)) {
                initializeMyProfile(context, profileId);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to prepare my prpfile. " + e);
        } finally {
            if (profileCursor != null) {
                profileCursor.close();
            }
        }
    }

    /**
     * Tries a strict match first, then a looser one. For example, a row with matching name and
     * type but a null data set fails the first scan, is found by the second, is rewritten to carry
     * DATA_SET, and its id is returned.
     */
    private static long checkDocomoMyProfile(Context context, Cursor cursor) {
        if (DEBUG) {
            Log.d(TAG, "checkDocomoMyProfile");
        }

        long id = findDocomoMyProfile(cursor);

        // Provider ids are positive, so 0 or below means no match.
        if (0 >= id) {
            long accountId = findDocomoAccount(cursor);
            if (0 < accountId) {
                id = updateMyProfileForDocomo(context, accountId);
            } else {
                id = createDocomoMyProfile(context);
            }
        }
        return id;
    }

    /**
     * Returns the id parsed from the last segment of the inserted row's URI, or 0 when the insert
     * throws.
     */
    private static long createDocomoMyProfile(Context context) {
        if (DEBUG) {
            Log.d(TAG, "createDocomoMyProfile");
        }
        ContentValues values = new ContentValues();

        setDcocomoAccoountData(values);

        Uri uri;
        try {
            uri = context.getContentResolver().insert(
                    ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                    values);
        } catch (Exception e) {
            Log.w(TAG, "Failed to insert my prpfile. " + e);
            return 0;
        }
        return ContentUris.parseId(uri);
    }

    /**
     * True only if the provider returns at least one data row for this raw contact id; an empty or
     * null cursor or an exception gives false, and prepare then tries to initialize.
     */
    private static boolean isInitializedMyProfile(Context context, long id) {
        if (DEBUG) {
            Log.d(TAG, "isInitializedMyProfile() id : " + id);
        }

        Cursor dataCursor = null;
        try {
            // Data query uri and where clause.
            Uri profileDataUri =
                    Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                            RawContacts.Data.CONTENT_DIRECTORY);
            // The id is a long, so the concatenated clause contains only digits.
            String profileDataWhereClause = RawContacts.Data.RAW_CONTACT_ID + "=" + id;

            dataCursor = context.getContentResolver()
                    .query(profileDataUri, null, profileDataWhereClause, null, null);

            if (dataCursor == null || !dataCursor.moveToFirst()) {
                Log.w(TAG, "My profile is not initialized.");
                return false;
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to check initialized my profile. " + e);
            return false;
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }

        return true;
    }

    private static void initializeMyProfile(Context context, long id) {
        if (DEBUG) {
            Log.d(TAG, "initializeMyProfile() id : " + id);
        }

        // Only the MIME type and owner id are set, so the inserted name row is empty; a failure is
        // only logged.
        ContentValues values = new ContentValues();
        values.put(RawContacts.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(RawContacts.Data.RAW_CONTACT_ID, Long.valueOf(id));

        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                RawContacts.Data.CONTENT_DIRECTORY);

        try {
            context.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            Log.w(TAG, "Failed to initialize my prpfile. " + e);
        }
    }

    /**
     * Scans from the first row; continue inside do-while still reaches moveToNext, so rows that do
     * not match are skipped. Returns the first matching _ID, or 0 when none matches. The cursor
     * ends at the match or past the end, which is why the next scan calls moveToFirst again.
     */
    private static long findDocomoMyProfile(Cursor cursor) {
        if (DEBUG) {
            Log.d(TAG, "findDocomoMyProfile");
        }

        long id = 0;
        cursor.moveToFirst();
        do {
            String type = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
            String name = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));
            String dataSet = cursor.getString(cursor.getColumnIndex(RawContacts.DATA_SET));

            if (DEBUG) {
                Log.d(TAG, "findDocomoMyProfile() RawContacts.ACCOUNT_TYPE :" + type);
                Log.d(TAG, "findDocomoMyProfile() RawContacts.ACCOUNT_NAME :" + name);
                Log.d(TAG, "findDocomoMyProfile() RawContacts.DATA_SET :" + dataSet);
            }

            if (!TextUtils.equals(type, ACCOUNT_TYPE)
                    || !TextUtils.equals(name, ACCOUNT_NAME)
                    || !TextUtils.equals(dataSet, DATA_SET)) {
                continue;
            }
            id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            break;
        } while (cursor.moveToNext());

        if (DEBUG) {
            Log.d(TAG, "ID of the my profile that found :" + id);
        }

        return id;
    }

    /**
     * Same scan as above, but DATA_SET is ignored, so it can find a row tagged with this account
     * that has a different or missing data set.
     */
    private static long findDocomoAccount(Cursor cursor) {
        if (DEBUG) {
            Log.d(TAG, "findDocomoAccount");
        }

        long id = 0;
        cursor.moveToFirst();
        do {
            String type = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
            String name = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));

            if (DEBUG) {
                Log.d(TAG, "findDocomoAccount() RawContacts.ACCOUNT_TYPE :" + type);
                Log.d(TAG, "findDocomoAccount() RawContacts.ACCOUNT_NAME :" + name);
            }

            if (!TextUtils.equals(type, ACCOUNT_TYPE) || !TextUtils.equals(name, ACCOUNT_NAME)) {
                continue;
            }
            id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            break;
        } while (cursor.moveToNext());

        if (DEBUG) {
            Log.d(TAG, "ID of the docomo account that found :" + id);
        }

        return id;
    }

    /**
     * Rewrites the account fields of the row with this _ID. It returns the given id even if the
     * update changed no rows; it returns 0 only when the update throws.
     */
    private static long updateMyProfileForDocomo(Context context, long id) {
        if (DEBUG) {
            Log.d(TAG, "updateMyProfileForDocomo() id : " + id);
        }
        String where = BaseColumns._ID + "=" + id;
        ContentValues values = new ContentValues();

        setDcocomoAccoountData(values);

        try {
            context.getContentResolver().update(
                    ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                    values, where, null);
        } catch (Exception e) {
            Log.w(TAG, "Failed to update my prpfile for docomo. " + e);
            return 0;
        }
        return id;
    }

    /**
     * Shared by the insert and update paths so that both write the same three values.
     */
    private static void setDcocomoAccoountData(ContentValues values) {
        values.put(RawContacts.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        values.put(RawContacts.DATA_SET, DATA_SET);
    }
}
