/*
 * ActiveAndroid row for one trip event, stored in TRIP_EVENTS. setFromSnapshot fills the type,
 * trip, counters and timestamp from a FullStatusReply. The position comes either from an Android
 * Location through setGpsLocation or from a GpsFix through setGpsFix. hasGps records whether a fix
 * was applied, and Trip.hasRoute reads it when a trip has no coordinates.
 */
package com.tordefen.obdlibrary.trip;

import android.location.Location;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.tordefen.obdlibrary.command.FullStatusReply;
import com.tordefen.obdlibrary.gps.GpsFix;
import com.tordefen.obdlibrary.format.TimeUtils;

import java.io.Serializable;

@Table(name = "TRIP_EVENTS")
public class TripEvent extends Model implements Serializable {

	@Column(name = "event_type", index = true)
	String eventType; // "D", "t" or "A"

	/** trip id */
	@Column(name = "trip_id", index = true)
	int tripId;
	
	/**
	 * Set only through setTripStartTime; setFromSnapshot leaves it alone.
	 */
	@Column(name="trip_start_time")
	long tripStartTime;
	
	/** record index */
	@Column(name="rec_index")
	int recordIndex;
	
	/** accumulated distance */
	@Column(name="acc_distance")
	int accDistance;
	
	/** accumulated driving time */
	@Column(name="acc_time")
	int accTime;

	/** accumulated idle time */
	@Column(name="idle_time")
	int idleTime;
	
	/** max speed */
	@Column(name="max_speed")
	int maxSpeed;
	
	/** max speed delta */
	@Column(name="max_speed_delta")
	int maxSpeedDelta;
	
	/** accuracy from gps data*/
	@Column(name="gps_accuracy")
	float gpsAccuracy;
	
	/** accuracy from gps data in trip*/
	@Column(name="gps_trip_accuracy")
	float gpsTripAccuracy;
	
	/** accuracy delta from gps data in trip */
	@Column(name="gps_trip_accuracy_delta")
	float gpsTripAccuracyDelta;
	
	
	/**
	 * Milliseconds from Location.getTime() or from the fix timestamp's getTime(); 0 after
	 * setGpsLocation(null).
	 */
	@Column(name="gps_fix_time")
	long gpsFixTime;

	/** gps offset */
	@Column(name="gps_offset")
	int gpsOffset;
	
	/** GPS latitude */
	@Column(name="gps_latitude")
	double gpsLatitude;

	/** GPS longitude */
	@Column(name="gps_longitude")
	double gpsLongitude; 
	
	/** Gps speed */
	@Column(name="gps_speed")
	float gpsSpeed;	 

	/** Gps heading */
	@Column(name="gps_heading")
	float gpsHeading;	 
	
	/** altitude */
	@Column(name="gps_altitude")
	double gpsAltitude; 
	
	/** gps satellite count */
	@Column(name="gps_sat_count")
	int gpsSatCount; 
	
	/**
	 * Epoch milliseconds that setFromSnapshot derives from the device tick count.
	 */
	@Column(name="trip_timestamp")
	long tripTimestamp = 0;
	
	/**
	 * Only setGpsLocation with a non-null location and setGpsFix set this to true. The
	 * single-field GPS setters leave it alone, so an event filled field by field still reports no
	 * fix.
	 */
	@Column(name="has_gps")
	boolean hasGps = false;
	
	
	public String getEventType() {
		return eventType;
	}

	public void setGpsLatitude(double gpsLatitude) {
		this.gpsLatitude = gpsLatitude;
	}

	public void setGpsAccuracy(float gpsAccuracy) {
		this.gpsAccuracy = gpsAccuracy;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}

	public void setGpsFixTime(long gpsFixTime) {
		this.gpsFixTime = gpsFixTime;
	}

	/**
	 * A null location clears every GPS field and hasGps, so a reused event keeps no stale fix.
	 * Otherwise the accuracy in metres is stored, or 0 when the location has none. The offset is
	 * always 0, and the satellite count and trip accuracies come from the caller, widened to
	 * float.
	 */
	public void setGpsLocation(Location location, int satCount, int tripAccuracy, int tripAccuracyDelta) {
		if(location == null){
			this.hasGps = false;
			this.gpsAccuracy =  0;
			this.gpsTripAccuracy =  0;
			this.gpsTripAccuracyDelta =  0;
			this.gpsFixTime = 0;
			this.gpsOffset =  0;
			this.gpsLatitude =  0;
			this.gpsLongitude =  0; 
			this.gpsSpeed =  0;
			this.gpsHeading =  0;	 
			this.gpsAltitude =  0; 
			this.gpsSatCount =  0; 
			return;
		}
		this.gpsAccuracy = location.hasAccuracy()?location.getAccuracy() : 0;
		this.gpsTripAccuracy =  tripAccuracy;
		this.gpsTripAccuracyDelta =  tripAccuracyDelta;
		this.gpsFixTime = location.getTime();
		this.gpsOffset =  0;
		this.gpsLatitude =  location.getLatitude();
		this.gpsLongitude =  location.getLongitude(); 
		this.gpsSpeed =  location.getSpeed();
		this.gpsHeading =  location.getBearing();	 
		this.gpsAltitude =  location.getAltitude(); 
		this.gpsSatCount =  satCount; 
		this.hasGps = true;
	}

