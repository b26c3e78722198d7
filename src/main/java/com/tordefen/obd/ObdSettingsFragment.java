/*
 * Settings screen for the connected dongle: it shows the dongle's serial, versions and saved MAC
 * address, and lists up to five bonded phones. Each action button opens a confirmation dialog with
 * a request code. onActivityResult maps an OK result to an action: 443 forgets the dongle, 777
 * resets the device, 888 empties the slot in selectedIndex, and 999 clears the bonding table. The
 * device actions run on worker threads that post back through the handler, and the remove and
 * clear paths end in a reload through LoadDevicesTask. The listeners and tasks share the devices
 * list and the view fields.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tordefen.obdlibrary.DeviceList;
import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdserverlibrary.params.Params;

public class ObdSettingsFragment extends BaseDialogFragment {
	/**
	 * Holds the last list read by LoadDevicesTask and stays null until that first read.
	 * AddPhoneClickListener and UpdateDeviceThread read it.
	 */
	DeviceList devices;
	/**
	 * Set by confirmRemovePhone and read by onActivityResult for code 888. It stays -1 until a
	 * removal is requested.
	 */
	int selectedIndex = -1;
	/**
	 * The view fields are bound in onCreateView and later changed by LoadDevicesTask.showDevices
	 * and onResume, so they must not be touched before onCreateView has run.
	 */
	Button editPhone1Button;
	Button editPhone2Button;
	Button editPhone3Button;
	Button editPhone4Button;
	Button editPhone5Button;
	Button addPhoneButton;
	Button clearBondingButton;
	TextView phoneName1;
	TextView phoneName2;
	TextView phoneName3;
	TextView phoneName4;
	TextView phoneName5;
	View phonePanel1;
	View phonePanel2;
	View phonePanel3;
	View phonePanel4;
	View phonePanel5;

	/**
	 * Forgets the current dongle and restarts at StartupActivity. commit writes the removal
	 * synchronously before the restart begins, and the stored dongle is cleared before the
	 * controller is shut down. The intent flags start a fresh task holding only the startup
	 * screen, and finish closes this activity.
	 */
	private void resetDongle() {
		// remove saved dongle
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor sed = prefs.edit();
		sed.remove("defaultDongle");
		sed.commit();
		// clear info in manager
		ObdApplication.getInstance().getComponent().setDongle((Dongle) null);
		// terminate service
		CobraOBDServiceApplication.getInstance().serviceKilled = true;
		CobraOBDServiceApplication.getInstance().getController().shutdown();
		// go to startup activity
		Intent i = new Intent(getActivity(), StartupActivity.class);
		// clear backstack, retain only the startup screen
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		getActivity().finish();
	}
	
	/**
	 * Clears the bonding table on a worker thread. Success leads through RefreshDoneRunnable to a
	 * reload with refreshFirst true.
	 */
	private void startRefresh() {
		showWaitDialog(0, null);
		RefreshDevicesThread m_rt = new RefreshDevicesThread(this);
		m_rt.start();
	}
	
	/**
	 * Keeps the slot in two places: in selectedIndex, which onActivityResult uses for code 888,
	 * and in the dialog's bundle under "index".
	 */
	void confirmRemovePhone(int index) {
		selectedIndex = index;
		Bundle b = new Bundle();
		b.putInt("index", selectedIndex);
		showConfirmDialog(getString(R.string.confirm), getString(R.string.confirm_remove_phone), getString(R.string.ok_button), getString(R.string.cancel_button),
				888, b);
	}
	
	/**
	 * UpdateDeviceThread empties the slot by writing revision 0 and an empty serial, then a reload
	 * with refreshFirst false follows.
	 */
	private void updateDevice(int index) {
		showWaitDialog(0, null);
		UpdateDeviceThread m_rt = new UpdateDeviceThread(this, index);
		m_rt.start();
	}
	
	/**
	 * ResetDeviceThread resets the device. Its done runnable only dismisses the wait dialog, so
	 * the phone list is not reloaded afterwards.
	 */
	private void resetDevice() {
		showWaitDialog(0, null);
		ResetDeviceThread m_rt = new ResetDeviceThread(this);
		m_rt.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An action starts only for RESULT_OK with one of the four codes. A cancel, or any other
		// code, falls through to the superclass.
		if (requestCode == 443 && resultCode == Activity.RESULT_OK)
			resetDongle();
		else if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
			resetDevice();
		}
		else if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
			updateDevice(selectedIndex);
		}
		else if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
			startRefresh();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void handleMessage(Message msg) {

	}

	/**
	 * Inflates the layout, fills in the dongle information and attaches a listener to every
	 * button. The phone panels are left as the layout defines them until onResume or
	 * LoadDevicesTask changes them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_settings_obd, container,
				false);
		// back button
		ImageButton backButton = (ImageButton) v.findViewById(R.id.btBack);
		backButton.setOnClickListener(new BackClickListener(this));
		
		// dongle information
		try
		{
			// Any Throwable while reading these values is printed and ignored, so the screen is
			// still built and the buttons below still get their listeners. The serial and ER
			// version are shown only when a dongle is set; the version text does not need one.
			TextView txtSN=(TextView)v.findViewById(R.id.txtSN);	
			Dongle d = ObdApplication.getInstance().getComponent().getDongle();
			if (txtSN!=null)
			{
				String sn = Params.getString("AF");				
				if (d!=null && sn != null)
					txtSN.setText(sn);
			}
			
			TextView txtVersion=(TextView)v.findViewById(R.id.txtVersion);	
			String version = Params.getString("AH");				
			if (version != null)
				txtVersion.setText(version);
			
			TextView txtERVersionView = (TextView)v.findViewById(R.id.txtERVersion);
			String erVersion = Params.getString("AJ");
			if (d!=null && erVersion != null && erVersion.length() > 0)
				txtERVersionView.setText(erVersion);
		}catch (Throwable ignore){ignore.printStackTrace();}
		
		// button discovery new dongle
		Button discoveryButton = (Button) v
				.findViewById(R.id.btDiscovery);
		discoveryButton.setOnClickListener(new DiscoveryClickListener(this));
		// configured dongle MAC address
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());
		String dongleInfo = prefs.getString(
				"defaultDongle", null);
		// The saved value holds newline-separated fields, and the second is the MAC: "a\nb" gives
		// "b". The -1 limit keeps a trailing empty field, so "a\n" gives an empty MAC. A value
		// with no newline leaves macAddress null.
		if (dongleInfo != null) {
			String[] info = dongleInfo.split("\n", -1);
			String macAddress = null;
			if (info.length > 1)
				macAddress = info[1];
			TextView txtMacAddress = (TextView) v
					.findViewById(R.id.txtMacAddress);
			txtMacAddress.setText(macAddress);
		}
		phoneName1 = (TextView) v
				.findViewById(R.id.txtPhoneName1);
		phoneName2 = (TextView) v
				.findViewById(R.id.txtPhoneName2);
		phoneName3 = (TextView) v
				.findViewById(R.id.txtPhoneName3);
		phoneName4 = (TextView) v
				.findViewById(R.id.txtPhoneName4);
		phoneName5 = (TextView) v
				.findViewById(R.id.txtPhoneName5);
		editPhone1Button = (Button) v
				.findViewById(R.id.btEditPhone1);
		editPhone2Button = (Button) v
				.findViewById(R.id.btEditPhone2);
		editPhone3Button = (Button) v
				.findViewById(R.id.btEditPhone3);
		editPhone4Button = (Button) v
				.findViewById(R.id.btEditPhone4);
		editPhone5Button = (Button) v
				.findViewById(R.id.btEditPhone5);
		// Edit button n calls confirmRemovePhone with index n-1, which matches device n-1 in
		// showDevices.
		editPhone1Button.setOnClickListener(new EditPhone1ClickListener(this));
		editPhone2Button.setOnClickListener(new EditPhone2ClickListener(this));
		editPhone3Button.setOnClickListener(new EditPhone3ClickListener(this));
		editPhone4Button.setOnClickListener(new EditPhone4ClickListener(this));
		editPhone5Button.setOnClickListener(new EditPhone5ClickListener(this));
		phonePanel1 = v.findViewById(R.id.phonePanel1);
		phonePanel2 = v.findViewById(R.id.phonePanel2);
		phonePanel3 = v.findViewById(R.id.phonePanel3);
		phonePanel4 = v.findViewById(R.id.phonePanel4);
		phonePanel5 = v.findViewById(R.id.phonePanel5);
		addPhoneButton = (Button)v
				.findViewById(R.id.btAddNewPhone);
		clearBondingButton = (Button)v
				.findViewById(R.id.btClearBondingTable);
		addPhoneButton.setOnClickListener(new AddPhoneClickListener(this));
		clearBondingButton.setOnClickListener(new ClearBondingClickListener(this));
		return v;
	}

	/**
	 * Dialogs are dismissed on each call. The device list is read only for dongle state 32 with a
	 * firmware version ending in 323 or more.
	 */
	@Override
	public void onResume() {
		super.onResume();
		dismissDialogs();
		Dongle dongle = CobraOBDServiceApplication
				.getInstance().getComponent().getDongle();
		// With no dongle, or one not in state 32, the panels and both buttons are hidden and no
		// list is read.
		if (dongle == null || dongle.getState() != 32) {
			phonePanel1.setVisibility(View.GONE);
			phonePanel2.setVisibility(View.GONE);
			phonePanel3.setVisibility(View.GONE);
			phonePanel4.setVisibility(View.GONE);
			phonePanel5.setVisibility(View.GONE);
			addPhoneButton.setVisibility(View.GONE);
			clearBondingButton.setVisibility(View.GONE);
		}
		else {
			int fv = 0;
			try {
				String version = dongle.getFirmwareVersion();
				// The last three characters of the firmware version are parsed as decimal, so
				// "...325" gives 325. A null version, one shorter than three characters or one with
				// a non-digit tail throws and leaves fv at 0, so nothing loads.
				String sv = version.substring(version.length() - 3);
				fv = Integer.parseInt(sv, 10);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			// A version ending in "322" loads nothing. One ending in "323" starts a load with
			// refreshFirst false.
			if (fv >= 323)
				new LoadDevicesTask(this, this, false).execute();
		}
	}
}
