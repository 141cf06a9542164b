package com.velnenor.simplehome;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velnenor.simplehome.home.cache.PackageChangedReceiver;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;
import com.velnenor.simplehome.home.receiver.ProfileReceiver;
import com.velnenor.simplehome.permission.PermissionUtil;
import com.velnenor.simplehome.stk.StkCommandReceiver;

public class SimpleHomeApplication extends Application {

    private ProfileReceiver mProfileReceiver;

    /**
     * Flag checking if feature: SUPPORT_NEW_LAYOUT_DEVICES is enable.
     */
    public static boolean SUPPORT_NEW_LAYOUT_DEVICES;

    /**
     * Flag checking if feature: NEED_SET_FONT_LARGEST is enabled
     */
    public static boolean NEED_SET_FONT_LARGEST;

    /**
     * Flag checking if need 'Largest font' and 'Largest display' both.
     */
    public static boolean NEED_SET_FONT_AND_DISPLAY_LARGEST;

    @Override
    public void onCreate() {
        super.onCreate();

        // load() runs first, so anything it sets is in place before the flags and receivers below
        // are set up.
        OSChecker osChecker = new OSChecker(getApplicationContext());
        osChecker.load();

        // These static flags are set once per process here; code that reads them before onCreate
        // sees false.
        SUPPORT_NEW_LAYOUT_DEVICES = SimpleHomeUtil.isSupportNewLayout();
        NEED_SET_FONT_LARGEST = SimpleHomeUtil.isNeedLargestFont();
        NEED_SET_FONT_AND_DISPLAY_LARGEST = SimpleHomeUtil.isNeedHugeLargestFontAndDisplay();

        if (SimpleHomeUtil.isSDKOOrHigher() && !SimpleHomeUtil.isSDKPOrHigher()) {
            // Enable NotificationAccessPermission for SDK O
            PermissionUtil.enableNotificationAccessPermission(getContentResolver(),
                    getApplicationContext());
        }

        SimpleHomeItemFactory homeItemFactory = new SimpleHomeItemFactory(this);
        // Saved items are updated before any receiver is registered, so no package or profile
        // broadcast is handled before this.
        homeItemFactory.updateSavedItems(homeItemFactory.getSavedHomeItems());

        registerProfileReceiver();
        registerStkCommandReceiver();
        registerPackageChangeReceiver();
    }

    @Override
    public void onTerminate() {
        // Receivers registered in onCreate are never unregistered. onTerminate runs only in
        // emulated processes, so they live as long as the process.
        super.onTerminate();
    }

    private void registerProfileReceiver() {
        // Keeps the profile receiver from being registered twice.
        if (mProfileReceiver == null) {
            mProfileReceiver = new ProfileReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
            this.registerReceiver(mProfileReceiver,
                    intentFilter, Context.RECEIVER_EXPORTED);
        }
    }

    private void registerStkCommandReceiver() {
        StkCommandReceiver receiver = new StkCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.stk.command");
        filter.addAction("com.velnenor.stk.SET_UP_MENU");
        // registerReceiver returns the current sticky intent matching the filter, or null. It is
        // delivered at once so a state sent before startup is not missed; onReceive must accept
        // null. Only senders holding the toolkit's permission, as the SIM toolkit does, reach it.
        Intent stkIntent = this.registerReceiver(receiver, filter,
                "android.permission.RECEIVE_STK_COMMANDS", null, Context.RECEIVER_EXPORTED);
        receiver.onReceive(getApplicationContext(), stkIntent);
    }

    private void registerPackageChangeReceiver() {
        PackageChangedReceiver packageReceiver = new PackageChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
        // Package broadcasts carry a package URI, so without this scheme the filter matches none
        // of them.
        filter.addDataScheme("package");
        this.registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED);
    }

}
