/*
 * Tests that package broadcasts sent after a launcher activity is renamed update the app's state.
 * The update helper removes the old component from ShadowLauncherApps' static maps, found by
 * reflection, and from the package manager. It then installs the new component, sends the action
 * with a package: URI and drains the main looper. The test first sends REPLACED for the browser
 * while the home is open and checks the icon cache and the saved tile. It then sends ADDED for the
 * clock while the Tools folder list is open and checks the folder preference and the open list.
 */
package com.velnenor.simplehome.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.common.collect.Multimap;
import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.home.cache.DrawableCache;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;
import com.velnenor.simplehome.home.ui.NormalAppListActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J13: package broadcasts, sent as the system sends them, reach PackageChangedReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PackageChangedTest {

    /**
     * Each pair keeps the package and changes only the activity class, as an update that renames
     * its launcher activity would.
     */
    private static final ComponentName BROWSER = new ComponentName("com.android.browser",
            "com.android.browser.BrowserActivity");
    private static final ComponentName BROWSER_NEW = new ComponentName("com.android.browser",
            "com.android.browser.NewBrowserActivity");
    private static final ComponentName CLOCK = new ComponentName("com.android.deskclock",
            "com.android.deskclock.DeskClock");
    private static final ComponentName CLOCK_NEW = new ComponentName("com.android.deskclock",
            "com.android.deskclock.NewDeskClock");

    /**
     * Updates that rename a launcher activity: the package's cached icons go, the saved tile and
     * the Tools folder entry follow, and the open home screen and open folder list refresh.
     */
    @Test
    public void replacedPackageUpdatesTilesFoldersAndOpenScreens() {
        Device.installPhoneApps();
        Context context = Device.context();
        ActivityController<SimpleHomeActivity> home = Device.startHome();
        DrawableCache cache = DrawableCache.getInstance();
        // Cache keys are the flattened component with 0 appended; caching both packages shows that
        // the update evicts only the updated package's entries.
        cache.addDrawable(BROWSER.flattenToString() + 0, new ColorDrawable());
        cache.addDrawable(CLOCK.flattenToString() + 0, new ColorDrawable());

        update(BROWSER, BROWSER_NEW, Intent.ACTION_PACKAGE_REPLACED);

        assertNull(cache.getDrawable(BROWSER.flattenToString() + 0));
        assertNotNull(cache.getDrawable(CLOCK.flattenToString() + 0));
        // The saved tile for the browser package now points at the new activity.
        assertEquals(BROWSER_NEW, new SimpleHomeItemFactory(context)
                .getHomeItem(BROWSER.getPackageName()).getComponentName());
        ViewGroup grid = home.get().findViewById(R.id.home_root_12);
        grid.getChildAt(7).performClick(); // the Browser tile
        // Tapping the open screen's Browser tile must start the new component without restarting
        // the home.
        assertEquals(BROWSER_NEW, shadowOf(home.get()).getNextStartedActivity().getComponent());

        grid.getChildAt(9).performClick(); // the Tools folder
        Intent folderIntent = shadowOf(home.get()).getNextStartedActivity();
        // The home is paused and stopped before the folder opens, as it would be once the folder
        // covers it.
        home.pause().stop();
        NormalAppListActivity folder =
                Robolectric.buildActivity(NormalAppListActivity.class, folderIntent).setup().get();

        update(CLOCK, CLOCK_NEW, Intent.ACTION_PACKAGE_ADDED);

        // The Tools set must hold the new clock component with the same ":0:1" suffix form that
        // saved entries use.
        assertTrue(CustomizePreferences.getInstance(context).getComponents("tools")
                .contains(CLOCK_NEW.flattenToString() + ":0:1"));
        // The open list must reach the new clock when its rows are clicked.
        assertTrue(clickAllRows(folder).contains(CLOCK_NEW));
    }

    /** Replaces the package's launcher activity, as an update does, and sends the broadcast. */
    private static void update(ComponentName old, ComponentName now, String action) {
        // activityList and enabledActivities are private statics in ShadowLauncherApps; removing
        // through the values views also removes the entries from the multimaps.
        Multimap<?, LauncherActivityInfo> activities =
                ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "activityList");
        activities.values().removeIf(info -> info.getComponentName().equals(old));
        Multimap<?, ComponentName> enabled =
                ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "enabledActivities");
        // remove drops a single occurrence of the old component.
        enabled.values().remove(old);
        Context context = Device.context();
        shadowOf(context.getPackageManager()).removeActivity(old);
        Device.installApp(now, "New");
        context.sendBroadcast(new Intent(action,
                Uri.fromParts("package", old.getPackageName(), null)));
        // Receivers run on the main looper, so idling delivers the broadcast before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ComponentName> clickAllRows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<ComponentName> started = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // No row view is passed; the position and the id are both i, and each click must start
            // exactly one activity.
            list.performItemClick(null, i, i);
            started.add(shadowOf(activity).getNextStartedActivity().getComponent());
        }
        return started;
    }
}
