/*
 * Runs the OBD firmware update from the given stream on its own thread, so the caller is not
 * blocked while the update lasts.
 */
package com.tordefen.obdlibrary;

import com.tordefen.obdlibrary.log.AppLogger;

import java.io.InputStream;

class OtapThread extends Thread {
    private final ObdApplication app;
    final CobraMainService service;
    private final InputStream stream;
    private final String version;

    OtapThread(CobraMainService service, ObdApplication app, String version, InputStream stream) {
this.service= service;
        this.app=app;
        this.version=version;
        this.stream=stream;
    }

    @Override
    public void run() {
        // A return of 0 counts as success; the outcome is only logged and is not handed back to
        // whoever created the thread.
        boolean result=app.getComponent().updateObdFirmware(version,stream,true,600000L)==0;
        AppLogger.debug("CobraMainService","OTAP FINISHED WITH RESULT:"+result);
    }
}
