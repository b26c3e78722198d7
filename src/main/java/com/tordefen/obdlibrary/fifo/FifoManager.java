package com.tordefen.obdlibrary.fifo;

import com.tordefen.obdlibrary.event.EventDispatcher;
import com.tordefen.obdlibrary.event.EventListener;
import com.tordefen.obdlibrary.event.EventMessage;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.sequencer.SequenceStep;
import com.tordefen.obdlibrary.sequencer.Sequencer;

/**
 * Retries sending in three phases while messages remain in the fifo and dequeueFifo() is above
 * zero. With the defaults, phase 1 retries every 10 s for 120 s (about 12 tries), phase 2 every
 * 300 s for 1200 s (about 4 tries), then phase 3 every 3600 s with no end.
 */
public abstract class FifoManager extends Sequencer implements EventListener {

	private MessagesFifo fifo;
	/**
	 * -1 means no phase is running, and the timeout checks are skipped.
	 */
	private long phaseStartTime = -1;// timestamp when phase started !

	private long phase1RetryPeriodMs = 10000L;// mSec
	private long phase1DurationMs = 120000L;// mSec
	private long phase2RetryPeriodMs = 300000L;// mSec
	private long phase2DurationMs = 1200000L;// mSec
	private long phase3RetryPeriodMs = 3600000L;// mSec

	/**
	 * Creates a manager using the default retry periods and phase durations.
	 * 
	 * @param fifo
	 *            Your messages fifo instance, used for saving logged data
	 */
	public FifoManager(MessagesFifo fifo) {
		super();
		this.fifo = fifo;
		logConfig();
	}

	/**
	 * @param fifo
	 *            Your messages fifo instance, used for saving logged data
	 * @param phase1RetryPeriodMs
	 *            Time, in milliseconds, between one retransmission and other,
	 *            for sending messages in Fifo
	 * @param phase1DurationMs
	 *            Time, in milliseconds, of phase 1 before passing to phase 2
	 * @param phase2RetryPeriodMs
	 *            Time, in milliseconds, between one retransmission and other,
	 *            for sending messages in Fifo
	 * @param phase2DurationMs
	 *            Time, in milliseconds, of phase 2 before passing to phase 3
	 * @param phase3RetryPeriodMs
	 *            Time, in milliseconds, between one retransmission and other,
	 *            for sending messages in Fifo
	 */
	public FifoManager(MessagesFifo fifo, int phase1RetryPeriodMs,
			int phase1DurationMs, int phase2RetryPeriodMs, int phase2DurationMs,
			int phase3RetryPeriodMs) {
		// These durations are ints, so each one is limited to 2147483647 ms, about 24.8 days.
		super();
		this.fifo = fifo;
		this.phase1RetryPeriodMs = phase1RetryPeriodMs;
		this.phase1DurationMs = phase1DurationMs;
		this.phase2RetryPeriodMs = phase2RetryPeriodMs;
		this.phase2DurationMs = phase2DurationMs;
		this.phase3RetryPeriodMs = phase3RetryPeriodMs;
		logConfig();
	}

	private void logConfig() {
		AppLogger.info("FifoManager", "FifoManager created");
		// fifo must not be null, since it is read here in both constructors.
		AppLogger.debug("FifoManager", "* fifo= " + fifo.getDatabaseName());
		AppLogger.debug("FifoManager", "* phase1RetryPeriodInMs= " + phase1RetryPeriodMs);
		AppLogger.debug("FifoManager", "* phase1DurationInMs= " + phase1DurationMs);
		AppLogger.debug("FifoManager", "* phase2RetryPeriodInMs= " + phase2RetryPeriodMs);
		AppLogger.debug("FifoManager", "* phase2DurationInMs= " + phase2DurationMs);
		AppLogger.debug("FifoManager", "* phase3RetryPeriodInMs= " + phase3RetryPeriodMs);
	}

	/*********************************** ABSTRACT METHODS **********************/
	/**
	 * 
	 * @return an integer indicating how many messages coming from the fifo are
	 *         "in sending" status.
	 */
	public abstract int dequeueFifo();
	/***************************************************************************/

