/*
 * Wraps the default thread factory so each thread it creates carries a caller-chosen prefix ahead
 * of its default name.
 */
package com.velnenor.simplehome;

import android.support.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamingThreadFactory implements ThreadFactory {

    private final String mName;
    private final ThreadFactory mDefaultFactory;

    public NamingThreadFactory(String name) {
        mDefaultFactory = Executors.defaultThreadFactory();
        mName = name;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        Thread thread = mDefaultFactory.newThread(runnable);

        String name = thread.getName();
        // For example, the name "loader" and a default name "pool-1-thread-2" give "loader
        // [pool-1-thread-2]".
        thread.setName(mName + " [" + name + "]");

        return thread;
    }
}
