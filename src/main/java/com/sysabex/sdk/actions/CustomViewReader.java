/*
 * Fallback reader for views that no other reader matches. The record holds the action, the
 * "custom" element, the id and the parent, but no text.
 */
package com.sysabex.sdk.actions;

import android.view.View;

public class CustomViewReader extends ViewActionReader {

	public CustomViewReader(View view) {
		super(view);
		mElementTag = "custom";
	}

	@Override
	public void performAction(String actionName) {
		
		BaseActionReader.EventTrackInfo trackInfo = getTrackInfo();
		trackInfo.mAction = actionName;
		String log = trackInfo.serialize();
        
		trackAction(log);
	}
}
