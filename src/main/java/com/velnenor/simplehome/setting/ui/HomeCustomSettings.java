/*
 * Shows a settings screen whose three items open the replace screen, open the move screen or ask
 * to reset the home layout. onCreate inflates the screen and sends every item click to
 * onPreferenceClick, which dispatches on the preference key. Confirming the reset sends a MAIN
 * intent in the HOME category with reset_home_items set to true, after first deleting the stored
 * home items on SDK Q or higher.
 */
package com.velnenor.simplehome.setting.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.ui.SimpleHomeMoveActivity;
import com.velnenor.simplehome.home.ui.SimpleHomeReplaceActivity;

/**
 * This UI for home customized settings. In this class there are replace,
 * move and reset items.
 */
public class HomeCustomSettings extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private static final String TAG = "SimpleHome";

    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;

    private static final String KEY_MOVE = "move";

    private static final String KEY_REPLACE = "replace";

    private static final String KEY_RESET = "reset";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_custom_home);

        // Each of the three keys must exist in settings_custom_home; otherwise findPreference
        // returns null and setting the listener throws.
        PreferenceScreen replace = (PreferenceScreen) findPreference(KEY_REPLACE);
        replace.setOnPreferenceClickListener(this);
        PreferenceScreen move = (PreferenceScreen) findPreference(KEY_MOVE);
        move.setOnPreferenceClickListener(this);
        PreferenceScreen reset = (PreferenceScreen) findPreference(KEY_RESET);
        reset.setOnPreferenceClickListener(this);
    }

    /**
     * Dialog to get Reset Simple Home message.
     */
    public static class ResetSimpleHomeDialogFragment extends DialogFragment {

        public static final String TAG_RESET_HOME = "reset_home";

        /**
         * Looks the dialog up by tag first, so a second click while it is showing does not stack
         * another copy.
         */
        public static void show(FragmentManager fragmentManager) {
            if (DEBUG) {
                Log.d(TAG, "Show ResetSimpleHomeDialogFragment");
            }
            Fragment f = fragmentManager.findFragmentByTag(TAG_RESET_HOME);
            if (f == null) {
                ResetSimpleHomeDialogFragment dialog = new ResetSimpleHomeDialogFragment();
                dialog.show(fragmentManager, TAG_RESET_HOME);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The first listener handles the confirm button and performs the reset; the second
            // leaves everything unchanged and the dialog simply closes.
            return SimpleHomeUtil.getCustomAlertDialog(getActivity(),
                    null,
                    (String) getResources().getText(R.string.home_customize_reset_confirm),
                    null,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An implicit MAIN intent in the HOME category goes to whichever
                            // activity handles home, and the extra added below asks it to reset.
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            // Below SDK Q only the extra is sent and nothing is deleted here.
                            if (SimpleHomeUtil.isSDKQOrHigher()) {
                                // Delete the stored home items before resetting.
                                SimpleHomeUtil.deleteHomeItems(getContext());
                            }
                            intent.putExtra("reset_home_items", true);
                            startActivity(intent);
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing.
                        }
                    });
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returns true for each of the three known keys; an unknown key or an
        // ActivityNotFoundException falls through to false.
        String key = preference.getKey();
        try {
            if (KEY_REPLACE.equals(key)) {
                startActivity(new Intent(getActivity(), SimpleHomeReplaceActivity.class));
                return true;
            } else if (KEY_MOVE.equals(key)) {
                startActivity(new Intent(getActivity(), SimpleHomeMoveActivity.class));
                return true;
            } else if (KEY_RESET.equals(key)) {
                // The tag lookup in show runs against the fragment manager of the hosting
                // activity, so the duplicate check covers this screen.
                ResetSimpleHomeDialogFragment.show(getFragmentManager());
                return true;
            }
        } catch (ActivityNotFoundException activityNotFound) {
            Log.w(TAG, "ActivityNotFoundException occur when start other activity.",
                    activityNotFound);
        }
        return false;
    }
}
