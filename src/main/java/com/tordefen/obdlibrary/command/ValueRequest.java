/*
 * Builds a 9-byte 0x77 frame with code 4 that carries a 32-bit address, least significant byte
 * first, and a one-byte count. parse reads both back from a validated frame.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;

public class ValueRequest extends BaseCommand {
    protected int address;
    protected int count;

    public ValueRequest() {

    }

    public ValueRequest(int address, int count) {
        this.address = address;
        this.count = count;
    }

    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);

        this.address = (bytes[3] & 0xFF) + (((bytes[4] << 8) & 0xFF00)) + (((bytes[5] << 16) & 0xFF0000)) + (((bytes[6] << 24) & 0xFF000000));
        this.count = bytes[7] & 0xFF;
    }

    public byte[] buildRequest() {
        frame = new byte[9];
        frame[0] = (byte) 0x77;

        // length
        frame[1] = (byte) 0x6;

        // command code
        frame[2] = (byte) 0x4;

        frame[6] = (byte) ((address >> 24) & 0xFF);
        frame[5] = (byte) ((address >> 16) & 0xFF);
        frame[4] = (byte) ((address >> 8) & 0xFF);
        frame[3] = (byte) (address & 0xFF);

        // Only the low byte of count goes out, so 256 is sent as 0 and 300 as 44.
        frame[7] = (byte) (count & 0xFF);

        checksum = computeChecksum();
        frame[8] = checksum;

        return frame;
    }
}
