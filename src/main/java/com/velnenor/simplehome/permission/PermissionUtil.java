package com.velnenor.simplehome.permission;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.setting.preferences.SettingPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This is general utility related to manage the permission.
 */
public class PermissionUtil {
    private static final String TAG = "SimpleHome";
    /**
     * Request code for permission requests, so results can be matched to this request.
     */
    public static final int REQUEST_PERMISSION = 10;
    private static final String KEY_FTRST_TIME_CHECK_SPEED_DIAL = "isFirstTimeCheckSpeedDial";

    /**
     * Permission group names listed here get no entry in the pre-Q rationale text.
     */
    public static final Set<String> EASY_RATIONALE_PERMISSOIN_GROUP = new HashSet<>();

    public static final String[] CONTACTS_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    public static final String[] PHONE_PERMISSIONS = {
            Manifest.permission.CALL_PHONE,
    };

    /**
     * Maps a permission group name to the permissions checked for it. Groups not in this map
     * contribute no denied permissions.
     */
    public static final HashMap<String, String[]> ALL_PERMISSION_GROUP_MAP;

    static {
        ALL_PERMISSION_GROUP_MAP = new HashMap<>();
        ALL_PERMISSION_GROUP_MAP.put(Manifest.permission_group.CONTACTS, CONTACTS_PERMISSIONS);
        ALL_PERMISSION_GROUP_MAP.put(Manifest.permission_group.PHONE, PHONE_PERMISSIONS);
    }

