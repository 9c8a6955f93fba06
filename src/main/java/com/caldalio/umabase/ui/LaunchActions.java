/*
 * Shared string constants used as intent command values.
 */
package com.caldalio.umabase.ui;

public class LaunchActions 
{
	public static final String INTENT_CMD_BOOKING_UPDATED="bookingupdated";
	public static final String INTENT_CMD_TAXITRACKING_AVAILABLE="taxiTrackingAvail";
	
}
