/*
 * Decodes 22 bytes of a reply, starting at an offset the caller gives. They become version bytes,
 * 16-bit values stored least significant byte first, and a single fault count byte.
 * DeviceInfoReply creates it with offset 45, and the empty constructor leaves every field 0.
 */
package com.tordefen.obdlibrary.command;

import java.io.Serializable;

public class DeviceStatus implements Serializable {

    private int majorVersion;
    private int minorVersion;
    private int revision;
    private int rpm;
    private int speedKmh;
    private int voltageRaw;
    private int coolantRaw;
    private int intakeRaw;
    private int throttlePos;
    private int fuelLevel;
    private int faultCount;
    private int runtimeLow;
    private int runtimeHigh;

    public DeviceStatus() {
    }

    /**
     * Nothing checks the bounds here: offset + 21 must be a valid index or the array access
     * throws.
     */
    public DeviceStatus(byte[] bytes, int offset) {
        this.majorVersion = bytes[offset + 0] & 0xFF;
        this.minorVersion = bytes[offset + 1] & 0xFF;
        this.revision = bytes[offset + 2] & 0xFF;
        // Example: 0x10 at offset + 3 and 0x27 at offset + 4 give rpm 0x2710, which is 10000.
        this.rpm = (bytes[offset + 3] & 0xFF) + ((bytes[offset + 4] << 8) & 0xFF00);
        this.speedKmh = (bytes[offset + 5] & 0xFF) + ((bytes[offset + 6] << 8) & 0xFF00);
        this.voltageRaw = (bytes[offset + 7] & 0xFF) + ((bytes[offset + 8] << 8) & 0xFF00);
        this.coolantRaw = (bytes[offset + 9] & 0xFF) + ((bytes[offset + 10] << 8) & 0xFF00);
        this.intakeRaw = (bytes[offset + 11] & 0xFF) + ((bytes[offset + 12] << 8) & 0xFF00);
        this.throttlePos = (bytes[offset + 13] & 0xFF) + ((bytes[offset + 14] << 8) & 0xFF00);
        this.fuelLevel = (bytes[offset + 15] & 0xFF) + ((bytes[offset + 16] << 8) & 0xFF00);
        this.faultCount = bytes[offset + 17] & 0xFF;
        this.runtimeLow = (bytes[offset + 18] & 0xFF) + ((bytes[offset + 19] << 8) & 0xFF00);
        // runtimeLow and runtimeHigh stay two separate 16-bit values and are not combined.
        this.runtimeHigh = (bytes[offset + 20] & 0xFF) + ((bytes[offset + 21] << 8) & 0xFF00);
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getRpm() {
        return rpm;
    }

    public int getSpeedKmh() {
        return speedKmh;
    }

    public int getVoltageRaw() {
        return voltageRaw;
    }

    public int getCoolantRaw() {
        return coolantRaw;
    }

    public int getIntakeRaw() {
        return intakeRaw;
    }

    public int getThrottlePos() {
        return throttlePos;
    }

    public int getFuelLevel() {
        return fuelLevel;
    }

    public int getFaultCount() {
        return faultCount;
    }
}
