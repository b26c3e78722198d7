/*
 * Parses the code 3 reply after the base checks. It reads two 16-bit values, least significant
 * byte first, from bytes 3 to 4 and 5 to 6, each from 0 to 65535.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;

public class PairReply extends Reply {

    private int readIndex;
    private int writeIndex;

    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);

        readIndex = (bytes[3] & 0xFF) + (((bytes[4] << 8) & 0xFF00));
        writeIndex = (bytes[5] & 0xFF) + (((bytes[6] << 8) & 0xFF00));
    }

    public int getReadIndex() {
        return readIndex;
    }

    public int getWriteIndex() {
        return writeIndex;
    }
}
