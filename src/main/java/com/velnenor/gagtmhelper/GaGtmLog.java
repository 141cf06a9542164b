package com.velnenor.gagtmhelper;

public class GaGtmLog {

    /**
     * Volatile so a change made by enable() on one thread is seen on others.
     */
    private static volatile boolean mEnabled = false;

    private GaGtmLog() {
        // Empty
    }

    /**
     * Enable or disable log.
     * @param enabled boolean
     */
    public static void enable(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Whether logging is enabled or not.
     * @return boolean
     */
    public static boolean isEnabled() {
        return mEnabled;
    }
}
