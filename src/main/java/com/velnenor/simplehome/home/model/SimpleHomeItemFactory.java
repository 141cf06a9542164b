/*
 * Builds and maintains the launcher's home-screen and dial-screen item lists. It parses item
 * definitions from XML resources, resolves app entries against installed launcher activities, and
 * stores folder contents in preferences as "flattenedComponent:profileId[:order]" strings.
 * createHomeItem and createDialHomeItem parse once, cache the result in fields, and fill in app
 * labels and folder keys before any folder contents are written. A database adapter saves and
 * restores the arranged items. Update methods bring saved entries in line when a package's
 * launcher activity changes, in the database or in folder preferences, and send broadcasts so
 * listeners can refresh.
 */
package com.velnenor.simplehome.home.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeApplication;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;
import com.velnenor.simplehome.provider.SimpleHomeDBAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ホーム画面の表示に必要なアイテム情報の生成機能を提供するファクトリクラスです。
 */
public class SimpleHomeItemFactory {

    private static final String GOOGLE_DIAL_PACKAGE_NAME = "com.google.android.dialer";
    private static final String GOOGLE_DIAL_ACTIVITY_NAME =
            "com.google.android.dialer.extensions.GoogleDialtactsActivity";
    private static final String SOMC_DIAL_PACKAGE_NAME = "com.velnenor.android.dialer";
    private static final String SOMC_DIAL_ACTIVITY_NAME = "com.android.dialer.DialtactsActivity";
    private static final ComponentName GOOGLE_DIAL =
            new ComponentName(GOOGLE_DIAL_PACKAGE_NAME, GOOGLE_DIAL_ACTIVITY_NAME);
    private static final ComponentName SONYMOBILE_DIAL =
            new ComponentName(SOMC_DIAL_PACKAGE_NAME, SOMC_DIAL_ACTIVITY_NAME);

    /**
     * Copied from SimpleHomeUtil.DEBUG when the object is built; it only gates the verbose logging
     * in createFolderItem and createHomeItem.
     */
    private boolean      DEBUG = SimpleHomeUtil.DEBUG;
    private String       TAG   = "SimpleHome";
    private Context mContext;
    private CustomizePreferences mCustomizePrefs;
    private ApplicationManager mAppManager;
    private SimpleHomeDBAdapter mDbAdapter;
    /**
     * Parsed home layout, filled on the first createHomeItem call. Later calls reuse the same item
     * objects, so labels, components and orders set on them carry over between calls.
     */
    private ArrayList<SimpleHomeItem> mParseItems;
    /**
     * Parsed dial layout, cached by createDialHomeItem in the same way as mParseItems and likewise
     * changed in place on every call.
     */
    private ArrayList<SimpleHomeItem> mParseDialItems;

    /**
     * <code>SimpleHomeItemFactory</code>オブジェクトを生成します。
     * @param context アプリケーションのコンテキスト
     */
    public SimpleHomeItemFactory(Context context) {
        mContext = context;
        mCustomizePrefs = CustomizePreferences.getInstance(context);
        mAppManager = new ApplicationManager();
        // Long-lived adapter, closed by releaseResources. getHomeItem opens and closes its own
        // adapter instead of using this one.
        mDbAdapter = new SimpleHomeDBAdapter(context);
    }

    /**
     * データベースを閉じてリソースを解放します。
     */
    public void releaseResources() {
        mDbAdapter.closeDB();
    }

    /**
     * アプリアイコンの情報を作成します。
     * @param item application要素に対応するアイテム
     */
    private void createAppItem(SimpleHomeItem item) {
        // Resolves the stored component and profile to an installed launcher activity, then picks
        // a label. The order of preference is the provider label at labelUri, then the labelId
        // resource, then the stored label, then the launcher label when the stored one is empty.
        SimpleHomeItem appItem = null;

        // A non-null result means the app is installed for that profile. Copying its component
        // back lets a package whose main activity changed keep working.
        appItem = mAppManager.getLauncherApp(mContext,
                item.getComponentName(), item.getProfileId());

        // When the app is not found, the stored component is kept unchanged.
        if (appItem != null) {
            item.setComponentName(appItem.getComponentName());
        }

        Uri labelUri = item.getLabelUri();
        if (labelUri == null) {
            String label = item.getLabel();
            int labelId = item.getLabelId();
            // A non-zero resource id wins over the launcher label. If the resource is missing, the
            // warning is logged and the stored label stays.
            if (labelId != 0) {
                try {
                    label = mContext.getResources().getString(labelId);
                } catch (Resources.NotFoundException e) {
                    Log.w(TAG, "createAppItem() It is the resource ID that does not exist. id="
                            + labelId);
                }
            } else if (appItem != null && (label == null || "".equals(label))) {
                // Example: with labelId 0 and a stored label of "", the installed app's launcher
                // label is used.
                label = appItem.getLabel();
            }
            item.setLabel(mContext, label);
        } else {
            // Null when the query returns no cursor or no row, or throws IllegalArgumentException;
            // that null is passed on to setLabel.
            String labelString = getLabelFromProvider(labelUri);
            item.setLabel(mContext, labelString);
        }
    }

