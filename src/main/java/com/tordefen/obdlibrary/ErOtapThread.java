package com.tordefen.obdlibrary;

import com.tordefen.obdlibrary.log.AppLogger;

import java.io.InputStream;

/**
 * Runs the blocking ER firmware update away from the caller's thread. length must not be null
 * because it is unboxed. The result is only logged.
 */
class ErOtapThread extends Thread {
    final CobraMainService service;
    private final InputStream stream;
    private final ObdApplication app;
    private final Long length;
    private final String version;

    ErOtapThread(CobraMainService service, ObdApplication app, String version, InputStream stream, Long length) {
        this.service = service;
        this.app = app;
        this.version=version;
        this.stream = stream;
        this.length = length;
    }

    @Override
    public void run() {
        boolean result= app.getComponent().updateErFirmware(version,stream,length.longValue(),true,600000L)==0;
        AppLogger.debug("CobraMainService","ER OTAP FINISHED WITH RESULT:"+result);
    }
}
