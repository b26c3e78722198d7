package com.tordefen.obdserverlibrary.communication.server;

/**
 * A message for the server and the way it goes: 0 crash fifo, 1 SMS, 2 system fifo, 3 trip fifo.
 */
public class OutgoingMessage {

    private final int xmitMode;
    private final String message;

    /**
     * Neither value is checked, so any mode and a null message are kept as given.
     */
    public OutgoingMessage(int xmitMode, String message) {
        this.xmitMode = xmitMode;
        this.message = message;
    }

    public int getXmitMode() {
        return xmitMode;
    }

    public String getMessage() {
        return message;
    }
}
