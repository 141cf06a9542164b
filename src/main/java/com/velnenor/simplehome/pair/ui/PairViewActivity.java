/*
 * Shows the contact stored as one "pair" and lets the user call, text or mail it. The "id" intent
 * extra is a key into PairPreferences that holds a contact URI string. Each onResume reads that
 * value and rebuilds the view: an empty default view when nothing is stored, otherwise the
 * contact's name, a portrait center-cropped to the ImageView, and a list of call, SMS and mail
 * items. While resumed, a ContentObserver on the contacts provider posts message 0 to mHandler,
 * which rebuilds the view again. The menu and two nested dialog fragments register, replace or
 * clear the stored URI and then finish the activity.
 */
package com.velnenor.simplehome.pair.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.pair.preferences.PairPreferences;
import com.velnenor.simplehome.util.ThemeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Activity for to show pair view.
 */
public class PairViewActivity extends Activity implements View.OnLayoutChangeListener {

    /**
     * Log tag, also used by the nested dialog fragments.
     */
    private static final String TAG = "SimpleHome";
    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;

    /**
     * Request codes for the contacts picker; onActivityResult handles them differently.
     * REQUEST_REGISTER comes from the register dialog and REQUEST_CHANGE from the change menu
     * item.
     */
    public static final int REQUEST_REGISTER = 0;
    public static final int REQUEST_CHANGE= 1;

    /**
     * Key into PairPreferences, taken from the "id" extra; it is null when the extra is absent and
     * is passed on unchanged.
     */
    private String mPairKey;

    /**
     * Kept so changeLayout can reattach the same adapter to the newly inflated ListView without
     * querying contacts again; null while the default view is shown.
     */
    private PairAddressListAdapter mAdapter = null;
    /**
     * Decoded contact photo, or null when there is none, in which case portraitRefresh draws the
     * default drawable instead.
     */
    private Bitmap mBitmap = null;
    /**
     * URI string last read in onResume; the handler rebuilds from it when contacts change.
     */
    private String mUri;

    /**
     * Indicate if onCreate method was called. To process only once.
     * true until the register dialog has been shown after onCreate.
     */
    private boolean mIsOnCreateCalled = true;
    /**
     * Non-null only between resigiterContactsObserver and unresigiterContactsObserver.
     */
    private ContentObserver mObserver;
    /**
     * Created on the thread that constructs the activity, so the rebuild runs there; message what
     * 0 is the only message used.
     */
    private Handler mHandler = new Handler() {
        /**
         * {@link android.os.Handler#handleMessage(Message)}
         */
        @Override
        public void handleMessage(Message msg) {
            // mUri is null when no pair was stored at the last onResume, and then a contacts
            // change triggers no rebuild.
            if (mUri != null) {
                updateLayout(mUri);
            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-armed on every creation, so the register dialog can appear once per created instance.
        mIsOnCreateCalled = true;
        // The stored pair is looked up and written under this key throughout the activity and the
        // delete dialog.
        mPairKey = getIntent().getStringExtra("id");
        if (DEBUG) Log.d(TAG, "Pair key = " + mPairKey);
        if (getActionBar() != null) {
            // Does not show HOME icon.
            getActionBar().setDisplayShowHomeEnabled(false);
        }

        // The portrait listener is needed because cropping depends on the ImageView's measured
        // size, which is still zero here.
        setContentView(R.layout.pair_detail_view);
        ((ImageView) findViewById(R.id.portrait)).addOnLayoutChangeListener(this);
        ThemeUtil.setNavigationBarTheme(this);
    }

    /**
     * This method registers the listener that changes the phone book.
     */
    private void resigiterContactsObserver() {
        // onChange runs on this Handler's thread; it only forwards a message, so every rebuild
        // goes through mHandler and can be cancelled in onPause.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                mHandler.sendEmptyMessage(0);
            }
        };
        // notifyForDescendants is true, so a change to any URI under Contacts.CONTENT_URI,
        // including a single contact's URI, triggers a refresh.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
    }

