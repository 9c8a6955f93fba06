/*
 * Holds the booking fields shared by BookingBean and BookingDetailsBean, each of which adds a
 * fleet field of a different type. It stores ids, status codes, origin and destination addresses,
 * timing, pricing strings, contact numbers and booking break entries as public fields. Its
 * toString returns only the comma-separated field list, with no class name or brackets, so
 * subclasses wrap it in their own prefix and suffix.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

import java.util.Arrays;

public class BaseBookingBean {

    public long id;
    public long idUser;
    /**
     * Boxed ids such as this one are null when absent, while primitive fields such as id and
     * status read as zero instead.
     */
    public Long idAuthorization;
    public Long idUserPaymentProfile;
    public Long idCard;
    public Long idRoute;
    public int status;
    public int statusEmail;
    public AddressBean origin;
    public AddressBean destination;
    public int entryChannel;
    /**
     * timeBookingStart is text and timeBookingStartTimestamp holds a numeric start value; both are
     * stored independently, and nothing here keeps them in step.
     */
    public String timeBookingStart;
    /**
     * asap and shared are Boolean, so each has three states: true, false, or null when unset.
     */
    public Boolean asap;
    public int paymentMethod;
    public String paymentMethodDescription;
    /**
     * Prices are kept as strings, the raw total beside a display-ready formatted form; no
     * arithmetic is done on them in this class.
     */
    public String priceCustomerTotal;
    public String priceCustomerTotalFormatted;
    public Long timeBookingStartTimestamp;
    public String passengerName;
    public String operatorEmail;
    public String phoneNumberPassenger;
    public String phoneNumberSupplier;
    public String phoneNumberTaxiDriver;
    public boolean canRequestCallFromDriver;
    public String pickupDescription;
    public BookingBreakBean[] bookingBreaks;
    public String idSupplierService;
    public Integer idSupplierFleet;
    public Integer idSupplierTaxi;
    public String supplierTaxiDescription;
    public Boolean shared;
    public String timeZone;
    public Integer statusDispatch;
    public String statusText;
    public String paymentMethodIconURL;
    public Long idSelectedProductType;

    @Override
    public String toString() {
        // Capacity 512 presizes the builder for this long output so it has to grow fewer times.
        // Fields are appended in their own order, not declaration order. idUserPaymentProfile,
        // pickupDescription and paymentMethodIconURL are not printed, and a new field shows up
        // here only if it is appended.
        return new StringBuilder(512)
                .append("id=").append(id)
                .append(", idUser=").append(idUser)
                .append(", idAuthorization=").append(idAuthorization)
                .append(", idRoute=").append(idRoute)
                .append(", status=").append(status)
                .append(", statusEmail=").append(statusEmail)
                .append(", origin=").append(origin)
                .append(", destination=").append(destination)
                .append(", entryChannel=").append(entryChannel)
                .append(", timeBookingStart='").append(timeBookingStart).append('\'')
                .append(", asap=").append(asap)
                .append(", paymentMethod=").append(paymentMethod)
                .append(", priceCustomerTotal='").append(priceCustomerTotal).append('\'')
                .append(", timeBookingStartTimestamp=").append(timeBookingStartTimestamp)
                .append(", passengerName='").append(passengerName).append('\'')
                .append(", phoneNumberPassenger='").append(phoneNumberPassenger).append('\'')
                .append(", phoneNumberSupplier='").append(phoneNumberSupplier).append('\'')
                .append(", phoneNumberTaxiDriver='").append(phoneNumberTaxiDriver).append('\'')
                .append(", bookingBreaks=").append(Arrays.toString(bookingBreaks))
                .append(", idSupplierService='").append(idSupplierService).append('\'')
                .append(", idSupplierFleet=").append(idSupplierFleet)
                .append(", shared=").append(shared)
                .append(", operatorEmail='").append(operatorEmail).append('\'')
                .append(", timeZone='").append(timeZone).append('\'')
                .append(", statusDispatch=").append(statusDispatch)
                .append(", supplierTaxiDescription='").append(supplierTaxiDescription).append('\'')
                .append(", idSupplierTaxi=").append(idSupplierTaxi)
                .append(", statusText=").append(statusText)
                .append(", idCard=").append(idCard)
                .append(", priceCustomerTotalFormatted=").append(priceCustomerTotalFormatted)
                .append(", paymentMethodDescription=").append(paymentMethodDescription)
                .append(", canRequestCallFromDriver=").append(canRequestCallFromDriver)
                .append(", idSelectedProductType=").append(idSelectedProductType)
                .toString();
    }
}
