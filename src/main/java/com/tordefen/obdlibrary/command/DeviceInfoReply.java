/*
 * Decodes the code 1 reply after Reply.parse has checked the start byte, the length, the checksum
 * and a zero status. Fixed offsets hold little-endian 16- and 32-bit counters, a speed byte, a
 * 20-byte text stored in vin and a 16-bit flags word. Bytes from 45 on go to DeviceStatus, and
 * then the boolean fields are derived from flags.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.log.AppLogger;

import java.io.Serializable;

public class DeviceInfoReply extends Reply implements Serializable {


    protected int readIndex;
    protected int writeIndex;
    protected int tripId;
    protected int word11;
    protected int word13;
    protected int byte15;
    protected int odometer;
    protected int speed;
    protected int word21;
    protected String vin;

    /**
     * Read from bytes 43 and 44, so no bit above 0x8000 can be set.
     */
    protected int flags;

    /**
     * All of these are derived from flags during parse and stay false before it runs. The
     * "Clear" ones are true when their bit is zero.
     */
    protected boolean ignitionOn = false;
    protected boolean engineOn = false;
    protected boolean serviceActive = false;
    protected boolean bit8Clear = false;
    protected boolean vinChanged = false;
    protected boolean bit32Set = false;
    protected boolean bit64Clear = false;
    protected boolean bit128Clear = false;
    protected boolean bit256Clear = false;
    protected boolean bit512Clear = false;
    protected boolean batteryOk = false;
    protected boolean bit2048Clear = false;

    protected DeviceStatus deviceStatus;

    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);

        // Bytes 3 and 4 are read low byte first, so 0x34 followed by 0x12 gives 0x1234.
        this.readIndex = (bytes[3] & 0xFF) + (((bytes[4] << 8) & 0xFF00));
        this.writeIndex = (bytes[5] & 0xFF) + (((bytes[6] << 8) & 0xFF00));

        // The 0xFF000000 mask keeps byte 10 as the top byte, so a value of 0x80 or more there
        // makes tripId negative.
        this.tripId = (bytes[7] & 0xFF) + (((bytes[8] << 8) & 0xFF00)) + (((bytes[9] << 16) & 0xFF0000)) + (((bytes[10] << 24) & 0xFF000000));
        this.word11 = (bytes[11] & 0xFF) + (((bytes[12] << 8) & 0xFF00));

        this.word13 = (bytes[13] & 0xFF) + (((bytes[14] << 8) & 0xFF00));
        this.byte15 = bytes[15] & 0xFF;

        // Same four-byte layout as tripId, so odometer can also come out negative.
        this.odometer = (bytes[16] & 0xFF) + (((bytes[17] << 8) & 0xFF00)) + (((bytes[18] << 16) & 0xFF0000)) + (((bytes[19] << 24) & 0xFF000000));
        this.speed = bytes[20] & 0xFF;

        this.word21 = (bytes[21] & 0xFF) + (((bytes[22] << 8) & 0xFF00));

        // Bytes 23 to 42 go through CompactNavFormat.asciiOf, and logFields prints the result as
        // text.
        byte local[] = new byte[20];
        System.arraycopy(bytes, 23, local, 0, 20);

        this.vin = CompactNavFormat.asciiOf(local);

        this.flags = (bytes[43] & 0xFF) + (((bytes[44] << 8) & 0xFF00));

        // DeviceStatus reads 22 bytes from offset 45, so indexes up to 66 must exist; a shorter
        // frame throws and Reply.fromBytes returns null.
        this.deviceStatus = new DeviceStatus(bytes, 45);

        // Example: flags 0x0403 makes ignitionOn and engineOn true, makes batteryOk false because
        // bit 0x400 is set, and leaves bit8Clear true.
        ignitionOn = (flags & 0x1) == 1;
        engineOn = (flags & 0x2) == 2;
        serviceActive = ((flags & 0x4) != 0);
        bit8Clear = ((flags & 0x8) == 0);
        vinChanged = ((flags & 0x10) != 0);
        bit32Set = ((flags & 0x20) != 0);
        bit64Clear = ((flags & 0x40) == 0);
        bit128Clear = ((flags & 0x80) == 0);
        bit256Clear = ((flags & 0x100) == 0);
        bit512Clear = ((flags & 0x200) == 0);
        batteryOk = ((flags & 0x400) == 0);
        bit2048Clear = !((flags & 0x800) != 0);
    }

    public int getReadIndex() {
        return readIndex;
    }

    public int getWriteIndex() {
        return writeIndex;
    }

    public int getTripId() {
        return tripId;
    }

    public int getWord11() {
        return word11;
    }

    public int getWord13() {
        return word13;
    }

    public int getByte15() {
        return byte15;
    }

    public int getOdometer() {
        return odometer;
    }

    public int getSpeed() {
        return speed;
    }

    public int getWord21() {
        return word21;
    }

    public String getVin() {
        return vin;
    }

    public boolean isIgnitionOn() {
        return ignitionOn;
    }

    public boolean isEngineOn() {
        return engineOn;
    }

    public boolean isServiceActive() {
        return serviceActive;
    }

    public boolean isVinChanged() {
        return vinChanged;
    }

    public boolean isBatteryOk() {
        return batteryOk;
    }

    public int getFlags() {
        return flags;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    /** Writes the parsed fields to the debug log. */
    public void logFields() {
        AppLogger.debug("DeviceInfoReply", "read index:" + readIndex + ", write index:" + writeIndex + ", trip id:" + tripId
                + ", word11:" + word11 + ", word13:" + word13 + ", byte15:" + byte15 + ", odometer:" + odometer
                + ", speed:" + speed + ", word21:" + word21 + ", text:" + vin + ", flags:0x" + Integer.toHexString(flags));
    }
}
