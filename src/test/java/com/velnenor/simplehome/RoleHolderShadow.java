package com.velnenor.simplehome;

import android.app.role.RoleManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRoleManager;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Robolectric's RoleManager lacks addRoleHolderAsUser, which RoleManagerUtil calls: a device
 * records the holder and answers the callback. Use with {@code @Config(shadows = ...)}.
 */
@Implements(RoleManager.class)
public class RoleHolderShadow extends ShadowRoleManager {

    @Implementation
    protected void addRoleHolderAsUser(String role, String pkg, int flags, UserHandle user,
            Executor executor, Consumer<Boolean> callback) {
        addRoleHolder(role, pkg, user);
        executor.execute(() -> callback.accept(true));
    }
}
