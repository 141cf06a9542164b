/*
 * Stand-in, not the other home app's code: the contract of the badge provider of the other home
 * app, as this app uses it (see ResourceProviderObserver). Compiled with the app so that the app
 * builds and runs without that home app; BadgeStandInProvider serves it in runs and tests.
 */
package com.velnenor.home.resourceprovider;

import android.net.Uri;

/**
 * The contract of the badge provider: one row per package, with its badge count.
 */
public final class BadgeProviderContract {

    /** The authority of the badge provider. */
    public static final String AUTHORITY = "com.velnenor.home.resourceprovider";

    /** The badge rows. Observers of this URI are notified of every change. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/badge");

    /** Column: the package the badge belongs to (TEXT). */
    public static final String COLUMN_PACKAGE_NAME = "package_name";

    /** Column: the badge count of the package (INTEGER). */
    public static final String COLUMN_BADGE_COUNT = "badge_count";

    private BadgeProviderContract() {
    }
}
