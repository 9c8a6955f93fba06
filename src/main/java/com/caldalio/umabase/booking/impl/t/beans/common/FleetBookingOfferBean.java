/*
 * One fleet's offer for a booking: names, start time, customer and supplier prices, pickup text,
 * taxi features and a dispatch flag.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

import java.util.Arrays;

public class FleetBookingOfferBean {
    public long id;
    public String nameLong;
    public String timeServiceStart;
    /**
     * Both prices are strings and are kept as given.
     */
    public String priceCustomerTotal;
    public String priceSupplierTotal;
    public String pickUpDescription;
    public TaxiFeatureBean[] taxiFeatures;
    public boolean isDispatch;

    @Override
    public String toString() {
        // Labels the output "FleetOffer" and leaves out isDispatch.
        return "FleetOffer [id=" + id
                + ", nameLong=" + nameLong
                + ", timeServiceStart=" + timeServiceStart
                + ", priceCustomerTotal=" + priceCustomerTotal
                + ", priceSupplierTotal=" + priceSupplierTotal
                + ", pickUpDescription=" + pickUpDescription
                + ", taxiFeatures=" + Arrays.toString(taxiFeatures) + "]";
    }


}
