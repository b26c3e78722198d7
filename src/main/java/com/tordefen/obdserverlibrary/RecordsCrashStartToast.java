/*
 * Runnable that shows a long toast with the creating_crash_log string, using the given records
 * service's context and resources.
 */
package com.tordefen.obdserverlibrary;

import android.widget.Toast;

class RecordsCrashStartToast implements Runnable {
    final ProcessRecordsService service;
    RecordsCrashStartToast(ProcessRecordsService s) { this.service = s; }
    @Override
    public void run() {
        Toast.makeText(service.getApplicationContext(), service.getString(R.string.creating_crash_log), Toast.LENGTH_LONG).show();
    }
}
