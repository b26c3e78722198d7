package com.tordefen.obdlibrary.sequencer;

/**
 * <p>
 * This object is a bean containing all information about a {@link Sequencer} 'step'.
 */
public class SequenceStep  {
    // DATA
    private int stateId;
    private long delayMillis;


    // --===[ CONSTRUCTOR ]=--


    public SequenceStep(int stateId, long delayMillis) {
        this.stateId = stateId;
        this.delayMillis = delayMillis;
    }


    // --===[ METHODS ]=--

    public int getStateId() {
        return stateId;
    }


    public long getDelayMillis() {
        return delayMillis;
    }



}