    /**
     * フォルダに格納するアイコンのキーを決定します。
     * @param item folder要素に対応するアイテム
     */
    private void setFolderPrefKey(SimpleHomeItem item) {
        // The key falls back to the folder's label when no preference key was defined (see
        // createPrefKey). createFolderItem reads this key, so it must run first.
        String prefKey = createPrefKey(item);
        item.setPreferenceKey(prefKey);
    }

    /**
     * フォルダの情報を作成します。
     * @param item folder要素に対応するアイテム
     * @param parseItemList このアプリ内で定義されたアイテム群
     */
    private void createFolderItem(SimpleHomeItem item, ArrayList<SimpleHomeItem> parseItemList) {
        // Writes the folder's member list to preferences under prefKey. An editable folder that
        // already has a saved set keeps the user's contents: it is only pruned of disabled or
        // unknown apps, and the method returns early. Every other folder is rebuilt from its XML
        // folderItems attribute.
        String prefKey = item.getPreferenceKey();
        String xmlFolderItemName = item.getFolderItems();
        ArrayList<SimpleHomeItem> folderItems = null;

        if (prefKey != null) {
            if (item.getFolderEditable()) {
                Set<String> prefs = mCustomizePrefs.getComponents(prefKey);
                if (prefs != null) {
                    // updatePrefData returns a new set without entries whose package is disabled
                    // or unregistered. Entry order suffixes pass through untouched.
                    Set<String> updatedPrefs = updatePrefData(prefs);
                    mCustomizePrefs.setComponents(prefKey, updatedPrefs);
                    return;
                }

                folderItems = createFolderItemForXmlFolderItemName(xmlFolderItemName, parseItemList);
            } else {
                // 編集不可のフォルダはxmlのfolderItems属性の指定どおりに作る
                folderItems = createFolderItemForXmlFolderItemName(xmlFolderItemName, parseItemList);
            }
        }

        // A HashSet keeps no order, so the position inside the folder has to be carried in the
        // string itself.
        Set<String> data = new HashSet<String>();
        if (folderItems != null) {
            for (SimpleHomeItem folderItem : folderItems) {
                ComponentName component = folderItem.getComponentName();
                // Entries whose component has an empty package name are left out of the stored
                // set.
                if (!TextUtils.isEmpty(component.getPackageName())) {
                    // Example: component com.example/.Main in profile 0 with order 3 becomes
                    // "com.example/.Main:0:3". An order of 0 adds no suffix, so the entry is
                    // "com.example/.Main:0".
                    String cmp = component.flattenToString() + ":" + folderItem.getProfileId();
                    if (folderItem.getOrder() > 0) {
                        cmp = cmp + ":" + folderItem.getOrder();
                    }
                    data.add(cmp);
                    if (DEBUG) {
                        Log.d(TAG, "createFolderItem()"
                                + " xmlFolderItemName=" + xmlFolderItemName
                                + " : order=" + folderItem.getOrder()
                                + " : cmp=" + cmp);
                    }
                }
            }
        }

        // Replaces whatever was stored under this key. When folderItems came back null, an empty
        // set is written.
        mCustomizePrefs.setComponents(prefKey, data);
    }

    /**
     * xmlのfolderItems属性の指定どおりアイコンを並べたフォルダを作ります。
     * @param xmlFolderItemName xmlのfolderItems属性指定
     * @param parseItems このアプリ内で定義されたアイテム群
     * @return フォルダ内アイテムの配列
     */
    private ArrayList<SimpleHomeItem> createFolderItemForXmlFolderItemName(
            String xmlFolderItemName, ArrayList<SimpleHomeItem> parseItems) {
        // An empty string means the all-apps folder. A non-empty name selects the parsed items
        // whose genre equals that name. Null yields null.
        ArrayList<SimpleHomeItem> items = null;

        if ("".equals(xmlFolderItemName)) {
            // folderItems属性の指定なし
            items = mAppManager.getLauncherAppList(mContext);

            // Leaves out of the all-apps list any app whose package already appears as a parsed
            // app item in the same profile.
            for (SimpleHomeItem item : parseItems) {
                if (item.getKind() == SimpleHomeItem.ITEM_KIND_APP) {
                    String pkg = item.getComponentName().getPackageName();
                    if (pkg != null) {
                        long profileId = item.getProfileId();
                        // 同一パッケージを除外する
                        for (Iterator<SimpleHomeItem> i = items.iterator(); i.hasNext();) {
                            SimpleHomeItem schItem = i.next();
                            String schPkg = schItem.getComponentName().getPackageName();
                            long schProfileId = schItem.getProfileId();
                            // The match is on package and profile, not the full component, so
                            // every launcher activity of that package is removed.
                            if ((pkg.equals(schPkg) && profileId == schProfileId)) {
                                i.remove();
                            }
                        }
                    }
                }
            }
        } else if (xmlFolderItemName != null) {
            // folderItems属性の指定あり
            if (parseItems == null) {
                // With a named folder but no parsed items there is nothing to match, so null is
                // returned and the caller stores an empty set.
                return null;
            }

            items = new ArrayList<SimpleHomeItem>();
            // Orders start at 1, so createFolderItem always appends them. Three matching items get
            // orders 1, 2 and 3 in parse order.
            int order = 1;
            for (SimpleHomeItem item : parseItems) {
                String genre = item.getGenre();
                if (xmlFolderItemName.equals(genre) && item.getKind() != SimpleHomeItem.ITEM_KIND_FOLDER) {
                    // This sets the order on the shared parsed item itself, not on a copy.
                    item.setOrder(order);
                    items.add(item);
                    order++;
                }
            }
        }

        return items;
    }

