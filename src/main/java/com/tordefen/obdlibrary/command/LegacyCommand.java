package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.log.AppLogger;

/**
 * Event recorder frames start with 0x76 and use erFrame and erChecksum, kept apart from the frame
 * and checksum fields that BaseCommand uses for its 0x77 frames.
 */
public abstract class LegacyCommand extends BaseCommand {

    byte[] erFrame;
    int payloadLength;
    int commandCode;

    byte erChecksum = -1;

    @Override
    public byte computeChecksum() {

        int sum = 0;
        for (int i = 0; i < erFrame.length - 1; i++) {
            sum += erFrame[i] & 0xFF;
        }
        return (byte) (sum & 0xFF);
    }


    @Override
    protected void parse(byte[] bytes) throws ObdException {
        this.erFrame = bytes;

        // Bytes 0 to 2 are read before the length check, so a frame shorter than three bytes
        // throws an index exception instead of ObdException.
        if (bytes[0] != 0x76) {
            throw new ObdException(786437);
        }

        payloadLength = bytes[1] & 0xFF;
        commandCode = bytes[2] & 0xFF;
        erChecksum = bytes[bytes.length - 1];

        // Byte 1 counts the command code plus the data bytes. Marker, length byte and checksum add
        // 3 more, so length 2 means a 5-byte frame.
        if (bytes.length != payloadLength + 3) {
            AppLogger.debug("ERCommand", "payload len: %d, commandLen: %d", bytes.length, payloadLength);
            throw new ObdException(786437);
        }

        if (computeChecksum() != erChecksum) {
            throw new ObdException(786438);
        }
    }
}
