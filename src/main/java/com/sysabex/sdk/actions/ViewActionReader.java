/*
 * Base for readers tied to a single View. The record's id is the view's resource entry name, and
 * its element is the subclass tag joined to the view's runtime class name. Subclasses set
 * mElementTag in their constructor, before performAction can run, because both hooks read it.
 */
package com.sysabex.sdk.actions;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.sysabex.sdk.utility.ActivityTracker;

import org.json.JSONObject;

public abstract class ViewActionReader extends BaseActionReader {
	protected View mView;	
	/**
	 * Used only in the fallback id when the view has no resource name, and stays 0 until
	 * setItemNumber is called.
	 */
	protected int mItemNumber;
	
	/**
	 * Shares its simple name with BaseActionReader.EventTrackInfo, which is why subclasses qualify
	 * the type returned by getTrackInfo.
	 */
	protected class EventTrackInfo {
		
		protected String mAction;
		protected String mId;
		protected String mText;
		protected String mElement;
		protected EventTrackParent mParent;
		
		protected String serialize() {
		
			String result = "";
			try {
				
				JSONObject json = new JSONObject();
				json.put("action", mAction);
				
				if (!TextUtils.isEmpty(mId)) {
					json.put("id", mId);
				}
				
				json.put("text", mText);
				json.put("element", mElement);
				
				if (mParent != null) {
					json.put("parent", mParent.serialize());
				}
				
				result = json.toString();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
	}
	
	public ViewActionReader(View view) {
		mView = view;
	}
	
	@Override
	protected void trackAction(String log) {
		Log.i(TAG, log);
		ActivityTracker.getInstance().track(log);
	}

	public abstract void performAction(String action);
	
	public void setItemNumber(int number) {
		mItemNumber = number;
	}
	
	/**
	 * Returns the entry part of the view's resource name, or an empty string if the lookup throws,
	 * as it does for a view with no id.
	 */
	protected String getResourceName() {
		String name = "";
		try {
			name = mView.getResources().getResourceEntryName(mView.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return name;
	}
	
	@Override
	protected String getTrackInfoId() {
		String id = getResourceName();
		// A button with no id and item number 2 gets the id "button2".
		return TextUtils.isEmpty(id) ? mElementTag + mItemNumber : id;
	}
	
	@Override
	protected String getTrackInfoElement() {		
		// For example, a Button gives "button:Button".
		return mElementTag + SEPARATOR + mView.getClass().getSimpleName();
	}
}