    /**
     * This method Unregisters the listener that changes the phone book.
     */
    private void unresigiterContactsObserver() {
        // The null check makes a repeated unregister harmless, and clearing the field lets the
        // next onResume register a fresh observer.
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // An empty or null result means no pair is registered under mPairKey.
        String uri = PairPreferences.getInstance(getApplicationContext()).getString(mPairKey);
        mUri = uri;
        // The register dialog is offered only on the first resume after onCreate; later resumes
        // with nothing stored just show the default view.
        if (TextUtils.isEmpty(uri) && mIsOnCreateCalled) {
            // Show a dialog only when calling onCreate
            mIsOnCreateCalled = false;
            PairRegisterDialogFragment.show(getFragmentManager());
        }
        //Refresh data
        resigiterContactsObserver();
        // Rebuilding on every resume shows edits made in the contacts editor opened from the edit
        // menu item.
        updateLayout(uri);

    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pending refreshes are dropped and the observer is removed, so no rebuild runs while the
        // activity is paused.
        if (mHandler.hasMessages(0)) {
            mHandler.removeMessages(0);
        }
        unresigiterContactsObserver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are looked up by their tags and dismissed so that neither stays attached to
        // the fragment manager as the activity goes away.
        DialogFragment delFrag = (DialogFragment) getFragmentManager().findFragmentByTag(
                PairRegisterDialogFragment.TAG_REGIST_PAIR);
        if (delFrag != null) {
            delFrag.dismiss();
        }
        delFrag = (DialogFragment) getFragmentManager().findFragmentByTag(
                PairDeleteConfirmDialogFragment.TAG_DELETE_PAIR);
        if (delFrag != null) {
            delFrag.dismiss();
        }
        // The list and the ImageView are detached first, so the ImageView no longer holds mBitmap
        // when it is recycled below.
        cleanUpView();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Clean up the layout.
     */
    private void cleanUpView() {
        // Shared by onDestroy and changeLayout; the latter calls it before replacing the content
        // view.
        ListView listview = (ListView) findViewById(R.id.pairinfo_listview);
        listview.setAdapter(null);
        // View unbundling
        ((ImageView) findViewById(R.id.portrait)).setImageDrawable(null);
    }

    /**
     * Update the layout.
     * 
     * @param uri uri of pair info.
     */
    private void updateLayout(String uri) {
        // A null or empty string gives the default view; any other string is parsed as a contact
        // URI.
        if (TextUtils.isEmpty(uri)) {
            buildDefaultView();
        } else {
            buildDetailView(Uri.parse(uri));
        }
        // Called after both branches, because each one sets mBitmap. Before the first layout the
        // ImageView measures 0×0, so the uncropped bitmap is shown until onLayoutChange redraws
        // it.
        portraitRefresh();
    }

    /**
     * Start contacts picker.
     * 
     * @param requestCode A request code of the activity.
     */
    private void startContactsPicker(int requestCode) {
        // ACTION_PICK on the contacts URI returns a single contact's URI in the result data, and
        // registerPair stores that URI.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the pick, the failure is only logged and the activity stays as
            // it is.
            Log.e(TAG, "Failed start contacts picker.");
        }
    }

