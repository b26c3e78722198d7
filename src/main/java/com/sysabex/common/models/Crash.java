/*
 * Holds one crash report and converts it to and from the JSON shape keyed by ApiField names. The
 * stack trace travels Base64-encoded under LOG: serialize encodes toString(), which is the trace
 * or an empty string, and desiarialize decodes it back into the trace. Device state nests under
 * DEVICE_ENV through DeviceEnvironment, and extra key-value pairs nest under EXTRA through
 * ExtraDataMap. The exception message and logcat text stay in memory only and are not written to
 * the JSON.
 */
package com.sysabex.common.models;

import android.text.TextUtils;
import android.util.Base64;

import com.sysabex.common.containers.ExtraDataMap;
import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Crash implements IJsonSerializable, Serializable{
	private String mExceptionStackTrace;
	private String mExceptionMessage;
	private String mLogCat;
	private String mAppId;
	private String mApiKey;
	private String mAccessToken;
	private Long mRid;
	private Long mUid;
	private DeviceEnvironment mState;	
	private long mCreatedAt;
	private ExtraDataMap mExtraDataMap;
	
	/**
	 * Used by desiarialize and getEmpty, which start with every field unset.
	 */
	private Crash(){
		
	}
	
	public Crash(Long rid, Long uid, String apiKey, String appId, String accessToken, long createdAt, ExtraDataMap extraDataMap){	
		
		// rid - crash requirement id, uid - crash user id, created_at - приходит из аргументов
		this.mRid = rid;
		this.mUid = uid;
		this.mApiKey = apiKey;
		this.mAccessToken = accessToken;
		this.mAppId = appId;
		this.mCreatedAt = createdAt;
		this.mExtraDataMap = extraDataMap;		
	}
	
	/**
	 * Fills fields one at a time, so a JSONException returns the crash with whatever was read
	 * before the failure, while any other exception returns null. When the LOG value is null or
	 * empty the stack trace stays null.
	 */
	public static Crash desiarialize(JSONObject json) {		
		Crash crash = new Crash();
		try {			
			crash.mAccessToken = JSONSerializeHelper.getString(json, ApiField.ACCESS_TOKEN);
			crash.mApiKey = JSONSerializeHelper.getString(json, ApiField.API_KEY);
			String encodedBase = JSONSerializeHelper.getString(json, ApiField.LOG);
			if (!TextUtils.isEmpty(encodedBase)){
				byte[] decodeBase = Base64.decode(encodedBase, Base64.DEFAULT);
				crash.mExceptionStackTrace = new String(Base64.decode(encodedBase, Base64.DEFAULT));
			}
			crash.mAppId = JSONSerializeHelper.getString(json, ApiField.APP_ID);
	
			crash.mUid = JSONSerializeHelper.getLong(json, ApiField.USER_ID);
	
			crash.mRid = JSONSerializeHelper.getLong(json, ApiField.REQUIREMENT_ID);
	
			crash.mCreatedAt = JSONSerializeHelper.getLong(json, ApiField.ACTION_TIME);
	
			JSONObject deviceEnvObj = JSONSerializeHelper.getJSONObject(json, ApiField.DEVICE_ENV);
			if (deviceEnvObj != null)
				crash.mState = DeviceEnvironment.desiarialize(deviceEnvObj);
	
			JSONObject extra = JSONSerializeHelper.getJSONObject(json, ApiField.EXTRA);
			
			// Each key of the nested object is copied as a string into a new ExtraDataMap; without
			// EXTRA the map stays null.
			if (extra != null){
				Iterator<String> extraKeys = extra.keys();
				crash.mExtraDataMap = new ExtraDataMap();
				while (extraKeys.hasNext()){
					String curKey = extraKeys.next();
					crash.mExtraDataMap.add(curKey, extra.getString(curKey));
				}
			}
			return crash;
		} catch (JSONException e) {
			e.printStackTrace();
			return crash;
		} catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Returns a crash with no fields set.
	 */
	public static Crash getEmpty(){
		return new Crash();
	}
	
	public String getAccessToken() {
		return this.mAccessToken;
	}

	public String getApiKey() {
		return this.mApiKey;
	}

	public String getExceptionMessage() {
		return this.mExceptionMessage;
	}

	public String getExceptionStackTrace() {
		return this.mExceptionStackTrace;
	}

	public String getLogCat() {
		return this.mLogCat;
	}

	public Long getRid() {
		return this.mRid;
	}

	public DeviceEnvironment getState() {
		return this.mState;
	}

	public long getTime() {
		return this.mCreatedAt;
	}

	public Long getUid() {
		return this.mUid;
	}

	/**
	 * Builds a plain map that JSONSerializeHelper turns into JSON, then puts DEVICE_ENV on the
	 * result only when a state is set.
	 */
	public JSONObject serialize() {
		Map map = new HashMap();
		map.put(ApiField.ACCESS_TOKEN, mAccessToken);
		map.put(ApiField.API_KEY, mApiKey);
		String byteArr = this.toString();
		// getBytes uses the platform default charset, and desiarialize's new String decodes with
		// the default charset too, which is what lets the trace round-trip.
		map.put(ApiField.LOG, Base64.encodeToString(byteArr.getBytes(), Base64.DEFAULT));
		map.put(ApiField.USER_ID, mUid);
		map.put(ApiField.REQUIREMENT_ID, this.mRid);
		map.put(ApiField.APP_ID, mAppId);
		map.put(ApiField.ACTION_TIME, mCreatedAt);
		// Wrapping the map in a JSONObject makes EXTRA nest as an object; a null map leaves EXTRA
		// out.
		if (mExtraDataMap != null && mExtraDataMap.getHashMap() != null)
			map.put(ApiField.EXTRA, new JSONObject(mExtraDataMap.getHashMap()));
		JSONObject json = JSONSerializeHelper.serialize(map);
		try {
			if (mState != null)
				json.put(ApiField.DEVICE_ENV, mState.serialize());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public void setAccessToken(String value) {
		this.mAccessToken = value;
	}

	public void setApiKey(String value) {
		this.mApiKey = value;
	}

	public void setAppId(String value) {
		this.mAppId = value;
	}

	/**
	 * Boxes the value, so getRid no longer returns null after this call.
	 */
	public void setCurrentRequirementId(long value) {
		this.mRid = value;
	}

	public void setExtraDataMap(ExtraDataMap aExtraDataMap) {
		this.mExtraDataMap = aExtraDataMap;
	}

	public void setLogCat(String aLog) {
		this.mLogCat = aLog;
	}

	public void setMessage(String aMessage) {
		this.mExceptionMessage = aMessage;
	}

	public void setStackTrace(String aStackTrace) {
		this.mExceptionStackTrace = aStackTrace;
	}

	public void setState(DeviceEnvironment aState) {
		this.mState = aState;
	}

	public void setTime(long value) {
		this.mCreatedAt = value;
	}

	public void setUserId(long value) {
		this.mUid = value;
	}
	
	/**
	 * Supplies the text that serialize encodes under LOG, and is never null.
	 */
	public String toString(){
		return this.mExceptionStackTrace != null ? this.mExceptionStackTrace : "";
	}
}
