/*
 * Reports an activity-level event. Each performAction call builds a fresh record with element
 * "form", no id, and the orientation string given at construction, then logs and forwards it
 * through trackAction.
 */
package com.sysabex.sdk.actions;

public class ActivityActionReader extends BaseActionReader { 
 
	private String mOrientation;
	
	public ActivityActionReader(String orientation) {
		mOrientation = orientation;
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
		// The string is stored as given, and a null or empty value leaves the orientation key out
		// of the JSON.
		trackInfo.mOrientation = mOrientation;
		String log = trackInfo.serialize();		
		
		trackAction(log);
	}
}
