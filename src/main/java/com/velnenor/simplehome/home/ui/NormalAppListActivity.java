/*
 * Shows the apps of one home-screen folder as a list, built from component strings stored under
 * the folder's preference key, and launches a tapped app in its own user profile. On each resume,
 * setList rebuilds mAppItems and gives that same list to a new adapter and click listener; then
 * the badge, installer and folder-update listeners are attached. onPause detaches those listeners
 * again. Install sessions whose package matches a stored component appear as PromiseItem rows with
 * a progress bar, and a successful install swaps each row for the launchable app. All callbacks
 * edit mAppItems in place and refresh the shared adapter.
 */
package com.velnenor.simplehome.home.ui;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.badge.BadgeInfo;
import com.velnenor.simplehome.home.badge.BadgeManager;
import com.velnenor.simplehome.home.badge.PackageUserKey;
import com.velnenor.simplehome.home.model.ApplicationManager;
import com.velnenor.simplehome.home.model.PackageInstallerHandler;
import com.velnenor.simplehome.home.model.PromiseItem;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * List screen for a folder in normal mode; mParcelable, mCustomizePrefs and mActionBar are
 * inherited from BaseAppListActivity and describe the folder being shown.
 */
public class NormalAppListActivity extends BaseAppListActivity {

    /** Menu group id. */
    private final int ACTIONBAR_MENU_GROUP_ID = 1;

    /** Menu item id for record. */
    private final int ACTIONBAR_MENU_ITEM_ID_RECORD = 1;

    /** The log tag. */
    private static final String TAG = "SimpleHome";

    /** The CustomListAdapter. */
    private CustomListAdapter mAdapter = null;

    /** Used to start applications in other user profiles. */
    private LauncherApps mLauncherApps;

    /** UserManager for getting user profiles that are associated with a user. */
    private UserManager mUserManager;

    /** Animation data to start application. */
    private Bundle mOptions;
    /**
     * Rows backing both the adapter and the click listener; replaced on every setList, then edited
     * in place by the badge, installer and folder-update callbacks.
     */
    private ArrayList<SimpleHomeItem> mAppItems;

    /** The promise rows of the install sessions; a session may have several. */
    private ArrayList<PromiseItem> mPromiseItems = new ArrayList<PromiseItem>();

    /** The receiver for folder update broadcasts. */
    private InternalPackageChangedReceiver mPackageChangeReceiver;

