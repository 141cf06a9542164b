/*
 * Tests the three customizing screens that Settings > Home screen starts: Replace, Move and Reset.
 * customize opens the settings and clicks the item with the given key. started takes the next
 * started intent, checks its class and builds that activity from the same intent, so tests follow
 * the screens as the app chains them. saved reads the stored tiles from SimpleHomeDBAdapter and is
 * the main check after each change; tap and label work on the tile grid. The settings helpers
 * (start, open, click, confirm, idle) come from SettingsTest.
 */
package com.velnenor.simplehome.setting;

import static com.velnenor.simplehome.setting.SettingsTest.click;
import static com.velnenor.simplehome.setting.SettingsTest.confirm;
import static com.velnenor.simplehome.setting.SettingsTest.idle;
import static com.velnenor.simplehome.setting.SettingsTest.open;
import static com.velnenor.simplehome.setting.SettingsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.NewLayoutApplication;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.ui.HomeReplaceAppListActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeMoveActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeReplaceActivity;
import com.velnenor.simplehome.provider.SimpleHomeDBAdapter;
import com.velnenor.simplehome.setting.ui.SimpleSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J12: Replace, Move and Reset, started from Settings > Home screen. */
@RunWith(RobolectricTestRunner.class)
// Real glyphs, so LauncherActivityInfo.getLabel gives an app's label, not its package name.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizeTest {

    private Context mContext;

    @Before
    public void setUp() {
        Device.installPhoneApps();
        mContext = Device.context();
    }

    /** Clicks an item of Settings > Home screen; returns that settings screen. */
    private static SimpleSettingsActivity customize(String key) {
        SimpleSettingsActivity a = start();
        click(open(a, "Home screen"), key);
        return a;
    }

    /**
     * Building from the started intent itself carries its extras into the new activity; it fails
     * if the next intent is for another class.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ViewGroup grid(Activity a, int id) {
        return (ViewGroup) a.findViewById(id);
    }

    /**
     * Reads the tile's name view in the twelve-tile grid only.
     */
    private static String label(Activity a, int slot) {
        return ((TextView) grid(a, R.id.home_root_12).getChildAt(slot)
                .findViewById(R.id.item_name)).getText().toString();
    }

    /** The saved tiles' packages in slot order. */
    private static List<String> saved() {
        List<String> packages = new ArrayList<>();
        Cursor c = new SimpleHomeDBAdapter(Device.context()).getAllItems();
        while (c.moveToNext()) {
            assertEquals(packages.size(), c.getInt(c.getColumnIndex("_order")));
            // The package may be null for a tile, which the replace test removes before its check.
            packages.add(c.getString(c.getColumnIndex("package_name")));
        }
        c.close();
        return packages;
    }

    /**
     * All slots are clicked before a single idle, so tap(m, id, 0, 2) selects two tiles and then
     * lets any dialog show.
     */
    private static void tap(Activity a, int gridId, int... slots) {
        for (int slot : slots) {
            grid(a, gridId).getChildAt(slot).performClick();
        }
        idle();
    }

    @Test
    public void replacePutsThePickedAppOnTheTile() {
        SimpleHomeReplaceActivity r = started(customize("replace"),
                SimpleHomeReplaceActivity.class);
        tap(r, R.id.home_root_12, 0);
        // Peeked rather than taken, so started can still take this intent; slot 0 is named
        // "Phone".
        Intent pick = shadowOf(r).peekNextStartedActivity();
        assertEquals("Phone", pick.getStringExtra("replace_target_name"));
        HomeReplaceAppListActivity list = started(r, HomeReplaceAppListActivity.class);

        ListView rows = list.getListView();
        // The list must offer no package already on a tile; null entries and the app's own package
        // are dropped from the check first.
        List<String> onHome = saved();
        onHome.remove(null);
        onHome.removeIf(mContext.getPackageName()::equals);
        // Stays -1 if the list has no calendar row, and then getItem fails.
        int calendar = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            String pkg = ((SimpleHomeItem) rows.getAdapter().getItem(i)).getComponentName()
                    .getPackageName();
            assertFalse(pkg, onHome.contains(pkg));
            if (pkg.equals("com.android.calendar")) {
                calendar = i;
            }
        }
        String chosen = ((SimpleHomeItem) rows.getAdapter().getItem(calendar)).getLabel();
        shadowOf(rows).performItemClick(calendar);
        idle();
        // The pick needs confirming before the list finishes with its result.
        confirm();
        assertTrue(list.isFinishing());
        // The list's result code and intent are passed back to the replace screen by hand.
        shadowOf(r).receiveResult(pick, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());

        assertEquals("com.android.calendar", saved().get(0));
        // Only slot 0 changes; slot 1 keeps the contacts app.
        assertEquals("com.android.contacts", saved().get(1));
        assertEquals(chosen, label(r, 0));
        assertEquals("Icon replaced.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replaceRefusesFixedTilesAndKeepsTheTileOnCancel() {
        SimpleHomeReplaceActivity r = started(customize("replace"),
                SimpleHomeReplaceActivity.class);
        List<String> before = saved();
        // Slot 11 cannot be replaced: nothing is started and a toast explains why.
        tap(r, R.id.home_root_12, 11);
        assertNull(shadowOf(r).getNextStartedActivity());
        assertEquals("This icon cannot be replaced.", ShadowToast.getTextOfLatestToast());

        tap(r, R.id.home_root_12, 1);
        shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivity(),
                Activity.RESULT_CANCELED, null);
        assertEquals(before, saved());
        assertEquals("Contacts", label(r, 1));
    }

    @Test
    public void moveSwapsTwoTilesOnlyWhenConfirmed() {
        SimpleHomeMoveActivity m = started(customize("move"), SimpleHomeMoveActivity.class);
        List<String> before = saved();
        // Counting dialogs before the taps shows whether tapping the same tile twice opens a
        // confirmation; it must not.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(m, R.id.home_root_12, 0, 0);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Choosing two different tiles asks for confirmation, and the negative button leaves the
        // tiles unchanged.
        tap(m, R.id.home_root_12, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        idle();
        assertEquals(before, saved());

        tap(m, R.id.home_root_12, 0, 2);
        confirm();
        assertEquals("com.android.messaging", saved().get(0));
        assertEquals("com.android.dialer", saved().get(2));
        assertEquals("Messages", label(m, 0));
        assertEquals("Phone", label(m, 2));
        assertEquals("Icons moved.", ShadowToast.getTextOfLatestToast());
        // After a move the prompt goes back to the first-selection text.
        assertEquals(mContext.getString(R.string.home_customize_move_select_first),
                ((TextView) m.findViewById(R.id.text)).getText().toString());
    }

    @Test
    @Config(application = NewLayoutApplication.class)
    public void moveOnTheNewLayoutSwapsItsNineTiles() {
        SimpleHomeMoveActivity m = started(customize("move"), SimpleHomeMoveActivity.class);
        List<String> before = saved();
        // The new layout stores nine tiles; the swap is checked against the earlier list, not
        // against fixed packages.
        assertEquals(9, before.size());
        tap(m, R.id.home_root_9, 0, 8);
        confirm();
        assertEquals(before.get(8), saved().get(0));
        assertEquals(before.get(0), saved().get(8));
    }

    @Test
    public void resetDeletesSavedTilesAndHomeRebuildsThem() {
        ActivityController<SimpleHomeActivity> hc = Device.startHome();
        // Home is paused and stopped here so that it can later receive the reset intent through
        // newIntent.
        hc.pause().stop();
        SimpleHomeMoveActivity m = started(customize("move"), SimpleHomeMoveActivity.class);
        tap(m, R.id.home_root_12, 0, 2);
        confirm();
        assertEquals("com.android.messaging", saved().get(0));

        SimpleSettingsActivity a = customize("reset");
        confirm();
        // Reset deletes every stored tile before home rebuilds them.
        assertTrue(saved().isEmpty());
        Intent reset = shadowOf(a).getNextStartedActivity();
        assertTrue(reset.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(reset.getBooleanExtra("reset_home_items", false));
        // The reset intent resolves to the app's home alias, not to another home.
        assertEquals(SimpleHomeUtil.ALIAS_SIMPLE_HOME_ACTIVITY,
                mContext.getPackageManager().resolveActivity(reset, 0).activityInfo.name);

        // Delivering the intent to the existing home and resuming it rebuilds the tiles in their
        // first order, undoing the move.
        hc.newIntent(reset).restart().resume();
        assertEquals("Home screen reset.", ShadowToast.getTextOfLatestToast());
        assertEquals("com.android.dialer", saved().get(0));
        assertEquals("com.android.messaging", saved().get(2));
        assertEquals("Phone", label(hc.get(), 0));
    }
}
