/*
 * Turns the tapped row into a date pattern, hands it directly to the target fragment's
 * onActivityResult with RESULT_OK, then closes the dialog.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class DateFormatItemClickListener implements DialogInterface.OnClickListener {
    final DateFormatDialogFragment dialog;

    DateFormatItemClickListener(DateFormatDialogFragment dateformatdialogfragment) {
        dialog = dateformatdialogfragment;
    }

    public void onClick(DialogInterface dialoginterface, int which) {
        Intent intent = new Intent();
        // Row 0 gives dd/MM/yyyy and any other row gives MM/dd/yyyy, always under the "units" key.
        intent.putExtra("units", which == 0 ? "dd/MM/yyyy" : "MM/dd/yyyy");
        dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, intent);
        dialog.dismissAllowingStateLoss();
    }
}
