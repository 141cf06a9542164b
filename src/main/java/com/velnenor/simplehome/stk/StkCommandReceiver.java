package com.velnenor.simplehome.stk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * This is the receiver for broadcasted intents. Currently it listens to two
 * types of intents:
 * <ul>
 * <li><b>"android.intent.action.stk.command"</b> The broadcasted Intent in this
 * case contains sim card toolkit specific information. It is currently not
 * handled.</li>
 *
 * <li><b>"com.velnenor.stk.SET_UP_MENU"</b> The intent is broadcasted when a
 * SET UP MENU proactive command is received. The set up menu title it carries
 * is stored.</li>
 * </ul>
 */
public class StkCommandReceiver extends BroadcastReceiver {

    /**
     * Intent broadcasted with a sim card toolkit command.
     */
    public static final String STK_INTENT_COMMAND = "android.intent.action.stk.command";

    /**
     * Intent broadcasted when a SET UP MENU proactive command is received.
     */
    public static final String STK_INTENT_SET_UP_MENU = "com.velnenor.stk.SET_UP_MENU";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null intent or context is ignored rather than passed on to the handlers.
        if (intent == null || context == null) {
            return;
        }

        final String action = intent.getAction();
        if (STK_INTENT_SET_UP_MENU.equals(action)) {
            // Only SET_UP_MENU leads to a store. The command action is accepted but has no effect.
            handleSTKIntent(context, intent);
        } else if (STK_INTENT_COMMAND.equals(action)) {
            // Nothing is done for this command.
        }
    }

    /**
     * Gets the stk set up menu title from the incoming SIM card proactive
     * command and stores it for the SIM slot the command came from.
     *
     * @param context the context.
     * @param intent  the incoming intent containing the stk command.
     */
    private void handleSTKIntent(final Context context, final Intent intent) {
        // A missing extra yields null, which storeSetupMenuTitle drops. Without a slot-id extra
        // the title goes to the first slot.
        String setUpMenuTitle = intent.getStringExtra(StkManager.EXTRA_SET_UP_MENU_TITLE);
        storeSetupMenuTitle(context, setUpMenuTitle, intent.getIntExtra(
                StkManager.EXTRA_SIM_SLOT_ID, StkManager.FIRST_SIM_SLOT_INDEX));
    }

    /**
     * Stores the SIM card stk SET UP MENU TITLE as an System Preference setting.
     *
     * @param context the context.
     * @param setupMenuTitle the setup menu title to store.
     * @param simSlotIndex the SIM slot index.
     */
    private void storeSetupMenuTitle(final Context context, final String setupMenuTitle,
            final int simSlotIndex) {
        // Null or empty titles are dropped, so a previously stored title is kept.
        if (setupMenuTitle != null && !setupMenuTitle.isEmpty()) {
            final StkManager stkManager = StkManager.getInstance(context);
            // Notify the receiver that we are going to store the information
            // asynchronously.
            final PendingResult pendingResult = goAsync();
            // goAsync keeps the broadcast active after onReceive returns, and the preferences
            // write runs on a background thread instead of the main thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    stkManager.storeSetUpMenuTitle(setupMenuTitle, simSlotIndex);
                    // Notify that we are done.
                    if (pendingResult != null) {
                        // finish() must be called once the store is done, or the broadcast stays
                        // pending until the system gives up on it.
                        pendingResult.finish();
                    }
                    return null;
                }

            }.execute();
        }
    }
}
