/*
 * Public-field holder for one authorization record with timestamps, status codes, an optional
 * payment account id and its booking break entries, plus a one-line text form.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

import java.util.Arrays;

public class AuthorizationBean {

    public long id;
    public long updatedAt;
    public String alias;
    public long dateValidFrom;
    public long dateExpiration;
    public int status;
    public int paymentMethodType;
    /**
     * Boxed, so it is null when no payment account is set, unlike the primitive fields above,
     * which default to zero.
     */
    public Long idPaymentAccount;
    public BookingBreakBean[] bookingBreaks;

    @Override
    public String toString() {
        return "AuthorizationBean [id=" + id
                + ", updatedAt=" + updatedAt
                + ", alias=" + alias
                + ", dateValidFrom=" + dateValidFrom
                + ", dateExpiration=" + dateExpiration
                + ", status=" + status
                + ", paymentMethodType=" + paymentMethodType
                + ", idPaymentAccount=" + idPaymentAccount
                + ", bookingBreaks=" + Arrays.toString(bookingBreaks) + "]";
    }

}
