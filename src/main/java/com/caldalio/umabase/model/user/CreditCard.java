/*
 * Card data: numeric id, card identifier, type, brand, alias, hint and customer id, set through
 * setters or partly through the constructor. getDisplayName picks the text shown for the card,
 * preferring the alias and falling back to brand and hint.
 */
package com.caldalio.umabase.model.user;

import com.caldalio.umabase.util.StringUtils;

public class CreditCard {

    private long id;
    private String cardId;
    private String type;
    private String brand;
    private String alias;
    private String hint;
    private String customerId;

    public CreditCard() {

    }

    /**
     * Leaves id, type and customerId at their defaults (0 and null).
     */
    public CreditCard(String cardId, String brand, String alias, String hint) {
        this.cardId = cardId;
        this.brand = brand;
        this.alias = alias;
        this.hint = hint;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getCardId() {
        return cardId;
    }

    public String getAlias() {
        return alias;
    }

    public String getBrand() {
        return brand;
    }

    public String getHint() {
        return hint;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Prints only cardId, brand, alias and hint; id, type and customerId are left out.
     */
    public String toString(){
        return "CreditCard{" +
                "cardId='" + cardId + '\'' +
                ", brand='" + brand + '\'' +
                ", alias='" + alias + '\'' +
                ", hint='" + hint + '\'' +
                '}';
    }

    /**
     * Uses the alias when StringUtils.isNoEmpty accepts it; otherwise it joins brand and hint.
     * Brand "VISA" with hint "1234" gives "VISA - 1234", and a missing part prints as "null".
     */
    public String getDisplayName() {
        String r= alias;
        if(StringUtils.isNoEmpty(alias)){
            r= alias;
        }else {
            r= brand + " - " +  hint;
        }
        return r;
    }
}
