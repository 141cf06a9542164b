/*
 * Tests how the app reacts to ACTION_PREFERRED_ACTIVITY_CHANGED on a device whose Application is
 * NewLayoutApplication, which sets the device property to "QX". setUp gives each test a context,
 * the application shadow and the phone apps. startHomeAndService launches the home with a HOME
 * intent, takes the service it queued and runs LauncherChangedService through create and
 * startCommand. The main test sends broadcasts while moving the main looper's clock by fixed
 * amounts, then checks the FONT_SCALE setting, the already-started flag and the service stop. The
 * last test runs under the plain SimpleHomeApplication and checks that no receiver is registered.
 */
package com.velnenor.simplehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.velnenor.simplehome.home.service.LauncherChangedService;
import com.velnenor.simplehome.home.ui.PrefUtil;
import com.velnenor.simplehome.home.ui.SetupActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/** J17: the launcher-changed service and receiver, on a largest-size ("QX") device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewLayoutApplication.class)
public class LauncherChangedTest {

    /**
     * One intent is reused for every broadcast; it carries no extras, so each send is the same as
     * sending a new one.
     */
    private static final Intent CHANGED = new Intent(Intent.ACTION_PREFERRED_ACTIVITY_CHANGED);

    private Context mContext;
    private ShadowApplication mApp;

    @Before
    public void setUp() {
        mContext = Device.context();
        mApp = shadowOf(RuntimeEnvironment.getApplication());
        Device.installPhoneApps();
    }

    /** The HOME intent to this app's home alias. */
    private Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClassName(mContext, "com.velnenor.simplehome.HomeActivity");
    }

    /** Starts the home screen (HOME intent) and the service it asks for, as the system does. */
    private void startHomeAndService() {
        Robolectric.buildActivity(SimpleHomeActivity.class, home()).setup();
        // Pops the first queued service start; if the home started none, this is null and the
        // assertion below throws.
        Intent service = mApp.getNextStartedService();
        assertEquals(LauncherChangedService.class.getName(), service.getComponent().getClassName());
        // Flags 0 and start id 1 are passed to onStartCommand.
        Robolectric.buildService(LauncherChangedService.class, service).create()
                .startCommand(0, 1);
    }

    private float fontScale() {
        // The default of -1 tells an unset FONT_SCALE apart from any real scale.
        return Settings.System.getFloat(mContext.getContentResolver(),
                Settings.System.FONT_SCALE, -1f);
    }

    @Test
    public void otherDefaultHomeResetsStartAndRestoresSizesOnce() {
        // Checks that the "QX" property made the application set this flag; without it the rest of
        // the test would not run the largest-size branch.
        assertTrue(SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST);
        // Set up before with the font-size box checked: the home applies the huge font.
        SimpleHomeUtil.setAlreadyStarted(mContext, true);
        PrefUtil.applyValue(mContext, SetupActivity.FONT_SIZE_CHECKBOX_IS_CHECKED, true);
        startHomeAndService();
        assertEquals(1.3f, fontScale(), 0f);
        // Writing FONT_SCALE does not change Robolectric's configuration, so the test sets the
        // configuration's scale to match the value just asserted.
        RuntimeEnvironment.setFontScale(1.3f);

        // A change that leaves this app the default home does nothing.
        mContext.sendBroadcast(CHANGED);
        // The 600 ms idle lets any delayed work posted by the receiver run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(SimpleHomeUtil.isAlreadyStarted(mContext));
        // Null means the service was not stopped, because this app is still the default home.
        assertNull(mApp.getNextStoppedService());

        ComponentName other = new ComponentName("com.velnenor.home", "com.velnenor.home.Home");
        Device.installApp(other, "Other Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a HOME and DEFAULT filter for the other activity and makes it the preferred
        // activity, so this app stops being the default home.
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(other, filter);
        mContext.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[] {other}, other);
        // The change may be broadcast twice; the sizes are restored by the first only.
        mContext.sendBroadcast(CHANGED);
        // Sends a second broadcast 300 ms after the first, then idles 250 ms, so both arrive
        // within 550 ms; the sizes must be restored only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        mContext.sendBroadcast(CHANGED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(SimpleHomeUtil.isAlreadyStarted(mContext));
        assertEquals(1.0f, fontScale(), 0f);
        RuntimeEnvironment.setFontScale(1.0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // SETTING_FONT_SIZE keeps 1.3, the scale that was in effect before the restore to 1.0.
        assertEquals(1.3f, PrefUtil.getValue(mContext, SetupActivity.SETTING_FONT_SIZE, -1f), 0f);
        // The service stops itself once another home is the default.
        assertEquals(LauncherChangedService.class.getName(),
                mApp.getNextStoppedService().getComponent().getClassName());

        // Back to this home: the setup opens and is left with Back, the home applies the huge
        // font again, and the next change to the other home restores the sizes again.
        mContext.getPackageManager().clearPackagePreferredActivities(other.getPackageName());
        // The already-started flag is now false, so this home start opens the setup screen.
        ActivityController<SimpleHomeActivity> home =
                Robolectric.buildActivity(SimpleHomeActivity.class, home()).setup();
        // The setup screen reads the current IME subtype, and Robolectric gives none unless one is
        // set.
        shadowOf(mContext.getSystemService(InputMethodManager.class)).setCurrentInputMethodSubtype(
                new InputMethodSubtype.InputMethodSubtypeBuilder().build());
        // Builds the setup from the intent the home started and closes it with Back.
        Robolectric.buildActivity(SetupActivity.class, shadowOf(home.get()).getNextStartedActivity())
                .setup().get().onBackPressed();
        // Pause and resume run the home's resume path again after the setup closed, which applies
        // 1.3 again.
        home.pause().resume();
        assertEquals(1.3f, fontScale(), 0f);
        RuntimeEnvironment.setFontScale(1.3f);
        mContext.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[] {other}, other);
        mContext.sendBroadcast(CHANGED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The second restore shows that a restore can happen again after this app becomes the
        // default home once more.
        assertEquals(1.0f, fontScale(), 0f);
    }

    @Test
    @Config(application = SimpleHomeApplication.class)
    public void otherDevicesRegisterNoReceiver() {
        // Under SimpleHomeApplication the device property is not "QX", and the service is started
        // with no intent.
        Robolectric.buildService(LauncherChangedService.class).create().startCommand(0, 1);
        assertFalse(mApp.hasReceiverForIntent(CHANGED));
    }
}
