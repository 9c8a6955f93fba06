/*
 * A taxi feature's numeric id and name, printed as "TaxiFeatureBean [id=..., name=...]".
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class TaxiFeatureBean {
    public int id;
    public String name;

    @Override
    public String toString() {
        return "TaxiFeatureBean [id=" + id + ", name=" + name + "]";
    }

}
