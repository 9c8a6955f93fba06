/*
 * Describes a point of interest with an id, coordinates, an address, a name and an English name,
 * and an integer type.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class POIBean {
	public String addressField;
	public int id;
	public double lat;
	public double lon;
	public String name;
	public String nameEnglish;
	public int type;
	/**
	 * toString prints every field, and the coordinates use Java's default double formatting, so
	 * 40.5 prints as 40.5 and 40 prints as 40.0.
	 */
	@Override
	public String toString() {
		return "POIBean [addressField=" + addressField + ", id=" + id
				+ ", lat=" + lat + ", lon=" + lon + ", name=" + name
				+ ", nameEnglish=" + nameEnglish + ", type=" + type + "]";
	}

}
