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
            erFrame = new byte[5];
            erFrame[0] = (byte) 0x76;

            // length
            erFrame[1] = (byte) 0x2;

            // command code
            erFrame[2] = (byte) 0x3;

            erFrame[3] = (byte) index;
            // The checksum has to come after every data byte is set, because it sums all bytes
            // before the last.
            erChecksum = computeChecksum();

            erFrame[4] = erChecksum;
        }else{
            erFrame = new byte[9];
            erFrame[0] = (byte) 0x76;

            // length
            erFrame[1] = (byte) 0x6;

            // command code
            erFrame[2] = (byte) 0x3;

            erFrame[3] = (byte) index;

            erFrame[4] = (byte)(packet & 0xFF);
            erFrame[5] = (byte)((packet >> 8) & 0xFF);

            erFrame[6] = (byte)(total & 0xFF);
            erFrame[7] = (byte)((total >> 8) & 0xFF);

            erChecksum = computeChecksum();

            erFrame[8] = erChecksum;

        }

        return erFrame;
    }
}
