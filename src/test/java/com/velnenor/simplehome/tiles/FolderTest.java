/*
 * Tests folder tiles. A click on a folder tile starts NormalAppListActivity, and the test compares
 * that activity's rows by label with the labels LauncherApps reports. The My Select test walks
 * from home to the folder, then through its options menu to the RecordAppListActivity editor. It
 * checks what CustomizePreferences saved, then pauses and resumes the folder so that it lists the
 * choice. The last test calls ApplicationManager.sort directly to check that equal labels keep
 * their order.
 */
package com.velnenor.simplehome.tiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.MenuItem;

import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.home.model.ApplicationManager;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;
import com.velnenor.simplehome.home.ui.NormalAppListActivity;
import com.velnenor.simplehome.home.ui.RecordAppListActivity;
import com.velnenor.simplehome.home.ui.SetupActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** J5 and J6: folder tiles open their list of apps; My Select is chosen in its editor. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    private static final ComponentName CALCULATOR = new ComponentName("com.android.calculator2",
            "com.android.calculator2.Calculator");
    private static final ComponentName DESKCLOCK = new ComponentName("com.android.deskclock",
            "com.android.deskclock.DeskClock");
    private static final ComponentName CALENDAR = new ComponentName("com.android.calendar",
            "com.android.calendar.AllInOneActivity");

    @Before
    public void setUp() {
        Device.installPhoneApps();
    }

    /** J5: the Tools tile lists its apps in their folder order; a row starts its app. */
    @Test
    public void folderListsItsAppsAndRowStartsOne() {
        // The Tools folder lists the clock before the calculator, so row 1 below is the
        // calculator.
        NormalAppListActivity folder = Tiles.openFolder(Tiles.startHome(), Tiles.TOOLS);
        assertEquals(Tiles.labelsOf(DESKCLOCK, CALCULATOR), Tiles.labels(folder));
        shadowOf(folder.getListView()).performItemClick(1);
        // assertLaunched checks the component, ACTION_MAIN and the launcher category.
        LaunchTest.assertLaunched(shadowOf(folder).getNextStartedActivity(), CALCULATOR);
    }

    /** J5: All apps holds, by name, every launcher app neither on home nor in another folder. */
    @Test
    public void allAppsHoldsTheOtherApps() {
        SimpleHomeActivity home = Tiles.startHome();
        // Abacus is installed after home has started, yet it is expected in All apps, so the
        // folder's list is built when the folder opens.
        ComponentName abacus = new ComponentName("com.android.abacus", "com.android.abacus.Main");
        Device.installApp(abacus, "Abacus");
        ComponentName setup = new ComponentName(home, SetupActivity.class);
        // SetupActivity is expected as well: it is a launcher activity of this app that is neither
        // on home nor in another folder.
        assertEquals(Tiles.labelsOf(abacus, CALENDAR, setup),
                Tiles.labels(Tiles.openFolder(home, Tiles.ALL_APPS)));
    }

    /** J6: My Select's menu item opens the editor; the two apps chosen are saved and listed. */
    @Test
    public void mySelectKeepsTheChosenApps() {
        SimpleHomeActivity home = Tiles.startHome();
        Tiles.tile(home, Tiles.MY_SELECT).performClick();
        ActivityController<NormalAppListActivity> folder =
                Tiles.next(home, NormalAppListActivity.class);
        // Nothing has been chosen yet, so the My Select folder starts empty.
        assertEquals(0, Tiles.labels(folder.get()).size());

        // The first menu item is the one that opens the editor, titled by title_menu.
        MenuItem choose = shadowOf(folder.get()).getOptionsMenu().getItem(0);
        assertEquals(home.getString(R.string.title_menu), choose.getTitle());
        folder.get().onOptionsItemSelected(choose);
        RecordAppListActivity editor = Tiles.next(folder.get(), RecordAppListActivity.class).get();
        // Walks every editor row and clicks only the calendar and the calculator, so exactly two
        // apps end up chosen.
        for (int i = 0; i < editor.getListAdapter().getCount(); i++) {
            ComponentName app = ((SimpleHomeItem) editor.getListAdapter().getItem(i))
                    .getComponentName();
            if (app.equals(CALENDAR) || app.equals(CALCULATOR)) {
                shadowOf(editor.getListView()).performItemClick(i);
            }
        }
        // Each saved entry is the flattened component with a ":0" suffix; a set is compared, so
        // the saved order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(CALCULATOR.flattenToString() + ":0",
                CALENDAR.flattenToString() + ":0")),
                CustomizePreferences.getInstance(home).getComponents("my_select"));

        // The folder built at setup listed nothing; pausing and resuming it is what makes it show
        // the saved choice.
        folder.pause().resume();
        assertEquals(Tiles.labelsOf(CALCULATOR, CALENDAR), Tiles.labels(folder.get()));
    }

    /** J5: the folders' name sort leaves two apps of one name and profile as they were. */
    @Test
    public void sortKeepsAppsOfEqualNamesInPlace() {
        // Both items get the same label, "Tools", so the name sort finds them equal.
        ArrayList<SimpleHomeItem> apps = new ArrayList<>();
        for (ComponentName app : Arrays.asList(CALCULATOR, CALENDAR)) {
            SimpleHomeItem item = new SimpleHomeItem();
            item.setComponentName(app);
            item.setLabel(Device.context(), "Tools");
            apps.add(item);
        }
        // A copy of the order before the sort, for comparing element by element afterwards.
        ArrayList<SimpleHomeItem> before = new ArrayList<>(apps);
        ApplicationManager.sort(Device.context(), apps, ApplicationManager.SORT_TYPE_ABC_ASC);
        // Equal lists mean the calculator is still before the calendar, so the sort did not swap
        // equal items.
        assertEquals(before, apps);
    }
}