    /**
     * 保存済みデータを更新します。
     * @param items 更新したいitem
     */
    public void updateSavedItems(List<SimpleHomeItem> items) {

        // App items are written to the database in one batch. Each folder item instead has its
        // preference set checked for changed launcher activities. All other kinds are ignored.
        if (items == null) {
            return;
        }

        ArrayList<SimpleHomeItem> updateItems = new ArrayList<SimpleHomeItem>();
        for (SimpleHomeItem item : items) {
            switch (item.getKind()) {
            case SimpleHomeItem.ITEM_KIND_APP:
                updateItems.add(item);
                break;
            case SimpleHomeItem.ITEM_KIND_FOLDER:
                String prefKey = item.getPreferenceKey();
                updateItemsInPref(prefKey);
                break;

            default:
                break;
            }
        }

        updateItemsInDB(updateItems);
    }

    /**
     * データベースのアイテムを更新します。
     * @param itmes データベースに登録済みのアイテムリスト
     */
    private void updateItemsInDB(ArrayList<SimpleHomeItem> itmes) {

        mDbAdapter.updateItems(itmes);
    }

    /**
     * フォルダアイテムの更新
     * @param prefKey プリファレンスのキー
     */
    private void updateItemsInPref(String prefKey) {
        // The all-apps folder, stored under "app_list", and empty keys are skipped; that folder is
        // rebuilt separately by updateAppListItems.
        if (TextUtils.isEmpty(prefKey) || prefKey.equals("app_list")) {
            return;
        }

        Set<String> prefs = mCustomizePrefs.getComponents(prefKey);
        if (prefs == null) {
            return;
        }

        // The loop reads the original set while editing this copy, so entries can be swapped in
        // the middle of the iteration.
        Set<String> newPrefs = new HashSet<String>(prefs);
        boolean isUpdateComp = false;
        for (String pref : prefs) {
            // Splits an entry such as "pkg/cls:0:2" into component, profile id and an optional
            // order.
            String[] compProfile = pref.split(":");
            ComponentName component = ComponentName.unflattenFromString(compProfile[0]);
            long profileId = Integer.parseInt(compProfile[1]);
            LauncherActivityInfo appInfo =
                    mAppManager.getLauncherActivityInfo(mContext, component, profileId);
            if (appInfo != null) {
                // When the installed launcher activity has a different class than the stored one,
                // the entry is replaced under the new component.
                if (!component.getClassName().equals(
                        appInfo.getComponentName().getClassName())) {
                    newPrefs.remove(pref);

                    String key = appInfo.getComponentName().flattenToString() + ":" + profileId;
                    // The order suffix is kept, so the app stays in the same position in the
                    // folder.
                    if (compProfile.length > 2) {
                        key = key + ":"+ compProfile[2];
                    }
                    newPrefs.add(key);
                    Log.d(TAG, "Update app " + key + " in folder " + prefKey);
                    isUpdateComp = true;
                }
            }
        } // for

        // Preferences are written only when at least one entry changed.
        if (isUpdateComp) {
            mCustomizePrefs.setComponents(prefKey, newPrefs);
        }
    }


    /**
     * バックグラウンド中に更新された状態を update します。
     * @param packageName 更新した対象のパッケージ名
     */
    public void updateItemInBackground(String packageName) {
        // The database is tried first. When the package has a saved home item, folder preferences
        // are not looked at for this call.
        if (updateItemInDB(packageName)) {
            return;
        }

        updateItemInPref(packageName);
    }

