/*
 * Unpacks a bit-packed GPS record of at least 19 bytes into a UTC timestamp, coordinates, speed,
 * bearing, altitude, an age value, a satellite count and flag bits. The constructor that takes
 * data calls decode, which sets every field in one pass; the getters only return what the last
 * decode set. Bytes 0 to 18 follow the layout that GpsManager.encodeLocation writes, and bytes 19
 * and 20 are never read.
 */
package com.tordefen.obdlibrary.gps;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GpsFix {
	private boolean   valid;
	private Date      timestamp;
	private double 	  latitude;
	private double	  longitude;
	private int       speed;
	private int	      bearing;
	private int       altitude;
	private int       timeOffset;
    private int       dataFlag;
	private int       satelliteCount;
    private boolean   differential;
    private boolean   reserved;
    private boolean   fixValid;
    private int       fixQuality;

    public GpsFix() {
	}
	public GpsFix(byte[] data) {
		decode(data);
	}
	public boolean isValid() {
		return valid;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	/**
	 * Each field spans byte boundaries, so it is rebuilt from the high bits of one byte and the
	 * low bits of the next. The masks remove the sign extension Java adds when a negative byte is
	 * shifted. An array shorter than 19 bytes throws ArrayIndexOutOfBoundsException part way
	 * through, and the fields assigned before that keep their new values.
	 */
	public void decode(byte[] data) {
        valid = (data[0] & 0x80) > 0;
        int day = (data[0] >> 2) & 0x1F;
        // The month is 4 bits: the low two bits of byte 0 form its top half and the top two bits
        // of byte 1 form its bottom half.
        int month = ((data[1] >> 6) & 0x03) + ((data[0] << 2) & 0x0C);
        int year = ((data[1] << 1) & 0x7E) + ((data[2] >> 7) & 0x01);
        int hour = (data[2] >> 2) & 0x1F;
        int minute = ((data[2] << 4) & 0x30) + ((data[3] >> 4) & 0x0F);
        int second = ((data[3] << 2) & 0x3C) + ((data[4] >> 6) & 0x03);
        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
        // Calendar months are zero-based. Milliseconds are cleared.
        cal.set( year + 2000, month-1, day, hour, minute, second );
        cal.set( Calendar.MILLISECOND, 0 );
        timestamp = cal.getTime();
        
        // A 25-bit value in units of 1e-5 degree, offset by 90 degrees. Example: a raw 13500000
        // minus 9000000 is 4500000, which the division turns into 45.0.
        latitude = (double)(((data[7] >> 5) & 0x07)  +
                           ((data[6] << 3) & 0x7F8)   +
                           ((data[5] << 11) & 0x7F800) +
                           ((data[4] << 19) & 0x1F80000) - 9000000L);
        latitude /= 100000.0;
        // A 26-bit value offset by 180 degrees. Example: a raw 5750000 gives -12250000, which
        // becomes -122.5.
        longitude = (double)(((data[10] >> 3) & 0x1F) +
                            ((data[9] << 5) & 0x1FE0) +
                            ((data[8] << 13) & 0x1FE000) +
                            ((data[7] << 21) & 0x3E00000) - 18000000L);
        longitude /= 100000.0;
        speed = ((data[11] >> 2) & 0x3F) + (data[10] << 6  & 0x1C0);
        bearing = ((data[12] >> 1) & 0x7F) + (data[11]<<7 &0x180);
        // A 14-bit value stored with a +1000 offset, so a raw 1100 decodes to 100.
        altitude = ((data[14] >> 3) & 0x1F) + (data[13] << 5 & 0x1FE0) + (data[12] << 13 & 0x2000) - 1000;
        // A 24-bit value that encodeLocation fills with the age of the fix in seconds.
        timeOffset = ((data[17] >> 3) & 0x1F) + (data[16] << 5 & 0x1FE0) + (data[15] << 13 & 0x1FE000) + (data[14] << 21 & 0xE00000);
        this.dataFlag = (data[17] & 0x04) == 0x04 ? 1 : 0;

        this.satelliteCount = ((data[18] >> 5) & 0x07) + (data[17] << 3 & 0x18);
        this.differential = (data[18] & 0x10) == 0x10;
        this.reserved = (data[18] & 0x08) == 0x08;
        this.fixValid = (data[18] & 0x04) == 0x04;
        this.fixQuality = (data[18] & 0x02) == 0x02 ? 1 : 0;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public int getSpeed() {
		return speed;
	}
	public int getBearing() {
		return bearing;
	}
	public int getAltitude() {
		return altitude;
	}
	public int getSatelliteCount() {
		return satelliteCount;
	}
	public boolean isFixValid() {
		return fixValid;
	}
	@Override
	public String toString() {
		// Calls timestamp.getTime(), so decode must have run first; after the no-argument
		// constructor, timestamp is null.
		return "pos:"+latitude+","+longitude+", alt:"+altitude+", numSat:"+satelliteCount+", date:"+timestamp + ", date timestamp:"+timestamp.getTime();
	}
}
