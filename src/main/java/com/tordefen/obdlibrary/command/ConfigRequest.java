package com.tordefen.obdlibrary.command;

public class ConfigRequest extends LegacyCommand {
    private int index;
    private boolean first = true;
    private int packet = 0;
    private int total = 0;

    public ConfigRequest() {
    }

    public ConfigRequest(int index, boolean first, int packet, int total) {
        this.index = index;
        this.first = first;
        this.packet = packet;
        this.total = total;
    }

    /**
     * For the first request, only the index is sent: length 2, 5 bytes. Otherwise the packet and
     * the total follow as 16-bit values, low byte first: length 6, 9 bytes. Only the low byte of
     * index and the low 16 bits of each value go out.
     */
    public byte[] buildRequest() {
        if (first) {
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

            frame2[4] = (byte)(packet & 0xFF);
            frame2[5] = (byte)((packet >> 8) & 0xFF);

            frame2[6] = (byte)(total & 0xFF);
            frame2[7] = (byte)((total >> 8) & 0xFF);

            checksum2 = computeChecksum();

            frame2[8] = checksum2;

        }

        return frame2;
    }
}
