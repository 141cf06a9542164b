/*
 * Runs a simplified home screen: onCreate picks the layout and tile grid, starts a foreground
 * service and, on new-layout devices, sizes a four-tile speed dial and hosts a search widget. Each
 * onStart reloads the saved home items from the factory and binds item i to the tile whose view id
 * is mLayoutIds[i] (and mDialLayoutIds[i] for speed dial). Taps map a view id back to that index
 * to launch an app, open a folder, or first ask for contacts and phone permissions. Badge and
 * install-session listeners attached while binding are removed in onStop. A receiver registered in
 * onResume and dropped in onPause redraws single tiles, and the PackageUserKey maps built during
 * loading let badge callbacks find items.
 */
package com.velnenor.simplehome.home.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.simplehome.DisplayDensityUtils;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeApplication;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.badge.BadgeInfo;
import com.velnenor.simplehome.home.badge.BadgeManager;
import com.velnenor.simplehome.home.badge.BadgeManager.BadgeListener;
import com.velnenor.simplehome.home.badge.PackageUserKey;
import com.velnenor.simplehome.home.model.ApplicationManager;
import com.velnenor.simplehome.home.model.PackageInstallerHandler;
import com.velnenor.simplehome.home.model.PackageInstallerHandler.InstallSession;
import com.velnenor.simplehome.home.model.PackageInstallerHandler.PackageInstallerListener;
import com.velnenor.simplehome.home.model.PromiseItem;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;
import com.velnenor.simplehome.home.service.LauncherChangedService;
import com.velnenor.simplehome.permission.AlertDialogFragment;
import com.velnenor.simplehome.permission.PermissionUtil;
import com.velnenor.simplehome.setting.Setup;
import com.velnenor.simplehome.util.ThemeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SimpleHome main activity class.
 */
@SuppressWarnings("deprecation")
public class SimpleHomeActivity extends Activity {

    /**
     * Instance copy of the global debug switch; it gates the verbose logging in initWidget and
     * setLayout.
     */
    protected boolean DEBUG = SimpleHomeUtil.DEBUG;

    /**
     * Log tag used for the warnings and debug lines written by this activity.
     */
    protected String TAG = "SimpleHome";

    /**
     * Clock pattern for 12-hour mode; in date-format patterns "h" counts hours 1 to 12.
     */
    public static final String GENERAL_FORMAT12HOUR = "h:mm";
    /**
     * Picked by updateClockFormat only when the default locale's language is JAPAN_LANGUAGE and
     * 24-hour mode is off; "K" counts hours 0 to 11, so noon shows as 0:00.
     */
    public static final String JAPAN_FORMAT12HOUR = "K:mm";
    public static final String JAPAN_LANGUAGE = "ja";

    /**
     * View ids of the main grid tiles in child order, filled by setGrid; index i is the tile for
     * mHomeItems.get(i), and item orders are used as indexes into this array.
     */
    protected int[] mLayoutIds;

    //Application of the speed dial distribution
    protected int[] mDialLayoutIds;

    /**
     * Index of the tile that is waiting for a permission result; -1 until
     * permissionsCheckForSpeedDial first stores an index, and the result handler launches nothing
     * while it is -1.
     */
    private int mItemNumTemp = -1;

    /**
     * Set once a permission check for a tile starts and kept across recreation through
     * onSaveInstanceState; it selects dialog 3 over dialog 1 and enables the rationale dialog and
     * the delayed launch in onRequestPermissionsResult.
     */
    private boolean mCheckPermissionForSpeedDial = false;

    /**
     * Static references to the currently shown dialogs; each is set to null again by its own
     * dismiss listener.
     */
    private static AlertDialogFragment mSOMC_Dialog_1 = null;
    private static AlertDialogFragment mSOMC_Dialog_2 = null;
    private static AlertDialogFragment mSOMC_Dialog_3 = null;

    /**
     * Description text that adjustLayout makes visible after it hides the clock.
     */
    protected TextView mDescriptionText;
    protected ImageView mBackgroundImage;
    protected ImageView mMiddleLayerImage;
    /**
     * AM/PM clock, looked up again in onResume because its id depends on the layout variant.
     */
    protected TextClock mAmpmTextClock;

    /**
     * Used by setFolderLayout to resolve installed apps and install-session placeholders for
     * folder previews.
     */
    protected ApplicationManager mAppManager;

    /**
     * True from the first ACTION_DOWN on a tile until ACTION_UP or ACTION_CANCEL on that same
     * tile; while true, downs on other tiles are consumed.
     */
    private boolean mTouchDownFlg = false;
    /**
     * View id of the tile that received the tracked ACTION_DOWN, compared on UP or CANCEL.
     */
    private int mFirstTouchViewResourceId;

    /**
     * Display density, 0 until onStart reads it; setFolderLayout draws a composite folder preview
     * only when it is above 0.
     */
    protected float mDensity = 0;
    /**
     * Clock header height read in setGrid; the old layout subtracts it from the screen height
     * before dividing among grid rows.
     */
    private float clock_height = 0;

    private CustomizePreferences mCustomizePrefs;

    /**
     * Home items in tile order; replaced on every onStart, and entries may be swapped for
     * PromiseItem placeholders while an install session runs.
     */
    protected ArrayList<SimpleHomeItem> mHomeItems = null;

    /**
     * Speed dial items in tile order, built only on new-layout devices.
     */
    protected ArrayList<SimpleHomeItem> mDialsItems = null;

    /**
     * Lazily created by getFactory and released in onDestroy; it loads, creates, saves and deletes
     * home items.
     */
    protected SimpleHomeItemFactory mItemFactory;

    /**
     * The visible main grid chosen by setGrid from the 9, 12 or 15 tile variants.
     */
    protected GridLayout mRoot;

    /**
     * Speed dial grid, found in setDialGridItemSize; its first four children are the dial tiles.
     */
    protected GridLayout mDialRoot;

    /**
     * Converts stored profile serial numbers into UserHandles for launching and for badge keys.
     */
    private UserManager mUserManager;
    /**
     * Used to check whether an activity is enabled for a user and to start apps in other profiles.
     */
    private LauncherApps mLauncherApps;

    /**
     * For Widget
     */
    public static final int APPWIDGET_HOST_ID = 1001;
    /**
     * Search widget view added to mWidgetLinearLayout; created only when getSearchWidgetProvider
     * finds a provider.
     */
    protected AppWidgetHostView mAppWidgetHostView;
    protected LinearLayout mWidgetLinearLayout;
    /**
     * Cover over the widget, hidden at start and shown by disableWidget to block touches.
     */
    protected LinearLayout mCoverWidgetLinearLayout;
    protected AppWidgetManager mAppWidgetManager;
    protected AppWidgetHost mAppWidgetHost;
    /**
     * Widget id allocated anew in every initWidget call and deleted in onDestroy.
     */
    private int mAppWidgetId;

    /**
     * Main grid app items keyed by package and user; rebuilt by loadPackage2HomeItems so badge
     * callbacks can find the item for a package.
     */
    private Map<PackageUserKey, SimpleHomeItem> mPackage2DesktopAppItems =
                new HashMap<PackageUserKey, SimpleHomeItem>();
    /**
     * Speed dial app items keyed by package and user, rebuilt by loadDialPackage2HomeItems.
     */
    private Map<PackageUserKey, SimpleHomeItem> mPackage2DialDesktopAppItems =
                new HashMap<PackageUserKey, SimpleHomeItem>();
    /**
     * Apps placed inside folders, keyed by package and user; updateBadgeView sums their badge
     * counts per folder genre.
     */
    private Map<PackageUserKey, SimpleHomeItem> mPackage2FolderAppItems =
                new HashMap<PackageUserKey, SimpleHomeItem>();

    /**
     * Platform default app icon, shown when an item's app is missing or has no launcher icon.
     */
    private static final int APP_DEFAULT_IMAGE_RESOURCE_ID = android.R.drawable.sym_def_app_icon;

    /**
     * Default character size
     */
    private static final int BASE_TEXT_BYTES = 15;
    /**
     * Labels longer than BASE_TEXT_BYTES UTF-8 bytes are squeezed horizontally to 10/12 of normal
     * width; all-ASCII labels use the stricter BASE_TEXT_BYTES_ASCII threshold with ratio 10/11.
     */
    private static final float TEXT_REDUCTION_RATIO = (float)10 / 12;
    private static final int BASE_TEXT_BYTES_ASCII = 10;
    private static final float TEXT_REDUCTION_RATIO_ASCII = (float) 10 / 11;

    /**
     * Custom open animation bundle built in onCreate and passed to every startActivity call here.
     */
    private Bundle mOptions;

    /**
     * Shared installer handler that reports install sessions to mInstallerListener.
     */
    private PackageInstallerHandler mPackageInstallerHandler;
    /**
     * Placeholder items keyed by install session id; filled by initPromiseItems and emptied entry
     * by entry as sessions finish.
     */
    private Map<Integer, PromiseItem> mPromiseItems = new HashMap<Integer, PromiseItem>();

    /**
     * Bundle key that keeps mCheckPermissionForSpeedDial across activity recreation.
     */
    public static final String CHECK_SPEEDDIAL_PERMISSION = "Check_SpeedDial_Permission";

    /**
     * Boolean intent extra that onNewIntent treats as a request to reset the home items.
     */
    public static final String EXTRA_KEY_RESET_HOME_ITEMS = "reset_home_items";

    /**
     * One toast reused by showToast, so a new message replaces the text rather than queueing a
     * second toast.
     */
    private Toast mToast = null;

    private static final int CLOCK_DATA_SIZE_LAND = 12;
    private static final int CLOCK_TIME_SIZE_LAND = 35;
    /**
     * Landscape grids use 80% of the screen width; for example 2000 px times 0.8 is 1600 px, 400
     * px per column in a four-column grid.
     */
    private static final double GRID_LAYOUT_LAND_WIDTH_SCALE = 0.8;

    /**
     * True only when launched under one of the two component class names checked in onCreate; it
     * enables press animations, first-run setup and font handling.
     */
    private boolean mIsSimpleHomeActivity = false;
    /**
     * Set by a permission result so the next onResume refreshes the clock even when
     * mHomeButtonPressed is true.
     */
    private boolean mIsOnRequestPermissionResult = false;
    /**
     * Cleared in onPause and set in onResume after the clock refresh; the refresh runs only while
     * it is false or after a permission result.
     */
    private boolean mHomeButtonPressed;