    /**
     * バックグラウンド中に更新されたDBのアイテムを update します。
     * @param packageName 更新した対象のパッケージ名
     */
    private boolean updateItemInDB(String packageName) {
        // getHomeItem builds the item through createItemsFromCursor, which re-resolves its
        // component and label from the installed app. Writing it back therefore saves the
        // refreshed values. Only the first matching row is used.
        SimpleHomeItem item = getHomeItem(packageName);
        if (item != null) {
            mDbAdapter.updateItem(item);
            notifyAppChanged(packageName);

            Log.d(TAG, "update app in background: " + item.getComponentName().getClassName()
                    + " label: " + item.getLabel());
            return true;
        }

        return false;


    }

    /**
     * バックグラウンド中に更新されたフォルダ内アイテムを update します。
     * @param packageName 更新した対象のパッケージ名
     */
    private void updateItemInPref(String packageName) {
        // Looks up the folder key returned for this package. The all-apps folder and empty results
        // are skipped.
        String prefKey = mCustomizePrefs.checkPackageExist(packageName);
        if (TextUtils.isEmpty(prefKey) || prefKey.equals("app_list")) {
            return;
        }

        Set<String> prefs = mCustomizePrefs.getComponents(prefKey);
        if (prefs == null) {
            return;
        }

        String prefKeyToUpdate = null;
        String prefKeyToAdd = null;
        // Only the first entry found for the package is checked. Because the set is a HashSet,
        // which entry that is, when a package has several, is not fixed.
        for (String pref : prefs) {
            String[] compProfile = pref.split(":");
            ComponentName component = ComponentName.unflattenFromString(compProfile[0]);
            if (packageName.equals(component.getPackageName())) {
                long profileId = Integer.parseInt(compProfile[1]);
                LauncherActivityInfo appInfo = mAppManager.getLauncherActivityInfo(mContext, component, profileId);
                if (appInfo != null) {
                    if (!component.getClassName().equals(
                            appInfo.getComponentName().getClassName())) {
                        prefKeyToUpdate = pref;
                        // The replacement keeps the profile and any order suffix of the old entry.
                        prefKeyToAdd = appInfo.getComponentName().flattenToString() + ":" + profileId;
                        if (compProfile.length > 2) {
                            prefKeyToAdd = prefKeyToAdd + ":"+ compProfile[2];
                        }

                        break;
                    }

                }
                // 最初に一致したパッケージのエントリだけを確認する
                break;
            }
        }

        if (!TextUtils.isEmpty(prefKeyToUpdate) && !TextUtils.isEmpty(prefKeyToAdd)) {
            // This edits the set returned by getComponents directly and then writes it back.
            prefs.remove(prefKeyToUpdate);
            prefs.add(prefKeyToAdd);

            mCustomizePrefs.setComponents(prefKey, prefs);
        }

        // The folder broadcast is sent whenever a folder set was found for the package, even if no
        // entry was replaced.
        notifyFolderChanged(prefKey, packageName);
        Log.d(TAG, "Update folder in background: " + prefKey);
    }

    private void notifyAppChanged(String packageName) {
        // Broadcast carrying the package name under "pkg" so receivers can redraw that app's icon.
        Intent intent = new Intent("com.velnenor.simplehome.updated.app");
        intent.putExtra("pkg", packageName);
        mContext.sendBroadcast(intent);
    }

    private void notifyFolderChanged(String prefKey, String packageName) {
        // Broadcast carrying the folder key under "key" and the package under "pkg".
        Intent intent = new Intent("com.velnenor.simplehome.updated.folder");
        intent.putExtra("key", prefKey);
        intent.putExtra("pkg", packageName);
        mContext.sendBroadcast(intent);
    }

    /**
     * アプリ一覧フォルダ内のアイテムを更新します。
     * @param items 更新したいitem
     */
    public void updateAppListItems(ArrayList<SimpleHomeItem> items) {

        // Rebuilds the all-apps folder as every launcher app minus the apps placed on the home
        // screen or in the other folders.
        String prefKey = null;
        if (items == null || items.size() == 0) {
            return;
        }

        // Requires a folder whose folderItems is exactly "". Without one, nothing is written.
        prefKey = getAppListPrefKey(items);
        if (prefKey == null) {
            return;
        }

        ArrayList<SimpleHomeItem> appList = mAppManager.createLauncherAppListExceptLabel(mContext);

        ArrayList<SimpleHomeItem> targetList = getAppListRemoveTargetList(items);

        // Each target is matched on exact component and profile, and only its first match in
        // appList is removed.
        for (SimpleHomeItem item : targetList) {
            ComponentName component = item.getComponentName();
            long profileId = item.getProfileId();
            if (component == null) {
                continue;
            }

            for (Iterator<SimpleHomeItem> i = appList.iterator(); i.hasNext();) {
                SimpleHomeItem schItem = i.next();
                ComponentName schComp = schItem.getComponentName();
                long schProfileId = schItem.getProfileId();
                if (component.equals(schComp) && profileId == schProfileId) {
                    i.remove();
                    break;
                }
            }
        }

        // The stored entries carry no order suffix, so the all-apps folder keeps no saved
        // positions.
        Set<String> data = convItemListToPrefData(appList);
        mCustomizePrefs.setComponents(prefKey, data);
    }

