/*
 * Shows a long toast saying the ER firmware update has started. It must run on a thread with a
 * Looper, such as the main thread, as Toast requires.
 */
package com.tordefen.obdlibrary;

import android.widget.Toast;


class ErFwStartedToast implements Runnable {

    private final ObdApplication app;
    final CobraMainService service;

    ErFwStartedToast(CobraMainService service, ObdApplication app) {
        this.service= service;
        this.app=app;
    }

    @Override
    public void run() {
        Toast.makeText(app, service.getString(R.string.er_fw_started), Toast.LENGTH_LONG).show();
    }
}
