package com.tordefen.obdlibrary;

import com.tordefen.obdlibrary.log.AppLogger;

import java.io.InputStream;

/**
 * Runs the blocking ER firmware update away from the caller's thread. timeout must not be null
 * because it is unboxed. The result is only logged.
 */
class ErOtapThread extends Thread {
    final CobraMainService service;
    private final InputStream stream;
    private final ObdApplication app;
    private final Long timeout;
    private final String path;

    ErOtapThread(CobraMainService service, ObdApplication app, String path, InputStream stream, Long timeout) {
        this.service = service;
        this.app = app;
        this.path=path;
        this.stream = stream;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        boolean result= app.getComponent().updateErFirmware(path,stream,timeout.longValue(),true,600000L)==0;
        AppLogger.debug("CobraMainService","ER OTAP FINISHED WITH RESULT:"+result);
    }
}
