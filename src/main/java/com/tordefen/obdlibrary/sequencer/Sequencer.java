package com.tordefen.obdlibrary.sequencer;

import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.log.AppLogger;

/**
 * Simple wrapper to implement a super-simple state-machine.
 * Provide your own state enum int ids, and build steps with a simple delay and next state or branching.
 */
public abstract class Sequencer
        implements Runnable {

    // DATA
    private Thread thread;
    private boolean running = false;
    private int currentState = -1;
    private SequenceStep currentStep = null;
    private Integer requestedState = null;


    // --===[ METHODS ]=--

    /**
     * Called at start of thread before first state-machine steps
     */
    public abstract void onStart();


    /**
     * Get the sequence step assigned to current state
     */
    public abstract SequenceStep stepFor(int state);

    /**
     * Called at end of thread after last state-machine steps
     */
    public abstract void onStop();


    /**
     * Start the sequencer thread.
     */
    public final boolean start() {
        boolean res = false;
        if (running) {
            AppLogger.error("Sequencer", "Sequencer is already started");
        } else {
           // The thread's first stepFor() call is always with state -1.
           currentState = -1;
            // About 500 years in ms; the long 24L makes the product long before 365 would overflow
            // int (3,600,000 × 24 × 365 = 31,536,000,000).
            currentStep = new SequenceStep(currentState, 60 * 60 * 1000 * 24L * 365 * 500);
            thread = new Thread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            running = true;
            thread.start();
            AppLogger.info("Sequencer", "\ufffd " + CompactNavFormat.getSimpleClassName(this) + " started");
            res = true;
        }
        return res;
    }


    /**
     * Stop the sequencer thread.
     */
    public final boolean stop() {
        boolean res = false;
        if (!running) {
            AppLogger.error("Sequencer", "Sequencer is already stopped");
        } else {
            running = false;
            res = true;
            // notifyAll needs the thread's monitor, or it throws IllegalMonitorStateException;
            // waking the thread ends its wait so the loop sees running false and calls onStop().
            synchronized (thread) {
                thread.notifyAll();
            }
            AppLogger.info("Sequencer", "\ufffd " + CompactNavFormat.getSimpleClassName(this) + " stopped");
        }
        return res;
    }


    /**
     * Get the current state id
     */
    public final int getCurrentState() {
        return currentState;
    }


    /**
     * Request a move to a specific state, waking the sequencer thread if it is waiting.
     */
    public final void goToState(int state) {
        AppLogger.debug("Sequencer", "goInState() requestedState=" + state + "  (" + thread + ")");
        // A second request before the thread picks this one up replaces it.
        requestedState = state;
        if (thread != null) {
            synchronized (thread) {
                thread.notifyAll();
            }
        } else {
            AppLogger.error("Sequencer", "goInState() called, but thread not started (" + thread + ")");
        }
    }

    @Override
    public final void run() {
        AppLogger.debug("Sequencer", "Thread started");
        running = true;
        onStart();

        while (running) {

            try {
                // Every transition, requested or not, is spaced by at least one second.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // get the step for the current state
            currentStep = null;
            currentStep = stepFor(currentState);

            // if there was no requestedState, wait the step delay
            if ((requestedState == null) && (currentStep != null)) {
                long delay = currentStep.getDelayMillis();
                // wait(0) would block until notified, so 0 is handled as no wait.
                if (delay != 0) {
                    // NOTE: can be interrupted by goToState()
                    try {
                        synchronized (thread) {
                            thread.wait(delay);
                        }
                    } catch (InterruptedException e) {
                        AppLogger.errorWithCause("Sequencer", e, "E101");
                    }
                }
            }

            // move to the requested state if one was set, otherwise to the step's next state
            if (requestedState == null) {
                // Without a request, stepFor() must return a step for this state.
                currentState = currentStep.getStateId();
            } else {
                currentState = requestedState;
                requestedState = null;
            }
        }

        AppLogger.debug("Sequencer", "Thread stopped");
        onStop();
    }
}
