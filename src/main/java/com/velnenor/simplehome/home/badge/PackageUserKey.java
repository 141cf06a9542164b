package com.velnenor.simplehome.home.badge;

import android.os.UserHandle;

import java.util.Objects;

/**
 * Identifies the badges of one package in one user profile. Two keys are equal when both the
 * package name and the user are equal, so a key can be used to look items up in a map.
 */
public class PackageUserKey {

    /** The package name. */
    public final String mPackageName;

    /** The user profile the package belongs to. */
    public final UserHandle mUser;

    /**
     * Creates a key for the given package in the given user profile.
     *
     * @param packageName the package name
     * @param user the user profile
     */
    public PackageUserKey(String packageName, UserHandle user) {
        mPackageName = packageName;
        mUser = user;
    }

    /**
     * Keys are equal when package name and user are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PackageUserKey)) {
            return false;
        }
        PackageUserKey other = (PackageUserKey) obj;
        return Objects.equals(mPackageName, other.mPackageName)
                && Objects.equals(mUser, other.mUser);
    }

    /**
     * Consistent with {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mPackageName, mUser);
    }
}
