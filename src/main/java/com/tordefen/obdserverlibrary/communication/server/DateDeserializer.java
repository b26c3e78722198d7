/*
 * Parses a JSON string in the form year-month-day, a literal T, then hours:minutes:seconds, into a
 * Date read in the zone set by the constructor. Gson reaches it through deserialize.
 */
package com.tordefen.obdserverlibrary.communication.server;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateDeserializer implements JsonDeserializer {

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public DateDeserializer() {
		dateFormat.setTimeZone(TimeZone.getTimeZone("X")); // Unknown zone id, resolves to GMT
	}

	/**
	 * A string that does not match the pattern gives null: the stack trace is printed and no
	 * exception reaches the caller. The type and context arguments are unused.
	 */
	public Date parseDate(JsonElement json, Type arg1, JsonDeserializationContext arg2) {
		String dateInString = json.getAsString();
		Date d = null;
		try {
			d = dateFormat.parse(dateInString);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	@Override
	public Object deserialize(JsonElement json, Type arg1, JsonDeserializationContext arg2) {
		// Gson receives either the parsed Date or null.
		return parseDate(json, arg1, arg2);
	}
}
