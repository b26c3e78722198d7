/*
 * Reports actions on an item inside a list and records its adapter position as text, such as
 * "position:3".
 */
package com.sysabex.sdk.actions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class ListViewItemReader extends ViewActionReader {

	public ListViewItemReader(View itemView) {
		super(itemView);
		mElementTag = "list_item";
	}

	@Override
	public void performAction(String actionName) {
		
		// Get list position
		ViewGroup parent = (ViewGroup) mView.getParent();
		// The cast relies on the item's direct parent being an AbsListView, which is the condition
		// UTViewFactory uses to pick this reader.
		AbsListView listView = (AbsListView) parent;
		// Gives -1 (INVALID_POSITION) if the view is no longer part of the list.
		int position = listView.getPositionForView(mView);
		
		BaseActionReader.EventTrackInfo trackInfo = getTrackInfo();
		trackInfo.mAction = actionName;
		trackInfo.mText = "position:" + position;
		String log = trackInfo.serialize();
        
		trackAction(log);
	}
}
