/*
 * Reports an orientation change as a "form" event with no id. It turns the Configuration
 * orientation constant into a string.
 */
package com.sysabex.sdk.actions;

import android.content.res.Configuration;

public class OrientationActionReader extends BaseActionReader { 
 
	private int mOrientation;
	
	public OrientationActionReader(int orientation) {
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
		// Any value other than ORIENTATION_PORTRAIT is reported as "landscape", including
		// ORIENTATION_UNDEFINED.
		trackInfo.mOrientation = Configuration.ORIENTATION_PORTRAIT == mOrientation ? "portrait" : "landscape";
		String log = trackInfo.serialize();		
		
		trackAction(log);
	}
}
