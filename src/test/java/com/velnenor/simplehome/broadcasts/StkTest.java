/*
 * Tests the STK SET_UP_MENU broadcast: its title is stored in SettingPreferences under a per-slot
 * key and replaces the SIM toolkit's label in the All apps list. setUp runs AsyncTasks inline and
 * grants RECEIVE_STK_COMMANDS to the application that sends the broadcasts. Each send drains the
 * main looper before the stored title is read. The tests cover the label shown in the folder, an
 * empty title, a sender without the permission, and a second slot.
 */
package com.velnenor.simplehome.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.ui.NormalAppListActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;
import com.velnenor.simplehome.setting.preferences.SettingPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** J15: the STK set-up-menu broadcast reaches the StkCommandReceiver the Application registers. */
@RunWith(RobolectricTestRunner.class)
// Real glyphs, so LauncherActivityInfo.getLabel gives an app's label, not its package name.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StkTest {

    /**
     * The key ends in the slot number; a broadcast without SLOT_ID writes slot 0, and SLOT_ID 1
     * writes the key ending in 1.
     */
    private static final String TITLE_KEY = "stk_preference_set_up_menu_title0";

    /** The permission the SIM toolkit holds, as the sender of its broadcasts. */
    private static final String STK_PERMISSION = "android.permission.RECEIVE_STK_COMMANDS";

    private Context mContext;

    @Before
    public void setUp() {
        mContext = Device.context();
        // AsyncTasks run on the calling thread, so their results exist once the looper has idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The test's application is the sender, so it needs this permission for the receiver to
        // accept the broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STK_PERMISSION);
    }

    /** The title is stored and replaces the SIM toolkit's own label in the All apps folder. */
    @Test
    public void setUpMenuTitleBecomesSimToolkitLabel() {
        Device.installPhoneApps();
        Device.installApp(new ComponentName("com.android.stk", "com.android.stk.StkMain"),
                "SIM Toolkit");
        // Confirms the installed label first, so the later "My SIM" must come from the stored
        // title.
        assertEquals("SIM Toolkit", mContext.getSystemService(LauncherApps.class)
                .getActivityList("com.android.stk", Process.myUserHandle()).get(0).getLabel());

        sendSetUpMenu("My SIM");

        assertEquals("My SIM", SettingPreferences.getInstance(mContext).getString(TITLE_KEY, null));
        SimpleHomeActivity home = Device.startHome().get();
        ((ViewGroup) home.findViewById(R.id.home_root_12)).getChildAt(10).performClick();
        // Tile 10 opens the All apps folder, whose intent is then used to build the list activity.
        NormalAppListActivity allApps = Robolectric.buildActivity(NormalAppListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = allApps.getListView();
        List<CharSequence> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row's view from the adapter directly, so labels are read for every row,
            // not only the rows laid out on screen.
            labels.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.apptextview)).getText());
        }
        // The label list is the failure message, so a failure shows what was listed instead.
        assertTrue(labels.toString(), labels.contains("My SIM"));
    }

    /** A set-up menu without a title keeps the stored one. */
    @Test
    public void emptyTitleKeepsStoredTitle() {
        sendSetUpMenu("My SIM");
        // An empty title must not overwrite the stored one.
        sendSetUpMenu("");

        assertEquals("My SIM", SettingPreferences.getInstance(mContext).getString(TITLE_KEY, null));
    }

    /** A sender without the toolkit's permission sets nothing; each slot keeps its own title. */
    @Test
    public void titleComesFromTheToolkitForItsSlot() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STK_PERMISSION);
        sendSetUpMenu("Not a SIM");
        // Without the permission the broadcast stores nothing, so the key is still unset.
        assertNull(SettingPreferences.getInstance(mContext).getString(TITLE_KEY, null));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STK_PERMISSION);
        sendSetUpMenu("My SIM");
        // SLOT_ID 1 writes its own key and leaves slot 0's title as it was.
        mContext.sendBroadcast(new Intent("com.velnenor.stk.SET_UP_MENU")
                .putExtra("alpha_identifier", "Second SIM").putExtra("SLOT_ID", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("My SIM", SettingPreferences.getInstance(mContext).getString(TITLE_KEY, null));
        assertEquals("Second SIM", SettingPreferences.getInstance(mContext)
                .getString("stk_preference_set_up_menu_title1", null));
    }

    private void sendSetUpMenu(String title) {
        // No SLOT_ID extra is added, so these broadcasts go to slot 0.
        mContext.sendBroadcast(new Intent("com.velnenor.stk.SET_UP_MENU")
                .putExtra("alpha_identifier", title));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
