package com.tordefen.obdlibrary.command;

public class ConfigRequest extends LegacyCommand {
    private int index;
    private boolean enabled = true;
    private int firstValue = 0;
    private int secondValue = 0;

    public ConfigRequest() {
    }

    public ConfigRequest(int index, boolean enabled, int firstValue, int secondValue) {
        this.index = index;
        this.enabled = enabled;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    /**
     * When enabled, only the index is sent: length 2, 5 bytes. Otherwise two 16-bit values follow,
     * low byte first: length 6, 9 bytes. Only the low byte of index and the low 16 bits of each
     * value go out.
     */
    public byte[] buildRequest() {
        if (enabled) {
            frame2 = new byte[5];
            frame2[0] = (byte) 0x76;

            // length
            frame2[1] = (byte) 0x2;

            // command code
            frame2[2] = (byte) 0x3;

            frame2[3] = (byte) index;
            // The checksum has to come after every data byte is set, because it sums all bytes
            // before the last.
            checksum2 = computeChecksum();

            frame2[4] = checksum2;
        }else{
            frame2 = new byte[9];
            frame2[0] = (byte) 0x76;

            // length
            frame2[1] = (byte) 0x6;

            // command code
            frame2[2] = (byte) 0x3;

            frame2[3] = (byte) index;

            frame2[4] = (byte)(firstValue & 0xFF);
            frame2[5] = (byte)((firstValue >> 8) & 0xFF);

            frame2[6] = (byte)(secondValue & 0xFF);
            frame2[7] = (byte)((secondValue >> 8) & 0xFF);

            checksum2 = computeChecksum();

            frame2[8] = checksum2;

        }

        return frame2;
    }
}
