package com.tordefen.obdlibrary.config;

import java.util.UUID;

public class ObdConstants {
    public static String PREFS_NAME = "OBD_LIB_PREFS_003";

    /**
     * This is the standard Bluetooth Serial Port Profile UUID, used for the RFCOMM sockets.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Dongle memory of the firmware update and of the phone slots. A firmware image is staged in
     * its area (erased, then written in chunks) and flashed when the command block below names it.
     */
    public static final int OTAP_OBD_AREA = 0xF9000000;
    public static final int OTAP_ER_AREA = 0xFA000000;
    /** The largest chunk written or read back in one frame. */
    public static final int OTAP_CHUNK = 248;
    /** Five phone slots of 29 bytes (DeviceInfo), the OBD Bluetooth address (6 bytes) and the connected slot (1 byte). */
    public static final int PHONE_SLOTS = 0xF8000400;
    public static final int PHONE_SLOTS_SIZE = 5 * 29 + 7;
    /**
     * Command block: [0] the command, 1 adds the connected phone to a free slot, 2 clears the
     * bonding table but for the connected phone, 3 flashes the staged OBD image, 4 the staged ER
     * image; for 3 and 4, [1..4] the image length and [5..20] its version in ASCII.
     */
    public static final int DONGLE_COMMAND = 0xF8000500;
}
