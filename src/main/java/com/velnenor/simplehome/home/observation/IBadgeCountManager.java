/*
 * Declares the callback that receives a set of per-package badge counts.
 */
package com.velnenor.simplehome.home.observation;

import com.velnenor.simplehome.home.badge.BadgeInfo;

import java.util.Set;

public interface IBadgeCountManager {

    interface IObserverCallback {

        void updateBadgeCount(Set<BadgeInfo> badgeInfos);

    }
}
