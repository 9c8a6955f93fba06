/*
 * Maps integer payment-method codes to display text and drawable resources. getPMName resolves a
 * localised name through the Context's string resources. The two icon methods choose a drawable id
 * from the code and a bank-card flag, and isPayInTaxiMethod classifies a code. Card brands use
 * 12–15, cash 11, account 50 and voucher 60, and every switch below depends on these constants
 * staying distinct.
 */
package com.caldalio.umabase.model.booking;

import android.content.Context;

import com.caldalio.umabase.R;

public class PaymentMethods {

    /**
     * No switch case matches this code, so it gets "---" from getPMName and 0 from both icon
     * methods.
     */
    public static final int PM_UNKOWN= 10;
    public static final int PM_CASH= 11;
    public static final int PM_CARD_MASTERCARD= 12;
    public static final int PM_CARD_VISA= 13;
    public static final int PM_CARD_AMEX= 14;
    public static final int PM_CARD_DINERS= 15;

    public static final int PM_ACCOUNT= 50;
    public static final int PM_VOUCHER= 60;


    /**
     * Starts from the literal "---" and keeps it for any code without a case, such as PM_UNKOWN or
     * 99, so unknown codes still produce printable text.
     */
    public static String getPMName(Context context, int idPM){
        String name= "---";
        switch (idPM){
            case PM_ACCOUNT:  name= context.getString(R.string.pm_account); break;
            case PM_CASH:  name= context.getString(R.string.pm_cash); break;
            case PM_CARD_AMEX:  name= context.getString(R.string.pm_amex); break;
            case PM_CARD_VISA:  name= context.getString(R.string.pm_visa); break;
            case PM_CARD_DINERS:   name= context.getString(R.string.pm_diners); break;
            case PM_CARD_MASTERCARD:  name= context.getString(R.string.pm_mastercard); break;
            case PM_VOUCHER: name= context.getString(R.string.pm_voucher); break;
            default: break;
        }
        return name;
    }



    /**
     * The isBankCard flag overrides the code entirely: any card returns payment_visa. Otherwise
     * account and voucher share payment_business, and an unmatched code such as PM_UNKOWN returns
     * 0 rather than a drawable id.
     */
    @Deprecated
    public static int getIcon(int idPM, boolean isBankCard){
        int resId= R.drawable.payment_business;
        if(!isBankCard){
            switch (idPM){
                case PM_ACCOUNT:  resId= R.drawable.payment_business;  break;
                case PM_VOUCHER:  resId= R.drawable.payment_business; break;
                case PM_CASH:  resId= R.drawable.payment_cash;  break;
                case PM_CARD_AMEX:  resId= R.drawable.payment_amex; break;
                case PM_CARD_VISA:  resId= R.drawable.payment_visa; break;
                case PM_CARD_DINERS:  resId= R.drawable.payment_diners; break;
                case PM_CARD_MASTERCARD:  resId= R.drawable.payment_mastercard; break;
                default: resId= 0; break;
            }
        }else {
            resId= R.drawable.payment_visa;
        }
        return resId;
    }

    /**
     * A bank card always gets ic_card2, whatever its code. Account and voucher skip the switch and
     * keep the ic_business2 default. The other listed codes get their own icon, and an unlisted
     * code returns 0.
     */
    public static int getIcon2(int idPM, boolean isBankCard){
        int resId= R.drawable.ic_business2;
        if(isBankCard){
            resId= R.drawable.ic_card2;
        }else if(idPM!= PM_ACCOUNT && idPM!= PM_VOUCHER) {
            switch (idPM) {
                case PM_CASH:
                    resId = R.drawable.ic_money2;
                    break;
                case PM_CARD_AMEX:
                    resId = R.drawable.ic_amex2;
                    break;
                case PM_CARD_VISA:
                    resId = R.drawable.ic_visa2;
                    break;
                case PM_CARD_DINERS:
                    resId = R.drawable.ic_diners2;
                    break;
                case PM_CARD_MASTERCARD:
                    resId = R.drawable.ic_mastercard2;
                    break;
                default:
                    resId = 0;
                    break;
            }
        }
        return resId;
    }


    /**
     * True for every code except PM_ACCOUNT, including PM_UNKOWN and values with no constant: 60
     * (voucher) gives true, 50 gives false.
     */
    public static boolean isPayInTaxiMethod(int paymentMethodId) {
        return paymentMethodId != PaymentMethods.PM_ACCOUNT;
    }

}
