/*
 * Starts SimpleHomeActivity the way the system does, through the HOME intent as the package
 * manager resolves it, and reads the tile labels and icons back out of the inflated grids. Before
 * each test, setUp installs the nine phone apps and marks the setup as done, so a HOME start
 * counts the setup as finished. The tests cover the legacy twelve-tile grid, the new nine-tile
 * grid with its four-tile dial row, saved tile orders shown on a second start, and an OS upgrade.
 * In the upgrade case, the saved label ids no longer match and must still show the same labels.
 */
package com.velnenor.simplehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeFolderImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J2 home screen and J18 OS upgrade, started by the HOME intent. */
@RunWith(RobolectricTestRunner.class)
// Real glyphs, so LauncherActivityInfo.getLabel gives an app's label, not its package name.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    @Before
    public void setUp() {
        Device.installPhoneApps();
        SimpleHomeUtil.setAlreadyStarted(Device.context(), true);
    }

    /** Resolves HOME as the system does and starts what it names. */
    private static SimpleHomeActivity startHome() {
        // HOME must resolve to the alias class, not to SimpleHomeActivity by name, so a change to
        // the manifest's HOME target fails here first.
        assertEquals(SimpleHomeUtil.ALIAS_SIMPLE_HOME_ACTIVITY,
                Device.homeIntent().getComponent().getClassName());
        return Device.startHome().get();
    }

    /**
     * Reads each child's item_name in child order, so the list order is the order of the grid's
     * cells.
     */
    private static List<String> labels(View root, int gridId) {
        GridLayout grid = root.findViewById(gridId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.item_name)).getText()
                    .toString());
        }
        return out;
    }

    /**
     * Returns the drawable of one cell's icon view, picked by child index.
     */
    private static Drawable icon(View root, int gridId, int index) {
        GridLayout grid = root.findViewById(gridId);
        return ((ImageView) grid.getChildAt(index).findViewById(R.id.item_icon)).getDrawable();
    }

    @Test
    public void legacyHomeShowsTheTwelveTilesOfTheItemList() {
        View root = startHome().getWindow().getDecorView();

        // The legacy layout shows the twelve-cell root.
        assertEquals(View.VISIBLE, root.findViewById(R.id.home_root_12).getVisibility());
        assertEquals(Arrays.asList("Phone", "Contacts", "Messages", "Contact 1", "Contact 2",
                "Camera", "Gallery", "Browser", "My Select", "Tools", "All apps", "Settings"),
                labels(root, R.id.home_root_12));
        // Cells 8 and 9, "My Select" and "Tools", show folder images; cell 10, "All apps", is
        // built from R.drawable.app_list.
        assertTrue(icon(root, R.id.home_root_12, 8) instanceof SimpleHomeFolderImage);
        assertTrue(icon(root, R.id.home_root_12, 9) instanceof SimpleHomeFolderImage);
        assertEquals(R.drawable.app_list,
                shadowOf(icon(root, R.id.home_root_12, 10)).getCreatedFromResId());
    }

    @Test
    @Config(application = NewLayoutApplication.class)
    public void newLayoutHomeShowsNineTilesAndTheDialRow() {
        View root = startHome().getWindow().getDecorView();

        // With the new layout, Phone, the two contacts and Messages move to the four-cell row, and
        // Clock fills the ninth main tile.
        assertEquals(Arrays.asList("Contacts", "Camera", "Gallery", "Browser", "Clock",
                "My Select", "Tools", "All apps", "Settings"), labels(root, R.id.home_root_9));
        assertEquals(Arrays.asList("Phone", "Contact 1", "Contact 2", "Messages"),
                labels(root, R.id.home_grid_4));
    }

    @Test
    public void secondStartReadsTheSavedTiles() {
        // The first start saves the tiles, so the factory has a list to edit.
        startHome();
        SimpleHomeItemFactory factory = new SimpleHomeItemFactory(Device.context());
        ArrayList<SimpleHomeItem> saved = factory.getSavedHomeItems();
        // Swapping orders 0 and 1 between the first two tiles makes the next start show Contacts
        // before Phone, with Messages still third.
        saved.get(0).setOrder(1);
        saved.get(1).setOrder(0);
        assertTrue(factory.updateSavedHomeItems(saved));

        View root = startHome().getWindow().getDecorView();

        assertEquals(Arrays.asList("Contacts", "Phone", "Messages"),
                labels(root, R.id.home_root_12).subList(0, 3));
    }

    /** J18: every tile keeps its label after an upgrade; stale folder label ids are found by name. */
    @Test
    public void startAfterOsUpgradeKeepsEveryLabel() {
        // Labels from a normal start are kept to compare with the start after the upgrade.
        List<String> before = labels(startHome().getWindow().getDecorView(), R.id.home_root_12);
        SimpleHomeItemFactory factory = new SimpleHomeItemFactory(Device.context());
        ArrayList<SimpleHomeItem> saved = factory.getSavedHomeItems();
        for (SimpleHomeItem item : saved) {
            // The stored label ids of the tiles checkResourceId handles no longer match this build.
            if (item.getLabelId() != 0 && item.getId() == 0) {
                // Shifting the stored id by 0x1000 makes it differ from this build's resource id,
                // so only the tile's name can identify it.
                item.setLabelId(item.getLabelId() + 0x1000);
            }
        }
        assertTrue(factory.updateSavedHomeItems(saved));
        // A new build id and a second onCreate mark the next start as the first after an upgrade.
        ShadowBuild.setId("NEXT");
        ((SimpleHomeApplication) Device.context()).onCreate();
        assertTrue(SimpleHomeUtil.isUpgraded(Device.context()));

        View root = startHome().getWindow().getDecorView();

        // Every label survives; the tools folder's label id is back to its current resource.
        assertEquals(before, labels(root, R.id.home_root_12));
        assertEquals(R.string.simple_home_item_label_tools,
                factory.getSavedHomeItems().get(9).getLabelId());
        // The start after the upgrade clears the upgrade flag, so the repair runs once per build
        // change.
        assertFalse(SimpleHomeUtil.isUpgraded(Device.context()));
    }
}
