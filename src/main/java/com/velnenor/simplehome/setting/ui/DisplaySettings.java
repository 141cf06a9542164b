/*
 * Builds a screen of display options and keeps each one in step with Settings.System through the
 * activity's ContentResolver. onCreate inflates the screen, sets this fragment as click and change
 * listener, and removes items whose target is unavailable. onResume copies the current timeout,
 * font scale, brightness mode and rotation flag into the widgets; onStop unregisters the observers
 * started in onStart and onResume. Clicks either launch another activity by intent action or write
 * a system value directly, while changes write the timeout, font scale or brightness mode. A
 * RotationObserver refreshes the rotation switch whenever the system rotation setting changes.
 */
package com.velnenor.simplehome.setting.ui;

import android.app.ActivityOptions;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeApplication;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.permission.PermissionUtil;

import java.util.ArrayList;

/**
 * Display settings UI. In this class wallpaper and theme
 * settings are started from external applications.
 */
public class DisplaySettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private static final String TAG = "SimpleHome";

    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;

    private static final String KEY_THEMES = "themes";

    private static final String KEY_WALLPAPER = "wallpaper";

    private static final String KEY_LOCKSCREEN = "lockscreen";

    private static final String KEY_BRIGHTNESS = "brightness";

    private static final String KEY_ADAPTIVE_BRIGHTNESS = "adaptive_brightness";

    private static final String KEY_ACCELEROMETER = "accelerometer";

    private static final String KEY_SCREEN_TIMEOUT = "screen_timeout";

    private static final String KEY_FONT_SIZE = "font_size";

    private static final String ACTION_WALLPAPER_SETTINGS = "android.intent.action.SET_WALLPAPER";

    private static final String ACTION_SHOW_BRIGHTNESS_DIALOG =
            "com.android.intent.action.SHOW_BRIGHTNESS_DIALOG";

    private static final String ACTION_THEMES_SETTINGS =
            "com.sonyericsson.theme.intent.action.SET_RUNTIME_THEME";

    private static final String ACTION_SET_NEW_PASSWORD = "android.app.action.SET_NEW_PASSWORD";

    //Theme picker package
    private static final String PACKAGE_THEME_PICKER = "com.velnenor.runtimeskinning.picker";

    public static final String EXTRA_PAGE_TRANSITION_TYPE = "page_transition_type";

    /**
     * Read in onResume when SCREEN_OFF_TIMEOUT has no stored value; the value is in milliseconds,
     * so 30000 is 30 seconds.
     */
    private static final int FALLBACK_SCREEN_TIMEOUT_VALUE = 30000;

    /**
     * Request code used when starting both the new-password activity and the brightness dialog.
     */
    public static final int REQUEST_SCREENLOCK = 0;

    /**
     * Created only on SDK P or higher on non-OLED devices and null otherwise, which is why every
     * use checks for null first.
     */
    private BrightnessLevelController mBrightnessLevelController;

    /**
     * Created in onCreate, registered in onResume and unregistered in onStop.
     */
    private RotationObserver mRotationObserver;

    /**
     * Set in onCreate; every Settings.System read and write here, and both observers, go through
     * it, so none of them may run before onCreate.
     */
    private ContentResolver mContentResolver;

    private ListPreference mScreenTimeoutPreference;

    private SwitchPreference mAdaptiveBrightness;

    private SwitchPreference mAccelerometer;

    private WarnedListPreference mFontSizePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer must exist before onResume calls startObserver.
        mRotationObserver = new RotationObserver(new Handler());
        addPreferencesFromResource(R.xml.settings_display);

        mScreenTimeoutPreference = (ListPreference)
                findPreference(KEY_SCREEN_TIMEOUT);
        mScreenTimeoutPreference.setOnPreferenceChangeListener(this);

        mFontSizePref = (WarnedListPreference) findPreference(KEY_FONT_SIZE);
        mFontSizePref.setOnPreferenceChangeListener(this);
        // Font size needs both listeners: the click checks write-settings permission before the
        // list is used, and the change writes the chosen scale.
        mFontSizePref.setOnPreferenceClickListener(this);

        final PreferenceScreen wallpaperPrefs = (PreferenceScreen) findPreference(KEY_WALLPAPER);

        // Once the wallpaper item is removed no listener is set, so the wallpaper branch of
        // onPreferenceClick is never reached on these devices.
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            // Hide wallpaper settings item on new layout devices.
            getPreferenceScreen().removePreference(wallpaperPrefs);
        } else {
            wallpaperPrefs.setOnPreferenceClickListener(this);
        }

        final PreferenceScreen brightPrefs = (PreferenceScreen) findPreference(KEY_BRIGHTNESS);
        brightPrefs.setOnPreferenceClickListener(this);

        mAdaptiveBrightness = (SwitchPreference) findPreference(KEY_ADAPTIVE_BRIGHTNESS);
        mAdaptiveBrightness.setOnPreferenceChangeListener(this);
        // Not persisted to the app's own preferences: the checked state is read from
        // Settings.System in updateAdaptiveBrightness and changes are written back there.
        mAdaptiveBrightness.setPersistent(false);

        mAccelerometer = (SwitchPreference) findPreference(KEY_ACCELEROMETER);
        // A click listener is used here instead of a change listener; the framework toggles the
        // switch before calling it, so onPreferenceClick sees the new state.
        mAccelerometer.setOnPreferenceClickListener(this);
        mAccelerometer.setPersistent(false);

        final PreferenceScreen lockscreenPrefs = (PreferenceScreen) findPreference(KEY_LOCKSCREEN);
        lockscreenPrefs.setOnPreferenceClickListener(this);

        final PreferenceScreen themePrefs = (PreferenceScreen) findPreference(KEY_THEMES);
        // The themes item stays only when the picker package is installed.
        if (SimpleHomeUtil.isExistPackage(PACKAGE_THEME_PICKER, getContext())) {
            themePrefs.setOnPreferenceClickListener(this);
        } else {
            // if theme application not exist, simply remove pref item from pref screen
            getPreferenceScreen().removePreference(themePrefs);
        }
        mContentResolver = getActivity().getContentResolver();
        // Below SDK P the brightness item gets neither a summary nor a controller, and
        // mBrightnessLevelController stays null.
        if (SimpleHomeUtil.isSDKPOrHigher()) {
            if (SimpleHomeUtil.isOLEDDevice()) {
                brightPrefs.setSummary(R.string.simple_home_brightness_level_summary);
            } else {
                mBrightnessLevelController = new BrightnessLevelController(brightPrefs,
                        getContext());
            }
        }
    }

    /**
     * Trims the timeout list to values no larger than the allowed maximum and disables the list
     * when none remain.
     */
    private void disableUnusableTimeouts(ListPreference screenTimeoutPreference) {
        final DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        // Passing null asks for the limit across all device admins; 0 means no admin sets one.
        long maxTimeout = dpm != null ? dpm.getMaximumTimeToLock(null) : 0;

        if (SimpleHomeUtil.isOLEDDevice()) {
            final long _maxTimeout = getContext().getResources()
                    .getInteger(R.integer.max_screen_timeout);

            // The OLED cap wins when there is no policy limit or when the cap is smaller; for
            // example policy 600000 and cap 120000 gives 120000, and policy 0 with cap 120000 also
            // gives 120000.
            if (maxTimeout == 0 || _maxTimeout < maxTimeout) {
                maxTimeout
                        = _maxTimeout;
            }
        }

        // A maximum of 0 leaves the list as it is.
        if (maxTimeout == 0) {
            return; // policy not enforced
        }

        final CharSequence[] entries = screenTimeoutPreference.getEntries();
        final CharSequence[] values = screenTimeoutPreference.getEntryValues();
        ArrayList<CharSequence> revisedEntries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> revisedValues = new ArrayList<CharSequence>();
        for (int i = 0; i < values.length; i++) {
            // Every entry value must be a numeric string, or parsing throws NumberFormatException.
            long timeout = Long.parseLong(values[i].toString());
            if (timeout <= maxTimeout) {
                revisedEntries.add(entries[i]);
                revisedValues.add(values[i]);
            }
        }
        int revisedEntriesSize = revisedEntries.size();
        int revisedValuesSize = revisedValues.size();
        // The arrays are only replaced when at least one entry was filtered out; if every entry
        // exceeds the maximum, the old arrays stay and the list is disabled below.
        if (revisedEntriesSize != entries.length || revisedValuesSize != values.length) {
            if (revisedEntriesSize > 0) {
                screenTimeoutPreference.setEntries(
                        revisedEntries.toArray(new CharSequence[revisedEntriesSize]));
            }
            if (revisedValuesSize > 0) {
                screenTimeoutPreference.setEntryValues(
                        revisedValues.toArray(new CharSequence[revisedValuesSize]));
            }

            // keep the current timeout if it is still within maxTimeout
            int timeout = Integer.parseInt(screenTimeoutPreference.getValue());
            // A current value above the maximum is not written back, so it stays stored even
            // though no remaining entry matches it.
            if (timeout <= maxTimeout) {
                screenTimeoutPreference.setValue(String.valueOf(timeout));
            }
        }
        // Disabled exactly when no entry fits under the maximum.
        screenTimeoutPreference.setEnabled(revisedEntriesSize > 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mBrightnessLevelController != null) {
            // Balanced by unRegisterObserver in onStop.
            mBrightnessLevelController.registerObserver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update the ListPreference with its controlled value.
        long currentTimeout = Settings.System.getLong(mContentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT, FALLBACK_SCREEN_TIMEOUT_VALUE);
        // The live system value is copied in before filtering, so the comparison in
        // disableUnusableTimeouts uses the current setting rather than a stored copy.
        mScreenTimeoutPreference.setValue(String.valueOf(currentTimeout));
        disableUnusableTimeouts(mScreenTimeoutPreference);

        // Registering before updateState means a rotation change after the read still reaches the
        // switch; updateState picks up anything changed while the screen was hidden.
        mRotationObserver.startObserver();
        updateState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mBrightnessLevelController != null) {
            mBrightnessLevelController.unRegisterObserver();
        }
        // Balances startObserver from onResume.
        mRotationObserver.stopObserver();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mBrightnessLevelController != null) {
            // Dropped only after onStop has removed its observer.
            mBrightnessLevelController = null;
        }
        super.onDestroy();
    }

    /**
     * Copies the font scale, brightness mode and rotation flag from the system into their widgets;
     * called from onResume.
     */
    private void updateState() {
        updateFontSizePreference();
        updateAdaptiveBrightness();
        updateAccelerometer();
    }

    private void updateAdaptiveBrightness() {
        int mode = Settings.System.getInt(mContentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Any stored mode other than manual counts as on; a missing setting defaults to manual, so
        // the switch is then off.
        mAdaptiveBrightness.setChecked(
                (mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
    }

    private void updateAccelerometer() {
        // The rotation observer can call this at any time, so it returns when the fragment has no
        // activity.
        if (getActivity() == null) {
            return;
        }

        int accelerometer = Settings.System.getInt(mContentResolver,
                Settings.System.ACCELEROMETER_ROTATION, 0);

        // Only the exact value 1 counts as enabled; a missing setting reads as 0.
        boolean isAccelerometerEnabled = (accelerometer == 1);
        if (isAccelerometerEnabled) {
            mAccelerometer.setChecked(true);
        } else {
            mAccelerometer.setChecked(false);
        }
    }

    private void updateFontSizePreference() {
        if (mFontSizePref == null) {
            return;
        }
        float fontScale = Settings.System.getFloat(mContentResolver,
                Settings.System.FONT_SCALE, 1.0f);
        // A scale that matches no entry still selects the nearest one.
        int value = floatToIndex(fontScale);
        mFontSizePref.setValueIndex(value);
    }

    /**
     * Walks adjacent entry values and returns the first index whose midpoint with the next value
     * lies above val, so the nearest entry wins if the array is in ascending order. For example,
     * with values 0.85, 1.0 and 1.15 and val 1.1, the first midpoint 0.925 and the second 1.075
     * are both not above 1.1, so the loop ends and index 2 is returned. Values beyond the last
     * midpoint give the last index.
     */
    private int floatToIndex(float val) {
        String[] indices = getResources().getStringArray(R.array.entryvalues_font_size);
        float lastVal = Float.parseFloat(indices[0]);
        for (int i = 1; i < indices.length; i++) {
            float thisVal = Float.parseFloat(indices[i]);
            if (val < (lastVal + (thisVal - lastVal) * .5f)) {
                return i - 1;
            }
            lastVal = thisVal;
        }
        return indices.length - 1;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true for wallpaper, lock screen and themes; every other key, and any
        // ActivityNotFoundException, reaches the final return false.
        String key = preference.getKey();
        try {
            if (KEY_WALLPAPER.equals(key)) {
                startActivity(new Intent(ACTION_WALLPAPER_SETTINGS));
                return true;
            } else if (KEY_LOCKSCREEN.equals(key)) {
                startActivityForResult(new Intent(ACTION_SET_NEW_PASSWORD), REQUEST_SCREENLOCK);
                return true;
            } else if (KEY_THEMES.equals(key)) {
                startActivity(new Intent(ACTION_THEMES_SETTINGS));
                return true;
            } else if (KEY_ACCELEROMETER.equals(key)) {
                // The switch has already toggled when this runs, so isChecked is the new state,
                // written as 1 or 0.
                Settings.System.putInt(mContentResolver,
                        Settings.System.ACCELEROMETER_ROTATION, mAccelerometer.isChecked() ? 1 : 0);
            } else if (KEY_BRIGHTNESS.equals(key)) {
                Intent intent = new Intent(ACTION_SHOW_BRIGHTNESS_DIALOG);
                intent.putExtra(EXTRA_PAGE_TRANSITION_TYPE, -1);
                // A fade in and fade out animation is passed as the start options.
                ActivityOptions opts = ActivityOptions.makeCustomAnimation(getContext(),
                        android.R.anim.fade_in, android.R.anim.fade_out);
                Bundle options = opts.toBundle();
                startActivityForResult(intent, REQUEST_SCREENLOCK, options);
            } else if (KEY_FONT_SIZE.equals(key)) {
                // Writing the font scale needs write-settings permission; without it the list is
                // not opened, and the user is sent to the system page for granting it to this
                // package and shown a toast.
                if (PermissionUtil.checkSystemWriteSettingPermission(
                        getActivity().getApplicationContext())) {
                    mFontSizePref.click();
                } else {
                    startActivity(PermissionUtil.createSettingAppViewIntent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            getActivity().getPackageName()));
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.simple_home_somc_missing_required_permission_txt,
                            Toast.LENGTH_LONG).show();
                }
            }
        } catch (ActivityNotFoundException activityNotFound) {
            // A missing target activity is logged and the click counts as unhandled.
            Log.w(TAG, "ActivityNotFoundException occur when start other activity.",
                    activityNotFound);
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returns true on every normal path, so the preference keeps the new value even when the
        // timeout failed to parse and was not written.
        if (DEBUG) {
            Log.d(TAG, "onPreferenceChange newValue : " + newValue);
        }
        final String key = preference.getKey();
        if (KEY_SCREEN_TIMEOUT.equals(key)) {
            try {
                int value = Integer.parseInt((String) newValue);
                Settings.System.putInt(mContentResolver, Settings.System.SCREEN_OFF_TIMEOUT, value);
            } catch (NumberFormatException e) {
                Log.e(TAG, "could not persist screen timeout setting", e);
            }
        } else if (KEY_FONT_SIZE.equals(key)) {
            writeFontSizePreference(newValue);
        } else if (KEY_ADAPTIVE_BRIGHTNESS.equals(key)) {
            // Switch values arrive as Boolean: on maps to automatic and off to manual.
            int val = (((Boolean) newValue).booleanValue()
                    ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                    : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(mContentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE, val);
            // Reads the mode back so the switch shows what the system stored.
            updateAdaptiveBrightness();
        }
        return true;
    }

    /**
     * Parses the chosen entry value as a float and stores it as the system font scale; the value
     * must be a numeric string.
     */
    private void writeFontSizePreference(Object objValue) {
        final String[] indices = getResources().getStringArray(R.array.entryvalues_font_size);
        Settings.System.putFloat(mContentResolver,
                Settings.System.FONT_SCALE, Float.parseFloat(objValue.toString()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Holds the brightness preference and the URIs for the brightness level and the
     * auto-brightness adjustment, and registers one observer, running on the main looper, for both
     * URIs.
     */
    private class BrightnessLevelController {

        private static final String SCREEN_AUTO_BRIGHTNESS_ADJ =
                "screen_auto_brightness_adj";

        private Uri BRIGHTNESS_URI;

        private Uri BRIGHTNESS_ADJ_URI;

        private Preference mPreference;

        private ContentObserver mBrightnessObserver = new ContentObserver(
                new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
            }
        };

        private BrightnessLevelController(Preference prefrence, Context context) {
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            BRIGHTNESS_URI = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            BRIGHTNESS_ADJ_URI = Settings.System.getUriFor(SCREEN_AUTO_BRIGHTNESS_ADJ);
            mPreference = prefrence;
        }

        private void registerObserver() {
            mContentResolver.registerContentObserver(BRIGHTNESS_URI,
                    false, mBrightnessObserver);
            mContentResolver.registerContentObserver(BRIGHTNESS_ADJ_URI,
                    false, mBrightnessObserver);
        }

        private void unRegisterObserver() {
            // One call detaches the observer from both URIs, because the same instance was
            // registered for each.
            mContentResolver.unregisterContentObserver(mBrightnessObserver);
        }

        /**
         * Returns where value lies between min and max, clamped to 0..1.
         */
        private double getPercentage(double value, int min, int max) {
            if (value > max) {
                return 1.0;
            }
            if (value < min) {
                return 0.0;
            }
            // For example, with min 10 and max 255, a value of 132.5 gives 122.5 / 245 = 0.5.
            return (value - min) / (max - min);
        }
    }

    /**
     * Updates the rotation switch whenever ACCELEROMETER_ROTATION changes; callbacks arrive on the
     * handler given to the constructor.
     */
    private class RotationObserver extends ContentObserver {

        public RotationObserver(Handler hander) {
            super(hander);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateAccelerometer();
        }

        public void startObserver() {
            // notifyForDescendants is false, so only the exact rotation URI triggers onChange.
            mContentResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false, this);
        }

        public void stopObserver() {
            mContentResolver.unregisterContentObserver(this);
        }

    }
}