    /**
     * アプリ一覧フォルダのプリファレンスキーを取得します。
     * @param items このアプリ内で定義されたアイテム群
     * @return アプリ一覧フォルダのプリファレンスキー
     */
    public String getAppListPrefKey(ArrayList<SimpleHomeItem> items) {
        for (SimpleHomeItem item : items) {
            if (item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
                // The same empty-string test that createFolderItemForXmlFolderItemName treats as
                // the all-apps folder. A folder whose folderItems is null does not match.
                if ("".equals(item.getFolderItems())) {
                    return item.getPreferenceKey();
                }
            }
        }

        return null;
    }

    /**
     * My Selectフォルダのプリファレンスキーを取得します。
     * @param items このアプリ内で定義されたアイテム群
     * @return My Selectフォルダのプリファレンスキー
     */
    public String getMySelectPrefKey(ArrayList<SimpleHomeItem> items) {
        for (SimpleHomeItem item : items) {
            if (item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
                // Returns the key of the first editable folder, the same kind whose saved contents
                // createFolderItem keeps.
                if (item.getFolderEditable()) {
                    return item.getPreferenceKey();
                }
            }
        }

        return null;
    }

    /**
     * プリファレンスデータをSimpleHomeItemリストに変換します。
     * @param prefs プリファレンスデータ
     * @return プリファレンスデータから生成したSimpleHomeItemリスト
     */
    public ArrayList<SimpleHomeItem> convPrefDataToItemList(Set<String> prefs) {
        // Turns stored entries back into items. Entries whose app is no longer installed for that
        // profile are dropped.
        ArrayList<SimpleHomeItem> itemList = new ArrayList<SimpleHomeItem>();
        // No stored data gives an empty list.
        if (prefs == null) {
            return itemList;
        }

        for (String pref : prefs) {
            String[] splitData = pref.split(":");
            ComponentName component = ComponentName.unflattenFromString(splitData[0]);
            long profileId = Integer.parseInt(splitData[1]);
            SimpleHomeItem item = mAppManager.getLauncherApp(mContext, component, profileId);
            if (item == null) {
                continue;
            }

            // Example: "a/.B:0:2" gives order 2. A non-numeric third field is logged, and the item
            // is kept with the order set by getLauncherApp.
            if (splitData.length > 2) {
                try {
                    int order = Integer.parseInt(splitData[2]);
                    item.setOrder(order);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "convPrefDataToItemList() Preferences data is invalid. data=" + pref);
                }
            }
            itemList.add(item);
        }

