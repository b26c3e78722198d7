/*
 * Converts nested Maps and Lists into org.json values and reads optional values back. serialize
 * walks a map, turning List values into JSONArrays and Map values into JSONObjects.
 * createJSONArray recurses into lists of maps or lists of lists. The get helpers return null
 * instead of throwing when a key is absent or holds JSON null.
 */
package com.sysabex.common.utils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONSerializeHelper
{
	private static JSONArray createJSONArray(List<?> list)
	{
		JSONArray arr;
		
		// Null and empty lists both become an empty array.
		if(list == null || list.isEmpty())
		{
			arr = new JSONArray();
		} 
		else if(list.get(0) instanceof Map)
		{
			arr = new JSONArray();
			for(Map map : (List<Map>)list)
			{
				arr.put(createJsonObject(map));
			}
		}
		else if(list.get(0) instanceof List)
		{
			arr = new JSONArray();
			for(List l : (List<List>)list)
			{
				arr.put(createJSONArray(l));
			}
		}
		else
		{
			// Scalar lists are wrapped by the JSONArray collection constructor.
			arr = new JSONArray(list);
		}
		
		return arr;
	}

	private static void putValue(JSONObject json, String key, Object value)
	{
		try 
		{
			json.put(key, value);
		} 
		catch (JSONException e) 
		{
			// A rejected value, such as a NaN Double, is printed and its key is left out.
			e.printStackTrace();
		}
	}
	
	public static JSONObject serialize(Map data)
	{
		return createJsonObject(data);
	}
	
	public static Boolean getBoolean(JSONObject createJsonObject, String key) throws JSONException 
	{
		// Example: for {"a":null} or {} the result is null; a value that cannot be coerced to
		// boolean still throws JSONException.
		return createJsonObject.has(key) && ! createJsonObject.isNull(key) ? createJsonObject.getBoolean(key) : null;
	}
	
	public static Integer getInt(JSONObject createJsonObject, String key) throws JSONException 
	{
		return createJsonObject.has(key) && ! createJsonObject.isNull(key) ? createJsonObject.getInt(key) : null;
	}
	
	public static JSONArray getJSONArray(JSONObject createJsonObject, String key) throws JSONException 
	{
		return createJsonObject.has(key) && ! createJsonObject.isNull(key) ? createJsonObject.getJSONArray(key) : null;
	}
	
	public static JSONObject getJSONObject(JSONObject createJsonObject, String key) throws JSONException 
	{
		if(createJsonObject.has(key) && ! createJsonObject.isNull(key))
		{
			JSONObject object = createJsonObject.getJSONObject(key);
			
			// An empty object is also reported as null, so callers cannot tell {} from an absent
			// key.
			if(object.length() > 0)
			{
				return object; 
			}
		}

		return null;
	}
	
	public static Long getLong(JSONObject createJsonObject, String key) throws JSONException 
	{
		return createJsonObject.has(key) && ! createJsonObject.isNull(key) ? createJsonObject.getLong(key) : null;
	}
	
	public static String getString(JSONObject createJsonObject, String key) throws JSONException 
	{
		return createJsonObject.has(key) && ! createJsonObject.isNull(key) ? createJsonObject.getString(key) : null;
	}
	
	private static JSONObject createJsonObject(Map<String, Object> map)
	{
		JSONObject json = new JSONObject();
		if(map != null)
		{
			for(String key : map.keySet())
			{
				Object value = map.get(key);
				// Null values are skipped, so the key is absent from the output rather than set to
				// JSON null.
				if(value != null)
				{
					if(value instanceof List)
					{
						putValue(json, key, createJSONArray((List<?>) value));
					}
					else if(value instanceof Map)
					{
						// Nested maps go to JSONObject's own Map constructor, not back through
						// createJsonObject.
						putValue(json, key, new JSONObject((Map) value));
					}
					else
					{
						putValue(json, key, value);
					}
				}
			}
			return json;
		}
		else
		{
			return json;	
		}
	}
}
