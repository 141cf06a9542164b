/*
 * Compares the build ID saved in shared preferences with the running build's ID, saves the current
 * ID when it differs or is missing, and records an upgrade flag.
 */
package com.velnenor.simplehome;

import android.content.Context;
import android.os.Build;

public class OSChecker {

    private final Context mContext;

    public OSChecker(Context context) {
        mContext = context;
    }

    public void load() {
        // Upgrade or first usage check.
        String oldOSVersion = SimpleHomeUtil.getOSVersionFromSharedPrefs(mContext);
        String newOSVersion = Build.ID;

        // A missing stored ID means first use, which counts as not upgraded.
        boolean isUpgraded = oldOSVersion != null && !oldOSVersion.equals(newOSVersion);
        if (isUpgraded || oldOSVersion == null) {
            // Update last OS version with current OS version.
            SimpleHomeUtil.writeOSVersionToSharedPrefs(mContext, newOSVersion);
        }
        SimpleHomeUtil.setIsUpgraded(mContext, isUpgraded);
    }
}
