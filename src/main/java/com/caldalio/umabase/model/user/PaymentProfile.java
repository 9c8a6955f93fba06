/*
 * Describes a payment profile: name, subtitle, icon URL, linked card and company, payment method
 * id, and one enable flag each for cab booking, parking booking and car pooling. The derived
 * answers read stored fields only: isComplete checks status, isBusinessProfile checks idCompany,
 * and isEditable checks whether profilePaymentMethods is set. The public FILTER_ codes pair with
 * those three flags, plus FILTER_ALL at 0.
 */
package com.caldalio.umabase.model.user;

public class PaymentProfile {

    public static final int FILTER_ALL= 0;
    public static final int FILTER_CAB_BOOKING_COMPATIBLE= 1;
    public static final int FILTER_PARKING_BOOKING_COMPATIBLE = 2;
    public static final int FILTER_CAR_POOLING_COMPATIBLE = 3;

    /**
     * isComplete tests only STATUS_COMPLETE, so status 0 (the default) or any other value gives
     * false.
     */
    private static final int STATUS_INCOMPLETE= 0;
    private static final int STATUS_COMPLETE= 1;

    private long id;
    /**
     * Numeric link to a card, kept separately from paymentMethodId.
     */
    private long idCard;
    private String name;
    private String subtitle;
    private String iconURL;
    private int status;
    private ProfilePaymentMethod[] profilePaymentMethods;
    private long idCompany;
    private int paymentMethodId;
    private boolean enableCabBooking;
    private boolean enableParkingBooking;
    private boolean enableCarPooling;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Only presence decides the result: an empty array still counts as editable, while null does
     * not.
     */
    public boolean isEditable() {
        return profilePaymentMethods!= null;
    }

    public long getIdCard() {
        return idCard;
    }

    public void setIdCard(long idCard) {
        this.idCard = idCard;
    }

    public boolean isComplete() {
        return status== STATUS_COMPLETE;
    }

    /**
     * Any positive idCompany, for example 42, marks a business profile; 0 (unset) or a negative
     * value does not.
     */
    public boolean isBusinessProfile(){
        return idCompany > 0;
    }

    public void setProfilePaymentMethods(ProfilePaymentMethod[] profilePaymentMethods) {
        this.profilePaymentMethods = profilePaymentMethods;
    }

    public ProfilePaymentMethod[] getProfilePaymentMethods() {
        return profilePaymentMethods;
    }

    public void setIdCompany(long idCompany) {
        this.idCompany = idCompany;
    }

    public long getIdCompany() {
        return idCompany;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    /**
     * The three flags are independent booleans that default to false, so a new profile enables
     * none of the three until they are set.
     */
    public void setEnableCabBooking(boolean enableCabBooking) {
        this.enableCabBooking = enableCabBooking;
    }

    public boolean isEnableCabBooking() {
        return enableCabBooking;
    }

    public void setEnableParkingBooking(boolean enableParkingBooking) {
        this.enableParkingBooking = enableParkingBooking;
    }

    public boolean isEnableParkingBooking() {
        return enableParkingBooking;
    }

    public void setEnableCarPooling(boolean enableCarPooling) {
        this.enableCarPooling = enableCarPooling;
    }

    public boolean isEnableCarPooling() {
        return enableCarPooling;
    }
}
