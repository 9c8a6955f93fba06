/*
 * A parking reservation record: plain fields for the car park, the customer, dates, prices and
 * display strings, all filled through setters. It fits into AbstractBooking by supplying the start
 * timestamp as the primary ordering key and the end timestamp as the secondary key. Identity rests
 * only on the numeric id: two instances are equal only when that id is positive and matches.
 * Cancellation is read by comparing status with STATE_CANCELLED.
 */
package com.caldalio.umabase.model.parking;

import com.caldalio.umabase.model.booking.AbstractBooking;

public class ParkingBooking extends AbstractBooking{


    /**
     * Status codes for the status field; isCancelled tests only STATE_CANCELLED.
     */
    public static final int STATE_CANCELLED = -1;
    public static final int STATE_CONFIRMED = 1 ;

    /**
     * The only key used by equals. A value of 0 or less makes the instance equal only to its own
     * reference.
     */
    private long id;
    /**
     * Parking identifier kept as text, separate from the numeric id used for equality.
     */
    private String idParking;
    private String parkingName;
    /**
     * Start and end of the reservation, returned as the primary and secondary ordering keys by the
     * overrides below.
     */
    private long dateInitTS;
    private long dateEndTS;
    private String customerName;
    private String customerEmail;
    private String customerPhone;

    private String accessInfo;  // Access parking information
    private String providerContactPhone;
    /**
     * Holds whatever int the setter receives, with no check against the STATE_ constants; only
     * equality with STATE_CANCELLED has meaning in this class.
     */
    private int status;
    private String parkingAddress;
    private double parkingLat;
    private double parkingLon;
    /**
     * Two independent prices. Neither is derived from the other here, and priceFormatted is stored
     * separately rather than computed from them.
     */
    private double priceSupplier;
    private double priceCustomer;
    private String locality;

    private int entryChannel;
    private String transportationType;

    /**
     * Display strings kept beside the raw values. Nothing in this class derives them from
     * dateInitTS, dateEndTS, the prices or status, so callers must set both to keep them
     * consistent.
     */
    private String dateInitFormatted;
    private String dateEndFormatted;
    private String paymentMethodDescription;
    private String paymentMethodIconURL;
    /**
     * A second numeric identifier that plays no part in equals.
     */
    private long idSupplierBooking;
    private String statusText;
    private String priceFormatted;
    private String timeZone;
    private String passengerNotes;

    /**
     * The flag and the terms text are set independently. isCancellable reports the stored flag
     * without consulting status.
     */
    private boolean cancellable;
    private String cancellationTerms;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdParking() {
        return idParking;
    }

    public void setIdParking(String idParking) {
        this.idParking = idParking;
    }

    public String getParkingName() {
        return parkingName;
    }

    public void setParkingName(String parkingName) {
        this.parkingName = parkingName;
    }

    public long getDateInitTS() {
        return dateInitTS;
    }

    public void setDateInitTS(long dateInitTS) {
        this.dateInitTS = dateInitTS;
    }

    public long getDateEndTS() {
        return dateEndTS;
    }

