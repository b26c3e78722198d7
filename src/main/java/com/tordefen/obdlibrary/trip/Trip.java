/*
 * ActiveAndroid model for a trip summary. Only the @Column fields go into TRIPS: id, distance,
 * time, speeds, start and end dates and start timestamp. The coordinates, addresses and events
 * live only in memory and are absent on a reloaded Trip. hasRoute decides from the coordinates, or
 * failing that from the events' GPS flags, whether there is a route. equals and hashCode use the
 * same field set on top of Model's own equality.
 */
package com.tordefen.obdlibrary.trip;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@Table(name = "TRIPS")
public class Trip extends Model implements Serializable {

	@Column(name="trip_id", index=true)
	int tripId;
	@Column(name="total_distance")
	int totalDistance;
	@Column(name="total_time")
	int totalTime;
	@Column(name="max_speed")
	int maxSpeed;
	@Column(name="avg_speed")
	int avgSpeed;
	
	@Column(name="start_time")
	Date startTime;
	/**
	 * There is no setter in this class, so a newly built Trip returns 0 from getStartTimestamp.
	 */
	@Column(name="start_timestamp")
	long startTimestamp;
	@Column(name="end_time")
	Date endTime;
	
	double startLatitude;
	double startLongitude;
	double endLatitude;
	double endLongitude;
	
	String startAddress;
	String endAddress;
	/**
	 * Raw list of TripEvent; hasRoute casts each element to TripEvent.
	 */
	List events;
	
	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}


	public void setTripId(final int tripId) {
		this.tripId = tripId;
	}

	/**
	 * Creates the list on first use, so it works after setEvents(null) too.
	 */
	public void addEvent(TripEvent event){
		if(events == null){
			events = new ArrayList();
		}
		events.add(event);
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}


	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}


	public void setEvents(List events) {
		this.events = events;
	}


	/**
	 * Coordinates decide first. start (5,5) and end (5,5) give false, while start (5,5) and end
	 * (5,6) give true.
	 */
	public boolean hasRoute() {
		
		// Identical start and end points mean no route; all four still at 0 are decided below.
		if ((startLatitude == endLatitude) && (startLongitude == endLongitude) && (startLatitude != 0 || startLongitude != 0)) {
			return false;
		}
		
		// All four at 0 means no coordinates were set, so the events decide: at least two events
		// and any one with hasGps. Two events with one fix give true; a single event with a fix
		// gives false.
		if ((startLatitude == 0) && (startLongitude == 0) && (endLatitude == 0) && (endLongitude == 0)) {
			if (events != null && events.size() > 1) {
				Iterator iter = events.iterator();
				while (iter.hasNext()) {
					TripEvent next = (TripEvent)iter.next();
					if (next.hasGps) return true;
				}
			}
			return false;
		}
		
		// Any other mix is a route, including a start left at (0,0) with a nonzero end.
		return true;
	}
	
	
	public int getTripId() {
		return tripId;
	}


	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}


	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}


	public void setStartLongitude(double startLongitude) {
		this.startLongitude = startLongitude;
	}


	public void setTotalDistance(int totalDistance) {
		this.totalDistance = totalDistance;
	}


	public int getTotalDistance() {
		return totalDistance;
	}


	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}


	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}


	public int getTotalTime() {
		return totalTime;
	}


	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}


	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}


	public int getMaxSpeed() {
		return maxSpeed;
	}


	public void setAvgSpeed(int avgSpeed) {
		this.avgSpeed = avgSpeed;
	}


	/**
	 * Model.equals must hold and every compared field must match; distance, time, speeds,
	 * addresses and events are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Trip other = (Trip) obj;
		// Bit patterns are compared, so NaN matches NaN but 0.0 differs from -0.0.
		if (Double.doubleToLongBits(endLatitude) != Double
				.doubleToLongBits(other.endLatitude))
			return false;
		if (Double.doubleToLongBits(endLongitude) != Double
				.doubleToLongBits(other.endLongitude))
			return false;
		if (endTime == null) {
			if (other.endTime != null)
				return false;
		} else if (!endTime.equals(other.endTime))
			return false;
		if (Double.doubleToLongBits(startLatitude) != Double
				.doubleToLongBits(other.startLatitude))
			return false;
		if (Double.doubleToLongBits(startLongitude) != Double
				.doubleToLongBits(other.startLongitude))
			return false;
		if (startTime == null) {
			if (other.startTime != null)
				return false;
		} else if (!startTime.equals(other.startTime))
			return false;
		if (tripId != other.tripId)
			return false;
		return true;
	}


	public int getAvgSpeed() {
		return avgSpeed;
	}


	public Date getStartTime() {
		return startTime;
	}


	public Date getEndTime() {
		return endTime;
	}


	/**
	 * Mixes the same fields as equals in the same order. temp ^ (temp >>> 32) folds each 64-bit
	 * double into 32 bits, as Double.hashCode does.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		long temp;
		temp = Double.doubleToLongBits(endLatitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(endLongitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((endTime == null) ? 0 : endTime.hashCode());
		temp = Double.doubleToLongBits(startLatitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(startLongitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((startTime == null) ? 0 : startTime.hashCode());
		result = prime * result + tripId;
		return result;
	}


	public double getStartLatitude() {
		return startLatitude;
	}


	public double getStartLongitude() {
		return startLongitude;
	}


	public double getEndLatitude() {
		return endLatitude;
	}


	public double getEndLongitude() {
		return endLongitude;
	}


	public String getStartAddress() {
		return startAddress;
	}


	public String getEndAddress() {
		return endAddress;
	}


	public List getEvents() {
		return events;
	}


	public long getStartTimestamp() {
		return startTimestamp;
	}
	
	
}
