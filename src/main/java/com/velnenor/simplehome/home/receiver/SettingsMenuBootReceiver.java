/*
 * Sets the SetupActivityFromSettings component on each broadcast it receives. It is enabled when
 * SimpleHomeUtil.isNeedHugeLargestFontAndDisplay returns true and disabled otherwise, so the
 * component's state follows that check every time.
 */
package com.velnenor.simplehome.home.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velnenor.simplehome.SimpleHomeUtil;

/**
 * A broadcast receiver that sets SetupActivityFromSettings enabled or disabled.
 * enable : huge largest font and display size is needed
 * disable : otherwise
 */
public class SettingsMenuBootReceiver extends BroadcastReceiver {

    private static final String TAG = "SimpleHome/"
            + SettingsMenuBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "action " + intent.getAction());

        if (SimpleHomeUtil.isNeedHugeLargestFontAndDisplay()) {
            setSettingsMeeEnabledSetting(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            Log.i(TAG, "enable SetupActivityFromSettings");
        } else {
            setSettingsMeeEnabledSetting(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            Log.i(TAG, "disable SetupActivityFromSettings");
        }
    }

    /**
     * The component is named by its full class name within this package. DONT_KILL_APP keeps the
     * process running while the state changes, and PackageManager keeps the new state across
     * restarts.
     */
    private void setSettingsMeeEnabledSetting(Context context, int state) {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context,
                "com.velnenor.simplehome.SetupActivityFromSettings"),
                 state, PackageManager.DONT_KILL_APP);
    }

}
