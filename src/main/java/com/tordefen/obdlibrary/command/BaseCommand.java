/*
 * Defines the 0x77 frame format: a start byte, a length byte, a command code, the body and a
 * trailing checksum, which is the low 8 bits of the sum of all earlier bytes. Subclasses call
 * parse first to validate these and then read their own fields from the same array.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.log.AppLogger;

public abstract class BaseCommand {

    byte[] frame;
    int length;
    int code;

    byte checksum = -1;

    /**
     * The last byte is left out of the sum, so this must run only after every other byte is set.
     * Example: 77 01 02 sums to 0x7A.
     */
    public byte computeChecksum() {

        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) (sum & 0xFF);
    }


    protected void parse(byte[] bytes) throws ObdException {
        this.frame = bytes;

        if (bytes[0] != 0x77) {
            throw new ObdException(786437);
        }

        length = bytes[1] & 0xFF;
        code = bytes[2] & 0xFF;
        checksum = bytes[bytes.length - 1];

        if (bytes.length != length + 3) {
            AppLogger.debug("OBDCommand", "payload len:%d, commandLen: %d", bytes.length, length);
            throw new ObdException(786437);
        }

        if (computeChecksum() != checksum) {
            AppLogger.debug("OBDCommand", "INVALID CHECKSUM IN REPLY");
            throw new ObdException(786438);
        }
    }
}
