/*
 * An authorisation record holding an id, alias, status, validity window, booking breaks, payment
 * method and company code. isValid is its only logic: it checks a timestamp against the window,
 * and a bound of zero or less is treated as open.
 */
package com.caldalio.umabase.model.user;

import java.util.Arrays;

public class Authorization {

    private long id;
    private String alias;
    private int status;
    private long validFromTS;
    private long expirationTS;
    private long lastUpdateTS;
    private BookingBreak[] bookingBreaks;
    private int paymentMethod;
    private long companyCode;

    public Authorization(){

    }

    /**
     * Sets only id and alias. The other fields keep Java defaults (zero or null), which isValid
     * reads as an unbounded window.
     */
    public Authorization(long id, String alias) {
        this.id = id;
        this.alias = alias;
    }

    public long getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setValidFromTS(long validFromTS) {
        this.validFromTS = validFromTS;
    }

    public long getValidFromTS() {
        return validFromTS;
    }
    
    public void setExpirationTS(long expirationTS) {
        this.expirationTS = expirationTS;
    }

    public long getExpirationTS() {
        return expirationTS;
    }

    /**
     * The start is inclusive and the expiration exclusive. With validFromTS 100 and expirationTS
     * 200: ts 100 and 199 give true, while 200 and 50 give false. With both bounds at 0, every ts
     * is valid.
     */
    public boolean isValid(long ts){
        boolean r= true;
        if(validFromTS > 0) {
            r= ts >= validFromTS;
        }
        if(r && expirationTS > 0) {
            r= ts < expirationTS;
        }
        return r;
    }

    public void setLastUpdateTS(long lastUpdateTS) {
        this.lastUpdateTS = lastUpdateTS;
    }

    public long getLastUpdateTS() {
        return lastUpdateTS;
    }

    /**
     * Stores the array reference as given, and getBookingBreaks returns that same reference, so
     * element changes show through both.
     */
    public void setBookingBreaks(BookingBreak[] bookingBreaks) {
        this.bookingBreaks = bookingBreaks;
    }

    public BookingBreak[] getBookingBreaks() {
        return bookingBreaks;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public long getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(long companyCode) {
        this.companyCode = companyCode;
    }

    /**
     * Leaves out companyCode. Arrays.toString prints bookingBreaks element by element, or "null"
     * for a null array.
     */
    public String toString(){
        return "Authorization [id=" + id + ", alias=" + alias
                + ", status=" + status + ", validFromTS=" + validFromTS
                + ", expirationTS=" + expirationTS + ", lastUpdateTS="
                + lastUpdateTS + ", bookingBreaks="
                + Arrays.toString(bookingBreaks) + ", paymentMethod="
                + paymentMethod + "]";
    }
}
