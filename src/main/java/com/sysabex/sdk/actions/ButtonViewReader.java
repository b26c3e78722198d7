/*
 * Reports actions on a Button. The record carries element "button:" plus the runtime class name,
 * and the button's current label as its text.
 */
package com.sysabex.sdk.actions;

import android.widget.Button;

public class ButtonViewReader extends ViewActionReader {
	
	public ButtonViewReader(Button view) {
		super(view);
		mElementTag = "button";
	}

	@Override
	public void performAction(String actionName) {		
		
		BaseActionReader.EventTrackInfo trackInfo = getTrackInfo();
		trackInfo.mAction = actionName;
		trackInfo.mText = ((Button)mView).getText().toString();
		String log = trackInfo.serialize();
        
		trackAction(log);
	}
}
