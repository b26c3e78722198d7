/*
 * Reports actions on a plain TextView and records its current displayed text. EditText and Button
 * views are routed to their own readers by UTViewFactory.
 */
package com.sysabex.sdk.actions;

import android.widget.TextView;

public class TextViewReader extends ViewActionReader {

	public TextViewReader(TextView view) {
		super(view);
		mElementTag = "text_view";
	}

	@Override
	public void performAction(String actionName) {
		
		BaseActionReader.EventTrackInfo trackInfo = getTrackInfo();
		trackInfo.mAction = actionName;
		trackInfo.mText = ((TextView)mView).getText().toString();
		String log = trackInfo.serialize();
		
		trackAction(log);
	}
}
