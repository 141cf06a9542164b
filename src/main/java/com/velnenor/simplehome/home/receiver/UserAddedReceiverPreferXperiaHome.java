/*
 * On each broadcast it receives, calls Setup.setPreferred with "somc_preboot", but only when
 * SimpleHomeUtil.isSetDefaultHome reports no default Home. Unlike PreferXperiaHomeReceiver, it
 * never disables itself, so it runs again on every delivery.
 */
package com.velnenor.simplehome.home.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.setting.Setup;

/**
 * Sets Somc Home as default Home if no default Home is set.
 */
public class UserAddedReceiverPreferXperiaHome extends BroadcastReceiver {

    private static final String TAG = "SimpleHome"
            + "/" + UserAddedReceiverPreferXperiaHome.class.getSimpleName();

    /** Debug flag. */
    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "UserAddedReceiverPreferXperiaHome.onReceive" );
        }

        if (!SimpleHomeUtil.isSetDefaultHome(context)) {
            Setup setup = new Setup(context);
            setup.setPreferred("somc_preboot");

            Log.i(TAG, "no default Home, set Somc Home as default");
        }
    }

}
