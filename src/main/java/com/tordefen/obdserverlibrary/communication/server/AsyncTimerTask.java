package com.tordefen.obdserverlibrary.communication.server;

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
		if (instance == null) {
			instance = new AsyncTimerTask();
		}
		return instance;
	}
	
	public static AsyncTimerTask renewInstance(boolean recreate) {
		if (recreate == false) {
			return getInstance();
		} else {
			if (instance != null) {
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

}