    /**
     * {@link android.app.Activity#onActivityResult(int,int,Intent)}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_REGISTER finishes the activity whatever the result, so cancelling the picker
        // also closes it. REQUEST_CHANGE finishes only on RESULT_OK, so a cancelled change returns
        // to the current view.
        switch (requestCode) {
            case REQUEST_REGISTER:
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the picker's result intent is expected to carry the chosen
                    // contact URI.
                    Uri uri = data.getData();
                    if (DEBUG) Log.d(TAG, "Register pair uri = " + uri);
                    registerPair(uri);
                }
                finish();
                break;
            case REQUEST_CHANGE:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (DEBUG) Log.d(TAG, "Change pair uri = " + uri);
                    registerPair(uri);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Register a pair.
     * 
     * @param uri Uri of pair info.
     */
    private void registerPair(Uri uri) {
        // Overwrites any earlier value under mPairKey. The view is not rebuilt here because both
        // callers finish the activity right afterwards.
        PairPreferences pf = PairPreferences.getInstance(getApplicationContext());
        pf.setString(mPairKey, uri.toString());
        Toast.makeText(this, R.string.pair_register_toast_text, Toast.LENGTH_LONG).show();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.pair_menu, menu);
        // The pair_menu item is shown in the action bar with its text when there is room; all
        // three actions are handled in onOptionsItemSelected.
        MenuItem item = menu.findItem(R.id.pair_menu);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    /**
     * {@link android.app.Activity#onOptionsItemSelected(MenuItem)}.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including unknown ids, is reported as handled by returning true.
        switch (item.getItemId()) {
            case R.id.menu_pair_edit:
                if (DEBUG) Log.d(TAG, "Selecte edit pair menu.");
                // Pair data, to reference.
                PairPreferences pf = PairPreferences.getInstance(getApplicationContext());
                // Reads the preference afresh instead of using mUri, so the editor opens the value
                // stored at this moment.
                String uriStr = pf.getString(mPairKey);
                // With no pair stored, the edit action does nothing.
                if (!TextUtils.isEmpty(uriStr)) {
                    Uri uri = Uri.parse(uriStr);
                    // ACTION_EDIT on the contact URI opens an external editor; when it returns,
                    // onResume rebuilds the view with the edited data.
                    Intent intent = new Intent(Intent.ACTION_EDIT,
                            uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Failed start contacts editor.");
                    }
                }
                break;
            // Picking a contact here uses REQUEST_CHANGE, so a cancelled pick keeps the activity
            // open.
            case R.id.menu_pair_change:
                if (DEBUG) Log.d(TAG, "Selecte change pair menu.");
                // Pick a contact to set as the pair info.
                startContactsPicker(REQUEST_CHANGE);
                break;
            case R.id.menu_pair_delete:
                // Confirm deletion.
                if (DEBUG) Log.d(TAG, "Selecte delete pair menu.");
                // The key is handed to the dialog through its arguments, so the dialog can clear
                // the preference on its own.
                PairDeleteConfirmDialogFragment.show(mPairKey, getFragmentManager());
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * When displaying the default screen.
     */
    private void buildDefaultView() {
        // Empty title, no photo (portraitRefresh then draws the default drawable) and no list.
        // mAdapter is cleared too, so changeLayout has no old list to restore.
        setTitle("");

        // Default bitmap
        mBitmap = null;

        // List
        ListView listView = (ListView) findViewById(R.id.pairinfo_listview);
        listView.setAdapter(null);
        mAdapter = null;
    }

