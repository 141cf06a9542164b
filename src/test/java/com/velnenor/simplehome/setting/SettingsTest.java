/*
 * Tests the settings activity: its headers, preference lists, dialogs and the system intents it
 * starts. The static helpers form a small driver that CustomizeTest also uses. start launches the
 * settings, headers lists the header titles in adapter order, open clicks a header by title, and
 * click presses a preference row by key. choose and confirm answer the latest dialog, and idle
 * drains the main looper after each step. setUp resets the app's statics and turns the telephony
 * feature on, and telephony lets a test switch that feature off partway through. RingerShadow and
 * AudioMediaProvider supply device behaviour that single tests turn on.
 */
package com.velnenor.simplehome.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.RoleHolderShadow;
import com.velnenor.simplehome.NewLayoutApplication;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;
import com.velnenor.simplehome.setting.ui.SimpleSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** J11: the settings, started by intent, through their headers, lists and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Robolectric's AudioManager lacks the ringer mode "internal" calls: a device keeps one. */
    @Implements(AudioManager.class)
    public static class RingerShadow extends ShadowAudioManager {
        @Implementation
        protected int getRingerModeInternal() {
            return getRingerMode();
        }

        @Implementation
        protected void setRingerModeInternal(int mode) {
            setRingerMode(mode);
        }
    }

    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Device.resetAppStatics();
        mContext = Device.context();
        mResolver = mContext.getContentResolver();
        // Telephony is on by default; tests that need it off call telephony(false).
        telephony(true);
    }

    /**
     * Sets the feature and then resets the app's statics; the headers test calls it partway
     * through to start a fresh settings screen without telephony.
     */
    private void telephony(boolean has) {
        shadowOf(mContext.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, has);
        Device.resetAppStatics();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SimpleSettingsActivity start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Device.context(), SimpleSettingsActivity.class.getName());
        // setup runs the activity through create, start, resume and visible, so its headers are
        // listed on return.
        return Robolectric.buildActivity(SimpleSettingsActivity.class, intent).setup().get();
    }

    /**
     * Titles come back in adapter order, so a title's index is its list position, which open
     * relies on.
     */
    static List<String> headers(SimpleSettingsActivity a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < a.getListAdapter().getCount(); i++) {
            Header h = (Header) a.getListAdapter().getItem(i);
            titles.add(h.getTitle(a.getResources()).toString());
        }
        return titles;
    }

    /** Clicks the header row with this title; returns the fragment it shows, if any. */
    static PreferenceFragment open(SimpleSettingsActivity a, String title) {
        // The title must match exactly; an unknown title gives index -1.
        shadowOf(a.getListView()).performItemClick(headers(a).indexOf(title));
        idle();
        // Returns the first PreferenceFragment shown, or null for a header that starts another
        // screen, such as System settings.
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) {
                return (PreferenceFragment) f;
            }
        }
        return null;
    }

    /** Clicks the row of the preference with this key. */
    static <T extends Preference> T click(PreferenceFragment f, String key) {
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            // The first row with this key is clicked; T is taken from the caller's variable, so
            // ListPreference font = click(...) needs no cast. No match throws AssertionError.
            if (key.equals(p.getKey())) {
                shadowOf(list).performItemClick(i);
                idle();
                @SuppressWarnings("unchecked")
                T t = (T) p;
                return t;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Picks a row of the last list dialog (its own dismiss waits for a window Robolectric lacks). */
    static void choose(int row) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item click alone does not close the dialog here, so it is dismissed by hand before
        // idling.
        shadowOf(dialog.getListView()).performItemClick(row);
        dialog.dismiss();
        idle();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        idle();
    }

    @Test
    public void settingsTileOpensTheHeadersAndSystemSettings() {
        Device.installPhoneApps();
        SimpleHomeActivity h = Device.startHome().get();
        ((ViewGroup) h.findViewById(R.id.home_root_12)).getChildAt(11).performClick();
        Intent tile = shadowOf(h).getNextStartedActivity();
        assertEquals(SimpleSettingsActivity.class.getName(), tile.getComponent().getClassName());

        SimpleSettingsActivity a = Robolectric.buildActivity(SimpleSettingsActivity.class, tile)
                .setup().get();
        // With telephony on and the default layout, there are exactly these six headers in this
        // order.
        assertEquals(Arrays.asList("Display", "Home screen", "Sound", "My profile",
                "System settings", "Stop using Simple Home"), headers(a));
        open(a, "System settings");
        Intent system = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, system.getAction());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with no others added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, system.getFlags());
    }

    @Test
    @Config(application = NewLayoutApplication.class)
    public void newLayoutHeadersFollowTelephonyAndSimCount() {
        TelephonyManager tm = mContext.getSystemService(TelephonyManager.class);
        // Two SIM slots show "Phone numbers" with one row per slot instead of "My number".
        shadowOf(tm).setPhoneCount(2);
        SimpleSettingsActivity dual = start();
        assertTrue(headers(dual).contains("Phone numbers"));
        assertFalse(headers(dual).contains("My number"));
        PreferenceFragment numbers = open(dual, "Phone numbers");
        assertEquals("SIM 1 number", numbers.findPreference("slot1").getTitle().toString());
        assertEquals("SIM 2 number", numbers.findPreference("slot2").getTitle().toString());

        shadowOf(tm).setPhoneCount(1);
        // The statics are reset again, so the next screen reads the new phone count.
        Device.resetAppStatics();
        // Without the phone permissions, the number for "My number" is asked for, not read.
        shadowOf(mContext.getSystemService(SubscriptionManager.class))
                .setReadPhoneStatePermission(false);
        SimpleSettingsActivity asking = start();
        // Starting the screen requests READ_PHONE_NUMBERS as the first permission.
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS,
                shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        List<String> single = headers(asking);
        assertTrue(single.contains("My number"));
        assertFalse(single.contains("Phone numbers"));

        telephony(false);
        List<String> none = headers(start());
        assertFalse(none.contains("My number") || none.contains("Phone numbers"));
        // Without telephony neither number header appears, leaving six.
        assertEquals(6, none.size());
    }

    @Test
    public void displayWritesTimeoutFontBrightnessAndRotation() {
        ComponentName admin = new ComponentName(mContext, "Admin");
        DevicePolicyManager dpm = mContext.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        // An admin limit of 60000 ms is set; the test expects three timeout entries, with the
        // third writing exactly that limit.
        dpm.setMaximumTimeToLock(admin, 60000);
        Settings.System.putInt(mResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putFloat(mResolver, Settings.System.FONT_SCALE, 1.2f);
        PreferenceFragment display = open(start(), "Display");

        ListPreference timeout = (ListPreference) display.findPreference("screen_timeout");
        assertEquals(3, timeout.getEntryValues().length);
        click(display, "screen_timeout");
        choose(2);
        // The chosen entry is written to SCREEN_OFF_TIMEOUT.
        assertEquals(60000, Settings.System.getInt(mResolver, Settings.System.SCREEN_OFF_TIMEOUT,
                0));

        ListPreference font = click(display, "font_size");
        // A stored scale of 1.2 is expected to show as the value "1.15", and row 3 to write 1.3.
        assertEquals("1.15", font.getValue());
        choose(3);
        assertEquals(1.3f, Settings.System.getFloat(mResolver, Settings.System.FONT_SCALE, 0f),
                0f);

        SwitchPreference auto = click(display, "adaptive_brightness");
        // The mode was stored as 1, so the switch starts on and the click turns it off and writes
        // 0.
        assertFalse(auto.isChecked());
        assertEquals(0, Settings.System.getInt(mResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        SwitchPreference rotation = click(display, "accelerometer");
        // Clicking rotation writes 1; a later write of 0 from outside unchecks the switch once
        // idle runs, so the screen follows the setting.
        assertEquals(1, Settings.System.getInt(mResolver,
                Settings.System.ACCELEROMETER_ROTATION, -1));
        Settings.System.putInt(mResolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        idle();
        assertFalse(rotation.isChecked());
    }

    @Test
    public void fontSizeWithoutWriteSettingsOpensTheGrantPage() {
        // With WRITE_SETTINGS denied, clicking font size opens the grant page for this package and
        // shows a toast instead of the list dialog, so the dialog count stays the same.
        shadowOf(mContext.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), mContext.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        SimpleSettingsActivity a = start();
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(open(a, "Display"), "font_size");

        Intent grant = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        assertEquals(Uri.parse("package:" + mContext.getPackageName()), grant.getData());
        assertEquals(mContext.getString(R.string.simple_home_somc_missing_required_permission_txt),
                ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    @Config(shadows = RingerShadow.class)
    public void silentModeSetsTheRingerMode() {
        AudioManager am = mContext.getSystemService(AudioManager.class);
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        PreferenceFragment sound = open(start(), "Sound");
        ListPreference silent = (ListPreference) sound.findPreference("silent_mode");
        // A vibrating ringer shows as the value "vibrate".
        assertEquals("vibrate", silent.getValue());

        click(sound, "silent_mode");
        choose(2);
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        // Row 2 sets silent mode and also writes 2 to the global "zen_mode".
        assertEquals(2, Settings.Global.getInt(mResolver, "zen_mode", 0));
        click(sound, "silent_mode");
        // Row 0 turns the ringer back to normal.
        choose(0);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());

        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // A ringer change made outside and announced by broadcast updates the list value.
        mContext.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
        assertEquals("vibrate", silent.getValue());
    }

    /** The device's media store, as far as the ringtone picker's tones go: its rows are audio. */
    public static class AudioMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void ringtoneRowShowsAndSetsThePhoneRingtone() {
        // The provider is registered under the media authority, so the tone URIs below resolve to
        // audio.
        Robolectric.setupContentProvider(AudioMediaProvider.class, MediaStore.AUTHORITY);
        Uri current = Uri.parse("content://media/internal/audio/media/1");
        Uri picked = Uri.parse("content://media/internal/audio/media/2");
        Settings.System.putString(mResolver, Settings.System.RINGTONE, current.toString());
        SimpleSettingsActivity a = start();
        click(open(a, "Sound"), "ringtone");

        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker opens with the current ringtone preselected.
        assertEquals(current, picker.getParcelableExtra(
                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.class));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        // The picked URI is written back to the RINGTONE system setting as a string.
        assertEquals(picked.toString(),
                Settings.System.getString(mResolver, Settings.System.RINGTONE));
    }

    @Test
    @Config(shadows = RoleHolderShadow.class)
    public void uninstallMakesTheOtherHomePreferredOrAsksWhichOne() {
        // With one other home installed, confirming starts it at once with the home category and
        // makes it the only home role holder.
        Device.installApp(new ComponentName("com.velnenor.home", "com.velnenor.home.HomeActivity"),
                "Xperia Home");
        SimpleSettingsActivity a = start();
        open(a, "Stop using Simple Home");
        confirm();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals("com.velnenor.home/.HomeActivity", home.getComponent().flattenToShortString());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Collections.singletonList("com.velnenor.home"), homeHolders());

        for (String pkg : new String[] {"com.sonyericsson.docomo.settings",
                "com.nttdocomo.android.homezozo"}) {
            // Two more packages, each with a Main activity, are installed; confirming then asks
            // which home to use.
            Device.installApp(new ComponentName(pkg, pkg + ".Main"), "docomo");
        }
        SimpleSettingsActivity b = start();
        open(b, "Stop using Simple Home");
        confirm();
        AlertDialog which = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser lists two entries; picking row 0 starts that package and adds it to the home
        // role holders.
        assertEquals(2, which.getListView().getAdapter().getCount());
        shadowOf(which.getListView()).performItemClick(0);
        idle();
        assertEquals("com.nttdocomo.android.homezozo",
                shadowOf(b).getNextStartedActivity().getPackage());
        assertTrue(homeHolders().contains("com.nttdocomo.android.homezozo"));
    }

    private List<String> homeHolders() {
        // Read from RoleManager, which the uninstall test shadows with RoleHolderShadow.
        return mContext.getSystemService(RoleManager.class).getRoleHolders(RoleManager.ROLE_HOME);
    }
}
