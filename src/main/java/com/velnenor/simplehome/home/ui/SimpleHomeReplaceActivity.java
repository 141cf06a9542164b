/*
 * Lets the user pick one home slot and replace its item with an app chosen in
 * HomeReplaceAppListActivity. A tap in onAppItemClick highlights an allowed slot, stores its index
 * and starts the picker for a result. onActivityResult then looks up the returned component for
 * the given user serial, saves it with that slot's order and, when the save succeeds, puts it into
 * mHomeItems before redrawing. Slots whose item has no class name or points at the settings or
 * pair screen are covered by a coloured overlay on the first resume, and tapping them only shows
 * an error toast.
 */
package com.velnenor.simplehome.home.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeApplication;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.pair.ui.PairViewActivity;
import com.velnenor.simplehome.setting.ui.SimpleSettingsActivity;

import java.util.ArrayList;

/**
 * This class is the activity that Home replace function.
 *
 */
public class SimpleHomeReplaceActivity extends SimpleHomeActivity {

    /**
     * Request code that links the picker's result back to this activity.
     */
    private static final int REQUEST_HOME_REPLACE = 2;

    private static final String KEY_SELECTED_LAYOUTNUM = "selected_layoutnum";

    /**
     * Index into both mLayoutIds and mHomeItems; it becomes -1 if a restored bundle lacks the key.
     */
    private int mSelectedLayoutNum = 0;
    private UserManager mUserManager;

