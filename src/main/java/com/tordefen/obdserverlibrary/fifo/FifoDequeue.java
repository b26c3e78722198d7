package com.tordefen.obdserverlibrary.fifo;

import com.tordefen.obdlibrary.fifo.FifoManager;
import com.tordefen.obdlibrary.fifo.MessagesFifo;
import com.tordefen.obdlibrary.fifo.QueuedMessage;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.communication.server.NetworkClient;

import java.util.Vector;

/**
 * Sends the oldest queued message as an SMS, one per call. There is no wifi-only check, and a
 * failed send never removes the message.
 */
public class FifoDequeue extends FifoManager {

    private MessagesFifo fifo; //pointer to the fifo
    private NetworkClient connection; //pointer to the connection object

    public FifoDequeue(NetworkClient connection, MessagesFifo f) {
        super(f);
        this.fifo = f;
        this.connection = connection;
    }

    /**
     * Dequeues 1 message from fifo
     *
     * @return 0 -> One message was dequeued and sent successfully<br>
     * 1 -> A message was dequeued but couln't be sent<br>
     * 2 -> No communication server/no data-service not possible<br>
     * 3 -> Fifo3 is empty
     */
    @Override
    public int dequeueFifo() {
        int result = 0;
        QueuedMessage qm;
        String m;

        AppLogger.debug(this.toString(), "DequeueFifo()");
        // SMS sending is still gated on isNetworkAvailable; without it nothing is read and the
        // result is 2.
        if (!connection.isNetworkAvailable()) {
            //can not send anything: WiFi mode not active, no Wifi hotspot or no data on GSM service
            result = 2;
        } else {
            Vector v = fifo.getOldest(1);
            // Null and empty results both count as an empty fifo.
            if (v == null) {
                //fifo is empty
                result = 3;
            } else if (v.size() == 0) {
                //fifo is empty
                result = 3;
            } else {
                qm = (QueuedMessage) v.elementAt(0);
                m = qm.getMessage();
                // Removal happens only after sendSmsMessage returns true; otherwise the message
                // stays first in the fifo.
                if (connection.sendSmsMessage(m)) {
                    fifo.removeOldest(1);
                    result = 0; //message was sent across the network
                } else {
                    result = 1; //message was dequeued but couln't be sent
                }
            }
        }
        AppLogger.debug(this.toString(), "DequeuFifo() returned " + result + ", Fifo Size= " + fifo.getMessageCount());
        return result;
    }
}
