/*
 * One parking reservation: parking place and location, customer contact, start and end as numbers
 * and as display strings, supplier and customer prices, payment display data, status and
 * cancellation details. Primitive fields default to zero or false when unset. toString prints
 * every field in declaration order except cancellationTerms.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class ParkingBookingBean {
    public long id;
    public String idParking;
    public String parkingName;
    /**
     * dateInit and dateEnd are stored as long alongside the string forms dateInitValue and
     * dateEndValue; the two pairs are separate fields, and nothing here derives one from the
     * other.
     */
    public long dateInit;
    public long dateEnd;
    public String customerName;
    public String customerEmail;
    public String customerPhone;
    public String accessInfo;
    public int status;
    public String parkingAddress;
    public double parkingLat;
    public double parkingLon;
    /**
     * These prices are double, unlike the string prices of the car bookings, so arithmetic on them
     * shows binary rounding; for example, 0.1 + 0.2 gives 0.30000000000000004. priceFormatted
     * holds separate display text.
     */
    public double priceSupplier;
    public double priceCustomer;
    public String locality;
    public int entryChannel;
    public String transportationType;
    public String dateInitValue;
    public String dateEndValue;
    public String paymentMethodDescription;
    public String paymentMethodIconURL;
    public long idSupplierBooking;
    public String timeZone;
    public String passengerNotes;
    public String statusText;
    public String priceFormatted;
    /**
     * A primitive boolean, so a missing value reads as false rather than null.
     */
    public boolean cancellable;
    public String phoneNumberSupplier;
    public String cancellationTerms;

    @Override
    public String toString() {
        return "ParkingBookingBean{" +
                "id=" + id +
                ", idParking='" + idParking + '\'' +
                ", parkingName='" + parkingName + '\'' +
                ", dateInit=" + dateInit +
                ", dateEnd=" + dateEnd +
                ", customerName='" + customerName + '\'' +
                ", customerEmail='" + customerEmail + '\'' +
                ", customerPhone='" + customerPhone + '\'' +
                ", accessInfo='" + accessInfo + '\'' +
                ", status=" + status +
                ", parkingAddress='" + parkingAddress + '\'' +
                ", parkingLat=" + parkingLat +
                ", parkingLon=" + parkingLon +
                ", priceSupplier=" + priceSupplier +
                ", priceCustomer=" + priceCustomer +
                ", locality='" + locality + '\'' +
                ", entryChannel=" + entryChannel +
                ", transportationType='" + transportationType + '\'' +
                ", dateInitValue='" + dateInitValue + '\'' +
                ", dateEndValue='" + dateEndValue + '\'' +
                ", paymentMethodDescription='" + paymentMethodDescription + '\'' +
                ", paymentMethodIconURL='" + paymentMethodIconURL + '\'' +
                ", idSupplierBooking=" + idSupplierBooking +
                ", timeZone='" + timeZone + '\'' +
                ", passengerNotes='" + passengerNotes + '\'' +
                ", statusText='" + statusText + '\'' +
                ", priceFormatted='" + priceFormatted + '\'' +
                ", cancellable=" + cancellable +
                ", phoneNumberSupplier='" + phoneNumberSupplier + '\'' +
                '}';
    }
}