    /**
     * Called to check if WRITE_SETTINGS is approved for currently running app.
     * @return true or false
     */
    public static boolean checkSystemWriteSettingPermission(Context context) {
        // Before Android M, write-settings access is granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Marshmallow App do not need permission
            return true;
        } else {
            return Settings.System.canWrite(context);
        }
    }

    /**
     * Called to create an {@link Intent} to display main screen of App Info.
     *
     * @param packageName a package name of the target App
     * @return an {@link Intent} to display App Info screen
     */
    public static Intent createSettingAppInfoViewIntent(String packageName) {
        // The "package:" scheme URI selects the App Info page for that one package.
        Intent appInfoIntent = new Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
        // NEW_TASK lets this start from a non-activity context. CLEAR_TASK clears any task it
        // lands in first.
        appInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return appInfoIntent;
    }

    /**
     * Request an intent to view the app Info screen
     *
     * @param settingType  the action of setting to display target setting
     * @param packageName a package name of the target App
     * @return intent an {@link Intent} to display App Info screen
     */
    public static Intent createSettingAppViewIntent(String settingType, String packageName) {
        Intent appInfoIntent = new Intent(
                settingType, Uri.parse("package:" + packageName));
        appInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return appInfoIntent;
    }

    /**
     * Called to get the list of DENIED permissions in given permission groups.
     *
     * @param perms the requested permission groups.
     * @return list of denied permissions
     */
    public static String[] getAllDeniedPermissionsFromGrps(Activity activitiy, String[] perms) {
        List<String> deniedPerms = new ArrayList<String>();
        for (int i = 0; i < perms.length; i++) {
            // Get the set of permissions from permission group.
            String[] deniedPermsInGrp = getAllDeniedPermissions(activitiy,
                    ALL_PERMISSION_GROUP_MAP.get(perms[i]));
            if (deniedPermsInGrp != null && deniedPermsInGrp.length > 0) {
                deniedPerms.addAll(Arrays.asList(deniedPermsInGrp));
            }
        }
        return deniedPerms.toArray(new String[deniedPerms.size()]);
    }

    /**
     * Returns null for an unknown or empty group and when nothing in it is denied. Order within a
     * group is not fixed because a HashSet is used.
     */
    private static String[] getAllDeniedPermissions(
            Activity activitiy, String[] grpPerms) {
        if ((grpPerms == null) || (grpPerms.length <= 0)) {
            return null;
        }

        Set<String> deniedPerms = new HashSet<String>();
        for (int j = 0; j < grpPerms.length; j++) {
            if (isPermissionDenied(activitiy, grpPerms[j])) {
                deniedPerms.add(grpPerms[j]);
            }
        }

        if ((deniedPerms != null) && (deniedPerms.size() > 0)) {
            String[] permArray = new String[deniedPerms.size()];
            deniedPerms.toArray(permArray);
            return permArray;
        } else {
            // no denied permission in given permission group.
            return null;
        }
    }

    /**
     * A null context or an empty permission name counts as not denied.
     */
    private static boolean isPermissionDenied(Context context, String permission) {
        return context != null && !TextUtils.isEmpty(permission)
                && context.checkSelfPermission(permission)
                == PackageManager.PERMISSION_DENIED ;
    }

    /**
     * Called to get the rationale message for the given denied permissions.
     *
     * @param activity the activity
     * @param perms the list of denied permissions
     * @param isEssential indicates whether the permission is mandatory or not
     * @return the rationale message for given permissions.
     */

    public static String getRationaleTextMessage(Activity activity, String[] perms, boolean isEssential) {
        String message = "";
        Set<String> deniedPermGrpName = new HashSet<String>();
        Set<String> deniedPermGroup = new HashSet<String>();
        if ((perms != null) && (perms.length > 0)) {
            // From Q on, the text is keyed by permission name. Below Q it is keyed by the
            // permission's group name.
            if (SimpleHomeUtil.isSDKQOrHigher()) {
                for (int i = 0; i < perms.length; i++) {
                    boolean shouldShow = activity.shouldShowRequestPermissionRationale(perms[i]);
                    if (shouldShow) {
                        deniedPermGroup.add(perms[i]);
                    }
                }
                if ((deniedPermGroup != null) && (deniedPermGroup.size() > 0)) {
                    message = createRationalemessageAboveQ(activity, deniedPermGroup, isEssential);
                }
            } else {
                for (int i = 0; i < perms.length; i++) {
                    boolean shouldShow = activity.shouldShowRequestPermissionRationale(perms[i]);
                    if (shouldShow) {
                        String grpName = PermissionUtil.getPermissionGroupName(activity, perms[i]);
                        if (!TextUtils.isEmpty(grpName)
                                && !PermissionUtil.isEasyUnderstandablePemissionGroup(grpName)) {
                            deniedPermGrpName.add(grpName);
                        }
                    }
                }
                // All permission group names.
                if ((deniedPermGrpName != null) && (deniedPermGrpName.size() > 0)) {
                    message = createRationalemessage(activity, deniedPermGrpName, isEssential);
                }
            }
        }
        return message;
    }

    /**
     * Called to create the message for rational dialog.
     *
     * @param context the context
     * @param deniedPermGrpName the list of permission group name
     * @return created string to display
     */

    public static String createRationalemessage(Context context, Set<String> deniedPermGrpName, boolean isEssential) {
        String message = "";
        if ((deniedPermGrpName != null) && (deniedPermGrpName.size() > 0)) {
            String titleStr;
            String titleDescStr;
            for (String grpName : deniedPermGrpName) {
                titleStr = "";
                titleDescStr = "";
                if (grpName.equals(Manifest.permission_group.CONTACTS)) {
                    titleStr = context.getString(R.string.simple_home_somc_dialog1_contacts_txt);
                    titleDescStr = context.getString(R.string.simple_home_somc_dialog1_contacts_description_txt);

                } else if(grpName.equals(Manifest.permission_group.SMS)) {
                    titleStr = context.getString(R.string.simple_home_somc_dialog1_sms_txt);
                    titleDescStr = context.getString(R.string.simple_home_somc_dialog1_sms_description_txt);

                } else if(grpName.equals(Manifest.permission_group.PHONE)) {
                    // When the permission is essential, the first phone rationale after install is
                    // skipped and the flag is cleared. The flag is shared with
                    // createRationalemessageAboveQ.
                    SettingPreferences prefs = SettingPreferences.getInstance(context);
                    if (isEssential &&
                            prefs.getBoolean(KEY_FTRST_TIME_CHECK_SPEED_DIAL, true)) {
                        prefs.setBoolean(KEY_FTRST_TIME_CHECK_SPEED_DIAL, false);
                        continue;
                    }
                    titleStr = context.getString(R.string.simple_home_somc_dialog1_phone_txt);
                    titleDescStr =
                            isEssential?
                                context.getString(
                                        R.string.simple_home_essential_somc_dialog1_phone_description_txt) :
                                context.getString(
                                        R.string.simple_home_optional_somc_dialog1_phone_description_txt);

                }
                // Groups other than contacts, SMS and phone add only newlines, because both
                // strings stay empty.
                message += titleStr + "\n" + titleDescStr + "\n\n";
            }
        }
        /**
         * Trim all newlines at ending position in message string so that no extra newlines are added by  AlertDialog view
         */
        if (!TextUtils.isEmpty(message)) {
            // Example: "T\nD\n\n" becomes "T\nD".
            final Pattern pattern = Pattern.compile("\n+$");
            message = pattern.matcher(message).replaceAll("");
        }
        return message;
    }

    /**
     * Called to create the message for rational dialog.
     *
     * @param context the context
     * @param deniedPerms the list of denied permissions
     * @param isEssential the permission is essential or optional
     * @return string to display
     */
    public static String createRationalemessageAboveQ(Context context, Set<String> deniedPerms, boolean isEssential) {
        String message = "";
        if ((deniedPerms != null) && (deniedPerms.size() > 0)) {
            for (String permissions : deniedPerms) {
                String titleStr = "";
                String titleDescStr = "";
                SettingPreferences prefs = SettingPreferences.getInstance(context);
                // Whatever the permission or isEssential, the first call after install clears the
                // flag and breaks the loop. It returns "" even when permissions are denied.
                if (prefs.getBoolean(KEY_FTRST_TIME_CHECK_SPEED_DIAL, true)) {
                    // The first check only clears the flag and builds no message.
                    prefs.setBoolean(KEY_FTRST_TIME_CHECK_SPEED_DIAL, false);
                    break;
                }
                if (permissions.equals(Manifest.permission.READ_CONTACTS) ||
                        permissions.equals(Manifest.permission.WRITE_CONTACTS)) {
                    titleStr = context.getString(R.string.simple_home_somc_dialog1_contacts_txt);
                    titleDescStr = context.getString(R.string.simple_home_somc_dialog1_contacts_description_txt);
                } else if (permissions.equals(Manifest.permission.CALL_PHONE)) {
                    titleStr = context.getString(R.string.simple_home_somc_dialog1_phone_txt);
                    titleDescStr = isEssential?
                            context.getString(R.string.simple_home_essential_somc_dialog1_phone_description_txt) :
                                context.getString(R.string.simple_home_optional_somc_dialog1_phone_description_txt);
                }

                //Avoid that occurred the same text twice for READ_CONTACTS and WRITE_CONTACTS.
                if (!titleDescStr.isEmpty() && !message.contains(titleDescStr)) {
                    message += titleStr + "\n" + titleDescStr + "\n\n";
                }
            }
            /**
             * Trim all newlines at ending position in message string
             * to not add extra newlines by AlertDialog view
              */
            if (!TextUtils.isEmpty(message)) {
                // Example: "T\nD\n\n" becomes "T\nD".
                final Pattern pattern = Pattern.compile("\n+$");
                message = pattern.matcher(message).replaceAll("");
            }
        }
        return message;
    }

    /**
     * Null or empty names are never treated as easy to understand.
     */
    private static boolean isEasyUnderstandablePemissionGroup(String grpName) {
        if (!TextUtils.isEmpty(grpName)) {
            for (String easyGrpName : EASY_RATIONALE_PERMISSOIN_GROUP) {
                if (easyGrpName.equals(grpName)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns "" for an unknown permission. It can return null when the permission has no group,
     * so callers test with TextUtils.isEmpty.
     */
    public static String getPermissionGroupName(Context context, String permission) {
        String grpName = "";
        try {
            PermissionInfo permInfo = context.getPackageManager()
                    .getPermissionInfo(permission, PackageManager.GET_META_DATA);
            grpName = permInfo.group;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "NameNotFoundException occured for "  + permission);
        }
        return grpName;
    }

    /**
     * Secure setting holding a colon-separated list of component names.
     */
    private static final String LIST_OF_LISTENERS_WITH_NOTIFICATION_ACCESS =
            "enabled_notification_listeners";

    private static final String PREFERENCE_IS_NOTIFICATION_ACCESS_SET =
            "is_notification_access_set";

    /**
     * Separate private preferences that record whether the listener registration has already been
     * attempted.
     */
    private static final String APP_SECURE_SETTINGS_PREFERENCES = "app_secure_settings_prefs";

    private static final String HOME_NOTIFICATION_LISTENER_COMPONENT_NAME =
            "com.velnenor.simplehome"
            + "/com.velnenor.simplehome.home.badge.NotificationListener";

    /**
     * If SharedPreference is not set then set notification access permission to the SimpleHome
     * application as a secure settings
     *
     * @param cr ContentResolver is used to access the Settings
     * @param context The context to get allowed notification listener.
     */
    public static void enableNotificationAccessPermission(ContentResolver cr,
              Context context) {
        SharedPreferences appSecurePrefs = context.getSharedPreferences(APP_SECURE_SETTINGS_PREFERENCES,
                Activity.MODE_PRIVATE);
        if (!appSecurePrefs.getBoolean(
                PREFERENCE_IS_NOTIFICATION_ACCESS_SET, false)) {
            try {
                String notificationListeners = Settings.Secure.getString(cr,
                        LIST_OF_LISTENERS_WITH_NOTIFICATION_ACCESS);
                if (notificationListeners == null) {
                    notificationListeners = "";
                }
                // A substring check keeps the component from being appended twice.
                if (!notificationListeners.contains(
                        HOME_NOTIFICATION_LISTENER_COMPONENT_NAME)) {
                    // Example: "a/b" becomes "a/b:" followed by this app's component. An empty
                    // list gets the component alone, with no separator.
                    if (!notificationListeners.isEmpty()) {
                        notificationListeners += ":";
                    }
                    notificationListeners +=
                            HOME_NOTIFICATION_LISTENER_COMPONENT_NAME;
                    // Writing secure settings needs WRITE_SECURE_SETTINGS. Without it the write
                    // throws and the catch below swallows it.
                    Settings.Secure.putString(cr, LIST_OF_LISTENERS_WITH_NOTIFICATION_ACCESS,
                            notificationListeners);
                }
            } catch (Exception e) {
                // Failures to change the secure setting are ignored.
            }
            // The flag is set even when the write failed, so the attempt happens at most once
            // while app data persists.
            appSecurePrefs.edit().putBoolean(
                    PREFERENCE_IS_NOTIFICATION_ACCESS_SET, true).apply();
        }
    }

}
