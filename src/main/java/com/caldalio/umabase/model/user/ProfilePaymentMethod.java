/*
 * Holds one payment method as plain mutable data with a no-argument constructor and a getter and
 * setter per field, nothing checked or derived.
 */
package com.caldalio.umabase.model.user;

/**
 * A payment method of a payment profile. An idCard of 0 means the method has no card.
 */
public class ProfilePaymentMethod {

    private int id;
    private String name;
    private String description;
    /**
     * A long, unlike the int id, so card ids beyond the int range fit.
     */
    private long idCard;
    /**
     * Read through isDefault and written through setDefault, so by bean naming the property is
     * called default, not isDefault.
     */
    private boolean isDefault;
    private String iconURL;

    public ProfilePaymentMethod() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getIdCard() {
        return idCard;
    }

    public void setIdCard(long idCard) {
        this.idCard = idCard;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

}
