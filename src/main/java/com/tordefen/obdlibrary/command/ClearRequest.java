/*
 * Builds the 4-byte 0x77 frame with length 1 and command code 2, so its checksum is always 0x77 +
 * 1 + 2 = 0x7A.
 */
package com.tordefen.obdlibrary.command;

public class ClearRequest extends BaseCommand {

    public byte[] buildRequest() {
        frame = new byte[4];
        frame[0] = (byte) 0x77;

        // length
        frame[1] = (byte) 0x1;
        // command code
        frame[2] = (byte) 0x2;

        checksum = computeChecksum();

        frame[3] = checksum;
        return frame;
    }
}
