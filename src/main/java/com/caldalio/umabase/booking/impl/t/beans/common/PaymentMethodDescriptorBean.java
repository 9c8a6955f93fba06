/*
 * One selectable payment method with a name, description, optional card id, default flag and icon,
 * printed under the label "PaymentMethod".
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

public class PaymentMethodDescriptorBean {
    public int id;
    public String name;
    public String description;
    public Long idCard;
    /**
     * Boolean, so null means the default flag was not given.
     */
    public Boolean isDefault;
    public String iconURL;

    @Override
    public String toString() {
        return "PaymentMethod{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", idCard=" + idCard +
                ", isDefault=" + isDefault +
                ", iconURL='" + iconURL + '\'' +
                '}';
    }
}
