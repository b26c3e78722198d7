/*
 * Runnable that shows a long toast with the crash_log_completed string, using the given main
 * service's context and resources.
 */
package com.tordefen.obdserverlibrary;

import android.widget.Toast;

class CrashDoneToast implements Runnable {
    final CobraServerMainService service;
    CrashDoneToast(CobraServerMainService s) { this.service = s; }
    @Override
    public void run() {
        Toast.makeText(service.getApplicationContext(), service.getString(R.string.crash_log_completed), Toast.LENGTH_LONG).show();
    }
}
