/*
 * Receives Android GPS locations and satellite status, counts samples and accurate samples,
 * remembers the last accepted fix and keeps a history of up to 300 LocationRecords, oldest first.
 * The constructor registers the status listener and publishes itself through getInstance.
 * Locations arrive only after startLocationUpdates, and they are delivered on the main looper.
 * encodeHistoryRange turns part of the history into one 21-byte full record followed by 5-byte
 * deltas, then into text through CompactNavFormat. shutdown removes both listeners and empties the
 * history.
 */
package com.tordefen.obdlibrary.gps;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class GpsManager implements GpsStatus.Listener, LocationListener {
	private LocationManager locationManager;
	
	/**
	 * sampleCount counts every location callback and goodSampleCount those with accuracy of at
	 * most 40 m. The window pair counts the same things, but resetWindowCounts clears it on its
	 * own.
	 */
	private int sampleCount = 0;
	private int windowSampleCount = 0;
	private int goodSampleCount = 0;
	private int windowGoodCount = 0;
	
	/**
	 * Reflects only the latest callback: it is true when that fix had accuracy of at most 80 m.
	 */
	private boolean hasFix = false;
	private Location lastLocation;
	private int satellitesInFix = 0;
	/**
	 * Vector methods are synchronized individually; encodeHistoryRange also locks the whole vector
	 * while it scans. addHistoryEntry keeps the size at 300 or less.
	 */
	private Vector history = new Vector(300);
	private boolean updatesRequested = false;
	private boolean providerEnabled = false;
	/**
	 * The server time minus the fix time, taken when the fix was accepted. hasRecentFix subtracts
	 * it so that a clock gap between device and server cancels out.
	 */
	private long lastLocationAgeOffset;
	
	public GpsManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.addGpsStatusListener(this);
		// getInstance returns the manager constructed most recently, and null before any has been
		// constructed.
		instance = this;
	}
	
	private static GpsManager	instance = null;
	public static GpsManager getInstance() {
		return instance;
	}
	public LocationManager getLocationManager() {
		return locationManager;
	}
	
	/**
	 * Walks from the newest entry to the oldest and returns the first whose fix time is at or
	 * before endTime. This is the most recently stored such entry, not the closest in time.
	 * Returns null when the history is empty or no entry qualifies.
	 */
	public LocationRecord findLocationBefore(long endTime) {
		int	size = history.size();
		LocationRecord	lr = null;
		
		for (int i = (size - 1); i >= 0; --i)  {
			lr = (LocationRecord)history.get(i);
			if (lr.location.getTime() <= endTime) {
				AppLogger.debug("GPSManager", "returning location at index " + i + "/" + (size - 1) + " with timestamp " + lr.location.getTime() + "<=" + endTime);
				return lr;
			}
		}
		AppLogger.debug("GPSManager", "No acceptable location found on GPS history");
		return null;
	}

	/**
	 * Returns the encoded range, or encodedData unchanged when the history is empty or an
	 * exception is logged. An entry matches when its time lies strictly within startTime-1000 and
	 * endTime+1000, which gives one second of slack on each side. Every entry between the earliest
	 * and latest matching index is sent, whatever its own time. When nothing matches but the
	 * history is not empty, only the newest entry is sent.
	 */
	public String encodeHistoryRange(long startTime, long endTime, String encodedData) {
		int 			indexStart = -1;
		int 			indexEnd = -1;
		long 			timeStart = -1;
		long 			timeEnd = -1;
		Vector	 		history2Send = new Vector();
		try {
			synchronized (history) {
				for (int index = 0; index < history.size(); index++) {
					LocationRecord lr = (LocationRecord) history.get(index);
					long t = lr.location.getTime();
					// Entries with a zero time never match.
					if (t != 0 && t > startTime - 1000 && t < endTime + 1000) {
						if ((timeStart == -1) || (t < timeStart)) {
							timeStart = t;
							indexStart = index;
						}
						if ((timeEnd == -1) || (t > timeEnd)) {
							timeEnd = t;
							indexEnd = index;
						}
					}
				}
				AppLogger.info("GPSManager", " \ufffd\ufffd indexStart=" + indexStart + " timeStart=" + timeStart + " indexEnd=" + indexEnd + " timeEnd=" + timeEnd);
				if (indexStart != -1 && indexEnd != -1) {
					// The list is built newest first, so each delta pairs a newer record with the
					// older one after it, and encodeLocationDelta's time gap comes out
					// non-negative.
					for(int i=indexEnd; i >= indexStart; i--) {
						LocationRecord lr = (LocationRecord) history.get(i);
						history2Send.addElement(lr);
					}
				}
				else if (history.size() > 0) {
					LocationRecord lr = (LocationRecord) history.get(history.size() - 1);
					history2Send.addElement(lr);
				}
				else {
					history2Send = null;
				}
			}
			byte[] navArray = null;
			if (history2Send != null && history2Send.size() != 0) {
				if (history2Send.size() != 1) {
					AppLogger.info("GPSManager", "\ufffdSTEP3_c3, size=" + history2Send.size());
					int navArrayTotalSize = 0;
					// The span in whole seconds, taken as a low byte. Example: start 0 and end
					// 10000 give 11000/1000 = 11, minus 1 = 10.
					byte srcLength = (byte) ((((endTime - startTime + 1000) / 1000) & 0xFF) - 1);
					// The first delta starts right after the 21-byte full record.
					int j = 21;
					// Equals 21 + 5*(n-1) for n records. Example: 4 records give 36 bytes.
					int navArrayMaxSize = history2Send.size() * 5 + 16;
					AppLogger.info("GPSManager", "\ufffdnavArrayMaxSize=" + navArrayMaxSize);
					byte[] tmpArray = new byte[navArrayMaxSize];
					navArray = encodeLocation((LocationRecord)history2Send.elementAt(0));
					System.arraycopy(navArray, 0, tmpArray, 0, navArray.length);
					int i;
					for (i = 1; i < history2Send.size(); i++) {
						byte[] navArrayOne = encodeLocationDelta((LocationRecord)history2Send.elementAt(i - 1), (LocationRecord)history2Send.elementAt(i));
						if (navArrayOne != null) {
							System.arraycopy(navArrayOne, 0, tmpArray, j, navArrayOne.length);
							j += 5;
							navArrayTotalSize += navArrayOne.length;
						} else {
							// The first delta that cannot be encoded ends the loop, so it and
							// every older record are left out.
							break;
						}
					}
					
					AppLogger.info("GPSManager", "\ufffd end of loop sampleIndex=" + i);
					tmpArray[19] = srcLength;
					// Byte 20 holds the delta count minus one. Example: 3 deltas give 15 bytes, so
					// the byte is 2. Without a delta it is 0, as for a single record.
					tmpArray[20] = (byte) (Math.max(navArrayTotalSize / 5 - 1, 0) & 0xFF);
					
					// Keeps only the full record and the deltas actually written, 21 + 5k bytes.
					navArray = new byte[21 + navArrayTotalSize];
					System.arraycopy(tmpArray, 0, navArray, 0, navArray.length);
				} else {
					LocationRecord lr1 = (LocationRecord) history2Send.elementAt(0);
					navArray = encodeLocation(lr1);
					// Same span rule as the multi-record path, but kept as an int so that a
					// negative result can be clamped.
					int srcLength = (int) ((((endTime - startTime + 1000) / 1000) & 0xFF) - 1);
					navArray[19] = (byte)(srcLength < 0?0:srcLength);// negative lengths are clamped to zero
					navArray[20] = 0;
				}
				
			}
			// Both paths produce 21 + 5k bytes, which is always 1 modulo 5. Example: 26 % 5 = 1.
			if(null!= navArray && navArray.length%5 ==1){
				encodedData = CompactNavFormat.encodeBytes(navArray);
			}
		} catch (Exception e) {
			AppLogger.errorWithCause("GPSManager", e, "E984");
		}
		return encodedData;
	}

	public void startLocationUpdates(long minTime, float minDistance) {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this, Looper.getMainLooper());
		this.updatesRequested = true;
	}
	
	/**
	 * Drops the oldest entry once 300 are held, so the newest 300 remain.
	 */
	private void addHistoryEntry(Location gpsLocation, int satellites, int goodFixPercent, int windowFixPercent) {
		if (history.size() >= 300) {
			history.remove(0);
		}
		LocationRecord lr = new LocationRecord(gpsLocation, satellites, goodFixPercent, windowFixPercent);
		history.add(lr);
	}
	
	/**
	 * Packs bits in this order: a set top bit, day 5, month 4, year-2000 7, hour 5, minute 6,
	 * second 6, latitude 25, longitude 26, speed 9, bearing 9, altitude 14, age 24, a 0x04 flag,
	 * satellites 5, then bits 4 and 3 of byte 18. GpsFix.decode reads the same positions.
	 */
	public byte[] encodeLocation(LocationRecord location) {
		final int	LOCATION_GPS_DATA_SIZE = 21;
		
		byte[] data = new byte[LOCATION_GPS_DATA_SIZE];
		
		int[] _date = TimeUtils.toDateFields(location.location.getTime());
		
		// day,month,year,hour,minute,second
		int day = _date[0] & 0x1F;
		// decode subtracts 1 from this value, so it is treated as a 1-based month.
		int month = _date[1] & 0x0F;
		int year = (_date[2] - 2000) & 0x7F; 
		int hr = _date[3] & 0x1F;
		int mi = _date[4] & 0x3F;
		int se = _date[5] & 0x3F;
		
		// Example: latitude 45.0 gives 4500000 + 9000000 = 13500000, well inside the 25-bit mask.
		int lat = ((int)(location.location.getLatitude() * 100000.0) + 9000000) & 0x01FFFFFF;
		int lon = ((int)(location.location.getLongitude() * 100000.0) + 18000000) & 0x03FFFFFF;
		
		// Meters per second times 2.237 gives mph, and times 2 gives half-mph units. Example: 10
		// m/s gives int(44.74) = 44. The 9-bit mask caps the value at 511.
		int speed = (int) (location.location.getSpeed() * 2.0F * 2.237) & 0x01FF;
		int bearing = ((int)location.location.getBearing()) & 0x01FF;
		int altitude = (((int)location.location.getAltitude()) + 1000) & 0x3FFF;
		
		long currentGpsTimeForCalculateAGE = TimeUtils.getUtcMillis();//get current Gps time
		int age = 0;
		int ageIsValid = 0;
		// A clock reading of -1 is taken to mean no time is available, so the age is 0 and is
		// marked invalid.
		if(currentGpsTimeForCalculateAGE == -1){
			age = 0;
			ageIsValid = 0;
		}else{
			// The fix age in whole seconds, kept to 24 bits. Example: a fix 5300 ms old gives 5.
			age = (int)((currentGpsTimeForCalculateAGE - location.location.getTime())/1000 & 0xFFFFFF);
			ageIsValid = 1;
		}
		int sats = location.satellites & 0x1F;
		data[0] = (byte) ((0x80 | (day << 2) | (month >> 2)) & 0xFF);
		data[1] = (byte) (((month << 6) | (year >> 1)) & 0xFF);
		data[2] = (byte) (((year << 7) | (hr << 2) | (mi >> 4)) & 0xFF);
		data[3] = (byte) (((mi << 4) | (se >> 2)) & 0xFF);
		data[4] = (byte) (((se << 6) | (lat >> (11 + 8))) & 0xFF);
		data[5] = (byte) ((lat >> (11)) & 0xFF);
		data[6] = (byte) ((lat >> (3)) & 0xFF);
		data[7] = (byte) ((((lat << 5) & 0xFF) | (lon >> (13 + 8))) & 0xFF);
		data[8] = (byte) ((lon >> (13)) & 0xFF);
		data[9] = (byte) ((lon >> (5)) & 0xFF);
		data[10] = (byte) ((((lon << 3) & 0xFF) | (speed >> 6)) & 0xFF);
		data[11] = (byte) ((((speed << 2) & 0xFF) | (bearing >> 7)) & 0xFF);
		data[12] = (byte) ((((bearing << 1) & 0xFF) | (altitude >> 13)) & 0xFF);
		data[13] = (byte) ((altitude >> (5)) & 0xFF);
		data[14] = (byte) ((((altitude << 3) & 0xFF) | (age >> 21)) & 0xFF);
		data[15] = (byte) ((age >> (13)) & 0xFF);
		data[16] = (byte) ((age >> (5)) & 0xFF);
		// GpsFix.decode reads the fixed 0x04 bit as dataFlag.
		data[17] = (byte) (((((age << 3) & 0xFF) | 0x04 | sats >> 3) & 0xFF));
		// Bit 4 is always set and bit 3 carries ageIsValid; GpsFix.decode reads them as
		// differential and reserved.
		data[18] = (byte) (((((sats << 5) & 0xFF) | (0x01 << 4) | 0 << 3 | (ageIsValid << 3)) & 0xFF));
		data[19] = (byte) 0 & 0xFF;// placeholder, set by the caller
		data[20] = (byte) 0 & 0xFF;// placeholder, set by the caller
		
		return data;
	}
	
	/**
	 * 
	 * Encode location1 and 2 to five bytes, such as xx xx xx xx xx. latOffset = latitude1 - latitude2 + 128, longitude offset = longitude1 - longitude2 + 128,
	 * speed = speed of location2, bearing = (bearing/2) & 0xFF, delta seconds = (ms1 - ms2)/1000
	 * */
	public byte[] encodeLocationDelta(LocationRecord lr1, LocationRecord lr2) {
		// Returns null when either record is null, when the time gap is outside 0..127 s, when a
		// coordinate difference is outside -128..127 in 1e-5 degree units, or when an exception is
		// logged.
		try {
			final int DELTA_GPS_DATA_SIZE = 5;
			byte[] data = null;
			long ms1, ms2;
			int deltaLatitude, deltaLongtitude, lat1, lot1, lat2, lot2;
			short bearing, speed;
			if (lr1 == null || lr2 == null) {
				AppLogger.error("GPSManager", "encodeALocation ERROR1");
				return data;
			}
			ms1 = lr1.location.getTime();
			lat1 = (int) (lr1.location.getLatitude() * 100000.0);
			lot1 = (int) (lr1.location.getLongitude() * 100000.0);
			ms2 = lr2.location.getTime();
			lat2 = (int) (lr2.location.getLatitude() * 100000.0);
			lot2 = (int) (lr2.location.getLongitude() * 100000.0);
			// Both values come from truncating floats, so speed is whole meters per second and
			// bearing whole degrees.
			speed = (short) lr2.location.getSpeed();
			bearing = (short) lr2.location.getBearing();
			// Integer division truncates. Example: ms1 = 10500 and ms2 = 8000 give 2.
			long timeDelt = (ms1 - ms2) / 1000;
			// Example: lat1 = 4500010 and lat2 = 4500000 give 138.
			deltaLatitude = lat1 - lat2 + 128;
			deltaLongtitude = lot1 - lot2 + 128;
			if(timeDelt >= 0 && timeDelt <= 127 && deltaLatitude >= 0 && deltaLatitude <= 0xFF && deltaLongtitude >= 0 && deltaLongtitude <= 0xFF){
				data = new byte[DELTA_GPS_DATA_SIZE];
				/** data[0] - deltaLatitude
				* data[1] - deltaLongtitude
				* data[2] - bearing
				* data[3] ~ data[4] - speed and time delta -- xx xx
				*/
				data[0] = (byte) (deltaLatitude & 0xFF);
				data[1] = (byte) (deltaLongtitude & 0xFF);
				// A bearing of 511 is written as 0xFF, and any other bearing is halved. Example:
				// 270 becomes 135.
				bearing = (short) (bearing == 511 ? 0xFF : (bearing / 2));
				data[2] = (byte) (bearing & 0xFF);
				speed = (short) (speed * 2);
				// Doubling and then shifting right by one puts the low 8 bits of the whole-m/s
				// speed into data[3]. The low 7 bits of data[4] hold the time gap.
				data[3] = (byte) ((speed >> 1) & 0xFF);
				data[4] = (byte) ((((speed << 7) & 0x80) | (0x7F & timeDelt)) & 0xFF);
			}else{
				AppLogger.error("GPSManager", "encodeALocation ERROR2");
			}

			return data;
		}catch (Exception e) {
			AppLogger.errorWithCause("GPSManager", e, "E130");
		}
		return null;
	}

	public void stopLocationUpdates() {
		locationManager.removeUpdates(this);
		this.updatesRequested = false;
	}
	
	/**
	 * Clears both the lifetime counters and the window counters.
	 */
	public void resetSampleCounts() {
		sampleCount = goodSampleCount = 0;
		resetWindowCounts();
	}
	/**
	 * Clears only the window pair, so getWindowGoodPercent then covers only samples taken after
	 * this call.
	 */
	public void resetWindowCounts() {
		windowSampleCount = windowGoodCount = 0;
	}
	/**
	 * Also stops updates; getInstance still returns this manager afterwards.
	 */
	public void shutdown() {
		stopLocationUpdates();
		locationManager.removeGpsStatusListener(this);
		history.clear();
	}
	
	public int getGoodFixPercent() {
		// Integer division truncates. Example: 3 good out of 7 gives 42.
		return sampleCount == 0? 0: goodSampleCount * 100 / sampleCount;
	}
	public int getWindowGoodPercent() {
		return windowSampleCount == 0? 0: windowGoodCount * 100 / windowSampleCount;
	}
	/**
	 * True only when the latest callback was accepted and the server clock has moved at most 5000
	 * ms since then; any later callback with poor accuracy clears hasFix.
	 */
	public boolean hasRecentFix() {
		// let's check the time of the last update now
		if (hasFix && lastLocation != null) {
			// This equals server time elapsed since the fix was accepted. A value above 5000 ms
			// rejects the fix.
			long timeDiff = TimeUtils.getServerDate().getTime() - lastLocation.getTime() - lastLocationAgeOffset;
			if (timeDiff > 5000) {
				AppLogger.debug("GPSManager", "lastlocation timediff > 5s:" + timeDiff);
			} else {
				return hasFix;
			}
		}
		return false;
	}
	public int getSatellitesInFix() {
		return this.satellitesInFix;
	}
	public Location getLastLocation() {
		return lastLocation;
	}
	public boolean isUpdatesRequested() {
		return this.updatesRequested;
	}
	public boolean isProviderEnabled() {
		return providerEnabled;
	}
	public String formatLocationSentence() {
		String	gpsRMCstatement;
		
		// A latitude of exactly 0 is treated the same as having no location.
		if (this.lastLocation == null || this.lastLocation.getLatitude() == 0) {
			gpsRMCstatement = "";
			AppLogger.debug("GPSManager", "location empty:" + lastLocation);
		} else {
			Calendar	c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTime(TimeUtils.getServerDate());
			long now = c.getTimeInMillis();
			
			String mixedString = "u";
			
			Date formattedDate = new Date(lastLocation.getTime());
			@SuppressWarnings("unused")
			long ttt = formattedDate.getTime();
			// Twelve characters, split below into a ddMMyy date and an HHmmss time.
			SimpleDateFormat sd = new SimpleDateFormat("ddMMyyHHmmss");
			sd.setTimeZone(TimeZone.getTimeZone("UTC"));
			String ddmmyy = sd.format(formattedDate);
			// Fields in order: fix epoch ms, "A", date, time, latitude, longitude, speed in mph
			// rounded, bearing, altitude, "u", satellites, the good-fix percent divided by 5 as
			// two digits, 0, fix epoch ms again, and server time. Example: 87 percent gives "17".
			gpsRMCstatement = formattedDate.getTime()+","+"A"+","+ddmmyy.substring(0, 6)+","+ddmmyy.substring(6)+","+lastLocation.getLatitude()+","+lastLocation.getLongitude()+","+Math.round(lastLocation.getSpeed()*2.237)+","+lastLocation.getBearing()+","+lastLocation.getAltitude()+","+mixedString+","+getSatellitesInFix()+","+String.format("%02d", getGoodFixPercent()/5)+","+0+","+formattedDate.getTime()+","+TimeUtils.getServerDate().getTime();
		}
		return gpsRMCstatement;
	}

	/* GpsStatus.Listener */
	@Override
	public void onGpsStatusChanged(int eventType) {
		// Only satellite status events recount; each count replaces the last and includes only
		// satellites used in the fix.
		if (eventType == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			GpsStatus		status = locationManager.getGpsStatus(null);
			int satellitesInFix = 0;
			for (GpsSatellite sat : status.getSatellites()) {
				if (sat.usedInFix()) {
					satellitesInFix++;
				}
			}
			this.satellitesInFix = satellitesInFix;
		}
	}
	
	/* LocationListener */
	@Override
	public void onLocationChanged(Location location) {
		// Every callback counts as a sample and marks the provider enabled, even when the fix is
		// rejected.
		sampleCount++;
		windowSampleCount++;
		providerEnabled = true;
		// A location without accuracy is rejected; only accepted fixes update lastLocation and the
		// history.
		if (location.hasAccuracy() && location.getAccuracy() <= 80.0F) {
			hasFix = true;
			lastLocation = location;
			lastLocationAgeOffset = TimeUtils.getServerDate().getTime() - lastLocation.getTime();
			if (location.getAccuracy() <= 40.0F) {
				goodSampleCount++;
				windowGoodCount++;
			}
			// The percentages are taken after this sample has been counted.
			addHistoryEntry(location, getSatellitesInFix(), getGoodFixPercent(), getWindowGoodPercent());
		} else {
			hasFix = false;
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
		AppLogger.debug("GPSManager", "gps Provider disabled:" + provider);
		// Other providers are only logged.
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			hasFix = false;
			providerEnabled = false;
		}
	}
	@Override
	public void onProviderEnabled(String provider) {
		AppLogger.debug("GPSManager", "gps Provider enabled:" + provider);
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			providerEnabled = true;
		}
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		AppLogger.debug("GPSManager", "gps Provider " + provider + " status changed to " + status);
	}
}
