package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;

import java.io.Serializable;

public class DataReply extends Reply implements Serializable {

    protected int address;
    protected int length;
    protected byte[] payload;

    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);

        this.address = (bytes[3] & 0xFF) + (((bytes[4] << 8) & 0xFF00)) + (((bytes[5] << 16) & 0xFF0000)) + (((bytes[6] << 24) & 0xFF000000));
        // Byte 7 gives the payload size, 0 to 255. The frame must hold 8 + length bytes plus
        // status and checksum, or the copy throws and Reply.fromBytes returns null.
        this.length = bytes[7] & 0xFF;
        this.payload = new byte[length];
        System.arraycopy(bytes, 8, payload, 0, length);
    }

    /**
     * Returns the internal array, not a copy.
     */
    public byte[] getPayload() {
        return payload;
    }
}
