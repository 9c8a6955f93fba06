/*
 * Holds one map marker's position, icon and type, where the type is pickup, destination or car.
 * The position can be moved after creation with setPosition.
 */
package com.caldalio.umabase.ui.util;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class MapMarker {
    /**
     * Type codes passed to the constructor. isPickup and isDest test the first two, and there is
     * no matching test for the car type.
     */
    public static final int TYPE_PICKUP=1;
    public static final int TYPE_DEST = 2;
    public static final int TYPE_CAR=3;

    private BitmapDescriptor icon;
    private double lat;
    private double lon;
    private int type;


    public MapMarker(double lat, double lon, BitmapDescriptor icon, int type)
    {
        this.lat=lat;
        this.lon=lon;
        this.icon = icon;
        this.type=type;
    }


    public BitmapDescriptor getIcon()
    {
        return icon;
    }

    public double getLatitude()
    {
        return this.lat;
    }

    public double getLongitude()
    {
        return this.lon;
    }

    public void setPosition(double lat, double lon)
    {
        this.lat=lat;
        this.lon=lon;
    }

    public int getType() {
        return type;
    }


    public boolean isPickup() {
        return type==TYPE_PICKUP;
    }

    public boolean isDest() {
        return type==TYPE_DEST;
    }
}
