/*
 * Settings screen that mirrors the device ringer mode and the system sound switches, and writes
 * the user's changes back to the system. onCreate picks one of two preference layouts by telephony
 * support, so the ringtone and vibrate-when-ringing entries exist only on phones, and updateState
 * checks telephony again before touching them. While the fragment is resumed, a receiver for
 * ringer-mode changes calls updateState, which reloads the silent-mode list and the switches from
 * AudioManager and Settings.System. The silent-mode list is applied in onPreferenceChange, and the
 * three switches in onPreferenceClick, which writes system settings directly because the switches
 * are not persisted.
 */
package com.velnenor.simplehome.setting.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.ReflectionUtil;
import com.velnenor.simplehome.SimpleHomeUtil;

public class SoundSettings extends PreferenceFragment implements OnPreferenceChangeListener, OnPreferenceClickListener {

    /** Silent mode off */
    private static final String SILENT_MODE_OFF = "off";
    /** Silent mode vibrate */
    private static final String SILENT_MODE_VIBRATE = "vibrate";
    /** Silent mode mute */
    private static final String SILENT_MODE_MUTE = "mute";
    /**
     * Global setting key and value that setPhoneSilentSettingValue writes together when mute is
     * chosen.
     */
    private static final String ZEN_MODE = "zen_mode";
    private static final int ZEN_MODE_NO_INTERRUPTIONS = 2;

    /**
     * These keys must match the keys in the preference XML, because findPreference and
     * onPreferenceClick look preferences up by them.
     */
    private static final String KEY_RINGTONE = "ringtone";
    private static final String KEY_SILENT_MODE = "silent_mode";
    private static final String KEY_VIBRATE = "vibrate_when_ringing";
    private static final String KEY_HAPTIC_FEEDBACK = "haptic_feedback";
    private static final String KEY_SOUND_EFFECTS = "sound_effects";
    /**
     * Raw setting name, written next to VIBRATE_WHEN_RINGING so that both hold the same 0 or 1.
     */
    private static final String RING_VIBRATION_INTENSITY = "ring_vibration_intensity";

    private ListPreference mSilentMode;
    private SwitchPreference mVibrateWhenRinging, mHapticFeedback, mSoundEffects;
    /**
     * mRingtone and mVibrateWhenRinging stay null on devices without telephony, because their
     * preferences are only looked up on that branch.
     */
    private RingtonePreference mRingtone;
    private AudioManager mAudioManager;

    /**
     * Registered only between onResume and onPause; it reloads the screen so the list follows
     * ringer-mode changes made outside this screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
                updateState();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before any preference work, because setting and reading the ringer mode both go
        // through this manager.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        if (SimpleHomeUtil.hasFeatureTelephony(getActivity())) {
            addPreferencesFromResource(R.xml.settings_sound);
            mVibrateWhenRinging = (SwitchPreference) findPreference(KEY_VIBRATE);
            mVibrateWhenRinging.setOnPreferenceClickListener(this);
            // Not persisted, so the switch keeps no state of its own; the real value lives in
            // Settings.System, and updateState reloads it from there.
            mVibrateWhenRinging.setPersistent(false);

            mRingtone = (RingtonePreference) findPreference(KEY_RINGTONE);
            mRingtone.setOnPreferenceChangeListener(this);
        } else {
            addPreferencesFromResource(R.xml.settings_sound_no_phone);
        }

        // These three lookups run on either branch, so both layouts have to define these keys.
        mSilentMode = (ListPreference) findPreference(KEY_SILENT_MODE);
        mSilentMode.setOnPreferenceChangeListener(this);

        mHapticFeedback = (SwitchPreference) findPreference(KEY_HAPTIC_FEEDBACK);
        mHapticFeedback.setOnPreferenceClickListener(this);
        mHapticFeedback.setPersistent(false);

        mSoundEffects = (SwitchPreference) findPreference(KEY_SOUND_EFFECTS);
        mSoundEffects.setOnPreferenceClickListener(this);
        mSoundEffects.setPersistent(false);
    }

    /**
     * Maps a list value to a ringer mode. "mute" also writes the zen-mode setting and selects
     * RINGER_MODE_SILENT, "vibrate" selects RINGER_MODE_VIBRATE, and any other value, including
     * "off", falls back to RINGER_MODE_NORMAL.
     */
    private void setPhoneSilentSettingValue(String value) {
        int ringerMode = AudioManager.RINGER_MODE_NORMAL;
        if (value.equals(SILENT_MODE_MUTE)) {
            Settings.Global.putInt(getActivity().getApplicationContext().getContentResolver(), ZEN_MODE, ZEN_MODE_NO_INTERRUPTIONS);
            ringerMode = AudioManager.RINGER_MODE_SILENT;
        } else if (value.equals(SILENT_MODE_VIBRATE)) {
            ringerMode = AudioManager.RINGER_MODE_VIBRATE;
        }
        ReflectionUtil.setRingerModeInternal(mAudioManager, ringerMode);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the silent-mode list needs extra work here; returning true for the ringtone too
        // lets each preference store its new value.
        if (preference == mSilentMode) {
            setPhoneSilentSettingValue(newValue.toString());
        }
        return true;
    }

