/*
 * When no default Home is set, calls Setup.setPreferred with "somc_preboot". Afterwards it
 * disables its own component, so this receiver is not delivered later broadcasts.
 */
package com.velnenor.simplehome.home.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.setting.Setup;

/**
 * Sets Somc Home as the preferred launcher if no default Home is set, then disables this receiver.
 */
public class PreferXperiaHomeReceiver extends BroadcastReceiver {

	private static final String TAG = "SimpleHome/" + PreferXperiaHomeReceiver.class.getSimpleName();
	/**
	 * Assigned on each onReceive call and used only within that call.
	 */
	private PackageManager mPm;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive:" + intent.getAction());

        if (!SimpleHomeUtil.isSetDefaultHome(context)) {
            Setup setup = new Setup(context);
            setup.setPreferred("somc_preboot");

            Log.i(TAG, "no default Home, set Somc Home as default");
        }

		ComponentName component = new ComponentName(context, PreferXperiaHomeReceiver.class);
		mPm = context.getPackageManager();
		// The receiver is disabled only from the default enabled state; a component explicitly set
		// to enabled, or already disabled, is left as it is. DONT_KILL_APP keeps the running
		// process alive during the change.
		if (mPm.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			mPm.setComponentEnabledSetting(
					component,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP
					);
			Log.i(TAG, "disable PreferXperiaHomeReceiver");
		}
	}

}
