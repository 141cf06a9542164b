/*
 * Builds a permission dialog from the fragment arguments: either a rationale dialog explaining why
 * permissions are needed, or an informative dialog whose positive button, by default, opens the
 * app's App Info screen through PermissionUtil. Callers put the dialog type, texts and button
 * string resource ids into the arguments before showing it; with no arguments onCreateDialog
 * returns null. Listeners given through the setters replace the defaults, and the fragment is
 * retained across configuration changes, so listeners held in fields survive recreation.
 */
package com.velnenor.simplehome.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.simplehome.R;

/**
 * A class to display the alert dialog to explain why user required the permission
 * and show error includes the action must be preceded by the permission.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * Values for DIALOG_TYPE_KEY; any other value, including a missing key read as 0, gives a
     * dialog with no body view.
     */
    public static final int RATIONALE_DIALOG = 1;
    public static final int INFORMATIVE_DIALOG = 2;
    public static final String DIALOG_TYPE_KEY = "type";
    public static final String MESSAGE_KEY = "message";
    public static final String MESSAGE_SUB_TITLE = "massage_sub_title";
    public static final String MESSAGE_TITLE = "message_title";

    /**
     * Button labels are string resource ids; 0, which getInt also returns when the key is absent,
     * means that button is not added.
     */
    public static final String POS_BUTTON_STRING_RES_KEY = "pos_btn_str_res";
    public static final String NEG_BUTTON_STRING_RES_KEY = "neg_btn_str_res";

    private static final String DOMC_DIALOG_PRE_TEXT = "To grant permissions, go to ";
    private static final String DOMC_DIALOG_POST_TEXT = "Tap Continue to go to App Info.";

    /**
     * A null positive or negative listener gets a default in onCreateDialog (positive only for the
     * informative dialog); a non-null one is used as given.
     */
    private DialogInterface.OnClickListener mPositiveListener = null;
    private DialogInterface.OnClickListener mNegativeListener = null;
    private DialogInterface.OnDismissListener mOnDismissListener = null;

    public DialogInterface.OnClickListener getPositiveListener() {
        return mPositiveListener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener mPositiveListener) {
        this.mPositiveListener = mPositiveListener;
    }

    public DialogInterface.OnClickListener getNegativeListener() {
        return mNegativeListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener mNegativeListener) {
        this.mNegativeListener = mNegativeListener;
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return mOnDismissListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener mOnDismissListener) {
        this.mOnDismissListener = mOnDismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the listener fields, which are not stored in the arguments,
        // across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // Clears the dismiss message before the view goes away; otherwise destroying the view of a
        // retained fragment would dismiss its dialog and it would not come back after recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (!canCreateDialog()) {
            return null;
        }
        ViewGroup body = null;
        // getString returns null for an absent key and getInt returns 0, which the checks below
        // treat as "not set".
        String message = getArguments().getString(MESSAGE_KEY);
        String title = getArguments().getString(MESSAGE_TITLE);
        String subTitle = getArguments().getString(MESSAGE_SUB_TITLE);
        int positiveBtnStr = getArguments().getInt(POS_BUTTON_STRING_RES_KEY);
        int negativeBtnStr = getArguments().getInt(NEG_BUTTON_STRING_RES_KEY);
        int dialogType = getArguments().getInt(DIALOG_TYPE_KEY);

        if (dialogType == RATIONALE_DIALOG) {
            // normal message dialog
            body = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_normal_body, null);
            if (body != null) {
                TextView titleTxt = (TextView) body.findViewById(R.id.alert_dialog_header_txt);
                TextView messageTxt = (TextView) body.findViewById(R.id.alert_dialog_body_txt);
                // The texts are only set when both views are found in the inflated layout.
                if (titleTxt != null && messageTxt != null) {
                    titleTxt.setText(subTitle);
                    messageTxt.setText(message);
                }
            }
        } else if (dialogType == INFORMATIVE_DIALOG) {
            // informative dialog
            body = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog_body, null);
            if (body != null) {
                TextView titleTxt = (TextView) body.findViewById(R.id.alert_dialog_header_txt);
                TextView messageTxt = (TextView) body.findViewById(R.id.alert_dialog_body_txt);
                TextView info = (TextView) body.findViewById(R.id.alert_dialog_link_txt);
                // The extra line comes from a fixed string resource, not from the arguments.
                info.setText(getActivity().getString(R.string.simple_home_somc_dialog2_body2_txt));
                if (titleTxt != null && messageTxt != null) {
                    titleTxt.setText(subTitle);
                    messageTxt.setText(message);
                }

                // The default is installed only when no listener was set, and it then stays in the
                // field, so later onCreateDialog calls reuse it.
                if (mPositiveListener == null) {
                    mPositiveListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Display the setting app info screen.
                            Intent intent = PermissionUtil.createSettingAppInfoViewIntent(
                                    getActivity().getPackageName());
                            // Opens App Info with the intent's NEW_TASK and CLEAR_TASK flags, then
                            // closes this dialog.
                            startActivity(intent);
                            dismiss();
                        }
                    };
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null or empty title leaves the dialog without a title bar.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (body != null) {
            builder.setView(body);
        }
        if (positiveBtnStr != 0) {
            // For a rationale dialog mPositiveListener may still be null; the button then only
            // closes the dialog.
            builder.setPositiveButton(positiveBtnStr, mPositiveListener);
        }

        if (negativeBtnStr != 0) {
            // The default negative action just dismisses the dialog.
            if (mNegativeListener == null) {
                mNegativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss();
                    }
                };
            }
            builder.setNegativeButton(negativeBtnStr, mNegativeListener);
        }
        return builder.create();
    }

    /**
     * Arguments are the only source of content, so without them no dialog is built.
     */
    private boolean canCreateDialog() {
        if (getArguments() == null) {
            return false;
        }
        return true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment finishes its own dismiss handling first, then the caller's listener is
        // told.
        super.onDismiss(dialog);

        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