    /**
     * The guard covers a broadcast that arrives while the fragment is detached. Haptic feedback
     * and sound effects count as on when their setting is absent (default 1), and
     * vibrate-when-ringing counts as off (default 0).
     */
    private void updateState() {
        if (getActivity() == null) {
            return;
        }
        mSilentMode.setValue(getPhoneSilentModeSettingValue());
        mHapticFeedback.setChecked(0 != Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1));
        mSoundEffects.setChecked(0 != Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 1));

        if (SimpleHomeUtil.hasFeatureTelephony(getActivity())) {
            mVibrateWhenRinging.setChecked(0 != Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.VIBRATE_WHEN_RINGING, 0));
        }
    }

    /**
     * Inverse of setPhoneSilentSettingValue: for example, RINGER_MODE_VIBRATE yields "vibrate",
     * which selects that list entry, and any mode not listed maps to "off".
     */
    private String getPhoneSilentModeSettingValue() {
        String value = SILENT_MODE_OFF;

        switch (ReflectionUtil.getRingerModeInternal(mAudioManager)) {
        case AudioManager.RINGER_MODE_SILENT:
            value = SILENT_MODE_MUTE;
            break;
        case AudioManager.RINGER_MODE_VIBRATE:
            value = SILENT_MODE_VIBRATE;
            break;
        case AudioManager.RINGER_MODE_NORMAL:
        default:
            value = SILENT_MODE_OFF;
        }
        return value;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes first, so the screen is correct even if the ringer changed while the fragment
        // was paused and the receiver was not registered.
        updateState();
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so at most one registration is active at a
        // time.
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * A SwitchPreference has already toggled by the time this listener runs, so isChecked() here
     * is the new state. Returning false for other keys leaves the click to default handling.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (KEY_HAPTIC_FEEDBACK.equals(key)) {
            Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    mHapticFeedback.isChecked() ? 1 : 0);
        } else if (KEY_SOUND_EFFECTS.equals(key)) {
            // Load or unload sound effects off the UI thread
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Reads the switch when the background task runs, not when it was scheduled.
                    if (mSoundEffects.isChecked()) {
                        mAudioManager.loadSoundEffects();
                    } else {
                        mAudioManager.unloadSoundEffects();
                    }
                }
            });
            // Written right after scheduling, without waiting for the load or unload to finish.
            Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.System.SOUND_EFFECTS_ENABLED,
                    mSoundEffects.isChecked() ? 1 : 0);
        } else if (KEY_VIBRATE.equals(key)) {
            Settings.System.putInt(getActivity().getContentResolver(),
                    Settings.System.VIBRATE_WHEN_RINGING,
                    mVibrateWhenRinging.isChecked() ? 1 : 0);
            // Always update the ring vibration intensity to current state.
            Settings.System.putInt(getActivity().getContentResolver(),
                    RING_VIBRATION_INTENSITY,
                    mVibrateWhenRinging.isChecked() ? 1 : 0);
        } else {
            return false;
        }
        return true;
    }
}
