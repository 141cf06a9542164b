package com.velnenor.simplehome.home.preferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Manages for customize menu settings.
 */
public class CustomizePreferences {
    /** SharedPreferencesName */
    private static final String PREFS_NAME = "customize_prefs";
    /**
     * Created lazily and shared process-wide; getInstance is synchronized so that two first calls
     * cannot build two instances.
     */
    private static CustomizePreferences mInstance;
    private final SharedPreferences mSharedPrefs;

    /** A character used for splitting that is not used for class name */
    public static final String PREF_SPLIT = ":";

    /**
     * Only the first caller's context is used to open the preferences; contexts passed on later
     * calls are ignored.
     */
    public synchronized static CustomizePreferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomizePreferences(context);
        }
        return mInstance;
    }

    private CustomizePreferences(Context context) {
        mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves a list of icons for the given key.
     *
     * @param key
     *            of the preference
     * @param components
     *            List of icon to save
     */
    public void setComponents(String key, Set<String> components) {
        // Save preference
        mSharedPrefs.edit().putStringSet(key, components).commit();
    }

    /**
     * Returns the list of components stored for the given key in the preferences.
     *
     * @param key
     *            of a preference
     * @return a list of items stored in the preference
     */
    public Set<String> getComponents(String key) {
        Set<String> items = null;
        try {
            // Returns null when the key is absent or holds a value that is not a string set; the
            // ClassCastException is logged and swallowed. Callers must copy the returned set
            // before changing it.
            items = mSharedPrefs.getStringSet(key, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Returns the set of keys stored in the preferences.
     *
     * @return the set of keys
     */
    public Set<String> getKeySet() {
        Set<String> keys = null;
        try {
            // getAll lists keys of every value type, so callers skip "app_list" themselves.
            Map<String, ?> keyPairs = mSharedPrefs.getAll();
            keys = keyPairs.keySet();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * Check if a shortcut of new installed application located
     *
     * @param packageName
     *            new installed application
     * @return key name is existed, otherwise null
     */
    public String checkPackageExist(String packageName) {
        Set<String> keys = getKeySet();
        if (keys == null) {
            return null;
        }
        for (String key : keys) {
            if (key.equals("app_list")) {
                continue;
            }
            Set<String> components = getComponents(key);
            if (components == null) {
                continue;
            }

            for (String componentName : components) {
                // Entries look like "flattenedComponent:serial", for example
                // "com.example/.Main:10", and only the part before the first PREF_SPLIT is parsed
                // here, giving package "com.example".
                ComponentName component = ComponentName.unflattenFromString(componentName
                        .split(PREF_SPLIT)[0]);
                if (packageName.equals(component.getPackageName())) {
                    // Returns the first key that matches. Key iteration order is not fixed, so if
                    // a package is stored under several keys, which key is returned can vary.
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Loads the items of every stored key except the app list, each tagged with its key as genre.
     *
     * @param factory the {@link SimpleHomeItemFactory} to use.
     *
     * @return List of HomeItem
     */
    public ArrayList<SimpleHomeItem> loadAppsFromXMLExcAppList(SimpleHomeItemFactory factory) {
        ArrayList<SimpleHomeItem> allItems = new ArrayList<>();

        Set<String> keys = getKeySet();
        for (String key : keys) {
            if (key.equals("app_list")) {
                continue;
            }
            Set<String> componentNames = getComponents(key);
            ArrayList<SimpleHomeItem> homeItemList = factory
                    .convPrefDataToItemList(componentNames);
            for (SimpleHomeItem item : homeItemList) {
                // Each item's genre is set to the preference key it was loaded from.
                item.setGenre(key);
            }
            allItems.addAll(homeItemList);
        }
        return allItems;
    }
}
