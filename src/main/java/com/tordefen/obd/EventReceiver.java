/*
 * Turns broadcasts from the OBD library into updates on MainFragment's views and fields. Crash
 * events show or hide crashPanel. A dongle state change resets maxSpeed and redraws trip stats,
 * and state 0 also queues a ReloadRunnable on the fragment's handler. Each poll updates the icons,
 * speed, mileage and current trip id, and raises maxSpeed when a higher speed arrives. Trip events
 * are logged and passed to updateTripStats. maxSpeed and currentTripId live in the fragment and
 * are shared with the rest of it.
 */
package com.tordefen.obd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tordefen.obdlibrary.command.DeviceInfoReply;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.TripEvent;
import com.tordefen.obdserverlibrary.ServerAppInterface;

class EventReceiver extends BroadcastReceiver {
	final MainFragment fragment;
	private int connectRetries;

	EventReceiver(MainFragment fragment) {
		super();
		this.connectRetries = 0;
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The two crash checks are independent ifs; the dongle and trip actions after them form
		// one else-if chain.
		String action = intent.getAction();
		if ("com.tordefen.obdlibrary.ACTION_CRASH_EVENT".equals(action)) {
			AppLogger.debug("MainFragment", "event receiver onReceive(), action:"
					+ action);
			this.fragment.crashPanel.setVisibility(View.VISIBLE);
		}
		if ("com.tordefen.obdlibrary.ACTION_CRASH_PICTURE_TAKEN_EVENT"
				.equals(action)) {
			AppLogger.debug("MainFragment", "event receiver onReceive(), action:"
					+ action);
			this.fragment.crashPanel.setVisibility(View.GONE);
		}
		if ("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED"
				.equals(action)) {
			AppLogger.debug("MainFragment", "event receiver onReceive(), action:"
					+ action);
			// A missing EXTRA_STATE reads as 0 and takes the delayed-reload path.
			switch (intent.getIntExtra("EXTRA_STATE", 0)) {
			case 0:
				// Runs after 20 seconds. ReloadRunnable checks the state again then, so it acts
				// only if the dongle is still in state 0.
				this.fragment.handler.postDelayed(
						new ReloadRunnable(this), 20000);
				break;
			case 32:
				// State 32 clears the retry counter and enables the connection icon.
				this.connectRetries = 0;
				this.fragment.connStateIcon.setEnabled(true);
				String serialNumber = ((ServerAppInterface) this.fragment
						.getActivity().getApplication()).getComponent()
						.getDongle().getSerialNumber();
				// the serial number is read but not used
				if (serialNumber != null) {
					serialNumber.length();
				}
				break;
			}
			// Runs for every state value: the top speed restarts from 0 and the stats are redrawn
			// with no event.
			this.fragment.maxSpeed = 0;
			this.fragment.updateTripStats(null, 0);
		} else if ("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED"
				.equals(action)) {
			this.fragment.connStateIcon.setEnabled(true);
			String serialNumber = ((ServerAppInterface) this.fragment.getActivity()
					.getApplication()).getComponent().getDongle()
					.getSerialNumber();
			if (serialNumber != null) {
				serialNumber.length();
			}
			// EXTRA_POLL must hold a DeviceInfoReply; without it the next line fails on a null
			// reply.
			DeviceInfoReply poll = (DeviceInfoReply) intent
					.getSerializableExtra("EXTRA_POLL");
			this.fragment.engineStateIcon.setEnabled(poll.isEngineOn());
			// The gauge truncates while the text rounds: with distanceScale 2, speed 99 gives
			// 49.5, so the gauge shows 49 and the text shows "50".
			this.fragment.speedView.setCurrentValue((int) (poll
					.getSpeed() / this.fragment.distanceScale));
			this.fragment.speedText.setText(String.format("%.0f %s",
					poll.getSpeed() / this.fragment.distanceScale,
					this.fragment.speedUnit));
			// The trip id is kept only while the engine is on, otherwise it is 0.
			if (poll.isEngineOn()) {
				this.fragment.currentTripId = poll.getTripId();
			} else {
				this.fragment.currentTripId = 0;
			}
			// Odometer 12345 with distanceScale 1 shows "1234.5".
			float mileage = (poll.getOdometer() / 10.0f)
					/ this.fragment.distanceScale;
			this.fragment.mileageText.setText(String.format("%.1f %s",
					mileage, this.fragment.distanceUnit));
			// maxSpeed only grows, and the stats are redrawn only when a new top speed arrives;
			// the raw, unscaled speed is passed on.
			if (poll.getSpeed() > this.fragment.maxSpeed) {
				this.fragment.maxSpeed = Math.max(this.fragment.maxSpeed, poll
						.getSpeed());
				this.fragment.updateTripStats(null, this.fragment.maxSpeed);
			}
		} else if ("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_STARTED"
				.equals(action)
				|| "com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_UPDATED"
						.equals(action)
				|| "com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_ENDED"
						.equals(action)) {
			AppLogger.debug("MainFragment", "event receiver onReceive(), action:"
					+ action);
			// EXTRA_TRIP must hold a TripEvent, since its fields are read for the log at once.
			TripEvent tripEvent = (TripEvent) intent
					.getSerializableExtra("EXTRA_TRIP");
			AppLogger.debug(
					"DriveMonitor",
					"TripEventReceived:"
							+ tripEvent.getTripId()
							+ "-"
							+ tripEvent.getEventType()
							+ ", pos:"
							+ tripEvent.getGpsLatitude()
							+ ","
							+ tripEvent.getGpsLongitude()
							+ ", sat:"
							+ tripEvent.getGpsSatCount()
							+ ", acc:"
							+ tripEvent.getGpsAccuracy());
			// Only a trip start clears the top speed; updates and trip ends keep it.
			if ("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_STARTED"
					.equals(action)) {
				this.fragment.maxSpeed = 0;
			}
			this.fragment.updateTripStats(tripEvent, 0);
		}
	}
}
