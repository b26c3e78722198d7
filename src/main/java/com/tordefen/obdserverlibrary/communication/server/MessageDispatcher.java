package com.tordefen.obdserverlibrary.communication.server;

import com.tordefen.obdlibrary.fifo.MessagesFifo;
import com.tordefen.obdlibrary.fifo.QueuedMessage;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.sequencer.SequenceStep;
import com.tordefen.obdlibrary.sequencer.Sequencer;

import java.util.Vector;

/** This class manages the messages direction from whatever object wants to send to server to the appropriate queue */
public class MessageDispatcher extends Sequencer {

	private final static String TAG = "MessageDispatcher";
	/**
	 * Created eagerly. configure must run before the first message is dequeued, since the dequeue
	 * step writes to the four fifos.
	 */
	private static MessageDispatcher instance = new MessageDispatcher();
	private NetworkClient listener;
	private MessagesFifo queuedSender;
	private MessagesFifo retrySender;
	private MessagesFifo directSender;
	private MessagesFifo serverSender;
	private Vector messageQueue = new Vector(); // Synchronized version of Vector

	public static MessageDispatcher getInstance() {
		return instance;
	}

	// Single instance for all the application execution
	private MessageDispatcher() {
		super();
	}

	/**
	 * Idle keeps state -1 with the default nextTime. Dequeue handles one message per step and asks
	 * for an immediate next step while more remain.
	 */
	@Override
	public SequenceStep stepFor(int state) {

		int nextState = state;
		long nextTime = 15768000000000L;

		AppLogger.debug(TAG, "Process State:" + state);

		switch (state) {
		case -1: // idle

			AppLogger.debug(TAG, "STATE_IDLE");

			// Do nothing.
			nextState = -1;

			break;

		case 1: // dequeue

			AppLogger.debug(TAG, "STATE_DEQUEUE");
			nextState = 1;

			// Send this message to the right queue based on its xmitMode...
			synchronized (messageQueue) {

				// If the queue is not empty
				if (messageQueue.size() > 0) {

					// Retrieve first element from queue
					OutgoingMessage msg = (OutgoingMessage) messageQueue.elementAt(0);
					int xmit = msg.getXmitMode();
					String m = msg.getMessage();

					AppLogger.info(TAG, "Processing msg=" + m + " xmitMode=" + xmit);

					// Send it in the right queue
					switch (xmit) {
					case 0:
						directSender.addMessage(new QueuedMessage(m));
						break;

					case 1:
						serverSender.addMessage(new QueuedMessage(m));
						break;

					case 2:
						queuedSender.addMessage(new QueuedMessage(m));
						break;

					case 3:
						retrySender.addMessage(new QueuedMessage(m));
						break;

					// An unknown xmitMode is only logged, and the message is still removed below,
					// so it is dropped.
					default:
						AppLogger.error(TAG, "Invalid xmitMode");
					}

					// Remove this element
					messageQueue.removeElementAt(0);
				}
			}

			if (messageQueue.size() > 0) {
				nextState = 1;
				nextTime = 0;
			}
			else {
				nextState = -1;
				nextTime = 0;
			}

			break;

		default:
			AppLogger.warn(TAG, "processState() state=" + state + " is not supported");
			nextState = -1;
			nextTime = 0;
			break;
		}

		return new SequenceStep(nextState, nextTime);
	}

	// This initializes the object with given arguments
	public void configure(final NetworkClient listener, final MessagesFifo serverSender,
			final MessagesFifo retrySender, final MessagesFifo queuedSender,
			final MessagesFifo directSender) {

		// Senders are used by xmitMode: 0 goes to direct, 1 to server, 2 to queued and 3 to retry.
		AppLogger.info(TAG, "configure()");

		this.listener = listener;
		this.serverSender = serverSender;
		this.retrySender = retrySender;
		this.queuedSender = queuedSender;
		this.directSender = directSender;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	// Queues a message for the server; it is routed by its xmitMode.
	public boolean sendMessage(OutgoingMessage msg) {

		// Always returns true. The sequencer is started only from idle; while it is dequeuing, the
		// added message is picked up by a later step.
		AppLogger.info(TAG, "sendMessageToServer() msg=" + msg.getMessage() + " xmitMode=" + msg.getXmitMode());

		synchronized (messageQueue) {
			messageQueue.add(msg);
		}

		AppLogger.info(TAG, " " + messageQueue.size() + " messages are waiting in the MessagesQueue");
		if (getCurrentState() == -1) {
			goToState(1);
		}

		return true;
	}
}
