package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.log.AppLogger;

import java.io.Serializable;

/**
 * Reply code 1. It holds words at bytes 3, 5, 11, 13 and 21, dwords at 7 and 16, single bytes at
 * 15 and 20, 20 text bytes at 23 to 42, and flags at 43 and 44. A DeviceStatus block covers 45 to
 * 66, so a complete frame is at least 69 bytes.
 */
public class DeviceInfoReply extends Reply implements Serializable {


    protected int word3;
    protected int word5;
    protected int dword7;
    protected int word11;
    protected int word13;
    protected int byte15;
    protected int dword16;
    protected int byte20;
    protected int word21;
    protected String text23;

    protected int flags43;

    /**
     * All of these are derived from flags43 during parse and stay false before it runs. The
     * "Clear" ones are true when their bit is zero.
     */
    protected boolean bit1Set = false;
    protected boolean bit2Set = false;
    protected boolean bit4Set = false;
    protected boolean bit8Clear = false;
    protected boolean bit16Set = false;
    protected boolean bit32Set = false;
    protected boolean bit64Clear = false;
    protected boolean bit128Clear = false;
    protected boolean bit256Clear = false;
    protected boolean bit512Clear = false;
    protected boolean bit1024Clear = false;
    protected boolean bit2048Clear = false;

    protected DeviceStatus block45;

    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);

        this.word3 = (bytes[3] & 0xFF) + (((bytes[4] << 8) & 0xFF00));
        this.word5 = (bytes[5] & 0xFF) + (((bytes[6] << 8) & 0xFF00));

        this.dword7 = (bytes[7] & 0xFF) + (((bytes[8] << 8) & 0xFF00)) + (((bytes[9] << 16) & 0xFF0000)) + (((bytes[10] << 24) & 0xFF000000));
        this.word11 = (bytes[11] & 0xFF) + (((bytes[12] << 8) & 0xFF00));

        this.word13 = (bytes[13] & 0xFF) + (((bytes[14] << 8) & 0xFF00));
        this.byte15 = bytes[15] & 0xFF;

        this.dword16 = (bytes[16] & 0xFF) + (((bytes[17] << 8) & 0xFF00)) + (((bytes[18] << 16) & 0xFF0000)) + (((bytes[19] << 24) & 0xFF000000));
        this.byte20 = bytes[20] & 0xFF;

        this.word21 = (bytes[21] & 0xFF) + (((bytes[22] << 8) & 0xFF00));

        byte local[] = new byte[20];
        System.arraycopy(bytes, 23, local, 0, 20);

        this.text23 = CompactNavFormat.asciiOf(local);

        this.flags43 = (bytes[43] & 0xFF) + (((bytes[44] << 8) & 0xFF00));

        // Reads frame bytes 45 to 66.
        this.block45 = new DeviceStatus(bytes, 45);

        // Comparing with 1 or 2 is equivalent to != 0 for these single-bit masks.
        bit1Set = (flags43 & 0x1) == 1;
        bit2Set = (flags43 & 0x2) == 2;
        bit4Set = ((flags43 & 0x4) != 0);
        bit8Clear = ((flags43 & 0x8) == 0);
        bit16Set = ((flags43 & 0x10) != 0);
        bit32Set = ((flags43 & 0x20) != 0);
        bit64Clear = ((flags43 & 0x40) == 0);
        bit128Clear = ((flags43 & 0x80) == 0);
        bit256Clear = ((flags43 & 0x100) == 0);
        bit512Clear = ((flags43 & 0x200) == 0);
        bit1024Clear = ((flags43 & 0x400) == 0);
        // The double negation is the same test as == 0.
        bit2048Clear = !((flags43 & 0x800) != 0);
    }

    public int getWord3() {
        return word3;
    }

    public int getWord5() {
        return word5;
    }

    public int getDword7() {
        return dword7;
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

    public int getDword16() {
        return dword16;
    }

    public int getByte20() {
        return byte20;
    }

    public int getWord21() {
        return word21;
    }

    public String getText23() {
        return text23;
    }

    public boolean isBit1Set() {
        return bit1Set;
    }

    public boolean isBit2Set() {
        return bit2Set;
    }

    public boolean isBit4Set() {
        return bit4Set;
    }

    public boolean isBit16Set() {
        return bit16Set;
    }

    public boolean isBit1024Clear() {
        return bit1024Clear;
    }

    public int getFlags43() {
        return flags43;
    }

    public DeviceStatus getBlock45() {
        return block45;
    }

    /** Writes the parsed fields to the debug log. */
    public void logFields() {
        AppLogger.debug("DeviceInfoReply", "read index:" + word3 + ", write index:" + word5 + ", trip id:" + dword7
                + ", word11:" + word11 + ", word13:" + word13 + ", byte15:" + byte15 + ", dword16:" + dword16
                + ", byte20:" + byte20 + ", word21:" + word21 + ", text:" + text23 + ", flags:0x" + Integer.toHexString(flags43));
    }
}
