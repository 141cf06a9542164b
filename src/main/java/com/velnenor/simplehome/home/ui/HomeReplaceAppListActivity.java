/*
 * Lets the user pick a launcher app to take the place of a home item. onStart builds the list of
 * launcher apps that are not already saved as home items, sorted alphabetically. Tapping a row
 * stores the app's component and profile and shows a confirmation dialog. Pressing OK makes the
 * dialog call returnResult, which sets RESULT_OK with the flattened component name and profile id
 * and then finishes. A flag in the saved state makes a recreated activity finish rather than bring
 * the dialog back with empty selection fields.
 */
package com.velnenor.simplehome.home.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.model.ApplicationManager;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class HomeReplaceAppListActivity extends BaseAppListActivity {
    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;
    private static final String TAG = "SimpleHome";

    /**
     * The flattened component name of the selected app.
     */
    public static final String EXTRA_KEY_CLASSNAME =
            "replace_home_classname";

    /**
     * The profile id of the selected app.
     */
    public static final String EXTRA_KEY_PROFILE_ID =
            "replace_profile_id";

    /**
     * The label of the item being replaced.
     */
    public static final String EXTRA_KEY_TARGET_NAME =
            "replace_target_name";

    /**
     * Saved instance key for ReplaceConfirmDialog.
     */
    private static final String KEY_COFIRM_DESTROYED = "cofirm_destroyed";

    /**
     * Set by OnItemClickRow before the dialog is shown and read by returnResult. These fields are
     * not written to the saved state.
     */
    private String mSelectedComponentName;
    private long mSelectedProfileId;
    private String mTargetName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-tablet devices are locked to portrait.
        if (!SimpleHomeUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Check if ReplaceConfirmDialogFragment is being recreated.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(KEY_COFIRM_DESTROYED, false)) {
            // onSaveInstanceState is final and always writes true, so every recreation from this
            // activity's saved state ends here without setting a result.
            finish();
            return;
        }

        // mActionBar is assigned in the base onCreate, which is why the super call must come
        // first.
        mActionBar.setTitle(R.string.home_customize_replace_select_second);

        Intent i = getIntent();
        // The base class has already skipped its setup in this case; here the screen closes as
        // well. mTargetName may still be null if the extra is absent, and checkInvalidName covers
        // that.
        if (i == null || i.getExtras() == null) {
            finish();
            return;
        }
        mTargetName = i.getStringExtra(EXTRA_KEY_TARGET_NAME);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is rebuilt each time the activity becomes visible, so apps installed or removed
        // while it was stopped show up correctly.
        setList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismiss ReplaceConfirmDialogFragment if it is still showing.
        DialogFragment alert = (DialogFragment) getFragmentManager()
                .findFragmentByTag(ReplaceConfirmDialogFragment.TAG_REPLACE_CONFIRM);
        // Dismisses a confirmation dialog that is still attached so it is not left behind when the
        // activity is destroyed.
        if (alert != null) {
            alert.dismiss();
        }
    }

    @Override
    final protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Used to prevent showing ReplaceConfirmDialogFragment when ReplaceConfirmDialogFragment
        // is being recreated.
        outState.putBoolean(KEY_COFIRM_DESTROYED, true);
    }

    /**
     * For each saved home item that has a component, removes the first launcher entry with the
     * same component and profile id. For example, a saved Clock in profile 0 removes Clock in
     * profile 0 but keeps Clock in profile 10. If either list is null, the launcher list is
     * returned without filtering.
     */
    private ArrayList<SimpleHomeItem> createHomeReplaceItems() {
        Context context = getApplicationContext();
        ArrayList<SimpleHomeItem> list = new ApplicationManager().getLauncherAppList(context);
        SimpleHomeItemFactory factory = new SimpleHomeItemFactory(context);
        ArrayList<SimpleHomeItem> savedList = factory.getSavedHomeItems();
        if (list != null && savedList != null) {
            for (SimpleHomeItem item : savedList) {
                final ComponentName cn = item.getComponentName();
                final long profileId = item.getProfileId();
                if (cn == null) {
                    continue;
                }
                for (Iterator<SimpleHomeItem> it = list.iterator(); it.hasNext();) {
                    SimpleHomeItem listItem = it.next();
                    if (cn.equals(listItem.getComponentName())
                            && profileId == listItem.getProfileId()) {
                        it.remove();
                        // Each saved item removes at most one entry.
                        break;
                    }
                }
            }
        }
        // Called after the saved items have been read.
        factory.releaseResources();
        return list;
    }

    private void setList() {

        ArrayList<SimpleHomeItem> homeReplaceItems = createHomeReplaceItems();

        // Sorts the list in place. The same list object goes to both the adapter and the click
        // listener, so a click position indexes exactly the row shown.
        ApplicationManager.sort(
                getApplicationContext(), homeReplaceItems, ApplicationManager.SORT_TYPE_ABC_ASC);

        CustomListAdapter adapter = new CustomListAdapter(this, R.layout.home_list_cell,
                homeReplaceItems);

        setListAdapter(adapter);
        getListView().setOnItemClickListener(new OnItemClickRow(homeReplaceItems));
    }

    /**
     * A null or empty label falls back to the unknown-app string.
     */
    private String checkInvalidName(String targetName) {
        return TextUtils.isEmpty(targetName) ?
                getString(R.string.home_customize_unknown_app) : targetName;
    }

    /**
     * Returns whichever row was tapped most recently. It is called only from the dialog's OK
     * button.
     */
    private void returnResult() {
        Intent i = new Intent();
        i.putExtra(EXTRA_KEY_CLASSNAME, mSelectedComponentName);
        i.putExtra(EXTRA_KEY_PROFILE_ID, mSelectedProfileId);
        setResult(RESULT_OK, i);
        finish();
    }

    private class CustomListAdapter extends ArrayAdapter<SimpleHomeItem> {
        private LayoutInflater mInflater;
        private ArrayList<SimpleHomeItem> mItems;

        public CustomListAdapter(
                Context context, int textViewResourceId, ArrayList<SimpleHomeItem> mItems) {
            super(context, textViewResourceId, mItems);
            mInflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mItems = mItems;
        }

        /**
         * Reuses convertView when one is given, taking its child views from the ViewHolder stored
         * in its tag instead of searching again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder;

            if (view == null) {
                view = mInflater.inflate(R.layout.home_list_cell, null);
                viewHolder = new ViewHolder();
                viewHolder.mText = (TextView) view.findViewById(R.id.apptextview);
                viewHolder.mIcon = (ImageView) view.findViewById(R.id.appimageview);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            SimpleHomeItem item = mItems.get(position);
            int iconId = item.getIconId();
            // An icon id of zero or less means there is no built-in icon resource, so the launcher
            // icon is loaded for the component and profile instead.
            if (iconId <= 0) {
                final long profileId = item.getProfileId();
                Drawable icon =
                        ApplicationManager.getLauncherAppIcon(
                                getApplicationContext(), item.getComponentName(), profileId);
                viewHolder.mIcon.setImageDrawable(icon);
            } else {
                viewHolder.mIcon.setImageDrawable(SimpleHomeUtil.getDrawableForIconId(
                        getApplicationContext(), iconId));
            }
            viewHolder.mText.setText(item.getLabel());
            return view;
        }

        private class ViewHolder {
            TextView mText;
            ImageView mIcon;
        }
    }

    private class OnItemClickRow implements AdapterView.OnItemClickListener {
        private ArrayList<SimpleHomeItem> mItems;

        public OnItemClickRow(ArrayList<SimpleHomeItem> items) {
            this.mItems = items;
        }

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // The result is set to cancelled, but the activity stays open, so the user can pick
            // another row.
            if(mItems == null){
                setResult(RESULT_CANCELED);
                return;
            }
            SimpleHomeItem selectedItem = mItems.get(position);
            if (selectedItem == null || selectedItem.getComponentName() == null) {
                setResult(RESULT_CANCELED);
                return;
            }
            if (DEBUG) Log.d(TAG, "Selected component name = " + selectedItem.getComponentName());
            mSelectedComponentName =
                    selectedItem.getComponentName().flattenToString();
            mSelectedProfileId = selectedItem.getProfileId();
            String targetLabel = selectedItem.getLabel();

            // Present confirmation dialog
            final String msg = String.format(
                    getString(R.string.home_customize_replace_confirm),
                    checkInvalidName(mTargetName), checkInvalidName(targetLabel));
            ReplaceConfirmDialogFragment.show(msg, getFragmentManager());
        }
    }

    /**
     * A simple confirmation class.
     */
    public static class ReplaceConfirmDialogFragment extends DialogFragment {
        /**
         * The tag to identify a {@link ReplaceConfirmDialogFragment}.
         */
        public static final String TAG_REPLACE_CONFIRM = "replace_confirm";

        /**
         * The key that describes the string used in the dialog message.
         */
        public static final String KEY_MSG = "msg";

        /**
         * Shows a {@link ReplaceConfirmDialogFragment} with a specified message.
         * @param msg The message used in the dialog.
         * @param manager The FragmentManager.
         */
        public static void show(String msg, FragmentManager manager) {
            if (DEBUG) Log.d(TAG, "Show ReplaceConfirmDialogFragment");

            // Prevents a second dialog from stacking on top when rows are tapped again.
            if (manager.findFragmentByTag(TAG_REPLACE_CONFIRM) != null) {
                // The dialog is already added.
                return;
            }

            DialogFragment fragment = new ReplaceConfirmDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString(KEY_MSG, msg);
            fragment.setArguments(arguments);
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(fragment, TAG_REPLACE_CONFIRM);
            // Allows the commit even after the state has been saved; a dialog lost that way is the
            // case onCreate handles by finishing.
            ft.commitAllowingStateLoss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The OK listener casts the host activity, so this fragment works only inside
            // HomeReplaceAppListActivity.
            final Dialog alertDialog = SimpleHomeUtil.getCustomAlertDialog(getActivity(), null,
                    getArguments().getString(KEY_MSG), null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DEBUG) Log.d(TAG, "ReplaceConfirmDialogFragment OK Button onClick");
                            ((HomeReplaceAppListActivity)
                                    getActivity()).returnResult();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing more than dismissing the dialog.
                        }
                    });
            // Taps outside the dialog do not close it.
            alertDialog.setCanceledOnTouchOutside(false);

            return alertDialog;
        }
    }
}
