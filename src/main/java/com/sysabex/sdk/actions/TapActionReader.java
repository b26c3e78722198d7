/*
 * Reports a tap on the activity as a "form" event with no id. The record carries the orientation
 * string and the tap coordinates given at construction.
 */
package com.sysabex.sdk.actions;

import android.graphics.Point;

public class TapActionReader extends BaseActionReader { 
 
	private String mOrientation;
	private Point mPoint;
	
	public TapActionReader(String orientation, Point point) {
		mOrientation = orientation;
		mPoint = point;
	}
	
	@Override
	protected String getTrackInfoElement() {		
		return "form";
	}
	
	@Override
	protected String getTrackInfoId() {
		return null;
	}
	
	@Override
	public void performAction(String action) {

		EventTrackInfo trackInfo = getTrackInfo();
		trackInfo.mAction = action;
		trackInfo.mOrientation = mOrientation;
		// A null point leaves the point key out; otherwise the point is written as [x, y].
		trackInfo.mPoint = mPoint;
		String log = trackInfo.serialize();		
		
		trackAction(log);
	}
}
