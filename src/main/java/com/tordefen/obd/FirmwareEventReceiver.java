package com.tordefen.obd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tordefen.obdlibrary.Record;
import com.tordefen.obdlibrary.log.AppLogger;

/**
 * Shows firmware-upgrade progress. Code 1 uses the OBD texts; any other code uses the ER texts.
 */
class FirmwareEventReceiver extends BroadcastReceiver {
	final MainFragment fragment;

	FirmwareEventReceiver(MainFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int progressCount = 0;
		this.fragment.firmwareUpgradePanel.setVisibility(View.VISIBLE);
		// The button keeps its space and is shown again only at stage 6.
		this.fragment.closeFirmwarePanelButton.setVisibility(View.INVISIBLE);
		Record event = (Record) intent
				.getSerializableExtra("EXTRA_FW_UPGRADE_EVENT");
		AppLogger.debug("MainFragment", "Firmware event received!");
		String[] progressMessages;
		if (event.getCode() == 1) {
			this.fragment.firmwareMessageView.setText(this.fragment.getString(
					R.string.obd_firmware_upgrade_message, "OBD", event.getDescription()));
			// Seven entries, one per stage 0-6, indexed by getStage(). The last entry stays
			// empty until stage 6 fills it.
			progressMessages = new String[] {
					this.fragment.getString(R.string.downloading_new_firmware),
					this.fragment.getString(R.string.obd_fw_started),
					this.fragment.getString(R.string.copying_new_firmware),
					this.fragment.getString(R.string.flashing_new_firmware),
					this.fragment.getString(R.string.waiting_reconnect),
					this.fragment.getString(R.string.verifying_new_firmware), "" };
		} else {
			this.fragment.firmwareMessageView.setText(this.fragment.getString(
					R.string.obd_firmware_upgrade_message, "ER", event.getDescription()));
			progressMessages = new String[] {
					this.fragment.getString(R.string.er_downloading),
					this.fragment.getString(R.string.er_fw_started),
					this.fragment.getString(R.string.er_copying),
					this.fragment.getString(R.string.flashing_er_fw),
					this.fragment.getString(R.string.waiting_reconnect),
					this.fragment.getString(R.string.verifying_er_fw), "" };
		}
		// Stages map to a fixed progress value. Only stage 2 scales with the copy progress: 50
		// gives 10 + 30 = 40. Stage 6 leaves the progress at 0.
		switch (event.getStage()) {
		case 0:
			progressCount = 5;
			break;
		case 1:
			progressCount = 10;
			break;
		case 2:
			progressCount = 10
					+ ((int) (60.0d * (((double) event.getProgress())
							/ 100.0d)));
			break;
		case 3:
			progressCount = 80;
			break;
		case 4:
			progressCount = 85;
			break;
		case 5:
			progressCount = 90;
			break;
		case 6:
			this.fragment.closeFirmwarePanelButton.setVisibility(View.VISIBLE);
			// A result of 0 means success. Any other value shows the failure text.
			switch (event.getResult()) {
			case 0:
				if (event.getCode() == 1) {
					progressMessages[6] = this.fragment.getString(
							R.string.firmware_upgraded, event.getDescription());
				} else {
					progressMessages[6] = this.fragment.getString(R.string.er_upgraded,
							event.getDescription());
				}
				break;
			default :
				progressMessages[6] = this.fragment.getString(R.string.firmware_failed);
				break;
			}
			break;
		}
		this.fragment.firmwareProgressBar.setProgress(progressCount);
		// The stage must be 0-6, because it indexes progressMessages.
		this.fragment.firmwareDetailView
				.setText(progressMessages[event.getStage()]);
	}
}
