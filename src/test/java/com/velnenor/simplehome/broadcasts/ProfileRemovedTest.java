/*
 * Checks that ACTION_MANAGED_PROFILE_REMOVED, with EXTRA_USER naming the profile, clears the app's
 * data for that profile. The test adds managed profile user 10 under user 0 and saves the 12
 * default tiles. It moves tile 7 to the profile's serial number and stores two My Select entries,
 * one for profile 0 and one for the work serial. After the broadcast, tile 7's profile id is -1,
 * tile 5 keeps 0, and only the profile-0 entry remains.
 */
package com.velnenor.simplehome.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.home.model.SimpleHomeItemFactory;
import com.velnenor.simplehome.home.preferences.CustomizePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** J14: ACTION_MANAGED_PROFILE_REMOVED reaches the ProfileReceiver the Application registers. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRemovedTest {

    private static final String CAMERA = "com.android.camera2/com.android.camera.CameraLauncher";
    private static final String BROWSER = "com.android.browser/com.android.browser.BrowserActivity";

    /** The profile's tiles are unset and its My Select entries removed; the rest stays. */
    @Test
    public void removedProfileUnsetsTilesAndMySelectEntries() {
        Device.installPhoneApps();
        Context context = Device.context();
        UserManager um = context.getSystemService(UserManager.class);
        shadowOf(um).addProfile(0, 10, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        // Tiles and entries store the profile's serial number, not user id 10, so the serial is
        // read back from UserManager.
        long work = um.getSerialNumberForUser(UserHandle.of(10));
        // Saved tiles as the home screen saves them, one of them replaced by a work app.
        SimpleHomeItemFactory factory = new SimpleHomeItemFactory(context);
        ArrayList<SimpleHomeItem> items = factory.createHomeItem(12);
        // The tiles are saved once before being changed, so the update below has saved items to
        // replace.
        factory.saveHomeItems(items);
        items.get(7).setProfileId(work);
        factory.updateSavedHomeItems(items);
        CustomizePreferences prefs = CustomizePreferences.getInstance(context);
        // Entries are a component string followed by a colon and a profile number, optionally with
        // another colon and number.
        prefs.setComponents("my_select", new HashSet<>(Arrays.asList(CAMERA + ":0",
                BROWSER + ":" + work + ":2")));

        context.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED)
                .putExtra(Intent.EXTRA_USER, UserHandle.of(10)));
        // Drains the main looper so the receiver has run before the saved items are read.
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<SimpleHomeItem> saved = factory.getSavedHomeItems();
        assertEquals(-1L, saved.get(7).getProfileId());
        assertEquals(0L, saved.get(5).getProfileId());
        assertEquals(Collections.singleton(CAMERA + ":0"), prefs.getComponents("my_select"));
    }
}
