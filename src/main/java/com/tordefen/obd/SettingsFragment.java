/*
 * Builds the settings screen from default shared preferences and Params, and wires each row to a
 * listener class that calls back into this fragment. Most toggles read their stored value once in
 * onCreateView and show it as enabled or disabled text. Garage mode goes through a ServerFlagTask
 * instead: the stored value and label flip only when handleMessage receives message 400 without an
 * Exception. Results from dialogs and other screens come back through onActivityResult by request
 * code.
 */
package com.tordefen.obd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdserverlibrary.params.Params;

public class SettingsFragment extends BaseDialogFragment {
	private TextView serialText;
	private TextView vinText;
	private TextView languageText;
	private TextView unitsText;
	private View devFunctionsLayout;
	private TextView garageModeText;
	
	/**
	 * These four flags mirror stored preferences; onCreateView overwrites the field defaults with
	 * the stored values.
	 */
	boolean foregroundServiceEnabled;
	boolean passcodeEnabled = false;
	boolean garageMode = false;
	boolean gpsAlarm = true;
	
	TextView gpsAlarmText;
	TextView passcodeText;
	TextView foregroundText;
	Button changePasscodeButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_settings_new,
				container, false);
		devFunctionsLayout = rootView.findViewById(R.id.devFuncitonsLayout);
		devFunctionsLayout.setVisibility(View.GONE);

		Switch wifiSwitch = (Switch) rootView.findViewById(R.id.swWiFi);
		// The preference values below are read from this object once per view creation; onResume
		// rereads only the units.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// passcode_mode is stored as a string: only "1" enables it, and a missing value or any
		// other string counts as disabled.
		passcodeEnabled = "1".equals(sp.getString("passcode_mode", null));
		foregroundServiceEnabled = sp.getBoolean("foreground_service_enabled", true);
		wifiSwitch.setChecked(sp.getBoolean("wifi_only_mode", false));
		wifiSwitch.setOnCheckedChangeListener(new WifiOnlyCheckListener(this));

		Button updateConfigButton = (Button) rootView.findViewById(R.id.btConfigPolling);
		updateConfigButton.setOnClickListener(new PollingSettingsClickListener(this));

		Button tripReportButton = (Button) rootView.findViewById(R.id.btTripReport);
		tripReportButton.setOnClickListener(new TripReportButtonListener(this));

		// If the package lookup fails, the version text keeps whatever the layout gives it.
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String version = pInfo.versionName;
			TextView versionText = (TextView) rootView.findViewById(R.id.txtVersion);
			versionText.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Button tripDeleteButton = (Button) rootView.findViewById(R.id.btDeleteTrips);
		tripDeleteButton.setOnClickListener(new DeleteAllTripsListener(this));

		Button changePasswordButton = (Button) rootView.findViewById(R.id.btChangePassword);
		changePasswordButton.setOnClickListener(new PasswordSettingsOpenListener(this));
		// The password button and the problem-report button get listeners but start hidden.
		changePasswordButton.setVisibility(View.GONE);

		Button changeSecCodeButton = (Button) rootView.findViewById(R.id.btChangeSecCode);
		changeSecCodeButton.setOnClickListener(new SecCodeSettingsOpenListener(this));

		Button reportProblemButton = (Button) rootView.findViewById(R.id.btSendReportUser);
		reportProblemButton.setOnClickListener(new SendLogClickListener(this));
		reportProblemButton.setVisibility(View.GONE);

		Button fullLogButton = (Button) rootView.findViewById(R.id.btSendLog);
		fullLogButton.setOnClickListener(new SendLogClickListener(this));

		unitsText = (TextView) rootView.findViewById(R.id.txtUnits);
		// A Throwable anywhere in this block is printed and skips only the rest of the block. A
		// failure on the VIN row, for example, leaves the language and units rows without
		// listeners, while the rows after the block are still set up.
		try {
			serialText = (TextView) rootView.findViewById(R.id.txtSN);
			// The serial row is optional in the layout. When present, it opens the OBD settings
			// screen on tap and keeps its layout text if Params has no value.
			if (serialText != null) {
				String serialString = Params.getString("AF");
				if (serialString != null) {
					serialText.setText(serialString);
				}
				serialText.setClickable(true);
				serialText.setOnClickListener(new OpenObdSettingsClickListener(this));
			}
			vinText = (TextView) rootView.findViewById(R.id.txtVIN);
			String vinString = Params.getString("AX");
			if (vinString != null) {
				// Any value containing VIN in any letter case shows as NOT AVAILABLE, so "no vin"
				// would be replaced; a null value shows the unknown string.
				if (vinString.toUpperCase().indexOf("VIN") >= 0) {
					vinString = "NOT AVAILABLE";
				}
				vinText.setText(vinString);
			} else {
				vinText.setText(R.string.unknown);
			}
			languageText = (TextView) rootView.findViewById(R.id.txtLanguage);
			languageText.setClickable(true);
			languageText.setOnClickListener(new LanguageTextClickListener(this));
			String language = sp.getString("language", "en");
			// Only "sk" shows Slovenčina; "en" and any other stored code show English, matching
			// the two codes that request 888 writes.
			if ("sk".equals(language)) {
				language = "Slovenčina";
			} else {
				language = "English";
			}
			languageText.setText(language);
			unitsText.setClickable(true);
			unitsText.setOnClickListener(new UnitsSettingsClickListener(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}

		garageModeText = (TextView) rootView.findViewById(R.id.txtGarageMode);
		garageModeText.setClickable(true);

		gpsAlarmText = (TextView) rootView.findViewById(R.id.txtGpsAlarm);
		gpsAlarmText.setClickable(true);
		gpsAlarmText.setOnClickListener(new GpsAlarmToggleListener(this));

		changePasscodeButton = (Button) rootView.findViewById(R.id.btChangePasscode);
		changePasscodeButton.setOnClickListener(new PasscodeOpenClickListener(this));

		passcodeText = (TextView) rootView.findViewById(R.id.txtUsePasscode);
		passcodeText.setClickable(true);
		passcodeText.setOnClickListener(new PasscodeToggleListener(this));
		passcodeText.setText(passcodeEnabled ? R.string.enabled : R.string.disabled);
		// The change-passcode button is hidden only at creation time; nothing in this class shows
		// it again.
		if(!passcodeEnabled) {
			changePasscodeButton.setVisibility(View.GONE);
		}

		foregroundText = (TextView) rootView.findViewById(R.id.txtUseForeground);
		foregroundText.setClickable(true);
		foregroundText.setOnClickListener(new NotificationToggleListener(this));
		foregroundText.setText(foregroundServiceEnabled ? R.string.enabled : R.string.disabled);

		garageModeText.setOnClickListener(new GarageModeClickListener(this));

		// Garage mode defaults to off and GPS alarm to on when nothing is stored.
		garageMode = sp.getBoolean("garage_mode", false);
		garageModeText.setText(garageMode ? R.string.enabled : R.string.disabled);

		gpsAlarm = sp.getBoolean("gps_alarm", true);
		gpsAlarmText.setText(gpsAlarm ? R.string.enabled : R.string.disabled);

		return rootView;
	}

	/**
	 * The text stays unclickable until handleMessage gets message 400, so repeated taps can't send
	 * more requests meanwhile. The task gets the inverse of the current value, but garageMode
	 * itself changes only on success.
	 */
	final void toggleGarageMode() {
		garageModeText.setClickable(false);
		showWaitDialog(0, null);
		Boolean flag = Boolean.valueOf(!garageMode);
		ServerFlagTask task = new ServerFlagTask(handler);
		task.execute(flag);
	}

	public void showPollingSettings() {
		PollingSettingsDialog dialog = new PollingSettingsDialog();
		dialog.show(getFragmentManager(), "polling_settings");
	}

	/**
	 * Replaces the container with the units screen and adds it to the back stack, so Back returns
	 * here and onResume refreshes the units summary.
	 */
	final void showUnitsSettings() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right,
				R.anim.slide_out_left, android.R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.container, new SettingsUnitsFragment(), "settings_units");
		transaction.addToBackStack("settings_units");
		transaction.commit();
	}

	final void showLanguageDialog() {
		LanguageDialogFragment dialog = new LanguageDialogFragment();
		// Request code 888 makes the dialog's result arrive in onActivityResult below.
		dialog.setTargetFragment(this, 888);
		dialog.show(getFragmentManager(), "language_dialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code acts only on RESULT_OK; a canceled result for any of them falls
		// through to the superclass.
		if (requestCode == 454 && resultCode == Activity.RESULT_OK) {
			new DataExportThread(this).start();
		} else if(requestCode == 888 && resultCode == Activity.RESULT_OK) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			// For 888, data must be non-null; a missing index extra reads 0, which selects
			// English.
			int selected = data.getIntExtra("index", 0);
			String language = "en";
			// Index 1 gives "sk" and any other index keeps "en"; the choice is only saved here,
			// and nothing on this screen is reloaded.
			switch(selected) {
				case 1: language = "sk"; break;
			}
			editor.putString("language", language);
			editor.apply();
			showMessageDialog(getString(R.string.alert), getString(R.string.restart_app), 999, null);
		} else {
			if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
				ObdApplication.getInstance().getComponent().reset();
				handler.postDelayed(new CompletionMessageRunnable(this), 500);
			} else {
				if (requestCode == 594 && resultCode == Activity.RESULT_OK) {
					//disable foreground service
					foregroundServiceEnabled = false;
					showWaitDialog(0, null);
					new WifiOnlyDisableThread(this).start();

				}else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	@Override
	public void handleMessage(Message message) {
		switch(message.what) {
		case 400:
			// Clickability returns on success and failure alike, undoing what toggleGarageMode
			// set.
			garageModeText.setClickable(true);
			AppLogger.debug("Settings", "garage mode:" + message.obj);
			dismissDialogs();
			if(message.obj instanceof Exception) {
				handler.postDelayed(new GarageModeErrorRunnable(this), 200);
			} else {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
				// garageMode flips only here: with garageMode false, a successful reply stores
				// true and shows enabled; commit writes the preference synchronously.
				garageMode = !garageMode;
				edit.putBoolean("garage_mode", garageMode);
				edit.commit();
				garageModeText.setText(garageMode ? R.string.enabled : R.string.disabled);
			}
		break;
		}
	}

	// Refreshes the units summary each time the fragment comes back
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// With nothing stored, the summary reads "km/h - dd/MM/yyyy - 24h".
		String dunits = sp.getString("distance_units", "km/h");
		String timeunits = sp.getString("date_format", "dd/MM/yyyy");
		String timeformat = sp.getString("time_format", "24h");

		unitsText.setText(dunits + " - " + timeunits + " - " + timeformat);
	}
}
