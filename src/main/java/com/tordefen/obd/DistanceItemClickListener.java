/*
 * Turns the tapped row into a distance unit, hands it directly to the target fragment's
 * onActivityResult with RESULT_OK, then closes the dialog.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class DistanceItemClickListener implements DialogInterface.OnClickListener {
    final DistanceDialogFragment dialog;

    DistanceItemClickListener(DistanceDialogFragment distancedialogfragment) {
        dialog = distancedialogfragment;
    }

    public void onClick(DialogInterface dialoginterface, int which) {
        Intent intent = new Intent();
        // Row 0 gives km/h and any other row gives mph, always under the "units" key.
        intent.putExtra("units", which == 0 ? "km/h" : "mph");
        dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_OK, intent);
        dialog.dismissAllowingStateLoss();
    }
}
