package com.velnenor.simplehome.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.NewLayoutApplication;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** J4 and J8: a tap on an app tile starts the app, or says why it cannot. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static final ComponentName DIALER = new ComponentName("com.android.dialer",
            "com.android.dialer.main.impl.MainActivity");

    @Before
    public void setUp() {
        Device.installPhoneApps();
    }

    /** J4: the Phone tile starts the dialer's launcher activity, with the opening animation. */
    @Test
    public void tileStartsItsApp() {
        SimpleHomeActivity home = Tiles.startHome();
        Tiles.tile(home, Tiles.PHONE).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertLaunched(started.intent, DIALER);
        assertEquals(R.anim.task_open_enter,
                started.options.getInt("android:activity.animEnterRes"));
    }

    /** J4: a press cancelled on one tile leaves the next tap on another starting its app. */
    @Test
    public void tapAfterCancelledPressStartsTheApp() {
        SimpleHomeActivity home = Tiles.startHome();
        touch(Tiles.tile(home, Tiles.CAMERA), MotionEvent.ACTION_DOWN);
        touch(Tiles.tile(home, Tiles.CAMERA), MotionEvent.ACTION_CANCEL);
        touch(Tiles.tile(home, Tiles.PHONE), MotionEvent.ACTION_DOWN);
        touch(Tiles.tile(home, Tiles.PHONE), MotionEvent.ACTION_UP);
        Tiles.idle();
        assertLaunched(shadowOf(home).getNextStartedActivityForResult().intent, DIALER);
    }

    private static void touch(View tile, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        tile.dispatchTouchEvent(event);
        event.recycle();
    }

    /** J4: a disabled app and an uninstalled one are not started; a toast tells which. */
    @Test
    public void disabledOrUninstalledAppShowsToast() {
        SimpleHomeActivity home = Tiles.startHome();
        PackageManager pm = home.getPackageManager();
        pm.setApplicationEnabledSetting(DIALER.getPackageName(),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        shadowOf(pm).removePackage("com.android.camera2");

        Tiles.tile(home, Tiles.PHONE).performClick();
        assertEquals(home.getString(R.string.error_app_disabled),
                ShadowToast.getTextOfLatestToast());
        Tiles.tile(home, Tiles.CAMERA).performClick();
        assertEquals(home.getString(R.string.error_app_uninstalled),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** J8: on the new layout the speed-dial row's Phone tile starts the dialer. */
    @Test
    @Config(application = NewLayoutApplication.class)
    public void dialTileStartsItsApp() {
        SimpleHomeActivity home = Tiles.startHome();
        Tiles.tile(home, R.id.home_grid_4, 0).performClick();
        assertLaunched(shadowOf(home).getNextStartedActivity(), DIALER);
    }

    static void assertLaunched(Intent intent, ComponentName app) {
        assertEquals(app, intent.getComponent());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
