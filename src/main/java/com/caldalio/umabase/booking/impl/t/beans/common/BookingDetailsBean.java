/*
 * Booking view that adds a full fleet description and a message list to the shared booking fields.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

import java.util.Arrays;

public class BookingDetailsBean extends BaseBookingBean {
    public FleetDetailsBean fleet;
    public BookingMessageBean[] messages;

    @Override
    public String toString() {
        // The fleet prints only its id and names, as FleetDetailsBean.toString does.
        return "BookingDetailsBean{" + super.toString()+
                ", fleet=" + fleet +
                ", messages=" + Arrays.toString(messages) +
                '}';
    }
}
