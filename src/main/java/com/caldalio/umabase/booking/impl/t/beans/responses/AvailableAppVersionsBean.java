/*
 * Holds two integer version numbers, the minimum and the current one.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class AvailableAppVersionsBean {
	public int minVersion;
	public int currentVersion;

}
