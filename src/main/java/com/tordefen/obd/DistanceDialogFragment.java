/*
 * Builds a cancelable list dialog offering km/h and mph; DistanceItemClickListener reports the
 * tapped row to the target fragment.
 */
package com.tordefen.obd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DistanceDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(R.string.select_distance_units)
                .setItems(new String[]{"km/h", "mph"}, new DistanceItemClickListener(this))
                .create();
    }

    public DistanceDialogFragment() {
        // Kept across activity re-creation, such as rotation, instead of being rebuilt.
        setRetainInstance(true);
    }
}
