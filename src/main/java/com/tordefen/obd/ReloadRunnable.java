/*
 * Delayed by EventReceiver, it marks the fragment as disconnected only if the dongle still reports
 * state 0 and the fragment is ready: it disables both icons, sets speed to unknown and zero, and
 * redraws mileage.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdserverlibrary.params.Params;

class ReloadRunnable implements Runnable {
	final EventReceiver receiver;

	ReloadRunnable(EventReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		Dongle dongle = this.receiver.fragment.getApp().getComponent()
				.getDongle();
		if (dongle != null && dongle.getState() == 0
				&& this.receiver.fragment.isDongleReady()) {
			this.receiver.fragment.connStateIcon.setEnabled(false);
			this.receiver.fragment.engineStateIcon.setEnabled(false);
			this.receiver.fragment.speedText
					.setText(R.string.unknown);
			this.receiver.fragment.speedView.setCurrentValue(0);
			int au = Params.getInt("AU");
			// Stored AU 12345 with distanceScale 1 shows "1234.5"; zero or a negative value shows
			// unknown.
			if (au > 0) {
				float mileage = (au / 10.0f)
						/ this.receiver.fragment.distanceScale;
				this.receiver.fragment.mileageText.setText(String.format(
						"%.1f %s", mileage, this.receiver.fragment.distanceUnit));
			} else {
				this.receiver.fragment.mileageText
						.setText(R.string.unknown);
			}
		}
	}
}
