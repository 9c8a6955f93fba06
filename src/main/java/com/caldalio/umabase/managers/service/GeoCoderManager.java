/*
 * Holds the geocoders used by the app and runs ETA requests. One GoogleGeoCoder instance serves
 * inverse lookups, plain lookups and ETA; places lookups use a GooglePlacesWSGeoCoder only when
 * the custom places key resource is non-empty, and otherwise reuse the same instance. Each ETA
 * request runs on its own thread and is kept in a lock-guarded list, so close can cancel all that
 * are still pending. init must run before any other method.
 */
package com.caldalio.umabase.managers.service;

import com.caldalio.umabase.R;
import com.caldalio.umabase.geo.ETACallback;
import com.caldalio.umabase.geo.ETARequest;
import com.caldalio.umabase.geo.GeoCoderResult;
import com.caldalio.umabase.geo.IGeoCoder;
import com.caldalio.umabase.geo.IGeoETAEngine;
import com.caldalio.umabase.geo.IInverseGeoCoder;
import com.caldalio.umabase.geo.ILazyGeoCoder;
import com.caldalio.umabase.geo.google.GoogleGeoCoder;
import com.caldalio.umabase.geo.google.GooglePlacesWSGeoCoder;
import com.caldalio.umabase.model.geo.GeoPoint;
import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class GeoCoderManager {

    private volatile IInverseGeoCoder inverseGeoCoder;
    private volatile IGeoCoder geoCoder;
    private volatile IGeoCoder geoCoderForPlaces;
    private volatile IGeoETAEngine geoETAEngine;
    /**
     * Guarded by etaRequestListLock; created in init.
     */
    private LinkedList<ETARequest> etaRequestList;
    private Object etaRequestListLock = new Object();

    public void init(ControllerService service){
        inverseGeoCoder = new GoogleGeoCoder();
        inverseGeoCoder.init(service);
        // Same object as inverseGeoCoder, which is why close compares references before closing
        // again.
        geoCoder = (GoogleGeoCoder)(IInverseGeoCoder) inverseGeoCoder;

        if(StringUtils.isEmpty(service.getString(R.string.custom_googleplaces_encoded_apikey))){
            Debug.i("Using Google Geocoder for places");
            geoCoderForPlaces = (GoogleGeoCoder)(IInverseGeoCoder) inverseGeoCoder;
        } else {
            Debug.i("Using Google Places Geocoder for places");
            geoCoderForPlaces = new GooglePlacesWSGeoCoder();
            geoCoderForPlaces.init(service);
        }
        // The ETA engine is also the shared GoogleGeoCoder instance.
        geoETAEngine = (IGeoETAEngine) inverseGeoCoder;
        etaRequestList = new LinkedList<>();
    }

    /**
     * The reference checks stop a shared instance from being closed twice; pending ETA requests
     * are then cancelled and removed under the lock.
     */
    public void close(){
        inverseGeoCoder.close();
        if (geoCoder != inverseGeoCoder) geoCoder.close();
        if (geoCoderForPlaces != geoCoder) geoCoderForPlaces.close();

        synchronized (etaRequestListLock) {
            Iterator<ETARequest> it = etaRequestList.iterator();
            while(it.hasNext()){
                it.next().cancel();
                it.remove();
            }
        }
    }

    public String geoCoderInverseLookup(double latLng, double lonLng){
        return inverseGeoCoder.lookup(latLng, lonLng);
    }

    /**
     * Prepares each distinct lazy geocoder once; the places geocoder is skipped when it is the
     * same object as geoCoder.
     */
    public void prepareLazyGeoCoders() {
        if(geoCoder != null && geoCoder instanceof ILazyGeoCoder) {
            ((ILazyGeoCoder)geoCoder).prepare();
        }
        if(geoCoderForPlaces != null && geoCoderForPlaces != geoCoder && geoCoderForPlaces instanceof ILazyGeoCoder) {
            ((ILazyGeoCoder)geoCoderForPlaces).prepare();
        }
    }

    /**
     * Returns null if a plain lookup throws; a failed places lookup retries once with places
     * false, and that call cannot recurse again.
     */
    public GeoCoderResult geoCoderLookup(String query, GeoPoint base, GeoPoint direction , boolean places) {
        GeoCoderResult geoCoderResult = null;
        try{
            if (!places) {
                geoCoderResult = geoCoder.lookup(query, base, direction, places);
            } else {
                geoCoderResult = geoCoderForPlaces.lookup(query, base, direction, places);
            }
        }catch(Exception ex){
            Debug.e("Error in geoCoder lookup: ", ex);
            if(places) {
                // if the places lookup fails, try again without places
                geoCoderResult = geoCoderLookup(query, base, direction, false);
            }
        }
        return geoCoderResult;
    }

    public GeoCoderResult searchFoursquarePOIs(double latLng, double lonLng, String query) throws Exception {

        return null;
    }

    /**
     * The thread is attached and the request is listed before start, so close can cancel it and
     * its own removal cannot happen before it was added.
     */
    public void addETARequest(double fromLatitude,
                              double fromLongitude,
                              double toLatitude,
                              double toLongitude,
                              ETACallback callback){
        ETARequest etaRequest = new ETARequest(fromLatitude,
                fromLongitude,
                toLatitude,
                toLongitude,
                callback,
                geoETAEngine,
                this);

        Thread thread = new Thread(etaRequest, "ETARequest");
        etaRequest.setThread(thread);
        synchronized (etaRequestListLock) {
            etaRequestList.add(etaRequest);
        }

        thread.start();

    }

    /**
     * Takes the same lock as close; removing a request that close already removed changes nothing.
     */
    public void _removeETARequest(ETARequest etaRequest) {
        synchronized (etaRequestListLock) {
            etaRequestList.remove(etaRequest);
        }
    }
}
