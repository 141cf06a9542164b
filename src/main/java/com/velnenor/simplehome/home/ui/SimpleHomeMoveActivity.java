/*
 * Lets the user swap the items in two home slots. A first tap in onAppItemClick marks a source
 * slot, and a tap on another slot marks the target and opens a confirmation dialog; confirming
 * calls execMove, which saves the swapped orders through the factory and redraws the grid. The
 * selection state lives in mMode, mSelectedLayoutNum1 and mSelectedLayoutNum2, which are saved in
 * onSaveInstanceState and restored in onCreate, where the highlight colours are painted again. A
 * pending dialog is dismissed in onCreate and shown fresh from the first onResume, and cancelling
 * it or tapping the source slot again calls clean to reset state and backgrounds.
 */
package com.velnenor.simplehome.home.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeApplication;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.model.SimpleHomeItem;

import java.util.ArrayList;

/**
 * This class is the activity that Home move function.
 *
 */
public class SimpleHomeMoveActivity extends SimpleHomeActivity {

    private static final String TAG = "SimpleHome";
    private static final boolean DEBUG = SimpleHomeUtil.DEBUG;

    /**
     * Bundle keys for the two selected slot indexes and the current mode.
     */
    private static final String KEY_SELECTED_LAYOUTNUM_1 = "selected_layoutnum_1";
    private static final String KEY_SELECTED_LAYOUTNUM_2 = "selected_layoutnum_2";
    private static final String KEY_SELECTE_MODE = "select_mode";

    /**
     * MODE_DEFAULT means nothing is selected, MODE_SELECT_1 means a source slot is chosen, and
     * MODE_SELECT_2 means both slots are chosen and the confirmation is pending.
     */
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_SELECT_1 = 1;
    private static final int MODE_SELECT_2 = 2;

    /**
     * Indexes into both mLayoutIds and mHomeItems; -1 means the slot is not chosen yet.
     */
    private int mSelectedLayoutNum1 = -1;
    private int mSelectedLayoutNum2 = -1;
    private int mMode = MODE_DEFAULT;
    /**
     * True from onCreate until the first onResume, so a restored confirmation dialog is shown once
     * per creation and not on every later resume.
     */
    private boolean mIsOnCreateCalled = true;

    @Override
    public void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        mIsOnCreateCalled = true;
        // Phones are held in portrait; tablets keep any orientation.
        if (!SimpleHomeUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            // On these devices the direct dial and widget rows are hidden, and INVISIBLE keeps the
            // space they take in the layout.
            initLayout();
        }
        // Every slot gets the default selectable background first, so any restored selection
        // colours are painted over a known state.
        initFrameBackground();

        // Removes a confirmation dialog that the fragment manager kept from the previous instance;
        // onResume shows a new one when the restored mode is MODE_SELECT_2.
        dismissMoveConfirmDialogFragment();

        if (savedInstance != null) {
            // Missing keys fall back to -1 and MODE_DEFAULT, which paint no highlight.
            mSelectedLayoutNum1 = savedInstance.getInt(KEY_SELECTED_LAYOUTNUM_1, -1);
            mSelectedLayoutNum2 = savedInstance.getInt(KEY_SELECTED_LAYOUTNUM_2, -1);
            mMode = savedInstance.getInt(KEY_SELECTE_MODE, MODE_DEFAULT);
            restoreSelectedItemLayoutSetting();
        }

