/*
 * Base for the action readers. A subclass supplies an element tag and an id, and getTrackInfo
 * combines them with the attached activity's class name and title into an EventTrackInfo. The
 * subclass's performAction then fills in the action and its own fields and serializes the record
 * to a JSON string. It passes that string to trackAction, which writes it to the log and hands it
 * to the ActivityTracker singleton. setParent has to be called before getTrackInfo for the parent
 * block to appear in a record.
 */
package com.sysabex.sdk.actions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.sysabex.sdk.utility.ActivityTracker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public abstract class BaseActionReader {
	
	protected static final String SEPARATOR = ":";
	protected static final String TAG = "SYSABEX";
	
	protected Activity mParent;	
	protected String mElementTag;
	
	/**
	 * One tracked event; serialize leaves out most fields that are null or empty.
	 */
	protected class EventTrackInfo {
		
		protected String mAction;
		protected String mId;
		protected String mText;
		protected String mOrientation;
		protected Point mPoint;
		protected String mElement;
		protected EventTrackParent mParent;
		
		/**
		 * Returns the JSON text, or an empty string if building the object throws.
		 */
		protected String serialize() {
		
			String result = "";
			try {
				
				JSONObject json = new JSONObject();
				json.put("action", mAction);
				
				if (!TextUtils.isEmpty(mId)) {
					json.put("id", mId);
				}
				
				if (!TextUtils.isEmpty(mId)) {
					json.put("text", mText);
				}
				
				if (!TextUtils.isEmpty(mOrientation)) {
					json.put("orientation", mOrientation);
				}
				
				if (mPoint != null) {
					// The point is written as a two-element array, so Point(120, 340) becomes
					// [120,340].
					JSONArray arr = new JSONArray();
					arr.put(mPoint.x);
					arr.put(mPoint.y);
					json.put("point", arr);
				}
				
				// Written without a check; org.json drops the key when the value is null.
				json.put("element", mElement);
				
				// The parent is nested as a JSON object, not as an escaped string.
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
	
	/**
	 * Describes the activity the event happened in. getTrackInfo fills type and title but leaves
	 * id null, so that key is dropped.
	 */
	protected class EventTrackParent {
		
		protected String mType;
		protected String mTitle;
		protected String mId;
		
		protected JSONObject serialize() {
			JSONObject json = new JSONObject();
			
			try {
				json.put("type", mType);
				json.put("title", mTitle);
				json.put("id", mId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return json;
		}
	}
	
	/**
	 * Without a parent, getTrackInfo builds records with no parent block.
	 */
	public void setParent(Activity parent) {
		mParent = parent;
	}
	
	protected abstract String getTrackInfoId();
	protected abstract String getTrackInfoElement();
	
	public abstract void performAction(String action);
	
	/**
	 * Subclasses call this once with the serialized record, which is logged at info level under
	 * TAG before it goes to the tracker.
	 */
	protected void trackAction(String log) {
		Log.i(TAG, log);
		ActivityTracker.getInstance().track(log);
	}
	
	/**
	 * Scales the bitmap so its longer side is 100 pixels, keeping the aspect ratio. It then
	 * compresses the result as JPEG at quality 100 and returns the bytes as Base64 text, or an
	 * empty string if any step throws.
	 */
	protected String bitmapToBase64(Bitmap view) {
        	
		String uri = "";
		
    	try {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
    		
    		int newHeight = 100;
        	int newWidth = 100;
        		
        	// Determine how much to scale: in this case set the
        	// view to a maximum size of 100
        	if (view.getWidth() > view.getHeight()) {
        		// Landscape case: a 400x200 bitmap gives newHeight = 100 * 200 / 400 = 50 with
        		// width 100, and integer division truncates.
        		newHeight = newHeight * view.getHeight() / view.getWidth();
        	}
        	else {
        		// Portrait or square case: a 200x400 bitmap gives newWidth = 50 with height 100,
        		// and a square stays 100x100.
        		newWidth = newWidth * view.getWidth()	 / view.getHeight();
        	}
        		
        	// Scale down to the correct size
        	Bitmap thumbnailView = Bitmap.createScaledBitmap(view, newWidth, newHeight, false);
        		        			                        
	        thumbnailView.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
            byte[] byteArray = baos.toByteArray(); 
            uri = Base64.encodeToString(byteArray, Base64.DEFAULT);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return uri;
	}
	
	/**
	 * Each call creates a new record, so repeated actions never share state. The element and id
	 * come from the subclass hooks.
	 */
	protected EventTrackInfo getTrackInfo() {
		
		EventTrackInfo trackInfo = new EventTrackInfo();
		trackInfo.mElement = getTrackInfoElement();		
		trackInfo.mId = getTrackInfoId();
		
		if (mParent != null) {
			EventTrackParent parent = new EventTrackParent();			
			parent.mType = mParent.getClass().getSimpleName();			
			// The null check comes first so toString is only called on a real title.
			parent.mTitle = mParent.getTitle() == null ? null : mParent.getTitle().toString();		
			trackInfo.mParent = parent;
		}
		
		return trackInfo;
	}
}
