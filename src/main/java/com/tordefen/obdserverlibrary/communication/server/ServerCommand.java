/*
 * Holds one command received from the server: its id, payload, creation time and validity in
 * seconds. Equality and hashing cover all four fields, and isExpired checks the validity window
 * against the server clock.
 */
package com.tordefen.obdserverlibrary.communication.server;

import com.tordefen.obdlibrary.format.TimeUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ServerCommand implements Serializable {

	private static final long serialVersionUID = 1L;
	private Date creationDate;
	private String data;
	private String id;
	private int validityPeriod; // How many seconds this message is good for

	/**
	 * Two null fields count as equal, so two empty commands are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ServerCommand other = (ServerCommand) obj;
		if (creationDate == null) {
			if (other.creationDate != null) return false;
		}
		else if (!creationDate.equals(other.creationDate)) return false;
		if (data == null) {
			if (other.data != null) return false;
		}
		else if (!data.equals(other.data)) return false;
		if (id == null) {
			if (other.id != null) return false;
		}
		else if (!id.equals(other.id)) return false;
		if (validityPeriod != other.validityPeriod) return false;
		return true;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getData() {
		return data;
	}

	public String getId() {
		return id;
	}

	public int getValidityPeriod() {
		return validityPeriod;
	}

	/**
	 * Combines the same four fields that equals compares, so equal commands always share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((creationDate == null) ? 0 : creationDate.hashCode());
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + validityPeriod;
		return result;
	}

	/**
	 * Adds validityPeriod seconds to creationDate and reports expired only when that moment is
	 * strictly before the current server time. For example, a command with validityPeriod 60 is
	 * still valid exactly 60 seconds after creation and expired just after that. The UTC zone on
	 * the first calendar does not change the outcome, because before compares instants.
	 * creationDate must be set before this is called.
	 */
	public boolean isExpired() {
		boolean expired = false;
		Calendar c = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTime(TimeUtils.getServerDate());
		Calendar expiryDate = new GregorianCalendar();
		expiryDate.setTime(creationDate);
		expiryDate.add(Calendar.SECOND, validityPeriod);
		expired = expiryDate.before(c);
		return expired;
	}

	public void setCreationDate(Date d) {
		this.creationDate = d;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setValidityPeriod(int validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

}
