/*
 * Runs a long-lived Android service whose own worker thread connects to an OBD dongle over
 * Bluetooth, authenticates it with a PIN, reads its identity and version data, and then polls it
 * repeatedly and moves its stored records into local storage. onStartCommand prepares everything:
 * it loads the interval preferences, registers a Bluetooth state receiver, and starts mainThread
 * with this object as its body. run then loops, switching on the dongle state: state 0 runs the
 * connect-and-handshake sequence and state 32 runs a poll. Results reach the rest of the app only
 * as package-scoped broadcasts and a status notification. The mainThread object also serves as the
 * monitor that onStartCommand, releaseOtapLock, stopService and onDestroy notify to cut the loop's
 * wait short, and the shared AppComponent session supplies the dongle and the foreground, trip and
 * firmware-update flags.
 */
package com.tordefen.obdlibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.tordefen.obdlibrary.command.AltClockRequest;
import com.tordefen.obdlibrary.command.ClearRequest;
import com.tordefen.obdlibrary.command.DataReply;
import com.tordefen.obdlibrary.command.DeviceInfoReply;
import com.tordefen.obdlibrary.command.FullStatusReply;
import com.tordefen.obdlibrary.command.PairReply;
import com.tordefen.obdlibrary.command.Reply;
import com.tordefen.obdlibrary.command.ResponseFrame;
import com.tordefen.obdlibrary.command.ResponsePacket;
import com.tordefen.obdlibrary.command.StatusRequest;
import com.tordefen.obdlibrary.command.ValueRequest;
import com.tordefen.obdlibrary.command.WriteRequest;
import com.tordefen.obdlibrary.connection.BluetoothDongle;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.gps.GpsManager;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.LogRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * The service instance is itself the Runnable executed by mainThread, so all fields below are
 * shared between the main looper callbacks and that worker thread.
 */
public class CobraMainService extends Service implements Runnable {
	
	/**
	 * Holds the worker thread and is also the lock object: every wait and notifyAll in this class
	 * synchronizes on it. It stays null until onStartCommand starts a loop.
	 */
	Thread mainThread = null;
	
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Created in onStartCommand only after the worker thread has started, so the connect branch of
	 * run checks it for null before use.
	 */
	GpsManager gpsTracker;
	private BluetoothStateReceiver stateReceiver;
	/**
	 * Loop flag for run. It is set true just before the thread starts, is cleared by onDestroy,
	 * and is checked on every pass and while waiting for a connection.
	 */
	boolean running=false;
	/**
	 * Milliseconds the loop waits at the end of a pass. Each branch of run sets it before the
	 * wait.
	 */
	long pollDelay=10000L;
	/**
	 * Set from the EXTRA_INTERACTIVE extra. It selects the active rather than the background
	 * polling interval, both for the record-reading budget and for the next delay.
	 */
	private boolean interactive=false;
	/**
	 * Index of the last record saved. A record with the same index is deleted without being stored
	 * again. It is reset to -1 on each new connection, so the first record read is never treated
	 * as a duplicate.
	 */
	private int lastRecordIndex=-1;
	/**
	 * These four intervals are defaults in milliseconds. onStartCommand replaces them with
	 * preference values given in seconds.
	 */
	private long btBackgroundInterval=30 * 1000L;
	private long btActiveInterval=10 * 1000L;
	long pollingBackgroundInterval=10 * 1000L;
	private long pollingActiveInterval=1 * 1000L;
	/**
	 * Kept as a field so the previous alarm player can be released before a new one is created.
	 */
	private MediaPlayer alarmPlayer=null;
	
	/**
	 * Fetched lazily in onStartCommand. run and updateNotification dereference it, so both rely on
	 * onStartCommand having run first.
	 */
	private AppComponent session;
	



	/**
	 * Builds an ongoing, non-dismissable notification. Tapping it launches an activity through the
	 * custom START_OBD_APPLICATION action, and bigIcon is a drawable resource decoded into the
	 * large-icon bitmap.
	 */
	private Notification buildNotification(String text, int icon, int bigIcon) {
		Intent launchIntent = new Intent(
				"com.tordefen.obdlibrary.START_OBD_APPLICATION");

		PendingIntent pIntent = PendingIntent.getActivity(this, 0, launchIntent,
				0);

		Bitmap icon2 = BitmapFactory.decodeResource(
				this.getResources(), bigIcon);

		android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(
				this).setContentTitle(this.getString(R.string.obd_service))
												   .setContentText(text)
												   .setSmallIcon(icon)
												   .setLargeIcon(icon2)
												   .setContentIntent(pIntent)
												   .setOngoing(true);

		Notification n=mBuilder.build();
		return(n);
	}

	/**
	 * Chooses the text and icons from the dongle: a null dongle gives the red "service started"
	 * look, state 32 gives the green "connected" look, and any other state gives the red
	 * "disconnected" look.
	 */
	private void updateNotification(Dongle dongle) {
		int alternativeIcon=R.drawable.red_notify;
		String text=this.getString(R.string.service_started);
		int alternativeIconBig=R.drawable.red_notify_big;
		
		if(dongle!=null) {
			switch(dongle.getState()) {
				case 32:
					text=this.getString(R.string.obd_device_connected);
					alternativeIcon=R.drawable.green_notify;
					alternativeIconBig=R.drawable.green_notify_big;
					break;
				default:
					text=this.getString(R.string.obd_device_disconnected);
					alternativeIcon=R.drawable.red_notify;
					alternativeIconBig=R.drawable.red_notify_big;
					break;
			}
		}
		// In foreground mode the notification is always reposted under id 4097, the same id
		// startForeground uses, so it replaces the foreground notification in place.
		if(session.isForegroundEnabled() == true) {
			Notification n = buildNotification(text, alternativeIcon, alternativeIconBig);
			NotificationManager mNotificationManager= (NotificationManager)this
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(4097,n);
		}
		else {
			// Without foreground mode the notification appears only while the dongle is in state
			// 32 and is cancelled in every other case.
			NotificationManager mNotificationManager= (NotificationManager)this
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			if(dongle==null) {
				mNotificationManager.cancel(4097);
			}
			else {
				if(dongle.getState()==32) {
					Notification n = buildNotification(text, alternativeIcon, alternativeIconBig);
					mNotificationManager.notify(4097,n);
				} else {
					mNotificationManager.cancel(4097);
				}
			}
		}
	}
	
