/*
 * Polls the server for pending commands on a timer, with the network work pushed off the timer
 * thread. Each tick submits a job to a single-thread executor, so jobs from later ticks queue
 * behind a running one instead of overlapping. The job reads the device id from default shared
 * preferences and asks the server client for the next available command. It passes each unexpired
 * command to the service and reports every fetched command delivered before fetching again. The
 * singleton is rebuilt when its executor has been shut down, and cancel raises a flag that the
 * running job checks between commands.
 */
package com.tordefen.obdserverlibrary.communication.server;

import android.preference.PreferenceManager;

import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.ServerApplication;
import com.tordefen.obdserverlibrary.ServerController;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncTimerTask extends TimerTask {

	private static AsyncTimerTask instance = null;

	private boolean cancelled = false;
	private ExecutorService executor;

	private AsyncTimerTask() {
		executor = Executors.newSingleThreadExecutor();
	}

	public static AsyncTimerTask getInstance() {
		// A null executor means shutdownExecutor has run on this instance, so a new instance with
		// a fresh executor replaces it.
		if (instance == null || instance.executor == null) {
			instance = new AsyncTimerTask();
		}
		return instance;
	}
	
	public static AsyncTimerTask renewInstance(boolean recreate) {
		if (recreate == false) {
			return getInstance();
		} else {
			if (instance != null) {
				// The old executor is shut down first so its thread ends once queued jobs finish.
				instance.shutdownExecutor();
			}
			instance = new AsyncTimerTask();
			return instance;
		}

	}

	public void shutdownExecutor() {
		if (executor != null) {
			executor.shutdown();
			executor = null;

		}
	}

	@Override
	public void run() {

		executor.execute(new TimerJob(this));
	}

	@Override
	public boolean cancel() {
		// The flag is set before the timer cancel so that a job already inside its loop stops
		// after the command it is handling.
		cancelled = true;
		return super.cancel();
	}

	/**
	 * Fetches the commands that the server holds for the device, hands each live one to the
	 * service and reports it delivered, until none is left.
	 */
	private static class TimerJob implements Runnable {
		private final AsyncTimerTask owner;

		TimerJob(AsyncTimerTask owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			ServerController controller = ((ServerApplication) ServerApplication.getInstance()).getController();
			String deviceId = PreferenceManager.getDefaultSharedPreferences(ServerApplication.getInstance()).getString("deviceId", null);
			try {
				ServerCommand command = controller.getServerClient().getAvailableCommand(deviceId);
				while (command != null && !owner.cancelled) {
					if (!command.isExpired()) {
						controller.getService().handleServerCommand(command);
					}
					// This runs for expired commands too, so every fetched command is reported
					// delivered before the next fetch.
					controller.getServerClient().notifyCommandDelivered(command.getId());
					command = controller.getServerClient().getAvailableCommand(deviceId);
				}
			} catch (Exception e) {
				// Any failure ends this pass, and the next timer tick starts a new fetch loop.
				AppLogger.errorWithCause("AsyncTimerTask", e, "Unable to fetch the server commands");
			}
		}
	}
}
