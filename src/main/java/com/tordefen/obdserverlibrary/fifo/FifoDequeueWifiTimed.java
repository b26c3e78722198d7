package com.tordefen.obdserverlibrary.fifo;

import com.tordefen.obdlibrary.fifo.FifoManager;
import com.tordefen.obdlibrary.fifo.MessagesFifo;
import com.tordefen.obdlibrary.fifo.QueuedMessage;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.ServerApplication;
import com.tordefen.obdserverlibrary.communication.server.NetworkClient;
import com.tordefen.obdserverlibrary.communication.server.ProtocolUtils;
import com.tordefen.obdserverlibrary.communication.server.ServerResult;

import java.util.Vector;

/**
 * Same dequeue rules as FifoDequeueWifi, but posts with arguments 3 and 9, and passes timing and
 * TTL settings to FifoManager.
 */
public class FifoDequeueWifiTimed extends FifoManager {

    private MessagesFifo fifo; //pointer to the fifo
    private NetworkClient connection; // pointer to the connection object

    /**
     * The five int parameters go to the FifoManager constructor unchanged; this class keeps none
     * of them.
     */
    public FifoDequeueWifiTimed(NetworkClient connection, MessagesFifo f, int initialInterval, int initialPeriodDuration, int eventualInterval, int extraInterval, int messageTtlInMs) {
        super(f, initialInterval, initialPeriodDuration, eventualInterval, extraInterval, messageTtlInMs);
        this.fifo = f;
        this.connection = connection;
    }

    /**
     * Return codes: 0 sent and removed, 1 send failed, 2 no usable network, 3 fifo empty.
     */
    @Override
    public int dequeueFifo() {
        int result = 0;
        QueuedMessage qm;
        String m;
        ServerResult r;

        AppLogger.debug(this.toString(), "* dequeueFifo()");
        if (!connection.isNetworkAvailable()) {
            //can not send anything: WiFi mode not active, no Wifi hotspot or no data on GSM service
            result = 2;
        } else {
            // In wifi-only mode, any network type other than 1 gives 2 and the fifo is not read.
            if (ServerApplication.getAppInterface().getController().isWifiOnly()) {
                //only send on Wifi if a Wifi connection is active
                if (ProtocolUtils.getNetworkType() != 1) {
                    result = 2;
                    AppLogger.debug(this.toString(), "WifiOnlyMode Active and Network mode=GSM");
                } else {
                    // Only reads the head; the message is removed after a successful post or error
                    // code 2.
                    Vector v = fifo.getOldest(1);
                    if (v == null) {
                        //fifo is empty
                        result = 3;
                    } else if (v.size() == 0) {
                        //fifo is empty
                        result = 3;
                    } else {
                        qm = (QueuedMessage) v.elementAt(0);
                        m = qm.getMessage();
                        r = connection.postToServer(3, m, 9);
                        if (r.getSuccess()) {
                            fifo.removeOldest(1);
                            result = 0; //message was sent across the network
                        } else {
                            // Other error codes keep the message for a later call, but the result
                            // is still 1.
                            if (r.getErrorCode() == 2) {
                                fifo.removeOldest(1); //we remove the message as it's impossible to send it
                            }
                            result = 1; //message was dequeued but couln't be sent
                        }
                    }
                }
            } else {
                //wifi-only mode not active: send on any network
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
                    r = connection.postToServer(3, m, 9);
                    if (r.getSuccess()) {
                        fifo.removeOldest(1);
                        result = 0; //message was sent across the network
                    } else {
                        if (r.getErrorCode() == 2) {
                            fifo.removeOldest(1); //we remove the message as it's impossible to send it
                        }
                        result = 1; //message was dequeued but couln't be sent
                    }
                }
            }
        }
        // The size is read after any removal.
        AppLogger.debug(this.toString(), "* dequeuFifo() returned " + result + ", Fifo Size= " + fifo.getMessageCount());
        return result;
    }
}
