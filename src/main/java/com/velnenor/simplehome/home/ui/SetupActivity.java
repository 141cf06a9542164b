/*
 * Runs a paged setup wizard over a shrunken, non-interactive preview of the home screen, where the
 * user can opt into the huge font scale and, when the current input method subtype advertises
 * simple-keyboard support, a simple keyboard. onCreate and onNewIntent read the launching
 * component to choose the full flow (pages 1 to 3 through showPage) or a short flow that starts at
 * page 2 (showFrom2ndPage), and sync the font checkbox with the font size in effect. createLayout,
 * run from onResume and onConfigurationChanged, draws the current page and disables the preview.
 * Next and previous clicks move mCurrentPage; the font checkbox previews or applies a scale
 * through Setup; the set button starts home, applies the font and display choices and finishes.
 * State that must outlive a restart is kept in PrefUtil keys such as isFontSizeChanged,
 * isSetupActivity, previousFontSize and isScrollNeeded.
 */
package com.velnenor.simplehome.home.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.simplehome.DisplayDensityUtils;
import com.velnenor.simplehome.R;
import com.velnenor.simplehome.SimpleHomeApplication;
import com.velnenor.simplehome.SimpleHomeUtil;
import com.velnenor.simplehome.home.model.SimpleHomeItem;
import com.velnenor.simplehome.permission.PermissionUtil;
import com.velnenor.simplehome.setting.Setup;

import java.util.ArrayList;

/**
 * Set up activity initialize with setup necessarily functions.
 */
public class SetupActivity extends SimpleHomeActivity implements View.OnClickListener {

    /**
     * Preference key reset to false at the start of every onCreate; nothing in this class reads it
     * back.
     */
    public static final String IS_EXECUTED_LAUNCHER_CHANGED_RECEIVER = "isExecutedLauncherChangedReceiver";

    /**
     * Preference key that mirrors the font-size checkbox; every place that checks or unchecks the
     * box, in code or by a click, writes this key too.
     */
    public static final String FONT_SIZE_CHECKBOX_IS_CHECKED = "fontSizeCheckboxIsChecked";

    /**
     * Preference key recording that the first font choice was made in SET_LARGEST mode;
     * createLayout forces the huge preview only while it is false, and the set button and the
     * short-flow branch of changeFontSize set it to true.
     */
    private static final String IS_SET_FONT = "hasSetFont";
    /**
     * Key under which saveRegionalFontAndDisplaySize stores the font scale in effect at the moment
     * the set button is pressed.
     */
    public static final String ORIGINAL_FONT_SIZE = "originalFontSize";
    /**
     * Key for the density dpi in effect at that same moment.
     */
    public static final String ORIGINAL_DISPLAY_SIZE = "originalDisplaySize";
    /**
     * Key for the chosen font scale in SET_ALL mode; it is read with a default of -1, and any
     * value not above 0 counts as unset.
     */
    public static final String SETTING_FONT_SIZE = "settingFontSize";
    /**
     * Key for the chosen display density read by changeDisplaySize; values not above 0 fall back
     * to the largest density.
     */
    public static final String SETTING_DISPLAY_SIZE = "settingDisplaySize";
    /**
     * Written false on each SET_ALL fresh start in onCreate; no code here reads it.
     */
    public static final String IS_NEED_RESTORE_FONT_AND_DISPLAY_SIZE = "isNeedRestoreFontAndDisplaySize";
    /**
     * Written true by saveRegionalFontAndDisplaySize once the font choice is applied.
     */
    public static final String IS_RESTORED_ORIGINAL_FONT_AND_DISPLAY_SIZE = "isRestoredOriginalFontAndDisplaySize";
    /**
     * Written false by saveRegionalFontAndDisplaySize in the same step.
     */
    public static final String IS_RECOVER_ORIGINAL_FONT_AND_DISPLAY_SIZE = "isRecoverOriginalFontAndDisplaySize";

    /**
     * Application context, set by getLayout; onCreate reads preferences through it straight after
     * getLayout, so getLayout must run first.
     */
    private Context mContext;
    private TextView mTitleView;
    private TextView mTextView1;
    private TextView mTextView2;
    private Button mCancelButton;
    private Button mSetButton;
    private ImageButton mNextButton;
    private ImageButton mPreviousButton;
    private TextView mStepTextView;
    private CheckBox mFontsizeCheckBox;
    private CheckBox mSimpleKbCheckBox;
    private LinearLayout mPreviousLayout;
    private LinearLayout mStepTextLayout;
    private FrameLayout mSamplePictHomeLayout;
    private LinearLayout mSimpleKbPictLayout;

    /**
     * One-based wizard page; showPage handles 1 to 3, showFrom2ndPage handles 2 and 3, and any
     * other value only updates the step text.
     */
    private int mCurrentPage;
    /**
     * True for the full flow; it selects showPage over showFrom2ndPage, the page-1 text and the
     * cancel button's visibility.
     */
    private boolean mIsSetupActivity = false;

    /**
     * True only when launched through the settings alias component; onCreate then also sets
     * mIsSetupActivity.
     */
    private boolean mIsSetupAppearanceActivity = false;
    /**
     * True when a particular settings package is installed; together with a contacts package check
     * it hides the page-2 title and picks the page-2 preferred-app text.
     */
    private boolean mIsDocomo = false;
    /**
     * Telephony present and not a tablet; adds the speed-dial text on page 1.
     */
    private boolean mIsPhone = false;
    /**
     * Chooses between the two preferred-app texts on page 2.
     */
    private boolean mDCMMediaPlayer = false;
    /**
     * True when the current input method subtype has the simple_keyboard_capable extra; it adds
     * the keyboard page 3 and raises the step total by one.
     */
    private boolean mIsPobox = false;
    /**
     * Cached copy of the SETTING_DISPLAY_SIZE preference, refreshed on each read.
     */
    private int settingDisplaySize;
    /**
     * Cached copy of the SETTING_FONT_SIZE preference, refreshed on each read.
     */
    private float settingFontSize;

