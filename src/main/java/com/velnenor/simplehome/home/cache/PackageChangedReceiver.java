package com.velnenor.simplehome.home.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;

/**
 * Receives the package added, removed and replaced broadcasts. It drops the cached icons of the
 * package and updates the saved home items and folders that hold it; the factory then tells the
 * open screens through the internal updated.app / updated.folder broadcasts.
 */
public class PackageChangedReceiver extends BroadcastReceiver {

    /**
     * Handles a package broadcast whose data is "package:&lt;name&gt;".
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();

        DrawableCache.getInstance().removeDrawableByPackage(packageName);

        SimpleHomeItemFactory factory = new SimpleHomeItemFactory(context);
        factory.updateItemInBackground(packageName);
        factory.releaseResources();
    }
}
