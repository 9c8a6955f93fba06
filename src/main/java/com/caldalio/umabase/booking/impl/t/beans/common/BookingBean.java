/*
 * Booking whose fleet is given only as a numeric id, which is printed after the inherited fields.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class BookingBean extends BaseBookingBean {
   public Long fleet;

    @Override
    public String toString() {
        return "BookingBean{" + super.toString() + ", fleet=" + fleet + '}';
    }
}
