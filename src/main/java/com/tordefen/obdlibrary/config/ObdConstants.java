package com.tordefen.obdlibrary.config;

import java.util.UUID;

public class ObdConstants {
    public static String PREFS_NAME = "OBD_LIB_PREFS_003";

    /**
     * This is the standard Bluetooth Serial Port Profile UUID, used for the RFCOMM sockets.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
