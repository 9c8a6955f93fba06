/*
 * Describes one payment option for display: its method code, name, icon, whether it is paid in the
 * cab and whether it may be deleted. Four constructors cover a bare code, a code with a name, an
 * authorization and a stored bank card. The authorization constructor takes its name from the
 * alias and asks PaymentMethods whether the code is paid in the taxi. Only the bank-card
 * constructor makes the descriptor deletable, and no setter can change that. The bank-card
 * constructor also fixes the code and clears pay-in-cab.
 */
package com.caldalio.umabase.model.util;

import com.caldalio.umabase.model.booking.PaymentMethods;
import com.caldalio.umabase.model.user.Authorization;
import com.caldalio.umabase.model.user.CreditCard;

public class PaymentMethodDescriptor {
    private boolean payInCab = true;
    private int paymentMethodCode;
    private Authorization authorization;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    CreditCard creditCard;

    private boolean canBeDeleted;
    private String name;
    private int icon;

    /**
     * Leaves name null and icon 0; only the other constructors look up an icon.
     */
    public PaymentMethodDescriptor(int paymentMethodCode) {
        super();
        payInCab = true;
        this.paymentMethodCode=paymentMethodCode;
        this.canBeDeleted = false;
    }

    public PaymentMethodDescriptor(int paymentMethodCode, String name) {
        this(paymentMethodCode);
        this.name = name;
        this.icon = PaymentMethods.getIcon2(paymentMethodCode,false);
        this.canBeDeleted = false;
    }

    /**
     * authorization must not be null, since its alias is read at once.
     */
    public PaymentMethodDescriptor(Authorization authorization, int paymentMethodCode) {
        super();
        payInCab = PaymentMethods.isPayInTaxiMethod(paymentMethodCode);
        this.paymentMethodCode=paymentMethodCode;
        this.authorization = authorization;
        this.name = authorization.getAlias();
        this.icon = PaymentMethods.getIcon2(paymentMethodCode,false);
        this.canBeDeleted = false;
    }

    public PaymentMethodDescriptor(CreditCard creditCard) {
        super();
        this.creditCard = creditCard;
        this.name = creditCard.getDisplayName();
        // payment method code of a stored bank card
        this.paymentMethodCode = 50; 
        // The icon lookup gets true only for a stored card; every other constructor passes false.
        this.icon = PaymentMethods.getIcon2(paymentMethodCode, true);
        this.canBeDeleted = true;
        this.payInCab = false;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public void setAuthorization(Authorization authorization) {
        this.authorization = authorization;
    }

    public int getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public void setPaymentMethodCode(int paymentMethodCode) {
        this.paymentMethodCode = paymentMethodCode;
    }

    public boolean isPayInCab() {
        return payInCab;
    }

    public void setPayInCab(boolean payInCab) {
        this.payInCab = payInCab;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public boolean canBeDeleted() {
        return canBeDeleted;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

}
