/*
 * Turns the tapped row into a time format, hands it directly to the target fragment's
 * onActivityResult with RESULT_OK, then closes the dialog.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class TimeFormatItemClickListener implements DialogInterface.OnClickListener {
    final TimeFormatDialogFragment dialog;

    TimeFormatItemClickListener(TimeFormatDialogFragment timeformatdialogfragment) {
        dialog = timeformatdialogfragment;
    }

    public void onClick(DialogInterface dialoginterface, int which) {
        Intent intent = new Intent();
        // Row 0 gives 12h and any other row gives 24h, always under the "units" key.
        intent.putExtra("units", which == 0 ? "12h" : "24h");
        dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, intent);
        dialog.dismissAllowingStateLoss();
    }
}
