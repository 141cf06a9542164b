/*
 * Reacts to a change of preferred activity by checking whether the default Home still belongs to
 * this app. When another package has become the default Home, it clears the already-started flag.
 * Half a second later it calls Setup.recoverOriginalSize at most once, guarded by two stored
 * flags, and then stops LauncherChangedService, whose onDestroy unregisters the receiver it
 * registered.
 */
package com.velnenor.simplehome.home.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.Log;

import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.service.LauncherChangedService;
import com.velnenor.simplehome.home.ui.PrefUtil;
import com.velnenor.simplehome.setting.Setup;

/**
 * LauncherChangedReceiver
 */
public class LauncherChangedReceiver extends BroadcastReceiver {
    /** Tag name. */
    private static final String TAG = LauncherChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + intent.getAction());
        ResolveInfo resolveInfo = SimpleHomeUtil.getCurrentDefaultHome(context);
        // If no default Home resolves, or it has no activityInfo, the broadcast changes nothing.
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            Log.i(TAG, "packageName: " + context.getPackageName());
            Log.i(TAG, "activityInfo.packageName: " + resolveInfo.activityInfo.packageName);
            // Only a default Home from another package goes on to the reset; while this app is
            // still the default, the broadcast is ignored.
            if (!resolveInfo.activityInfo.packageName.equals(context.getPackageName())) {
                // Reset setup status when the launcher changed.
                SimpleHomeUtil.setAlreadyStarted(context, false);
                // The no-argument Handler posts to the looper of the thread running onReceive, so
                // the recovery and the service stop run 500 ms later on that thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Log.i(TAG, "recoverOriginalSize");
                        boolean isExecutedLauncherChangedReceiver = PrefUtil.getValue(context,
                                "isExecutedLauncherChangedReceiver",
                                false);
                        boolean isRecoverOriginalFontAndDisplaySize = PrefUtil.getValue(context,
                                "isRecoverOriginalFontAndDisplaySize",
                                false);
                        // Either flag being true skips recovery. Storing
                        // isExecutedLauncherChangedReceiver as true afterwards makes later
                        // broadcasts skip it too, until that stored value is reset.
                        if (!isExecutedLauncherChangedReceiver
                                && !isRecoverOriginalFontAndDisplaySize) {
                            Setup setup = new Setup(context);
                            setup.recoverOriginalSize();
                            PrefUtil.applyValue(context,
                                    "isExecutedLauncherChangedReceiver", true);
                        }
                        // The service is stopped whether or not recovery ran.
                        Intent launcherChangedServiceIntent = new Intent(context,LauncherChangedService.class);
                        context.stopService(launcherChangedServiceIntent);
                        Log.d(TAG, "stop LauncherChangedService");
                    }
                },500);
            }
        }
    }
}
