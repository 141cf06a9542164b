/*
 * Checks that badges reach the home screen from two sources: counts inserted through the content
 * resolver into the badge provider, and notifications handed to the app's NotificationListener.
 * Each test starts home through Tiles and runs the main looper so that posted updates land. It
 * then reads the badge TextView of a tile or folder row and checks its visibility, its text and
 * the drawable resource its background came from. Setup has to register the provider before any
 * count() call, because count() only goes through the resolver.
 */
package com.velnenor.simplehome.tiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.velnenor.home.resourceprovider.BadgeProviderContract;
import com.velnenor.home.resourceprovider.BadgeStandInProvider;
import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.home.badge.NotificationListener;
import com.velnenor.simplehome.home.ui.NormalAppListActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9: badges from the badge provider and from notifications. */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

    @Before
    public void setUp() {
        Device.installPhoneApps();
        // Registering under the contract's authority lets the resolver route inserts on
        // CONTENT_URI to BadgeStandInProvider; without it count() would have no provider to reach.
        Robolectric.setupContentProvider(BadgeStandInProvider.class,
                BadgeProviderContract.AUTHORITY);
    }

    /** Counts show on the app's tile, summed on its folder's tile and on the folder's row. */
    @Test
    public void countsShowOnTilesFoldersAndRows() {
        // These counts are set before home starts, so they are in place for its first load.
        count("com.android.dialer", 3);
        count("com.android.deskclock", 4);
        SimpleHomeActivity home = Tiles.startHome();
        // A count that changes while home is shown arrives too.
        count("com.android.calculator2", 2);
        // Runs what the calculator's change posted to the main thread, so its count is on the
        // views before the asserts.
        Tiles.idle();

        assertBadge("3", R.drawable.simple_home_badge, Tiles.tile(home, Tiles.PHONE), R.id.item_badge);
        // The Tools tile sums its apps' counts: clock 4 plus calculator 2 gives 6.
        assertBadge("6", R.drawable.simple_home_badge, Tiles.tile(home, Tiles.TOOLS), R.id.item_badge);
        NormalAppListActivity tools = Tiles.openFolder(home, Tiles.TOOLS);
        Tiles.idle();
        // Rows follow the folder's order: clock first with 4, then calculator with 2.
        assertBadge("4", R.drawable.simple_home_badge, Tiles.rows(tools).get(0), R.id.cell_badge);
        assertBadge("2", R.drawable.simple_home_badge, Tiles.rows(tools).get(1), R.id.cell_badge);
    }

    /** A notification posted for an app puts a dot on its tile. */
    @Test
    public void notificationGivesADot() {
        SimpleHomeActivity home = Tiles.startHome();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class)
                .create().get();
        // The listener is called directly rather than through the system, with the dialer as the
        // posting package.
        listener.onNotificationPosted(new StatusBarNotification("com.android.dialer",
                "com.android.dialer", 1, null, 10001, 0, new Notification(),
                Process.myUserHandle(), null, 0L));
        Tiles.idle();
        // A notification gives a dot: empty text and the notification badge drawable, not the
        // count drawable.
        assertBadge("", R.drawable.home_notification_badge, Tiles.tile(home, Tiles.PHONE),
                R.id.item_badge);
    }

    private static void count(String pkg, int count) {
        ContentValues values = new ContentValues();
        values.put(BadgeProviderContract.COLUMN_PACKAGE_NAME, pkg);
        values.put(BadgeProviderContract.COLUMN_BADGE_COUNT, count);
        Device.context().getContentResolver().insert(BadgeProviderContract.CONTENT_URI, values);
    }

    /**
     * Comparing the resource the background was created from tells a count badge apart from a
     * notification dot, since both are visible.
     */
    private static void assertBadge(String text, int background, View parent, int id) {
        TextView badge = Tiles.text(parent, id);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(text, badge.getText().toString());
        assertEquals(background, shadowOf(badge.getBackground()).getCreatedFromResId());
    }
}
