/*
 * Builds a 5-byte 0x76 frame with length 2 and command code 5 that carries the low byte of index.
 * With index 1 the checksum is 0x76 + 2 + 5 + 1 = 0x7E.
 */
package com.tordefen.obdlibrary.command;

public class IndexRequest extends LegacyCommand {

    private int index;

    public IndexRequest() {

    }

    public IndexRequest(int index) {
        this.index = index;
    }

    public byte[] buildRequest() {
        erFrame = new byte[5];
        erFrame[0] = (byte) 0x76;

        // length
        erFrame[1] = (byte) 0x2;
        // command code
        erFrame[2] = (byte) 0x5;
        // Only the low byte is sent, so index 256 goes out as 0.
        erFrame[3] = (byte) index;
        erChecksum = computeChecksum();

        erFrame[4] = erChecksum;
        return erFrame;
    }
}
