/*
 * Holds one fifo entry: id stays -1 until queryMessages sets it from the row, and timestamp
 * defaults to server time at construction, which addMessage stores as the date used for
 * oldest-first order.
 */
package com.tordefen.obdlibrary.fifo;

import com.tordefen.obdlibrary.format.TimeUtils;

public class QueuedMessage {
	
	private int id = -1;	
	private long timestamp;
	private String message;
	
	public QueuedMessage (){
		timestamp = TimeUtils.getServerDate().getTime();
	}
	
	public QueuedMessage (String message){
		this.message = message;
		timestamp = TimeUtils.getServerDate().getTime();
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setId(int aValue){
		id = aValue ;
	}
	
	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public int getId() {
		return id;
	}
	
	
}
