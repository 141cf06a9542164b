/*
 * On ACTION_MANAGED_PROFILE_REMOVED, detaches stored Home data from the removed profile. Saved
 * home items whose profile id equals the removed profile's serial number are marked with
 * SimpleHomeUtil.UNAVAILABLE_PROFILE_ID and saved back. Entries for that serial are then dropped
 * from the preference set chosen by getMySelectPrefKey. The factory's resources are released on
 * each return path once it has been created.
 */
package com.velnenor.simplehome.home.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A broadcast receiver to process when profile is removed.
 */
public class ProfileReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MANAGED_PROFILE_REMOVED.equals(action)) {
            // EXTRA_USER carries the handle of the removed profile; without it, only the factory
            // is released.
            UserHandle userHandle = intent.getParcelableExtra(Intent.EXTRA_USER);
            UserManager userManager = SimpleHomeUtil.getUserManager(context);
            SimpleHomeItemFactory factory = new SimpleHomeItemFactory(context);

            if (userHandle != null) {
                // Both item profile ids and the second field of stored component strings are
                // compared against this serial number.
                long serial = userManager.getSerialNumberForUser(userHandle);
                ArrayList<SimpleHomeItem> builtInItems = factory.getSavedHomeItems();
                if (builtInItems == null) {
                    factory.releaseResources();
                    return;
                }
                for (SimpleHomeItem item : builtInItems) {
                    if (item.getProfileId() == serial) {
                        item.setProfileId(SimpleHomeUtil.UNAVAILABLE_PROFILE_ID);
                    }
                }
                // Items are saved back before the preference set is read, so the item list is
                // updated even when no component set exists for the key.
                factory.saveHomeItems(builtInItems);

                CustomizePreferences prefs = CustomizePreferences.getInstance(context);
                // The key is derived from the updated item list; getComponents returns null when
                // the key holds no string set or holds another type.
                String prefKey = factory.getMySelectPrefKey(builtInItems);
                Set<String> savedComponents = prefs.getComponents(prefKey);

                if (savedComponents == null) {
                    factory.releaseResources();
                    return;
                }

                // Work on a copy; the set returned by the preferences must not be modified
                Set<String> components = new HashSet<>(savedComponents);
                Iterator<String> it = components.iterator();
                while (it.hasNext()) {
                    String flattened = it.next();
                    String[] splitted = flattened
                            .split(CustomizePreferences.PREF_SPLIT);
                    // Each entry is expected as a flattened component, PREF_SPLIT, then a profile
                    // serial. For example, "pkg/.Main:10" splits into ["pkg/.Main", "10"] and is
                    // removed when serial is 10. A missing or non-numeric second field makes this
                    // line throw.
                    int userId = Integer.parseInt(splitted[1]);
                    if (userId == serial) {
                        it.remove();
                    }
                }
                // The filtered copy replaces the stored set through a synchronous commit.
                prefs.setComponents(prefKey, components);
            }
            factory.releaseResources();
        }
    }
}
