/*
 * Turns a received 0x77 frame into the reply class chosen by the command code in byte 2. Each
 * subclass parse runs the BaseCommand checks, then the status check here, then its own field
 * reads.
 */
package com.tordefen.obdlibrary.command;

import com.tordefen.obdlibrary.ObdException;

public abstract class Reply extends BaseCommand {

    protected int status;

    /**
     * Null input, fewer than 5 bytes and unknown codes throw ObdException. For codes 1 to 5, any
     * exception from parse, including checksum or status errors, is printed and null is returned,
     * so callers must check for null.
     */
    public static Reply fromBytes(byte[] bytes) throws ObdException {
        if (bytes == null || bytes.length < 5)
            throw new ObdException(786433);

        Reply reply;
        switch (bytes[2] & 0xFF) {
            case 1:
                try {
                    reply = new DeviceInfoReply();
                    reply.parse(bytes);
                    return reply;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            case 2:
                try {
                    reply = new FullStatusReply();
                    reply.parse(bytes);
                    return reply;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            case 3:
                try {
                    reply = new PairReply();
                    reply.parse(bytes);
                    return reply;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;

            case 4:
                try {
                    reply = new DataReply();
                    reply.parse(bytes);
                    return reply;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            case 5:
                try {
                    reply = new ResponsePacket();
                    reply.parse(bytes);
                    return reply;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            default:
                throw new ObdException(786436);
        }
    }


    @Override
    protected void parse(byte[] bytes) throws ObdException {
        super.parse(bytes);

        // The status byte sits just before the checksum. Example: 77 02 05 00 7E has status 0 and
        // checksum 0x77 + 2 + 5 + 0 = 0x7E.
        status = bytes[bytes.length - 2] & 0xFF;

        if (status != 0)
            throw new ObdException(786439, "Reply status:" + status, null);
    }

    public int getStatus() {
        return status;
    }
}