    /**
     * Shared handler from getInstance; it stays set after onCreate, and the listener is added in
     * onResume and removed in onPause.
     */
    private PackageInstallerHandler mPackageInstallerHandler;


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The entry that opens RecordAppListActivity is offered only for folders marked editable.
        if (mParcelable != null && mParcelable.getFolderEditable()) {
            menu.add(ACTIONBAR_MENU_GROUP_ID, ACTIONBAR_MENU_ITEM_ID_RECORD, 0,
                    getResources().getString(R.string.title_menu)).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stays true when the record item is handled here; other ids take the superclass result.
        boolean result = true;

        // Get item of the selected menu
        final int id = item.getItemId();
        switch (id) {
        case ACTIONBAR_MENU_ITEM_ID_RECORD:
            // Start "RecordAppListActivity" activity
            final Intent intentRecord = new Intent();
            intentRecord.putExtra("folder", mParcelable);
            intentRecord.setClass(this, RecordAppListActivity.class);
            // CLEAR_TOP lets an existing RecordAppListActivity instance be reused instead of
            // stacking another one.
            intentRecord.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // Uses the same custom enter animation as app launches; a failed start is only
                // logged.
                startActivity(intentRecord, mOptions);
            } catch (final ActivityNotFoundException e) {
                Log.w(TAG, e);
            } catch (final NullPointerException e) {
                Log.w(TAG, e);
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The action bar title comes from the folder's label string resource id.
        final int labelId = mParcelable.getFolderLabelId();
        mActionBar.setTitle(labelId);
    }

    /**
     * Marks an item registered when its component and profile serial both match an entry of the
     * folder's stored set. Each item is first reset to false, so stale flags are cleared. When
     * there is no folder parcelable, or no stored set, the method returns early and leaves every
     * flag as it was.
     */
    private void setRegistered(final ArrayList<SimpleHomeItem> homeItems) {
        Set<String> registComponents = null;
        if (mParcelable != null ) {
            final String key = mParcelable.getPreferenceKey();
            registComponents = mCustomizePrefs.getComponents(key);
        }
        if (registComponents == null) {
            return;
        }

        for (final SimpleHomeItem homeItem : homeItems) {
            homeItem.setRegistered(false);
            for (final String str : registComponents) {
                // Entries have the form "flattenedComponent:profileSerial[:order]", so split[0] is
                // the component and split[1] is the profile serial.
                final String[] split = str.split(":");
                final ComponentName componentName = ComponentName.unflattenFromString(split[0]);
                final ComponentName homeComponentName = homeItem.getComponentName();
                final long profileId = Integer.parseInt(split[1]);
                // Components are compared by their flattened strings, and a null on either side
                // never matches.
                if (componentName != null && homeComponentName != null
                        && componentName.flattenToString().equals(homeComponentName.flattenToString())
                        && homeItem.getProfileId() == profileId) {
                    homeItem.setRegistered(true);
                    break;
                }
            }
        }
    }

    /**
     * Builds one item per stored entry whose package is still available and that getLauncherApp
     * resolves. Entries are skipped when the availability check fails or throws
     * IllegalArgumentException, or when no launcher app is returned. A null stored set yields an
     * empty list.
     */
    private ArrayList<SimpleHomeItem> createNormalModeItems() {
        final ArrayList<SimpleHomeItem> homeItems = new ArrayList<SimpleHomeItem>();

        ComponentName componentName;
        // Retrieve the preference key of the folder
        final String key = mParcelable.getPreferenceKey();
        // For the all-apps folder, the saved list is refreshed first, so the set read below
        // reflects current apps.
        if ("app_list".equals(key)) {
            // Refresh the saved app list items
            final SimpleHomeItemFactory factory = new SimpleHomeItemFactory(
                    getApplicationContext());
            factory.updateAppListItems(factory.getSavedHomeItems());
        }

        final Set<String> components = mCustomizePrefs.getComponents(key);
        final ApplicationManager applicationManager = new ApplicationManager();
        if (components != null) {
            for (final String str : components) {
                final String[] split = str.split(":");
                componentName = ComponentName.unflattenFromString(split[0]);
                final long targetProfileId = Integer.parseInt(split[1]);
                try {
                    if (!ApplicationManager.isAppAvailable(getApplicationContext(), componentName.getPackageName())) {
                        continue;
                    }
                } catch (IllegalArgumentException e) {
                    continue;
                }

                final SimpleHomeItem tmpItem = applicationManager.getLauncherApp(
                        getApplicationContext(), componentName, targetProfileId);
                if (tmpItem != null) {
                    // The optional third field sets the sort order; for example "pkg/.Main:0:3"
                    // gives the item order 3, and a two-field entry keeps the order the item was
                    // created with.
                    if (split.length > 2) {
                        tmpItem.setOrder(Integer.parseInt(split[2]));
                    }
                    homeItems.add(tmpItem);
                }

            }

        }
        return homeItems;
    }

    /**
     * Generate the item of application list.
     */
    private void setList() {
        // The adapter and the click listener both receive this same list reference, so later
        // in-place edits to mAppItems are seen by both.
        mAppItems = getSortNormalModeItems();
        mAdapter = new CustomListAdapter(this, R.layout.home_list_cell, mAppItems);
        setListAdapter(mAdapter);

        // Listener to launch the application
        final ListView listView = getListView();
        listView.setOnItemClickListener(new OnItemClickRow(mAppItems));
    }

    private ArrayList<SimpleHomeItem> getSortNormalModeItems() {
        final ArrayList<SimpleHomeItem> homeItems = createNormalModeItems();
        setRegistered(homeItems);

        // App-list and editable folders sort alphabetically; other folders keep the order stored
        // in the third field.
        if (ApplicationManager.isAppListFolderItem(mParcelable) || ApplicationManager.isEditableFolderItem(mParcelable)) {
            ApplicationManager.sort(getApplicationContext(), homeItems, ApplicationManager.SORT_TYPE_ABC_ASC);
        } else {
            ApplicationManager.sort(getApplicationContext(), homeItems, ApplicationManager.SORT_TYPE_ORDER_ASC);
        }
        return homeItems;
    }

    /**
     * Set empty list message for "My selection" list in normal mode.
     */
    private void setEmptyMessage() {
        // Only editable folders show a guide message
        if (mParcelable != null && mParcelable.getFolderEditable()) {
            // The empty view may be absent from the layout, hence the null check.
            final TextView tv = (TextView)getListView().getEmptyView();
            // Set empty list message
            if (tv != null) {
                tv.setText(getResources().getString(R.string.simplehome_myselect_des_txt));
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-tablet screens are locked to portrait.
        if (!SimpleHomeUtil.isTablet(this)) {
            // Candidate screen supports portrait only
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setEmptyMessage();
        mLauncherApps = (LauncherApps)getSystemService(Context.LAUNCHER_APPS_SERVICE);
        mUserManager = SimpleHomeUtil.getUserManager(getApplicationContext());
        // One animation bundle is built here and reused for every launch and for the record
        // screen.
        mOptions = ActivityOptions.makeCustomAnimation(this,
                R.anim.task_open_enter, R.anim.no_anim).toBundle();
        mPackageInstallerHandler = PackageInstallerHandler.getInstance(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list and adapter are built before any listener is attached, because the badge and
        // installer callbacks iterate mAppItems and refresh mAdapter.
        setList();
        BadgeManager.getInstance(this).addListener(mBadgeListener);
        mPackageInstallerHandler.addPackageInstallerListener(mInstallerListener);
        mPackageInstallerHandler.loadInstallingPackages();
        registerInternalPackageChangedReceiver();
    }

    @Override
    public void onPause() {
        // Mirrors onResume by detaching each listener and unregistering the receiver before the
        // superclass pause.
        BadgeManager.getInstance(this).removeListener(mBadgeListener);
        if (mPackageInstallerHandler != null) {
            mPackageInstallerHandler.removePackageInstallerListener(mInstallerListener);
        }
        unRegisterInternalPackageChangedReceiver();
        super.onPause();
    }

    /**
     * Badge updates are matched by package name and profile serial. The badge's UserHandle is
     * converted to a serial, because items store serials. Every row of the same package in the
     * same profile receives the same count, and the list is refreshed once after all the updates.
     */
    private BadgeManager.BadgeListener mBadgeListener = new BadgeManager.BadgeListener() {
        @Override
        public void onAppReceived(Set<BadgeInfo> badgeInfos) {
            final UserManager um = SimpleHomeUtil.getUserManager(getApplicationContext());
            for (BadgeInfo badgeInfo : badgeInfos) {
                PackageUserKey packageUserKey = badgeInfo.getPackageUserKey();
                for (final SimpleHomeItem tmpHomeItem : mAppItems) {
                    final String itemPackageName = tmpHomeItem.getComponentName().getPackageName();
                    String packageName = packageUserKey.mPackageName;
                    final long itemPackageUser = tmpHomeItem.getProfileId();
                    final long inputItemPackageUser = um.getSerialNumberForUser(packageUserKey.mUser);
                    if (itemPackageName.equals(packageName)
                            && itemPackageUser == inputItemPackageUser) {
                        tmpHomeItem.setSupportBadgeNum(badgeInfo.isSupportBadgeNum());
                        tmpHomeItem.setBadgeNum(badgeInfo.getTotalCount());
                    }
                }

            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * A null or empty session map returns early and leaves existing promise rows untouched.
     * Otherwise, one PromiseItem is built for each stored entry whose package equals a session's
     * package, so a package with two stored activities gives two rows for one session. The new
     * rows are appended after the already sorted app rows rather than sorted in among them.
     */
    private void initPromiseItems(ConcurrentHashMap<Integer, PackageInstallerHandler.InstallSession> installingSessions) {
        if (installingSessions == null || installingSessions.isEmpty()) {
            return;
        }
        mPromiseItems.clear();
        final ApplicationManager manager = new ApplicationManager();
        for (final PackageInstallerHandler.InstallSession session : installingSessions.values()) {
            String key = mParcelable.getPreferenceKey();
            final Set<String> components = mCustomizePrefs.getComponents(key);
            if (components != null) {
                for (final String str : components) {
                    final String[] split = str.split(":");
                    final ComponentName componentName = ComponentName.unflattenFromString(split[0]);
                    if (session.getPackageName().equals(componentName.getPackageName())) {
                        final int targetProfileId = Integer.parseInt(split[1]);
                        PromiseItem promiseItem = manager.getPromiseApp(session, componentName, targetProfileId);
                        if (split.length > 2) {
                            promiseItem.setOrder(Integer.parseInt(split[2]));
                        }
                        mPromiseItems.add(promiseItem);
                    }
                }
            }
        }
        // The adapter is refreshed only when at least one promise row was added.
        if (mPromiseItems.size() > 0) {
            mAppItems.addAll(mPromiseItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the newest session state to each promise row with the same session id, so getView can
     * draw its progress; the adapter is refreshed once per matching row.
     */
    private void updatePromiseItem(PackageInstallerHandler.InstallSession session) {
        if (session == null) {
            return;
        }
        int sessionId = session.getId();
        for (SimpleHomeItem item: mAppItems) {
            if (item instanceof PromiseItem) {
                PromiseItem promiseItem = (PromiseItem) item;
                if (sessionId == promiseItem.getSessionId()) {
                    promiseItem.setSession(session);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null session or a failed install returns early, leaving the promise rows in the list. On
     * success, each row with the session id is replaced in place by the launchable app, keeping
     * the stored order of its base item.
     */
    private void finishPromiseItem(PackageInstallerHandler.InstallSession session, boolean success) {
        if (session == null || !success) {
            return;
        }
        int sessionId = session.getId();
        final ApplicationManager manager = new ApplicationManager();
        // When a row is removed, the following rows shift left; i-- makes the next pass look at
        // index i again. For example, removing index 4 moves the old index 5 to 4, and i-- then
        // i++ revisits 4.
        for (int i = 0; i < mAppItems.size(); i++) {
            if (mAppItems.get(i) instanceof PromiseItem) {
                PromiseItem item = (PromiseItem) mAppItems.get(i);
                if (sessionId == item.getSessionId()) {
                    SimpleHomeItem app = manager.getLauncherApp(getApplicationContext(),
                            item.getComponentName(),item.getProfileId());
                    if (app == null) {
                        // An entry that yields no launcher app is dropped, as the list drops it.
                        mAppItems.remove(i--);
                    } else {
                        app.setOrder(item.getBaseItem().getOrder());
                        mAppItems.set(i, app);
                    }
                }
                // Runs for every promise row looked at, whether or not its session id matched.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Forwards the handler's three events to the methods above.
     */
    private PackageInstallerHandler.PackageInstallerListener mInstallerListener =
            new PackageInstallerHandler.PackageInstallerListener() {

        @Override
        public void onSessionsLoaded(
                ConcurrentHashMap<Integer, PackageInstallerHandler.InstallSession> installingSessions) {
            initPromiseItems(installingSessions);
        }

        @Override
        public void onProgressChanged(PackageInstallerHandler.InstallSession session) {
            updatePromiseItem(session);
        }

        @Override
        public void onInstallFinished(PackageInstallerHandler.InstallSession sessionInfo, boolean success) {
            finishPromiseItem(sessionInfo, success);
        }
    };

    /**
     * Reacts to a folder-update broadcast that carries "key" and "pkg" extras. It ignores the
     * broadcast when either extra or this folder's key is empty, or when the key names another
     * folder. Otherwise it calls update on every row of that package and then refreshes the list.
     */
    private final class InternalPackageChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (TextUtils.isEmpty(intent.getAction()) || mParcelable == null) {
                return;
            }

            final String preferenceKey = mParcelable.getPreferenceKey();
            final String intentKey = intent.getStringExtra("key");
            final String intentPackageName = intent.getStringExtra("pkg");
            if (TextUtils.isEmpty(preferenceKey) || TextUtils.isEmpty(intentKey)
                    || TextUtils.isEmpty(intentPackageName)) {
                return;
            }

            if (preferenceKey.equals(intentKey)) {
                for (final SimpleHomeItem tmpHomeItem : mAppItems) {
                    final String itemPackageName = tmpHomeItem.getComponentName().getPackageName();
                    if (intentPackageName.equals(itemPackageName)) {
                        tmpHomeItem.update(NormalAppListActivity.this);
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A fresh receiver is created on each resume and released on pause, so at most one is
     * registered while the screen is in the foreground.
     */
    private void registerInternalPackageChangedReceiver() {
        mPackageChangeReceiver = new InternalPackageChangedReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velnenor.simplehome.updated.folder");
        registerReceiver(mPackageChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    private void unRegisterInternalPackageChangedReceiver() {
        // The null check and the reset make a second call do nothing.
        if (mPackageChangeReceiver != null) {
            unregisterReceiver(mPackageChangeReceiver);
            mPackageChangeReceiver = null;
        }
    }

    /**
     * The CustomListAdapter class.
     */
    private class CustomListAdapter extends ArrayAdapter<SimpleHomeItem> {
        /** The LayoutInflater instance. */
        private LayoutInflater m_Inflater = null;
        /** The ArrayList instance. */
        private ArrayList<SimpleHomeItem> m_Items = null;

        /**
         * Keeps its own reference to the caller's list, and getView reads from it directly, so
         * in-place edits are drawn after notifyDataSetChanged.
         */
        public CustomListAdapter(final Context context, final int textViewResourceId,
                final ArrayList<SimpleHomeItem>
                        items) {
            super(context, textViewResourceId, items);
            m_Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.m_Items = items;
        }

        /**
         * Recycles row views through a tagged ViewHolder. Both branches set the progress bar
         * visibility and the badge, because a recycled view may come from the other kind of row.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // Inflated without a parent, so the layout's root parameters are not applied
                // against the list.
                convertView = m_Inflater.inflate(R.layout.home_list_cell, null);
                vh = new ViewHolder();
                vh.text = (TextView)convertView.findViewById(R.id.apptextview);
                vh.icon = (ImageView)convertView.findViewById(R.id.appimageview);
                vh.badge = (TextView) convertView.findViewById(R.id.cell_badge);
                vh.progressBar = (ProgressBar) convertView.findViewById(R.id.item_progress);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final SimpleHomeItem homeItem = m_Items.get(position);
            if (homeItem instanceof PromiseItem) {
                PromiseItem item = (PromiseItem) homeItem;
                vh.text.setText(item.getLabel());
                vh.icon.setImageDrawable(item.getDrawable());
                vh.progressBar.setProgress(item.getProgress());
                vh.progressBar.setVisibility(View.VISIBLE);
                SimpleHomeUtil.hideBadgeView(vh.badge);
            }else {
                final int appIconId = homeItem.getIconId();
                // An icon id of zero or below means no custom icon, so the icon is looked up from
                // the launcher for the component and profile.
                if (appIconId <= 0) {
                    Drawable drawable = ApplicationManager.getLauncherAppIcon(getApplicationContext(),
                            homeItem.getComponentName(), homeItem.getProfileId());
                    vh.icon.setImageDrawable(drawable);
                } else {
                    vh.icon.setImageDrawable(SimpleHomeUtil.getDrawableForIconId(getApplicationContext(),
                            appIconId));
                }
                vh.text.setText(homeItem.getLabel());
                vh.progressBar.setVisibility(View.GONE);
                SimpleHomeUtil.showBadge(vh.badge, homeItem);
            }
            return convertView;
        }

        /**
         * Caches the four child views so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            public TextView text;
            public ImageView icon;
            public TextView badge;
            public ProgressBar progressBar;
        }
    }

    /**
     * Listener to launch the application.
     */
    private class OnItemClickRow implements AdapterView.OnItemClickListener {
        /**
         * Same list object as mAppItems at the time setList ran.
         */
        private ArrayList<SimpleHomeItem> mItems = null;

        public OnItemClickRow(final ArrayList<SimpleHomeItem> items) {
            this.mItems = items;
        }

        /**
         * A promise row opens its install session's details screen. Any other row is launched
         * directly when its profile serial maps to the current user, or through LauncherApps in
         * another profile; both use the stored animation options.
         */
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            // An empty list has no row to launch.
            if (mItems == null || mItems.size() == 0) {
                // The application list is empty
                return;
            }

            final SimpleHomeItem homeItem = mItems.get(position);
            // Class of selected application
            final ComponentName componentName = homeItem != null ? homeItem.getComponentName() : null;

            // Rows without an item or component are ignored.
            if (homeItem == null || componentName == null) {
                return;
            }
            if (homeItem instanceof PromiseItem) {
                try {
                    startActivity(((PromiseItem) homeItem).getSession().getDetailsIntent());
                } catch (final ActivityNotFoundException e) {
                    Log.w(TAG, e.toString());
                }
            }else {
                // Create the application launch intent
                final Intent intent = ApplicationManager.createAppIntent(getApplicationContext(), componentName);
                // Figure out the user handle from its serial number.
                final UserHandle user = mUserManager
                        .getUserForSerialNumber(homeItem.getProfileId());

                // getUserForSerialNumber returns null for an unknown serial, so the equals call
                // can throw NullPointerException; that case, like a missing activity, is only
                // logged.
                try {
                    if (user.equals(android.os.Process.myUserHandle())) {
                        startActivity(intent, mOptions);
                    } else {
                        mLauncherApps.startMainActivity(intent.getComponent(), user, null, mOptions);
                    }

                } catch (final ActivityNotFoundException e) {
                    Log.w(TAG, e);
                } catch (final NullPointerException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

}