	@Override
	public SequenceStep stepFor(int state) {

		SequenceStep seqStep;

		AppLogger.debug("FifoManager", "* Process State: " + state);
		switch (state) {

		// Idle
			case -1 :
				AppLogger.info("FifoManager", "STATE_IDLE");
				// Left only through goToState, which onEvent calls when a message arrives.
				seqStep = new SequenceStep(-1, 15768000000000L);
				break;

			// Phase 1
			case 1 :
				AppLogger.info("FifoManager", "STATE_PHASE1");

				int countPending = dequeueFifo();
				// An empty fifo always ends in idle, whatever the phase.
				if (fifo.getMessageCount() == 0)
					seqStep = new SequenceStep(-1, 0L);
				else if (countPending == 0) {
					// Nothing is in sending status, so the phase clock restarts and phase 1 runs
					// again in 1 s. The timeout therefore counts only time with messages pending.
					phaseStartTime = TimeUtils.getServerDate().getTime();
					seqStep = new SequenceStep(1, 1000);
				} else {
					// The phase lasts phaseXDurationMs from phaseStartTime. For example, a start
					// at t=0 with the 120000 ms default moves to phase 2 at the first step at or
					// after t=120000.
					if (phaseStartTime != -1
							&& TimeUtils.getServerDate().getTime() - phaseStartTime >= phase1DurationMs) {
						// go to phase 2
						AppLogger.info("FifoManager", "* Phase1 Timeout");
						seqStep = new SequenceStep(2, 0L);
						phaseStartTime = TimeUtils.getServerDate().getTime();
						break;
					} else {
						seqStep = new SequenceStep(1, phase1RetryPeriodMs);
					}
				}
				break;

			// Phase 2
			case 2 :
				AppLogger.info("FifoManager", "STATE_PHASE2");
				countPending = dequeueFifo();
				if (fifo.getMessageCount() == 0)
					seqStep = new SequenceStep(-1, 0L);
				else if (countPending == 0) {
					phaseStartTime = TimeUtils.getServerDate().getTime();
					seqStep = new SequenceStep(1, 1000);
				} else {
					if (phaseStartTime != -1 && TimeUtils.getServerDate().getTime() - phaseStartTime >= phase2DurationMs) {
						// go to phase 3
						AppLogger.info("FifoManager", "* Phase2 Timeout");
						seqStep = new SequenceStep(3, 0L);
						phaseStartTime = TimeUtils.getServerDate().getTime();
						break;
					} else {
						seqStep = new SequenceStep(2, phase2RetryPeriodMs);
					}
				}
				break;

			// Phase 3
			case 3 :
				AppLogger.info("FifoManager", "STATE_PHASE3");
				countPending = dequeueFifo();
				if (fifo.getMessageCount() == 0)
					seqStep = new SequenceStep(-1, 0L);
				else if (countPending == 0) {
					phaseStartTime = TimeUtils.getServerDate().getTime();
					// Phase 3 has no timeout. It returns to phase 1 only when nothing is pending.
					seqStep = new SequenceStep(1, 0L);
				}
				else{
					seqStep = new SequenceStep(3, phase3RetryPeriodMs);
				}
				break;

			default :
				AppLogger.warn("FifoManager", "processState() state=" + state + " is not supported");
				seqStep = new SequenceStep(-1, 0L);
				break;
		}

		return seqStep;
	}

	@Override
	public void onEvent(EventMessage event) {
		// 256: fifo updated event
		if (event.getType() == 256) {
			// Only an idle manager is woken, since an active phase already checks the fifo on
			// every step.
			if (getCurrentState() == -1 && fifo.getMessageCount() > 0) {
				// fifo new entry, try again to send packets
				AppLogger.debug("FifoManager", "* processEvent(), Record added in the fifo ,while sequencer was in Idle State");
				goToState(1);
				phaseStartTime = TimeUtils.getServerDate().getTime();
			}
		}
	}

	@Override
	public void onStart() {
		// Registers as a foreground listener for type 256, which MessagesFifo.addMessage posts.
		EventDispatcher.getInstance().addListener(this, 256);
	}

	@Override
	public void onStop() {
		EventDispatcher.getInstance().removeListener(this);
	}
}
