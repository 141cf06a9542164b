/*
 * Static helpers for the simple home launcher. They launch and identify the default Home activity,
 * keep setting flags in SettingPreferences, and test device traits from system properties,
 * resources and feature flags. They also build dialogs, toasts and badges, and compute display
 * sizes and phone numbers. Some checks cache their first answer in static fields, so later calls
 * ignore the context they are given. getFactory and showToast each keep one shared object for the
 * whole process. getCurrentDefaultHome combines a PackageManager resolution with the HOME role
 * holder, and isSetDefaultHome relies on it. Device-model checks put a "Z" before a two-letter
 * property value and compare strings lexicographically against a threshold.
 */
package com.velnenor.simplehome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemProperties;
import android.os.UserManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.simplehome.home.model.PackageInstallerHandler;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;
import com.velnenor.simplehome.setting.preferences.SettingPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static fields and methods, so every caller in the process shares the cached values
 * and single instances kept below.
 */
public final class SimpleHomeUtil {

    public static final String TAG = "SimpleHome";

    /**
     * Evaluated once, when the class loads; changing the log level afterwards has no effect until
     * the process restarts.
     */
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);

    public static final int UNAVAILABLE_PROFILE_ID = -1;

    /**
     * Zero means "not counted yet", so getHomeItemsNum counts again on every call for as long as
     * the real count is zero.
     */
    private static int sHomeItemsNum;

    /**
     * Created lazily by getFactory from the context of its first call and then reused by
     * deleteHomeItems and any other caller of getFactory.
     */
    protected static SimpleHomeItemFactory mItemFactory;

    private static boolean sHasFeatureTelephony;

    /**
     * Guards sHasFeatureTelephony, so the PackageManager is queried at most once per process
     * unless two first calls race.
     */
    private static boolean sIsFeatureTelephonychecked;

    private static boolean sHasMoblieNetwork;

    private static boolean sIsMoblieNetworkChecked;

    private static boolean sIsStkUSIMNameDisplayEnabled;

    /**
     * Guards sIsStkUSIMNameDisplayEnabled in the same way; the resource value read on the first
     * call is kept for the life of the process.
     */
    private static boolean sIsStkUSIMNameDisplayEnabledChecked;

    public static final int GRID_9 = 9;

    public static final int GRID_12 = 12;

    public static final int GRID_15 = 15;

    public static final String PKG_SIMPLE_HOME = "com.velnenor.simplehome";

    public static final String PKG_DOCOMO_MEDIAPLAYER = "com.nttdocomo.android.mediaplayer";

    public static final String PKG_DOCOMO_SETTINGS_UTIL = "com.sonyericsson.docomo.settings";

    public static final String PKG_SOMC_CONTACTS = "com.velnenor.android.contacts";

    /**
     * Class name of the HOME activity alias in this package; startHomeSplitMode uses it to launch
     * this launcher explicitly instead of resolving HOME.
     */
    public static final String ALIAS_SIMPLE_HOME_ACTIVITY =
            "com.velnenor.simplehome.HomeActivity";

    public static final String ALIAS_SETUP_ACTIVITY_FROM_SETTING =
            "com.velnenor.simplehome.SetupActivityFromSetting";

    /**
     * Preference key shared by setAlreadyStarted and isAlreadyStarted; both must use the same text
     * or the flag is never read back.
     */
    public static final String KEY_ALREADY_FIRST_STARTED_FLG = "key_already_first_started_flg";

    /**
     * Boolean extra set to true by both start methods so the started Home activity can tell that
     * it was opened from setup.
     */
    public static final String FROM_SETUP_ACTIVITY = "from_setup_activity";

    /**
     * Key shared by writeOSVersionToSharedPrefs and getOSVersionFromSharedPrefs.
     */
    private static final String VERSION_CODE_KEY = "version_code_key";

    /**
     * Package of the system resolver; getCurrentDefaultHome compares against it to notice that
     * resolveActivity returned the chooser rather than a chosen Home.
     */
    private static final String ANDROID = "android";

    private static final String SEMC_HOME_PACKAGE_NAME = "com.sonyericsson.home";

    private static final String SOMC_HOME_PACKAGE_NAME = "com.velnenor.home";

    private static final String SOMC_LAUNCHER_PACKAGE_NAME = "com.velnenor.launcher";

    private static final String SOMC_HOME_ACTIVITY_NAME = "com.velnenor.home.HomeActivity";

    private static final String SOMC_LAUNCHER_ACTIVITY_NAME =
            "com.velnenor.launcher.XperiaLauncher";

    /**
     * Pairs the first package name with the same activity class name that SONYMOBILE_HOME uses.
     */
    private static final ComponentName SONYERICSSON_HOME = new ComponentName(
            SEMC_HOME_PACKAGE_NAME, SOMC_HOME_ACTIVITY_NAME);

    private static final ComponentName SONYMOBILE_HOME = new ComponentName(SOMC_HOME_PACKAGE_NAME,
            SOMC_HOME_ACTIVITY_NAME);

    private static final ComponentName SONYMOBILE_LAUNCHER = new ComponentName(
            SOMC_LAUNCHER_PACKAGE_NAME, SOMC_LAUNCHER_ACTIVITY_NAME);

    /**
     * Order matters: getSomcHomePackage returns the first entry that is installed, so earlier
     * entries take priority.
     */
    private static ArrayList<String> mHomePackages = new ArrayList<String>();

    static {
        mHomePackages.add(SEMC_HOME_PACKAGE_NAME);
        mHomePackages.add(SOMC_HOME_PACKAGE_NAME);
        mHomePackages.add(SOMC_LAUNCHER_PACKAGE_NAME);
    }

    /**
     * Kept in the same order as mHomePackages; getSomcHomeComponent returns the first entry whose
     * package is installed.
     */
    private static ArrayList<ComponentName> mHomeComponents = new ArrayList<ComponentName>();

    static {
        mHomeComponents.add(SONYERICSSON_HOME);
        mHomeComponents.add(SONYMOBILE_HOME);
        mHomeComponents.add(SONYMOBILE_LAUNCHER);
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores this quality value for the PNG format used in
     * Bitmap2InputStream.
     */
    private static final int COMPRESS_QUALITY = 100;

    /**
     * Uses an implicit HOME intent, so the system starts the current default Home or shows a
     * chooser; NEW_TASK is needed when the context is not an Activity.
     */
    public static void startHomeApp(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SimpleHomeUtil.FROM_SETUP_ACTIVITY, true);
        context.startActivity(intent);

    }

    /**
     * Targets this launcher's alias explicitly, so the choice does not depend on which Home is the
     * default.
     */
    public static void startHomeSplitMode(Context context) {
        ComponentName cn = new ComponentName(SimpleHomeUtil.PKG_SIMPLE_HOME,
                ALIAS_SIMPLE_HOME_ACTIVITY);
        Intent intent = new Intent();
        intent.setComponent(cn);
        intent.addCategory(Intent.CATEGORY_HOME);

        // CLEAR_TASK only takes effect together with NEW_TASK; the pair removes any existing task
        // for the activity before it starts.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.setFlags(flags);
        intent.putExtra(SimpleHomeUtil.FROM_SETUP_ACTIVITY, true);
        context.startActivity(intent);
    }

    /**
     * Any package the PackageManager can return ApplicationInfo for counts as existing;
     * NameNotFoundException leaves the result false.
     */
    public static boolean isExistPackage(String packageName, Context context) {
        boolean exist = false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            exist = true;
        } catch (NameNotFoundException e) {
            // Do nothing
        }
        return exist;
    }

    /**
     * @param context
     * @return true if the current home app is set by user as default
     */
    public static boolean isSetDefaultHome(Context context) {
        return getCurrentDefaultHome(context) != null;
    }

    /**
     * @param context
     * @return current default Home application, or null if there's no default Home
     */
    public static ResolveInfo getCurrentDefaultHome(Context context) {
        // The result comes from two sources: the preferred activity for HOME plus DEFAULT, and the
        // first holder of the HOME role read through reflection.
        final PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // When several Home apps match and none is preferred, resolveActivity returns the system
        // resolver from the "android" package instead of a real Home.
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.GET_META_DATA);

        String homeHolder = null;

        final RoleManager roleManager = context.getSystemService(RoleManager.class);
        // If the reflective lookup finds no method, or the call fails, roleHolders stays null and
        // homeHolder stays null, which makes isTrueHome return false below.
        final Method method = ReflectionUtil.getMethod(RoleManager.class,
                "getRoleHolders", String.class);
        List<String> roleHolders = null;

        if (method != null) {
            try {
                roleHolders = (List<String>) method.invoke(roleManager, RoleManager.ROLE_HOME);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.w(TAG, "Failed to get RoleHolders", e);
            }
        }

        if (roleHolders != null && roleHolders.size() > 0) {
            // Only the first role holder is considered; an empty list leaves homeHolder null.
            homeHolder = roleHolders.get(0);
        }
        if (DEBUG) {
            if (info != null) {
                Log.d(TAG, "getCurrentDefaultHome homeHolder:"
                        + homeHolder + " info:" + info.toString());
            }
        }

        // A resolved Home with a positive priority, or the "android" resolver, is only
        // accepted when the HOME role holder is a true Home.
        if (info != null && (info.priority > 0 || info.activityInfo.packageName.equals(ANDROID))
                && !isTrueHome(context, homeHolder)) {
            // Example: if the resolver comes from "android" and the role holder's HOME filter has
            // priority 1, isTrueHome is false and the method returns null. A resolved Home with
            // priority 0 from another package is returned whatever the role holder is.
            Log.i(TAG, "current Home is not a default app, resetting it");
            info = null;
        }
        return info;
    }

    /**
     * Returns true only when homePackageName has a HOME activity whose resolved intent filter
     * declares priority exactly 0; a null name or a package with no matching activity gives false.
     */
    private static boolean isTrueHome(Context context, String homePackageName) {
        if (homePackageName == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        PackageManager pm = context.getPackageManager();
        // GET_RESOLVED_FILTER is required here, because without it info.filter is not filled in
        // and the priority check below could not read it.
        List<ResolveInfo> homeActivities = pm.queryIntentActivities(intent,
                PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo info : homeActivities) {
            if (info.activityInfo.packageName.equals(homePackageName)) {
                if (info.filter.getPriority() == 0) {
                    Log.i(TAG, "isTrueHome: true");
                    return true;
                }
            }
        }
        Log.i(TAG, "isTrueHome: false");
        return false;
    }

    /*
     * for layout expansion rate, read from resources.
     */
    public static float getExpansionRateForLayout(Context context) {
        // Starts at 1.0, so a resource string that cannot be parsed as a float leaves the layout
        // unscaled; for example "1.25" scales by 1.25.
        float expansionRate = 1.0f;
        try {
            expansionRate = Float.parseFloat(context.getResources()
                    .getString(R.string.expansion_rate_for_layout));
        } catch (NumberFormatException e) {
            Log.w(TAG, "Expansion rate of resources can not "
                    + "be parsed as a float value :" + e);
        }
        return expansionRate;
    }

    public static void writeOSVersionToSharedPrefs(Context context, String version) {
        SettingPreferences.getInstance(context).setString(
                VERSION_CODE_KEY, version);
    }

    public static String getOSVersionFromSharedPrefs(Context context) {
        SettingPreferences preferences = SettingPreferences.getInstance(context);
        String ver = null;
        try {
            ver = preferences.getString(VERSION_CODE_KEY, null);
        } catch (ClassCastException e) {
            // If the stored value makes getString throw ClassCastException, it is read again as an
            // int and returned as decimal text, for example 28 becomes "28"; a missing int key
            // gives "-1".
            ver = String.valueOf(preferences.getInt(VERSION_CODE_KEY, -1));
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "getOSVersionFromSharedPrefs() - given resID does not exist.");
        } catch (NullPointerException e) {
            Log.w(TAG, "getOSVersionFromSharedPrefs() - none instance.");
        }
        return ver;
    }

    /**
     * Write is upgraded to shared preferences.
     *
     * @param context
     * @param bool
     */
    public static void setIsUpgraded(Context context, boolean bool) {
        // The key text comes from a string resource, so isUpgraded must read the same resource for
        // the flag to round-trip.
        SettingPreferences.getInstance(context).setBoolean(
                context.getResources().getString(R.string.preferences_key_is_upgraded), bool);
    }

    /**
     * Get is upgraded to shared preferences.
     *
     * @param context
     * @return true upgraded, otherwise false
     */
    public static boolean isUpgraded(Context context) {
        try {
            // Defaults to false when the key was never written; a missing key resource or a null
            // preferences instance also gives false, after a warning.
            return SettingPreferences.getInstance(context).getBoolean(
                    context.getResources().getString(R.string.preferences_key_is_upgraded),
                    false);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "getIsUpgraded() - given resID does not exist.");
        } catch (NullPointerException e) {
            Log.w(TAG, "getIsUpgraded() - none instance.");
        }
        return false;
    }

    /**
     * Write key_already_first_started_flg (SimpleHome is already started flag) to shared
     * preferences.
     *
     * @param context
     * @param bool
     */
    public static void setAlreadyStarted(Context context, boolean bool) {
        SettingPreferences.getInstance(context).setBoolean(KEY_ALREADY_FIRST_STARTED_FLG, bool);
    }

    /**
     * Get key_already_first_started_flg (SimpleHome is already started flag) from shared
     * preferences.
     *
     * @param context
     * @return true if already started, otherwise false
     */
    public static boolean isAlreadyStarted(Context context) {
        boolean isStarted = false;
        try {
            // Defaults to false, so the first launch reads false until setAlreadyStarted(context,
            // true) has been called.
            isStarted = SettingPreferences.getInstance(context).getBoolean(
                    KEY_ALREADY_FIRST_STARTED_FLG, false);
        } catch (NullPointerException e) {
            Log.w(TAG, "getIsStarted() - none instance.");
        }
        return isStarted;
    }

    /**
     * Checks whether if this device has FEATURE_TELEPHONY feature or not.
     *
     * @param context
     * @return true if this device supports telephony features; false otherwise
     */
    public static boolean hasFeatureTelephony(Context context) {
        if (!sIsFeatureTelephonychecked) {
            // The answer is cached in static fields, so a later call with a different context
            // still returns this first result.
            sHasFeatureTelephony = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            sIsFeatureTelephonychecked = true;
        }

        return sHasFeatureTelephony;
    }

    /**
     * Checks whether if this device is a tablet or not.
     *
     * @param context
     * @return true if this device is a tablet; false otherwise
     */
    public static boolean isTablet(Context context) {
        // Reads a boolean resource, so the answer follows whichever resource qualifiers match the
        // current configuration.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isOLEDDevice() {
        /* @formatter:off */
        final String[] OLED_DEVICES = {
                "H84", "H94", "J81", "J82", "AU", "AT", "J91", "J92"
        };
        /* @formatter:on */
        boolean is_oled_device;
        String cmp_device;
        final String NEWEST_SUPPORTED_DEVICE = "Z00";
        final String DEVICE_NAME_PROPERTY = "ro.semc.product.device";

        // A missing property gives "", which matches no listed code and, being shorter than two
        // characters, skips the threshold check, so the result is false.
        String device = SystemProperties.get(DEVICE_NAME_PROPERTY, "");
        // Check if the current device is listed in the OLED_DEVICES array.
        is_oled_device = false;
        for (String str : OLED_DEVICES) {
            // An exact match against the listed codes is enough; the threshold test below runs
            // only when no code matched.
            if (str.compareTo(device) == 0) {
                is_oled_device = true;
                break;
            }
        }
        // Check if the current device is a newest supported device.
        if (!is_oled_device && (device.length() == 2)) {
            // A two-character code gets a "Z" in front so it can be compared with "Z00". Example:
            // "01" becomes "Z01", which sorts at or after "Z00", so the result is true.
            cmp_device = "Z" + device;
            if (cmp_device.compareTo(NEWEST_SUPPORTED_DEVICE) >= 0) {
                is_oled_device = true;
            }
        }
        return is_oled_device;
    }

    public static boolean isSupportNewLayout() {
        boolean is_support;
        String cmp_device;
        final String NEWEST_SUPPORTED_DEVICE = "Z00";
        final String DEVICE_NAME_PROPERTY = "ro.semc.product.device";

        String device = SystemProperties.get(DEVICE_NAME_PROPERTY, "");
        is_support = false;
        // Check if the current device is a newest supported device.
        cmp_device = device.length() == 2 ? "Z" + device : device;
        if (cmp_device.compareTo(NEWEST_SUPPORTED_DEVICE) >= 0) {
            is_support = true;
        }
        return is_support;
    }

    public static boolean isZoomInBackground() {
        final String DEVICE_NAME_PROPERTY = "ro.semc.product.device";
        final String COMPARE_DEVICE = "CS";
        String device = SystemProperties.get(DEVICE_NAME_PROPERTY, "");
        // Only an exact match of the whole property value gives true; "" or any other value gives
        // false.
        if (device.compareTo(COMPARE_DEVICE) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNeedLargestFont() {
        final String DEVICE_NAME_PROPERTY = "ro.semc.product.device";
        boolean is_largest;
        String cmp_device;
        final String NEWEST_SUPPORTED_DEVICE = "Z00";
        final String COMPARE_DEVICES[] = {
            "AU", "AT"
        };

        String device = SystemProperties.get(DEVICE_NAME_PROPERTY, "");

        // Check if the current device is listed in compare device.
        is_largest = true;
        for (String str : COMPARE_DEVICES) {
            if (str.compareTo(device) == 0) {
                is_largest = false;
                break;
            }
        }
        // Check if the current device is a newest supported device.
        if (is_largest) {
            cmp_device = device.length() == 2 ? "Z" + device : device;
            // The empty branch keeps is_largest true when the threshold is met; only values that
            // sort before "Z00", such as "", turn it to false.
            if (cmp_device.compareTo(NEWEST_SUPPORTED_DEVICE) >= 0) {
            } else {
                is_largest = false;
            }
        }
        return is_largest;
    }

    /**
     * Whether the device needs the huge largest font and huge display size.
     */
    public static boolean isNeedHugeLargestFontAndDisplay() {
        final String NEWEST_HUGE_SUPPORTED_DEVICE = "ZC0";
        final String DEVICE_NAME_PROPERTY = "ro.semc.product.device";
        boolean is_huge_largest;
        String cmp_device;

        String device = SystemProperties.get(DEVICE_NAME_PROPERTY, "");
        // Check if the current device is the newest huge supported device or later.
        is_huge_largest = false;
        // Example: "C0" becomes "ZC0", which equals the threshold, so the result is true; "B9"
        // becomes "ZB9", which sorts before "ZC0", so the result is false.
        cmp_device = device.length() == 2 ? "Z" + device : device;
        if (cmp_device.compareTo(NEWEST_HUGE_SUPPORTED_DEVICE) >= 0) {
            is_huge_largest = true;
        }

        return is_huge_largest;
    }

    /**
     * Each of these three methods reads a boolean resource that is set per smallest-width
     * qualifier, so the result follows the current configuration.
     */
    public static boolean isSW540dp(Context context) {
        return context.getResources().getBoolean(R.bool.isSW540dp);
    }

    public static boolean isSW600dp(Context context) {
        return context.getResources().getBoolean(R.bool.isSW600dp);
    }

    public static boolean isSW720dp(Context context) {
        return context.getResources().getBoolean(R.bool.isSW720dp);
    }

    public static int getHomeItemsNum(Context context) {
        // The count is only computed while the cached value is still 0; the parsed items are read
        // once and the factory's resources are released afterwards.
        if (sHomeItemsNum == 0) {
            SimpleHomeItemFactory factory = new SimpleHomeItemFactory(context);
            ArrayList<SimpleHomeItem> home_item_list = factory.getParseHomeItems();

            if (home_item_list != null) {
                for (SimpleHomeItem _item : home_item_list) {
                    // Only items whose genre is "home_items" are counted; for example, parsed
                    // items of genres home_items, home_items and other give 2.
                    if ("home_items".equals(_item.getGenre())) {
                        sHomeItemsNum++;
                    }
                }
            }
            if (factory != null) {
                factory.releaseResources();
            }
        }
        return sHomeItemsNum;
    }

    public static Dialog getCustomAlertDialog(
            final Context context,
            final String title,
            final String message,
            final View view,
            final OnClickListener positiveListener,
            final OnClickListener negativeListener) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        final Resources res = context.getResources();
        final float density = res.getDisplayMetrics().density;
        // The dimension comes back in pixels; dividing by density and then applying it as DIP
        // restores the same physical size. For example, 32px at density 2 gives 16, and
        // setTextSize(DIP, 16) draws at 32px.
        final float message_text_size_sp = res
                .getDimension(R.dimen.dialog_text_size) / density;
        // The padding integers are treated as dp and multiplied by density, then truncated; for
        // example 12 at density 1.5 gives 18px.
        final int padding_right_left = (int) (res
                .getInteger(R.integer.dialog_padding_right_left_size) * density);
        final int padding_top = (int) (res.getInteger(R.integer.dialog_padding_top_size) *
                density);
        final int padding_bottom = (int) (res.getInteger(R.integer.dialog_padding_bottom_size) *
                density);

        // A non-null message takes precedence: a TextView is built from it and the view argument
        // is then ignored; the view is used only when message is null.
        if (message != null) {
            final TextView mMessageView = new TextView(context);
            mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, message_text_size_sp);
            mMessageView.setText(message);
            mMessageView.setPaddingRelative(padding_right_left, padding_top,
                    padding_right_left, padding_bottom);
            builder.setView(mMessageView);
        } else if (view != null) {
            builder.setView(view);
        }

        // A button appears only when its listener is non-null; the labels are always the platform
        // ok and cancel strings.
        if (positiveListener != null) {
            builder.setPositiveButton(android.R.string.ok, positiveListener);
        }
        if (negativeListener != null) {
            builder.setNegativeButton(android.R.string.cancel, negativeListener);
        }
        final AlertDialog alert = builder.create();
        final float button_text_size_sp = res.getDimension(R.dimen.dialog_button_text_size) /
                res.getDisplayMetrics().density;
        // Button text sizes are set in onShow because AlertDialog creates its buttons when the
        // dialog is shown, so getButton may return null before that.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button mPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                if (mPositive != null) {
                    mPositive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_text_size_sp);
                }
                Button mNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (mNegative != null) {
                    mNegative.setTextSize(TypedValue.COMPLEX_UNIT_DIP, button_text_size_sp);
                }
            }
        });
        return alert;
    }

    /**
     * Check whether the STK USIM name display is enabled on the device.
     *
     * @param context
     * @return whether the STK USIM name display is enabled or not.
     */
    public static boolean isStkUSIMNameDisplayEnabled(Context context) {
        if (!sIsStkUSIMNameDisplayEnabledChecked) {
            // Cached on first use, like hasFeatureTelephony; a configuration change later does not
            // refresh this value.
            sIsStkUSIMNameDisplayEnabled =
                    context.getResources().getBoolean(R.bool.stk_usim_name_display_enabled);
            sIsStkUSIMNameDisplayEnabledChecked = true;
        }

        return sIsStkUSIMNameDisplayEnabled;
    }

    /**
     * Get Drawable for given icon id. If the icon id is not valid, it will return the system
     * default app icon.
     *
     * @param context
     * @param iconId
     * @return Drawable of the given icon id
     */
    public static Drawable getDrawableForIconId(Context context, int iconId) {
        Drawable drawable = null;
        try {
            // Only Resources.NotFoundException is caught; any other failure while loading the
            // drawable propagates to the caller.
            drawable = context.getResources().getDrawable(iconId);
        } catch (Resources.NotFoundException e) {
            drawable = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        }
        return drawable;
    }

    public static boolean isSettingsDisabled(Context context) {
        try {
            // The method is looked up by reflection and called with a null admin component; any
            // reflective failure is logged and the method returns false.
            DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            Method isSettingsDisabledMethod = DevicePolicyManager.class.getMethod(
                    "isSettingsDisabled", ComponentName.class);
            return (Boolean) isSettingsDisabledMethod.invoke(devicePolicyManager,
                    (ComponentName) null);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Could not use the method: isSettingsDisabled(ComponentName)" + e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Could not use the method: isSettingsDisabled(ComponentName)" + e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Could not use the method: isSettingsDisabled(ComponentName)" + e);
        }
        return false;
    }

    public static String getSomcHomePackage(Context context) {
        // The first installed package in mHomePackages order wins; if none is installed,
        // SOMC_HOME_PACKAGE_NAME is returned anyway.
        for (String packageName : mHomePackages) {
            if (isExistPackage(packageName, context)) {
                return packageName;
            }
        }

        return SOMC_HOME_PACKAGE_NAME;
    }

    public static ComponentName getSomcHomeComponent(Context context) {
        // Only the package is checked for existence, not the activity class; if none is installed,
        // SONYMOBILE_HOME is returned anyway.
        for (ComponentName componentName : mHomeComponents) {
            if (isExistPackage(componentName.getPackageName(), context)) {
                return componentName;
            }
        }

        return SONYMOBILE_HOME;
    }

    public static UserManager getUserManager(Context context) {
        return (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    private static final String MULTI_SIM_CONFIG_DSDS = "dsds";
    private static final String MULTI_SIM_CONFIG_DSDA = "dsda";
    private static final String MULTI_SIM_CONFIG_TSTS = "tsts";

    /**
     * Returns whether if Multi SIM is enabled or not.
     *
     * @return true if the device has Dual SIM or Tri SIM
     */
    public static boolean isMultiSimEnabled() {
        // A missing property gives an empty string, which matches none of the three values, so the
        // result is false.
        String multiSimConfig = SystemProperties.get(
                "persist.radio.multisim.config");
        return MULTI_SIM_CONFIG_DSDS.equals(multiSimConfig)
                || MULTI_SIM_CONFIG_DSDA.equals(multiSimConfig)
                || MULTI_SIM_CONFIG_TSTS.equals(multiSimConfig);
    }

    /**
     * Returns a set containing the single provided object.
     *
     * @param object The single object to be contained in the returned set
     * @return the single object
     */
    public static <T> HashSet<T> singletonHashSet(T object) {
        // Capacity 1 matches the single element; the set is an ordinary mutable HashSet, so
        // callers may add to it.
        HashSet<T> hashSet = new HashSet<T>(1);
        hashSet.add(object);
        return hashSet;
    }

    /**
     * Detect whether if the app is running on SDK Level = Oreo (or higher).
     */
    public static boolean isSDKOOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Detect whether if the app is running on SDK 28 or higher.
     */
    public static boolean isSDKPOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Detect whether if the app is running on SDK 29 or higher.
    */
    public static boolean isSDKQOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * For showing Badge information on Badge view, which associated with SimpleHome item.
     */
    public static void showBadge(TextView badgeView, SimpleHomeItem item) {
        // A count above zero shows either the number or a plain dot, depending on
        // isSupportBadgeNum; zero or a negative count hides the badge.
        final int badgeNum = item.getBadgeNum();
        if (badgeNum > 0) {
            if (item.isSupportBadgeNum()) {
                showBadgeNum(badgeView, badgeNum);
            } else {
                showBadgeDot(badgeView);
            }
        } else {
            hideBadgeView(badgeView);
        }
    }

    public static String getBadgeStringWithCurrentLocale(int badgeVal) {
        // Values from 1 to 99 are formatted with the default locale, so the digits may be
        // localised; 100 or more gives "99+", and zero or less gives "".
        if (badgeVal > 0) {
            try {
                if (badgeVal < 100) {
                    return String.format(Locale.getDefault(), "%d", badgeVal);
                } else {
                    return String.format(Locale.getDefault(),
                            "%s", "99+");
                }
            }catch (NumberFormatException e) {
                return "";
            }
        } else {
            return "";
        }
    }

    public static void showBadgeDot(TextView badgeAll) {
        badgeAll.setVisibility(View.VISIBLE);
        // The text is cleared so a number from an earlier showBadgeNum does not remain on the dot
        // background.
        badgeAll.setText("");
        badgeAll.setBackgroundResource(R.drawable.home_notification_badge);
    }

    public static void showBadgeNum(TextView badgeAll, int badgeNumber) {
        badgeAll.setVisibility(View.VISIBLE);
        badgeAll.setText(getBadgeStringWithCurrentLocale(badgeNumber));
        badgeAll.setBackgroundResource(R.drawable.simple_home_badge);
    }

    public static void hideBadgeView(TextView badgeAll) {
        badgeAll.setText("");
        // INVISIBLE, not GONE, so the badge keeps its layout space and surrounding views do not
        // shift when it is hidden.
        badgeAll.setVisibility(View.INVISIBLE);
    }

    public static void setNavigationBar(Activity activity) {
        final Window window = activity.getWindow();
        // set NavigationBar color white
        window.setNavigationBarColor(Color.WHITE);
        // set FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        WindowManager.LayoutParams attributes = window.getAttributes();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the window to draw the navigation bar
        // colour given above.
        attributes.flags = attributes.flags
                | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        window.setAttributes(attributes);
        // set SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        final View decorView = window.getDecorView();
        // The existing flags are ORed in rather than replaced, and the light-navigation flag makes
        // the bar's icons dark so they stay visible on the white bar.
        decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * Resets the view's size to the display size excluding insets.
     *
     *  @param view the root view
     */
    public static void resetHomeLayoutParams(View view, Context context) {
        // The view must already have LayoutParams, since they are changed in place; the size comes
        // from getDisplayMetrics, which is annotated for Android R and later.
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        DisplayMetrics localDisplayMetrics = getDisplayMetrics(context);

        int displayWidth = localDisplayMetrics.widthPixels;
        int displayHeight = localDisplayMetrics.heightPixels;

        lp.width = displayWidth;
        lp.height = displayHeight;

        view.setLayoutParams(lp);
    }

    public static void releasePAIResources(Context context) {
        // Destroys the shared PackageInstallerHandler instance; the next getInstance call is left
        // to decide what it returns after that.
        PackageInstallerHandler.getInstance(context).destroy();
    }

    public static void deleteHomeItems(Context context) {
        // Called first so that mItemFactory is non-null before deleteHomeItems is invoked on it.
        getFactory(context);
        mItemFactory.deleteHomeItems();
    }

    public static SimpleHomeItemFactory getFactory(Context context) {
        if (mItemFactory == null) {
            mItemFactory = new SimpleHomeItemFactory(context);
        }
        return mItemFactory;
    }

    /**
     * A single toast is shared by all callers, so a new message replaces the text of the current
     * toast instead of stacking a second one.
     */
    private static Toast mToast;

    public static void showToast(final int resId, final Context mContext) {
        // The toast is built from the context of the first call and kept; later calls only change
        // its text.
        if (SimpleHomeUtil.mToast == null) {
            SimpleHomeUtil.mToast = Toast.makeText(mContext, resId, Toast.LENGTH_SHORT);
        } else {
            SimpleHomeUtil.mToast.setText(resId);
        }
        // The text size is applied as DIP on every call, because the view the toast shows may be
        // rebuilt.
        final int toast_text_size = mContext.getResources().getInteger(R.integer.toast_text_size);
        final View mToastView = SimpleHomeUtil.mToast.getView();
        // instanceof is false for null, so no resizing happens when getView returns no view.
        if (mToastView instanceof ViewGroup) {
            final ViewGroup toast_view_group = (ViewGroup) mToastView;
            final int k = toast_view_group.getChildCount();
            for (int j = 0; j < k; j++) {
                View child = toast_view_group.getChildAt(j);
                if (child instanceof TextView) {
                    ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_DIP, toast_text_size);
                }
            }
        }
        SimpleHomeUtil.mToast.show();
    }

    /**
     * drawable 转换成bitmap
     */
    public static Bitmap drawable2Bitmap(Drawable drawable){
        // The bitmap takes the drawable's intrinsic size, so a drawable that reports -1 (no
        // intrinsic size) makes createBitmap throw. Opaque drawables use RGB_565, which needs half
        // the memory of ARGB_8888.
        Bitmap bitmap  = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE
                        ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before drawing, or the drawable would draw into its old bounds
        // rather than filling the new bitmap.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static InputStream Bitmap2InputStream(Bitmap bm) {

        // The whole compressed PNG is held in memory twice, once in the output buffer and once as
        // the array copy the input stream reads from.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //把bitmap100%高质量压缩 到 output对象里
        bm.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, baos);
        //转换为字节数组
        byte[] byteArray = baos.toByteArray();

        //转换为字节数组输入流
        return new ByteArrayInputStream(byteArray);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dpToPx(Context context, int dpValue) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values; for
        // example 10dp at density 1.5 gives 15.5, so 15, and at 2.625 it gives 26.75, so 26.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * requestPermissions does not wait for the user, so while a permission is missing no lookup
     * is made and "" is returned; the caller reads the number again once it is granted.
     */
    public static String getPhoneNumber(Context context,int slotIndex, Activity activity, int requestCode, SubscriptionManager subscriptionManager, TelephonyManager telephonyManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Request READ_PHONE_STATE if it is not granted.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
                return "";
            }
        } else {
            // From Android R, request READ_PHONE_NUMBERS and READ_PHONE_STATE if either is missing.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE}, requestCode);
                return "";
            }
        }
        // Reading the active subscriptions needs READ_PHONE_STATE, which is why the permission
        // checks above return early when it is missing.
        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        if (subscriptionInfoList == null || subscriptionInfoList.isEmpty()) {
            //If there is no active sub list or is empty, we return default value it.
            if (SimpleHomeUtil.DEBUG) {
                Log.d(SimpleHomeUtil.TAG, "subscriptionInfoList: null");
            }
            return "";
        }
        // Look up the number of the subscription in the given SIM slot
        String phoneNo = "";
        // Every subscription in the matching slot is checked, so if several match, the last one
        // with a non-empty number decides the result; an empty number keeps the earlier value.
        for (SubscriptionInfo info : subscriptionInfoList) {
            if (info.getSimSlotIndex() == slotIndex) {
                String temp = ReflectionUtil.getLine1Number(telephonyManager, info.getSubscriptionId());
                if (!TextUtils.isEmpty(temp)) {
                    phoneNo = PhoneNumberUtils.formatNumber(temp);
                }
            }
        }
        return phoneNo;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Only widthPixels and heightPixels are filled in; every other field keeps the value the
        // constructor gave it.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
        // Insets of the navigation bars and the display cutout
        final WindowInsets windowInsets = metrics.getWindowInsets();
        // The insets are taken while ignoring visibility, so the result stays the same when the
        // bars are hidden or shown.
        Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()
                | WindowInsets.Type.displayCutout());

        int insetsWidth = insets.right + insets.left;
        int insetsHeight = insets.top + insets.bottom;

        try {
            Resources resources = context.getResources();
            int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            // When the system navigation_bar_height dimension exists, its value replaces the
            // top-plus-bottom inset sum rather than adding to it. Example: bounds height 2400, top
            // cutout 80, bottom bar 126 gives 206 at first, then 126, so the height is 2274.
            if (resId > 0) {
                insetsHeight = resources.getDimensionPixelSize(resId);
            }
        } catch (Exception e) {
            // If reading the resource throws, the size is computed from the unchanged inset sums
            // instead.
            Rect bounds = metrics.getBounds();
            displayMetrics.widthPixels = bounds.width() - insetsWidth;
            displayMetrics.heightPixels = bounds.height() - insetsHeight;
            return displayMetrics;
        }
        Rect bounds = metrics.getBounds();

        displayMetrics.widthPixels = bounds.width() - insetsWidth;
        displayMetrics.heightPixels = bounds.height() - insetsHeight;
        Log.i(SimpleHomeUtil.TAG, " bounds.height="+bounds.height()+" insetsHeight="+insetsHeight);

        return displayMetrics;
    }

}
