/*
 * Holds four interval settings, two for Bluetooth and two for polling, each split into a
 * background and an active value, as plain getters and setters. The protected constructor limits
 * creation to subclasses and this package. Every value stays 0 until it is set, and nothing here
 * checks ranges.
 */
package com.tordefen.obdlibrary;

public class Counters {

    protected Counters() {
        super();
    }

    private int btBackgroundInterval;
    private int btActiveInterval;
    private int pollingBackgroundInterval;
    private int pollingActiveInterval;

    public int getBtBackgroundInterval() {
        return btBackgroundInterval;
    }

    public void setBtBackgroundInterval(int btBackgroundInterval) {
        this.btBackgroundInterval = btBackgroundInterval;
    }

    public int getBtActiveInterval() {
        return btActiveInterval;
    }

    public void setBtActiveInterval(int btActiveInterval) {
        this.btActiveInterval = btActiveInterval;
    }

    public int getPollingBackgroundInterval() {
        return pollingBackgroundInterval;
    }

    public void setPollingBackgroundInterval(int pollingBackgroundInterval) {
        this.pollingBackgroundInterval = pollingBackgroundInterval;
    }

    public int getPollingActiveInterval() {
        return pollingActiveInterval;
    }

    public void setPollingActiveInterval(int pollingActiveInterval) {
        this.pollingActiveInterval = pollingActiveInterval;
    }
}
