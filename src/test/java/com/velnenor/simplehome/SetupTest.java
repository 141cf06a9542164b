/*
 * Tests SetupActivity's pages: the step text, which buttons and checkboxes show on each page, and
 * what Set, Cancel and Back do. setUp installs the phone apps and sets an IME subtype with an
 * empty extra value, because the number of pages depends on the current subtype. The helpers start
 * the activity through Robolectric's full lifecycle and read a view's visibility or text by id.
 * Started from the launcher, the setup opens on step 1 with Cancel. The home screen's first start
 * opens the settings alias, which shows the font box and Set without Next or Cancel.
 */
package com.velnenor.simplehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.simplehome.home.ui.SetupActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J3: the setup screen, from the home screen's first start and from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Package used both for component names and for the WRITE_SETTINGS app-op mode.
     */
    private static final String PKG = "com.velnenor.simplehome";

    @Before
    public void setUp() {
        Device.installPhoneApps();
        setKeyboard("");
    }

    /** The current IME subtype; Robolectric gives none unless one is set. */
    private static void setKeyboard(String extraValue) {
        // The subtype's extra value decides whether a keyboard page is added: an empty value gives
        // two pages, and "simple_keyboard_capable" gives three.
        InputMethodSubtype subtype = new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeExtraValue(extraValue).build();
        shadowOf(Device.context().getSystemService(InputMethodManager.class))
                .setCurrentInputMethodSubtype(subtype);
    }

    private static SetupActivity start(Intent intent) {
        // setup() runs create, start, post-create and resume and makes the activity visible before
        // returning it.
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    private static SetupActivity startFromLauncher() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PKG, SetupActivity.class.getName()));
    }

    private static boolean shown(SetupActivity setup, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
        return setup.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(SetupActivity setup, int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    @Test
    public void firstHomeStartOpensSetupFromSecondPage() {
        // This test never marks the setup as done, so the home starts the setup alias instead of
        // staying on its tiles.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home.setComponent(new ComponentName(PKG, "com.velnenor.simplehome.HomeActivity"));
        SimpleHomeActivity activity = Robolectric.buildActivity(SimpleHomeActivity.class, home)
                .setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(PKG, SimpleHomeUtil.ALIAS_SETUP_ACTIVITY_FROM_SETTING),
                started.getComponent());
        SetupActivity setup = start(started);
        assertTrue(shown(setup, R.id.font_size_checkbox));
        assertTrue(shown(setup, R.id.set_button));
        assertFalse(shown(setup, R.id.next_button));
        assertFalse(shown(setup, R.id.cancel_button));

        // Only a key-up Back event is dispatched, and that alone must finish the activity.
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void launcherSetupPagesThenSetMarksStartedAndStartsHome() {
        SetupActivity setup = startFromLauncher();
        // With the empty subtype from setUp there is no keyboard page, so there are two steps.
        assertEquals("Step 1 of 2", text(setup, R.id.step_text));
        assertTrue(shown(setup, R.id.cancel_button));
        assertFalse(shown(setup, R.id.font_size_checkbox));

        setup.findViewById(R.id.next_button).performClick();
        assertEquals("Step 2 of 2", text(setup, R.id.step_text));
        assertTrue(shown(setup, R.id.font_size_checkbox));
        assertFalse(shown(setup, R.id.next_button));

        // Set must mark the setup as started, start a HOME intent and finish the activity.
        setup.findViewById(R.id.set_button).performClick();
        assertTrue(SimpleHomeUtil.isAlreadyStarted(setup));
        Intent home = shadowOf(setup).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void cancelFinishes() {
        SetupActivity setup = startFromLauncher();
        setup.findViewById(R.id.cancel_button).performClick();
        assertTrue(setup.isFinishing());
        // Cancel finishes the activity without setting the already-started flag.
        assertFalse(SimpleHomeUtil.isAlreadyStarted(setup));
    }

    @Test
    public void noSubtypeMeansNoKeyboardPage() {
        // reset clears the subtype set in setUp, so there is no current subtype at all; the count
        // stays at two steps.
        ShadowInputMethodManager.reset();
        assertEquals("Step 1 of 2", text(startFromLauncher(), R.id.step_text));
    }

    @Test
    public void keyboardPageOnlyWhenSubtypeIsCapable() {
        // A capable subtype adds a keyboard page, giving three steps; Set moves from page 2 to
        // page 3, which shows the keyboard box instead of the font box.
        setKeyboard("simple_keyboard_capable");
        SetupActivity setup = startFromLauncher();
        setup.findViewById(R.id.next_button).performClick();
        assertEquals("Step 2 of 3", text(setup, R.id.step_text));
        assertFalse(shown(setup, R.id.set_button));

        setup.findViewById(R.id.next_button).performClick();
        assertEquals("Step 3 of 3", text(setup, R.id.step_text));
        assertTrue(shown(setup, R.id.simple_kb_checkbox));
        assertFalse(shown(setup, R.id.font_size_checkbox));
        assertTrue(shown(setup, R.id.set_button));
    }

    @Test
    public void fontSizeBoxNeedsWriteSettings() {
        SetupActivity setup = startFromLauncher();
        setup.findViewById(R.id.next_button).performClick();
        CheckBox box = setup.findViewById(R.id.font_size_checkbox);
        AppOpsManager appOps = setup.getSystemService(AppOpsManager.class);

        // With WRITE_SETTINGS denied, a click must leave the box unchecked, open the
        // manage-write-settings screen, show the permission toast and leave FONT_SCALE unset, so
        // it reads as -1.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PKG,
                AppOpsManager.MODE_ERRORED);
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(setup).getNextStartedActivity().getAction());
        assertEquals(setup.getString(R.string.simple_home_somc_missing_required_permission_txt),
                ShadowToast.getTextOfLatestToast());
        assertEquals(-1f, Settings.System.getFloat(setup.getContentResolver(),
                Settings.System.FONT_SCALE, -1f), 0f);

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PKG,
                AppOpsManager.MODE_ALLOWED);
        // Moves the main looper's clock 500 ms ahead so that work posted by the first click runs
        // before the second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        box.performClick();
        // Drains the work posted by the click, after which the box is checked and FONT_SCALE is
        // 1.3.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isChecked());
        assertEquals(1.3f, Settings.System.getFloat(setup.getContentResolver(),
                Settings.System.FONT_SCALE, -1f), 0f);
    }
}
