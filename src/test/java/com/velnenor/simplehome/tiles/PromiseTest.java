/*
 * Tests apps that are still being installed. createSession opens a PackageInstaller session with a
 * label, the shared icon and a progress set through Robolectric's shadow. Home loads the sessions
 * on a loader thread, so await polls while running the main looper. finish commits a session,
 * marks it as succeeded and idles so that listeners update the views. The order of steps matters:
 * packages are removed before their sessions are created and before home starts, so their tiles
 * show the session. The app is installed before finish, so the finished install finds its launcher
 * activity.
 */
package com.velnenor.simplehome.tiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionParams;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.home.model.PackageInstallerHandler;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;
import com.velnenor.simplehome.home.model.PackageInstallerHandler.InstallSession;
import com.velnenor.simplehome.home.ui.NormalAppListActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLauncherApps;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** J10: an app being installed shows its install session until the install finishes. */
@RunWith(RobolectricTestRunner.class)
public class PromiseTest {

    private static final ComponentName CAMERA = new ComponentName("com.android.camera2",
            "com.android.camera.CameraLauncher");
    private static final ComponentName DESKCLOCK = new ComponentName("com.android.deskclock",
            "com.android.deskclock.DeskClock");

    /**
     * The same bitmap object goes into every session and is compared with the icon the tile draws.
     */
    private final Bitmap mIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    private PackageInstaller mInstaller;

    @Before
    public void setUp() {
        Device.installPhoneApps();
        mInstaller = Device.context().getPackageManager().getPackageInstaller();
    }

