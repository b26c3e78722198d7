/*
 * Builds the same 42-byte 0x76 frame as AltClockRequest but with code 0x20. The low 32 bits of the
 * ticks go in bytes 4 to 7, least significant byte first, zeros fill up to byte 40 and the
 * checksum is in byte 41.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.format.TimeUtils;

public class ClockRequest extends LegacyCommand {

    public byte[] buildRequest() {
        erFrame = new byte[42];

        erFrame[0] = (byte) 0x76;
        erFrame[1] = (byte) 0x27;
        erFrame[2] = (byte) 0x20;
        erFrame[3] = (byte) 0x01;

        long ticks = TimeUtils.getTicks();

        erFrame[4] = (byte) (ticks & 0xFF);
        erFrame[5] = (byte) ((ticks >> 8) & 0xFF);
        erFrame[6] = (byte) ((ticks >> 16) & 0xFF);
        erFrame[7] = (byte) ((ticks >> 24) & 0xFF);
        erFrame[8] = 0x00;

        erChecksum = computeChecksum();
        erFrame[41] = erChecksum;

        return erFrame;
    }
}
