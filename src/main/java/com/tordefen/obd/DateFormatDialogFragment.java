/*
 * Builds a cancelable list dialog offering two date patterns; DateFormatItemClickListener reports
 * the tapped row to the target fragment.
 */
package com.tordefen.obd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DateFormatDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(R.string.select_date_format)
                .setItems(new String[]{"dd/MM/yyyy", "MM/dd/yyyy"}, new DateFormatItemClickListener(this))
                .create();
    }

    public DateFormatDialogFragment() {
        // Kept across activity re-creation, such as rotation, instead of being rebuilt.
        setRetainInstance(true);
    }
}
