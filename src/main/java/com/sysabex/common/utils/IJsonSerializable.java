/*
 * Implemented by types that can render themselves as a JSONObject.
 */
package com.sysabex.common.utils;

import org.json.JSONObject;

public interface IJsonSerializable 
{
	public JSONObject serialize(); 
}
