package com.tordefen.obdserverlibrary.communication.server;

import com.tordefen.obdserverlibrary.CobraServerMainService;

import java.util.TimerTask;

/** Internal Message timer Task */
class TimeoutTask extends TimerTask {

	final ComProtocol owner;

	TimeoutTask(ComProtocol owner) {
		this.owner = owner;
	}

	/**
	 * Runs on the Timer's own thread, and the alert count is reset only after the event is sent.
	 */
	@Override
	public void run() {
		// Notify the protocol that the timer fired
		owner.transmitEvent(5);
		CobraServerMainService.alertCount = 0; // Reset alert count repetition
	}
}
