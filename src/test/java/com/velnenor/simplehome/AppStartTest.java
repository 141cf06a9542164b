/*
 * Checks with Robolectric what the application's start leaves behind: the build id it records and
 * the upgrade flag it derives, the three layout flags, and the tiles it saves and refreshes in the
 * item database and the folder preferences. Robolectric has already created the application and
 * run onCreate before each test body. Tests that call onCreate again run the start a second time
 * over the build id, apps and tiles they prepared. This is how they stand in for a reboot after an
 * OS update or a change in the installed apps.
 */
package com.velnenor.simplehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.database.Cursor;
import android.os.Build;

import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;
import com.velnenor.simplehome.provider.SimpleHomeDBAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;

/** J1: what SimpleHomeApplication.onCreate sets up, and the saved tiles it refreshes. */
@RunWith(RobolectricTestRunner.class)
// Real glyphs, so LauncherActivityInfo.getLabel gives an app's label, not its package name.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private SimpleHomeApplication mApp;

    @Before
    public void setUp() {
        // The cast holds only while the configured application is a SimpleHomeApplication; the
        // new-layout test swaps in NewLayoutApplication and does not use this field.
        mApp = (SimpleHomeApplication) Device.context();
    }

    @Test
    public void startRecordsTheBuildAndMarksAnUpgrade() {
        // The start that Robolectric already ran stored the current Build.ID, and with no id
        // stored before it, that start is not counted as an upgrade.
        assertEquals(Build.ID, SimpleHomeUtil.getOSVersionFromSharedPrefs(mApp));
        assertFalse(SimpleHomeUtil.isUpgraded(mApp));
        // Under the default device property all three layout flags stay false.
        assertFalse(SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES);
        assertFalse(SimpleHomeApplication.NEED_SET_FONT_LARGEST);
        assertFalse(SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST);

        // A changed build id followed by a second onCreate mimics booting a new OS: the stored id
        // becomes "NEXT" and isUpgraded turns true.
        ShadowBuild.setId("NEXT");
        mApp.onCreate();
        assertEquals("NEXT", SimpleHomeUtil.getOSVersionFromSharedPrefs(mApp));
        assertTrue(SimpleHomeUtil.isUpgraded(mApp));
    }

    @Test
    @Config(application = NewLayoutApplication.class)
    public void newLayoutDeviceSetsTheLayoutFlags() {
        // NewLayoutApplication is the application here, so the three flags are already true when
        // the test body runs.
        assertTrue(SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES);
        assertTrue(SimpleHomeApplication.NEED_SET_FONT_LARGEST);
        assertTrue(SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST);
    }

    @Test
    public void savedTilesRoundTripBySlot() {
        // The phone apps must be installed first so the twelve tiles can take their labels, such
        // as "Phone", from the installed activities.
        Device.installPhoneApps();
        SimpleHomeItemFactory factory = new SimpleHomeItemFactory(mApp);
        // Before anything is saved, the factory returns null rather than an empty list.
        assertNull(factory.getSavedHomeItems());
        factory.saveHomeItems(factory.createHomeItem(SimpleHomeUtil.GRID_12));

        ArrayList<SimpleHomeItem> saved = factory.getSavedHomeItems();
        // The saved list keeps the slots createHomeItem built: index 0 is Phone, index 9 carries
        // the "tools" key, and index 4 has id 2.
        assertEquals(12, saved.size());
        assertEquals("Phone", saved.get(0).getLabel());
        assertEquals("tools", saved.get(9).getPreferenceKey());
        assertEquals(2, saved.get(4).getId());

        SimpleHomeItem browser = saved.get(7);
        // Only the Browser tile, from index 7, is passed in; after the update it reads back at
        // index 5 with Gallery at 6, and the list still has 12 entries.
        browser.setOrder(5);
        assertTrue(factory.updateSavedHomeItems(new ArrayList<>(Arrays.asList(browser))));
        saved = factory.getSavedHomeItems();
        assertEquals(12, saved.size());
        assertEquals("Browser", saved.get(5).getLabel());
        assertEquals("Gallery", saved.get(6).getLabel());
        assertEquals(5, factory.getHomeItem("com.android.browser").getOrder());
        // The lookup goes by package name, and for com.android.camera2 it yields null here.
        assertNull(factory.getHomeItem("com.android.camera2"));
    }

    @Test
    public void startRefreshesSavedTilesAndFolders() {
        // The tiles are saved with no apps installed; Camera and Clock appear afterwards under
        // other class names than PHONE_APPS lists.
        SimpleHomeItemFactory factory = new SimpleHomeItemFactory(mApp);
        factory.saveHomeItems(factory.createHomeItem(SimpleHomeUtil.GRID_12));
        Device.installApp(new ComponentName("com.android.camera2", "com.android.camera.Camera"),
                "Camera");
        Device.installApp(new ComponentName("com.android.deskclock", "com.android.Clock"), "Clock");

        // The second start must pick up the new classes: the camera row gets the new class_name,
        // and the tools folder gains the Clock component.
        mApp.onCreate();

        Cursor c = new SimpleHomeDBAdapter(mApp).queryItem("com.android.camera2");
        assertTrue(c.moveToFirst());
        assertEquals("com.android.camera.Camera", c.getString(c.getColumnIndex("class_name")));
        c.close();
        assertTrue(CustomizePreferences.getInstance(mApp).getComponents("tools")
                .contains("com.android.deskclock/com.android.Clock:0:1"));
    }
}
