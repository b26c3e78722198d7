/*
 * Builds a 12-byte 0x77 frame with code 6, whose length byte 9 counts the code and the two 4-byte
 * values. parse reads the same two values back after BaseCommand.parse has validated the frame.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;

/**
 * Builds range frames and also parses them back. The start address and the size are 32-bit and
 * stored least significant byte first.
 */
public class RangeCommand extends BaseCommand {
    protected int startAddress;
    protected int size;

    public RangeCommand() {

    }

    public RangeCommand(int startAddress, int size) {
        this.startAddress = startAddress;
        this.size = size;
    }

    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);

        // Each byte is masked before shifting, so sign extension cannot spread; only a top byte of
        // 0x80 or more makes the int negative, through bit 31.
        startAddress =
                (bytes[3] & 0xFF) + ((bytes[4] & 0xFF) << 8) + ((bytes[5] & 0xFF) << 16)
                        + ((bytes[6] & 0xFF) << 24);

        size =
                (bytes[7] & 0xFF) + ((bytes[8] & 0xFF) << 8) + ((bytes[9] & 0xFF) << 16)
                        + ((bytes[10] & 0xFF) << 24);
    }

    public byte[] buildRequest() {

        frame = new byte[12];
        frame[0] = (byte) 0x77;

        // length
        frame[1] = (byte) 0x9;

        // command code
        frame[2] = (byte) 0x6;

        // Example: startAddress 0x00012345 fills bytes 3 to 6 with 45 23 01 00. The order of these
        // writes does not matter.
        frame[6] = (byte) ((startAddress >> 24) & 0xFF);
        frame[5] = (byte) ((startAddress >> 16) & 0xFF);
        frame[4] = (byte) ((startAddress >> 8) & 0xFF);
        frame[3] = (byte) (startAddress & 0xFF);

        frame[7] = (byte) (size & 0xFF);
        frame[8] = (byte) ((size >> 8) & 0xFF);
        frame[9] = (byte) ((size >> 16) & 0xFF);
        frame[10] = (byte) ((size >> 24) & 0xFF);

        checksum = computeChecksum();
        frame[11] = checksum;

        return frame;
    }
}