        showDescriptionText();

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Both views are used without a null check, so they must exist in the inflated layout.
     */
    private void initLayout() {
        LinearLayout directDialLayout = (LinearLayout)findViewById(R.id.direct_dial_layout);
        directDialLayout.setVisibility(View.INVISIBLE);
        LinearLayout googleAppLayout = (LinearLayout)findViewById(R.id.google_widget_layout);
        googleAppLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_LAYOUTNUM_1, mSelectedLayoutNum1);
        outState.putInt(KEY_SELECTED_LAYOUTNUM_2, mSelectedLayoutNum2);
        outState.putInt(KEY_SELECTE_MODE, mMode);
    }

    /**
     * Paints both colours at once after recreation. In MODE_SELECT_1 the source slot gets the
     * first colour and every other slot present gets the candidate drawable; in MODE_SELECT_2 only
     * the two chosen slots are coloured and the rest keep the default background; MODE_DEFAULT
     * paints nothing.
     */
    private void restoreSelectedItemLayoutSetting() {
        if (mMode == MODE_SELECT_1) {
            FrameLayout flayout = (FrameLayout)findViewById(mLayoutIds[mSelectedLayoutNum1]);
            flayout.setBackgroundColor(getResources().getColor(
                    R.color.home_customize_move_select_first_color));
            for (int i = 0; i < mLayoutIds.length; i++) {
                FrameLayout tempFlayout = (FrameLayout)findViewById(mLayoutIds[i]);
                // Skips ids that are absent from this layout and the source slot itself.
                if (tempFlayout == null || flayout == tempFlayout) {
                    continue;
                }

                tempFlayout.setBackgroundResource(R.drawable.replace_app_second_pressed_color);
            }
        }
        if (mMode == MODE_SELECT_2) {
            FrameLayout flayout = (FrameLayout)findViewById(mLayoutIds[mSelectedLayoutNum1]);
            flayout.setBackgroundColor(getResources().getColor(
                    R.color.home_customize_move_select_first_color));
            FrameLayout secondFlayout = (FrameLayout)findViewById(mLayoutIds[mSelectedLayoutNum2]);
            secondFlayout.setBackgroundColor(getResources().getColor(
                    R.color.home_customize_move_select_second_color));
        }
    }

    @Override
    protected void setTitle() {
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.home_customize_move_title);
            getActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The grid is adjusted before the confirmation dialog can be shown over it.
        adjustLayout();

        mMiddleLayerImage.setVisibility(View.GONE);

        // Only the first resume after onCreate can show the restored dialog, and only when both
        // slots were chosen.
        if (mIsOnCreateCalled) {
            mIsOnCreateCalled = false;
            if (mMode == MODE_SELECT_2) {
                showMoveConfirmDialogFragment();
            }
        }
    }

    /**
     * Resets every slot in the layout to the default selectable drawable and hides its inner
     * item_background view; clean also calls this to clear the candidate colours from all slots.
     */
    private void initFrameBackground() {
        FrameLayout flayout = null;
        for (int i = 0; i < mLayoutIds.length; i++) {
            flayout = (FrameLayout)findViewById(mLayoutIds[i]);
            if (flayout != null) {
                flayout.setBackgroundResource(
                        R.drawable.move_and_replace_app_first_pressed_color);
                FrameLayout fLayout = (FrameLayout)flayout.findViewById(R.id.item_background);
                if (fLayout != null) {
                    fLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The dialog's buttons call back into this activity, so it is removed together with it.
        dismissMoveConfirmDialogFragment();
    }

    /**
     * Finds the dialog by its tag; nothing happens when none is showing.
     */
    private void dismissMoveConfirmDialogFragment() {
        DialogFragment fragment = (DialogFragment) getFragmentManager()
                .findFragmentByTag(MoveConfirmDialogFragment.TAG_MOVE_CONFIRM);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Builds the confirmation text with the source label as the first format argument and the
     * target label as the second. Both indexes must be set, which holds in MODE_SELECT_2.
     */
    private void showMoveConfirmDialogFragment() {
        SimpleHomeItem selectedItem1 = mHomeItems.get(mSelectedLayoutNum1);
        String label1 = getSelectedItemLabel(selectedItem1);
        SimpleHomeItem selectedItem2 = mHomeItems.get(mSelectedLayoutNum2);
        String label2 = getSelectedItemLabel(selectedItem2);

        String message = String.format(
                getString(R.string.home_customize_move_confirm), checkInvalidName(label1),
                checkInvalidName(label2));

        MoveConfirmDialogFragment.show(message, getFragmentManager());
    }

    /**
     * Finds the slot index by matching the view id against mLayoutIds and ignores clicks on any
     * other view. Example: taps on slot 3 and then slot 5 leave mSelectedLayoutNum1=3,
     * mSelectedLayoutNum2=5 and mMode=MODE_SELECT_2 with the dialog shown; a second tap on slot 3
     * instead returns to MODE_DEFAULT. A tap in MODE_SELECT_2 changes no state.
     */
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

            switch (mMode) {
            case MODE_DEFAULT:
                mSelectedLayoutNum1 = i;
                mMode = MODE_SELECT_1;
                showDescriptionText();
                break;
            case MODE_SELECT_1:
                // Tapping the source slot again deselects it; the return skips the repaint below
                // because clean has already reset the backgrounds.
                if (mSelectedLayoutNum1 == i) {
                    clean();
                    showDescriptionText();
                    return;
                }
                mSelectedLayoutNum2 = i;
                mMode = MODE_SELECT_2;
                showMoveConfirmDialogFragment();
                break;
            default:
                break;
            }
            // Repaints for the new mode, for example colouring the target slot once MODE_SELECT_2
            // is reached.
            changeSelectedItemLayoutSetting();
            break;
        }
    }

    /**
     * A null or empty label is replaced by the unknown-app string, so the message never shows a
     * blank name.
     */
    private String checkInvalidName(String str) {
        if (TextUtils.isEmpty(str)) {
            return getString(R.string.home_customize_unknown_app);
        } else {
            return str;
        }
    }

    /**
     * Get Selected Item Label.
     *
     * @param selectedItem
     *            SimpleHomeItem
     * @return label
     */
    private String getSelectedItemLabel(SimpleHomeItem selectedItem) {
        String label = null;
        // A folder may carry a string resource id for its name; 0 means it has none and the stored
        // label is used.
        if (selectedItem.getKind() == SimpleHomeItem.ITEM_KIND_FOLDER) {
            final int resId = selectedItem.getLabelId();
            if (resId == 0) {
                label = selectedItem.getLabel();
            } else {
                label = getResources().getString(resId);
            }
        } else {
            label = selectedItem.getLabel();
        }
        return label;
    }

    /**
     * Applies only the change needed for the current mode. MODE_SELECT_1 colours the source slot
     * and gives every other slot the candidate drawable; MODE_SELECT_2 adds the second colour to
     * the target; MODE_DEFAULT puts the default drawable back on whichever slots are still
     * recorded, so the indexes must not yet be cleared.
     */
    private void changeSelectedItemLayoutSetting() {
        FrameLayout flayout;
        if (mMode == MODE_SELECT_1) {
            flayout = (FrameLayout)findViewById(mLayoutIds[mSelectedLayoutNum1]);
            flayout.setBackgroundColor(getResources().getColor(
                    R.color.home_customize_move_select_first_color));
            for (int i = 0; i < mLayoutIds.length; i++) {
                FrameLayout tempFlayout = (FrameLayout)findViewById(mLayoutIds[i]);
                if (tempFlayout == null || flayout == tempFlayout) {
                    continue;
                }
                tempFlayout.setBackgroundResource(R.drawable.replace_app_second_pressed_color);
            }
        } else if (mMode == MODE_SELECT_2) {
            FrameLayout secondFlayout = (FrameLayout)findViewById(mLayoutIds[mSelectedLayoutNum2]);
            secondFlayout.setBackgroundColor(getResources().getColor(
                    R.color.home_customize_move_select_second_color));
        } else {
            // Each index is checked because either slot may be unset when the selection is
            // cleared.
            if (mSelectedLayoutNum1 != -1) {
                flayout = (FrameLayout)findViewById(mLayoutIds[mSelectedLayoutNum1]);
                flayout.setBackgroundResource(R.drawable.move_and_replace_app_first_pressed_color);
            }
            if (mSelectedLayoutNum2 != -1) {
                flayout = (FrameLayout)findViewById(mLayoutIds[mSelectedLayoutNum2]);
                flayout.setBackgroundResource(R.drawable.move_and_replace_app_first_pressed_color);
            }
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

    /**
     * The order matters: the repaint reads the indexes before they are set to -1, and
     * initFrameBackground then resets every slot, including the candidates painted in
     * MODE_SELECT_1.
     */
    private void clean() {
        mMode = MODE_DEFAULT;
        changeSelectedItemLayoutSetting();
        mSelectedLayoutNum1 = -1;
        mSelectedLayoutNum2 = -1;
        initFrameBackground();
    }

    /**
     * Called from the dialog's OK button. The toast appears only when the save succeeds, but the
     * grid is redrawn and the selection cleared either way.
     */
    private void execMove() {
        if (mSelectedLayoutNum1 == -1 || mSelectedLayoutNum2 == -1) {
            return;
        }
        if (saveMovedItems()) {
            showToast(R.string.home_customize_move_done_toast);
        }
        // mHomeItems holds the swapped items only when the save succeeded, so the redraw shows
        // whichever arrangement was stored.
        setLayout(mHomeItems);
        clean();
        showDescriptionText();
    }

    /**
     * Called from the dialog's onCancel; it clears the selection without saving.
     */
    private void cancelMove() {
        clean();
        showDescriptionText();
    }

    /**
     * Gives each item the other slot's index as its order and writes both in one
     * updateSavedHomeItems call. Example: for slots 2 and 6, item1 gets order 6 and item2 gets
     * order 2, and on success list[2]=item2 and list[6]=item1. On failure both orders are set back
     * so the items agree with the unchanged list.
     */
    private boolean saveMovedItems() {
        SimpleHomeItem item1 = mHomeItems.get(mSelectedLayoutNum1);
        SimpleHomeItem item2 = mHomeItems.get(mSelectedLayoutNum2);

        item1.setOrder(mSelectedLayoutNum2);
        item2.setOrder(mSelectedLayoutNum1);

        ArrayList<SimpleHomeItem> items = new ArrayList<SimpleHomeItem>();
        items.add(item1);
        items.add(item2);

        boolean result = getFactory().updateSavedHomeItems(items);

        if (result) {
            mHomeItems.set(mSelectedLayoutNum1, item2);
            mHomeItems.set(mSelectedLayoutNum2, item1);
        } else {
            item1.setOrder(mSelectedLayoutNum1);
            item2.setOrder(mSelectedLayoutNum2);
        }
        return result;
    }

    /**
     * The first prompt shows while nothing is chosen, and the second shows while a source is
     * chosen or the confirmation is pending.
     */
    private void showDescriptionText() {
        switch (mMode) {
            case MODE_DEFAULT:
                mDescriptionText.setText(R.string.home_customize_move_select_first);
                break;
            case MODE_SELECT_1:
            case MODE_SELECT_2:
                mDescriptionText.setText(R.string.home_customize_move_select_second);
                break;
            default:
                break;
        }
    }

    /**
     * MoveConfirmDialogFragment class.
     */
    public static class MoveConfirmDialogFragment extends DialogFragment {
        /**
         * One tag is used both to show the dialog and to find it, so the activity can dismiss it
         * and show() can skip a duplicate.
         */
        public static final String TAG_MOVE_CONFIRM = "move_confirm";
        public static final String KEY_MSG  = "msg";

        /**
         * A new fragment is created only when none with the tag is registered, and the message
         * goes into the arguments so it is still there when the framework recreates the fragment.
         */
        public static void show(String displayMessage, FragmentManager fragmentManager) {
            if (SimpleHomeMoveActivity.DEBUG) {
                Log.d(SimpleHomeMoveActivity.TAG, "Show MoveConfirmDialogFragment");
            }
            Fragment fragment =  fragmentManager.findFragmentByTag(TAG_MOVE_CONFIRM);
            if (fragment == null) {
                MoveConfirmDialogFragment dialogFragment = new MoveConfirmDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString(KEY_MSG, displayMessage);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fragmentManager, TAG_MOVE_CONFIRM);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String msg = getArguments().getString(KEY_MSG);
            // OK runs execMove on the hosting activity. Cancel calls dialog.cancel(), which
            // reaches this fragment's onCancel and so cancelMove.
            Dialog dialog = SimpleHomeUtil.getCustomAlertDialog(getActivity(), null, msg,
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DEBUG) {
                                Log.d(SimpleHomeMoveActivity.TAG,
                                        "MoveConfirmDialogFragment OK Button onClick");
                            }
                            ((SimpleHomeMoveActivity)getActivity()).execMove();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DEBUG) {
                                Log.d(SimpleHomeMoveActivity.TAG,
                                        "MoveConfirmDialogFragment Cancel Button onClick");
                            }
                            dialog.cancel();
                        }
                    });
            // A touch outside the dialog does not cancel it, so the move is only resolved through
            // a button.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (DEBUG) {
                Log.d(TAG, "EditConfirmDialogFragment onCancel");
            }
            // The activity can be gone once the fragment is detached, so it is checked before
            // cancelMove is called.
            if (getActivity() != null) {
                ((SimpleHomeMoveActivity)getActivity()).cancelMove();
            }
        }
    }
}
