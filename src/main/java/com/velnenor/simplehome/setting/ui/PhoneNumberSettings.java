/*
 * Shows the phone numbers of SIM slots 1 and 2 as the summaries of two preference rows loaded from
 * an XML resource. onCreate looks up the telephony and subscription services and both rows,
 * registers a SIM-state receiver on the host activity and fills the rows once. The receiver and
 * onResume then run the same refresh again. Each number comes from the shared utility, which is
 * also given the activity and SimpleSettingsActivity's permission request code. The receiver stays
 * registered from onCreate until onDestroy unregisters it from the same activity.
 */
package com.velnenor.simplehome.setting.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.setting.preferences.SettingPreferences;

public class PhoneNumberSettings extends PreferenceFragment {

    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;
    private static final String TAG = "SimpleHome";

    private PhoneNumberReceiver mPhoneNumberReceiver;
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    private TelephonyManager mTelephonyManager;
    private SubscriptionManager mSubscriptionManager;

    private static final String KEY_SLOT1 = "slot1";
    private static final String KEY_SLOT2 = "slot2";

    PreferenceScreen slot1Preference;
    PreferenceScreen slot2Preference;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.phone_number_display);
        mTelephonyManager = getContext().getSystemService(TelephonyManager.class);
        mSubscriptionManager = getContext().getSystemService(SubscriptionManager.class);
        slot1Preference = (PreferenceScreen) findPreference(KEY_SLOT1);
        slot2Preference = (PreferenceScreen) findPreference(KEY_SLOT2);
        // Both rows are looked up before the receiver is registered, so a SIM broadcast handled by
        // onReceive never finds the preference fields still null.
        registerSimStateChangedReceiver();
        updatePhoneNumber();
    }

    private CharSequence getPreferenceTitle(int slot) {
        // Slot is zero-based and the title is one-based: slot 0 formats the string with 1, slot 1
        // with 2.
        return getContext().getString(R.string.status_number_sim_slot, (slot + 1));
    }

    public void updatePhoneNumber() {
        String number1 = getPhoneNumber(getContext(), 0 /* slot 1 */);
        slot1Preference.setSingleLineTitle(true);
        slot1Preference.setTitle(getPreferenceTitle(0));
        // An empty number leaves the row's existing summary in place (from the XML or an earlier
        // refresh); it is never cleared here.
        if(!number1.isEmpty()) {
            slot1Preference.setSummary(number1);
        }
        String number2 = getPhoneNumber(getContext(), 1 /* slot 2 */);
        slot2Preference.setSingleLineTitle(true);
        slot2Preference.setTitle(getPreferenceTitle(1));
        if(!number2.isEmpty()) {
            slot2Preference.setSummary(number2);
        }
    }

    public String getPhoneNumber(Context context, int slot) {
        // Both services and the activity are passed along with REQUEST_PERMISSIONS_CODE, the code
        // that SimpleSettingsActivity.onRequestPermissionsResult handles.
        return SimpleHomeUtil.getPhoneNumber(context, slot, getActivity(), SimpleSettingsActivity.REQUEST_PERMISSIONS_CODE, mSubscriptionManager, mTelephonyManager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only refreshes once the permission handler has stored true under HAS_PERMISSIONS;
        // onCreate refreshes regardless of that flag.
        if (SettingPreferences.getInstance(getContext()).getBoolean(SimpleSettingsActivity.HAS_PERMISSIONS, false)) {
            updatePhoneNumber();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterSimStateChangedReceiver();
    }

    public class PhoneNumberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) Log.d(TAG, "PhoneNumberReceiver Action: " + intent.getAction());
            // The filter registers only this action, but the action is still checked before
            // refreshing.
            if (intent.getAction().equals(ACTION_SIM_STATE_CHANGED)) {
                updatePhoneNumber();
            }
        }
    }

    private void registerSimStateChangedReceiver() {
        mPhoneNumberReceiver = new PhoneNumberReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SIM_STATE_CHANGED);
        getActivity().registerReceiver(mPhoneNumberReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    private void unRegisterSimStateChangedReceiver() {
        if (mPhoneNumberReceiver != null) {
            // Clearing the field makes a second call a no-op.
            getActivity().unregisterReceiver(mPhoneNumberReceiver);
            mPhoneNumberReceiver = null;
        }
    }
}
