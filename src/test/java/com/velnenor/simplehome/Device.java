package com.velnenor.simplehome;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.simplehome.home.badge.BadgeManager;
import com.velnenor.simplehome.home.cache.DrawableCache;
import com.velnenor.simplehome.home.model.ApplicationManager;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;
import com.velnenor.simplehome.setting.ui.SimpleSettingsActivity;
import com.velnenor.simplehome.stk.StkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for the tests and the start: the apps a device has, put into Robolectric's
 * package manager and LauncherApps as a device lists them, and the app's per-process statics
 * cleared, since Robolectric keeps one class loader for many tests.
 */
public final class Device {

    /** The phone apps the item lists name (package/class). */
    public static final String[] PHONE_APPS = {
            "com.android.dialer/com.android.dialer.main.impl.MainActivity",
            "com.android.contacts/com.android.contacts.activities.PeopleActivity",
            "com.android.messaging/com.android.messaging.ui.conversationlist.ConversationListActivity",
            "com.android.camera2/com.android.camera.CameraLauncher",
            "com.android.gallery3d/com.android.gallery3d.app.GalleryActivity",
            "com.android.browser/com.android.browser.BrowserActivity",
            "com.android.deskclock/com.android.deskclock.DeskClock",
            "com.android.calculator2/com.android.calculator2.Calculator",
            "com.android.calendar/com.android.calendar.AllInOneActivity",
    };

    /** The labels a device gives those apps, in the same order. */
    public static final String[] PHONE_APP_LABELS = {
            "Phone", "Contacts", "Messages", "Camera", "Gallery", "Browser", "Clock", "Calculator",
            "Calendar",
    };

    private Device() {
    }

    /** The application under test. */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The HOME intent as the system delivers it: to the activity it resolves to. */
    public static Intent homeIntent() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityInfo target = context().getPackageManager().resolveActivity(home, 0).activityInfo;
        return home.setClassName(target.packageName, target.name);
    }

    /** Starts the home screen through the HOME intent; the setup counts as done. */
    public static ActivityController<SimpleHomeActivity> startHome() {
        SimpleHomeUtil.setAlreadyStarted(context(), true);
        return Robolectric.buildActivity(SimpleHomeActivity.class, homeIntent()).setup();
    }

    /** Installs every phone app and lists this app's own launcher entries in LauncherApps. */
    public static void installPhoneApps() {
        for (int i = 0; i < PHONE_APPS.length; i++) {
            installApp(ComponentName.unflattenFromString(PHONE_APPS[i]), PHONE_APP_LABELS[i]);
        }
        publishOwnLauncherActivities();
    }

    /** Installs a package with one launcher activity and lists it in LauncherApps. */
    public static ActivityInfo installApp(ComponentName cn, String label) {
        PackageManager pm = context().getPackageManager();
        ActivityInfo activity = shadowOf(pm).addActivityIfNotPresent(cn);
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        activity.exported = true;
        shadowOf(pm).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(cn, filter);
        publish(activity, Process.myUserHandle());
        return activity;
    }

    /** Lists this app's own MAIN/LAUNCHER activities in LauncherApps, as a device does. */
    public static void publishOwnLauncherActivities() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context().getPackageName());
        for (ResolveInfo ri : context().getPackageManager().queryIntentActivities(intent, 0)) {
            publish(ri.activityInfo, Process.myUserHandle());
        }
    }

    /** Lists an activity for a user in LauncherApps (enabled). */
    public static LauncherActivityInfo publish(ActivityInfo activity, UserHandle user) {
        Context context = context();
        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(activity,
                new IncrementalStatesInfo(false, 1f, 0L), user);
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class, internal));
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        shadowOf(launcherApps).addActivity(user, info);
        shadowOf(launcherApps).addEnabledPackage(user, activity.packageName);
        shadowOf(launcherApps).setActivityEnabled(user,
                new ComponentName(activity.packageName, activity.name));
        return info;
    }

    /**
     * Sets ro.semc.product.device, which SimpleHomeApplication.onCreate reads: call it before the
     * Application is created (see {@link NewLayoutApplication}).
     */
    public static void setDeviceProperty(String device) {
        ShadowSystemProperties.override("ro.semc.product.device", device);
    }

    /** Clears the per-process statics and singletons that outlive one test in Robolectric. */
    public static void resetAppStatics() {
        ReflectionHelpers.setStaticField(SimpleHomeUtil.class, "sHomeItemsNum", 0);
        ReflectionHelpers.setStaticField(SimpleHomeUtil.class, "sIsFeatureTelephonychecked", false);
        ReflectionHelpers.setStaticField(SimpleHomeUtil.class, "sIsMoblieNetworkChecked", false);
        ReflectionHelpers.setStaticField(SimpleHomeUtil.class,
                "sIsStkUSIMNameDisplayEnabledChecked", false);
        ReflectionHelpers.setStaticField(BadgeManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DrawableCache.class, "sInstance", null);
        ReflectionHelpers.setStaticField(StkManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SimpleSettingsActivity.class, "sHeaderPos", -1);
        // The settings keep the first test's telephony managers, and the Reset its factory.
        SimpleSettingsActivity.mTelephonyManager = null;
        SimpleSettingsActivity.mSubscriptionManager = null;
        ReflectionHelpers.setStaticField(SimpleHomeUtil.class, "mItemFactory", null);
        ReflectionHelpers.setStaticField(ApplicationManager.class, "sDefaultUserProfileId", -1L);
        // The preference singletons hold the previous test's SharedPreferences.
        ReflectionHelpers.setStaticField(
                com.velnenor.simplehome.pair.preferences.PairPreferences.class, "mInstance", null);
        ReflectionHelpers.setStaticField(
                com.velnenor.simplehome.setting.preferences.SettingPreferences.class, "mInstance",
                null);
        ReflectionHelpers.setStaticField(
                com.velnenor.simplehome.home.preferences.CustomizePreferences.class, "mInstance",
                null);
        // Holds the previous test's PackageInstaller, with its session callback.
        ReflectionHelpers.setStaticField(
                com.velnenor.simplehome.home.model.PackageInstallerHandler.class,
                "mPackageInstallerHandler", null);
    }
}