    public void setDateEndTS(long dateEndTS) {
        this.dateEndTS = dateEndTS;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getAccessInfo() {
        return accessInfo;
    }

    public void setAccessInfo(String accessInfo) {
        this.accessInfo = accessInfo;
    }

    public int getStatus() {
        return status;
    }

    /**
     * No range check, so any int is accepted; only -1 makes isCancelled true.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getParkingAddress() {
        return parkingAddress;
    }

    public void setParkingAddress(String parkingAddress) {
        this.parkingAddress = parkingAddress;
    }

    public double getParkingLat() {
        return parkingLat;
    }

    public void setParkingLat(double parkingLat) {
        this.parkingLat = parkingLat;
    }

    public double getParkingLon() {
        return parkingLon;
    }

    public void setParkingLon(double parkingLon) {
        this.parkingLon = parkingLon;
    }

    public double getPriceSupplier() {
        return priceSupplier;
    }

    public void setPriceSupplier(double priceSupplier) {
        this.priceSupplier = priceSupplier;
    }

    public double getPriceCustomer() {
        return priceCustomer;
    }

    public void setPriceCustomer(double priceCustomer) {
        this.priceCustomer = priceCustomer;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public int getEntryChannel() {
        return entryChannel;
    }

    public void setEntryChannel(int entryChannel) {
        this.entryChannel = entryChannel;
    }

    public String getTransportationType() {
        return transportationType;
    }

    public void setTransportationType(String transportationType) {
        this.transportationType = transportationType;
    }

    public String getDateInitFormatted() {
        return dateInitFormatted;
    }

    public void setDateInitFormatted(String dateInitFormatted) {
        this.dateInitFormatted = dateInitFormatted;
    }

    public String getDateEndFormatted() {
        return dateEndFormatted;
    }

    public void setDateEndFormatted(String dateEndFormatted) {
        this.dateEndFormatted = dateEndFormatted;
    }

    public String getPaymentMethodDescription() {
        return paymentMethodDescription;
    }

    public void setPaymentMethodDescription(String paymentMethodDescription) {
        this.paymentMethodDescription = paymentMethodDescription;
    }

    public String getPaymentMethodIconURL() {
        return paymentMethodIconURL;
    }

    public void setPaymentMethodIconURL(String paymentMethodIconURL) {
        this.paymentMethodIconURL = paymentMethodIconURL;
    }

    public long getIdSupplierBooking() {
        return idSupplierBooking;
    }

    public void setIdSupplierBooking(long idSupplierBooking) {
        this.idSupplierBooking = idSupplierBooking;
    }

    public String getProviderContactPhone() {
        return providerContactPhone;
    }

    public void setProviderContactPhone(String providerContactPhone) {
        this.providerContactPhone = providerContactPhone;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getPassengerNotes() {
        return passengerNotes;
    }

    public void setPassengerNotes(String passengerNotes) {
        this.passengerNotes = passengerNotes;
    }

    public String getPriceFormatted() {
        return priceFormatted;
    }

    public void setPriceFormatted(String priceFormatted) {
        this.priceFormatted = priceFormatted;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public String getCancellationTerms() {
        return cancellationTerms;
    }

    public void setCancellationTerms(String cancellationTerms) {
        this.cancellationTerms = cancellationTerms;
    }


    /**
     * Checks null, then the same reference, then the type, in that order; any object that is not a
     * ParkingBooking gives false. Only id is compared, so two bookings with different dates but
     * the same positive id are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean r= false;
        if(o==null){
            return false;
        }else if(o==this){
            r= true;
        }else if(o instanceof ParkingBooking){
            r= _equals((ParkingBooking)o);
        }
        return r;
    }

    /**
     * Requires this booking's id to be positive. Ids 7 and 7 give true, while 0 and 0 give false,
     * so bookings whose id was never set do not match each other.
     */
    private boolean _equals(ParkingBooking b){
        return id> 0 && id== b.getId();
    }

    /**
     * Primary ordering key for AbstractBooking: the reservation start, dateInitTS.
     */
    @Override
    public long getPrimaryOrderTS() {
        return dateInitTS;
    }

    /**
     * Secondary ordering key: the reservation end, dateEndTS.
     */
    @Override
    public long getSecondaryOrderTS() {
        return dateEndTS;
    }

    /**
     * True only when status equals -1. Any other value, including 0 from a booking whose status
     * was never set, counts as not cancelled.
     */
    public boolean isCancelled() {
        return status== STATE_CANCELLED;
    }

    /**
     * Lists every field, including customer contact details, with string values in quotes; null
     * fields print as null.
     */
    public String toString(){
        return "ParkingBooking{" +
                "id=" + id +
                ", idParking='" + idParking + '\'' +
                ", parkingName='" + parkingName + '\'' +
                ", dateInitTS=" + dateInitTS +
                ", dateEndTS=" + dateEndTS +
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
                ", dateInitFormatted='" + dateInitFormatted + '\'' +
                ", dateEndFormatted='" + dateEndFormatted + '\'' +
                ", paymentMethodDescription='" + paymentMethodDescription + '\'' +
                ", paymentMethodIconURL='" + paymentMethodIconURL + '\'' +
                ", idSupplierBooking=" + idSupplierBooking +
                ", providerContactPhone='" + providerContactPhone + '\'' +
                ", priceFormatted='" + priceFormatted + '\'' +
                ", timeZone='" + timeZone + '\'' +
                ", passengerNotes='" + passengerNotes + '\'' +
                ", statusText='" + statusText + '\'' +
                ", cancellable=" + cancellable +
                ", cancellationTerms='" + cancellationTerms + '\'' +
                '}';
    }
}
