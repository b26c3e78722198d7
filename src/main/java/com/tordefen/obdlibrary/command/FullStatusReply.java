/*
 * Decodes the code 2 reply. After Reply.parse validates the frame, two 16-bit values come from
 * bytes 3 to 6, and 128 bytes from offset 7 are copied into rawPayload, which parseBody then
 * decodes. The first body byte selects the layout, and layout 2 uses a 4-byte flags field that
 * moves every later field 2 bytes further on. The hasBit methods each test one bit of flags, and
 * the getters return the values left by the last parse.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;
import com.tordefen.obdlibrary.format.CompactNavFormat;

import java.io.Serializable;

public class FullStatusReply extends Reply implements Serializable {
    protected int recordIndex;
    
    protected int word5;
    protected byte[] rawPayload;
    protected int layout = 1;
    protected int flags = 0;
    protected int recordType = 0;
    protected int timestamp = 0; // dword 4
    protected int obdStatus = 0; // byte 8
    protected int byte9 = 0; // byte 9
    
    protected int int24At10 = 0;
    protected int tripId = 0;
    protected int indexInTrip = 0;
    protected int maxSpeed = 0;
    protected int crashIndex = 0;
    protected int maxSpeedDelta = 0;
    protected int idleTime = 0;
    protected int accTime = 0;
    protected int accDistance = 0;
    protected byte[] gpsData = null;
    protected int word47 = 0;
    protected int word49 = 0;
    protected int word51 = 0;
    protected int word53 = 0;
    protected int word55 = 0;
    protected int word57 = 0;
    protected int word59 = 0;
    protected int word61 = 0;
    protected int word63 = 0;
    protected int word65 = 0;
    protected int ucTimestamp = 0;
    protected int disconnectCounter = 0;
    protected String text73 = null;
    protected String extraText = null;

    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);

        // recordIndex and word5 lie before the body; body index 0 is frame byte 7.
        this.recordIndex = (bytes[3] & 0xFF) + (((bytes[4] << 8) & 0xFF00));

        this.word5 = (bytes[5] & 0xFF) + (((bytes[6] << 8) & 0xFF00));
        // The copy needs at least 135 bytes in the frame; a shorter one throws and Reply.fromBytes
        // returns null.
        this.rawPayload = new byte[128];


        System.arraycopy(bytes, 7, rawPayload, 0, 128);
        parseBody(rawPayload);
    }

    /**
     * Reads only from the 128-byte body. The last byte used is body index skew + 89, which is at
     * most 91, so both layouts fit.
     */
    private void parseBody( byte[] bytes)
    {
            int start = 0;
            int skew = 0;

            // Any value other than 2, including 0 and 1, is read with the 2-byte flags layout.
            this.layout = bytes[start] & 0xFF;
            start += 1;

            // layout 2 carries 4 flag bytes instead of 2, shifting the following fields by 2
            if (layout == 2) {
                // In layout 2 a top byte of 0x80 or more makes flags negative.
                this.flags = (bytes[start+0] & 0xFF) + (((bytes[start+1] << 8) & 0xFF00)) + (((bytes[start+2] << 16) & 0xFF0000)) + (((bytes[start+3] << 24) & 0xFF000000));
                start += 4;
                skew += 2;
            } else {
                this.flags = (bytes[start+0] & 0xFF) + (((bytes[start+1] << 8) & 0xFF00));
                start+= 2;
            }




            // recordType uses start rather than skew: body byte 3 normally and byte 5 in layout 2,
            // just before the timestamp in both cases.
            this.recordType = bytes[start + 0] & 0xFF;

            // Example: in layout 2, skew is 2, so timestamp is read from body bytes 6 to 9.
            this.timestamp = (bytes[skew + 4  ] & 0xFF) + (((bytes[skew + 5  ] << 8) & 0xFF00)) + (((bytes[skew + 6  ] << 16) & 0xFF0000)) + (((bytes[skew + 7] << 24) & 0xFF000000));
            // In layout 1 skew is 0, so obdStatus is body byte 8 and byte9 is body byte 9.
            this.obdStatus = bytes[skew + 8] & 0xFF;
            this.byte9 = bytes[skew + 9] & 0xFF;

            // Only three bytes are read, so int24At10 ranges from 0 to 16777215; tripId and
            // accTime below are read the same way.
            this.int24At10 = (bytes[skew + 10] & 0xFF) + (((bytes[skew + 11] << 8) & 0xFF00)) + (((bytes[skew + 12] << 16) & 0xFF0000));

            this.tripId = (bytes[skew + 13] & 0xFF) + (((bytes[skew + 14] << 8) & 0xFF00)) + (((bytes[skew + 15] << 16) & 0xFF0000));
            this.indexInTrip = (bytes[skew + 16] & 0xFF) + (((bytes[skew + 17] << 8) & 0xFF00));

            this.maxSpeed = bytes[skew + 18] & 0xFF;
            this.crashIndex = bytes[skew + 19] & 0xFF;
            this.maxSpeedDelta = bytes[skew + 20] & 0xFF;
            this.idleTime = (bytes[skew + 21] & 0xFF) + (((bytes[skew + 22] << 8) & 0xFF00));

            this.accTime = (bytes[skew + 23] & 0xFF) + (((bytes[skew + 24] << 8) & 0xFF00)) + (((bytes[skew + 25] << 16) & 0xFF0000));
            this.accDistance = (bytes[skew + 26] & 0xFF) + (((bytes[skew + 27] << 8) & 0xFF00));

            // Body bytes skew + 28 to skew + 46 are copied as raw bytes into gpsData.
            this.gpsData = new byte[19] ;

            System.arraycopy(bytes, skew + 28, this.gpsData, 0, 19 );


            this.word47 = (bytes[skew + 47] & 0xFF) + (((bytes[skew + 48] << 8) & 0xFF00));
            this.word49 = (bytes[skew + 49] & 0xFF) + (((bytes[skew + 50] << 8) & 0xFF00));
            this.word51 = (bytes[skew + 51] & 0xFF) + (((bytes[skew + 52] << 8) & 0xFF00));
            this.word53 = (bytes[skew + 53] & 0xFF) + (((bytes[skew + 54] << 8) & 0xFF00));
            this.word55 = (bytes[skew + 55] & 0xFF) + (((bytes[skew + 56] << 8) & 0xFF00));
            this.word57 = (bytes[skew + 57] & 0xFF) + (((bytes[skew + 58] << 8) & 0xFF00));
            this.word59 = (bytes[skew + 59] & 0xFF) + (((bytes[skew + 60] << 8) & 0xFF00));
            this.word61 = (bytes[skew + 61] & 0xFF) + (((bytes[skew + 62] << 8) & 0xFF00));
            this.word63 = (bytes[skew + 63] & 0xFF) + (((bytes[skew + 64] << 8) & 0xFF00));
            this.word65 = (bytes[skew + 65] & 0xFF) + (((bytes[skew + 66] << 8) & 0xFF00));
            // The 0xFFFF00 mask gives the same result as 0xFF0000, because bits 8 to 15 of a byte
            // shifted left by 16 are zero.
            this.ucTimestamp = (bytes[skew + 67] & 0xFF) + (((bytes[skew + 68] << 8) & 0xFF00)) + (((bytes[skew + 69] << 16) & 0xFFFF00)) + (((bytes[skew + 70] << 24) & 0xFF000000));
            this.disconnectCounter = (bytes[skew + 71] & 0xFF) + (((bytes[skew + 72] << 8) & 0xFF00));

            // Body bytes skew + 73 to skew + 89 go through CompactNavFormat.asciiOf into text73.
            byte local[] = new byte[17];
            System.arraycopy(bytes, skew + 73, local,0,17);

            text73 = CompactNavFormat.asciiOf(local);

    }

    public int getWord59() {
        return word59;
    }

    public int getWord61() {
        return word61;
    }

    public int getWord63() {
        return word63;
    }

    public int getWord65() {
        return word65;
    }

    public int getUcTimestamp() {
        return ucTimestamp;
    }

    public int getDisconnectCounter() {
        return disconnectCounter;
    }

    public boolean hasBit1() {
        return (flags & 0x01) != 0;
    }

    public boolean hasBit2() {
        return (flags & 0x02) != 0;
    }

    public boolean hasBit4() {
        return (flags & 0x04) != 0;
    }

    public boolean hasBit8() {
        return (flags & 0x08) != 0;
    }

    public boolean hasBit16() {
        return (flags & 0x10) != 0;
    }

    public boolean hasBit32() {
        return (flags & 0x20) != 0;
    }

    public boolean hasBit64() {
        return (flags & 0x40) != 0;
    }

    public boolean hasBit128() {
        return (flags & 0x80) != 0;
    }


    public boolean hasBit256() {
        return (flags & 0x100) != 0;
    }

    public boolean hasBit512() {
        return (flags & 0x200) != 0;
    }

    public boolean hasBit1024() {
        return (flags & 0x400) != 0;
    }

    public boolean hasBit2048() {
        return (flags & 0x800) != 0;
    }

    public boolean hasBit4096() {
        return (flags & 0x1000) != 0;
    }

    public boolean hasBit8192() {
        return (flags & 0x2000) != 0;
    }

    public boolean hasBit16384() {
        return (flags & 0x4000) != 0;
    }

    public boolean hasBit32768() {
        return (flags & 0x8000) != 0;
    }

    /**
     * Bit 0x10000 can be set only in layout 2, since the 2-byte flags field stops at 0xFFFF.
     */
    public boolean hasBit65536() {
        return (flags & 0x10000) != 0;
    }

    /**
     * After a successful parse this is always 0, because Reply.parse throws on any other status.
     */
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up in this object.
     */
    public byte[] getGpsData() {
        return gpsData;
    }

    public int getRecordIndex() {
        return recordIndex;
    }

    public int getLayout() {
        return layout;
    }

    public int getFlags() {
        return flags;
    }

    public int getRecordType() {
        return recordType;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getObdStatus() {
        return obdStatus;
    }

    public int getByte9() {
        return byte9;
    }

    public int getInt24At10() {
        return int24At10;
    }

    public int getTripId() {
        return tripId;
    }

    public int getIndexInTrip() {
        return indexInTrip;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public int getCrashIndex() {
        return crashIndex;
    }

    public int getMaxSpeedDelta() {
        return maxSpeedDelta;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public int getAccTime() {
        return accTime;
    }

    /**
     * Also the stored array. It holds the whole 128-byte body, including bytes that are not
     * decoded into fields.
     */
    public byte[] getRawPayload() {
        return rawPayload;
    }

    public int getAccDistance() {
        return accDistance;
    }

    public int getWord47() {
        return word47;
    }

    public int getWord49() {
        return word49;
    }

    public int getWord51() {
        return word51;
    }

    public int getWord53() {
        return word53;
    }

    public int getWord55() {
        return word55;
    }

    public int getWord57() {
        return word57;
    }
}
