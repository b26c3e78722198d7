package com.tordefen.shared.res;

import com.tordefen.obd.R;

/**
 * String ids shared by the libraries, taken from the app's resources.
 */
public final class Strings {
    public static final int obd_service = R.string.obd_service;
    public static final int service_started = R.string.service_started;
    public static final int obd_device_connected = R.string.obd_device_connected;
    public static final int obd_device_disconnected = R.string.obd_device_disconnected;
}
