package com.velnenor.simplehome.home.badge;

/**
 * The badge of one package in one user profile: a count, and whether that count is a number to
 * show (from the badge provider) or only tells that a dot should be shown (from notifications).
 */
public class BadgeInfo {

    private final PackageUserKey mPackageUserKey;

    // True if the count is a badge number, false if it only stands for a dot.
    private boolean mSupportBadgeNum = false;

    // The badge count; zero or less shows no badge.
    private int mTotalCount = 0;

    /**
     * Creates an empty badge for the given package and user.
     *
     * @param packageUserKey the package and user the badge belongs to
     */
    public BadgeInfo(PackageUserKey packageUserKey) {
        mPackageUserKey = packageUserKey;
    }

    /**
     * Returns the package and user the badge belongs to.
     */
    public PackageUserKey getPackageUserKey() {
        return mPackageUserKey;
    }

    /**
     * Returns true if the count is a number to show, false if it only stands for a dot.
     */
    public boolean isSupportBadgeNum() {
        return mSupportBadgeNum;
    }

    /**
     * Sets whether the count is a number to show.
     */
    public void setSupportBadgeNum(boolean supportBadgeNum) {
        mSupportBadgeNum = supportBadgeNum;
    }

    /**
     * Returns the badge count.
     */
    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * Sets the badge count.
     */
    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }
}
