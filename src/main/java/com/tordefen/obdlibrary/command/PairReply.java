package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;

public class PairReply extends Reply {

    private int firstValue;
    private int secondValue;

    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);

        // Two unsigned 16-bit values, low byte first, at bytes 3 to 6. A complete frame is 9
        // bytes: these four plus marker, length, code, status and checksum.
        firstValue = (bytes[3] & 0xFF) + (((bytes[4] << 8) & 0xFF00));
        secondValue = (bytes[5] & 0xFF) + (((bytes[6] << 8) & 0xFF00));
    }

    public int getFirstValue() {
        return firstValue;
    }

    public int getSecondValue() {
        return secondValue;
    }
}
