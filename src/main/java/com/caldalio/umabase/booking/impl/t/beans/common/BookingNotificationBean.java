/*
 * Message text paired with a color string, both printed in single quotes.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class BookingNotificationBean {
    public String message;
    public String color;

    @Override
    public String toString() {
        return "BookingNotificationBean{" +
                "message='" + message + '\'' +
                ", color='" + color + '\'' +
                '}';
    }
}
