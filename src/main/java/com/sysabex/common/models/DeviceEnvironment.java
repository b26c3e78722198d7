/*
 * Snapshot of device conditions (network, location, free RAM and storage, battery level, external
 * power) that Crash and Issue carry. Its JSON form uses literal keys that desiarialize and
 * serialize must keep in step. Battery level is held as a number but written as text with a
 * percent sign.
 */
package com.sysabex.common.models;

import android.text.TextUtils;

import com.sysabex.common.utils.IJsonSerializable;
import com.sysabex.common.utils.JSONSerializeHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceEnvironment implements IJsonSerializable, Serializable {
	private String _network;
	private String _location;
	private Long _freeRam;
	private Long _freeSpace;
	private Integer _batteryLevel;
	private String _externalPower;

	public DeviceEnvironment() {

	}

	/**
	 * Reads fields in order, so a JSONException keeps the fields read before it and returns the
	 * partial object. Battery text such as "85%" becomes 85. Text that still fails to parse, such
	 * as "full", sets the level to null while the other fields stay as read.
	 */
	public static DeviceEnvironment desiarialize(JSONObject json) {
		DeviceEnvironment deviceEnv = new DeviceEnvironment();
		try {
			deviceEnv._network = JSONSerializeHelper.getString(json, "network");
			deviceEnv._location = JSONSerializeHelper.getString(json, "location");

			deviceEnv._freeRam = JSONSerializeHelper.getLong(json, "free_ram");
			deviceEnv._freeSpace = JSONSerializeHelper.getLong(json, "free_space");

			deviceEnv._externalPower = JSONSerializeHelper.getString(json, "external_power");
			String batteryLevelStr = JSONSerializeHelper.getString(json, "battery_level");
			if (!TextUtils.isEmpty(batteryLevelStr))
				deviceEnv._batteryLevel = Integer.parseInt(batteryLevelStr.replace("%", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			deviceEnv._batteryLevel = null;
		}
		return deviceEnv;
	}

	/**
	 * Unboxes the level, so it must be set first. A null level throws NullPointerException here;
	 * serialize leaves it out.
	 */
	public int getBatteryLevel() {
		return _batteryLevel;
	}

	public String getExternalPower() {
		return _externalPower;
	}

	public Long getFreeRam() {
		return _freeRam;
	}

	public Long getFreeSpace() {
		return _freeSpace;
	}

	public String getLocation() {
		return _location;
	}

	public String getNetwork() {
		return _network;
	}

	@Override
	public JSONObject serialize() {
		Map map = new HashMap();
		map.put("network", getNetwork());
		map.put("location", getLocation());
		map.put("free_ram", getFreeRam());
		map.put("free_space", getFreeSpace());
		// A null level stays null instead of going through getBatteryLevel, which would throw; a
		// level of 85 is written as "85%".
		map.put("battery_level", _batteryLevel == null ? null : new StringBuilder().append(getBatteryLevel()).append("%").toString());
		map.put("external_power", getExternalPower());
		JSONObject json = JSONSerializeHelper.serialize(map);

		return json;
	}

	/**
	 * Boxes the value, so getBatteryLevel stops throwing once this has been called.
	 */
	public void setBatteryLevel(int value) {
		this._batteryLevel = value;
	}

	public void setExternalPower(String value) {
		this._externalPower = value;
	}

	public void setFreeRam(Long value) {
		this._freeRam = value;
	}

	public void setFreeSpace(Long value) {
		this._freeSpace = value;
	}

	public void setLocation(String value) {
		this._location = value;
	}

	public void setNetwork(String value) {
		this._network = value;
	}
}
