/*
 * A payment profile with its title, card and company ids, status and method codes, flags for the
 * services it covers, and the payment methods it offers.
 */
package com.caldalio.umabase.booking.impl.t.beans.common;

import java.util.Arrays;

public class PaymentProfileBean {

    public long id;
    public String title;
    public String description;
    /**
     * idCard and idCompany are primitive long, so an absent id reads as 0, whereas idCard in
     * PaymentMethodDescriptorBean is null.
     */
    public long idCard;
    public int status;
    public int paymentMethod;
    public String iconURL;
    public long idCompany;
    public Boolean isCarHailing;
    public Boolean isParking;
    public Boolean isCarPooling;
    public PaymentMethodDescriptorBean[] paymentMethods;

    @Override
    public String toString() {
        // Labeled "PaymentProfile"; the nested methods print through their own toString.
        return "PaymentProfile{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", idCard=" + idCard +
                ", status=" + status +
                ", paymentMethod=" + paymentMethod +
                ", iconURL='" + iconURL + '\'' +
                ", idCompany=" + idCompany +
                ", isCarHailing=" + isCarHailing +
                ", isParking=" + isParking +
                ", isCarPooling=" + isCarPooling +
                ", paymentMethods=" + Arrays.toString(paymentMethods) +
                '}';
    }

}