    /**
     * The tile and the folder row of apps being installed show the install session's label, icon
     * and progress; the finished install puts the app in their place.
     */
    @Test
    public void installShowsOnTileAndRowUntilItFinishes() throws IOException {
        // Removing both packages leaves only their sessions to fill the Camera tile and the
        // clock's Tools row.
        shadowOf(Device.context().getPackageManager()).removePackage(CAMERA.getPackageName());
        shadowOf(Device.context().getPackageManager()).removePackage(DESKCLOCK.getPackageName());
        // A progress of 0.25 is shown as 25 on the tile's bar, and 0.4 as 40 on the clock's row.
        int camera = createSession(CAMERA.getPackageName(), "New Camera", 0.25f);
        int clock = createSession(DESKCLOCK.getPackageName(), "Clock", 0.4f);
        SimpleHomeActivity home = Tiles.startHome();
        View tile = Tiles.tile(home, Tiles.CAMERA);
        ProgressBar progress = tile.findViewById(R.id.item_progress);
        // Sessions arrive from the loader thread, so the test waits for the bar to show before it
        // checks anything.
        await(() -> progress.getVisibility() == View.VISIBLE);
        assertEquals("New Camera", Tiles.text(tile, R.id.item_name).getText().toString());
        assertEquals(25, progress.getProgress());
        assertEquals(mIcon, ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.item_icon))
                .getDrawable()).getBitmap());
        // Changing the progress to 0.5 reaches the bar as 50 once the main looper has run.
        shadowOf(mInstaller).setSessionProgress(camera, 0.5f);
        Tiles.idle();
        assertEquals(50, progress.getProgress());

        Tiles.tile(home, Tiles.TOOLS).performClick();
        ActivityController<NormalAppListActivity> folder =
                Tiles.next(home, NormalAppListActivity.class);
        NormalAppListActivity tools = folder.get();
        // The folder waits for two rows: the calculator and the clock's pending entry, which is
        // row 1.
        await(() -> tools.getListAdapter().getCount() == 2);
        View row = Tiles.rows(tools).get(1);
        assertEquals("Clock", Tiles.text(row, R.id.apptextview).getText().toString());
        assertEquals(40, ((ProgressBar) row.findViewById(R.id.item_progress)).getProgress());

        // The clock is installed before its session finishes, so the finished install can find its
        // launcher activity.
        Device.installApp(DESKCLOCK, "DeskClock");
        finish(clock);
        // The row is fetched again because Tiles.rows draws fresh views from the adapter.
        row = Tiles.rows(tools).get(1);
        assertEquals(Tiles.labelsOf(DESKCLOCK).get(0),
                Tiles.text(row, R.id.apptextview).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.item_progress).getVisibility());
        // Shown again while the camera still installs, the list keeps no row of the finished one.
        boolean[] loaded = {false};
        // The flag sits in an array so that the anonymous listener can set it; it shows when the
        // reload after resume has delivered its sessions.
        PackageInstallerHandler.getInstance(tools).addPackageInstallerListener(
                new PackageInstallerHandler.PackageInstallerListener() {
                    @Override
                    public void onSessionsLoaded(ConcurrentHashMap<Integer, InstallSession> s) {
                        loaded[0] = true;
                    }
                });
        folder.pause().resume();
        await(() -> loaded[0]);
        // Still two rows: the clock app and the calculator, with no row left over from the clock's
        // finished session.
        assertEquals(2, tools.getListAdapter().getCount());

        Device.installApp(CAMERA, "Camera");
        finish(camera);
        assertEquals(View.GONE, progress.getVisibility());
        // Once its install has finished, the Camera tile starts the installed app.
        tile.performClick();
        LaunchTest.assertLaunched(shadowOf(home).getNextStartedActivity(), CAMERA);
    }

    /** An install that brings no launcher activity: its tile shows its app, its row goes. */
    @Test
    public void installWithoutLauncherActivity() throws IOException {
        // Clears the launcher activities Robolectric's LauncherApps shadow reports, so the
        // installs that finish below bring no launcher activity.
        ShadowLauncherApps.reset();
        shadowOf(Device.context().getPackageManager()).removePackage(CAMERA.getPackageName());
        int camera = createSession(CAMERA.getPackageName(), "New Camera", 0.25f);
        SimpleHomeActivity home = Tiles.startHome();
        ProgressBar progress = Tiles.tile(home, Tiles.CAMERA).findViewById(R.id.item_progress);
        await(() -> progress.getVisibility() == View.VISIBLE);
        // The install finishes with no app installed; the bar still goes, and the tile keeps
        // showing its app.
        finish(camera);
        assertEquals(View.GONE, progress.getVisibility());

        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // My Select is given an app that is not installed, so only its session can make a row.
        CustomizePreferences.getInstance(home).setComponents("my_select",
                Collections.singleton(notes.flattenToString() + ":0"));
        int session = createSession(notes.getPackageName(), "Notes", 0.4f);
        NormalAppListActivity mySelect = Tiles.openFolder(home, Tiles.MY_SELECT);
        await(() -> mySelect.getListAdapter().getCount() == 1);
        finish(session);
        // A finished install with no launcher activity removes its row instead of replacing it.
        assertEquals(0, mySelect.getListAdapter().getCount());
    }

    private int createSession(String pkg, String label, float progress) throws IOException {
        SessionParams params = new SessionParams(SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(pkg);
        params.setAppLabel(label);
        params.setAppIcon(mIcon);
        int session = mInstaller.createSession(params);
        // The shadow sets the progress directly, since no bytes are written to the session.
        shadowOf(mInstaller).setSessionProgress(session, progress);
        return session;
    }

    /** The installer commits the session and the install succeeds. */
    private void finish(int session) throws IOException {
        // commit needs an IntentSender, so an immutable broadcast PendingIntent supplies one.
        mInstaller.openSession(session).commit(PendingIntent.getBroadcast(Device.context(), 0,
                new Intent("installed"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        // Marking success lets the installer's callbacks report the finished session; idling then
        // runs what they posted.
        shadowOf(mInstaller).setSessionSucceeds(session);
        Tiles.idle();
    }

    /** Waits for the installer's loader thread, running what it posts to the main thread. */
    private static void await(BooleanSupplier done) {
        // At most 1000 passes of 10 ms, about ten seconds, and a timeout does not fail here, so
        // the assertion after the call reports it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Tiles.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs whatever was posted after the last check passed.
        Tiles.idle();
    }
}
