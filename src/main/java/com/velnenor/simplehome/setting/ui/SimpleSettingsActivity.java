/*
 * Runs the settings screen as a header list with fragment panes for display, sound, home and
 * phone-number settings. onBuildHeaders picks the header XML from telephony support, a layout flag
 * and the SIM count. setListAdapter then swaps in HeaderAdapter, which greys out rows while
 * settings are disabled, shows the single-SIM number as a summary and highlights the selected row
 * on tablets. The selected position is kept in a static field, saved across recreation and
 * restored in onCreate. Header clicks open panes, outside activities or a dialog that changes the
 * preferred home app through Setup. The telephony services and the number are static, so the
 * static adapter can read them.
 */
package com.velnenor.simplehome.setting.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeApplication;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.ui.PrefUtil;
import com.velnenor.simplehome.setting.Setup;
import com.velnenor.simplehome.setting.preferences.SettingPreferences;
import com.velnenor.simplehome.setting.util.MyProfileHelper;
import com.velnenor.simplehome.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class SimpleSettingsActivity extends PreferenceActivity {

    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;
    private static final String TAG = "SimpleHome";
    private static final String KEY_SELECTED_HEADER_POS = "selected_header_pos";

    public static final String PKG_DOCOMO_ACCOUNT_AUTH = "com.nttdocomo.android.accountauthenticator";

    /**
     * -1 means no header has been chosen. The field is static so that HeaderAdapter, a static
     * class, can compare rows against it.
     */
    private static int sHeaderPos = -1;
    private List<Header> mHeaders;

    public static final int REQUEST_PERMISSIONS_CODE = 6;

    /**
     * Static and shared: onCreate and onBuildHeaders fill both fields when either is null, and
     * isDSDevice reads this one.
     */
    public static TelephonyManager mTelephonyManager;
    public static SubscriptionManager mSubscriptionManager;
    public static final String HAS_PERMISSIONS = "hasPermissions";

    /**
     * Only a phone count of exactly 2 counts as dual-SIM; 1 or 3 counts as single.
     */
    private static final int DS_PHONE_COUNT = 2;

    /**
     * Empty means no number is known, and the adapter then keeps the summary from the header XML.
     */
    private static String mPhoneNumberSS = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onBuildHeaders does the same lazy fetch, so whichever runs first fills both fields.
        if (mTelephonyManager == null || mSubscriptionManager == null) {
            mTelephonyManager = getSystemService(TelephonyManager.class);
            mSubscriptionManager = getSystemService(SubscriptionManager.class);
        }
        // Only single-SIM devices using the new layout fetch the number up front, for the number
        // header's summary.
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES && !isDSDevice()) {
            getPhoneNumber();
        }
        if (SimpleHomeUtil.isTablet(this)) {
            // Single choice keeps one header row marked as the selected pane on tablets.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            int orientation = this.getResources().getConfiguration().orientation;
            adjustLayout(orientation);
            if (savedInstanceState != null) {
                // After recreation the saved index becomes the highlighted row again.
                setHeaderPos(savedInstanceState.getInt(KEY_SELECTED_HEADER_POS));
            } else if (mHeaders != null) {
                // On tablets below sw600dp with no saved state, the loop finds the display
                // settings header, records its index and opens its pane. The loop does not stop at
                // a match, so if several headers matched, the last one would win.
                if (!SimpleHomeUtil.isSW600dp(this)) {
                    for (int i = 0; i < mHeaders.size(); i++) {
                        final Header header = mHeaders.get(i);
                        if ((int)header.id == R.id.display_settings) {
                            setHeaderPos(i);
                            switchToHeader(header);
                        }
                    }
                }
            }
        } else {
            // Non-tablets are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (savedInstanceState != null) {
            int pos = savedInstanceState.getInt(KEY_SELECTED_HEADER_POS);
            // A saved index of 1 reopens the second header's pane on any device. For example,
            // recreating the activity while that pane was shown switches back to it.
            if (pos == 1 && mHeaders != null) {
                Header home = mHeaders.get(pos);
                switchToHeader(home);
            }
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);
        }
        ThemeUtil.setNavigationBarTheme(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Redraws the header rows on every resume so summaries and highlights reflect current
        // state, such as a number fetched after the permission was granted.
        invalidateHeaders();
    }

    @Override
    public void onBackPressed() {
        // Below sw720dp, the up arrow shown when a pane was opened is hidden again on back.
        if (!SimpleHomeUtil.isSW720dp(this) && getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        }
        super.onBackPressed();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the static position, -1 if no header was chosen; onCreate reads it back.
        outState.putInt(KEY_SELECTED_HEADER_POS, sHeaderPos);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity only instantiates header fragments accepted here, so a new settings
        // pane must be added to this list.
        return DisplaySettings.class.getName().equals(fragmentName) ||
                SoundSettings.class.getName().equals(fragmentName) ||
                HomeCustomSettings.class.getName().equals(fragmentName) ||
                PhoneNumberSettings.class.getName().equals(fragmentName);
    }

    /**
     * Used for settings activity for tablet.
     *
     * @param layoutDirection the current screen orientation
     */
    private void adjustLayout(int layoutDirection) {
        // The header list and the content pane both get width 0, with weights 1 and 2, so they
        // split the width 1:2. For example, 1200 px gives 400 px for the list and 800 px for the
        // content.
        LinearLayout leftFragment = (LinearLayout) getListView().getParent();
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT);
        contentParams.weight = 1;
        leftFragment.setLayoutParams(contentParams);

        // Pane background colours are set only when the screen is not sw600dp.
        if (!SimpleHomeUtil.isSW600dp(getApplicationContext())) {
            leftFragment.setBackgroundColor(getApplicationContext().getResources().getColor(
                    R.color.simple_setting_left_pane_color_tablet));
        }

        // The content pane is taken as the second child of the container that holds the header
        // list's parent.
        LinearLayout rightFragment = (LinearLayout) ((LinearLayout) leftFragment.getParent())
                .getChildAt(1);
        LinearLayout.LayoutParams rightContentParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rightContentParams.weight = 2;
        rightFragment.setLayoutParams(rightContentParams);
        if (!SimpleHomeUtil.isSW600dp(getApplicationContext())) {
            rightFragment.setBackgroundColor(getApplicationContext().getResources().getColor(
                    R.color.simple_setting_right_pane_color_tablet));
        }

        if (layoutDirection == Configuration.ORIENTATION_LANDSCAPE) {
            rightFragment.setPadding(0, 0, 0, -20);
        } else {
            rightFragment.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        if (mTelephonyManager == null || mSubscriptionManager == null) {
            mTelephonyManager = getSystemService(TelephonyManager.class);
            mSubscriptionManager = getSystemService(SubscriptionManager.class);
        }
        // No telephony gives the no-phone headers. Telephony without the new layout gives the
        // plain headers. With the new layout, a phone count of 2 gives the dual-SIM file and
        // anything else the single-SIM file.
        if (SimpleHomeUtil.hasFeatureTelephony(this)) {
            if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                if (isDSDevice()) {
                    loadHeadersFromResource(R.xml.settings_headers_ds_phone, target);
                } else {
                    loadHeadersFromResource(R.xml.settings_headers_ss_phone, target);
                }
            } else {
                loadHeadersFromResource(R.xml.settings_headers, target);
            }
        } else {
            loadHeadersFromResource(R.xml.settings_headers_no_phone, target);
        }
        // Kept so that setListAdapter and onCreate can index the headers.
        mHeaders = target;
    }

    public void getPhoneNumber() {
        // Reads slot 0 only. The activity serves as both context and activity, and the request
        // code routes any permission result to onRequestPermissionsResult.
        mPhoneNumberSS = SimpleHomeUtil.getPhoneNumber(this, 0, this, REQUEST_PERMISSIONS_CODE, mSubscriptionManager, mTelephonyManager);
    }

    private static class HeaderAdapter extends ArrayAdapter<Header> {
        /**
         * Holds a row's views and its original text colours from first inflation, so a recycled
         * row can be restored after being greyed.
         */
        private static class HeaderViewHolder {
            TextView mTitle;
            TextView mSummary;
            View mDivider;
            ColorStateList mTitleColors;
            ColorStateList mSummaryColors;
        }

        private LayoutInflater mInflater;

        public HeaderAdapter(Context context, List<Header> objects) {
            super(context, 0, objects);

            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Header header = getItem(position);
            // While settings are disabled, every header except the system settings one is greyed;
            // onHeaderClick ignores clicks on the same headers.
            boolean isWarningHeader = SimpleHomeUtil.isSettingsDisabled(getContext())
                    && R.id.top_level_settings != header.id;

            HeaderViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                view = mInflater.inflate(R.layout.settings_preference, parent, false);
                holder.mTitle = (TextView) view.findViewById(android.R.id.title);
                holder.mSummary = (TextView) view.findViewById(android.R.id.summary);
                holder.mDivider = view.findViewById(R.id.divider);
                // Taken from a freshly inflated row, before any grey is applied, so these are the
                // layout's own colours.
                holder.mTitleColors = holder.mTitle.getTextColors();
                holder.mSummaryColors = holder.mSummary.getTextColors();
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (HeaderViewHolder) view.getTag();
            }

            holder.mTitle.setText(header.getTitle(getContext().getResources()));
            // A recycled row gets its own colours back when the header is not greyed out.
            holder.mTitle.setTextColor(isWarningHeader
                    ? ColorStateList.valueOf(Color.GRAY) : holder.mTitleColors);
            CharSequence summary = header.getSummary(getContext().getResources());
            if (!TextUtils.isEmpty(summary)) {
                holder.mSummary.setVisibility(View.VISIBLE);
                holder.mSummary.setText(summary);
                if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
                    // The new instance's isDSDevice reads the static mTelephonyManager, so the
                    // answer matches this activity's, provided onCreate or onBuildHeaders has
                    // already set that field.
                    boolean isDSdeivce = new SimpleSettingsActivity().isDSDevice();
                    // The number replaces the summary only inside the non-empty-summary branch. A
                    // number header whose XML has no summary stays summary-less even when the
                    // number is known.
                    if (!isDSdeivce && (header.id == R.id.mynumber_settings) && !mPhoneNumberSS.isEmpty()) {
                        holder.mSummary.setText(mPhoneNumberSS);
                    }
                }
                holder.mSummary.setTextColor(isWarningHeader
                        ? ColorStateList.valueOf(Color.GRAY) : holder.mSummaryColors);
            } else {
                holder.mSummary.setVisibility(View.GONE);
            }
            // The divider is only ever made visible here, never hidden, so a recycled row keeps
            // whatever visibility it had.
            if (!SimpleHomeUtil.isTablet(getContext())
                    || SimpleHomeUtil.isSW600dp(getContext())) {
                holder.mDivider.setVisibility(View.VISIBLE);
            }

            if (SimpleHomeUtil.isTablet(getContext())) {
                // The static selected index decides the highlight. For example, with sHeaderPos 2,
                // only the row at position 2 gets the selected colour.
                if (getHeaderPos() == position) {
                    view.setBackgroundColor(getContext().getResources().getColor(
                            R.color.simple_setting_select_color_tablet));
                } else {
                    view.setBackgroundColor(getContext().getResources().getColor(
                            R.color.simple_setting_not_select_color_tablet));
                }
            }
            return view;
        }
    }

    public boolean isDSDevice() {
        boolean isDualSim = false;
        // getPhoneCount reports how many phone slots the device has, not how many SIMs are
        // inserted.
        if (mTelephonyManager.getPhoneCount() == DS_PHONE_COUNT) {
            isDualSim = true;
        }
        return isDualSim;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE :
                // Only the first result is checked. An empty array, as for a cancelled request,
                // counts as denied.
                if ((grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // PhoneNumberSettings.onResume reads this flag before refreshing its numbers.
                    SettingPreferences.getInstance(this).setBoolean(HAS_PERMISSIONS, true);
                    if (!isDSDevice()) {
                        // Dual-SIM devices skip this; their numbers are read per slot by
                        // PhoneNumberSettings.
                        getPhoneNumber();
                     }
                } else {
                    SettingPreferences.getInstance(this).setBoolean(HAS_PERMISSIONS, false);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void switchToHeader(Header header) {
        // Headers without a fragment, such as those that open dialogs or outside activities,
        // change neither the pane nor the up arrow.
        if(header.fragment != null) {
            super.switchToHeader(header);
            if (!SimpleHomeUtil.isSW720dp(this) && getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            if (SimpleHomeUtil.isTablet(getApplicationContext())) {
                // Redraws the rows so the tablet highlight follows the newly opened pane.
                invalidateHeaders();
            }
        }
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        if (SimpleHomeUtil.isSettingsDisabled(this)
                && R.id.top_level_settings != header.id) {
            return;
        }
        // Recorded before super.onHeaderClick switches panes, so the redraw in switchToHeader
        // already highlights this row.
        setHeaderPos(position);

        try {
            super.onHeaderClick(header, position);
            if (R.id.uninstall_settings == header.id) {
                FinishSimpleHomeDialogFragment.show(getFragmentManager());
            } else if (R.id.account_settings == header.id) {
                // When the extra account package is installed, MyProfileHelper is prepared first;
                // the profile screen opens either way.
                if (SimpleHomeUtil.isExistPackage(PKG_DOCOMO_ACCOUNT_AUTH, this)) {
                    if (DEBUG) Log.d(TAG, "Exist docomo account app.");
                    MyProfileHelper.prepare(this);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(ContactsContract.Profile.CONTENT_URI);
                startActivity(intent);
            } else if (R.id.top_level_settings == header.id) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                // NEW_TASK starts system settings in their own task rather than on top of this
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch(ActivityNotFoundException e) {
            Log.w(TAG, "ActivityNotFoundException occur when start settings activity.", e);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Only the first call copies headers out of the framework adapter. Later calls reuse the
        // stored list and ignore the new adapter's contents.
        if (mHeaders == null) {
            mHeaders = new ArrayList<Header>();
            for (int i = 0; i < adapter.getCount(); i++) {
                mHeaders.add((Header)adapter.getItem(i));
            }
        }
        super.setListAdapter(new HeaderAdapter(this, mHeaders));
    }

    private static void setHeaderPos(int pos) {
        sHeaderPos = pos;
    }

    private static int getHeaderPos() {
        return sHeaderPos;
    }

    public static class SwitchHomeDialogFragment extends DialogFragment {
        public static final String TAG_SWITCH_HOME = "switch_home";

        public static void show(FragmentManager fragmentManager) {
            if (DEBUG) Log.d(TAG, "Show SwitchHomeDialogFragment");
            // The tag lookup keeps the dialog single: a call while it is already showing does
            // nothing.
            if (fragmentManager.findFragmentByTag(TAG_SWITCH_HOME) == null) {
                new SwitchHomeDialogFragment().show(fragmentManager, TAG_SWITCH_HOME);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.home_app_selection_dialog);
            builder.setAdapter(new HomeSelectorAdapter(context),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Marks in preferences that font and display size need restoring before
                        // the home app changes.
                        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
                            PrefUtil.applyValue(getActivity(), "isNeedRestoreFontAndDisplaySize", true);
                        }
                        Setup setup = new Setup(context);
                        // which is the tapped row of HomeSelectorAdapter. Any value other than its
                        // two picker constants is only logged, and no home app is set.
                        switch (which) {
                            case HomeSelectorAdapter.PICKER_DOCOMO:
                                setup.setPreferred("docomo");
                                break;
                            case HomeSelectorAdapter.PICKER_SOMC:
                                setup.setPreferred("somc");
                                break;
                            default:
                                Log.w(TAG, "SwitchHomeDialogFragment onClick illegal positon : "
                                        + which);
                                break;
                        }
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "ActivityNotFoundException occur when start Home.", e);
                    }
                }
            });
            return builder.create();
        }
    }

    public static class FinishSimpleHomeDialogFragment extends DialogFragment {
        public static final String TAG_FINISH_SIMPLE_HOME = "finish_home";

        public static void show(FragmentManager fragmentManager) {
            if (DEBUG) Log.d(TAG, "Show FinishSimpleHomeDialogFragment");
            if (fragmentManager.findFragmentByTag(TAG_FINISH_SIMPLE_HOME) == null) {
                new FinishSimpleHomeDialogFragment().show(fragmentManager, TAG_FINISH_SIMPLE_HOME);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Takes two listeners: the first switches away from this home app and the second does
            // nothing.
            return SimpleHomeUtil.getCustomAlertDialog(
                    getActivity(),
                    null,
                    (String) getResources().getText(R.string.finish_text),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
                                PrefUtil.applyValue(getActivity(), "isNeedRestoreFontAndDisplaySize", true);
                            }

                            // If the settings package and at least one of the two home packages
                            // are installed, the user picks the next home app in
                            // SwitchHomeDialogFragment; otherwise the somc home app is set
                            // directly.
                            if (SimpleHomeUtil.isExistPackage("com.sonyericsson.docomo.settings", getActivity()) &&
                                    (SimpleHomeUtil.isExistPackage("com.nttdocomo.android.dhome", getActivity()) ||
                                     SimpleHomeUtil.isExistPackage("com.nttdocomo.android.homezozo", getActivity()))) {
                                SwitchHomeDialogFragment.show(getActivity().getFragmentManager());
                            } else {
                                new Setup(getActivity()).setPreferred("somc");
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing.
                        }
                    });
        }
    }
}
