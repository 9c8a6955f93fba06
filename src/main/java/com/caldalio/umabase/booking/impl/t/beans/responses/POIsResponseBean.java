/*
 * Wraps an array of POIBean; toString expands each element, or prints null when the array is
 * missing.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import java.util.Arrays;

public class POIsResponseBean {

	public POIBean[] pois;

	@Override
	public String toString() {
		return "POIsResponseBean [pois=" + Arrays.toString(pois) + "]";
	}
	
	
}
