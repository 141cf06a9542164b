/*
 * Tests, under Robolectric, the home screen's pair tile, the pair view activity and the settings'
 * account header, all against the ContactsStandInProvider that setUp registers at the contacts
 * authority. Each test drives real activities through shadows: it clicks views, drains the main
 * looper with idle so posted work and dialogs run, answers started activities with receiveResult,
 * and then checks the next started intent, the value stored under key "1" in PairPreferences, or
 * rows read back through the resolver. The helpers addContact, contactId and addData seed contacts
 * and data rows through that same resolver. clickDialog presses a button of the latest dialog and
 * idles again, so checks made after it see the click's effects.
 */
package com.velnenor.simplehome.pair;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceActivity.Header;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.simplehome.Device;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.home.ui.SimpleHomeActivity;
import com.velnenor.simplehome.pair.preferences.PairPreferences;
import com.velnenor.simplehome.pair.ui.PairViewActivity;
import com.velnenor.simplehome.setting.ui.SimpleSettingsActivity;
import com.velnenor.simplehome.stubs.ContactsStandInProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

/** J7 (pair tiles and PairViewActivity) and J11's Account header, on the contacts stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {

    /**
     * The PairViewActivity component in the app's package; the tile test compares the started
     * intent's component with it, and OPEN_PAIR_1 is built on it.
     */
    private static final ComponentName PAIR = new ComponentName("com.velnenor.simplehome",
            PairViewActivity.class.getName());
    /**
     * The "id" extra "1" selects pair 1, and the same string is the PairPreferences key that the
     * tests read and write.
     */
    private static final Intent OPEN_PAIR_1 = new Intent().setComponent(PAIR).putExtra("id", "1");

    /**
     * Set in setUp and shared by the helpers and the account test for every insert and query.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Device.installPhoneApps();
        // From here on, every resolver call on a ContactsContract URI, whether made by the app or
        // by the helpers, reaches the ContactsStandInProvider, so seeded rows are what the
        // activities read.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        mResolver = Device.context().getContentResolver();
    }

    /** The legacy home's 4th tile (pair 1): permissions first, then PairViewActivity with id. */
    @Test
    public void pairTileAsksPermissionsThenOpensPairView() {
        // The three permissions the tile needs; they are compared as sets, so the order of the
        // request does not matter.
        String[] perms = {READ_CONTACTS, WRITE_CONTACTS, CALL_PHONE};
        // The rationale flag is on for every permission, yet the test expects the first click to
        // ask the system directly and only the second click to show the dialog.
        for (String perm : perms) {
            shadowOf(Device.context().getPackageManager())
                    .setShouldShowRequestPermissionRationale(perm, true);
        }
        // The host's part: a device reports the app's own enabled activities as enabled.
        shadowOf(Device.context().getSystemService(LauncherApps.class))
                .setActivityEnabled(Process.myUserHandle(), PAIR);
        SimpleHomeActivity home = Device.startHome().get();
        // Child 3 of the twelve-tile grid is the fourth tile, which opens pair 1.
        View tile = ((ViewGroup) home.findViewById(R.id.home_root_12)).getChildAt(3);
        ShadowActivity shadow = shadowOf(home);

        // The first time the system is asked at once, without the app's rationale.
        tile.performClick();
        // Drains the looper so the request is recorded before it is read.
        idle();
        // Kept so the test can later prove that a new request was made.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(perms)),
                new HashSet<>(Arrays.asList(first.requestedPermissions)));

        // Later the rationale dialog explains them; its OK asks the system again.
        tile.performClick();
        idle();
        // The dialog body must contain the contacts rationale string from the app's resources.
        TextView body = ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_body_txt);
        assertTrue(body.getText().toString()
                .contains(home.getString(R.string.simple_home_somc_dialog1_contacts_txt)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A different request object being the latest shows that the OK made a second request,
        // instead of leaving the first one in place.
        assertNotSame(first, shadow.getLastRequestedPermission());

        // With all three permissions granted, the third click skips both the request and the
        // dialog and starts the pair view.
        shadowOf(home.getApplication()).grantPermissions(perms);
        tile.performClick();
        Intent started = shadow.getNextStartedActivity();
        assertEquals(PAIR, started.getComponent());
        assertEquals("1", started.getStringExtra("id"));
    }

    /** Register through the picker, list the contact's rows and act on them, then the menu. */
    @Test
    public void pairViewRegistersListsActsAndDeletes() {
        // Nothing is stored under "1" yet, so the screen is expected to offer registration in a
        // dialog whose OK starts the contacts picker.
        PairViewActivity pair = Robolectric.buildActivity(PairViewActivity.class, OPEN_PAIR_1)
                .setup().get();
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(pair).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        // A contact with a home number is inserted first, so the picked contact does not have the
        // first id; the list count of three later shows that this contact's rows are left out.
        addData(Phone.CONTENT_URI, contactId(addContact("bob-key", "Bob")), "999",
                Phone.TYPE_HOME);
        Uri ann = addContact("ann-key", "Ann");
        long annId = contactId(ann);
        addData(Phone.CONTENT_URI, annId, "555", Phone.TYPE_MOBILE);
        addData(Email.CONTENT_URI, annId, "ann@example.com", Email.TYPE_HOME);
        // The picker's result carries the lookup URI that addContact returns.
        shadowOf(pair).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ann));
        // Picking finishes the screen once the lookup URI string is stored under "1".
        assertTrue(pair.isFinishing());
        assertEquals(ann.toString(),
                PairPreferences.getInstance(Device.context()).getString("1"));

        // A fresh activity for pair 1 now shows the stored contact, with its display name as the
        // title.
        pair = Robolectric.buildActivity(PairViewActivity.class, OPEN_PAIR_1).setup().get();
        assertEquals("Ann", pair.getTitle().toString());
        ListView list = pair.findViewById(R.id.pairinfo_listview);
        // Each row holds the title, the intent action and the data string. One mobile number
        // yields a call row and a text row, and one home email yields a single row, so three rows
        // in all.
        String[][] rows = {
                {"Call Mobile", Intent.ACTION_CALL, "tel:555"},
                {"Text Mobile", Intent.ACTION_SENDTO, "smsto:555"},
                {"Email Home", Intent.ACTION_SENDTO, "mailto:ann@example.com"}};
        assertEquals(rows.length, list.getCount());
        for (int i = 0; i < rows.length; i++) {
            // A null convertView makes the adapter build a new row, so its title can be read.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.pairinfo_listitem_title))
                    .getText().toString());
            // Position and id are both i; each click must start exactly the intent given in the
            // table.
            list.performItemClick(row, i, i);
            Intent action = shadowOf(pair).getNextStartedActivity();
            assertEquals(rows[i][1], action.getAction());
            assertEquals(rows[i][2], action.getDataString());
        }
        // A contact changed while shown is shown again.
        addData(Email.CONTENT_URI, annId, "ann@work.example", Email.TYPE_WORK);
        // Idling lets the content change reach the open screen; the new work email makes four
        // rows.
        idle();
        assertEquals(4, ((ListView) pair.findViewById(R.id.pairinfo_listview)).getCount());

        // The menu comes from the shadow, and each item is fired by its id.
        Menu menu = shadowOf(pair).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_pair_edit, 0);
        Intent edit = shadowOf(pair).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Edit opens the stored lookup URI itself, not a URI built from the contact id.
        assertEquals(ann, edit.getData());
        // A change given up keeps the pair and the screen.
        menu.performIdentifierAction(R.id.menu_pair_change, 0);
        pick = shadowOf(pair).getNextStartedActivityForResult().intent;
        // A cancelled pick comes back with null data.
        shadowOf(pair).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // After the cancel the screen stays open, and nothing else is asserted about the pair.
        assertFalse(pair.isFinishing());
        menu.performIdentifierAction(R.id.menu_pair_delete, 0);
        idle();
        // Delete asks for confirmation first; its OK stores the empty string under "1" and
        // finishes the screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", PairPreferences.getInstance(Device.context()).getString("1"));
        assertTrue(pair.isFinishing());
    }

    /** A stored contact that is gone: the pair is cleared, registering is offered, Cancel closes. */
    @Test
    public void missingContactClearsPairAndCancelCloses() {
        // No contact is inserted in this test, so looking up this stored URI finds nothing.
        PairPreferences.getInstance(Device.context()).setString("1",
                ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/gone/9");
        PairViewActivity pair = Robolectric.buildActivity(PairViewActivity.class, OPEN_PAIR_1)
                .setup().get();
        // Idling first lets the lookup and the clearing of the pair run before the value is
        // checked.
        idle();
        assertEquals("", PairPreferences.getInstance(Device.context()).getString("1"));
        // The negative button of the registration dialog closes the screen instead of starting the
        // picker.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pair.isFinishing());
    }

    /** J11 Account: with docomo's account app the docomo profile is prepared, then viewed. */
    @Test
    public void accountHeaderPreparesDocomoProfileAndViewsIt() {
        // With the package named by PKG_DOCOMO_ACCOUNT_AUTH installed, the account header is
        // expected to prepare the profile before it views it.
        shadowOf(Device.context().getPackageManager())
                .addPackage(SimpleSettingsActivity.PKG_DOCOMO_ACCOUNT_AUTH);
        // Another account's profile comes first: raw contact ids and data row ids then differ.
        ContentValues other = new ContentValues();
        other.put(RawContacts.ACCOUNT_NAME, "other");
        mResolver.insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, other);
        SimpleSettingsActivity settings = Robolectric.buildActivity(SimpleSettingsActivity.class,
                new Intent().setClassName("com.velnenor.simplehome",
                        SimpleSettingsActivity.class.getName())).setup().get();
        // The headers are searched by id, from the top, because only the id is fixed here.
        ListView list = settings.getListView();
        int position = 0;
        while (((Header) list.getItemAtPosition(position)).id != R.id.account_settings) {
            position++;
        }
        // The first click prepares the profile and starts the view.
        shadowOf(list).performItemClick(position);
        // A second visit finds the profile prepared and adds nothing.
        shadowOf(list).performItemClick(position);

        // The started intent views the profile URI itself.
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ContactsContract.Profile.CONTENT_URI, view.getData());
        // After two clicks there is exactly one raw contact with this account name and data set,
        // so the second click did not add one.
        try (Cursor raw = mResolver.query(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI,
                null, RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.DATA_SET + " = ?",
                new String[] {"docomo", "myprofile"}, null)) {
            assertEquals(1, raw.getCount());
        }
        // The other account's raw contact has no data rows, so the profile's single data row
        // belongs to the prepared raw contact.
        try (Cursor data = mResolver.query(Uri.withAppendedPath(
                ContactsContract.Profile.CONTENT_URI, RawContacts.Data.CONTENT_DIRECTORY),
                null, null, null, null)) {
            assertEquals(1, data.getCount());
        }
    }

    /**
     * Inserts a contact row with this lookup key and display name and returns its lookup URI,
     * ending in the key and the id.
     */
    private Uri addContact(String lookup, String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.LOOKUP_KEY, lookup);
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // Relies on the provider returning a URI whose last segment is the new numeric id.
        long id = contactId(mResolver.insert(ContactsContract.Contacts.CONTENT_URI, values));
        // As the contacts picker returns it.
        return ContactsContract.Contacts.getLookupUri(id, lookup);
    }

    /**
     * Works on both kinds of URI used here, because a lookup URI also ends in the id: a URI ending
     * "/lookup/key/7" gives 7. A segment that is not numeric throws NumberFormatException.
     */
    private static long contactId(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Inserts one data row linked by CONTACT_ID, with the value in DATA1 and the type in DATA2. No
     * MIMETYPE column is set, so the target URI alone tells phone rows from email rows.
     */
    private void addData(Uri uri, long contactId, String value, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.DATA1, value);
        values.put(ContactsContract.Data.DATA2, type);
        mResolver.insert(uri, values);
    }

    /**
     * The latest dialog must be an AlertDialog. Idling afterwards runs whatever the click posts,
     * such as finishing or starting an activity.
     */
    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Runs every task that is queued on the main looper now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
