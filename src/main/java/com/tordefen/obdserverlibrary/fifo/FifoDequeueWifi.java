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
 * Sends the oldest queued message to the server, one per call. The message is removed only when
 * the post succeeds or fails with error code 2.
 */
public class FifoDequeueWifi extends FifoManager {

    private MessagesFifo fifo; //pointer to the fifo
    private NetworkClient connection; // pointer to the connection object

    public FifoDequeueWifi(NetworkClient connection, MessagesFifo f) {
        super(f);
        this.fifo = f;
        this.connection = connection;
    }

    /**
     * Dequeues 1 message from the fifo
     *
     * @return 0 -> One message was dequeued and sent successfully<br>
     * 1 -> A message was dequeued but couln't be sent<br>
     * 2 -> No communication server/no data-service not possible<br>
     * 3 -> Fifo2 is empty
     */
    @Override
    public int dequeueFifo() {
        int result = 0;
        QueuedMessage qm;
        String m;
        ServerResult r;

        AppLogger.debug(this.toString(), "* dequeueFifo()");
        // Network availability is checked before the fifo, so an empty fifo with no network
        // reports 2, not 3.
        if (!connection.isNetworkAvailable()) {
            //can not send anything: WiFi mode not active, no Wifi hotspot or no data on GSM service
            result = 2;
        } else {
            // In wifi-only mode, any network type other than 1 gives 2 and leaves the fifo
            // untouched.
            if (ServerApplication.getAppInterface().getController().isWifiOnly()) {
                //only send on Wifi if a Wifi connection is active
                if (ProtocolUtils.getNetworkType() != 1) {
                    result = 2;
                    AppLogger.debug(this.toString(), "WifiOnlyMode Active and Network mode=GSM");
                } else {
                    // This only reads the head. The message stays queued until removeOldest, so
                    // after a failed post it is still first for the next call.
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
                        r = connection.postToServer(4, m, 8);
                        if (r.getSuccess()) {
                            fifo.removeOldest(1);
                            result = 0; //message was sent across the network
                        } else {
                            // Any other error code keeps the message at the head for the next
                            // call; the result is 1 either way.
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
                if (v == null) {
                    //fifo is empty
                    result = 3;
                } else if (v.size() == 0) {
                    //fifo is empty
                    result = 3;
                } else {
                    // Same send and remove rules as the wifi-only branch, without the network type
                    // check.
                    qm = (QueuedMessage) v.elementAt(0);
                    m = qm.getMessage();
                    r = connection.postToServer(4, m, 8);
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
        // The size is read after any removal, so it shows the count left.
        AppLogger.debug(this.toString(), "* dequeuFifo() returned " + result + ", Fifo Size= " + fifo.getMessageCount());
        return result;
    }
}
