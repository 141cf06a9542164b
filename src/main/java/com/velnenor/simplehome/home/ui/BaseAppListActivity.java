/*
 * Sets up the shared list screen that subclasses build on. It hides the action bar's home icon,
 * loads the list layout and gets the customize preferences. When the launching intent carries
 * extras, it also reads the folder parcelable stored under "folder" and applies the navigation bar
 * theme. Subclasses call this first and then use mActionBar.
 */
package com.velnenor.simplehome.home.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;
import com.velnenor.simplehome.util.ThemeUtil;

public abstract class BaseAppListActivity extends ListActivity {

    protected static final String EXTRA_KEY_PARCELABLE = "folder";

    protected CustomizePreferences mCustomizePrefs;
    protected ActionBar mActionBar;

    /**
     * Stays null when the intent has no extras.
     */
    protected FolderItemParcelable mParcelable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar = getActionBar();
        // Disable app icon and up affordance
        mActionBar.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.home_list_layout);
        // Keeps rows' child views from taking focus, so taps reach the list's item click listener.
        getListView().setItemsCanFocus(false);
        mCustomizePrefs = CustomizePreferences.getInstance(getApplicationContext());

        Intent i = getIntent();
        // This early return skips both the parcelable read and the navigation bar theme.
        if (i == null || i.getExtras() == null) {
            return;
        }
        mParcelable = i.getParcelableExtra(EXTRA_KEY_PARCELABLE);
        ThemeUtil.setNavigationBarTheme(this);
    }
}