	/**
	 * Reads the "defaultDongle" preference as two newline-separated values and passes them to the
	 * BluetoothDongle constructor. It returns null when the preference is absent. The stored value
	 * must contain a newline: with a single token, tokens[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	BluetoothDongle loadDefaultDongle() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String defValues=prefs.getString("defaultDongle", null);
		BluetoothDongle d=null;
		
		if(defValues!=null) {
			String[] tokens=defValues.split("\n", -1);
			
			d= new BluetoothDongle(this.getApplicationContext(), tokens[0], tokens[1]);
		}
		return(d);
	}
	
	/**
	 * Sends a ValueRequest for the given address and length with the 5 s, three-try default and
	 * converts the DataReply payload to text with CompactNavFormat.asciiOf. Any failure, including
	 * a timeout, a wrong reply type or a null reply, is printed and yields null, so callers treat
	 * null as "not read" and keep their previous value.
	 */
	public String readMemoryValue(Dongle dongle, int address, int length) {
		String value=null;
		
		ValueRequest vr = new ValueRequest(address, length);
		
		try {
			byte[] bbuf;
			bbuf = sendRequest(dongle, vr.buildRequest());
			if(bbuf!=null) {
				DataReply data=(DataReply) Reply.fromBytes(bbuf);
				
				value=CompactNavFormat.asciiOf(data.getPayload());
				AppLogger.debug("CobraMainService", "Memory read value:"+value);
			}
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		return(value);
	}
	
	/**
	 * Ends a firmware update that lost its dongle, and wakes the main thread. The dongle may be
	 * null.
	 */
	void releaseOtapLock(Dongle dongle) {
		AppLogger.debug("CobraMainService", "release OTAP lock, dongle:"+dongle);
		session.finishUpdate();
		if(mainThread!=null) {
			// Notifying under the mainThread monitor ends run's 10 s wait during an update early,
			// so the loop rechecks the update flag at once.
			synchronized(mainThread) {
				mainThread.notifyAll();
			}
		}
	}
	
	/**
	 * EXTRA_STATE is always sent; the record and its id are added only when record is non-null.
	 * setPackage limits delivery to receivers inside this app's package, as in every broadcast
	 * method here.
	 */
	public void broadcastDongleState(int state,LogRecord record,long recordId) {
		Intent i=new Intent("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED");
		i.putExtra("EXTRA_STATE",state);
		if(record!=null) {
			i.putExtra("EXTRA_RECORD",record);
			i.putExtra("EXTRA_RECORDID",recordId);
		}
		i.setPackage(this.getPackageName());
		this.sendBroadcast(i);
	}
	
	/**
	 * pk is null when the firmware is too old for the key read or when the key read back fails its
	 * checksum.
	 */
	public void broadcastDongleSnapshot(int state,String superPollingStatus,byte[] pk) {
		Intent i=new Intent("com.tordefen.obdlibrary.ACTION_DONGLE_STATE_CHANGED");
		i.putExtra("EXTRA_STATE",state);
		i.putExtra("EXTRA_CURRENTSNAPSHOT",superPollingStatus);
		i.putExtra("EXTRA_PRIVATEKEY",pk);
		i.setPackage(this.getPackageName());
		this.sendBroadcast(i);
	}
	
	/**
	 * Sent once for every poll whose reply parsed with status 0, before any records are read.
	 */
	public void broadcastPollExecuted(DeviceInfoReply poll) {
		Intent i=new Intent("com.tordefen.obdlibrary.ACTION_DONGLE_POLL_EXECUTED");
		i.putExtra("EXTRA_POLL",poll);
		i.setPackage(this.getPackageName());
		this.sendBroadcast(i);
	}
	
	/**
	 * Sent for records of type 9. As with the state broadcast, the record extras are added only
	 * when a record is present.
	 */
	public void broadcastSyncEvent(LogRecord record,long recordId) {
		Intent i=new Intent("com.tordefen.obdlibrary.ACTION_SYNC_EVENT");
		if(record!=null) {
			i.putExtra("EXTRA_RECORD",record);
			i.putExtra("EXTRA_RECORDID",recordId);
		}
		i.setPackage(this.getPackageName());
		this.sendBroadcast(i);
	}

	/**
	 * Fixed 5000 ms timeout with three tries, delegated through sendRequestWithTimeout to
	 * Dongle.sendCommand.
	 */
	public byte[] sendRequest(Dongle dongle,byte[] request) throws IOException, InterruptedException {
		return(sendRequestWithTimeout(dongle,request,5000L));
	}
	
	public byte[] sendRequestWithTimeout(Dongle dongle,byte[] request,long timeout) throws IOException, InterruptedException {
		return(dongle.sendCommand(request,timeout,3));
	}
	
	/**
	 * Lets the caller choose the try count. The PIN write uses 1500 ms and 3 tries, the poll uses
	 * 2000 ms and 3 tries, and each record delete uses 5000 ms and a single try.
	 */
	public byte[] sendRequestWithRetries(Dongle dongle,byte[] request,long timeout,int retries) throws IOException, InterruptedException {
		byte[] response=null;
		
		response=dongle.sendCommand(request, timeout, retries);
		
		return(response);
	}
	
	/**
	 * Used for record types 0, 1, 2 and 5, always with both the record and its saved id.
	 */
	public void broadcastGetRecord(LogRecord record,long recordId) {
		Intent i=new Intent("com.tordefen.obdlibrary.ACTION_DONGLE_GETRECORD_EVENT");
		i.putExtra("EXTRA_RECORD",record);
		i.putExtra("EXTRA_RECORDID",recordId);
		i.setPackage(this.getPackageName());
		this.sendBroadcast(i);
	}
		
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only through start intents.
		return(null);
	}

