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
 * Same dequeue rules as FifoDequeueWifi, but posts with arguments 3 and 5. It uses the FifoManager
 * constructor without timing settings.
 */
public class FifoDequeueWifiLimited extends FifoManager {

    private MessagesFifo fifo; //pointer to the fifo
    private NetworkClient networkClient; // pointer to the connection object

    public FifoDequeueWifiLimited(NetworkClient networkClient, MessagesFifo fifo) {
        super(fifo);
        this.fifo = fifo;
        this.networkClient = networkClient;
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
        if (!networkClient.isNetworkAvailable()) {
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
                    // Only reads the head; a failed post leaves the message first in the fifo.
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
                        r = networkClient.postToServer(3, m, 5);
                        if (r.getSuccess()) {
                            fifo.removeOldest(1);
                            result = 0; //message was sent across the network
                        } else {
                            // Only error code 2 drops the message; any other failure keeps it, and
                            // both give 1.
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
                    r = networkClient.postToServer(3, m, 5);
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
