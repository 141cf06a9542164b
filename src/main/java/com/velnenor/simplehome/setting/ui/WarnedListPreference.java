/*
 * List preference whose dialog opens only on an explicit call: the overridden showDialog just
 * remembers the saved state, and click() opens the dialog with that state. After opening, it sets
 * the negative button's text size from a dimension resource. The list rows use a custom
 * single-choice row layout.
 */
package com.velnenor.simplehome.setting.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.velnenor.simplehome.R;

/**
 * A subclass of {@link ListPreference} whose dialog is only shown when
 * {@link #click()} is called.
 */
public class WarnedListPreference extends ListPreference {

    /**
     * Holds the state from the last showDialog call; an ordinary click passes null, so this is
     * null until a restore hands in real state.
     */
    private Bundle mDialogState = null;

    public WarnedListPreference(Context context) {
        super(context);
    }

    public WarnedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(Builder builder) {
        // Installs an adapter with the custom row layout first; the super call then adds
        // ListPreference's own entries, checked index and listener on top.
        builder.setAdapter(new ArrayAdapter<CharSequence>(
                getContext(),
                R.layout.select_dialog_singlechoice_holo,
                getEntries()),
                this);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void showDialog(Bundle state) {
        mDialogState = state;
    }

    /**
     * Callers must call this to open the dialog; it reuses the state kept by showDialog.
     */
    public void click() {
        super.showDialog(mDialogState);
        Dialog dialog = getDialog();
        if (!(dialog instanceof AlertDialog)) {
            return;
        }

        Resources resources = getContext().getResources();
        // The dimension comes back in pixels, so dividing by density gives dp. For example, 24px
        // at density 1.5 gives 16, which is applied as DIP so the text looks the same size on any
        // screen.
        float textSize = resources.getDimension(R.dimen.dialog_button_text_size)
                / resources.getDisplayMetrics().density;
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }
}