        return itemList;
    }

    /**
     * プリファレンスデータを更新します。
     * @param prefs 更新したいプリファレンスデータ
     * @return 更新されたプリファレンスデータ
     */
    private Set<String> updatePrefData(Set<String> prefs) {
        // Returns a new set and leaves the input unchanged. Entries are kept only if the component
        // parses and its package is enabled.
        if (prefs == null) {
            return null;
        }

        Set<String> newPrefs = new HashSet<String>();
        for (String pref : prefs) {
            String[] splitData = pref.split(":");
            ComponentName component = ComponentName.unflattenFromString(splitData[0]);
            if (component == null) {
                Log.w(TAG, "updatePrefData() component=null");
                continue;
            }
            try {
                if (!ApplicationManager.getAppEnabled(mContext, component.getPackageName())) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                // Application is not registered.
                continue;
            }
            newPrefs.add(pref);
        }

        return newPrefs;
    }

    /**
     * SimpleHomeItemリストをプリファレンスデータに変換します。
     * @param itemList 変換したいSimpleHomeItemリスト
     * @return SimpleHomeItemリストから生成したプリファレンスデータ
     */
    public Set<String> convItemListToPrefData(ArrayList<SimpleHomeItem> itemList) {

        // Writes "component:profileId" with no order suffix. Items without a component are
        // skipped, and equal entries merge into one.
        Set<String> prefs = new HashSet<String>();
        for (SimpleHomeItem item : itemList) {
            ComponentName component = item.getComponentName();
            if (component != null) {
                prefs.add(component.flattenToString() + ":" + item.getProfileId());
            }
        }

        return prefs;
    }

    /**
     * アプリ一覧フォルダから除外するアイテムを集めます。
     * ホーム上のアプリと、アプリ一覧以外のフォルダに格納されたアプリが対象です。
     * @param itemList このアプリ内で定義されたアイテム群
     * @return 除外対象のアイテムリスト
     */
    private ArrayList<SimpleHomeItem> getAppListRemoveTargetList(ArrayList<SimpleHomeItem> itemList) {
        // Collects the apps to leave out of the all-apps folder. Folder contents are read back
        // from preferences, and app items are added as they are.
        ArrayList<SimpleHomeItem> targetList = new ArrayList<SimpleHomeItem>();

        for (SimpleHomeItem item : itemList) {
            if (item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
                // Every folder except the all-apps folder counts here, including one whose
                // folderItems is null, because only the exact empty string is excluded.
                if (!"".equals(item.getFolderItems())) {
                    String prefKey = item.getPreferenceKey();
                    targetList.addAll(convPrefDataToItemList(
                            mCustomizePrefs.getComponents(prefKey)));
                }
            } else if (item.getKind() == SimpleHomeItem.ITEM_KIND_APP) {
                targetList.add(item);
            }
        }

        return targetList;
    }

    /**
     * フォルダに格納するアイコンのキーを生成します。
     * @param item フォルダ
     * @return フォルダに格納するアイコンのキー
     */
    private String createPrefKey(SimpleHomeItem item) {
        // Example: a folder with no preference key and label "Tools" is stored under the key
        // "Tools".
        String key = item.getPreferenceKey();
        if (key == null || "".equals(key)) {
            return item.getLabel();
        }

        return key;
    }

    /**
     * アイテム一覧をxmlファイルから解析して生成します。
     * @return アイテムリスト
     */
    public ArrayList<SimpleHomeItem> getParseHomeItems() {
        ItemListParser parser;
        // The layout resource is chosen by the application-wide SUPPORT_NEW_LAYOUT_DEVICES flag.
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            parser = new ItemListParser(R.xml.home_item_list_spe, mContext);
        } else {
            parser = new ItemListParser(R.xml.home_item_list, mContext);
        }
        return parser.parse(true);
    }

    /**
     * Dial画面のアイテム一覧をxmlファイルから解析して生成します。
     * @return アイテムリスト
     */
    public ArrayList<SimpleHomeItem> getParseDialItems() {
        // The dial layout always comes from the same resource and is parsed with false rather than
        // true.
        ItemListParser parser = new ItemListParser(R.xml.home_shortcut_dial_items, mContext);
        return parser.parse(false);
    }

    /**
     * ホーム画面に並ぶアイテムの情報を生成します。
     * @param maxHomeItemNum ホーム画面に並べられる最大数
     * @return アイテムリスト
     */
    public ArrayList<SimpleHomeItem> createHomeItem(int maxHomeItemNum) {

        // Works in two passes. The first pass resolves home items up to the limit. The second pass
        // writes folder contents after every app item those folders may draw on is in tmpItems.
        int homeItemPos = 0;
        if (mParseItems == null) {
            mParseItems = getParseHomeItems();
        }

        ArrayList<SimpleHomeItem> tmpItems = new ArrayList<SimpleHomeItem>();
        ArrayList<SimpleHomeItem> homeItems = new ArrayList<SimpleHomeItem>();

        if (mParseItems == null) {
            return homeItems;
        }

        for (SimpleHomeItem item : mParseItems) {
            String genre = item.getGenre();
            // Items outside the "home_items" genre are kept unresolved. They are the members that
            // named folders pick up by genre in createFolderItemForXmlFolderItemName.
            if (!"home_items".equals(genre)) {
                // homeItems属性以外のアイテムを追加
                tmpItems.add(item);
            } else if (homeItemPos < maxHomeItemNum) {
                if (item.getKind() == SimpleHomeItem.ITEM_KIND_APP) {
                    createAppItem(item);
                } else if (item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
                    setFolderPrefKey(item);
                } else {
                    // Kinds other than app and folder are skipped and do not use up a home
                    // position.
                    continue;
                }

                // Example: with maxHomeItemNum 4 and six home apps, the first four are resolved
                // and the last two never reach tmpItems.
                homeItemPos++;
                tmpItems.add(item);
            }
        }

        homeItemPos = 0;
        for (SimpleHomeItem item : tmpItems) {
            if (item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
                // Folders outside "home_items" get their preference contents built as well.
                createFolderItem(item, tmpItems);
            }

            if ("home_items".equals(item.getGenre())) {
                // The cap is checked again so the returned list never holds more than
                // maxHomeItemNum items.
                if (homeItems.size() < maxHomeItemNum) {
                    homeItems.add(item);
                }
            }

            if (DEBUG) {
                Log.d(TAG, "create all item " + homeItemPos + " { "
                        + "genre=" + item.getGenre() + " : "
                        + "kind=" + item.getKind() + " : "
                        + "cmp=" + item.getComponentName() + " : "
                        + "icon id=" + item.getIconId() + " : "
                        + "icon uri=" + item.getIconUri() + " : "
                        + "label=" + item.getLabel() + " : "
                        + "label uri=" + item.getLabelUri() + " : "
                        + "pref key=" + item.getPreferenceKey() + " : "
                        + "folder items=" + item.getFolderItems() + " : "
                        + "pair id=" + item.getId()
                        + " }");
            }
            // This counter only numbers the debug log lines in this pass.
            homeItemPos++;
        }

        return homeItems;
    }

    /**
     * Dialホーム画面に並ぶアイテムの情報を生成します。
     * @param maxHomeItemNum ホーム画面に並べられる最大数
     * @param context アプリケーションのコンテキスト
     * @return アイテムリスト
     */
    public ArrayList<SimpleHomeItem> createDialHomeItem(int maxHomeItemNum, Context context) {
        // Positions count only the home items that get added. Items of other genres are added
        // without moving the position on.
        ArrayList<SimpleHomeItem> homeItems = new ArrayList<SimpleHomeItem>();
        int order = 0; // 並ぶ順序

        if (mParseDialItems == null) {
            mParseDialItems = getParseDialItems();
        }

        if (mParseDialItems == null) {
            return homeItems;
        }

        for (SimpleHomeItem item : mParseDialItems) {
            // Every cached dial item starts each call with a badge count of 0.
            item.setBadgeNum(0);
        }

        for (SimpleHomeItem item : mParseDialItems) {
            String genre = item.getGenre();
            // The order is set before the item is tested, so a skipped item still holds the
            // position that the next added item will also take.
            item.setOrder(order);
            if (!"home_items".equals(genre)) {
                // homeItems属性以外のアイテムを追加
                homeItems.add(item);
            } else if (order < maxHomeItemNum) {
                if (item.getKind() == SimpleHomeItem.ITEM_KIND_APP) {
                    createAppItem(item);
                } else if (item.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
                    setFolderPrefKey(item);
                } else {
                    continue;
                }
                // An item whose package name contains "dialer" is added only when it has a
                // non-empty label. Example: with max 3, if the second item is such an item without
                // a label, the third item also gets order 1.
                if (item.getComponentName().getPackageName().contains("dialer")) {
                    if (item.getLabel() != null && !TextUtils.isEmpty(item.getLabel())) {
                        order += 1;
                        homeItems.add(item);
                    }
                } else {
                    order += 1;
                    homeItems.add(item);
                }
            }
        }
        return homeItems;
    }

    /**
     * Providerからアイコンを読み取る場合使用します。
     * @param uri uriを指定
     * @return アイコンのDrawableを返し、取得できなかった場合はnullを返します
     */
    public Drawable getIconFromProvider(Uri uri) {
        ByteArrayInputStream is = null;
        Drawable drawable = null;
        Cursor c = null;
        try {
            // Reads the icon as a blob from column 0 of the first row. Null is returned when there
            // is no cursor or no row, decoding fails, or the query throws.
            c = mContext.getContentResolver().query(uri, null, null, null, null);
            if (c == null) {
                return null;
            }

            if (c.moveToNext()) {
                byte[] bytes = c.getBlob(0);
                is = new ByteArrayInputStream(bytes);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                    drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                }
                if (is != null) {
                    is.close();
                }
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } catch (IOException e) {
            Log.w(TAG, e);
        } finally {
            // The cursor is closed on every path, including the early return and the exceptions
            // that are caught.
            if (c != null) {
                c.close();
            }
        }

        return drawable;
    }

    /**
     * Providerからラベルを読み取る場合使用します。
     * @param uri uriを指定
     * @return ラベル名を返し、取得できなかった場合はnullを返します
     */
    public String getLabelFromProvider(Uri uri) {
        Cursor cursor = null;
        String label = null;

        try {
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToNext()) {
                // A null column value becomes "". So "" means a row existed, while null means
                // there was no cursor or no row.
                label = cursor.getString(0);
                if (label == null) {
                    label = "";
                }
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return label;
    }


    /**
     * 保存済みアイテムを更新
     * @param items アイテムの配列
     */
    public boolean updateSavedHomeItems(ArrayList<SimpleHomeItem> items) {
        // True only when updateItems returned without throwing. Any exception is logged and
        // reported as false.
        boolean bSave = false;
        try {
            mDbAdapter.updateItems(items);
            bSave = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed updating the home items.", e);
        }
        return bSave;
    }

    /**
     * アイテムの保存
     * @param items アイテムの配列
     */
    public void saveHomeItems(ArrayList<SimpleHomeItem> items) {

        try {
            // Saving replaces the whole table. Passing null just clears it.
            mDbAdapter.deleteAllItems();
            if (items != null) {
                mDbAdapter.insertItems(items);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed saving the home items.", e);
        }
    }

    /**
     * 保存済みのアイテムを全て削除
     */
    public void deleteHomeItems() {
        try {
            // Exceptions are logged and not rethrown, so callers cannot tell whether the delete
            // happened.
            mDbAdapter.deleteAllItems();
        } catch (Exception e) {
            Log.e(TAG, "Failed delete the home items.", e);
        }
    }

    /**
     * アイテムの取得
     * @return アイテムの配列
     */
    public ArrayList<SimpleHomeItem> getSavedHomeItems() {
        Cursor c = null;
        ArrayList<SimpleHomeItem> items = null;

        try {
            // Null when the table is empty (createItemsFromCursor finds no first row) or when
            // reading throws.
            c = mDbAdapter.getAllItems();
            items = createItemsFromCursor(c);
        } catch (Exception e) {
            Log.e(TAG, "Failed get the home items.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return items;
    }

    /**
     * コンポーネントがホームで所持されているかを判断
     * @param cmp チェックするコンポーネント
     * @return 存在していた場合はtrueを返す
     */
    public boolean isCompOnHome(ComponentName cmp) {
        // Reads and rebuilds every saved item on each call. Only components are compared, so the
        // profile and folder contents play no part.
        ArrayList<SimpleHomeItem> items = getSavedHomeItems();
        if (items == null) {
            return false;
        }

        for (SimpleHomeItem item : items) {
            ComponentName itemCmp = item.getComponentName();
            if (itemCmp != null && itemCmp.equals(cmp)) {
                return true;
            }
        }

        return false;
    }

    /**
     * CursorからSimpleHomeItemの配列を作成
     * @param c アイテム情報を含むCursor
     * @return 作成結果 (失敗時はnull)
     */
    private ArrayList<SimpleHomeItem> createItemsFromCursor(Cursor c) {
        ArrayList<SimpleHomeItem> items = null;

        // Column indexes are looked up once, before the row loop. No first row gives null, not an
        // empty list.
        if (c != null && c.moveToFirst()) {
            items = new ArrayList<SimpleHomeItem>();
            int kind = c.getColumnIndex("kind");
            int labelId = c.getColumnIndex("label_id");
            int iconId = c.getColumnIndex("icon_id");
            int editable = c.getColumnIndex("editable");
            int order = c.getColumnIndex("_order");
            int genre = c.getColumnIndex("genre");
            int labelUri = c.getColumnIndex("label_uri");
            int iconUri = c.getColumnIndex("icon_uri");
            int packageName = c.getColumnIndex("package_name");
            int className = c.getColumnIndex("class_name");
            int folderItems = c.getColumnIndex("folderItems");
            int prefKey = c.getColumnIndex("preference_key");
            int pairId = c.getColumnIndex("pair_id");
            int label = c.getColumnIndex("label");
            int profileId = c.getColumnIndex("profile_id");

            do {
                SimpleHomeItem item = new SimpleHomeItem();
                item.setKind(c.getInt(kind));
                item.setLabelId(c.getInt(labelId));

                // Items read back from the database always start as not registered.
                item.setRegistered(false);

                // The editable column is stored as an integer; 0 means false and any other value
                // means true.
                if (c.getInt(editable) == 0) {
                    item.setFolderEditable(false);
                } else {
                    item.setFolderEditable(true);
                }
                item.setOrder(c.getInt(order));
                item.setGenre(c.getString(genre));

                String strLabelUri = c.getString(labelUri);
                if (strLabelUri != null) {
                    item.setLabelUri(Uri.parse(strLabelUri));
                }

                String strIconUri = c.getString(iconUri);
                if (strIconUri != null) {
                    item.setIconUri(Uri.parse(strIconUri));
                }

                item.setComponentName(c.getString(packageName), c.getString(className));
                item.setIconId(c.getInt(iconId));
                item.setFolderItems(c.getString(folderItems));
                item.setPreferenceKey(c.getString(prefKey));
                item.setId(c.getInt(pairId));
                item.setProfileId(c.getLong(profileId));

                // App items are resolved again through createAppItem, which may change their
                // component and label to match the installed app. Other kinds take the label
                // stored in the row.
                if (item.getKind() == SimpleHomeItem.ITEM_KIND_APP) {
                    createAppItem(item);
                } else {
                    item.setLabel(mContext, c.getString(label));
                }
                items.add(item);
            } while (c.moveToNext());
        }

        return items;
    }

    /**
     * 指定されたパッケージに対応するホームのアイテムを取得
     * @param pkgName パッケージ名
     * @return 指定されたアイテム
     */
    public SimpleHomeItem getHomeItem(String pkgName) {
        // Uses a separate adapter that is closed in finally, leaving mDbAdapter open.
        SimpleHomeDBAdapter dbAdapter = new SimpleHomeDBAdapter(mContext);
        Cursor c = dbAdapter.queryItem(pkgName);
        SimpleHomeItem item = null;
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                List<SimpleHomeItem> items = createItemsFromCursor(c);
                if (items != null && items.size() > 0) {
                    // Only the first row matching the package is returned.
                    item = items.get(0);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            dbAdapter.closeDB();
        }
        return item;
    }
}
