/*
 * A key, value and title triple of strings, each printed in single quotes by toString.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class TransportationFieldMessageBean {
    public String key;
    public String value;
    public String title;
    @Override
    public String toString() {
        return "TransportationFieldMessageBean{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