    /**
     * Device name compared with the device property; a match selects smaller padding and margin
     * and drops the status bar allowance in tile sizing.
     */
    public static final String DEVICE_NAME_LOW_DISPLAY_RATIO = "BD";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the foreground service on every creation of this activity.
        Log.d("LauncherChangedService", " onCreate startForegroundService LauncherChangedService");
        Intent serviceIntent = new Intent(getApplicationContext(), LauncherChangedService.class);
        startForegroundService(serviceIntent);

        // Creates the item factory up front so later steps can call getFactory without waiting on
        // it.
        getFactory();

        // Must run before setContentView, because window features can only be requested before
        // content is set.
        setTitle();
        // Restores the permission flag so a result delivered after recreation is still handled as
        // a tile launch.
        if (savedInstanceState != null) {
            mCheckPermissionForSpeedDial = savedInstanceState.getBoolean(CHECK_SPEEDDIAL_PERMISSION);
        }

        // Only these two component class names count as the home activity; other launch names keep
        // the plain navigation theme and skip the extra behaviour.
        String className = getIntent().getComponent().getClassName();
        if (className.equals("com.velnenor.simplehome.HomeActivity")
                        || SimpleHomeActivity.class.getName().equals(className)) {
            mIsSimpleHomeActivity = true;
            if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                setTheme(R.style.SimpleHomeCustomTheme);
                ThemeUtil.setNavigationBarTheme(this);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                // Set the window flag to handle the transparentStatusBar changing
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        } else {
            ThemeUtil.setNavigationBarTheme(this);
        }
        // Two layout variants; the later view lookups, such as the clock ids, must match the
        // variant chosen here.
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            setContentView(R.layout.home_simple_home_activity_spe);
        } else {
            setContentView(R.layout.home_simple_home_activity);
        }

        // Runs after setContentView because it looks up the grid views; it also fills mLayoutIds,
        // which setLayout and click handling rely on.
        setGrid(SimpleHomeUtil.getHomeItemsNum(this));
        // The speed dial and the search widget exist only in the new-layout variant.
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            setDialGridItemSize();
            initWidget();
        }

        mHomeButtonPressed = false;
        mCustomizePrefs = CustomizePreferences.getInstance(getApplicationContext());
        mAppManager = new ApplicationManager();

        mDescriptionText = (TextView) findViewById(R.id.text);
        mBackgroundImage = (ImageView) findViewById(R.id.image);
        mMiddleLayerImage = (ImageView) findViewById(R.id.image_middle_layer);

        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            mAmpmTextClock = (TextClock) findViewById(R.id.ampm_spe);
        } else {
            mAmpmTextClock = (TextClock) findViewById(R.id.ampm);
        }

        // Bold typeface when the app forces the largest font and display size.
        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
            mAmpmTextClock.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        mLauncherApps = (LauncherApps) getSystemService(
                        Context.LAUNCHER_APPS_SERVICE);
        mUserManager = SimpleHomeUtil.getUserManager(getApplicationContext());
        mPackageInstallerHandler = PackageInstallerHandler.getInstance(SimpleHomeActivity.this);

        // Phones stay in portrait; tablets may rotate, and onConfigurationChanged then resizes the
        // tiles.
        if (!SimpleHomeUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The same bundle is reused for app, folder and setup launches.
        mOptions = ActivityOptions.makeCustomAnimation(this,
                        R.anim.task_open_enter, R.anim.no_anim).toBundle();
    }

    protected void initWidget() {
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mAppWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);

        // appWidgetIdを取得する処理を実行
        mAppWidgetId = mAppWidgetHost.allocateAppWidgetId();
        AppWidgetProviderInfo info = getSearchWidgetProvider();
        if (info == null) {
            return;
        }
        // The bind result is only logged; the host view is created either way.
        boolean isWidgetBound = mAppWidgetManager.bindAppWidgetIdIfAllowed(
                mAppWidgetId, info.provider);

        if (DEBUG) {
            Log.d(TAG, "initWidget isWidgetBound=" + isWidgetBound + ", mAppWidgetId=" + mAppWidgetId
                            + ", info=" + info);
        }

        mAppWidgetHostView = mAppWidgetHost.createView(this, mAppWidgetId, info);

        // The host must listen to receive widget updates; onDestroy stops listening and deletes
        // the id.
        mAppWidgetHost.startListening();

        mAppWidgetHostView.setAppWidget(mAppWidgetId, info);

        mWidgetLinearLayout = (LinearLayout) findViewById(R.id.widget_layout);
        mCoverWidgetLinearLayout = (LinearLayout) findViewById(R.id.cover_widget_layout);
        mCoverWidgetLinearLayout.setVisibility(View.GONE);

        // The widget takes the full screen width in portrait, or the 80% landscape grid width so
        // it lines up with the tiles.
        DisplayMetrics dm = SimpleHomeUtil.getDisplayMetrics(SimpleHomeActivity.this);
        int width = dm.widthPixels;
        if (SimpleHomeUtil.isLandscape(this)) {
            //In LANDSCAPE, multiplied by the defined HomeLayout widgetParams.
            width *= GRID_LAYOUT_LAND_WIDTH_SCALE;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        mWidgetLinearLayout.addView(mAppWidgetHostView, params);
    }

    /**
     * Shows the cover above the widget and consumes all of its touches, so the widget underneath
     * gets none; does nothing when initWidget returned before finding the cover.
     */
    public void disableWidget(){
        if (mCoverWidgetLinearLayout != null) {
            mCoverWidgetLinearLayout.setVisibility(View.VISIBLE);
            mCoverWidgetLinearLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

    }

    /**
     * Finds a widget published by the package of the global search activity, skipping providers
     * that need a configuration screen; a search-box category widget wins at once, else the first
     * match is kept, and null means none was found.
     */
    protected AppWidgetProviderInfo getSearchWidgetProvider() {
        SearchManager searchManager =
                        (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        ComponentName searchComponent = searchManager.getGlobalSearchActivity();
        // No global search activity means no provider package to match, so no widget.
        if (searchComponent == null) {
            return null;
        }
        String providerPkg = searchComponent.getPackageName();

        AppWidgetProviderInfo ret = null;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        for (AppWidgetProviderInfo info : appWidgetManager.getInstalledProviders()) {
            if (info.provider.getPackageName().equals(providerPkg)
                    && info.configure == null) {

                if ((info.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_SEARCHBOX)
                                != 0) {
                    // Try to use a search box first if it's available.
                    return info;

                } else if (ret == null) {
                    // Hm, there isn't seem to be a search box widget. Let's use this one
                    ret = info;
                }
            }
        }
        return ret;
    }

    /**
     * Sets whether the window should have a title.
     */
    protected void setTitle(){
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resizes existing tiles from the current display metrics without rebuilding items or ids.
        super.onConfigurationChanged(newConfig);
        updateGridSize();
    }

    private void updateGridSize() {
        DisplayMetrics dm = SimpleHomeUtil.getDisplayMetrics(this);
        setGridItemSize(dm, clock_height);
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            setDialGridItemSize();
        }
    }

    /**
     * Sizes every main tile from the display and the grid's row and column counts; for example new
     * layout in portrait, 1080x2000 px, status allowance 72, margin 15, four rows:
     * ((2000-72)*452/1001 - 30)/4 = (870-30)/4 = 210 px high and (1080-30)/3 = 350 px wide for
     * three columns.
     */
    private void setGridItemSize(DisplayMetrics dm, float header) {
        // Reads the device name property, with an empty string when it is unset.
        String device = SystemProperties.get("ro.semc.product.device", "");
        int padding;
        int margin;
        if (device.equals(DEVICE_NAME_LOW_DISPLAY_RATIO)) {
            padding = 5;
            margin = 5;
        } else {
            padding = 10;
            margin = 15;
        }
        // Landscape tiles use a 1 px padding whatever the device.
        if (SimpleHomeUtil.isLandscape(this)) {
            padding = 1;
        }

        FrameLayout item;
        ViewGroup.LayoutParams layoutParams;
        for (int i = 0; i < mRoot.getChildCount(); i++) {
            item = (FrameLayout) mRoot.getChildAt(i);
            layoutParams = item.getLayoutParams();
            if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                int statusBarHeight = 0;
                // The status bar allowance is dropped in multi-window mode and on the low-ratio
                // device.
                if (!isInMultiWindowMode() && !device.equals(DEVICE_NAME_LOW_DISPLAY_RATIO)) {
                    statusBarHeight = (int) getResources().getDimension(R.dimen.home_padding_top);
                }
                if (SimpleHomeUtil.isLandscape(this)) {
                    layoutParams.width = (int) (dm.widthPixels * GRID_LAYOUT_LAND_WIDTH_SCALE)
                                    / mRoot.getColumnCount();
                    // Landscape tiles share three sevenths of the screen height; for example 1080
                    // px high with three rows gives 1080*3/7/3 = 154 px.
                    layoutParams.height = dm.heightPixels * 3 / 7 / mRoot.getRowCount();
                } else {
                    // With the zoomed background the margins are not subtracted from the height.
                    if (SimpleHomeUtil.isZoomInBackground()) {
                        layoutParams.height = ((dm.heightPixels - statusBarHeight) * 452 / 1001)
                                        / mRoot.getRowCount();
                    } else {
                        layoutParams.height =
                                        (((dm.heightPixels - statusBarHeight) * 452 / 1001)
                                        - (margin * 2))
                                        / mRoot.getRowCount();
                    }
                    layoutParams.width = (dm.widthPixels - (margin * 2)) / mRoot.getColumnCount();
                }
                item.setLayoutParams(layoutParams);
                // In zoom mode only tiles whose index divides by 3 get left padding, and no tile
                // gets bottom padding.
                if (SimpleHomeUtil.isZoomInBackground()) {
                    if (i % 3 == 0) {
                        item.setPadding(padding, padding, padding, 0);
                    } else {
                        item.setPadding(0, padding, padding, 0);
                    }
                } else {
                    item.setPadding(padding, padding, padding, padding);
                }
            } else {
                if (SimpleHomeUtil.isLandscape(this)) {
                    layoutParams.width = (int) (dm.widthPixels * GRID_LAYOUT_LAND_WIDTH_SCALE)
                                    / mRoot.getColumnCount();
                } else {
                    layoutParams.width = dm.widthPixels / mRoot.getColumnCount();
                }
                // The old layout divides the height left under the clock header evenly among rows.
                layoutParams.height = (dm.heightPixels - (int) header) / mRoot.getRowCount();
                item.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Sizes the speed dial tiles and records their ids; it also looks up mDialRoot, so it must run
     * before prepareDialHomeItems and setDialLayout.
     */
    protected void setDialGridItemSize() {
        String device = SystemProperties.get("ro.semc.product.device", "");
        int padding;
        int margin;

        if (device.equals(DEVICE_NAME_LOW_DISPLAY_RATIO)) {
            padding = 5;
            margin = 5;
        } else {
            padding = 10;
            margin = 15;
        }
        if (SimpleHomeUtil.isLandscape(this)) {
            padding = 1;
        }

        // Recreated on every call; the loop below reads exactly children 0 to 3, so the dial grid
        // needs at least four children.
        mDialLayoutIds = new int[4];
        mDialRoot = (GridLayout) findViewById(R.id.home_grid_4);

        FrameLayout item;
        ViewGroup.LayoutParams layoutParams;

        DisplayMetrics dm = SimpleHomeUtil.getDisplayMetrics(this);
        for (int i = 0; i < mDialRoot.getChildCount(); i++) {
            item = (FrameLayout) mDialRoot.getChildAt(i);
            layoutParams = item.getLayoutParams();

            int statusBarHeight = 0;
            // Same status bar allowance rule as for the main grid.
            if (!isInMultiWindowMode() && !device.equals(DEVICE_NAME_LOW_DISPLAY_RATIO)) {
                statusBarHeight = (int) getResources().getDimension(R.dimen.home_padding_top);
            }

            // Set the size of the speed dial area
            if (SimpleHomeUtil.isLandscape(this)) {
                //In LANDSCAPE, multiplied by the defined HomeLayout widgetParams.
                layoutParams.width = (int) (dm.widthPixels * GRID_LAYOUT_LAND_WIDTH_SCALE) / mDialRoot.getColumnCount();
                // Landscape dial tiles are one seventh of the screen height, with margin added to
                // the bottom padding.
                layoutParams.height = dm.heightPixels / 7;

                item.setLayoutParams(layoutParams);
                item.setPadding(padding, padding, padding, (padding + margin));
            } else {
                // Portrait dial tiles take 173/1001 of the height under the status bar; for
                // example (2000-72)*173/1001 = 333 px, with twice the margin added below.
                layoutParams.height = ((dm.heightPixels - statusBarHeight) * 173 / 1001);
                layoutParams.width = (dm.widthPixels - (margin * 2)) / mDialRoot.getColumnCount();

                item.setLayoutParams(layoutParams);
                item.setPadding(padding, padding, padding, (padding + (margin * 2)));
            }
        }

        if (mDialRoot != null) {
            // Acquiring application of the speed dial ID
            for (int i = 0; i < 4; i++) {
                mDialLayoutIds[i] = mDialRoot.getChildAt(i).getId();
            }
        }
    }

    /**
     * Shows the grid that matches num tiles, sizes it, and copies the ids of its first num
     * children into mLayoutIds; the grid needs at least num children.
     */
    protected void setGrid(int num) {
        mLayoutIds = new int[num];
        clock_height = getResources().getDimension(R.dimen.clock_item_height);
        DisplayMetrics dm = SimpleHomeUtil.getDisplayMetrics(SimpleHomeActivity.this);
        final GridLayout root12 = (GridLayout) findViewById(R.id.home_root_12);
        final GridLayout root15 = (GridLayout) findViewById(R.id.home_root_15);
        final GridLayout root9 = (GridLayout) findViewById(R.id.home_root_9);

        // The 12 and 15 branches toggle those two grids' visibility; the 9 branch only points
        // mRoot at its grid.
        if (num == SimpleHomeUtil.GRID_12) {
            root12.setVisibility(View.VISIBLE);
            root15.setVisibility(View.GONE);
            mRoot = root12;
        } else if (num == SimpleHomeUtil.GRID_15) {
            root12.setVisibility(View.GONE);
            root15.setVisibility(View.VISIBLE);
            mRoot = root15;
        } else if (num == SimpleHomeUtil.GRID_9) {
            mRoot = root9;
        }

        // Sizing needs mRoot and clock_height, both set above.
        setGridItemSize(dm, clock_height);

        if (mRoot != null) {
            // Get the application ID
            for (int i = 0; i < num; i++) {
                mLayoutIds[i] = mRoot.getChildAt(i).getId();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed for both down and up events, so it never leaves this screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called when the application icon is clicked.
     * @param v The View that was clicked.
     */
    public void onAppItemClick(View v){

        // Called with the tapped tile view; a null view is ignored.
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Main grid match by view id; this loop breaks without returning, so the speed dial ids
        // are still checked afterwards.
        for (int i = 0; i < mLayoutIds.length; i++) {
            if (mLayoutIds[i] == id) {
                startItem(i);
                break;
            }
        }

        //Acquire the clicked from the speed dial
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            // mDialLayoutIds only exists on new-layout devices, which is why this lookup is gated
            // by the same flag.
            for (int i = 0; i < mDialLayoutIds.length; i++) {
                if (mDialLayoutIds[i] == id) {
                    startDialItem(i);
                    return;
                }
            }
        }

        return;
    }

    /**
     * Starts the speed dial item at the given position.
     * @param order The position of the application to be started.
     */
    private void startDialItem(int order) {
        // An index past the list end means the tile has no item, so the tap is ignored.
        if (mDialsItems.size() <= order) {
            return;
        }

        SimpleHomeItem item = mDialsItems.get(order);

        int kind = item.getKind();

        switch (kind) {

            case SimpleHomeItem.ITEM_KIND_APP: // application
                // Items with a positive id go through the contacts and phone permission check
                // before starting; speed dial folders are ignored.
                if(item.getId() > 0){
                    permissionsCheckForSpeedDial(order);
                }else{
                    startApplication(item);
                }
                break;
            default:
                break;
        }
        return;
    }

    private void startItem(int order) {
        // Same bounds rule as startDialItem; main tiles also open folders.
        if (mHomeItems.size() <= order) {
            return;
        }

        SimpleHomeItem item = mHomeItems.get(order);
        int kind = item.getKind();

        switch (kind) {

            case SimpleHomeItem.ITEM_KIND_APP: // application
                // Positive id means the item needs the permission check; the checker reads the
                // list chosen by the device layout flag at the stored index.
                if(item.getId() > 0){
                    permissionsCheckForSpeedDial(order);
                }else{
                    startApplication(item);
                }
                break;
            case SimpleHomeItem.ITEM_KIND_FOLDER: // folder
                startFolder(item);
                break;
            default:
                break;
        }
        return;
    }

    private void startApplication(SimpleHomeItem item) {
        // A placeholder for an installing app opens the install session's details screen instead
        // of the app.
        if (item instanceof PromiseItem) {
            try {
                startActivity(((PromiseItem) item).getSession().getDetailsIntent());
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, e.toString());
            }
            return;
        }

        ComponentName cmp = item.getComponentName();
        long profileId = item.getProfileId();
        // Resolves the stored profile serial number into the user who owns the app.
        UserHandle user = mUserManager.getUserForSerialNumber(profileId);

        // No component or an unavailable profile is reported as uninstalled.
        if (cmp == null || profileId == SimpleHomeUtil.UNAVAILABLE_PROFILE_ID) {
            uninstalledApplication();
            return;
        }

        // A package that is not available, or an activity disabled for that user, shows the
        // disabled toast; an IllegalArgumentException from the checks is treated as uninstalled.
        try {
            if (!ApplicationManager.isAppAvailable(
                        getApplicationContext(), cmp.getPackageName()) ||
                        !mLauncherApps.isActivityEnabled(cmp, user)) {
                disabledAplication();
                return;
            }
        } catch (IllegalArgumentException e) {
            uninstalledApplication();
            return;
        }

        // A null intent from the builder is reported as uninstalled.
        Intent intent = createStartApplicationIntent(item);
        if (intent != null) {
            try {
                // Apps of the current user start directly; apps in other profiles go through
                // LauncherApps with only the component.
                if (user.equals(Process.myUserHandle())) {
                    startActivity(intent, mOptions);
                } else {
                    mLauncherApps.startMainActivity(intent.getComponent(),
                            user, null, mOptions);
                }
            } catch (ActivityNotFoundException e) {
                disabledAplication();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            uninstalledApplication();
        }
    }

    /**
     * Stores the tile index and raises the flag, then asks only for the permissions still denied
     * in the contacts and phone groups; if none are denied the item starts at once, else the
     * request flows to onRequestPermissionsResult.
     */
    private void permissionsCheckForSpeedDial(int order){
        mItemNumTemp = order;

        mCheckPermissionForSpeedDial = true;
        //Display the alert regarding security
        final String[] permission_grps = new String []{
                        Manifest.permission_group.CONTACTS,
                        Manifest.permission_group.PHONE
        };

        // Get the alerted permission
        String[] permissions = PermissionUtil.getAllDeniedPermissionsFromGrps(this, permission_grps);

        if (permissions.length == 0) {
            if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                startApplication(mDialsItems.get(mItemNumTemp));
            } else {
                startApplication(mHomeItems.get(mItemNumTemp));
            }
        } else {
            requestNeededPermissionsWithDialog(permissions);
        }
    }

    /**
     * Show dialog of request to get the needed permissions.
     * @param permissions the array of needed permissions
     */
    private void requestNeededPermissionsWithDialog(final String[] permissions) {
        // A non-empty rationale shows a dialog first and requests on OK; an empty rationale
        // requests immediately. A null or empty array does nothing.
        if (permissions != null && permissions.length > 0) {
            String message = PermissionUtil.getRationaleTextMessage(this, permissions, mCheckPermissionForSpeedDial);
            if (!TextUtils.isEmpty(message)) {
                showSOMCDialog_1(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(permissions, PermissionUtil.REQUEST_PERMISSION);
                    }
                });
            } else {
                requestPermissions(permissions, PermissionUtil.REQUEST_PERMISSION);
            }
        }
    }

    /**
     * Builds the argument bundle that AlertDialogFragment reads; the flag decides whether the
     * dialog is held in mSOMC_Dialog_3 or mSOMC_Dialog_1.
     */
    private void showSOMCDialog_1(String msg, DialogInterface.OnClickListener callback) {
        Bundle bundle = new Bundle();
        bundle.putString("message", msg);
        bundle.putString("message_title",
                        getString(R.string.simple_home_somc_dialog1_title_txt,
                                        getString(R.string.app_name)));
        bundle.putString("massage_sub_title",
                        getString(R.string.simple_home_somc_dialog1_body1_txt,
                                        getString(R.string.app_name)));
        bundle.putInt("pos_btn_str_res", android.R.string.ok);
        bundle.putInt("neg_btn_str_res", 0);
        bundle.putInt("type", AlertDialogFragment.RATIONALE_DIALOG);

        // Each branch stores the dialog in its static field and clears it again on dismiss.
        if (mCheckPermissionForSpeedDial) {
            mSOMC_Dialog_3 = new AlertDialogFragment();
            mSOMC_Dialog_3.setArguments(bundle);
            mSOMC_Dialog_3.setPositiveListener(callback);
            mSOMC_Dialog_3.show(getFragmentManager(), null);
            mSOMC_Dialog_3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mSOMC_Dialog_3 = null;
                }
            });
        } else {
            mSOMC_Dialog_1 = new AlertDialogFragment();
            mSOMC_Dialog_1.setArguments(bundle);
            mSOMC_Dialog_1.setPositiveListener(callback);
            mSOMC_Dialog_1.show(getFragmentManager(), null);
            mSOMC_Dialog_1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mSOMC_Dialog_1 = null;
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {

        // Marks the next onResume to refresh the clock even though no pause occurred.
        mIsOnRequestPermissionResult = true;
        switch (requestCode) {
            case PermissionUtil.REQUEST_PERMISSION: {

                // An empty permissions array is what the platform delivers when the request was
                // interrupted, so nothing is decided.
                if (permissions != null && permissions.length == 0) {
                    return;
                }

                Set<String> denied_permission_grps = new HashSet<String>();
                Set<String> denied_permission_grps_new = new HashSet<String>();

                // Collects denied entries by index, as raw permission names on Q or later and as
                // group names below Q; grantResults is read at the same index as permissions.
                if (permissions != null) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            if (SimpleHomeUtil.isSDKQOrHigher()) {
                                denied_permission_grps_new.add(permissions[i]);
                            } else {
                                denied_permission_grps.add(PermissionUtil.getPermissionGroupName(this, permissions[i]));
                            }
                        }
                    }
                }

                // Any denial during a tile check shows dialog 2, whose positive button opens this
                // app's settings page.
                if ((denied_permission_grps.size() > 0 || denied_permission_grps_new.size() > 0)
                                && mCheckPermissionForSpeedDial) {
                    String message = null;
                    if (SimpleHomeUtil.isSDKQOrHigher()) {
                        message = PermissionUtil.createRationalemessageAboveQ(this, denied_permission_grps_new, mCheckPermissionForSpeedDial);
                    } else {
                        message = PermissionUtil.createRationalemessage(this, denied_permission_grps, mCheckPermissionForSpeedDial);
                    }

                    showSOMCDialog_2(message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = PermissionUtil.createSettingAppInfoViewIntent(
                                            getPackageName());
                            startActivity(intent);
                        }
                    });
                }

                //If permission has been granted, the corresponding speed dial it starts.
                if (mCheckPermissionForSpeedDial &&
                                (denied_permission_grps.size() == 0
                                && denied_permission_grps_new.size() == 0) &&
                                mItemNumTemp != -1) {
                    if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                        startApplication(mDialsItems.get(mItemNumTemp));
                    } else {
                        startApplication(mHomeItems.get(mItemNumTemp));
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shows SOMC permission dialog 2 for SpeedDial.
     * @param msg to show
     */
    @SuppressLint("StringFormatInvalid")
    private void showSOMCDialog_2(String msg, DialogInterface.OnClickListener callback) {
        // An empty message shows no dialog.
        if (!TextUtils.isEmpty(msg)) {
            Bundle bundle = new Bundle();
            bundle.putString("message", msg);
            bundle.putString("message_title",
                            getString(R.string.simple_home_somc_dialog2_title_txt,
                                            getString(R.string.app_name)));
            bundle.putString("massage_sub_title",
                            getString(R.string.simple_home_somc_dialog2_body1_txt,
                                            getString(R.string.app_name)));
            bundle.putInt("pos_btn_str_res",
                            R.string.simple_home_somc_dialog2_continue_btn_txt);
            bundle.putInt("neg_btn_str_res",
                            android.R.string.cancel);
            bundle.putInt("type", AlertDialogFragment.INFORMATIVE_DIALOG);

            mSOMC_Dialog_2 = new AlertDialogFragment();
            mSOMC_Dialog_2.setPositiveListener(callback);
            mSOMC_Dialog_2.setArguments(bundle);
            mSOMC_Dialog_2.show(getFragmentManager(), null);
            mSOMC_Dialog_2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mSOMC_Dialog_2 = null;
                }
            });
        }
    }

    /**
     * Builds the launch intent for the item's component; a positive item id is added as the string
     * extra "id", so id 7 becomes "7". Returns null for a null item or component.
     */
    private Intent createStartApplicationIntent(SimpleHomeItem item) {
        if (item == null) {
            return null;
        }

        ComponentName cmp = item.getComponentName();
        if (cmp == null) {
            return null;
        }

        Intent intent = ApplicationManager.createAppIntent(getApplicationContext(), cmp);
        int id = item.getId();
        if (intent != null && id > 0) {
            intent.putExtra("id", Integer.toString(id));
        }
        return intent;
    }

    /**
     * Show a toast about disabled application.
     */
    private void disabledAplication() {
        showToast(R.string.error_app_disabled);
    }

    private void uninstalledApplication() {
        showToast(R.string.error_app_uninstalled);
    }

    /**
     * The instanceof check also skips a toast without a view; each direct TextView child gets the
     * configured size in dp.
     */
    protected void showToast(int resId) {
        if (mToast == null) {
            mToast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(resId);
        }

        int textSize = getResources().getInteger(R.integer.toast_text_size);
        View view = mToast.getView();
        if (view instanceof ViewGroup) {
            ViewGroup vgroup = (ViewGroup) view;
            for (int i = 0; i < vgroup.getChildCount(); i++) {
                View v = vgroup.getChildAt(i);
                if (v instanceof TextView) {
                    TextView t = (TextView) v;
                    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                }
            }
        }
        mToast.show();
    }

    /**
     * Show folder in app-list area.
     * @param item :target item
     */
    private void startFolder(SimpleHomeItem item) {
        // Opens the folder screen with the folder's description; CLEAR_TOP reuses an existing
        // instance in the task, and start failures are only logged.
        Intent intent = new Intent(getApplicationContext(), NormalAppListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("folder",
                        createFolderParcelable(item));
        try {
            startActivity(intent, mOptions);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, e);
        } catch (NullPointerException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Bundles the folder's editability, label resource, preference key and the factory's app-list
     * key for the folder screen.
     */
    private FolderItemParcelable createFolderParcelable(SimpleHomeItem item) {
        boolean isEditable = item.getFolderEditable();
        int labelId = item.getLabelId();
        String prefKey = item.getPreferenceKey();
        String keyAppPrefs = getFactory().getAppListPrefKey(mHomeItems);
        return new FolderItemParcelable(isEditable, labelId,
                        prefKey, keyAppPrefs);
    }

    @Override
    protected void onStart() {
        // Items are rebuilt on every start so edits made on other screens appear when returning.
        super.onStart();
        Resources resource = getResources();
        // Density must be set before binding, because setFolderLayout only draws previews when it
        // is above 0.
        mDensity = resource.getDisplayMetrics().density;
        // Main items load and bind first; on new-layout devices the speed dial follows.
        prepareHomeItems();
        setLayout(mHomeItems);
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            prepareDialHomeItems();
            setDialLayout(mDialsItems);
        }
    }

    /**
     * Lazily creates the factory on first use, and again after releaseFactory.
     */
    protected SimpleHomeItemFactory getFactory() {
        if (mItemFactory == null) {
            mItemFactory = new SimpleHomeItemFactory(getApplicationContext());
        }
        return mItemFactory;
    }

    /**
     * Frees the factory's resources and drops it, so a later getFactory builds a new one.
     */
    protected void releaseFactory() {
        if (mItemFactory != null) {
            mItemFactory.releaseResources();
            mItemFactory = null;
        }
    }

    private void prepareHomeItems() {
        // After an upgrade the stored resource ids are checked once and the flag is cleared.
        if (SimpleHomeUtil.isUpgraded(this)) {
            ApplicationManager.checkResourceId(this);
            SimpleHomeUtil.setIsUpgraded(this, false);
        }

        mHomeItems = getFactory().getSavedHomeItems();
        // With nothing saved, one default item per grid cell is created and saved; for example 4
        // columns by 3 rows gives 12 items.
        if (mHomeItems == null) {
            mHomeItems = new ArrayList<SimpleHomeItem>();
            int size = mRoot.getColumnCount() * mRoot.getRowCount();
            mHomeItems = getFactory().createHomeItem(size);
            getFactory().updateSavedItems(mHomeItems);
            getFactory().saveHomeItems(mHomeItems);
        }
        // The package maps are rebuilt from the fresh list so badge callbacks match the current
        // items.
        loadPackage2HomeItems();
    }

    //Create a speed dial
    private void prepareDialHomeItems() {
        // Dial items are rebuilt through the factory on each start, sized from the dial grid's
        // cells.
        mDialsItems = new ArrayList<SimpleHomeItem>();
        int size = mDialRoot.getColumnCount() * mDialRoot.getRowCount();
        mDialsItems = getFactory().createDialHomeItem(size, this);
        loadDialPackage2HomeItems();
    }

    /**
     * Records the current font scale and density, then applies either the huge font or the saved
     * font setting, forces the saved or the largest display density, and marks the work done so
     * onResume skips it next time.
     */
    private void changeFontSizeAndDisplaySize(Context context) {
        float fontScale = getResources().getConfiguration().fontScale;
        PrefUtil.applyValue(this, "originalFontSize", fontScale);
        PrefUtil.applyValue(this, "originalDisplaySize", getResources().getConfiguration().densityDpi);

        boolean isFontSizeCheckboxIsChecked = PrefUtil.getValue(this, "fontSizeCheckboxIsChecked", false);
        Setup setup = new Setup(this);

        float originalFontSize = PrefUtil.getValue(this, "settingFontSize", -1f);

        if (isFontSizeCheckboxIsChecked) {
            setup.setFontScaleHuge();
        } else {
            originalFontSize = PrefUtil.getValue(context, "settingFontSize", -1f);
            if (originalFontSize > 0) {
                // A saved font equal to the huge scale is replaced by the current scale.
                if (originalFontSize == Setup.FONT_SCALE_HUGE) {
                    originalFontSize = fontScale;
                }
                setup.setFontScaleWithParam(originalFontSize);
            }
        }
        int originalDisplaySize = PrefUtil.getValue(context, "settingDisplaySize", -1);
        // A saved density above 0 is forced; otherwise the largest density from
        // DisplayDensityUtils is forced.
        if (originalDisplaySize > 0) {
            WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            DisplayDensityUtils.setForcedDisplayDensity(wm.getDefaultDisplay().getDisplayId(), originalDisplaySize);
        } else {
            DisplayDensityUtils displayDensityUtils = new DisplayDensityUtils(context);
            WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            DisplayDensityUtils.setForcedDisplayDensity(wm.getDefaultDisplay().getDisplayId(),
                            displayDensityUtils.getLargestDensity());
        }

        // Prevents onResume from running this again until the flag is cleared.
        PrefUtil.applyValue(this, "isRestoredOriginalFontAndDisplaySize", true);
        PrefUtil.applyValue(this, "isRecoverOriginalFontAndDisplaySize", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsSimpleHomeActivity) {
            // On first run only, the flag is stored and the setup screen is opened; returning here
            // skips the clock refresh and receiver registration for this resume.
            if (!SimpleHomeUtil.isAlreadyStarted(getApplicationContext())) {
                SimpleHomeUtil.setAlreadyStarted(getApplicationContext() , true);
                Intent intent = new Intent();
                intent.setClassName(getPackageName(),
                                "com.velnenor.simplehome.SetupActivityFromSetting");
                startActivity(intent, mOptions);
                return;
            }
            // Font and display size are changed only when not yet restored.
            if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
                boolean isRestoreOriginalFontAndDisplaySize =
                                PrefUtil.getValue(this, "isRestoredOriginalFontAndDisplaySize", false);
                if (!isRestoreOriginalFontAndDisplaySize) {
                    changeFontSizeAndDisplaySize(this);
                }
            }
        }

        // The clock refresh runs after a pause, which clears mHomeButtonPressed, or after a
        // permission result.
        if (!mHomeButtonPressed || mIsOnRequestPermissionResult) {
            if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                mAmpmTextClock = (TextClock) findViewById(R.id.ampm_spe);
            } else {
                mAmpmTextClock = (TextClock) findViewById(R.id.ampm);
            }

            // The AM/PM clock is hidden in 24-hour mode and shown with the 12-hour pattern
            // otherwise.
            if (mAmpmTextClock.is24HourModeEnabled()) {
                mAmpmTextClock.setVisibility(View.GONE);
            } else {
                mAmpmTextClock.setVisibility(View.VISIBLE);
                mAmpmTextClock.setFormat12Hour(getString(R.string.ampmformat_12hour));
            }
            // Clears the press tracking, so a press that never saw UP or CANCEL does not block
            // later taps.
            mTouchDownFlg = false;

            if (!mHomeButtonPressed) {
                mHomeButtonPressed = true;
            }

            if (mIsOnRequestPermissionResult) {
                mIsOnRequestPermissionResult = false;
            }
        }

        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            updateClockFormat();
        }

        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
            setDateTextClockBold();
        }

        // Registered on each resume and unregistered in onPause, so only one receiver is active at
        // a time.
        registerInternalPackageChangedReceiver();
    }

    /**
     * Sets the big clock's 12-hour pattern: the Japanese pattern when the default language is
     * JAPAN_LANGUAGE and 24-hour format is off, the general pattern otherwise.
     */
    private void updateClockFormat() {
        TextClock clock = (TextClock) findViewById(R.id.time_part_spe);

        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
            clock.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        Configuration config = getResources().getConfiguration();
        Locale mLocale = config.locale;
        String language = Locale.getDefault().getLanguage();
        boolean is24HourMode = DateFormat.is24HourFormat(SimpleHomeActivity.this);

        if (language.equals(JAPAN_LANGUAGE) && !is24HourMode) {
            clock.setFormat12Hour(JAPAN_FORMAT12HOUR);
        } else {
            clock.setFormat12Hour(GENERAL_FORMAT12HOUR);
        }
    }

    /**
     * Makes both date clocks of the new layout bold.
     */
    private void setDateTextClockBold() {
        ((TextClock) findViewById(R.id.date_01_spe)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        ((TextClock) findViewById(R.id.date_02_spe)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    /**
     * Rebuilds the main-grid and folder maps keyed by package and user; this app's own package is
     * skipped, and two items with the same key leave only the later one.
     */
    private void loadPackage2HomeItems() {
        UserManager um = SimpleHomeUtil.getUserManager(this);

        if (mPackage2DesktopAppItems != null) {
            mPackage2DesktopAppItems.clear();
        }

        for (SimpleHomeItem item: mHomeItems) {
            // App items are assumed to carry a component name here.
            if (item.getKind() == SimpleHomeItem.ITEM_KIND_APP
                            && !item.getComponentName().getPackageName().equals(getPackageName())) {
                UserHandle user = um.getUserForSerialNumber(item.getProfileId());
                ComponentName cn = item.getComponentName();

                PackageUserKey pkUserKey = new PackageUserKey(cn.getPackageName(), user);
                mPackage2DesktopAppItems.put(pkUserKey, item);
            }
        }

        if (mPackage2FolderAppItems != null) {
            mPackage2FolderAppItems.clear();
        }

        // Folder contents come from the customization preferences, excluding the app list; entries
        // without a component are skipped.
        ArrayList<SimpleHomeItem> allAppItems = mCustomizePrefs.loadAppsFromXMLExcAppList(getFactory());
        for (SimpleHomeItem item : allAppItems) {
            UserHandle user = um.getUserForSerialNumber(item.getProfileId());
            ComponentName cn = item.getComponentName();
            if (cn != null && !cn.getPackageName().equals(getPackageName())) {
                PackageUserKey pkUserKey = new PackageUserKey(cn.getPackageName(), user);
                mPackage2FolderAppItems.put(pkUserKey,item);
            }
        }
    }

    //Speed dial
    private void loadDialPackage2HomeItems() {
        // Same rebuild for speed dial app items.
        UserManager um = SimpleHomeUtil.getUserManager(this);
        if (mPackage2DialDesktopAppItems != null) {
            mPackage2DialDesktopAppItems.clear();
        }

        for (SimpleHomeItem item: mDialsItems) {
            if (item.getKind() == SimpleHomeItem.ITEM_KIND_APP
                            && !item.getComponentName().getPackageName().equals(getPackageName())) {
                UserHandle user = um.getUserForSerialNumber(item.getProfileId());
                ComponentName cn = item.getComponentName();

                PackageUserKey pkUserKey = new PackageUserKey(cn.getPackageName(), user);
                mPackage2DialDesktopAppItems.put(pkUserKey, item);
            }
        }
    }

    /**
     * Binds items to tiles by position: item i goes to the view with id mLayoutIds[i], drawn as an
     * app or folder and given the press listener; badge and install listeners are attached
     * afterwards.
     */
    protected void setLayout(ArrayList<SimpleHomeItem> pressItems) {
        int current = 0;
        FrameLayout mFrameLayout;
        for (SimpleHomeItem element : pressItems) {
            mFrameLayout = (FrameLayout) findViewById(mLayoutIds[current]);
            if (mFrameLayout == null) {
                continue;
            } else {
                //Set up for application (1) and folder (2) layout
                int kind = element.getKind();
                if (kind == SimpleHomeItem.ITEM_KIND_APP) {
                    setAppLayout(mFrameLayout, element);
                } else if (kind == SimpleHomeItem.ITEM_KIND_FOLDER) {
                    setFolderLayout(mFrameLayout, element);
                }

                mFrameLayout.setOnTouchListener(mTouchListener);
            }

            if (DEBUG) {
                Log.d(TAG, "set layout item " + current + " { genre=" + element.getGenre()
                                + " : kind=" + element.getKind()
                                + " : cmp=" + element.getComponentName()
                                + " : icon id=" + element.getIconId()
                                + " : icon uri=" + element.getIconUri()
                                + " : label=" +element.getLabel()
                                + " : label uri=" + element.getLabelUri()
                                + " : pref key=" + element.getPreferenceKey()
                                + " : folder items=" + element.getFolderItems()
                                + " : pair id=" + element.getId()
                                + " }");
            }
            current++;
        }

        // The badge and installer listeners added here are removed in onStop.
        updateBadge();
        updatePromiseIcon();
    }

    //Speed dial
    protected void setDialLayout(ArrayList<SimpleHomeItem> dialItems) {
        // Binds dial items to dial tiles by position and attaches the badge listener; dial tiles
        // get no install placeholders.
        int current = 0;
        FrameLayout mDilaFrameLayout = null;
        for (SimpleHomeItem element : dialItems) {
            mDilaFrameLayout = (FrameLayout) findViewById(mDialLayoutIds[current]);
            if (mDilaFrameLayout == null) {
                continue;
            } else {
                int kind = element.getKind();
                if (kind == SimpleHomeItem.ITEM_KIND_APP) {
                    setAppLayout(mDilaFrameLayout, element);
                } else if (kind == SimpleHomeItem.ITEM_KIND_FOLDER) {
                    setFolderLayout(mDilaFrameLayout, element);
                }
                mDilaFrameLayout.setOnTouchListener(mTouchListener);
            }
            current++;
        }

        updateBadge();
    }

    /**
     * Picks the drawing path: a positive id draws the paired style, a missing or unavailable app
     * draws the placeholder, anything else draws normally.
     */
    private void setAppLayout(FrameLayout mFrameLayout, SimpleHomeItem element) {
        if (element.getId() > 0) {
            setAppLayoutPairApp(mFrameLayout, element);
            return;
        }

        ComponentName cmp = element.getComponentName();
        long profileId = element.getProfileId();

        if (cmp == null || profileId == SimpleHomeUtil.UNAVAILABLE_PROFILE_ID) {
            setAppLayoutNotAppRelief(mFrameLayout, element);
            return;
        } else {
            try {
                // An IllegalArgumentException from the availability check is treated like an
                // unavailable app.
                if (!ApplicationManager.isAppAvailable(
                            getApplicationContext(), cmp.getPackageName())) {
                    setAppLayoutNotAppRelief(mFrameLayout, element);
                    return;
                }
            } catch (IllegalArgumentException e) {
                setAppLayoutNotAppRelief(mFrameLayout, element);
                return;
            }
        }
        setAppLayoutUsually(mFrameLayout,element);
    }

    /**
     * Icon source order: install placeholder drawable with progress, then an icon from a provider
     * URI, then an icon resource id, then the launcher icon, then the platform default; new-layout
     * devices wrap each through BaseIconFactory for the current user.
     */
    private void setAppLayoutUsually(FrameLayout mFrameLayout, SimpleHomeItem element) {
        TextView title = (TextView) mFrameLayout.findViewById(R.id.item_name);
        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
            title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        ImageView icon = (ImageView) mFrameLayout.findViewById(R.id.item_icon);
        ProgressBar progress = (ProgressBar) mFrameLayout.findViewById(R.id.item_progress);
        setAppLayoutLabel(title,element,true);
        getResources().getDimension(R.dimen.home_spe_item_icon_width);
        // With the zoomed background the title sits bottom-centered with side margins.
        if (SimpleHomeUtil.isZoomInBackground()) {
            LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            int margin = (int) getResources().getDimension(R.dimen.home_spe_name_margin_rl);
            titleParam.leftMargin = margin;
            titleParam.rightMargin = margin;
            title.setLayoutParams(titleParam);
        }
        // Promise icon
        if (element instanceof PromiseItem) {
            if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                BaseIconFactory iconFactory = new BaseIconFactory(this);
                Bitmap promiseIcon = iconFactory.createBadgedIconBitmap(((PromiseItem) element).getDrawable(),
                        Process.myUserHandle());
                icon.setImageBitmap(promiseIcon);
            } else {
                icon.setImageDrawable(((PromiseItem) element).getDrawable());
            }
            // Progress shows only for placeholders; the else path hides it, since a tile may have
            // shown a placeholder earlier.
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(((PromiseItem) element).getProgress());
        } else {
            Uri iconUri = element.getIconUri();
            if (iconUri != null) {
                //setIconFromProvider
                if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                    BaseIconFactory iconFactory = new BaseIconFactory(this);
                    Bitmap providerIcon = iconFactory.createBadgedIconBitmap(getFactory().getIconFromProvider(iconUri),
                            Process.myUserHandle());
                    icon.setImageBitmap(providerIcon);
                } else {
                    icon.setImageDrawable(getFactory().getIconFromProvider(iconUri));
                }
            } else {
                int iconId = element.getIconId();
                if (iconId > 0) {
                    if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                        BaseIconFactory iconFactory = new BaseIconFactory(this);
                        Bitmap appListIcon = iconFactory.createBadgedIconBitmap(
                                SimpleHomeUtil.getDrawableForIconId(this, iconId), Process.myUserHandle());
                        icon.setImageBitmap(appListIcon);
                    } else {
                        icon.setImageDrawable(SimpleHomeUtil.getDrawableForIconId(this, iconId));
                    }
                } else {
                    long profileId = element.getProfileId();
                    ComponentName cmp = element.getComponentName();
                    Drawable appIcon = ApplicationManager.getLauncherAppIcon(
                            getApplicationContext(), cmp , profileId);
                    // No launcher icon found falls back to the platform default icon.
                    if (appIcon == null) {
                        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                            BaseIconFactory iconFactory = new BaseIconFactory(this);
                            Bitmap oldTypeIcon = iconFactory.createBadgedIconBitmap(
                                    getResources()
                                      .getDrawable(APP_DEFAULT_IMAGE_RESOURCE_ID), Process.myUserHandle());
                            icon.setImageBitmap(oldTypeIcon);
                        } else {
                            icon.setImageDrawable(getResources()
                                    .getDrawable(APP_DEFAULT_IMAGE_RESOURCE_ID));
                        }
                    } else {
                        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                            BaseIconFactory iconFactory = new BaseIconFactory(this);
                            Bitmap colorIcon = iconFactory.createBadgedIconBitmap(appIcon, Process.myUserHandle());
                            icon.setImageBitmap(colorIcon);
                        } else {
                            icon.setImageDrawable(appIcon);
                        }
                    }
                }
            }
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Paired items show a label and, when an icon URI exists, a provider icon; the icon is left
     * unchanged without one.
     */
    private void setAppLayoutPairApp(FrameLayout mFrameLayout, SimpleHomeItem element) {
        TextView title = (TextView) mFrameLayout.findViewById(R.id.item_name);
        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
            title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        setAppLayoutLabel(title, element, true);
        ImageView icon = (ImageView) mFrameLayout.findViewById(R.id.item_icon);

        Uri iconUri = element.getIconUri();
        if (iconUri != null) {
            icon.setImageDrawable(getFactory().getIconFromProvider(iconUri));
        }
    }

    /**
     * Placeholder tile: the false flag leaves the label empty, the default icon is shown and
     * progress is hidden.
     */
    private void setAppLayoutNotAppRelief(FrameLayout mFrameLayout, SimpleHomeItem element) {
        TextView title = (TextView) mFrameLayout.findViewById(R.id.item_name);
        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
            title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        setAppLayoutLabel(title, element, false);
        ImageView icon = (ImageView) mFrameLayout.findViewById(R.id.item_icon);
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            BaseIconFactory iconFactory = new BaseIconFactory(this);
            Bitmap colorIcon = iconFactory.createBadgedIconBitmap(
                    getResources()
                        .getDrawable(APP_DEFAULT_IMAGE_RESOURCE_ID), Process.myUserHandle());
            icon.setImageBitmap(colorIcon);
        } else {
            icon.setImageDrawable(getResources()
                            .getDrawable(APP_DEFAULT_IMAGE_RESOURCE_ID));
        }
        ProgressBar progress = (ProgressBar) mFrameLayout.findViewById(R.id.item_progress);
        progress.setVisibility(View.GONE);
    }

    /**
     * With useLabelUri the label comes from the provider URI or the stored label; otherwise, or
     * when it resolves to null, it is empty.
     */
    private void setAppLayoutLabel(TextView title, SimpleHomeItem element, boolean useLabelUri) {
        String label = null;
        Uri labelUri = null;
        if (useLabelUri) {
            labelUri = element.getLabelUri();
            if (labelUri != null) {
                label = getFactory().getLabelFromProvider(labelUri);
            } else {
                label = element.getLabel();
            }
        }

        if (label == null) {
            label = "";
        }

        //Now changing the TextView
        boolean isEncodingNoJapanese = false;
        int byteLength = 0;
        try {
            byteLength = label.getBytes("UTF-8").length;
            // UTF-8 length equals the char count only when every character is ASCII, which marks
            // an all-ASCII label.
            if (byteLength == label.length()) {
                isEncodingNoJapanese = true;
            }

            // "Calculator Pro" is 14 ASCII bytes, over 10, so it scales to 10/11; six Japanese
            // characters are 18 bytes, over 15, so 10/12; five of them are 15 bytes and stay at 1.
            if (isEncodingNoJapanese && byteLength > BASE_TEXT_BYTES_ASCII) {
                title.setTextScaleX(TEXT_REDUCTION_RATIO_ASCII);

            } else if ( byteLength > BASE_TEXT_BYTES) {
                title.setTextScaleX(TEXT_REDUCTION_RATIO);
            } else {
                title.setTextScaleX(1);
            }
        } catch (UnsupportedEncodingException e) {
            Log.w(TAG,e);
        }

        title.setText(label);
    }

    /**
     * Draws a folder tile: label from a resource id or the stored label, scaled like app labels,
     * then a preview of the folder's apps or a fixed icon.
     */
    private void setFolderLayout(FrameLayout mFrameLayout, SimpleHomeItem element) {
        TextView title = (TextView) mFrameLayout.findViewById(R.id.item_name);
        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
            title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        ImageView icon = (ImageView) mFrameLayout.findViewById(R.id.item_icon);

        if (SimpleHomeUtil.isZoomInBackground()) {
            LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParam.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            int margin = (int) getResources().getDimension(R.dimen.home_spe_name_margin_rl);
            titleParam.leftMargin = margin;
            titleParam.rightMargin = margin;
            title.setLayoutParams(titleParam);
        }

        int nameId = element.getLabelId();
        String name = "";
        // A label id of 0 means the stored label text is used.
        if (nameId == 0) {
            name = element.getLabel();
        } else {
            name = getResources().getString(nameId);
        }
        //Now changing the TextView
        boolean isEncodingNoJapanese = false;
        int byteLength = 0;
        try {
            byteLength = name.getBytes("UTF-8").length;
            if (byteLength == name.length()) {
                isEncodingNoJapanese = true;
            }

            if (isEncodingNoJapanese && byteLength > BASE_TEXT_BYTES_ASCII) {
                title.setTextScaleX(TEXT_REDUCTION_RATIO_ASCII);

            } else if ( byteLength > BASE_TEXT_BYTES) {
                title.setTextScaleX(TEXT_REDUCTION_RATIO);
            } else {
                title.setTextScaleX(1);
            }
        } catch (UnsupportedEncodingException e) {
             e.printStackTrace();
        }

        title.setText(name);

        // The preview is drawn only after onStart set the density and when the folder item string
        // is not empty.
        if (mDensity > 0 && !"".equals(element.getFolderItems())) {
            String pref = element.getPreferenceKey();
            Set<String> components = mCustomizePrefs.getComponents(pref);

            ArrayList<SimpleHomeItem> matchItems = new ArrayList<SimpleHomeItem>();
            //loop each individual component for match the installed apps.
            if (components != null) {
                for (String currentComp : components) {
                    // Each stored entry reads component:profile with an optional :order; for
                    // example "pkg/.Main:0:3" gives that component, profile 0 and order 3.
                    String[] compArray = currentComp.split(":");
                    ComponentName componentName = ComponentName.unflattenFromString(compArray[0]);
                    long profileId = Integer.parseInt(compArray[1]);
                    SimpleHomeItem app = mAppManager.getLauncherApp(
                                    getApplicationContext(), componentName , profileId);
                    if (app != null) {
                        if (compArray.length > 2) {
                            app.setOrder(Integer.parseInt(compArray[2]));
                        }
                        matchItems.add(app);
                    } else {
                        // App not installed yet. Find promise apps.
                        ConcurrentHashMap<Integer, InstallSession> currentInstallSessionMap =
                                        mPackageInstallerHandler.getInstallSessions();
                        for (InstallSession session : currentInstallSessionMap.values()) {
                            if (componentName.getPackageName().equals(session.getPackageName())) {
                                PromiseItem promiseApp =
                                        mAppManager.getPromiseApp(session, componentName , profileId);
                                if (compArray.length > 2) {
                                    promiseApp.getBaseItem()
                                                .setOrder(Integer.parseInt(compArray[2]));
                                }
                                matchItems.add(promiseApp);
                            }
                        }
                    }
                }
            }
            // Two or more apps are sorted: alphabetically for app-list and editable folders, by
            // stored order otherwise.
            if (matchItems.size() > 1) {
                if ((ApplicationManager.isAppListFolderItem(element)
                        || ApplicationManager.isEditableFolderItem(element))) {
                    ApplicationManager.sort(
                        getApplicationContext(), matchItems, ApplicationManager.SORT_TYPE_ABC_ASC);
                } else {
                    ApplicationManager.sort(
                            getApplicationContext(),
                            matchItems,
                            ApplicationManager.SORT_TYPE_ORDER_ASC);
                }
            }

            SimpleHomeFolderImage folderImage = new SimpleHomeFolderImage(SimpleHomeActivity.this, matchItems, mDensity);

            icon.setImageDrawable(folderImage);
        } else {
            // A folder without preview uses its icon resource, else the default folder image for
            // the layout variant.
            int iconId = element.getIconId();
            if (iconId > 0) {
                icon.setImageDrawable(getResources().getDrawable(iconId));
            } else {
                if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                    BaseIconFactory iconFactory = new BaseIconFactory(this);
                    Bitmap folderIcon = iconFactory.createBadgedIconBitmap(getResources().getDrawable(R.drawable.ic_simplehome_otherapps),
                            Process.myUserHandle());
                    icon.setImageBitmap(folderIcon);
                } else {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.app_list));
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Centers the wallpaper horizontally before the window attaches.
        wallpaperAdjustment();
        super.onAttachedToWindow();
    }

    private void wallpaperAdjustment() {
        View v = this.getWindow().getDecorView();

        if ( v != null ) {
            IBinder token = v.getApplicationWindowToken();

            // Offsets need the window token, so nothing happens until one exists.
            if ( token != null ) {
                WallpaperManager wm  = WallpaperManager.getInstance(this.getApplicationContext());
                // An x offset of 0.5 is the middle of the 0 to 1 range, with 0.5 steps; y stays 0.
                wm.setWallpaperOffsetSteps(0.5f, 0.0f);
                wm.setWallpaperOffsets(token, 0.5f, 0.0f);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the tile-permission flag across recreation; onCreate reads it back.
        outState.putBoolean(CHECK_SPEEDDIAL_PERMISSION, mCheckPermissionForSpeedDial);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause(){
        // Clearing the flag lets the next onResume refresh the clock; the receiver goes away while
        // not in front.
        mHomeButtonPressed = false;
        unRegisterInternalPackageChangedReceiver();
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Removes the listeners attached during onStart's binding, matching that lifecycle pair.
        releaseBadgeListener();
        releasePromiseListener();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the factory and frees the widget id allocated in initWidget, when a widget host
        // was created.
        super.onDestroy();
        releaseFactory();
        if (mAppWidgetHost != null) {
            // The search widget's id is allocated anew on every creation.
            mAppWidgetHost.stopListening();
            mAppWidgetHost.deleteAppWidgetId(mAppWidgetId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The reset extra deletes saved items only below Q; the toast shows on every version. The
        // next onStart reloads the items, and prepareHomeItems creates defaults when the factory
        // returns none.
        if (intent != null && intent.getExtras() != null) {
            boolean validExtra = intent.getBooleanExtra(EXTRA_KEY_RESET_HOME_ITEMS, false);
            if (validExtra) {
                if (!SimpleHomeUtil.isSDKQOrHigher()) {
                    resetHomeItems();
                }
                showToast(R.string.home_customize_reset_done_toast);
            }
        }
    }

    private void resetHomeItems() {
        getFactory().deleteHomeItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The up button closes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     * ---------------
     * Badge methods.
     * ---------------
     */

    private BadgeListener mBadgeListener = new BadgeListener() {
        // For every badge update, copies the support flag and total count into the matching item
        // of each of the three maps, then redraws all badges.
        @Override
        public void onAppReceived(Set<BadgeInfo> appSet) {
            for (BadgeInfo info : appSet) {
                PackageUserKey pulKey = info.getPackageUserKey();
                if (mPackage2DesktopAppItems.containsKey(pulKey)){
                    SimpleHomeItem matchItem = mPackage2DesktopAppItems.get(pulKey);
                    if (matchItem != null) {
                        matchItem.setSupportBadgeNum(info.isSupportBadgeNum());
                        matchItem.setBadgeNum(info.getTotalCount());
                    }
                }
                if (mPackage2FolderAppItems.containsKey(pulKey)) {
                    SimpleHomeItem matchItem = mPackage2FolderAppItems.get(pulKey);
                    if (matchItem != null) {
                        matchItem.setSupportBadgeNum(info.isSupportBadgeNum());
                        matchItem.setBadgeNum(info.getTotalCount());
                    }
                }
                if (mPackage2DialDesktopAppItems.containsKey(pulKey)) {
                    SimpleHomeItem matchItem = mPackage2DialDesktopAppItems.get(pulKey);
                    if (matchItem != null) {
                        matchItem.setSupportBadgeNum(info.isSupportBadgeNum());
                        matchItem.setBadgeNum(info.getTotalCount());
                    }
                }
            }
            updateBadgeView();
        }
    };

    /**
     * Registers the listener with the shared badge manager; setLayout and setDialLayout both call
     * this.
     */
    private void updateBadge(){
        BadgeManager badgeManager = BadgeManager.getInstance(this);
        badgeManager.addListener(mBadgeListener);
    }

    private void releaseBadgeListener() {
        BadgeManager.getInstance(this).removeListener(mBadgeListener);
    }

    /**
     * Recomputes folder badges from their apps and redraws every tile's badge.
     */
    private void updateBadgeView() {
        final int spHomeItemsSize = mHomeItems.size();

        for (int i = 0; i < spHomeItemsSize; ++i) {
            SimpleHomeItem spHomeItem = mHomeItems.get(i);
            // A folder sums the badges of apps whose genre equals its preference key; supported
            // counts win, so apps at 3 (supported) and 1 (not) give 3 supported, while only the 1
            // gives 1 unsupported.
            if (spHomeItem.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
                int totalBadgeNum = 0;
                int notSupportBadgeNum = 0;
                String genre = spHomeItem.getPreferenceKey();
                Collection<SimpleHomeItem> allFolderApps = mPackage2FolderAppItems.values();
                Iterator<SimpleHomeItem> iterator = allFolderApps.iterator();
                while (iterator.hasNext()) {
                    SimpleHomeItem app = iterator.next();
                    if (app.getGenre().equals(genre)) {
                        if (app.isSupportBadgeNum()) {
                            totalBadgeNum += app.getBadgeNum();
                        } else {
                            notSupportBadgeNum += app.getBadgeNum();
                        }
                    }
                }
                if (totalBadgeNum > 0) {
                    spHomeItem.setSupportBadgeNum(true);
                    spHomeItem.setBadgeNum(totalBadgeNum);
                } else {
                    spHomeItem.setSupportBadgeNum(false);
                    spHomeItem.setBadgeNum(notSupportBadgeNum);
                }
            }
            // Runs for every main item, so app badges set by the listener are drawn too.
            applyIconBadges(spHomeItem);
        }

        //Update the badges of the speed dial items
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            for (final SimpleHomeItem spHomeItem : mDialsItems) {
                applyDialIconBadges(spHomeItem);
            }
        }
    }

    /**
     * The item's order indexes the tile ids; negative orders are skipped.
     */
    private void applyIconBadges(SimpleHomeItem item) {
        int order = item.getOrder();

        if (order < 0 || order > mLayoutIds.length) {
            return;
        }

        FrameLayout targetLayout = (FrameLayout) findViewById(mLayoutIds[order]);
        SimpleHomeUtil.showBadge((TextView) targetLayout.findViewById(R.id.item_badge), item);
    }

    //Update the badge of a speed dial item
    private void applyDialIconBadges(SimpleHomeItem item) {
        // Same as applyIconBadges but for the speed dial tiles.
        int order = item.getOrder();

        if (order < 0 || order > mDialLayoutIds.length) {
            return;
        }

        FrameLayout targetLayout = (FrameLayout) findViewById(mDialLayoutIds[order]);
        SimpleHomeUtil.showBadge(((TextView) targetLayout.findViewById(R.id.item_badge)), item);
    }

    /**
     * Shrinks and lifts the home items container and hides the clock; tablets scale to 0.8 or 0.85
     * and move up by density*106*displacement, phones scale to 0.77 and move up half the freed
     * height, for example 2000*0.23/2 = 230 px.
     */
    protected void adjustLayout() {

        float displacement = SimpleHomeUtil.getExpansionRateForLayout(this);
        DisplayMetrics disp = SimpleHomeUtil.getDisplayMetrics(this);
        float scale;
        float translateY;
        if(SimpleHomeUtil.isTablet(this)){
            if (this.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE) {
                scale = 0.8f;
                translateY = -mDensity * 53 * 2 * displacement;
            } else {
                scale = 0.85f;
                translateY = -mDensity * 53 * 2 * displacement;
            }
        } else {
            scale = 0.77f;
            translateY = -(disp.heightPixels * (1 - 0.77f) / 2);
        }

        FrameLayout v;
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            v = (FrameLayout) findViewById(R.id.home_screen_items_spe);
        } else {
            v = (FrameLayout) findViewById(R.id.home_screen_items);
        }

        SimpleHomeUtil.resetHomeLayoutParams(v, this);
        v.setScaleX(scale);
        v.setScaleY(scale);
        v.setTranslationY(translateY);
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            LinearLayout clockLayout = (LinearLayout) findViewById(R.id.item_layout_clock_sep);
            clockLayout.setVisibility(View.GONE);
        } else {
            RelativeLayout clockLayout = (RelativeLayout) findViewById(R.id.item_layout_clock);
            clockLayout.setVisibility(View.GONE);
        }
        mDescriptionText.setVisibility(View.VISIBLE);

    }

    /**
     * Press feedback for tiles: shrink to 96% on down, restore on up or cancel, both around the
     * tile center over 100 ms, kept after they end.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Only the first down is tracked; downs on other tiles are consumed until the
                    // same tile sees UP or CANCEL.
                    if(!mTouchDownFlg){
                        mTouchDownFlg = true;
                        mFirstTouchViewResourceId = view.getId();
                        // Animation only Simple Home
                        if (mIsSimpleHomeActivity){
                            view = (FrameLayout) findViewById(mFirstTouchViewResourceId);
                            ScaleAnimation animation = new ScaleAnimation(
                                            1.0f, 0.96f, 1.0f, 0.96f,
                                            view.getWidth() / 2f, view.getHeight() / 2f);

                            animation.setDuration(100);
                            animation.setFillAfter(true);
                            view.startAnimation(animation);
                            // The old layout also swaps the tile background to the pressed image
                            // and back.
                            if (!SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                                FrameLayout backgroundLayout =
                                                (FrameLayout) view
                                                .findViewById(R.id.item_background);
                                backgroundLayout.setBackgroundResource(
                                                R.drawable.simple_home_icon_bg_press);
                            }
                        }
                    } else {
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Only the tile that started the press can end the tracking.
                    if (mFirstTouchViewResourceId == view.getId()) {
                        mTouchDownFlg = false;
                        // Animation only Simple Home
                        if (mIsSimpleHomeActivity){
                            view = (FrameLayout) findViewById(mFirstTouchViewResourceId);
                            ScaleAnimation animation = new ScaleAnimation(
                                            0.96f, 1.0f, 0.96f, 1.0f,
                                            view.getWidth() / 2f, view.getHeight() / 2f);

                            animation.setDuration(100);
                            animation.setFillAfter(true);
                            view.startAnimation(animation);
                            if (!SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                                FrameLayout backgroundLayout =
                                                (FrameLayout) view
                                                .findViewById(R.id.item_background);
                                backgroundLayout.setBackgroundResource(R.drawable.simple_home_icon_bg);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
            // Returning false lets the view's own touch handling, including click dispatch, still
            // run.
            return false;
        }
    };

    /**
     * Registers for install-session callbacks and then asks for current sessions, which arrive in
     * onSessionsLoaded.
     */
    private void updatePromiseIcon() {
        if (mPackageInstallerHandler != null) {
            mPackageInstallerHandler.addPackageInstallerListener(mInstallerListener);
            mPackageInstallerHandler.loadInstallingPackages();
        }
    }

    /**
     * Matches updatePromiseIcon; called from onStop.
     */
    private void releasePromiseListener() {
        if (mPackageInstallerHandler != null) {
            mPackageInstallerHandler.removePackageInstallerListener(mInstallerListener);
        }
    }

    /**
     * Relays installer callbacks to the placeholder methods below.
     */
    private PackageInstallerListener mInstallerListener = new PackageInstallerListener() {
        @Override
        public void onSessionsLoaded(ConcurrentHashMap<Integer, InstallSession> results) {
            initPromiseItems(results);
        }

        @Override
        public void onProgressChanged(InstallSession session) {
            updatePromiseItem(session);
        }

        @Override
        public void onInstallFinished(InstallSession session, boolean isSuccess) {
            finishPromiseItem(session, isSuccess);
        }
    };

    /**
     * For each session, an app tile of the same package is replaced in mHomeItems at its order by
     * a placeholder, and a folder whose key matches the package's key gets one too; each is stored
     * by session id and drawn.
     */
    private void initPromiseItems(ConcurrentHashMap<Integer, InstallSession> currentInstallSessionMap) {
        if (currentInstallSessionMap == null || currentInstallSessionMap.isEmpty()) {
            return;
        }

        if (mHomeItems == null || mHomeItems.isEmpty()) {
            return;
        }

        // Placeholders from earlier loads are dropped before rebuilding.
        if (!mPromiseItems.isEmpty()) {
            mPromiseItems.clear();
        }

        for (InstallSession session : currentInstallSessionMap.values()) {
            for (SimpleHomeItem item : mHomeItems) {
                if (item.getKind() == SimpleHomeItem.ITEM_KIND_APP) {
                    ComponentName componentName = item.getComponentName();
                    String packageName = session.getPackageName();
                    if (componentName != null && packageName != null
                                    && packageName.equals(componentName.getPackageName())) {
                        PromiseItem promiseItem = new PromiseItem(session, item);
                        // ArrayList.set does not change the list's structure, so replacing during
                        // the for-each loop is allowed; the order must equal the item's index.
                        mHomeItems.set(item.getOrder(), promiseItem);
                        mPromiseItems.put(session.getId(), promiseItem);
                        updatePromiseItem(session);
                    }
                } else if (item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
                    String keyApp = mCustomizePrefs.checkPackageExist(session.getPackageName());
                    if (keyApp != null) {
                        if (keyApp.equals(item.getPreferenceKey())) {
                            PromiseItem promiseItem = new PromiseItem(session, item);
                            mPromiseItems.put(session.getId(), promiseItem);
                            updatePromiseItem(session);
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the tile of a known session with its new progress; unknown or null sessions are
     * ignored.
     */
    private void updatePromiseItem(InstallSession session) {
        if (mPromiseItems == null || mPromiseItems.isEmpty()) {
            return;
        }

        if (session == null) {
            return;
        }

        PromiseItem promiseItem = mPromiseItems.get(session.getId());
        if (promiseItem == null) {
            return;
        }

        promiseItem.setSession(session);
        FrameLayout frameLayout = ((FrameLayout) findViewById(mLayoutIds[promiseItem.getOrder()]));
        if (promiseItem.getKind() == SimpleHomeItem.ITEM_KIND_APP) {
            setAppLayoutUsually(frameLayout, promiseItem);
        } else if (promiseItem.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
            setFolderLayout(frameLayout, promiseItem.getBaseItem());
        }
    }

    /**
     * On success, an app tile gets its launcher item, or its own base item when none resolves,
     * back into the list and redrawn; a folder is redrawn from its base item. Failures return
     * early.
     */
    private void finishPromiseItem(InstallSession session, boolean isSuccess) {
        if (mPromiseItems == null || mPromiseItems.isEmpty()) {
            return;
        }

        if (session == null) {
            return;
        }

        if (!isSuccess) {
            return;
        }

        PromiseItem promiseItem = mPromiseItems.get(session.getId());
        if (promiseItem == null) {
            return;
        }

        FrameLayout frameLayout = ((FrameLayout) findViewById(mLayoutIds[promiseItem.getOrder()]));
        if (promiseItem.getKind() == SimpleHomeItem.ITEM_KIND_APP) {
            SimpleHomeItem finishItem = new ApplicationManager().getLauncherApp(getApplicationContext(),
                            promiseItem.getComponentName(), promiseItem.getProfileId());
            if (finishItem == null) {
                // The install brought no launcher activity: the tile shows its own item again.
                finishItem = promiseItem.getBaseItem();
            }
            finishItem.setOrder(promiseItem.getOrder());
            mHomeItems.set(finishItem.getOrder(), finishItem);
            setAppLayout(frameLayout, finishItem);
        } else if (promiseItem.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
            setFolderLayout(frameLayout, promiseItem.getBaseItem());
        }

        // The session is done, so its placeholder entry is removed.
        mPromiseItems.remove(session.getId());
    }

    /**
     * Listens for the two in-app update actions; the receiver is replaced on each call and
     * released by the matching unregister.
     */
    private void registerInternalPackageChangedReceiver() {
        mPackageChangeReceiver = new InternalPackageChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnenor.simplehome.updated.app");
        intentFilter.addAction("com.velnenor.simplehome.updated.folder");
        registerReceiver(mPackageChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * The null check makes an unregister without a prior register harmless.
     */
    private void unRegisterInternalPackageChangedReceiver() {
        if (mPackageChangeReceiver != null) {
            unregisterReceiver(mPackageChangeReceiver);
            mPackageChangeReceiver = null;
        }
    }

    private InternalPackageChangedReceiver mPackageChangeReceiver;

    /**
     * InternalPackageChangedReceiver is BroadcastReceiver.
     */
    private final class InternalPackageChangedReceiver extends BroadcastReceiver {

        /**
         * An app update refreshes and redraws only the first app tile of package "pkg"; a folder
         * update redraws only the first folder with the given key.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals("com.velnenor.simplehome.updated.app")) {
                String pkg = intent.getStringExtra("pkg");
                for (SimpleHomeItem item : mHomeItems) {
                    if (item.getKind() == SimpleHomeItem.ITEM_KIND_APP
                            && item.getComponentName().getPackageName().equals(pkg)) {
                        item.update(SimpleHomeActivity.this);
                        FrameLayout frameLayout =
                                        ((FrameLayout) findViewById(mLayoutIds[item.getOrder()]));
                        setAppLayout(frameLayout, item);
                        break;
                    }
                }
            }

            if (action.equals("com.velnenor.simplehome.updated.folder")) {
                String updateKey = intent.getStringExtra("key");
                for (SimpleHomeItem item : mHomeItems) {
                    if (item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER
                            && item.getPreferenceKey().equals(updateKey)) {
                        FrameLayout frameLayout =
                                        ((FrameLayout) findViewById(mLayoutIds[item.getOrder()]));
                        setFolderLayout(frameLayout, item);
                        break;
                    }
                }
            }
        }
    }
}
