package com.velnenor.simplehome.home.cache;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import com.velnenor.simplehome.SimpleHomeUtil;

/**
 * DrawableCache
 * This class responsible for the caches management drawable information.
 */
public class DrawableCache {
    private static final String TAG = "SimpleHome";
    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;

    private static DrawableCache sInstance;
    /**
     * LruCache counts each entry as 1 here, so at most 100 drawables are kept, and the least
     * recently used one is evicted first.
     */
    private static final int CACHE_SIZE = 100;
    private LruCache<String, Drawable> mDrawableCache;

    /**
     * Creates a new instance.
     * This constructor is the same class in order to maintain the so-called singleton.
     */
    private DrawableCache() {
        init();
    }

    /**
     * Returns the instance of the DrawableCache.
     *
     * @return the instance of the DrawableCache
     */
    public synchronized static DrawableCache getInstance() {
        // The cache is created lazily on the first call, and the method lock keeps two threads
        // from creating separate caches.
        if (sInstance == null) {
            sInstance = new DrawableCache();
        }
        return sInstance;
    }

    /**
     * Sets up the instance.
     */
    private void init() {
        if (DEBUG) Log.d(TAG, "DrawableCache init()");
        mDrawableCache = new LruCache<String, Drawable>(CACHE_SIZE);
    }

    /**
     * Add drawable to cache.
     * @param key the key related to drawable
     * @param drawable Drawable to cache
     */
    public void addDrawable(String key, Drawable drawable) {
        if (DEBUG) Log.d(TAG, "DrawableCache addDrawable() key = " + key);
        // An entry already stored under the key is kept, not replaced. The lookup also marks that
        // entry as recently used.
        if (getDrawable(key) == null) {
            mDrawableCache.put(key, drawable);
        }
    }

    /**
     * Get drawable from cache.
     * @param key the key related to drawable
     * @return cached drawable
     */
    public Drawable getDrawable(String key) {
        if (DEBUG) Log.d(TAG, "DrawableCache getDrawable() key = " + key);
        return mDrawableCache.get(key);
    }

    /**
     * Remove uninstalled app's Drawable from cache
     * @param packageName uninstalled package name
     */
    public void removeDrawableByPackage(String packageName) {
        if (DEBUG) Log.d(TAG, "DrawableCache removeDrawableByPackage() packageName = " + packageName);
        // This walks a snapshot copy, so removing entries does not change the set being iterated.
        for (String key : mDrawableCache.snapshot().keySet()) {
            // Keys begin with the flattened component name, "package/class", so a prefix match
            // on the package and its separator finds the entries of every profile.
            if (key.startsWith(packageName + "/")) {
                if (DEBUG) Log.d(TAG, "DrawableCache  mDrawableCache.remove() key = " + key);
                mDrawableCache.remove(key);
            }
        }
    }
}
