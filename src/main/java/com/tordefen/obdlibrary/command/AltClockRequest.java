/*
 * Builds a 42-byte 0x76 frame with code 0x22. Bytes 4 to 7 carry the low 32 bits of
 * TimeUtils.getTicks, least significant byte first. Bytes 8 to 40 stay zero, and byte 41 holds the
 * checksum computed over erFrame.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.format.TimeUtils;

public class AltClockRequest extends LegacyCommand {

    public byte[] buildRequest() {
        erFrame = new byte[42];

        erFrame[0] = (byte) 0x76;
        erFrame[1] = (byte) 0x27;
        erFrame[2] = (byte) 0x22;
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
