/*
 * Holds one geographic point as public longitude, latitude, optional point-of-interest id and
 * address text.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class AddressBean {
    public double lon;
    public double lat;
    public Long idPoi;
    public String addressField;

    @Override
    public String toString() {
        // Prints addressField under the label "address".
        return "AddressBean [address=" + addressField
                + ", lat=" + lat
                + ", lon=" + lon
                + ", idPoi=" + idPoi + "]";
    }

}
