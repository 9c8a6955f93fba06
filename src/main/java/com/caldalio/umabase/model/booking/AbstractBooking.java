package com.caldalio.umabase.model.booking;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Common base of cab and parking bookings, so both can be listed and ordered together. The
 * ordering keys are derived from the subclasses' own fields and are kept out of the JSON.
 */
public abstract class AbstractBooking {

	/**
	 * @return main time field to take for ordering.
	 */
	@JsonIgnore
	public abstract long getPrimaryOrderTS();

	/**
	 * @return time field used for ordering when the primary ones are equal.
	 */
	@JsonIgnore
	public abstract long getSecondaryOrderTS();

}
