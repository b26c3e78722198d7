/*
 * Runs dongle pairing as ViewFlipper pages, with pairingStep holding the shown index: 0 resumes
 * updates, 1 instructions, 2 scanning, 3 success, 4 failure, 5 Bluetooth off, 6 GPS off. nextStep
 * and previousStep move pairingStage through instruction screens 2 to 7. startDeviceDiscovery then
 * scans, DiscoveryReceiver collects devices, and selectDiscoveredDevice picks one by name and
 * contract serial, rescanning up to five times. bondDevice builds the dongle or requests a bond.
 * onPairingProgress records errorType per checkpoint, which picks the failure text, and each
 * receiver sits in a field that is null while unregistered.
 */
package com.tordefen.obd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.connection.BluetoothDongle;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.log.AppLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class PairingFragment extends BaseDialogFragment {

	private TextView pairTitleText;
	private TextView pairMessageText;
	private ImageView guideImage;
	private ViewFlipper stepFlipper;
	private EditText securityCodeField;
	
	private TextView pairingText;
	private TextView contractText;
	private TextView progressMessageText;
	private TextView errorCodeText;
	private ProgressBar diagnosisProgress;
	private Button abortButton;

	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Filled by DiscoveryReceiver and emptied at the start of each scan round;
	 * selectDiscoveredDevice reads it after the round ends and takes the first match in arrival
	 * order.
	 */
	ArrayList foundDevices = new ArrayList();
	/**
	 * Static, so the chosen device is shared by every instance and outlives this fragment; it is
	 * set here when selectDiscoveredDevice accepts a device.
	 */
	public static BluetoothDevice pairingDevice;

	boolean scanEnabled = true;

	/**
	 * Index of the displayed flipper child and the key of showStep's switch; because it starts at
	 * 0, a first setStep(0) does nothing.
	 */
	int pairingStep = 0;
	
	boolean bondInProgress = false;

	/**
	 * Each receiver field is null while unregistered; the release paths test for null first, since
	 * unregisterReceiver throws on a receiver it does not know.
	 */
	BroadcastReceiver discoveryReceiver;
	BroadcastReceiver bondReceiver;
	/**
	 * Released by unregisterDiscoveryReceiver; discoveryReceiver is instead released by
	 * DiscoveryReceiver itself or by onDestroy.
	 */
	BroadcastReceiver diagReceiver;
	
	/**
	 * Counts rescans after an unmatched round; only nextStep resets it to 0, so at most six rounds
	 * run before the failure page.
	 */
	private int discoveryAttempts = 0;
	
	int retryCount = 0;
	/**
	 * Instruction screen number, kept within 2 to 7 by previousStep and nextStep, and spliced into
	 * resource names in showStep case 1.
	 */
	private int pairingStage = 2;
	
	int diagPollCount = 0;
	/**
	 * Chooses the failure text on page 4: values 1 to 4 pick pairing_error1 to pairing_error4, and
	 * any other value leaves the text blank.
	 */
	int errorType = 0;
	/**
	 * Last diagnosis bitmask reported at progress 60, printed in decimal in the pairing_error3
	 * text.
	 */
	private int diagFlags = 0;

    /**
     * Dials with ACTION_CALL, which needs the call permission; any exception, such as a missing
     * first contract or a refused call, is swallowed, so the click then does nothing.
     */
    final void callCustomerService() {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+ CobraOBDServiceApplication.getInstance().getController().getServerClient().contracts.optJSONObject(0)
											.optString("customerService"))); //$NON-NLS-1$
			startActivity(callIntent);
		} catch (Exception e){}
    }

	/**
	 * Checks run in order: Bluetooth off shows page 5, GPS off shows page 6, and a scan already
	 * running is cancelled and page 0 shown instead of starting another. A new round begins only
	 * when all three checks pass.
	 */
	private void startDeviceDiscovery() {
		if (!bluetoothAdapter.isEnabled()) {
			setStep(5);
		} else if (!((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).
							isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			setStep(6);
		} else if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
			setStep(0);
		} else {
			setStep(2);
			// Register the BroadcastReceiver
			discoveryReceiver = new DiscoveryReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothDevice.ACTION_FOUND); 
			// Registered before startDiscovery so that the started, found and finished broadcasts
			// of this round all reach the receiver.
			getActivity().registerReceiver(discoveryReceiver, filter);
			// Cleared before the scan so that selectDiscoveredDevice sees only this round's
			// results.
			foundDevices.clear();
			
			AppLogger.debug("PairingFragment", "starting Discovery..."); //$NON-NLS-1$
			bluetoothAdapter.startDiscovery();
			// Broadcasts status 16; diagReceiver also receives it when it is registered.
			sendPairingEvent(16);
		}
	}
	
	/**
	 * Runs when a round finishes. The first found device whose name contains either pattern and
	 * matches the contract serial is handed to DevicePairingThread, which ends the search.
	 * Otherwise another round starts until discoveryAttempts reaches 5, after which page 4 shows
	 * with errorType 1.
	 */
	final void selectDiscoveredDevice() {
		// When discovery finished, find the device
		String serialNumber = null;
		for (Iterator iterator = foundDevices.iterator(); iterator.hasNext();) {
			BluetoothDevice currentDevice = (BluetoothDevice) iterator.next();
			if (currentDevice != null && currentDevice.getName()!=null &&
				(currentDevice.getName().indexOf("Cobra 1070")>=0 || 
				 currentDevice.getName().indexOf("1070_")>=0)) {
					serialNumber = CobraOBDServiceApplication.getInstance().getController().getServerClient().contracts.optJSONObject(0).optString("serialNumber");
					// A serial longer than 11 characters is cut to its first 11 and prefixed, so a
					// 14-character serial becomes the prefix plus characters 1 to 11; a serial of
					// 11 or fewer characters is compared to the name unchanged.
					if (serialNumber!=null && serialNumber.length()>11)
						serialNumber = "1070_"+serialNumber.substring(0, 11);
					// An empty serial accepts any device matching the name pattern.
					if (TextUtils.isEmpty(serialNumber) || currentDevice.getName().equals(serialNumber)) {
						pairingDevice = currentDevice;	
						sendPairingEvent(32);
						
						DevicePairingThread dpt = new DevicePairingThread(this, currentDevice);
						dpt.start();
						return;
					} else {
						AppLogger.debug("PairingFragment", "Ignore OBD device "+currentDevice.getName() + 
								" because user associated SN should be"+serialNumber);
					}
				}
		}
		
		// Worked count: after nextStep resets it to 0, unmatched rounds raise it to 1 through 5
		// and start rounds 2 through 6; the sixth unmatched round leads to the failure page.
		if (discoveryAttempts<5) {
			discoveryAttempts++;
			startDeviceDiscovery();
		} else {
			// Logging the contract's deviceId is best effort; a failure here is printed, and the
			// failure page still shows.
			try {
				if (AppLogger.enabled)
					AppLogger.putParam("serialnumber", CobraOBDServiceApplication.getInstance().getController().getServerClient().contracts.optJSONObject(0).optString("deviceId"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			errorType = 1;
			setStep(4);
		}
	}


	/**
	 * Steps the instruction screen back, and at stage 2 leaves for page 0. The forced showStep
	 * redraws the current page without moving the flipper.
	 */
	final void previousStep() {
		if (pairingStage>2) {
			pairingStage--;
			showStep(pairingStep, true);
		}
		else
			setStep(0);
	}
	
	/**
	 * Steps forward: from stage 2, five calls reach stage 7, and the sixth resets both counters
	 * and starts the first scan round.
	 */
	final void nextStep() {
		if (pairingStage<7) {
			pairingStage++;
			showStep(pairingStep, true);
		} else {
			discoveryAttempts = 0;
			retryCount = 0;
			startDeviceDiscovery();
		}
	}
	/**
	 * An unforced call for the page already shown returns at once. A forced call for the same page
	 * skips setDisplayedChild, so no slide animation runs, but it still repeats that page's work
	 * and the analytics event.
	 */
	private void showStep(int stepIndex, boolean force) {
		int check = 0;
		if (pairingStep==stepIndex && !force) {
			return;
		}
		if (pairingStep==stepIndex) check = 1;
		pairingStep = stepIndex;
		if (check == 0) stepFlipper.setDisplayedChild(pairingStep);
		// Pages 0, 5 and 6 keep this default action name for the analytics event.
		int actionResourceId = R.string.ACTION_PAIRING_STEP1;
		switch (stepIndex) {
			case 0:
				// Page 0 undoes page 1: controller updates resume and the component starts again.
				getApp().getController().resumeUpdates();
				getApp().getComponent().start();
				break;
			case 1:
				// The component is stopped and its dongle dropped before pairing mode is switched
				// on, with serviceKilled cleared first.
				getApp().serviceKilled = false;
				getApp().getComponent().stop();
				getApp().getController().pauseUpdates();
				getApp().getComponent().setDongle((Dongle) null);
				getApp().getComponent().setPairingMode(true);
				
				// Resource names come from the stage: stage 3 gives the string pairing_res13,
				// whose value names the drawable. A missing resource gives identifier 0, and
				// getString then throws, so every stage from 2 to 7 needs its entries.
				String drawableName= getString(getResources().getIdentifier("pairing_res1" + pairingStage, "string", getActivity().getPackageName())); //$NON-NLS-1$
				Drawable pairingDrawable= getResources().getDrawable(getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName())); //$NON-NLS-1$
				guideImage.setImageDrawable(pairingDrawable);
	
				// In the same way, stage 7 reads pair_proc_title_17 and pair_proc_text_17.
				pairTitleText.setText(getResources().getIdentifier("pair_proc_title_1"+ pairingStage, "string", getActivity().getPackageName())); //$NON-NLS-1$
				pairMessageText.setText(getResources().getIdentifier("pair_proc_text_1"+ pairingStage, "string", getActivity().getPackageName())); //$NON-NLS-1$
			
				// errorType starts at 1 so that a failure before the first progress checkpoint
				// still shows a message.
				errorType = 1;
				diagFlags = 0;
				
				// Registers diagReceiver here so that the state and progress broadcasts of the
				// coming pairing reach this fragment; a forced redraw replaces the receiver rather
				// than adding a second one.
				registerDongleReceiver();

				actionResourceId = R.string.ACTION_PAIRING_STEP2;
				break;
			case 2:
				actionResourceId = R.string.ACTION_PAIRING_STEP2;
				break;
			case 3:
				actionResourceId = R.string.ACTION_PAIRING_FINISHED_OK;
				// Success leaves pairing mode and releases diagReceiver and bondReceiver; unlike
				// page 4, it does not clear the dongle set by bondDevice.
				getApp().getComponent().setPairingMode(false);
				unregisterDiscoveryReceiver();

				if (bondReceiver != null && getActivity() != null) {
					getActivity().unregisterReceiver(bondReceiver);
					bondReceiver = null;
				}
				break;
			case 4:
				// Failure clears the dongle and leaves pairing mode, while the log upload runs on
				// its own thread, off this one.
				new LibraryShutdownThread(this).start();
				getApp().getComponent().setDongle((Dongle) null);
				getApp().getComponent().setPairingMode(false);
				actionResourceId = R.string.ACTION_PAIRING_FINISHED_ERROR;
				unregisterDiscoveryReceiver();
	
				if (bondReceiver != null && getActivity() != null) {
					getActivity().unregisterReceiver(bondReceiver);
					bondReceiver = null;
				}
				
				if (errorCodeText != null) {
					// Example: errorType 3 with diagFlags 0x1010 formats pairing_error3 with 4112,
					// while errorType 0, set at progress 90, gives an empty text.
					switch (errorType) {
					default:
						errorCodeText.setText("");
						break;
					case 1:
						errorCodeText.setText(getString(R.string.pairing_error1));
						break;
					case 2:
						errorCodeText.setText(getString(R.string.pairing_error2));
						break;
					case 3:
						errorCodeText.setText(getString(R.string.pairing_error3, ""+(diagFlags)));
						break;
					case 4:
						errorCodeText.setText(getString(R.string.pairing_error4));
						break;
					}
					
				}
				break;
		}
		// A Google Analytics event naming the page's action is sent on every call that gets past
		// the early return.
		CobraOBDServiceApplication
				.getInstance()
				.getTracker()
				.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(getString(R.string.APP_INFO)).setAction(getString(actionResourceId)).setLabel("Acme Tracker").build()); //$NON-NLS-1$
	}

	/**
	 * If the device is already bonded, a dongle is built with the first contract's pin and a
	 * protocol version chosen by name, stored on the component, and status 48 broadcast.
	 * Otherwise, or when createDongle returns null, a bond-state receiver is registered once and a
	 * bond is requested, and the outcome arrives through BondStateReceiver.
	 */
	@SuppressLint("NewApi")
	void bondDevice(BluetoothDevice currentDevice) {
		
		
		AppLogger.debug("PairingFragment", "Device bond state:"+currentDevice.getBondState()); //$NON-NLS-1$
	
		bondInProgress = false;
		
		if (currentDevice.getBondState()==BluetoothDevice.BOND_BONDED) { 
			String pinCode;

			BluetoothDongle nd = getApp().getComponent().createDongle(getActivity().getApplicationContext(), 
					currentDevice.getAddress(), currentDevice.getName());
			if (nd != null)
			{

				pinCode = CobraOBDServiceApplication.getInstance().getController().getServerClient().contracts.optJSONObject(0).optString("pinCode");
				nd.setPinCode(pinCode);
				AppLogger.debug("PairingFragment", "Set pinCode");
				// Names with the underscore prefix get protocol 2, and all other names get
				// protocol 1.
				if (nd.getDeviceName().startsWith("1070_")) {
					AppLogger.debug("PairingFragment", "this is a dongle with new Fw, switching to protocol 2");						
					CobraOBDServiceApplication.getInstance().getComponent().setProtocolVersion(2);
				} else {
					AppLogger.debug("PairingFragment", "this is a dongle with old Fw, switching to protocol 1");								
					CobraOBDServiceApplication.getInstance().getComponent().setProtocolVersion(1);
				}
				getApp().getComponent().setDongle(nd);

				if (currentDevice.getBondState()==BluetoothDevice.BOND_BONDED) {
					sendPairingEvent(48);					
					return;
				}
			}
		}
		
		// Registered only when absent, so repeated attempts share one receiver instead of stacking
		// registrations.
		if (bondReceiver==null) {
			bondReceiver = new BondStateReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			getActivity().registerReceiver(bondReceiver, filter);
		}
		

		// The device is fetched again from the adapter by its address before bonding.
		BluetoothDevice   blueToothDevice =	bluetoothAdapter.getRemoteDevice(currentDevice.getAddress());
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
				getApp().getComponent().createDongle(getActivity().getApplicationContext(), 
						blueToothDevice.getAddress(), blueToothDevice.getName());
				blueToothDevice.createBond();
			} else {
				// createBond is not public before API 19
				Method m = blueToothDevice.getClass().getMethod("createBond");
				// The reflected call's Boolean is only printed; any reflection failure lands in
				// the catch below and is printed too.
				Boolean result = (Boolean)m.invoke(blueToothDevice);
				System.out.println("bond result:"+result);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the device as the default with its pin, under both a shared key and a per-address
	 * key. Nothing is written unless isResumed() holds and getActivity() is non-null.
	 */
	void registerDefaultDevice(BluetoothDevice currentDevice, String pinCode) {
		AppLogger.debug("PairingFragment", "Registering default device:"+currentDevice.getAddress()); //$NON-NLS-1$				
		if (isResumed()) {
			if (getActivity()!=null) {
				SharedPreferences.Editor editor = 
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
				// The default entry stores name and address separated by a newline; the pin is
				// also kept under the address followed by _pinCode, so each dongle keeps its own
				// pin.
				editor.putString("defaultDongle", currentDevice.getName()+"\n"+currentDevice.getAddress()); //$NON-NLS-1$
				editor.putString("pinCode", pinCode);
				editor.putString(currentDevice.getAddress()+"_"+"pinCode", pinCode);
				// commit writes synchronously, and its boolean result is not checked.
				editor.commit();
			}
		}
	}
	
    /**
     * Unforced, so asking for the page already shown does nothing; nextStep and previousStep use
     * the forced form to redraw.
     */
    void setStep(int stepIndex)
    {
    	showStep(stepIndex, false);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.pairing_procedure_layout, container, false);
		
		// Here goes anything view related
		pairTitleText = (TextView)v.findViewById(R.id.txtPairTitle1);
		pairMessageText = (TextView)v.findViewById(R.id.txtPairMsg1);
		guideImage = (ImageView)v.findViewById(R.id.guideImg1b);
		securityCodeField = (EditText) v.findViewById(R.id.txtSecurityCode); 
		
		stepFlipper = (ViewFlipper)v.findViewById(R.id.guideContainer);
		stepFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
		stepFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
		
		pairingText = (TextView)v.findViewById(R.id.pairingTxt);
		contractText = (TextView)v.findViewById(R.id.contractTxt);
		progressMessageText = (TextView)v.findViewById(R.id.txtProgressMessage);
		errorCodeText = (TextView)v.findViewById(R.id.txtErrorCode); 
		
		diagnosisProgress = (ProgressBar)v.findViewById(R.id.diagnosisProgress);
		// Tints the progress bar opaque red, with SRC_IN replacing its colour.
		diagnosisProgress.getProgressDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
				
		Button btnProceed1; 
		Button btnProceed3; 
		Button btnProceed5; 
		Button btnProceed6; 
		Button btnTryAgain;
		Button btnPairBack;
		Button btnCallCustomerNumber;
		Button btnCallCustomerNumber2;
		Button btnCallCustomerNumber2b;
		Button btnProceed1b; 

		btnProceed1 = (Button)v.findViewById(R.id.btProceed1);
		btnProceed1b = (Button)v.findViewById(R.id.btProceed1b);

		btnProceed5 = (Button)v.findViewById(R.id.btProceed5);
		btnProceed6 = (Button)v.findViewById(R.id.btProceed6);
		
		btnPairBack = (Button)v.findViewById(R.id.btPairBack);
		btnTryAgain = (Button)v.findViewById(R.id.btTryAgain);
		
		btnProceed3 = (Button)v.findViewById(R.id.btProceed3);

		
		btnCallCustomerNumber = (Button)v.findViewById(R.id.btCallCustomerNumber);
		btnCallCustomerNumber2 = (Button)v.findViewById(R.id.btCallCustomerNumber2);
		btnCallCustomerNumber2b = (Button)v.findViewById(R.id.btCallCustomerNumber2b);

		btnProceed1.setOnClickListener(new StateOneClickListener(this));
		btnProceed1b.setOnClickListener(new NextStepClickListener(this));
		btnProceed5.setOnClickListener(new EnableBluetoothClickListener(this));
		btnProceed6.setOnClickListener(new EnableGpsClickListener(this));

		btnTryAgain.setOnClickListener(new StateZeroClickListener(this));
		btnPairBack.setOnClickListener(new PairingBackClickListener(this));

		btnCallCustomerNumber.setOnClickListener(new CallCustomerNumberClickListener(this));
		btnCallCustomerNumber2.setOnClickListener(new CallCustomerNumber2ClickListener(this));
		// This button dials customer service through callCustomerService.
		btnCallCustomerNumber2b.setOnClickListener(new CallCustomerClickListener(this));

		// Cancel sends message 999, which handleMessage turns into a restart of MainActivity.
		btnProceed3.setOnClickListener(new CancelPairingClickListener(this));
		abortButton = (Button)v.findViewById(R.id.btAbortPairing);
		// Abort opens a confirm dialog with code 576, the code that onActivityResult treats as a
		// confirmed abort.
		abortButton.setOnClickListener(new AbortPairingClickListener(this));
		
 		// Bluetooth is checked before GPS. Its enable page is shown at once; setStep below then
 		// returns at once, since pairingStep already equals its argument.
 		if (!bluetoothAdapter.isEnabled()) {
			AppLogger.debug("PairingFragment", "Bluetooth not enabled"); //$NON-NLS-1$
			setStep(5);
		} else if (!((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).
				isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			setStep(6);
		}
		// The argument always equals pairingStep, so this call returns at once without touching
		// the flipper or running any page's work.
		setStep(pairingStep);
		
		return v;
	}
	
	
	/**
	 * Releases diagReceiver only. If unregisterReceiver throws, the exception is printed and the
	 * field stays set, so a later call tries again.
	 */
	void unregisterDiscoveryReceiver() {
		if (diagReceiver != null && getActivity()!=null) {
			try {
				getActivity().unregisterReceiver(diagReceiver);
				diagReceiver = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}

	/**
	 * Request codes chain system screens: 111 opens the Bluetooth enable request as 222, and 333
	 * opens location settings as 444, both ignoring resultCode. 222 with RESULT_OK, and any result
	 * for 444, recheck GPS and show page 6 if it is still off, else page 0. 576 with RESULT_OK
	 * aborts to page 4, and 777 with RESULT_OK refreshes; all other results, such as a declined
	 * 222, go to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.debug("PairingFragment", "onActivityResult:"+requestCode+","+resultCode); //$NON-NLS-1$
		
		if (requestCode == 576 && resultCode==Activity.RESULT_OK) {
				
				// Both receivers are released before page 4 shows, so neither receives broadcasts
				// after the abort.
				if (bondReceiver!=null) {
					getActivity().unregisterReceiver(bondReceiver);
				}
				bondReceiver = null;
				unregisterDiscoveryReceiver();
				
				setStep(4);
		
		} else
			
		if (requestCode==111) {
			Intent i = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(i, 222);
		} else if (requestCode==222 && resultCode==Activity.RESULT_OK) {
			if (!((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).
					isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				setStep(6);
			} else
				setStep(0);
		} else if (requestCode==333) {
			Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(i, 444);
		} else if (requestCode==444) {
			if (!((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).
					isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				setStep(6);
			} else
				setStep(0);
		} else if (requestCode==777 && resultCode==Activity.RESULT_OK) {

			ObdApplication.getInstance().getComponent().refresh();
			
			// The completion dialog is posted through the handler to run 500 ms after the refresh
			// call returns.
			handler.postDelayed(new CompletionDialogRunnable(this), 500);
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Progress arrives as fixed checkpoints. Several raise errorType, so a failure afterwards
	 * shows the stage reached. Other values only move the bar. Ignored unless isResumed() holds.
	 */
	public void onPairingProgress(int progress, int diagnosisReport, Object params)
	{
		if (!isResumed()) return;
		
		// The bar takes every value, including values that the switch below ignores.
		diagnosisProgress.setProgress(progress);
		
		// errorType climbs with the checkpoints: 10 sets 1, 25 sets 2, 50 sets 3, 80 sets 4, and
		// 90 clears it to 0, so page 4 names the last checkpoint reached.
		switch (progress) {
		case 10:
			progressMessageText.setText(getString(R.string.pairing_msg10));
			errorType = 1;
			break;
		case 20:
			progressMessageText.setText(getString(R.string.pairing_msg20));
			break;
		case 25:
			progressMessageText.setText(getString(R.string.pairing_msg25));
			errorType = 2;
			break;
		case 30:
			progressMessageText.setText(getString(R.string.pairing_msg30));
			break;
		case 40:
			progressMessageText.setText(getString(R.string.pairing_msg40));
			break;
		case 50:
			progressMessageText.setText(getString(R.string.pairing_msg50));
			errorType = 3;
			break;
		case 55:
			progressMessageText.setText(getString(R.string.pairing_msg55));
			break;
		case 60:
			// pick the message for the first error flag set in the report
			String diag = "";
			// Precedence example: report 0x1004 has both the 0x1000 and 4 bits, and the 0x1000
			// test comes first, so diag_vin is shown; a report with none of these bits gives an
			// empty diag.
			if ((diagnosisReport&0x10)>0 || (diagnosisReport&0x20)>0) {
				diag = getString(R.string.diag_er);
			} else
				if ((diagnosisReport&0x1000)>0 || (diagnosisReport&0x2000)>0) {
					diag = getString(R.string.diag_vin);
				} else
					if ((diagnosisReport&4)>0) {
						diag = getString(R.string.diag_gps);
					} else
						if ((diagnosisReport&0x100)>0) {
							diag = getString(R.string.diag_engine_on);
						}
			progressMessageText.setText(getString(R.string.pairing_msg60, diag)); 
			// Kept for the pairing_error3 text in case the pairing later fails.
			diagFlags = diagnosisReport;
			break;
		case 70:
			progressMessageText.setText(getString(R.string.pairing_msg70));
			break;
		case 80:
			progressMessageText.setText(getString(R.string.pairing_msg80));
			errorType = 4;
			break;
		case 90:
			progressMessageText.setText(getString(R.string.pairing_msg90));
			errorType = 0;
			break;
		case 100:
			progressMessageText.setText(getString(R.string.pairing_msg100));
			break;
		}
		
		
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Fetched here, before onCreateView and startDeviceDiscovery read it.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Only message 999 is handled: dialogs are dismissed, bond and diag receivers released, and
	 * MainActivity restarted 500 ms later by RestartMainActivityRunnable, which also finishes the
	 * current activity.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 999:
			dismissDialogs();
			
			if (bondReceiver!=null) {
				getActivity().unregisterReceiver(bondReceiver);
			}
			bondReceiver = null;
			unregisterDiscoveryReceiver();

			
			handler.postDelayed(new RestartMainActivityRunnable(this), 500);

			break;
		default:
			break;
		}
	}

	/**
	 * Broadcasts a status code: 16 for scan started, 32 for device chosen, 48 for bonded dongle
	 * stored. diagReceiver also listens for this action. Skipped when getActivity() is null.
	 */
	public void sendPairingEvent(int state) {
		if (getActivity()!=null) {
			Intent ioBTIntent = new Intent("com.tordefen.obdlibrary.ACTION_DONGLE_PAIRING_EVENTS");
			ioBTIntent.putExtra("EXTRA_PAIRING_STATUS", state);
			getActivity().sendBroadcast(ioBTIntent);
		}
	}

	/**
	 * Synchronized on the fragment. Any existing diagReceiver is unregistered first, so repeated
	 * entries to page 1 keep a single PairingStateReceiver registered. The poll count is reset for
	 * the new receiver, and the filter includes the pairing events that this fragment broadcasts
	 * itself.
	 */
	synchronized void registerDongleReceiver() {
		
		diagPollCount = 0;
		if ( diagReceiver!=null) {
			getActivity().unregisterReceiver(diagReceiver);
		}
		diagReceiver = new PairingStateReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED");
		filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED");
		filter.addAction("com.tordefen.obdserverLibrary.ACTION_DIAG_FINISHED");
		filter.addAction("com.tordefen.obdserverLibrary.ACTION_DIAG_PROGRESS_UPDATE");
		filter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_PAIRING_EVENTS");
		
		getActivity().registerReceiver(diagReceiver, filter);
		AppLogger.debug("PairingFragment", "DiagInstaller Receiver registered"); //$NON-NLS-1$		
	}
	
	
	/**
	 * Each stop releases the bond and diag receivers; discoveryReceiver is left to
	 * DiscoveryReceiver itself or to onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (bondReceiver!=null) {
			getActivity().unregisterReceiver(bondReceiver);
		}
		bondReceiver = null;
		unregisterDiscoveryReceiver();
	}
	
	@Override
	public void onDestroy() {
		// Unregisters a receiver whose round has not finished yet, and cancels any running scan,
		// before the superclass call.
		if (discoveryReceiver != null) {
			getActivity().unregisterReceiver(discoveryReceiver);
			discoveryReceiver = null;
		}
		if (bluetoothAdapter!=null && bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		super.onDestroy();
	}


}
