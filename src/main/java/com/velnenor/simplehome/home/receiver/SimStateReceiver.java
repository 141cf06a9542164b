package com.velnenor.simplehome.home.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velnenor.simplehome.SimpleHomeUtil;

/**
 * Receiver to check the SIM state.
 */
public class SimStateReceiver extends BroadcastReceiver {
    /** Debug flag. */
    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;
    /** Tag name. */
    private static final String TAG = "SimpleHome";
    /** SIM state changed action. */
    private static final String ACTION_SIM_STATE_CHANGED =
            "android.intent.action.SIM_STATE_CHANGED";
    /** Whether the SIM state is READY. */
    public static boolean SIM_STATE_READY = false;
    /** Whether the SIM state is ABSENT. */
    public static boolean SIM_STATE_ABSENT = false;
    /** The SIM Operator. */
    public static String SIM_OPERATOR;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "SimStateReceiver.onReceive");
        }
        // Both flags are static. READY and ABSENT each set their own flag and clear the other;
        // other SIM states leave them unchanged.
        if (intent.getAction().equals(ACTION_SIM_STATE_CHANGED)) {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                SIM_STATE_READY = true;
                SIM_STATE_ABSENT = false;
                // The operator is recorded only when the SIM is READY, so until then it can still
                // be null.
                SIM_OPERATOR = tm.getSimOperator();
            } else if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                // A state that we need to consider when dont have SIM
                SIM_STATE_ABSENT = true;
                SIM_STATE_READY = false;
            }
        }
    }
}
