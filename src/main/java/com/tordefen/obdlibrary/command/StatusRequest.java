/*
 * Builds the fixed 4-byte 0x77 frame with length 1 and command code 3, so the checksum byte is
 * always 0x77 + 1 + 3 = 0x7B.
 */
package com.tordefen.obdlibrary.command;

public class StatusRequest extends BaseCommand {

    public byte[] buildRequest() {
        frame = new byte[4];
        frame[0] = (byte) 0x77;

        // length
        frame[1] = (byte) 0x1;
        // command code
        frame[2] = (byte) 0x3;
        checksum = computeChecksum();

        frame[3] = checksum;
        return frame;
    }
}