    /**
     * Class name of the settings alias component, compared against the launching intent's
     * component.
     */
    private String setupActivityFromSettings = "com.velnenor.simplehome.SetupActivityFromSettings";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Lays out the screen, works out the flow and the starting page, syncs the font checkbox,
        // then builds the preview grid; drawing the page is left to createLayout in onResume.
        super.onCreate(savedInstanceState);
        // Cleared on every creation of the wizard.
        PrefUtil.applyValue(this, IS_EXECUTED_LAUNCHER_CHANGED_RECEIVER, false);
        if (DEBUG) {
            Log.d(TAG, "onCreate");
        }
        // Tablets keep their sensor-driven orientation.
        if (!SimpleHomeUtil.isTablet(this)) {
            // Lock orientation as portrait on Phone device.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The new layout variant also needs the dial grid and widget further down, and draws under
        // a transparent status bar.
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            setContentView(R.layout.home_setup_activity_spe);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            setContentView(R.layout.home_setup_activity);
        }
        // Binds every view field and mContext; all view and preference access below depends on it.
        getLayout();
        InputMethodManager imMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype subType = imMgr.getCurrentInputMethodSubtype();
        // A null subtype counts as not capable, so page 3 is left out.
        mIsPobox = subType != null && subType.containsExtraValueKey("simple_keyboard_capable");
        if(DEBUG) Log.d(TAG, "mIsPobox =" + mIsPobox);
        // The component names the activity or alias that was started, which lets one class tell
        // the direct launch from the settings launch.
        String fromwhere = getIntent().getComponent().getClassName();
        mIsSetupActivity = SetupActivity.class.getName().equals(fromwhere);
        mIsSetupAppearanceActivity = setupActivityFromSettings.equals(fromwhere);
        if(mIsSetupAppearanceActivity) mIsSetupActivity = true;
        if(DEBUG) Log.d(TAG, "isSetupActivity =" + mIsSetupActivity);
        // for restart cause of font size changing.
        if (PrefUtil.getValue(mContext, "isFontSizeChanged", false)) {
            mCurrentPage = 2;
            mIsSetupActivity = PrefUtil.getValue(mContext, "isSetupActivity", mIsSetupActivity);
            PrefUtil.applyValue(mContext,"isFontSizeChanged",false);
        } else {
            // A fresh start begins at page 1 and saves the flow type so a later re-creation can
            // restore it.
            mCurrentPage = 1;
            PrefUtil.applyValue(mContext,"isSetupActivity", mIsSetupActivity);

            final float currentFontSize;
            // SET_ALL: the effective size is the stored setting, or HUGE when none is stored, and
            // the explanation texts are resized right away to preview it.
            if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) { // SET_ALL
                PrefUtil.applyValue(mContext, IS_NEED_RESTORE_FONT_AND_DISPLAY_SIZE, false); // XXX: do not restore.
                settingFontSize = PrefUtil.getValue(mContext, SETTING_FONT_SIZE, -1.0f);

                // For this case settingfontSize should not be 0.0 because 0.0 is invalid.
                currentFontSize = (settingFontSize > 0.0f) ? settingFontSize : Setup.FONT_SCALE_HUGE;
                updateExplanationScreen(currentFontSize);
            } else {
                // Other modes use the system font scale in effect.
                currentFontSize = mContext.getResources().getConfiguration().fontScale;
            }

