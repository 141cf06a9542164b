package com.velnenor.simplehome;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Clears the app's per-process statics before Robolectric creates the Application of each test,
 * so SimpleHomeApplication.onCreate starts as in a new process (Robolectric keeps one class loader
 * for many tests). Registered in META-INF/services.
 */
public class ResetStatics implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Device.resetAppStatics();
    }
}
