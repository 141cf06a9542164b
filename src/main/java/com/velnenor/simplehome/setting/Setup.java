package com.velnenor.simplehome.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.velnenor.simplehome.DisplayDensityUtils;
import com.velnenor.simplehome.RoleManagerUtil;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.ui.PrefUtil;
import com.velnenor.simplehome.home.ui.SetupActivity;
import com.velnenor.simplehome.setting.ui.HomeSelectorAdapter;

/**
 * Applies the settings the setup chooses: the system font scale, the display density and the
 * default home application.
 */
public class Setup {

    private static final String TAG = "SimpleHome";

    /** The font scale of the "huge" font size. */
    public static final float FONT_SCALE_HUGE = 1.3f;

    private final Context mContext;

    /**
     * Creates an instance.
     *
     * @param context the context
     */
    public Setup(Context context) {
        mContext = context;
    }

    /**
     * Sets the system font scale to {@link #FONT_SCALE_HUGE}.
     */
    public void setFontScaleHuge() {
        setFontScaleWithParam(FONT_SCALE_HUGE);
    }

    /**
     * Sets the system font scale.
     *
     * @param fontScale the font scale
     */
    public void setFontScaleWithParam(float fontScale) {
        Settings.System.putFloat(mContext.getContentResolver(), Settings.System.FONT_SCALE,
                fontScale);
    }

    /**
     * Makes another home application the default one and, except at boot, starts it. The original
     * font and display size are restored first when that is requested.
     *
     * @param home "somc", "somc_preboot" (at boot; the home is not started) or "docomo"
     */
    public void setPreferred(String home) {
        if (PrefUtil.getValue(mContext, SetupActivity.IS_NEED_RESTORE_FONT_AND_DISPLAY_SIZE,
                false)) {
            recoverOriginalSize();
            PrefUtil.applyValue(mContext, SetupActivity.IS_NEED_RESTORE_FONT_AND_DISPLAY_SIZE,
                    false);
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName;
        if ("somc".equals(home) || "somc_preboot".equals(home)) {
            ComponentName component = SimpleHomeUtil.getSomcHomeComponent(mContext);
            packageName = component.getPackageName();
            intent.setComponent(component);
        } else if ("docomo".equals(home)) {
            // The docomo home that HomeSelectorAdapter shows: the old one when installed.
            if (SimpleHomeUtil.isExistPackage(HomeSelectorAdapter.PKG_DOCOMO_HOME, mContext)) {
                packageName = HomeSelectorAdapter.PKG_DOCOMO_HOME;
            } else {
                packageName = HomeSelectorAdapter.PKG_DOCOMO_HOME_NEW;
            }
            intent.setPackage(packageName);
        } else {
            Log.w(TAG, "setPreferred() unknown home: " + home);
            return;
        }

        RoleManagerUtil.addRoleHolderAsUser(packageName,
                success -> Log.i(TAG, "setPreferred() " + packageName + " : " + success),
                mContext);

        if (!"somc_preboot".equals(home)) {
            mContext.startActivity(intent);
        }
    }

    /**
     * Restores the font scale and display density saved before the setup changed them
     * ({@link SetupActivity#ORIGINAL_FONT_SIZE}, {@link SetupActivity#ORIGINAL_DISPLAY_SIZE}).
     * The current ones are kept as {@link SetupActivity#SETTING_FONT_SIZE} and
     * {@link SetupActivity#SETTING_DISPLAY_SIZE}, to be applied again when this home returns.
     */
    public void recoverOriginalSize() {
        Configuration config = mContext.getResources().getConfiguration();
        PrefUtil.applyValue(mContext, SetupActivity.SETTING_FONT_SIZE, config.fontScale);
        PrefUtil.applyValue(mContext, SetupActivity.SETTING_DISPLAY_SIZE, config.densityDpi);

        float originalFontSize = PrefUtil.getValue(mContext, SetupActivity.ORIGINAL_FONT_SIZE,
                -1.0f);
        if (originalFontSize > 0.0f) {
            setFontScaleWithParam(originalFontSize);
        }
        int originalDisplaySize = PrefUtil.getValue(mContext, SetupActivity.ORIGINAL_DISPLAY_SIZE,
                -1);
        if (originalDisplaySize > 0) {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayDensityUtils.setForcedDisplayDensity(wm.getDefaultDisplay().getDisplayId(),
                    originalDisplaySize);
        }

        PrefUtil.applyValue(mContext, SetupActivity.IS_RESTORED_ORIGINAL_FONT_AND_DISPLAY_SIZE,
                false);
        PrefUtil.applyValue(mContext, SetupActivity.IS_RECOVER_ORIGINAL_FONT_AND_DISPLAY_SIZE,
                true);
    }

    /**
     * Starts this home; in multi-window mode through its alias in a cleared task.
     *
     * @param isInMultiWindowMode whether the caller is in multi-window mode
     */
    public void startHomeWhetherIsSplitMode(boolean isInMultiWindowMode) {
        if (isInMultiWindowMode) {
            SimpleHomeUtil.startHomeSplitMode(mContext);
        } else {
            SimpleHomeUtil.startHomeApp(mContext);
        }
    }
}