	/**
	 * Record type 0, 1 and 2 map to "D", "t" and "A". Any other value leaves eventType unchanged,
	 * which is null on a new event. tripStartTime is not touched here.
	 */
	public void setFromSnapshot(FullStatusReply snapshot) {
		switch(snapshot.getRecordType()){
			case 0x0:
				this.eventType = "D";
				break;
			case 0x1:
				this.eventType = "t";
				break;
			case 0x2:
				this.eventType = "A";
				break;
		}
		this.tripId = snapshot.getTripId();
		this.recordIndex = snapshot.getIndexInTrip();
		this.accDistance = snapshot.getAccDistance();
		this.accTime = snapshot.getAccTime();
		this.idleTime = snapshot.getIdleTime();
		this.maxSpeed = snapshot.getMaxSpeed();
		this.maxSpeedDelta = snapshot.getMaxSpeedDelta();
		// Masking with 0xFFFFFFFFL keeps the low 32 bits as a non-negative long, so a value with
		// the top bit set, 0x80000000, becomes 2147483648 instead of a negative tick count.
		this.tripTimestamp = TimeUtils.ticksToDate(snapshot.getTimestamp() & 0xFFFFFFFFL).getTime();
	}

	/**
	 * Here gpsAccuracy holds 1 or 0 for the fix's validity, not a radius in metres as in
	 * setGpsLocation. The trip accuracy fields and offset are reset to 0. hasGps becomes true even
	 * when isValid() is false.
	 */
	public void setGpsFix(GpsFix fix) {
		this.gpsAccuracy = fix.isValid() ? 1 : 0;
		this.gpsTripAccuracy = 0;
		this.gpsTripAccuracyDelta = 0;
		this.gpsFixTime = fix.getTimestamp().getTime();
		this.gpsOffset = 0;
		this.gpsLatitude = fix.getLatitude();
		this.gpsLongitude = fix.getLongitude();
		this.gpsSpeed = fix.getSpeed();
		this.gpsHeading = fix.getBearing();
		this.gpsAltitude = fix.getAltitude();
		this.gpsSatCount = fix.getSatelliteCount();
		this.hasGps = true;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public int getTripId() {
		return tripId;
	}

	public void setGpsLongitude(double gpsLongitude) {
		this.gpsLongitude = gpsLongitude;
	}

	public void setGpsSpeed(float gpsSpeed) {
		this.gpsSpeed = gpsSpeed;
	}

	public void setRecordIndex(int recordIndex) {
		this.recordIndex = recordIndex;
	}

	public void setTripTimestamp(long tripTimestamp) {
		this.tripTimestamp = tripTimestamp;
	}

	public int getRecordIndex() {
		return recordIndex;
	}

	public void setGpsAltitude(double gpsAltitude) {
		this.gpsAltitude = gpsAltitude;
	}

	public void setGpsHeading(float gpsHeading) {
		this.gpsHeading = gpsHeading;
	}

	public void setAccDistance(int accDistance) {
		this.accDistance = accDistance;
	}

	public void setTripStartTime(long tripStartTime) {
		this.tripStartTime = tripStartTime;
	}

	public int getAccDistance() {
		return accDistance;
	}

	public void setGpsTripAccuracy(float gpsTripAccuracy) {
		this.gpsTripAccuracy = gpsTripAccuracy;
	}

	public void setAccTime(int accTime) {
		this.accTime = accTime;
	}

	public int getAccTime() {
		return accTime;
	}

	public void setGpsTripAccuracyDelta(float gpsTripAccuracyDelta) {
		this.gpsTripAccuracyDelta = gpsTripAccuracyDelta;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	public int getIdleTime() {
		return idleTime;
	}

	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeedDelta(int maxSpeedDelta) {
		this.maxSpeedDelta = maxSpeedDelta;
	}

	public int getMaxSpeedDelta() {
		return maxSpeedDelta;
	}

	public void setGpsSatCount(int gpsSatCount) {
		this.gpsSatCount = gpsSatCount;
	}

	public float getGpsAccuracy() {
		return gpsAccuracy;
	}

	public void setGpsOffset(int gpsOffset) {
		this.gpsOffset = gpsOffset;
	}

	public long getGpsFixTime() {
		return gpsFixTime;
	}

	public float getGpsSpeed() {
		return gpsSpeed;
	}

	public float getGpsHeading() {
		return gpsHeading;
	}

	public double getGpsLatitude() {
		return gpsLatitude;
	}

	public double getGpsLongitude() {
		return gpsLongitude;
	}

	public double getGpsAltitude() {
		return gpsAltitude;
	}

	public int getGpsSatCount() {
		return gpsSatCount;
	}
	
	public boolean hasGps(){
		return hasGps;
	}

	public int getGpsOffset() {
		return gpsOffset;
	}

	public float getGpsTripAccuracy() {
		return gpsTripAccuracy;
	}

	public float getGpsTripAccuracyDelta() {
		return gpsTripAccuracyDelta;
	}

	public long getTripTimestamp() {
		return tripTimestamp;
	}

	public long getTripStartTime() {
		return tripStartTime;
	}
	
}
