package com.tordefen.obdlibrary.command;

public class IndexRequest extends LegacyCommand {

    private int index;

    public IndexRequest() {

    }

    public IndexRequest(int index) {
        this.index = index;
    }

    /**
     * 5-byte 0x76 frame with command code 5 and one data byte.
     */
    public byte[] buildRequest() {
        frame2 = new byte[5];
        frame2[0] = (byte) 0x76;

        // length
        frame2[1] = (byte) 0x2;
        // command code
        frame2[2] = (byte) 0x5;
        // Only the low 8 bits are sent, so 0x101 goes out as 0x01.
        frame2[3] = (byte) index;
        checksum2 = computeChecksum();

        frame2[4] = checksum2;
        return frame2;
    }
}
