package com.velnenor.simplehome.home.badge;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts the notifications of each package and user and hands the counts to
 * {@link BadgeManager} as dots (no badge number). Enabled through the notification listener
 * access set by PermissionUtil.
 */
public class NotificationListener extends NotificationListenerService {

    /** The keys of the active notifications of each package and user. */
    private final Map<PackageUserKey, Set<String>> mNotificationKeys = new HashMap<>();

    /**
     * Counts the notifications already shown when access is granted.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        mNotificationKeys.clear();
        // Null when the notification manager can't be reached.
        StatusBarNotification[] notifications = getActiveNotifications();
        if (notifications != null) {
            for (StatusBarNotification sbn : notifications) {
                addNotification(sbn);
            }
        }
        notifyBadgeManager();
    }

    /**
     * Clears the counts when access is lost.
     */
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        mNotificationKeys.clear();
        notifyBadgeManager();
    }

    /**
     * Counts a new notification; an updated one, having the same key, is counted once.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        addNotification(sbn);
        notifyBadgeManager();
    }

    /**
     * Stops counting a removed notification.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        PackageUserKey key = new PackageUserKey(sbn.getPackageName(), sbn.getUser());
        Set<String> keys = mNotificationKeys.get(key);
        if (keys != null) {
            keys.remove(sbn.getKey());
            if (keys.isEmpty()) {
                mNotificationKeys.remove(key);
            }
        }
        notifyBadgeManager();
    }

    private void addNotification(StatusBarNotification sbn) {
        PackageUserKey key = new PackageUserKey(sbn.getPackageName(), sbn.getUser());
        Set<String> keys = mNotificationKeys.get(key);
        if (keys == null) {
            keys = new HashSet<>();
            mNotificationKeys.put(key, keys);
        }
        keys.add(sbn.getKey());
    }

    private void notifyBadgeManager() {
        Set<BadgeInfo> badgeInfos = new HashSet<>();
        for (Map.Entry<PackageUserKey, Set<String>> entry : mNotificationKeys.entrySet()) {
            BadgeInfo badgeInfo = new BadgeInfo(entry.getKey());
            badgeInfo.setSupportBadgeNum(false);
            badgeInfo.setTotalCount(entry.getValue().size());
            badgeInfos.add(badgeInfo);
        }
        BadgeManager.getInstance(this).updateNotificationBadges(badgeInfos);
    }
}
