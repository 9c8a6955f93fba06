/*
 * One product choice for a booking: name, icon, availability, price and ETA text, an optional
 * notification, start time and external booking link labels.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class ProductTypeBean {
    public Long id;
    public String name;
    public String iconUrl;
    /**
     * Boolean, so availability can be null as well as true or false.
     */
    public Boolean available;
    public String description;
    public String price;
    public String eta;
    public BookingNotificationBean notification;
    public String timeBookingStart;
    public String externalBookingUrl;
    public String externalBookingLabelTitle;
    public String externalBookingLabelSubtitle;

    @Override
    public String toString() {
        // description and timeBookingStart are not printed, and the external booking fields are
        // printed without the quotes used for the other strings.
        return "ProductTypeBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", available=" + available +
                ", price='" + price + '\'' +
                ", eta='" + eta + '\'' +
                ", notification=" + notification +
                ", externalBookingUrl=" + externalBookingUrl +
                ", externalBookingLabelTitle=" + externalBookingLabelTitle +
                ", externalBookingLabelSubtitle=" + externalBookingLabelSubtitle +
                '}';
    }
}
