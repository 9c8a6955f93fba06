/*
 * A user's saved address with an alias and boxed coordinates; it has no custom toString.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class FavAddressBean {
    public Integer id;
    public Integer idUser;
    public String alias;
    public String addressField;
    public Double lat;
    public Double lon;
}
