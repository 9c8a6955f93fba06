/*
 * Wraps an array of suggested addresses, which toString prints through Arrays.toString.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import java.util.Arrays;

public class SuggestedAddressesResponseBean {
	public SuggestedAddressBean[] suggestedAddresses;

	/**
	 * SuggestedAddressBean defines no toString, so each element prints as its class name plus a
	 * hash code.
	 */
	@Override
	public String toString() {
		return "SuggestedAddressesResponseBean [suggestedAddresses="
				+ Arrays.toString(suggestedAddresses) + "]";
	}

}