            // Exact float comparison with the Setup constant, so any other scale, however close,
            // leaves the box unchecked.
            if (currentFontSize == Setup.FONT_SCALE_HUGE) {
                // Initialize the FONT_SIZE_CHECKBOX as enabled if the font size was
                // HUGE
                mFontsizeCheckBox.setChecked(true);
                // Seeds previousFontSize with 1.0 so that unchecking in changeFontSize restores
                // the default scale instead of HUGE.
                PrefUtil.applyValue(mContext, "previousFontSize", 1.0f);
                PrefUtil.applyValue(this, FONT_SIZE_CHECKBOX_IS_CHECKED, true);

                if (DEBUG) {
                    Log.d(TAG, "start with HUGE fontsize. checkbox is enabled.");
                }

            } else {

                mFontsizeCheckBox.setChecked(false);
                PrefUtil.applyValue(this, FONT_SIZE_CHECKBOX_IS_CHECKED, false);
                if (DEBUG) {
                    Log.d(TAG, "start with not HUGE fontsize. checkbox is disabled.");
                }
            }
        }

        // Device and package checks that only choose texts and titles in showPage and
        // setExplanationText.
        mIsDocomo = SimpleHomeUtil.isExistPackage("com.sonyericsson.docomo.settings", this);
        mIsPhone = SimpleHomeUtil.hasFeatureTelephony(this) && !SimpleHomeUtil.isTablet(this);
        mDCMMediaPlayer = SimpleHomeUtil.isExistPackage("com.nttdocomo.android.mediaplayer", this);

        // Fills the preview grid for the current number of home items.
        setGrid(SimpleHomeUtil.getHomeItemsNum(this));
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            // The dial grid and widget exist only in the new layout variant.
            setDialGridItemSize();
            initWidget();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (DEBUG) {
            Log.d(TAG, "onConfigurationChanged");
        }
        // Read before setContentView, because the new layout brings a fresh checkbox in its
        // default state.
        boolean tmp = mFontsizeCheckBox.isChecked();
        super.onConfigurationChanged(newConfig);
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            setContentView(R.layout.home_setup_activity_spe);
        } else {
            setContentView(R.layout.home_setup_activity);
        }
        // Fills the new layout with the home items before getLayout rebinds the fields; until then
        // the fields still point at the old, detached views.
        setLayout(mHomeItems);
        getLayout();
        setGrid(SimpleHomeUtil.getHomeItemsNum(this));
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            setDialLayout(mDialsItems);
            setDialGridItemSize();
            initWidget();
        }
        // Puts the saved state on the new checkbox and mirrors it to preferences.
        if(tmp) {
            mFontsizeCheckBox.setChecked(true);
            PrefUtil.applyValue(this, FONT_SIZE_CHECKBOX_IS_CHECKED, true);
        } else {
            mFontsizeCheckBox.setChecked(false);
            PrefUtil.applyValue(this, FONT_SIZE_CHECKBOX_IS_CHECKED, false);
        }
        // Draws the current page and disables the new preview views.
        createLayout();
    }

    @Override
    public void onResume() {

        if (DEBUG) {
            Log.d(TAG, "onResume");
        }
        super.onResume();
        createLayout();
    }

    @Override
    public void onNewIntent(Intent intent) {

        if (DEBUG) {
            Log.d(TAG, "onNewIntent");
        }

        String fromwhere = intent.getComponent().getClassName();
        // Only the exact class name selects the full flow here, so a launch through any alias sets
        // false and createLayout shows the short flow.
        if (SetupActivity.class.getName().equals(fromwhere)) {
            mIsSetupActivity = true;
            // The full flow restarts at page 1; the short flow's page is set by createLayout.
            mCurrentPage = 1 ;
        } else {
            mIsSetupActivity  = false;
        }
        PrefUtil.applyValue(mContext,"isSetupActivity", mIsSetupActivity);
        // The keyboard choice is cleared on each new intent.
        mSimpleKbCheckBox.setChecked(false);
        InputMethodManager imMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodSubtype subType = imMgr.getCurrentInputMethodSubtype();
        // The input method may have changed since onCreate, so the subtype is read again.
        mIsPobox = subType != null && subType.containsExtraValueKey("simple_keyboard_capable");
        if(DEBUG) Log.d(TAG, "mIsPobox =" + mIsPobox);
        // With the flag set, a new intent that arrives while on page 3 moves back to page 2.
        if (mIsPobox && mCurrentPage == 3)
            mCurrentPage = 2;
        float currentFontSize;
        // Same effective-size rule as onCreate, but the texts are resized only when a stored
        // setting exists.
        if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) { // SET_ALL
            settingFontSize = PrefUtil.getValue(mContext, SETTING_FONT_SIZE, -1.0f);

            // For this case settingfontSize should not be 0.0 because 0.0 is invalid.
            currentFontSize = (settingFontSize > 0.0f) ? settingFontSize : Setup.FONT_SCALE_HUGE;
            if (settingFontSize > 0.0f) {
                updateExplanationScreen(settingFontSize);
            }
        } else {
            currentFontSize = mContext.getResources().getConfiguration().fontScale;
        }

        // Checked only on an exact HUGE match; in SET_LARGEST mode the texts then preview HUGE,
        // and otherwise the scale in effect.
        if (currentFontSize == Setup.FONT_SCALE_HUGE) {
            // Initialize the FONT_SIZE_CHECKBOX as enabled if the font size was
            // HUGE
            mFontsizeCheckBox.setChecked(true);
            PrefUtil.applyValue(this, FONT_SIZE_CHECKBOX_IS_CHECKED, true);
            PrefUtil.applyValue(mContext, "previousFontSize", 1.0f);
            if (SimpleHomeApplication.NEED_SET_FONT_LARGEST) // SET_LARGEST
                updateExplanationScreen(Setup.FONT_SCALE_HUGE);
            if (DEBUG) {
                Log.d(TAG, "start with HUGE fontsize. checkbox is enabled.");
            }

        } else {

            mFontsizeCheckBox.setChecked(false);
            PrefUtil.applyValue(this, FONT_SIZE_CHECKBOX_IS_CHECKED, false);
            if (SimpleHomeApplication.NEED_SET_FONT_LARGEST) { // SET_LARGEST
                if (currentFontSize == Setup.FONT_SCALE_HUGE)
                    updateExplanationScreen(1.0f);
                else
                    updateExplanationScreen(currentFontSize);
            }
            if (DEBUG) {
                Log.d(TAG, "start with not HUGE fontsize. checkbox is disabled.");
            }
        }
    }

    /**
     * Looks up every wizard view and registers this activity as click listener for both buttons,
     * both image buttons and both checkboxes; it must run again after each setContentView.
     */
    private void getLayout() {
        mContext = getApplicationContext();

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(this);
        mTitleView = (TextView) findViewById(R.id.setup_title);
        mTextView1 = (TextView) findViewById(R.id.setup_explanation);
        mTextView2 = (TextView) findViewById(R.id.setup_explanation2);
        mPreviousButton = (ImageButton) findViewById(R.id.previous_button);
        mPreviousButton.setOnClickListener(this);
        mNextButton = (ImageButton) findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        mSetButton = (Button) findViewById(R.id.set_button);
        mSetButton.setOnClickListener(this);
        mStepTextView = (TextView) findViewById(R.id.step_text);
        mFontsizeCheckBox = (CheckBox) findViewById(R.id.font_size_checkbox);
        mFontsizeCheckBox.setOnClickListener(this);
        mSimpleKbCheckBox = (CheckBox) findViewById(R.id.simple_kb_checkbox);
        mSimpleKbCheckBox.setOnClickListener(this);

        mPreviousLayout = (LinearLayout) findViewById(R.id.previous_layout);
        mStepTextLayout = (LinearLayout) findViewById(R.id.step_text_layout);
        mSamplePictHomeLayout = (FrameLayout) findViewById(R.id.sample_home_pict);
        mSimpleKbPictLayout = (LinearLayout) findViewById(R.id.simple_kb_pict);
    }

    /**
     * With the short flow the page is forced to 2 on every call, so resuming on page 3 goes back
     * to page 2; the full flow keeps mCurrentPage.
     */
    private void createLayout() {

        if (DEBUG) {
            Log.d(TAG, "createLayout." + " isSetupActivity(" + mIsSetupActivity + ")");
        }

        if (!mIsSetupActivity) {
            mCurrentPage = 2;
            showFrom2ndPage(mCurrentPage);
        }
        else {
            showPage(mCurrentPage);
        }

        // In SET_LARGEST mode only, and only before the first font choice, the texts preview HUGE
        // and the box starts checked.
        Boolean hasSetFont = PrefUtil.getValue(this, IS_SET_FONT, false);

        if (!SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST && SimpleHomeApplication.NEED_SET_FONT_LARGEST && !hasSetFont) { // SET_LARGEST
            updateExplanationScreen(Setup.FONT_SCALE_HUGE);
            mFontsizeCheckBox.setChecked(true);
            PrefUtil.applyValue(this, FONT_SIZE_CHECKBOX_IS_CHECKED, true);
        }
        // Runs last so the preview is scaled and disabled after the page views are set.
        changeSetUpModeLayoutSetting();
    }

    /**
     * Resizes the wizard's own texts to preview a font scale without changing the system setting.
     * Example with system fontScale 1.0 and scaledDensity 3.0, previewing 1.3: factor = (1.3 /
     * 1.0) / 3.0 = 0.433; a 48 px dimension becomes 20.8 sp, which draws at 20.8 × 3.0 = 62.4 px,
     * that is 1.3 times the dimension.
     */
    private void updateExplanationScreen(float currentSize) {
        // apply last setting font-size and adjust layout
        float currentFontSize = mContext.getResources().getConfiguration().fontScale;
        float fontScale = mContext.getResources().getDisplayMetrics().scaledDensity;
        if (DEBUG) Log.d(TAG, "updateExplanationScreen. currentFontSize: " + currentFontSize + " fontScale=" + fontScale);

        float testSizeScale = (currentSize / currentFontSize) / fontScale;
        updateSetupAtyFont(testSizeScale);
    }

    /**
     * Multiplies each text dimension, read in pixels, by the factor and passes the result to
     * setTextSize, which takes sp; both buttons share one dimension, and the explanation, step and
     * checkbox texts share another.
     */
    private void updateSetupAtyFont(float testSizeScale) {
        if (DEBUG) Log.d(TAG, "updateSetupAtyFont.  testSizeScale: " + testSizeScale);
        float mSetupTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.setup_button_textSize);
        mCancelButton.setTextSize(testSizeScale*mSetupTextSize);
        float mSetupTitleSize = mContext.getResources().getDimensionPixelSize(R.dimen.standard_text_title_size);
        mTitleView.setTextSize(testSizeScale*mSetupTitleSize);
        float mSetupSetButton = mContext.getResources().getDimensionPixelSize(R.dimen.setup_button_textSize);
        mSetButton.setTextSize(testSizeScale*mSetupSetButton);
        float mSetupExplanationSize = mContext.getResources().getDimensionPixelSize(R.dimen.standard_text_explanation_size);
        mTextView1.setTextSize(testSizeScale*mSetupExplanationSize);
        mTextView2.setTextSize(testSizeScale*mSetupExplanationSize);
        mStepTextView.setTextSize(testSizeScale*mSetupExplanationSize);
        mSimpleKbCheckBox.setTextSize(testSizeScale*mSetupExplanationSize);
        mFontsizeCheckBox.setTextSize(testSizeScale*mSetupExplanationSize);
    }

    /**
     * Draws one full-flow page: picture, title, navigation buttons and the checkbox for that page,
     * then the step text and explanations. The total is 2 steps, or 3 when the keyboard page
     * exists; page 2 with mIsPobox shows step 2 of 3.
     */
    private void showPage(int page) {

        int step_total = 2;
        if (page == 1) {
            mSamplePictHomeLayout.setVisibility(View.VISIBLE);
            mSimpleKbPictLayout.setVisibility(View.GONE);
            mTitleView.setText(R.string.setup_title);
            mTitleView.setVisibility(View.VISIBLE);
            mPreviousButton.setVisibility(View.GONE);
            // cancel button is not used when launching from launch-pad.
            if (mIsSetupActivity) {
                // Only the full flow reaches showPage, so this branch shows the cancel button.
                mCancelButton.setVisibility(View.VISIBLE);
            } else {
                mCancelButton.setVisibility(View.INVISIBLE);
            }
            mNextButton.setVisibility(View.VISIBLE);
            mSetButton.setVisibility(View.GONE);
            mSimpleKbCheckBox.setVisibility(View.GONE);
            mFontsizeCheckBox.setVisibility(View.GONE);
        } else if (page == 2) {
            mSamplePictHomeLayout.setVisibility(View.VISIBLE);
            mSimpleKbPictLayout.setVisibility(View.GONE);
            // The title is hidden when both packages exist, leaving room for the preferred-app
            // text that setExplanationText puts on page 2.
            if (mIsDocomo && SimpleHomeUtil.isExistPackage("com.velnenor.android.contacts", mContext)) {
                mTitleView.setVisibility(View.GONE);
            } else {
                mTitleView.setText(R.string.font_size_title);
                mTitleView.setVisibility(View.VISIBLE);
            }
            mCancelButton.setVisibility(View.GONE);
            mPreviousButton.setVisibility(View.VISIBLE);
            // Next appears only when page 3 exists; otherwise page 2 is the last page and shows
            // the set button.
            if (mIsPobox) {
                mNextButton.setVisibility(View.VISIBLE);
                mSetButton.setVisibility(View.GONE);
            } else {
                mNextButton.setVisibility(View.GONE);
                mSetButton.setVisibility(View.VISIBLE);
            }
            mSimpleKbCheckBox.setVisibility(View.GONE);
            mFontsizeCheckBox.setVisibility(View.VISIBLE);
            mFontsizeCheckBox.setText(R.string.setup_explanation_optimal_large_check_txt);
            // Scrolls to the bottom once if a font change asked for it before the page was
            // redrawn.
            scrollToBottomSelect();
        } else if (page == 3) {
            mSamplePictHomeLayout.setVisibility(View.GONE);
            mSimpleKbPictLayout.setVisibility(View.VISIBLE);
            mTitleView.setText(R.string.setup_explanation_kantan_kb_title_txt);
            mTitleView.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.GONE);
            mPreviousButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.GONE);
            mSetButton.setVisibility(View.VISIBLE);
            mFontsizeCheckBox.setVisibility(View.GONE);
            mSimpleKbCheckBox.setVisibility(View.VISIBLE);
            mSimpleKbCheckBox.setText(R.string.setup_explanation_kantan_kb_check_txt);
        }

        // Counts the keyboard page in the total.
        if (mIsPobox) {
            step_total = 3;
        }
        mPreviousLayout.setVisibility(View.VISIBLE);
        mStepTextLayout.setVisibility(View.VISIBLE);
        mStepTextView.setVisibility(View.VISIBLE);
        mStepTextView.setText(getString(R.string.start_up_current_step_txt, page, step_total));
        setExplanationText(page);
    }

    /**
     * Draws the short flow, where page 2 is step 1, with step numbers one lower than the page. The
     * two layouts are looked up again by id and are the same views as mPreviousLayout and
     * mStepTextLayout.
     */
    private void showFrom2ndPage(int page) {

        int step_total = 1;
        LinearLayout step_text_layout = (LinearLayout) findViewById(R.id.step_text_layout);
        LinearLayout previous_layout = (LinearLayout) findViewById(R.id.previous_layout);
        if (page == 2) {
            mSamplePictHomeLayout.setVisibility(View.VISIBLE);
            mSimpleKbPictLayout.setVisibility(View.GONE);
            mTitleView.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
            mPreviousButton.setVisibility(View.GONE);
            // With the keyboard page present, page 2 shows the step row and a next button;
            // otherwise it is the only page, so the step row is hidden and the set button shows.
            if (mIsPobox) {
                previous_layout.setVisibility(View.VISIBLE);
                step_text_layout.setVisibility(View.VISIBLE);
                mStepTextLayout.setVisibility(View.VISIBLE);
                mStepTextView.setVisibility(View.VISIBLE);
                mSetButton.setVisibility(View.GONE);
                mNextButton.setVisibility(View.VISIBLE);
            } else {
                previous_layout.setVisibility(View.GONE);
                step_text_layout.setVisibility(View.GONE);
                mStepTextLayout.setVisibility(View.GONE);
                mStepTextView.setVisibility(View.GONE);
                mSetButton.setVisibility(View.VISIBLE);
                mNextButton.setVisibility(View.GONE);
            }
            mSimpleKbCheckBox.setVisibility(View.GONE);
            mFontsizeCheckBox.setText(R.string.setup_explanation_optimal_large_check_txt);
            mFontsizeCheckBox.setVisibility(View.VISIBLE);
            mTextView1.setVisibility(View.VISIBLE);
            mTextView2.setVisibility(View.VISIBLE);
            mTextView1.setText(R.string.setup_explanation_set_simplehome_txt);
            mTextView2.setText(R.string.setup_explanation_optimal_large_txt);
            // Scrolls to the bottom once if a font change asked for it.
            scrollToBottomSelect();
        } else if (page == 3) {
            mSamplePictHomeLayout.setVisibility(View.GONE);
            mSimpleKbPictLayout.setVisibility(View.VISIBLE);
            mTitleView.setText(R.string.setup_explanation_kantan_kb_title_txt);
            mTitleView.setVisibility(View.VISIBLE);
            previous_layout.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.GONE);
            mPreviousButton.setVisibility(View.VISIBLE);
            step_text_layout.setVisibility(View.VISIBLE);
            mStepTextLayout.setVisibility(View.VISIBLE);
            mStepTextView.setVisibility(View.VISIBLE);
            mSetButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.GONE);
            mFontsizeCheckBox.setVisibility(View.GONE);
            mSimpleKbCheckBox.setText(R.string.setup_explanation_kantan_kb_check_txt);
            mSimpleKbCheckBox.setVisibility(View.VISIBLE);
            mTextView1.setVisibility(View.GONE);
            mTextView2.setVisibility(View.VISIBLE);
            mTextView2.setText(R.string.setup_explanation_kantan_kb_desc_txt);
        }

        if (mIsPobox) {
            step_total = 2;
        }
        // Set even when the step row is hidden; page 3 with mIsPobox reads step 2 of 2.
        mStepTextView.setText(getString(R.string.start_up_current_step_txt, page-1, step_total));
    }

    /**
     * Picks up to two string ids for the page; 0 means no text, and that view is hidden.
     */
    private void setExplanationText(int page) {

        int text1 = 0;
        int text2 = 0;

        if (page == 1) {
            // Page 1 text depends on the flow; speed-dial text is added only on phones.
            if (mIsSetupActivity) {
                text1 = R.string.setup_explanation_shortcut_simplehome_txt;
            } else {
                text1 = R.string.setup_explanation_settings_simplehome_txt;
            }
            if (mIsPhone) {
                text2 = R.string.setup_explanation_speed_dial_txt;
            }
        } else if (page == 2) {
            // The preferred-app text appears only when both packages are present, and its wording
            // depends on the media player check.
            if (mIsDocomo && SimpleHomeUtil.isExistPackage("com.velnenor.android.contacts", mContext)) {
                if (mDCMMediaPlayer) {
                    text1 = R.string.setup_explanation_preferred_txt;
                } else {
                    text1 = R.string.setup_explanation_preferred_no_media_player_txt;
                }
            }
            // Page 2 always explains the large font option.
            text2 = R.string.setup_explanation_optimal_large_txt;
        } else if (page == 3) {
            text1 = R.string.setup_explanation_kantan_kb_desc_txt;
        }

        if (text1 != 0) {
            mTextView1.setVisibility(View.VISIBLE);
            mTextView1.setText(text1);
        } else {
            mTextView1.setVisibility(View.GONE);
        }
        if (text2 != 0) {
            mTextView2.setVisibility(View.VISIBLE);
            mTextView2.setText(text2);
        } else {
            mTextView2.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the wizard its own theme instead of the wallpaper theme.
     */
    protected void setWallpaperTheme() {
        setTheme(R.style.SetupTheme);
    }

    // Disable all home items in SetUp mode.
    private void changeSetUpModeLayoutSetting() {
        // Scales the preview first; the loop below then uses mLayoutIds by position, so it needs
        // at least as many ids as there are home items.
        adjustLayout();
        int index = 0;
        for (SimpleHomeItem homeItem : mHomeItems) {
            FrameLayout frameLayout = (FrameLayout) findViewById(mLayoutIds[index]);
            frameLayout.setEnabled(false);
            index++;
        }

        // In the new layout the dial items and the widget are disabled too.
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            index = 0;
            for (SimpleHomeItem dialItem : mDialsItems) {
                FrameLayout frameLayout = (FrameLayout) findViewById(mDialLayoutIds[index]);
                frameLayout.setEnabled(false);
                index++;
            }
            disableWidget();
        }
    }

    @Override
    protected void adjustLayout() {
        float expansionRate = SimpleHomeUtil.getExpansionRateForLayout(this);
        Configuration config = getResources().getConfiguration();
        DisplayMetrics dm = SimpleHomeUtil.getDisplayMetrics(this);
        int screenHeight = dm.heightPixels;
        boolean isTablet = SimpleHomeUtil.isTablet(this);
        float scale = 0.5f; // adjust scale to 0.5 for setup screen on tablet
        float imgViewMoveY;
        if (isTablet) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imgViewMoveY = mDensity * -195.0f * expansionRate;
            } else {
                imgViewMoveY = mDensity * -315.0f * expansionRate;
            }
        } else {
            scale = 0.47f; // adjust scale to 0.47 for setup screen on phone
            imgViewMoveY = -(screenHeight * 0.53f / 2.0f);
        }
        FrameLayout frameLayout;
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            frameLayout = (FrameLayout) findViewById(R.id.home_screen_items_spe);
        } else {
            frameLayout = (FrameLayout) findViewById(R.id.home_screen_items);
        }
        // Resets the layout parameters before the scale and translation are set.
        SimpleHomeUtil.resetHomeLayoutParams(frameLayout, this);
        // home_screen_items
        frameLayout.setScaleX(scale);
        frameLayout.setScaleY(scale);
        frameLayout.setTranslationY(imgViewMoveY);

        // custom sample home layout
        ViewGroup.LayoutParams params = mSamplePictHomeLayout.getLayoutParams();
        params.height = (int) (screenHeight * scale);
        mSamplePictHomeLayout.setLayoutParams(params);

        ImageView imgView;
        // The new layout gets a setup background and a 1 dp border with 2 dp at the bottom.
        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            imgView = (ImageView) findViewById(R.id.image_spe);
            imgView.setBackground(getResources().getDrawable(R.drawable.setup_home_bg));
            LinearLayout root = (LinearLayout) findViewById(R.id.home_root_spe);
            int padding = SimpleHomeUtil.dpToPx(this, 1);
            root.setPadding(padding, padding, padding, padding * 2);
        } else {
            imgView = (ImageView) findViewById(R.id.image);
        }
        imgView.setVisibility(View.VISIBLE);

        if (SimpleHomeApplication.SUPPORT_NEW_LAYOUT_DEVICES) {
            mAmpmTextClock = (TextClock) findViewById(R.id.ampm_spe);
        } else {
            mAmpmTextClock = (TextClock) findViewById(R.id.ampm);
        }
        // The AM/PM clock shows only in 12-hour mode.
        if (mAmpmTextClock.is24HourModeEnabled()) {
            mAmpmTextClock.setVisibility(View.GONE);
        } else {
            mAmpmTextClock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty override, so the preview shows no badges.
     */
    protected void createBadgeAppInfo(ArrayList<SimpleHomeItem> mHomeItems) {
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.cancel_button:
                finish();
                break;

          // Pre-increment, so the page shown is the new value; the next and previous buttons are
          // visible only where the result stays inside the page range.
          case R.id.next_button:
            if (mIsSetupActivity)
              showPage(++mCurrentPage);
             else
              showFrom2ndPage(++mCurrentPage);

            break;
          case R.id.previous_button:
            if (mIsSetupActivity)
              showPage(--mCurrentPage);
            else {
              showFrom2ndPage(--mCurrentPage);
            }
            break;
          // Marks setup as started, starts home with the multi-window state, sends the
          // simple-keyboard broadcast if chosen, applies the font choice, finishes, and in SET_ALL
          // mode changes the display density last.
          case R.id.set_button:
            Setup setup = new Setup(mContext);
            SimpleHomeUtil.setAlreadyStarted(mContext, true);
            setup.startHomeWhetherIsSplitMode(isInMultiWindowMode());
            if(mSimpleKbCheckBox.isChecked())
            {
              Intent kbIntent = new Intent();
              kbIntent.setAction("com.velnenor.pobox.ACTION_SIMPLE_KEYBOARD");
              getBaseContext().sendBroadcast(kbIntent);
            }
            if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) { // SET_ALL
                saveRegionalFontAndDisplaySize(setup);
            } else if (SimpleHomeApplication.NEED_SET_FONT_LARGEST) { // SET_LARGEST
                // When it is in normal mode, Check the current Font Size. there
                // are two case to need change the Font.
                float currentFontSize = mContext.getResources().getConfiguration().fontScale;
                boolean hasSetFont = PrefUtil.getValue(mContext, IS_SET_FONT, false);
                if(!hasSetFont)
                {
                    PrefUtil.applyValue(mContext, IS_SET_FONT, true);
                }
                if (mFontsizeCheckBox.isChecked()) {

                    if (currentFontSize != Setup.FONT_SCALE_HUGE) {
                        setup.setFontScaleHuge();
                    }
                } else {
                    if (currentFontSize == Setup.FONT_SCALE_HUGE) {
                        setup.setFontScaleWithParam(1.0f);
                    }
                }
            }
            finish();

            // Runs after finish, so the density change comes after the activity has begun closing.
            if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) { // SET_ALL
                changeDisplaySize();
            }
            break;
          // The checkbox has already toggled when the click arrives, so isChecked gives the new
          // state.
          case R.id.font_size_checkbox:
            PrefUtil.applyValue(this, FONT_SIZE_CHECKBOX_IS_CHECKED,
                mFontsizeCheckBox.isChecked());
            changeFontSize();
            break;

          // Only checks permission; the box's state is read later by the set button.
          case R.id.simple_kb_checkbox:
            changeSimpleKeyboard();
            break;
          default:
            break;
        }
    }

    /**
     * Saves the font scale and density in effect as originals, then applies the choice. Checked
     * gives HUGE. Unchecked applies the stored setting, except that a stored HUGE is swapped for
     * the current scale, so unchecking never yields HUGE. A setting not above 0 leaves the font
     * unchanged.
     */
    private void saveRegionalFontAndDisplaySize(Setup setup) {
        float currentFontSize = getResources().getConfiguration().fontScale;
        PrefUtil.applyValue(this, ORIGINAL_FONT_SIZE, currentFontSize);
        PrefUtil.applyValue(this, ORIGINAL_DISPLAY_SIZE, getResources().getConfiguration().densityDpi);

        if (mFontsizeCheckBox.isChecked()) {
            setup.setFontScaleHuge();
        } else {
            // settingFontSize : using original font size or setting font size (not include HUGE)
            settingFontSize = PrefUtil.getValue(mContext, SETTING_FONT_SIZE, -1.0f);

            // For this case settingfontSize should not be 0.0 because 0.0 is invalid.
            if (settingFontSize > 0.0f) {
                if (settingFontSize == Setup.FONT_SCALE_HUGE) {
                    settingFontSize = currentFontSize;
                }
                setup.setFontScaleWithParam(settingFontSize);
            }
        }
        PrefUtil.applyValue(mContext, IS_RESTORED_ORIGINAL_FONT_AND_DISPLAY_SIZE, true);
        PrefUtil.applyValue(mContext, IS_RECOVER_ORIGINAL_FONT_AND_DISPLAY_SIZE, false);
    }

    /**
     * Forces the default display's density to the stored setting, or to the largest density
     * DisplayDensityUtils reports when no setting above 0 is stored.
     */
    private void changeDisplaySize() {
        settingDisplaySize = PrefUtil.getValue(mContext, SETTING_DISPLAY_SIZE, -1);
        if (settingDisplaySize > 0) {
            DisplayDensityUtils.setForcedDisplayDensity(((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).
                                                                  getDefaultDisplay().getDisplayId(), settingDisplaySize);
        } else { // used settingDisplaySize = 0 as invalid
            DisplayDensityUtils.setForcedDisplayDensity(((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).
                                                                  getDefaultDisplay().getDisplayId(), new DisplayDensityUtils(mContext).getLargestDensity());
        }
    }

    /**
     * Blocks clicks for 500 ms to soak up rapid toggles. With write-settings permission the work
     * is posted to a Handler on the current thread; without it the write-settings screen opens,
     * the box is unchecked and a toast explains why.
     */
    private void changeFontSize() {
        mFontsizeCheckBox.setClickable(false);
        mFontsizeCheckBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFontsizeCheckBox.setClickable(true);
            }
        }, 500);
        if (PermissionUtil.checkSystemWriteSettingPermission(getApplicationContext())) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Setup setup = new Setup(mContext);
                    float currentFontSize;

                    // For SET_ALL
                    if (SimpleHomeApplication.NEED_SET_FONT_AND_DISPLAY_LARGEST) {
                        currentFontSize = mContext.getResources().getConfiguration().fontScale;

                        if (mFontsizeCheckBox.isChecked()) {
                            PrefUtil.applyValue(mContext, "isScrollNeeded", true);
                            updateExplanationScreen(Setup.FONT_SCALE_HUGE);
                        } else { // mFontsizeCheckBox.isChecked() is false, recover the before setting
                            if (currentFontSize == Setup.FONT_SCALE_HUGE)
                                updateExplanationScreen(1.0f);
                            else
                                updateExplanationScreen(currentFontSize);
                        }
                    } else {
                        // In the full flow SET_LARGEST only previews; in the short flow it applies
                        // the scale at once and sets isFontSizeChanged so that if the activity is
                        // created again it returns to page 2.
                        if (SimpleHomeApplication.NEED_SET_FONT_LARGEST) { // SET_LARGEST
                            if (mIsSetupActivity) {
                                currentFontSize = mContext.getResources().getConfiguration().fontScale;
                                if (mFontsizeCheckBox.isChecked()) {
                                    PrefUtil.applyValue(mContext, "isScrollNeeded", true);
                                    updateExplanationScreen(Setup.FONT_SCALE_HUGE);
                                } else { // mFontsizeCheckBox.isChecked() is false, recover the before setting
                                    if (currentFontSize == Setup.FONT_SCALE_HUGE)
                                        updateExplanationScreen(1.0f);
                                    else
                                        updateExplanationScreen(currentFontSize);
                                }
                            } else {
                                 currentFontSize = mContext.getResources().getConfiguration().fontScale;
                                // Save the initial Font when the first time set
                                boolean hasSetFont = PrefUtil.getValue(mContext, IS_SET_FONT, false);
                                if (!hasSetFont) {
                                    PrefUtil.applyValue(mContext, IS_SET_FONT, true);
                                    updateExplanationScreen(currentFontSize);
                                }
                                PrefUtil.applyValue(mContext, "isFontSizeChanged", true);
                                if (mFontsizeCheckBox.isChecked()) {
                                    PrefUtil.applyValue(mContext, "isScrollNeeded", true);
                                    if (currentFontSize != Setup.FONT_SCALE_HUGE) {
                                        // Saves the scale in effect before switching to HUGE so
                                        // unchecking restores it: with 1.15 saved, unchecking
                                        // calls setFontScaleWithParam(1.15); with nothing saved
                                        // the default is 1.0.
                                        PrefUtil.applyValue(mContext, "previousFontSize", currentFontSize);
                                        setup.setFontScaleHuge();
                                    }
                                } else {
                                    float pre_font_size = PrefUtil.getValue(mContext, "previousFontSize", 1.0f);
                                    setup.setFontScaleWithParam(pre_font_size);
                                }
                            }
                        } else {

                            // Neither mode: the choice is applied at once, using the same
                            // previousFontSize handling as the short flow.
                            PrefUtil.applyValue(mContext, "isFontSizeChanged", true);
                            if (mFontsizeCheckBox.isChecked()) {
                                // Is needed for the setup screen to scroll to bottom.
                                PrefUtil.applyValue(mContext, "isScrollNeeded", true);

                                currentFontSize = mContext.getResources().getConfiguration().fontScale;
                                if (currentFontSize != Setup.FONT_SCALE_HUGE) {
                                    PrefUtil.applyValue(mContext, "previousFontSize", currentFontSize);
                                    setup.setFontScaleHuge();
                                }
                            } else {
                                float pre_font_size = PrefUtil.getValue(mContext, "previousFontSize", 1.0f);
                                setup.setFontScaleWithParam(pre_font_size);
                            }
                        }
                    }
                }
            });
        } else {
            Intent settingIntent = PermissionUtil.createSettingAppViewIntent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS, getPackageName());
            startActivity(settingIntent);
            mFontsizeCheckBox.setChecked(false);
            Toast.makeText(getApplicationContext(), R.string.simple_home_somc_missing_required_permission_txt,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only guards the write-settings permission: without it the settings screen opens and the
     * choice is undone with a toast.
     */
    private void changeSimpleKeyboard() {

        if (!PermissionUtil.checkSystemWriteSettingPermission(getApplicationContext())) {
            Intent settingIntent = PermissionUtil.createSettingAppViewIntent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS, getPackageName());
            startActivity(settingIntent);
            mSimpleKbCheckBox.setChecked(false);
            Toast.makeText(getApplicationContext(), R.string.simple_home_somc_missing_required_permission_txt,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Consumes the one-shot isScrollNeeded flag and posts the scroll so it runs after the new
     * layout has been measured.
     */
    private void scrollToBottomSelect() {
        if (PrefUtil.getValue(mContext, "isScrollNeeded", false)) {
            PrefUtil.applyValue(mContext, "isScrollNeeded", false);
            final ScrollView scrollview = (ScrollView) findViewById(R.id.setup_scrollview);
            scrollview.post(new Runnable() {
                @Override
                public void run() {
                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                finish();
            }
        }
        return super.dispatchKeyEvent(event);
    }

}
