/*
 * Builds a cancelable list dialog offering 12h and 24h; TimeFormatItemClickListener reports the
 * tapped row to the target fragment.
 */
package com.tordefen.obd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class TimeFormatDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(R.string.select_time_format)
                .setItems(new String[]{"12h", "24h"}, new TimeFormatItemClickListener(this))
                .create();
    }

    public TimeFormatDialogFragment() {
        // Kept across activity re-creation, such as rotation, instead of being rebuilt.
        setRetainInstance(true);
    }
}