    /**
     * Whether the disabled overlays have already been added.
     */
    private boolean mDisableViewAddFlg = false;

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);
        if (!SimpleHomeUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (savedInstance != null) {
            mSelectedLayoutNum = savedInstance.getInt(KEY_SELECTED_LAYOUTNUM, -1);
        }

        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            initLayout();
        }
        // This prompt is set once and does not change during the replace flow.
        mDescriptionText.setText(R.string.home_customize_replace_select_first);

        initFrameBackground();
        // Supplies the current user's serial number when the picker's result has no profile id.
        mUserManager = SimpleHomeUtil.getUserManager(getApplicationContext());

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout() {
        LinearLayout directDialLayout = (LinearLayout)findViewById(R.id.direct_dial_layout);
        directDialLayout.setVisibility(View.INVISIBLE);
        LinearLayout googleAppLayout = (LinearLayout)findViewById(R.id.google_widget_layout);
        googleAppLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt(KEY_SELECTED_LAYOUTNUM, mSelectedLayoutNum);
    }

    @Override
    protected void setTitle() {
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.home_customize_replace_title);
            getActionBar().setDisplayShowHomeEnabled(false);
        }
    }
    @Override
    public void onResume() {

        super.onResume();

        mMiddleLayerImage.setVisibility(View.GONE);

        // The overlays are added on the first resume only.
        if (!mDisableViewAddFlg) {
            changeReplaceModeLayoutSetting();
            mDisableViewAddFlg = true;
        }
    }

    private void initFrameBackground() {
        FrameLayout flayout = null;
        for (int i = 0; i < mLayoutIds.length; i++) {
            flayout = (FrameLayout)findViewById(mLayoutIds[i]);
            if (flayout != null) {
                flayout.setBackgroundResource(R.drawable.move_and_replace_app_first_pressed_color);
                FrameLayout fLayout = (FrameLayout)flayout.findViewById(R.id.item_background);
                if (fLayout != null) {
                    fLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Walks mHomeItems in order and overlays slot i for item i, so list positions must match the
     * order of mLayoutIds.
     */
    private void changeReplaceModeLayoutSetting() {
        adjustLayout();
        int i=0;
        for (SimpleHomeItem item : mHomeItems) {
            if (isDisabledItem(item)) {
                setDisableLayout(i);
            }
            i++;
        }
    }

    /**
     * An item counts as disabled when it has no component, when its class name is null or empty,
     * or when it opens the settings or pair screen. The equals calls are made on the constant
     * side, so a null class name is safe to compare.
     */
    private boolean isDisabledItem(SimpleHomeItem item) {
        boolean isDisabled = false;
        ComponentName componentName = item.getComponentName();

        if (componentName == null) {
            isDisabled = true;
        } else {
          String className = componentName.getClassName();
          if (SimpleSettingsActivity.class.getName().equals(className)
                  || PairViewActivity.class.getName().equals(className)
                  || "".equals(className)
                  || className == null) {
              isDisabled = true;
          }
        }
        return isDisabled;
    }

    /**
     * Adds a full-size ImageView in the disable colour on top of the slot's existing content.
     */
    private void setDisableLayout(int dasableItemNum) {
        FrameLayout flayout = (FrameLayout)findViewById(mLayoutIds[dasableItemNum]);

        ImageView disableView = new ImageView(this);
        final int disableColor = getResources().getColor(R.color.home_customize_replace_disable_color);
        disableView.setBackgroundColor(disableColor);
        disableView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        flayout.addView(disableView);
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        // Only results from the picker are handled. initFrameBackground runs on any result code,
        // so the selection highlight is cleared even when the user backs out.
        if (REQUEST_HOME_REPLACE == requestCode) {
             if (Activity.RESULT_OK == resultCode) {
                 String componentNameString = data.getStringExtra("replace_home_classname");
                 // The profile serial defaults to the current user's serial.
                 long userSn = data.getLongExtra("replace_profile_id",
                         mUserManager.getSerialNumberForUser(Process.myUserHandle()));

                 if (DEBUG) {
                     Log.d(TAG, "onActivityResult component name=" + componentNameString);
                 }
                 // A missing class name skips the lookup, the save and the redraw.
                 if (componentNameString != null) {
                     ComponentName componetName =
                    		 ComponentName.unflattenFromString(componentNameString);
                     SimpleHomeItem selectedItem =
                    		 mAppManager.getLauncherApp(getApplicationContext(), componetName, userSn);
                     if (selectedItem != null) {
                         // The genre and order tie the saved record to this slot.
                         selectedItem.setGenre("home_items");
                         selectedItem.setOrder(mSelectedLayoutNum);

                         ArrayList<SimpleHomeItem> items = new ArrayList<SimpleHomeItem>();
                         items.add(selectedItem);
                         boolean result = getFactory().updateSavedHomeItems(items);
                         // The list is updated only after the save succeeds; setLayout redraws in
                         // either case.
                         if (result) {
                             mHomeItems.set(mSelectedLayoutNum, selectedItem);
                             showToast(R.string.home_customize_replace_done_toast);
                         }
                     }
                     setLayout(mHomeItems);
                 }
            }
            initFrameBackground();
        }
    }

    /**
     * Passes the current item's label to the picker. If no activity can handle the intent, the
     * failure is only logged.
     */
    private void startHomeReplaceActivity() {
        SimpleHomeItem selectedItem = mHomeItems.get(mSelectedLayoutNum);
        String selectedItemLabel = selectedItem.getLabel();
        Intent intent = new Intent(getApplicationContext(), HomeReplaceAppListActivity.class);
        intent.putExtra("replace_target_name", selectedItemLabel);
        try {
            startActivityForResult(intent, REQUEST_HOME_REPLACE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "not found Activity of replace home.", e);
        }
    }

    @Override
    public void onAppItemClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        for (int i = 0; i < mLayoutIds.length; i++) {
            int itemId = mLayoutIds[i];
            if (itemId != id) {
                continue;
            }
            if (isDisabledItem(mHomeItems.get(i))) {
                showToast(R.string.home_customize_replace_error_toast);
            } else {
                // The highlight stays until onActivityResult resets the backgrounds.
                FrameLayout flayout = (FrameLayout)findViewById(itemId);
                flayout.setBackgroundColor(getResources().getColor(
                        R.color.home_customize_replace_select_color));
                mSelectedLayoutNum = i;
                startHomeReplaceActivity();
            }
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back ends the activity based on the key code alone, and the event is still passed to the
        // superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.dispatchKeyEvent(event);
    }
}
