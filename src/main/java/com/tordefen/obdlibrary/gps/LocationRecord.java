/*
 * Holds a Location together with the satellite count and both good-fix percentages that GpsManager
 * read when it stored the fix.
 */
package com.tordefen.obdlibrary.gps;

import android.location.Location;

public class LocationRecord {
	public Location	location;
	public int		satellites;
	public int		goodPercent;
	public int		windowGoodPercent;
	
	public LocationRecord() {
	}

	public LocationRecord(Location location, int satellites, int goodPercent, int windowGoodPercent) {
		this.location = location;
		this.satellites = satellites;
		this.goodPercent = goodPercent;
		this.windowGoodPercent = windowGoodPercent;
	}
}
