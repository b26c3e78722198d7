package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.format.TimeUtils;

public class ClockRequest extends LegacyCommand {

    /**
     * Length 0x27 (39) plus 3 gives 42 bytes. Bytes 9 to 40 stay zero.
     */
    public byte[] buildRequest() {
        frame2 = new byte[42];

        frame2[0] = (byte) 0x76;
        frame2[1] = (byte) 0x27;
        frame2[2] = (byte) 0x20;
        frame2[3] = (byte) 0x01;

        long ticks = TimeUtils.getTicks();

        // Only the low 32 bits of ticks are sent, least significant byte first. Higher bits are
        // dropped.
        frame2[4] = (byte) (ticks & 0xFF);
        frame2[5] = (byte) ((ticks >> 8) & 0xFF);
        frame2[6] = (byte) ((ticks >> 16) & 0xFF);
        frame2[7] = (byte) ((ticks >> 24) & 0xFF);
        frame2[8] = 0x00;

        checksum2 = computeChecksum();
        frame2[41] = checksum2;

        return frame2;
    }
}
