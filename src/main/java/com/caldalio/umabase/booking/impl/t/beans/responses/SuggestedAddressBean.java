/*
 * Describes one suggested address: nullable boxed POI and user ids, primitive coordinates, an
 * address, an icon URL and a destination flag.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class SuggestedAddressBean {

	public String name;
	public Integer idPoi;
	public Long idUser;
	public double lat;
	public double lon;
	public String addressField;
	public Boolean queryAsDestination;
	public String iconURL;

}
