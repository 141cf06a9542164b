package com.velnenor.simplehome.home.badge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.simplehome.ObserverList;
import com.velnenor.simplehome.home.observation.IBadgeCountManager;
import com.velnenor.simplehome.home.observation.ResourceProviderObserver;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects badges and hands them to its listeners on the main thread. Numbers come from the badge
 * provider through a {@link ResourceProviderObserver}, which is registered only while there are
 * listeners; dots come from {@link NotificationListener}. Where the provider has a row for a
 * package and user, it wins over the notification dot.
 */
public class BadgeManager implements IBadgeCountManager.IObserverCallback {

    private static BadgeManager sInstance;

    private final Context mContext;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final ObserverList<BadgeListener> mListeners = new ObserverList<>();

    /** Registered while there are listeners, null otherwise. */
    private ResourceProviderObserver mObserver;

    /** The last provider read. */
    private Map<PackageUserKey, BadgeInfo> mProviderBadges = new HashMap<>();

    /** The last notification count. */
    private Map<PackageUserKey, BadgeInfo> mNotificationBadges = new HashMap<>();

    /** The keys of the last set handed out, so a badge that disappears is handed out as zero. */
    private Set<PackageUserKey> mDeliveredKeys = new HashSet<>();

    /** The last set handed out, given to each listener when it is added. */
    private Set<BadgeInfo> mLastBadges;

    private BadgeManager(Context context) {
        mContext = context;
    }

    /**
     * Returns the process-wide instance, built from the application context.
     *
     * @param context any context of the app
     * @return the BadgeManager
     */
    public static synchronized BadgeManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BadgeManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Adds a listener, which first gets the last badges handed out, then every later change. The
     * first listener starts observing the badge provider. Must be called on the main thread.
     * Adding a listener again only hands it the last badges again.
     *
     * @param listener the listener to add
     */
    public synchronized void addListener(final BadgeListener listener) {
        if (!mListeners.isRegistered(listener)) {
            mListeners.registerObserver(listener, mMainHandler);
        }
        if (mLastBadges != null) {
            final Set<BadgeInfo> last = mLastBadges;
            mMainHandler.post(() -> listener.onAppReceived(last));
        }
        if (mObserver == null) {
            // Built here on the main thread, whose Looper the observer's Handler binds to. Register
            // reads the provider once right away.
            mObserver = new ResourceProviderObserver(mContext, this);
            mObserver.register();
        }
    }

    /**
     * Removes a listener. When the last one is removed, the badge provider is no longer observed.
     *
     * @param listener the listener to remove
     */
    public synchronized void removeListener(BadgeListener listener) {
        mListeners.unregisterObserver(listener);
        if (mListeners.isEmpty() && mObserver != null) {
            mObserver.unregister();
            mObserver = null;
        }
    }

    /**
     * Receives every badge of one provider read and hands the badges to the listeners.
     */
    @Override
    public synchronized void updateBadgeCount(Set<BadgeInfo> badgeInfos) {
        mProviderBadges = toMap(badgeInfos);
        notifyListeners();
    }

    /**
     * Receives the notification count of every package that has notifications, as dots, and hands
     * the badges to the listeners. Called by {@link NotificationListener}.
     *
     * @param badgeInfos one badge per package and user that has notifications
     */
    public synchronized void updateNotificationBadges(Set<BadgeInfo> badgeInfos) {
        mNotificationBadges = toMap(badgeInfos);
        notifyListeners();
    }

    private static Map<PackageUserKey, BadgeInfo> toMap(Set<BadgeInfo> badgeInfos) {
        Map<PackageUserKey, BadgeInfo> map = new HashMap<>();
        for (BadgeInfo info : badgeInfos) {
            map.put(info.getPackageUserKey(), info);
        }
        return map;
    }

    private void notifyListeners() {
        Map<PackageUserKey, BadgeInfo> merged = new HashMap<>(mNotificationBadges);
        merged.putAll(mProviderBadges);
        Set<BadgeInfo> badges = new HashSet<>(merged.values());
        // A badge handed out before but gone now is handed out once as zero, so it is cleared.
        for (PackageUserKey key : mDeliveredKeys) {
            if (!merged.containsKey(key)) {
                badges.add(new BadgeInfo(key));
            }
        }
        mDeliveredKeys = new HashSet<>(merged.keySet());
        final Set<BadgeInfo> last = Collections.unmodifiableSet(badges);
        mLastBadges = last;
        mListeners.notifyObservers(new ObserverList.DispatchRunnable<BadgeListener>() {
            @Override
            public void run(BadgeListener listener) {
                listener.onAppReceived(last);
            }
        });
    }

    /**
     * Receives badges on the main thread.
     */
    public interface BadgeListener {

        /**
         * Receives the badges of every package and user known, not only the changed ones. A
         * count of zero or less means the badge is gone.
         */
        void onAppReceived(Set<BadgeInfo> badgeInfos);
    }
}
