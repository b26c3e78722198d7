package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;

/**
 * 27-byte frame. Length 0x18 (24) covers the code, a 4-byte tick count and 19 data bytes.
 */
public class WriteRequest extends BaseCommand {
    protected long ticks;
    protected byte[] data = new byte[19];

    public void setTicks(long value) {
        this.ticks = value;
    }

    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);


        // The expression is computed as an int and then widened. If byte 6 is 0x80 or higher,
        // ticks becomes a negative long.
        this.ticks = (bytes[3] & 0xFF) + (((bytes[4] << 8) & 0xFF00)) + (((bytes[5] << 16) & 0xFF0000)) + (((bytes[6] << 24) & 0xFF000000));
        this.data = new byte[19];
        System.arraycopy(bytes, 7, this.data, 0, this.data.length );
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] encode() {
        frame = new byte[27];
        frame[0] = (byte) 0x77;

        // length
        frame[1] = (byte) 0x18;

        // command code
        frame[2] = (byte) 0x1;

        // Only the low 32 bits of ticks are sent, least significant byte first.
        frame[6] = (byte) ((ticks >> 24) & 0xFF);
        frame[5] = (byte) ((ticks >> 16) & 0xFF);
        frame[4] = (byte) ((ticks >> 8) & 0xFF);
        frame[3] = (byte) (ticks & 0xFF);

        // data must hold at least 19 bytes, or this throws. Only the first 19 are sent.
        System.arraycopy(data, 0, frame, 7, 19);

        checksum = computeChecksum();

        frame[26] = checksum;

        return frame;
    }
}
