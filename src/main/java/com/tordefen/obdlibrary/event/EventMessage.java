/*
 * Carries an integer event type, which the dispatcher ANDs with listener masks, and a creation
 * time taken from TimeUtils.getServerDate(); nothing here sets description, so getDescription and
 * toString return null.
 */
package com.tordefen.obdlibrary.event;

import com.tordefen.obdlibrary.format.TimeUtils;

public class EventMessage {
	private int type = 0;
	private String description = null;
	private long timestamp = 0;
	private byte[] data = null;
	
	
	
	public EventMessage(int type) {
		super();
		this.type = type;
		timestamp = TimeUtils.getServerDate().getTime();
	}


	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * @return the eventType
	 */
	public int getType() {
		return type;
	}
		 
	@Override
	public String toString()
	{
		return description;
	}
	
	
	
	
}
