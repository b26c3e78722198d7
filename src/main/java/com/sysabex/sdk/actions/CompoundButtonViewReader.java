/*
 * Reports actions on check boxes and other compound buttons under the "check_box" tag. It records
 * the current checked state as text, such as "checked=true".
 */
package com.sysabex.sdk.actions;

import android.widget.CompoundButton;

class CompoundButtonViewReader extends ViewActionReader {

	public CompoundButtonViewReader(CompoundButton view) {
		super(view);
		mElementTag = "check_box";
	}

	@Override
	public void performAction(String actionName) {
		
		BaseActionReader.EventTrackInfo trackInfo = getTrackInfo();
		trackInfo.mAction = actionName;
		trackInfo.mText = "checked=" + ((CompoundButton)mView).isChecked();
		String log = trackInfo.serialize();
        
		trackAction(log);
	}
}
