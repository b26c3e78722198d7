package com.tordefen.obdlibrary;

import com.tordefen.obdlibrary.log.AppLogger;

import java.io.InputStream;

/**
 * Runs the blocking firmware update away from the caller's thread. The result is only logged.
 */
class OtapThread extends Thread {
    private final ObdApplication app;
    final CobraMainService service;
    private final InputStream stream;
    private final String path;

    OtapThread(CobraMainService service, ObdApplication app, String path, InputStream stream) {
this.service= service;
        this.app=app;
        this.path=path;
        this.stream=stream;
    }

    @Override
    public void run() {
        boolean result=app.getComponent().updateObdFirmware(path,stream,true,600000L)==0;
        AppLogger.debug("CobraMainService","OTAP FINISHED WITH RESULT:"+result);
    }
}
