package com.velnenor.simplehome.home.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.model.ApplicationManager;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Edits the apps of an editable folder (My Select), given as the "folder" extra. Every launcher
 * app is listed with a check mark, the folder's apps checked and first. Each tap adds the app to
 * or removes it from the set stored under the folder's preference key, so the folder shows the
 * choice when it is next shown.
 */
public class RecordAppListActivity extends BaseAppListActivity {

    /** The listed apps, in row order. */
    private ArrayList<SimpleHomeItem> mAppItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!SimpleHomeUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mActionBar.setTitle(R.string.title_menu);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilt each time the screen becomes visible, so newly installed apps are listed.
        setList();
    }

    private void setList() {
        mAppItems = new ApplicationManager().createLauncherAppList(getApplicationContext());
        Set<String> components = mCustomizePrefs.getComponents(mParcelable.getPreferenceKey());
        if (components != null) {
            for (SimpleHomeItem item : mAppItems) {
                item.setRegistered(findEntry(components, item) != null);
            }
        }
        // The folder's apps first, each group by name.
        ApplicationManager.sort(getApplicationContext(), mAppItems,
                ApplicationManager.SORT_TYPE_RECORDED_ASC);

        setListAdapter(new CustomListAdapter(this, mAppItems));
        final ListView listView = getListView();
        for (int i = 0; i < mAppItems.size(); i++) {
            listView.setItemChecked(i, mAppItems.get(i).isRegistered());
        }
        listView.setOnItemClickListener(new OnItemClickRow());
    }

    /**
     * Returns the stored entry ("component:profileId[:order]") of the item's component and
     * profile, or null.
     */
    private static String findEntry(Set<String> components, SimpleHomeItem item) {
        for (String entry : components) {
            String[] split = entry.split(CustomizePreferences.PREF_SPLIT);
            ComponentName componentName = ComponentName.unflattenFromString(split[0]);
            if (item.getComponentName().equals(componentName)
                    && item.getProfileId() == Integer.parseInt(split[1])) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Stores the tapped app in, or removes it from, the folder's set.
     */
    private void saveChoice(SimpleHomeItem item, boolean checked) {
        final String key = mParcelable.getPreferenceKey();
        Set<String> stored = mCustomizePrefs.getComponents(key);
        // The stored set must not be changed in place, so a copy is edited.
        Set<String> components = stored == null ? new HashSet<String>()
                : new HashSet<String>(stored);
        String entry = findEntry(components, item);
        if (checked && entry == null) {
            components.add(item.getComponentName().flattenToString()
                    + CustomizePreferences.PREF_SPLIT + item.getProfileId());
        } else if (!checked && entry != null) {
            components.remove(entry);
        }
        item.setRegistered(checked);
        mCustomizePrefs.setComponents(key, components);
    }

    private class OnItemClickRow implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list view has already toggled the row's check mark.
            saveChoice(mAppItems.get(position), getListView().isItemChecked(position));
        }
    }

    /**
     * Shows each app's label in a row with a check mark.
     */
    private class CustomListAdapter extends ArrayAdapter<SimpleHomeItem> {

        public CustomListAdapter(Context context, ArrayList<SimpleHomeItem> items) {
            super(context, android.R.layout.simple_list_item_multiple_choice, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setText(getItem(position).getLabel());
            return view;
        }
    }
}
