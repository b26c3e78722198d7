package com.tordefen.library.resources;

import com.tordefen.obd.R;

/**
 * String ids of the dongle library, taken from the app's resources.
 */
public final class Strings {
    public static final int obd_fw_started = R.string.obd_fw_started;
    public static final int er_fw_started = R.string.er_fw_started;
}