	@Override
	public void onDestroy() {
		AppLogger.debug("CobraMainService", "onDestroy()");
	
		// Clearing the flag and waking the thread makes run leave its loop after its current pass
		// instead of sleeping out the rest of pollDelay.
		this.running=false;
		
		
		if(this.mainThread!=null && mainThread.isAlive()) {
			synchronized(mainThread) {
				mainThread.notifyAll();
			}
		}
		
		// The receiver is unregistered once and the field is nulled, matching the single
		// registration in onStartCommand.
		if(this.stateReceiver!=null) {
			unregisterReceiver(this.stateReceiver);
			stateReceiver=null;
		}
		if(this.gpsTracker!=null) {
			gpsTracker.shutdown();
		}
		// stopForeground removes the foreground notification. The explicit cancel of 4097 also
		// covers the non-foreground case, where updateNotification posts the notification itself.
		this.stopForeground(true);
		NotificationManager mNotificationManager= (NotificationManager)this
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(4097);
		Toast.makeText(this.getApplicationContext(), "OBD Service Killed", Toast.LENGTH_SHORT).show();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.debug("CobraMainService", "onStartCommand(), reset firstRecord");
		
		// The application object must implement ComponentProvider. The session gets a
		// back-reference to this service on the first start only.
		if(session==null) {
			session=((ComponentProvider) getApplication()).getComponent();
			session.service=this;
		}
		
		// Waking the thread makes a new interactive setting take effect at once instead of after
		// the old pollDelay, which can be up to the background interval.
		if(intent!=null && intent.hasExtra("EXTRA_INTERACTIVE")) {
			interactive=intent.getBooleanExtra("EXTRA_INTERACTIVE", false);
			if(mainThread!=null && mainThread.isAlive()) {
				synchronized(mainThread) {
					mainThread.notifyAll();
				}
				AppLogger.debug("CobraMainService", "MAINTHREAD UNLOCKED");
			}
		}
		// An intent with DO_NOT_START only updates the interactive flag. It skips the preference
		// reload, the receiver and the thread start, and it asks not to be restarted.
		if(intent!=null && intent.hasExtra("DO_NOT_START")) {
			return(START_NOT_STICKY);
		}
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		// Preferences hold seconds. The long cast happens before the multiply, so large values do
		// not overflow int; for example, a bt_bg_interval of 30 becomes 30000 ms.
		btBackgroundInterval = (long) 1000 * prefs.getInt("bt_bg_interval",30);
		btActiveInterval = (long) 1000 * prefs.getInt("bt_active_interval",10);
		pollingBackgroundInterval = (long) 1000 * prefs.getInt("polling_bg_interval",10);
		pollingActiveInterval = (long) 1000 * prefs.getInt("polling_active_interval",1);
		// Stored in a static field of AppComponent, so it is shared by every user of that class.
		AppComponent.protocolVersion= prefs.getInt("protocolVersion",1);
		
		if(bluetoothAdapter==null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
				
		// Registered once per service instance for adapter on/off changes, ACL connect and
		// disconnect, and pairing requests.
		if(stateReceiver==null) {
			stateReceiver = new BluetoothStateReceiver(this);
	
			IntentFilter filter = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			this.registerReceiver(stateReceiver, filter);
		}
		
		// A new worker is started when none exists, when the previous one has died, or when
		// running was cleared. The foreground notification is posted first, and running is set
		// before start so the loop's first check passes.
		if(mainThread==null || mainThread.isAlive()==false || running==false) {
			AppLogger.debug("CobraMainService","Restart mainThread foreground because current Thread not active");
			
			if(session.isForegroundEnabled()==true) {
				AppLogger.debug("CobraMainService","enabling foreground mode");
				Notification n = buildNotification(this
	  					.getString(R.string.service_started), R.drawable.red_notify,
	  					R.drawable.red_notify_big);
				startForeground(4097, n);
			}
			
			mainThread = new Thread(this);
			mainThread.setPriority(Thread.NORM_PRIORITY);
			running=true;
			mainThread.start();
		}
		if(gpsTracker==null) {
			gpsTracker = new GpsManager(this.getApplicationContext());
		}
		// START_STICKY asks the system to restart the service, with a null intent, after it is
		// killed; the null checks on intent above handle that case.
		return START_STICKY;
	}



	@Override
	public void run() {
		AppLogger.debug("CobraMainService","mainThread STARTED");
		
		// The first notification reflects whatever dongle the session already holds, or the
		// "service started" look when it holds none.
		updateNotification(session.getDongle());
		
		while(running==true) {
			//---------- CHECK DEFAULT DONGLE --------------
			if(session.getDongle()==null) {
				session.setDongle(this.loadDefaultDongle());
				updateNotification(session.getDongle());
			}
			Dongle dongle=session.getDongle();
			// With no adapter or Bluetooth switched off, nothing is attempted and the loop retries
			// after btBackgroundInterval.
			if(bluetoothAdapter==null || bluetoothAdapter.isEnabled()==false) {
				pollDelay = btBackgroundInterval;
				AppLogger.debug("CobraMainService","Bluetooth off or not active:"+bluetoothAdapter+", isActive:"+(bluetoothAdapter==null?"-":bluetoothAdapter.isEnabled()));
			}
			else {
				if(dongle==null) {
					pollDelay=1*1000L;
				}
				else
				switch(dongle.getState()) {
					// State 0 runs the connect and handshake sequence. Any exception from it falls
					// to the catch at the end, which closes the dongle and retries after
					// btActiveInterval.
					case 0:
						try {
							if (bluetoothAdapter.isDiscovering() == true) {
								bluetoothAdapter.cancelDiscovery();
							}
	
							AppLogger.debug("CobraMainService","Trying to connect..");
							
							// Location updates are paused while connecting and restarted after the
							// handshake succeeds.
							if(gpsTracker!=null) {
								AppLogger.debug("CobraMainService", "disable gps updates:"+gpsTracker.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER));
								gpsTracker.stopLocationUpdates();
							}
							dongle.connect(false);
							
							// Polls the dongle state once per second until it reaches 32 or the
							// service is stopping.
							while(running && dongle.getState() !=32) {
								Thread.sleep(1000L);
							}
							AppLogger.debug("CobraMainService","OBD Dongle connected!");
							this.broadcastDongleState(16, null, -1L);
							// ------------- START THE AUTHENTICATION PROCESS,
							// SEND REQUEST FOR PIN
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ObdApplication.getInstance());
							
							// The PIN is looked up in order: the dongle's own value, then the
							// "<address>_pinCode" preference, then the global "pinCode"
							// preference, which defaults to "1234". The casts require the dongle
							// to be a BluetoothDongle.
							String pinCode=((BluetoothDongle) dongle).getPinCode();
							
							if(pinCode==null || pinCode.length()==0) {
								AppLogger.debug("CobraMainService", "dongle pinCode:"+pinCode);
								pinCode=prefs.getString(dongle.getDeviceAddress()+"_pinCode", null);
							}
							
							if(pinCode==null || pinCode.length()==0) {
								AppLogger.debug("CobraMainService", "specific "+dongle.getDeviceAddress()+" pincode:"+pinCode);
								pinCode=prefs.getString("pinCode", "1234");
							}
							((BluetoothDongle) dongle).setPinCode(pinCode);

							boolean isReady=false;
							
							try {
								// Waits up to 5 s for a sync message containing "wait for aut"
								// (case-insensitive). Each read gets the remaining time as its
								// timeout; for example, after 1800 ms it gets 3200. A timeout or
								// exception here is not an error, and the handshake simply
								// proceeds.
								long start=System.currentTimeMillis();
									
								while(isReady==false) {
									long now=System.currentTimeMillis();
									
									if(now-start<5000L) {
										String msg=dongle.readSyncMessage((int) (5000L+start-now));
										
										if(msg!=null) {
											if(msg.length()>12 && msg.toLowerCase().indexOf("wait for aut")>=0) {
												isReady=true;
												break;
											}
										}
									}
									else {
										break;
									}
								}
							}
							catch(Exception ex) {
								ex.printStackTrace();
							}
							// A new connection starts a fresh duplicate check for record indices.
							this.lastRecordIndex=-1;
							AppLogger.debug("CobraMainService", "Ready for authentication");
							// authentication block: "user" followed by the PIN at offset 16
							byte[] pinData=new byte[32];
							pinData[0]='u';
							pinData[1]='s';
							pinData[2]='e';
							pinData[3]='r';
							// Only the 16 bytes from offset 0x10 to the end of the block are
							// available. A PIN longer than 16 characters makes arraycopy throw,
							// which ends in the connection failure path.
							System.arraycopy(pinCode.getBytes(), 0, pinData, 0x10, pinCode.length());
							
							AppLogger.debug("CobraMainService", "PinCode length:"+pinCode.length());
							
							// The length argument 0x20 matches the 32-byte pinData block.
							ResponseFrame writeRequest = new ResponseFrame(0xF0000000,0x20, pinData);							
							AppLogger.debug("CobraMainService", "write pin request length:"+writeRequest.toBytes().length);
							ResponsePacket reply2 = (ResponsePacket)Reply.fromBytes(this.sendRequestWithRetries(dongle,writeRequest.toBytes(),1500L,3));
							
							// A missing reply or a non-zero status aborts the handshake through
							// ObdException, which reaches the outer catch.
							if(reply2 == null || reply2.getStatus() != 0) {
								AppLogger.debug("CobraMainService", "PIN WRITE FAILED");
								throw new ObdException(-3000);
							}
							
							AppLogger.debug("CobraMainService", "PIN WRITE OK");

							isReady=false;

							try {
								// Second, shorter wait of up to 2 s for a message containing "wait
								// for". As before, a timeout simply continues.
								long start=System.currentTimeMillis();
								
								while(isReady==false) {
									long now=System.currentTimeMillis();
									
									if(now-start<2000L) {
										String msg2=dongle.readSyncMessage((int) (2000L+start-now));
										
										if(msg2!=null) {
											if(msg2.length()>8 && msg2.toLowerCase().indexOf("wait for")>=0) {
												isReady=true;
												break;
											}
										}
									}
									else {
										break;
									}
								}
							}
							catch(Exception ex) {
								ex.printStackTrace();
							}
							
							AppLogger.debug("CobraMainService","Ready for first command");
							
							//---------- PIN SENT! GET THE SERIAL NUMBER ---------------------------
							byte[] bbuf;
							// The serial number is read directly rather than through
							// readMemoryValue, so a failure here propagates and fails the whole
							// connection.
							bbuf = sendRequest(dongle, new ValueRequest(0xFFFF0014,20).buildRequest());
							if(bbuf!=null) {
								DataReply data=(DataReply) Reply.fromBytes(bbuf);
								String sn=CompactNavFormat.asciiOf(data.getPayload());
								AppLogger.debug("CobraMainService", "Dongle SN:"+sn);
								dongle.setSerialNumber(sn);
								AppLogger.putParam("serialnumber", sn);
							}
							
							// The following reads go through readMemoryValue, which swallows
							// errors. A null result leaves the corresponding dongle field
							// unchanged.
							String ver=this.readMemoryValue(dongle,0xf8000000,0x10);
							
							if(ver!=null) {
								AppLogger.debug("CobraMainService", "Dongle Firmware version:"+ver);
								dongle.setFirmwareVersion(ver);
								AppLogger.putParam("FirmwareVersion", ver);
							}
							ver=this.readMemoryValue(dongle,0xf8000317,0x14);
							
							if(ver!=null) {
								AppLogger.debug("CobraMainService", "VIN NUMBER:"+ver);
								// Any value that contains the text "VIN" is stored as "NOT
								// AVAILABLE".
								if(ver.indexOf("VIN")>=0) {
									ver="NOT AVAILABLE";
								}
								dongle.setVin(ver);
								AppLogger.putParam("Vin", ver);
							}
							
							
							ver=this.readMemoryValue(dongle,0xFFFF0028,0x14);
																					
							if(ver!=null) {
								AppLogger.debug("CobraMainService", "HW Version:"+ver);
								// An empty value, or one whose first character has all ones in its
								// low byte, is replaced by a fixed string. A value of one or two
								// characters is appended to the fixed prefix instead.
								if(ver.length()==0 || (byte) ver.charAt(0)==-1) {
									ver="3M1070ADAx";
									AppLogger.debug("CobraMainService", "HW Version forced to:"+ver);
								} else if(ver.length()<=2) {
									ver="3M1070ADA"+ver;
								} 
								dongle.setHardwareVersion(ver);
							}
							ver=this.readMemoryValue(dongle,0xf8000010,0x10);
							
							if(ver!=null) {
								AppLogger.debug("CobraMainService", "BL Version:"+ver);
								dongle.setBootloaderVersion(ver);
							}
							
							ver=this.readMemoryValue(dongle,0xf8000030,0x10);

							if(ver!=null) {
								AppLogger.debug("CobraMainService", "ER App Version:"+ver);
								dongle.setErVersion(ver);
								AppLogger.putParam("ERVersion", ver);
							}

							ver=this.readMemoryValue(dongle,0xf8000040,0x10);

							if(ver!=null) {
								AppLogger.debug("CobraMainService", "ER BL Version:"+ver);
								dongle.setErBootloaderVersion(ver);
							}

							ver=this.readMemoryValue(dongle,0xf8000050,0x10);

							if(ver!=null) {
								AppLogger.debug("CobraMainService", "BT App Version:"+ver);
								dongle.setBtVersion(ver);
							}

							ver=this.readMemoryValue(dongle,0xf8000060,0x10);

							if(ver!=null) {
								AppLogger.debug("CobraMainService", "BT Bootloader Version:"+ver);
								dongle.setBtBootloaderVersion(ver);
							}
							
							String erSuperPollingStatus="";
							// This send sits outside the try below, so an I/O failure here also
							// fails the connection.
							byte[] erSuperPollingReply=sendRequest(dongle, new AltClockRequest().buildRequest());
							AppLogger.debug("CobraMainService", "erSuperPollingReply:"+TimeUtils.toHexString(erSuperPollingReply));
							try {
								// The reply is parsed only when it is longer than 90 bytes and
								// byte 90 is zero. Otherwise the status string stays empty.
								if(erSuperPollingReply!=null && erSuperPollingReply.length>90 && (erSuperPollingReply[90]&0xff)==0) {
									int current,voltage,max,status,hour;
									// Little-endian 16-bit fields: for example, bytes 20 = 0x2C
									// and 21 = 0x01 give 0x012C, which is 300.
									current= ((erSuperPollingReply[20]&0xFF) + ((erSuperPollingReply[21]<<8)&0xFF00));
									voltage= ((erSuperPollingReply[22]&0xFF) + ((erSuperPollingReply[23]<<8)&0xFF00));
									max= ((erSuperPollingReply[24]&0xFF) + ((erSuperPollingReply[25]<<8)&0xFF00));
									status=(erSuperPollingReply[33]&0xff);
									hour=(erSuperPollingReply[26]&0xff);
									String nowStr=TimeUtils.formatUtcNow("ddMMyyHHmmss");
									
									// Produces colon-separated fields: three zero-padded decimals,
									// two hex bytes and the current UTC time as ddMMyyHHmmss.
									erSuperPollingStatus=String.format("%03d:%03d:%03d:%02x:%02x:%s", current,voltage,max,status,hour,nowStr);
								} else {
									AppLogger.debug("CobraMainService", "ER Super polling status bad");
								}
							}
							catch(Exception ex) {
								AppLogger.errorWithCause("CobraMainService",ex, "Wrong ER reply returned");
							}	
							int serviceMode=0;
							
							// A single byte read. It stays 0 when no reply arrives, and only the
							// value 1 allows the bundled-firmware check further down.
							byte[] sm=sendRequest(dongle,new ValueRequest(0xf800032B,1).buildRequest());
							
							if(sm!=null) {
								DataReply data=(DataReply) Reply.fromBytes(sm);

								AppLogger.debug("CobraMainService", "Service mode read:"+data.getPayload()[0]);
								serviceMode=(data.getPayload()[0]&0xFF);
							}
							int versionNumber=0;
							
							try {
								String version=dongle.getFirmwareVersion();
								
								// The last three characters of the firmware version are parsed as
								// decimal; for example, a version ending in "312" gives 312. Any
								// failure, including a null version, leaves 0, which blocks both
								// the key read (needs > 310) and the bundled upgrade (needs >
								// 300).
								versionNumber=Integer.parseInt(version.substring(version.length()-3),10);
							}
							catch(Exception ex) {
								
							}
							
							AppLogger.debug("CobraMainService", "Current firmware Version Number:"+versionNumber);
							
							
							byte[] pk=null;
							
							if(versionNumber>310) {
								// The 256-byte key is assembled from two 128-byte reads at
								// consecutive addresses. Any failure leaves pk null.
								byte[] buf2=new byte[256];
								ValueRequest v0 = new ValueRequest(0xFFFF0100, 128);
								
								try {
									bbuf = sendRequest(dongle, v0.buildRequest());
									
									if(bbuf!=null) {
										DataReply data=(DataReply) Reply.fromBytes(bbuf);
										
										System.arraycopy(data.getPayload(), 0, buf2, 0, 128);
										v0 = new ValueRequest(0xFFFF0180, 128);
										bbuf = sendRequest(dongle, v0.buildRequest());
										
										if(bbuf!=null) {
											data=(DataReply) Reply.fromBytes(bbuf);
											
											System.arraycopy(data.getPayload(), 0, buf2, 128, 128);
											
											AppLogger.debug("CobraMainService", "pk length:"+buf2.length);
											long sum=0L;
											long expectedSum=0L;
											
											// a valid key is a permutation of 0..255
											for(int i=0;i<256;i++) {
												expectedSum+=(long)i;
												sum+=(long)(buf2[i]&0xff);
											}
											
											// The expected sum is 0 + 1 + ... + 255 = 32640. Only
											// a buffer whose byte values add up to that is
											// accepted.
											if(expectedSum==sum) {
												AppLogger.debug("CobraMainService", "Updating internal private key from OBD, sum="+sum);
												pk=buf2;
											}
											else {
												AppLogger.debug("CobraMainService", "private key from OBD is invalid ("+expectedSum+" != "+sum+")");
											}
										}
									}
								}
								catch(Exception ex) {
									ex.printStackTrace();
								}
							}
							
							// The snapshot broadcast is sent even when the status string is empty
							// and pk is null.
							this.broadcastDongleSnapshot(32,erSuperPollingStatus,pk);
							updateNotification(dongle);
							pollDelay = pollingBackgroundInterval;
							
							// When GPS is switched off, a separate notification with id 4102,
							// opening ActivateGPSActivity, is shown in foreground mode only. The
							// alarm sound plays when the "gps_alarm" preference is true, which is
							// its default.
							if(gpsTracker!=null && gpsTracker.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)==false) {
								AppLogger.debug("CobraMainService", "GPS is not active, ask the user to enable it");

								if(session.isForegroundEnabled()==true) {
									android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(
										ObdApplication.getInstance())
										.setContentTitle("No GPS Available")
										.setContentText("You should enable GPS during trip")
										.setSmallIcon(R.drawable.ic_launcher)
										.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ActivateGPSActivity.class), 0))
										.setAutoCancel(false);
								
	
									NotificationManager mNotificationManager = (NotificationManager) ObdApplication
											.getInstance()
											.getSystemService(
													android.content.Context.NOTIFICATION_SERVICE);
	
									mNotificationManager.notify(
											4102,
											mBuilder.build());
								}
								if(PreferenceManager
										.getDefaultSharedPreferences(ObdApplication.getInstance())
										.getBoolean("gps_alarm", true)) {																		
									// The previous player is released before a new one is created,
									// so repeated connections do not accumulate players.
									if(alarmPlayer!=null)alarmPlayer.release();
									alarmPlayer=MediaPlayer.create(this, R.raw.alarm1);
									alarmPlayer.start();
								}
							}
							if(gpsTracker!=null) {
								AppLogger.debug("CobraMainService", "enable gps updates:"+gpsTracker.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER));
								// Location updates are restarted after the handshake, using the
								// arguments 1000 and 0.0f.
								gpsTracker.startLocationUpdates(1000, 0.0f);
							}
							
							// Bundled firmware is considered only when no update is running,
							// service mode is 1, no trip is active and the session allows bundled
							// firmware.
							if(session.isOtapInProgress()==false && serviceMode==1 && session.isTripActive()==false
									&& session.isBundledFirmwareEnabled()) {
								int fv = -1;
								int bf = -1;	
							
								
								ObdApplication application = ObdApplication.instance;
								
								try {
									ApplicationInfo app = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
									Bundle bundle = app.metaData;								
									String obdVs = bundle.getString("COBRA.OBDFWVERSION");
									
									if(obdVs!=null && obdVs.length()>0) {
										AppLogger.debug("CobraMainService","BUNDLED OBD FW VERSION:"+obdVs);
										// The last three characters of the COBRA.OBDFWVERSION
										// meta-data are compared as a number with the dongle's
										// version. An upgrade needs the bundled value to be
										// greater and the current value to be above 300, so a
										// version that failed to parse (0) never triggers one.
										bf=Integer.parseInt(obdVs.substring(obdVs.length()-3, obdVs.length()),10);
										fv=versionNumber;
										if(bf>fv && versionNumber>300) {
											AppLogger.debug("CobraMainService","New firmware packaged into app ("+obdVs+"), start upgrading!");
											
											AssetManager assetManager = application.getAssets();
											
											// The toast is posted to the main looper because this
											// code runs on the worker thread. The firmware image
											// is the asset named after the version with ".BIN".
											new Handler(Looper.getMainLooper()).post(new FwStartedToast(this, application));
											
											InputStream istr = assetManager.open(obdVs+".BIN");
											
							            	OtapThread otap = new OtapThread(this,application, obdVs, istr);
							            	otap.start();
										} else {
											AppLogger.debug("CobraMainService","BUNDLED FIRMWARE ALREADY INSTALLED");
											AppLogger.debug("CobraMainService","CHECKING ER VERSION");
											
											String erVs = bundle.getString("COBRA.ERFWVERSION");
											
											if(erVs!=null && erVs.length()>0) {
												// The first two characters are dropped, and then
												// dots are removed before parsing. For example,
												// "xx1.04" becomes "1.04", which parses to 104.
												erVs=erVs.substring(2);
											}
		
											if(erVs!=null && erVs.length()>0 && session.isErUpgradeEnabled()) {
												long bi=Long.parseLong(erVs.replace(".", ""),10);
												
												String currentVs=dongle.getErVersion();
												long cu=0;
												try {
													cu=Long.parseLong(currentVs.replace(".", ""),10);
												}
												catch(Exception ex) {
													ex.printStackTrace();
												}
												
												AppLogger.debug("CobraMainService", "BUNDLED:"+erVs+"("+bi+"), CURRENT:"+currentVs+"("+cu+")");
												
												// The ER upgrade runs only when the current version
												// parsed to a positive number smaller than the
												// bundled one. A parse failure leaves cu at 0 and
												// blocks it.
												if(cu<bi && cu>0) {
													AppLogger.debug("CobraMainService","WE NEED TO UPGRADE ER FIRMWARE ");
													
													AssetManager assetManager = application.getAssets();
													
													new Handler(Looper.getMainLooper()).post(new ErFwStartedToast(this, application));
													
													InputStream istr = assetManager.open("ER"+erVs+".BIN");
													
							            			// The image length passed to the update thread is
							            			// taken from available() on the asset stream.
							            			Long len=(long)istr.available();
													AppLogger.debug("CobraMainService", "ER len:"+len);
							            			ErOtapThread otap = new ErOtapThread(this,application, erVs, istr, len);
							            			otap.start();
												} else {
													AppLogger.debug("CobraMainService","ER FIRMWARE ALREADY UPDATED");
												}	
											}
										}
									} else {
										AppLogger.debug("CobraMainService", "No firmware bundled with app");
									}
								}
								catch (Exception e1) {
									e1.printStackTrace();
								}
							}
							else {
								AppLogger.debug("CobraMainService", "OTAP IN PROGRESS");
							}
							// connected: go on polling right away, without the regular wait
							continue;
						} catch (Exception e1) {
							// On any handshake failure the dongle is closed, its current state is
							// broadcast, and the connection is retried after btActiveInterval.
							dongle.close();
							pollDelay = btActiveInterval;
							
							this.broadcastDongleState(dongle.getState(), null, -1);
							updateNotification(dongle);
						}
						break;
					case 32:
						// While a firmware update runs, polling is skipped and the thread waits up
						// to 10 s. releaseOtapLock can end that wait early.
						if(session.isOtapInProgress()) {
							AppLogger.debug("CobraMainService", "OTAP IN PROGRESS, ignore polling");
							synchronized(mainThread) {
								try {
									mainThread.wait(10000L);
								} catch (InterruptedException e) {
									AppLogger.debug("CobraMainService","mainThread interrupted");
								}
							}
							continue;
						}
						
						WriteRequest writeRequest = new WriteRequest();
						
						// Location text is appended to the poll only when the provider is enabled,
						// there is a recent fix and the formatted sentence is non-empty.
						if(gpsTracker!=null && gpsTracker.isProviderEnabled() && gpsTracker.hasRecentFix()) {
							String locationData=gpsTracker.formatLocationSentence();
							
							if(locationData!=null && locationData.length()>0) {
								writeRequest.setData(CompactNavFormat.toCompactNavBytes(locationData,true));
								AppLogger.debug("CobraMainService", "Appended compact nav to poll request");
							}
						}
						
						// pollStart bounds the record-reading loop and is subtracted from the
						// interval to get the next delay.
						long pollStart=TimeUtils.getServerDate().getTime();
						
						//-------------- POLLING! -----------------------------
						writeRequest.setTicks(TimeUtils.getTicks());
						
						try {
							// Parse errors other than IOException are printed and leave reply
							// null. An IOException is rethrown to the catch at the end, which
							// drops the connection.
							byte[] respBytes=this.sendRequestWithRetries(dongle,writeRequest.encode(),2000L,3);
							DeviceInfoReply reply = null;
							if(respBytes != null) {
								try {
									reply=(DeviceInfoReply) Reply.fromBytes(respBytes);
								}
								catch(Exception ex) {
									ex.printStackTrace();
									
									if(ex instanceof IOException) {
										throw(ex);
									}
								}
							}
							
							// The device info is replaced even by a null reply.
							dongle.setDeviceInfo(reply);
	
							// An unparseable reply or a bad status restarts the pass at once
							// without waiting. A null response instead falls through to the normal
							// delay.
							if(reply == null) {
								if(respBytes != null) {
									AppLogger.debug("CobraMainService","Invalid poll reply returned!");
									continue;
								}
							} else if(reply.getStatus() != 0) {
								AppLogger.debug("CobraMainService","Poll Reply with wrong status returned!: 0x"+String.format("%X",reply.getStatus()));
								continue;
							} else {
								reply.logFields();
								
								this.broadcastPollExecuted(reply);
							
								int rdi=reply.getReadIndex();
								int wri=reply.getWriteIndex();
								long maxDelay;
								
								// The reading budget is the same interval used for the next delay:
								// 1 s by default when interactive, otherwise 10 s.
								if(interactive) {
									maxDelay= pollingActiveInterval;
								} else {
									maxDelay= pollingBackgroundInterval;
								}
								
								// read records until the read index reaches the write index
								while(rdi!=wri && (TimeUtils.getServerDate().getTime()-pollStart)<maxDelay) {
									Thread.sleep(50);
									AppLogger.debug("CobraMainService", "loop read: rdi="+rdi+",wri="+wri+", elapsed:"+(TimeUtils.getServerDate().getTime()-pollStart)+", maxWait:"+maxDelay);
	
									byte[] bbuf = this.sendRequest(dongle,new ClearRequest().buildRequest());
									if(bbuf!=null) {
										FullStatusReply dumpReply=null;
										try {
											// The reply is parsed as a FullStatusReply carrying
											// one record. The same IOException rule as for the
											// poll reply applies.
											dumpReply=(FullStatusReply) Reply.fromBytes(bbuf);
										}
										catch(Exception ex) {
											ex.printStackTrace();
											
											if(ex instanceof IOException) {
												throw(ex);
											}
										}
										
										// A bad or unparseable reply is only logged. rdi and wri
										// stay unchanged, so the loop tries again until the time
										// budget runs out.
										if(dumpReply == null || dumpReply.getStatus() != 0) {
											if(dumpReply == null) {
												AppLogger.debug("CobraMainService","Invalid reply returned!");
											} else if(dumpReply.getStatus() != 0) {
												AppLogger.debug("CobraMainService","Reply with wrong status returned!: 0x"+String.format("%X",dumpReply.getStatus()));
											}
										} else{
											if(dumpReply.getLayout() != 1 && dumpReply.getLayout() != 2) {
												AppLogger.debug("CobraMainService","Reply with wrong format returned!: 0x"+String.format("%X",dumpReply.getLayout()));											
												
												// delete the unreadable record
												bbuf= this.sendRequestWithRetries(dongle, new StatusRequest().buildRequest(), 5000,1);				
												
												if(bbuf!=null) {
													// The StatusRequest reply supplies fresh read and
													// write indices, which drive the loop condition.
													PairReply pr = (PairReply) Reply.fromBytes(bbuf);
													
													AppLogger.debug("CobraMainService", "DeleteRecord reply, rdi:"+pr.getReadIndex()+",wri:"+pr.getWriteIndex()+", status:"+pr.getStatus());
													rdi=pr.getReadIndex();
													wri=pr.getWriteIndex();
												}										
											} else{
												AppLogger.debug("CobraMainService", "GetRecord bytes ("+bbuf.length+"):"+TimeUtils.toHexString(bbuf));
												
												AppLogger.debug("CobraMainService", "GetRecord reply with index:"+dumpReply.getRecordIndex()
														+ ", type:"+dumpReply.getRecordType()
														+", trip id:"+dumpReply.getTripId()
														+",obd status:"+dumpReply.getObdStatus()
														+", status:"+dumpReply.getStatus()
														+", timestamp:"+dumpReply.getTimestamp()+", recordDate:"+TimeUtils.ticksToDate(dumpReply.getTimestamp())
														+", current delta:"+TimeUtils.getTicks()
														+", currentTime:"+new Date());
												
												AppLogger.debug("CobraMainService", "ValidityFlags: 0x%X", dumpReply.getFlags());
												
												int idx=dumpReply.getRecordIndex();
												
												// lastRecordIndex persists across polls within one
												// connection, so a record served again after a
												// failed delete is removed without being saved
												// twice.
												if(idx==this.lastRecordIndex) {
													AppLogger.debug("CobraMainService", "Record index "+this.lastRecordIndex+" read twice, ignoring it");
													// delete the duplicated record
													bbuf= this.sendRequestWithRetries(dongle, new StatusRequest().buildRequest(), 5000,1);				
													
													if(bbuf!=null) {
														PairReply pr = (PairReply) Reply.fromBytes(bbuf);
														
														AppLogger.debug("CobraMainService", "DeleteRecord reply, rdi:"+pr.getReadIndex()+",wri:"+pr.getWriteIndex()+", status:"+pr.getStatus());
														rdi=pr.getReadIndex();
														wri=pr.getWriteIndex();
													}
													continue;
												} else {
													this.lastRecordIndex=idx;
												}
												
												int type=dumpReply.getRecordType();
	
												int t;
												long recordId=-1;
												LogRecord lr=null;
												
												// The loop body runs once (t is 0 only), saving one
												// LogRecord that holds the raw reply bytes. save
												// returns the id used in the broadcasts.
												for(t=0;t<1;t++){
													lr= new LogRecord(dumpReply.getTimestamp()+t, dumpReply.getRecordIndex(),type,bbuf);
												
													recordId=lr.save();
												}
												
												// delete the record just stored
												bbuf= this.sendRequestWithRetries(dongle, new StatusRequest().buildRequest(), 5000,1);
												
												if(bbuf!=null) {
													PairReply pr = (PairReply) Reply.fromBytes(bbuf);
													
													AppLogger.debug("CobraMainService", "DeleteRecord reply, rdi:"+pr.getReadIndex()+",wri:"+pr.getWriteIndex()+", status:"+pr.getStatus());
													rdi=pr.getReadIndex();
													wri=pr.getWriteIndex();
												}
												
												// Types 0, 1, 2 and 5 go out as get-record
												// broadcasts, 3 and 4 as state broadcasts with codes
												// 512 and 768, and 9 as a sync event. Any other type
												// is stored and deleted but not broadcast.
												if(type==0 || type==1 || type==2) {
													this.broadcastGetRecord(lr,recordId);
												}
												
												if(type==3) {
													this.broadcastDongleState(512, lr, recordId);
												}
												if(type==4) {
													if(session.getCurrentTrip()!=null) {
														AppLogger.debug("CobraMainService", "Result from terminateTrip after UNPOWERED:"+session.describeTrip(session.getCurrentTrip()));
													}
													this.broadcastDongleState(768, lr, recordId);
												}
												if(type==9) {
													this.broadcastSyncEvent(lr, recordId);
												}
												if(type==5) {
													AppLogger.debug("CobraMainService", "Crash record detected, crash index="+dumpReply.getCrashIndex());
													
													this.broadcastGetRecord(lr, recordId);
												}
											}
										}
									} else {
										AppLogger.debug("CobraMainService","Invalid reply returned!");
									}
								}
							}
							
							if(interactive==true) {
								// The delay is the interval minus the time already spent. For
								// example, an active interval of 1000 ms with 400 ms elapsed gives
								// 600, while 1500 ms elapsed gives -500, which is raised to 50
								// below.
								pollDelay = pollingActiveInterval-TimeUtils.getServerDate().getTime()+pollStart;
							}
							else {
								pollDelay = pollingBackgroundInterval-TimeUtils.getServerDate().getTime()+pollStart;
							}
	
							break;
						} catch (Exception e) {
							e.printStackTrace();
	
							// Forcing state 0 makes the next pass run the connect sequence again.
							// Location updates are stopped until that handshake succeeds.
							dongle.close();
							dongle.setState(0);
							this.broadcastDongleState(dongle.getState(), null, -1);
							pollDelay = pollingBackgroundInterval;
							
							updateNotification(dongle);
							AppLogger.debug("CobraMainService", "disable gps updates:"+gpsTracker.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER));
							gpsTracker.stopLocationUpdates();
						}
						break;
				}
			}
			// Guarantees a wait of at least 50 ms even when polling overran its interval.
			if(pollDelay<50) pollDelay=50L;
			
			if(pollDelay>0) {
				// Waiting on the monitor rather than sleeping lets notifyAll from the other
				// methods end the wait early. An interrupt is only logged.
				synchronized(mainThread) {
					try {
						mainThread.wait(pollDelay);
					} catch (InterruptedException e) {
						AppLogger.debug("CobraMainService","mainThread interrupted");
					}
				}
			}
		}
		// Runs once running is false. The notification is cancelled here only in foreground mode;
		// in the other mode updateNotification has already managed it.
		gpsTracker.shutdown();
		if(session.isForegroundEnabled()==true) {
			NotificationManager mNotificationManager= (NotificationManager)this
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(4097);
		}
		AppLogger.debug("CobraMainService","mainThread STOPPED");
	}


	@Override
	public boolean stopService(Intent intent) {
		AppLogger.debug("CobraMainService", "OBD stopService()");
		
		if(intent.hasExtra("forcekill")==true && intent.getBooleanExtra("forcekill", false)==true) {
			AppLogger.debug("CobraMainService", "exit foreground");
			this.stopForeground(true);
		}
		
		if(this.mainThread!=null) {
			if(mainThread.isAlive()) {
				synchronized(mainThread) {
					mainThread.notifyAll();
				}
			}
		}
		
		return super.stopService(intent);
	}
}
