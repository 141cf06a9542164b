/*
 * Keeps badge counts in step with a content provider. Once registered, it reads every row at the
 * badge URI, builds a set of BadgeInfo entries and hands that set to the callback. It repeats the
 * full read on each change notification. Change callbacks run on the looper of the thread that
 * created the object, while notifyBadgeCount does the same read on an AsyncTask worker. unregister
 * detaches the same observer instance that register attached.
 */
package com.velnenor.simplehome.home.observation;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.velnenor.home.resourceprovider.BadgeProviderContract;
import com.velnenor.simplehome.home.badge.BadgeInfo;
import com.velnenor.simplehome.home.badge.PackageUserKey;

import java.util.HashSet;
import java.util.Set;

public class ResourceProviderObserver {

    private static final String TAG = "SimpleHome";

    /**
     * Bound to the constructing thread's looper, so onChange runs there, and every change triggers
     * a full reread rather than an update of single entries.
     */
    private ContentObserver mContentObserver = new ContentObserver(
            new Handler(Looper.myLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            getAllBadge();
        }
    };

    private ContentResolver mResolver;

    private IBadgeCountManager.IObserverCallback mCallback;

    public ResourceProviderObserver(Context context,
            IBadgeCountManager.IObserverCallback callback) {
        // With a null context, mResolver stays null, and register and unregister then do nothing.
        if (context != null) {
            mResolver = context.getContentResolver();
        }
        mCallback = callback;
    }

    public void register() {
        try {
            if (mResolver != null) {
                // Passing false limits notifications to the badge URI itself and leaves out its
                // descendants. The immediate read that follows gives the callback its counts
                // without waiting for a change.
                mResolver.registerContentObserver(BadgeProviderContract.CONTENT_URI,
                        false, mContentObserver);
                getAllBadge();
            }
        } catch (SecurityException se) {
            Log.e(TAG, se.getMessage());
        }
    }

    public void unregister() {
        if (mResolver != null) {
            mResolver.unregisterContentObserver(mContentObserver);
        }
    }

    public void notifyBadgeCount() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                getAllBadge();
                return null;
            }
        }.execute();
    }

    private void getAllBadge() {
        Set<BadgeInfo> set = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = mResolver.query(BadgeProviderContract.CONTENT_URI,
                    null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String packageName = cursor.
                            getString(cursor.getColumnIndex("package_name"));
                    int numCount = cursor.getInt(cursor.
                            getColumnIndex("badge_count"));
                    // Every row is keyed to the current process's user handle, so counts are not
                    // kept apart by profile.
                    PackageUserKey packageUserKey = new PackageUserKey(packageName,
                            Process.myUserHandle());
                    BadgeInfo badgeInfo = new BadgeInfo(packageUserKey);
                    badgeInfo.setSupportBadgeNum(true);
                    badgeInfo.setTotalCount(numCount);
                    set.add(badgeInfo);
                } while (cursor.moveToNext());
            }
            // Reached even when the cursor is null or empty, in which case the callback receives
            // an empty set.
            notifyBadge(set);
        } catch (Exception ex) {
            // Any failure, such as a missing column or a null resolver, is logged and skips the
            // callback for that read, and the finally block still closes the cursor.
            Log.w(TAG, "Exception" + ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void notifyBadge(Set<BadgeInfo> set) {
        if (mCallback != null) {
            mCallback.updateBadgeCount(set);
        }
    }
}
