/*
 * Dismisses the fragment's current dialogFragment, logging it and printing any exception, then
 * clears the reference so a later dialog can register itself.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.log.AppLogger;

class DialogDismissRunnable implements Runnable {
    final BaseDialogFragment fragment;

    DialogDismissRunnable(BaseDialogFragment frag) {
        fragment = frag;
    }

    @Override
    public void run() {
        try {
            AppLogger.debug("OBD", "Dismiss dialog " + fragment.dialogFragment);
            fragment.dialogFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fragment.dialogFragment = null;
    }
}
