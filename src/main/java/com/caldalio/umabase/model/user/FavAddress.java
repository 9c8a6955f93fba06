package com.caldalio.umabase.model.user;

/**
 * A favourite address stored on the server. lat and lon are boxed, as in FavAddressBean. Instances
 * are compared by identity.
 */
public class FavAddress {

    private Integer id;
    private String alias;
    private String address;
    private Double lat;
    private Double lon;

    public FavAddress() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    /**
     * Same rule as BookingAddress.matchQuery: a case-insensitive "contains" on the alias, then on
     * the address. A null query matches.
     */
    public boolean match(String query) {
        boolean r = false;
        if (query != null) {
            query = query.toUpperCase();
            if (this.alias != null && this.alias.length() > 0) {
                r = this.alias.toUpperCase().contains(query);
            }
            if (!r) {
                if (this.address != null && this.address.length() > 0) {
                    r = this.address.toUpperCase().contains(query);
                }
            }
        } else {
            r = true;
        }
        return r;
    }

}