    /**
     * When displaying the detailed screen.
     * 
     * @param contactUri Uri of pair info.
     */
    private void buildDetailView(Uri contactUri) {
        // A null projection returns every column of the contact row; only the first row is used.
        Cursor cursor = null;
        try {
            // Get a contact data
            cursor = getContentResolver().query(contactUri, null, null, null, null);
            // No row means the stored URI no longer resolves, for example after the contact was
            // deleted. The else branch clears the stored value, shows the default view and offers
            // registration again.
            if (null != cursor && cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts._ID));
                // Name
                String displayName = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                setTitle(displayName);

                // A PHOTO_ID of 0 is treated by getContactPhoto as "no photo" and gives a null
                // bitmap.
                int thumbnailId = cursor.getInt(
                        cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                // Photo
                mBitmap = getContactPhoto(contactId, thumbnailId);

                // List
                String hasNumStr = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // hasNumStr is parsed inside getListData; a parse failure propagates to the catch
                // below.
                ArrayList<PairAddressItem> contactList = getListData(contactId, hasNumStr);
                ListView listView = (ListView) findViewById(R.id.pairinfo_listview);
                mAdapter = new PairAddressListAdapter(this, R.layout.pair_addresslist_item,
                        contactList);
                listView.setAdapter(mAdapter);
                // Clicks on list items are handled by the adapter's own listener.
                listView.setOnItemClickListener(mAdapter.getOnItemClickListener());
            } else {
                Log.w(TAG, "Failure to get the pair data. uri = " + contactUri);
                PairPreferences pf = PairPreferences.getInstance(getApplicationContext());
                // An empty string is used rather than a removal, so later reads take the empty-URI
                // path to the default view.
                pf.setString(mPairKey, "");
                buildDefaultView();
                // The dialog is shown by tag, so if one is already showing this does not add a
                // second.
                PairRegisterDialogFragment.show(getFragmentManager());
            }
        } catch (Exception e) {
            // Any failure is only logged, and the view is left as far as it had been built.
            Log.e(TAG, "Failed build detail view.", e);
        } finally {
            if (null != cursor) {
                // The cursor is closed on every path, including the exception path.
                cursor.close();
            }
        }
    }

    /**
     * Acquire the content of the Bitmap detailed screen.
     * 
     * @param contactId Contact id.
     * @param photoId Photo id.
     * @return Photo.
     */
    private Bitmap getContactPhoto(String contactId, int photoId) {
        // With no photo id, no stream is opened and the caller falls back to the default drawable.
        if (photoId == 0) {
            return null;
        }

        InputStream is = null;
        Bitmap bitmap = null;
        try {
            // The _ID column was read as a string; a value that does not parse is logged and
            // yields a null bitmap.
            long id = Long.parseLong(contactId);
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            is = ContactsContract.Contacts.openContactPhotoInputStream(
                    getContentResolver(), contactUri, true);
            // openContactPhotoInputStream is called with preferHighres true, so the full-size
            // photo is requested when the contact has one.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed format contact id.", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Illegal argument to open contacts photo.", e);
        } finally {
            // The stream is closed in finally; a failure while closing is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException occur when InputStream closed.", e);
                }
            }
        }

        return bitmap;
    }

    /**
     * Refresh of photo.
     */
    private void portraitRefresh() {
        Bitmap bitmap;
        if (mBitmap == null) {
            // The default drawable is decoded afresh on each refresh that has no contact photo.
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.infiniteview_default);
        } else {
            bitmap = mBitmap;
        }
        if (DEBUG) Log.d(TAG, "portraitRefresh set bitmap : " + bitmap);
        ImageView imageView = (ImageView) findViewById(R.id.portrait);
        // The crop uses the ImageView's current size; before layout it is 0×0, the crop returns
        // null and the uncropped bitmap is set instead.
        Bitmap resizeBitmap = getBitmapSidesCropped(bitmap, imageView.getWidth(),
                imageView.getHeight());
        imageView.setImageBitmap(resizeBitmap != null ? resizeBitmap : bitmap);
    }

    /**
     * get resized bitmap center crop
     * @param bitmap source bitmap
     * @param desWidth desired width
     * @param desHeight desired height
     * @return resized bitmap
     */
    private Bitmap getBitmapSidesCropped(Bitmap bitmap, float desWidth, float desHeight) {
        // Center-crop: the bitmap is scaled until it covers the whole desWidth×desHeight box, then
        // the centered box-sized part is cut out.
        if (DEBUG) Log.d(TAG, "getBitmapSidesCropped Bitmap : " + bitmap + ", desWidth : " + desWidth + ", desHeight : " + desHeight);
        Bitmap cropBitmap = null;
        Bitmap resizeBitmap = null;
        if (bitmap == null) {
          return null;
        }
        // A non-positive target size returns null, so the caller shows the bitmap uncropped.
        if (desHeight <= 0.000001 || desWidth <= 0.000001) return null;
        int width, height;
        height = bitmap.getHeight();
        width = bitmap.getWidth();

        int resizeWidth = 0, resizeHeight = 0;
        int cropLeft = 0;
        int cropTop = 0;

        // Compares aspect ratios. A bitmap relatively wider than the target is fitted to the
        // height and cropped at the sides. Example: 400×200 into 100×100 gives 0.5 < 1, resize to
        // 200×100 and cropLeft (200−100)/2 = 50.
        if ((float) height / width < desHeight / desWidth) {
            cropLeft = 0;
            resizeHeight = (int) desHeight;

            /**
             * height/width = desHeight/desWidth 
             * width=height * desWidth/desHeight. 
             */
            resizeWidth = (int) ((bitmap.getWidth() * desHeight) / bitmap.getHeight());

            // Integer truncation can leave resizeWidth one pixel short of desWidth; clamping keeps
            // the crop rectangle inside the scaled bitmap.
            if (resizeWidth < desWidth) {
                // to prevent when the image is smaller than the desired width
                resizeWidth = (int) desWidth;
            }
            cropLeft = (int) ((resizeWidth - desWidth) / 2);
        } else {

            // desHeight x full rectangle
            cropTop = 0;
            // A bitmap relatively taller is fitted to the width and cropped top and bottom.
            // Example: 200×400 into 100×100 gives resize 100×200 and cropTop (200−100)/2 = 50.
            resizeWidth = (int) desWidth;
            //mirror formula of width/height =desWidth/desHeight
            resizeHeight = (int) ((bitmap.getHeight() * desWidth) / bitmap.getWidth());
            // Same clamp as for the width, so cropTop plus desHeight never exceeds resizeHeight.
            if (resizeHeight < desHeight) {
                // to prevent when the image is smaller than the desired Height
                resizeHeight = (int) desHeight;
            }
            cropTop = (int) ((resizeHeight - desHeight) / 2);
        }
        // A target between 0.000001 and 1 passes the first check but truncates to 0 here, so
        // nothing is scaled and null is returned.
        if(resizeWidth > 0 && resizeHeight > 0) {
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);
        }
        if (resizeBitmap != null) {
            try {
                // The crop size is the truncated target size, and the clamps above keep it inside
                // the scaled bitmap.
                cropBitmap = Bitmap.createBitmap(resizeBitmap,
                        cropLeft, cropTop, (int) desWidth, (int) desHeight);

                // The scaled bitmap can be the source object itself; it is recycled only when it
                // is a separate intermediate, so the caller's bitmap (possibly mBitmap) stays
                // usable.
                if (resizeBitmap != bitmap) {
                    resizeBitmap.recycle();
                }
            }catch (OutOfMemoryError e) {
                // When memory runs out, null is returned and the caller falls back to the
                // uncropped bitmap.
                Log.e(TAG, "Failed to create bitmap", e);
                cropBitmap = null;
            }
        }

        return cropBitmap;
    }

    /**
     * Acquire the address list of the contacts.
     * 
     * @param contactId Contact id.
     * @param hasNumStr Whether the contact has phone numbers.
     * @return Address list of the contacts
     */
    private ArrayList<PairAddressItem> getListData(String contactId, String hasNumStr) {
        // Result order is all call items, then an SMS item for each of the same numbers, then all
        // mail items.
        ArrayList<PairAddressItem> dataList = new ArrayList<PairAddressItem>();

        // HAS_PHONE_NUMBER arrives as a string; a value that does not parse throws here, outside
        // this method's try blocks.
        int hasNum = Integer.parseInt(hasNumStr);
        // Phone.
        if (hasNum > 0) {
            // Acquire a telephone number of the contacts.
            ArrayList<String> phoneList = new ArrayList<String>();
            ArrayList<String> phoneTypeList = new ArrayList<String>();
            Cursor phoneCursor = null;
            try {
                // The contact id is bound as a selection argument, so only this contact's Phone
                // rows are returned.
                String[] whereParams = new String[] {
                        contactId
                };
                phoneCursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        whereParams,
                        null
                        );
                if (null != phoneCursor && phoneCursor.moveToFirst()) {
                    final int phoneNumberIdx =
                            phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    final int phoneTypeIdx =
                            phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    final int phoneLabelIdx =
                            phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
                    // Each phone row appends one number and one label, keeping phoneList and
                    // phoneTypeList aligned by index for the two add methods.
                    do {
                        String phoneNumber = phoneCursor.getString(phoneNumberIdx);
                        phoneList.add(phoneNumber);
                        int phoneType = phoneCursor.getInt(phoneTypeIdx);
                        // A custom type shows the user's LABEL column; any other type gets the
                        // localized label from getTypeLabel.
                        if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) { // customized
                            String phoneLabel = phoneCursor.getString(phoneLabelIdx);
                            phoneTypeList.add(phoneLabel);
                        } else {
                            String typeName =
                                    (String)ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                                            phoneType,
                                            phoneCursor.getString(0));
                            phoneTypeList.add(typeName);
                        }
                    } while (phoneCursor.moveToNext());
                }
            } catch (Exception e) {
                // A failure in the middle of the loop keeps the rows read so far, and these are
                // still added to the list below.
                Log.e(TAG, "Failed query phone number data.", e);
            } finally {
                if (phoneCursor != null) {
                    phoneCursor.close();
                }
            }
            // The telephone number of the result is reflected in the list.
            addPhoneNumberToList(dataList, phoneList, phoneTypeList);
            // SMS items reuse the same numbers and labels, so each number appears once as a call
            // item and once as an SMS item.
            addSmsToList(dataList, phoneList, phoneTypeList);
        }

        // Mail.
        Cursor emCursor = null;
        // The mail query runs whether or not the contact has phone numbers.
        try {
            // Get e-mail address of the contacts.
            String[] whereParams = new String[] {
                    contactId
            };
            emCursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    whereParams,
                    null
                    );
            if (null != emCursor && emCursor.moveToFirst()) {
                final int mailAddressIdx =
                        emCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                final int emailTypeIdx =
                        emCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                final int emailLabelIdx =
                        emCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL);
                do {
                    String emailAddress = emCursor.getString(mailAddressIdx);
                    int emailType = emCursor.getInt(emailTypeIdx);
                    String displayType = null;
                    // As for phones, a custom email type shows the LABEL column and any other type
                    // gets the localized label.
                    if (emailType == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) { // customized
                        String emailLabel = emCursor.getString(emailLabelIdx);
                        displayType = emailLabel;
                    } else {
                        String typeName =
                                (String)ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(),
                                        emailType,
                                        emCursor.getString(0));
                        displayType = typeName;
                    }
                    // Each address becomes one mail item whose title formats the type label into
                    // pair_mail_action_text.
                    PairAddressItem item = new PairAddressItem();
                    item.setType(PairAddressItem.TYPE_MAIL);
                    item.setTitle(getString(R.string.pair_mail_action_text, displayType));
                    item.setImageRes(R.drawable.ic_email_icon);
                    item.setData(emailAddress);
                    dataList.add(item);
                } while (emCursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure is logged, and any mail items built before it stay in the list.
            Log.e(TAG, "Failed query email data.", e);
        } finally {
            if (emCursor != null) {
                emCursor.close();
            }
        }
        // Empty when the contact has neither numbers nor addresses, or when both queries failed.
        return dataList;
    }

    /**
     * Add a telephone number to the list.
     * 
     * @param dataList List of the contacts.
     * @param phoneList Phone number list of the contacts
     * @param typeList Type list of action
     */
    private void addPhoneNumberToList(ArrayList<PairAddressItem> dataList,
            ArrayList<String> phoneList,
            ArrayList<String> typeList) {
        // One TYPE_TEL item per number; its title formats the label at the same index into
        // pair_call_action_text.
        for (int i = 0; i < phoneList.size(); i++) {
            PairAddressItem item = new PairAddressItem();
            item.setType(PairAddressItem.TYPE_TEL);
            item.setTitle(getString(R.string.pair_call_action_text, typeList.get(i)));
            item.setImageRes(android.R.drawable.sym_action_call);
            item.setData(phoneList.get(i));
            dataList.add(item);
        }
    }

    /**
     * Add SMS to the list.
     * 
     * @param dataList Data list.
     * @param phoneList Phone number list of the contacts.
     * @param typeList List of the action.
     */
    private void addSmsToList(ArrayList<PairAddressItem> dataList, ArrayList<String> phoneList, ArrayList<String> typeList) {
        // One TYPE_SMS item per number, built the same way as the call items but with the SMS text
        // and icon.
        for (int i = 0; i < phoneList.size(); i++) {
            PairAddressItem item = new PairAddressItem();
            item.setType(PairAddressItem.TYPE_SMS);
            item.setTitle(getString(R.string.pair_sms_action_text, typeList.get(i)));
            item.setImageRes(R.drawable.ic_message_icon);
            item.setData(phoneList.get(i));
            dataList.add(item);
        }
    }
    
    /**
     * {@link android.app.Activity#onConfigurationChanged(android.content.res.Configuration)}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // changeLayout runs before the superclass call and re-inflates pair_detail_view, so
        // resources for the new configuration are used without querying contacts again.
        if (DEBUG) Log.d(TAG, "Pair onConfigurationChanged called");
        changeLayout();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Change the layout.  
     */
    private void changeLayout() {
        // The old views are detached before the content view is replaced. The stored adapter is
        // reattached, and the portrait is redrawn once the new ImageView has been laid out.
        cleanUpView();
        setContentView(R.layout.pair_detail_view);
        if (mAdapter != null) {
            if (DEBUG) Log.d(TAG, "Set stored adapter to pair list view");
            ListView listview = (ListView) findViewById(R.id.pairinfo_listview);
            listview.setAdapter(mAdapter);
            listview.setOnItemClickListener(mAdapter.getOnItemClickListener());
        }
        ((ImageView) findViewById(R.id.portrait)).addOnLayoutChangeListener(this);
    }

    /**
     * {@link android.view.View.OnLayoutChangeListener#onLayoutChange(View,int,int,int,int,int,int,int,int)}
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right,
            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Either sign of each difference is accepted, so any pass that gives the view a nonzero
        // width and height redraws the portrait at the new size.
        if (DEBUG) Log.d(TAG, "onLayoutChange");
        if ((right - left) > 0 || (left - right) > 0) {
            if (((top - bottom) > 0) || ((bottom - top) > 0)) {
                if (DEBUG) Log.d(TAG, "onLayoutChange call portraitRefresh ");
                portraitRefresh();
            }
        }
    }

    /**
     * Dialog hint of pair info registration.
     */
    public static class PairRegisterDialogFragment extends DialogFragment {
        /** pair register TAG */
        public static final String TAG_REGIST_PAIR = "regist_pair";

        /**
         * Display a dialog.
         * 
         * @param fm Fragment manager to show the dialog with.
         */
        public static void show(FragmentManager fm) {
            if (DEBUG) Log.d(TAG, "Show PairRegisterDialogFragment");
            // Shown only if no fragment with this tag exists, so the calls from onResume and
            // buildDetailView do not stack two dialogs.
            DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(TAG_REGIST_PAIR);
            if (dialog == null) {
                dialog = new PairRegisterDialogFragment();
                dialog.show(fm, TAG_REGIST_PAIR);
            }
        }

        /**
         * {@link android.app.DialogFragment#onCreateDialog(Bundle)}
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // OK opens the contacts picker with REQUEST_REGISTER; Cancel cancels the dialog, which
            // onCancel turns into finishing the activity.
            return SimpleHomeUtil.getCustomAlertDialog(
                    getActivity(),
                    (String) this.getResources().getText(R.string.pair_register_dialog_title),
                    (String) this.getResources().getText(R.string.pair_register_dialog_msg),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DEBUG) Log.d(TAG, "PairRegisterDialogFragment OK Button onClick");
                            // The cast relies on this dialog being hosted only by
                            // PairViewActivity.
                            PairViewActivity activity = (PairViewActivity) getActivity();
                            activity.startContactsPicker(REQUEST_REGISTER);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DEBUG) Log.d(TAG, "PairRegisterDialogFragment Cancel Button onClick");
                            // cancel() leads to onCancel below, so the Cancel button closes the
                            // activity just as Back or a touch outside the dialog does.
                            dialog.cancel();
                        }
                    }
            );
        }

        /**
         * {@link android.app.DialogFragment#onCancel(DialogInterface)}
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Without a pair there is nothing to show, so dismissing registration ends the
            // activity.
            finishParentActivity();
        }

        /**
         * Terminate the activity.
         */
        private void finishParentActivity() {
            Activity activity = getActivity();
            // getActivity() is null once the fragment is detached; the check also skips an
            // activity that is already finishing.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Deletion confirmation dialog of pair.
     */
    public static class PairDeleteConfirmDialogFragment extends DialogFragment {
        /** Deletion tag of pair. */
        public static final String TAG_DELETE_PAIR = "delete_pair";

        /**
         * Display a dialog.
         * 
         * @param key pair register key.
         * @param fm Fragment manager to show the dialog with.
         */
        public static void show(final String key, FragmentManager fm) {
            if (DEBUG) Log.d(TAG, "Show PairDeleteConfirmDialogFragment");
            // The key is placed in the arguments so it is still there if the fragment is
            // recreated.
            DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(TAG_DELETE_PAIR);
            if (dialog == null) {
                dialog = new PairDeleteConfirmDialogFragment();
                Bundle args = new Bundle();
                args.putString("id", key);
                dialog.setArguments(args);
                dialog.show(fm, TAG_DELETE_PAIR);
            }
        }

        /**
         * {@link android.app.DialogFragment#onCreateDialog(Bundle)}
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String key = getArguments().getString("id");
            return SimpleHomeUtil.getCustomAlertDialog(
                    getActivity(),
                    (String) this.getResources().getText(R.string.pair_delete_dialog_title),
                    (String) this.getResources().getText(R.string.pair_delete_dialog_msg),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DEBUG) Log.d(TAG, "PairDeleteConfirmDialogFragment OK Button onClick");
                            // Writing an empty string is the same "no pair" state that onResume
                            // and buildDefaultView handle; the activity then finishes. The
                            // negative button does nothing, so the dialog just closes.
                            PairPreferences pf = PairPreferences.getInstance(getActivity().getApplicationContext());
                            pf.setString(key, "");
                            Toast.makeText(getActivity().getApplicationContext(), R.string.pair_delete_toast_text, Toast.LENGTH_LONG).show();
                            finishParentActivity();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    }
                    );
        }

        /**
         * Terminate the activity.
         */
        private void finishParentActivity() {
            // Same guard as in the register dialog: only an attached activity that is not already
            // finishing is finished.
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
