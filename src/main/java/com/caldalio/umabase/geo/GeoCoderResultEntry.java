/*
 * Describes one address candidate from any lookup source: display title and subtitle, the text
 * meant for the taxi, coordinates, a source type code, place-category flags, and links to a POI
 * id, favorite or external reference. Coordinates may be missing at first; a coordsResolver can
 * fetch them and report through IFetchGeoCoderResultCoordsCallback. coords and descriptionForTaxi
 * are volatile, so a write on one thread is seen by later reads on another.
 */
package com.caldalio.umabase.geo;

import com.caldalio.umabase.model.geo.GeoPoint;
import com.caldalio.umabase.model.user.FavAddress;

public class GeoCoderResultEntry {
    /**
     * Values for type. setType accepts any int without checking, and an entry whose type was never
     * set reads as 0, which equals TYPE_USER_LOCATION.
     */
    public static final int TYPE_USER_LOCATION = 0;
    public static final int TYPE_FAVORITE = 1;
    public static final int TYPE_CONTACTADDRESS = 2;
    public static final int TYPE_POI = 3;
    public static final int TYPE_FOURSQUARE = 4;
    public static final int TYPE_RECENTLY_USED_ADDRESS = 5;
    public static final int TYPE_SUGGESTION = 6;
    public static final int TYPE_GEOCODERENGINE = 7;

    private CharSequence title;
    private volatile GeoPoint coords;
    private int type;
    // Complementary description for the client
    private CharSequence subtitle;
    // Description consumed by the taxi
    private volatile CharSequence descriptionForTaxi;
    // Icon of the location
    private String iconURL;
    // Flags
    private boolean isAirport;
    private boolean isSubwayStation;
    private boolean isTrainStation;
    private boolean isBusStation;
    private boolean isEstablishment;
    private boolean isPOI;

    /**
     * Stays 0 unless setIdPoi is called; nothing here ties it to isPOI or to the type code.
     */
    private long idPoi;
    private String externalReference;
    /**
     * Only stored here; this class never calls it, so fetching coordinates is left to whoever
     * holds the entry.
     */
    private IGeoCoderResultEntryCoordResolver coordsResolver;

    private boolean fromGooglePlacesAPI;
    private FavAddress favAddress;

    public void setTitle(final CharSequence title) {
        this.title = title;
    }

    public void setCoords(final GeoPoint coords) {
        this.coords = coords;
    }

    public CharSequence getTitle() {
        return title;
    }

    public GeoPoint getCoords() {
        return coords;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(final CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    public CharSequence getDescriptionForTaxi() {
        return descriptionForTaxi;
    }

    public void setDescriptionForTaxi(final CharSequence descriptionForTaxi) {
        this.descriptionForTaxi = descriptionForTaxi;
    }

    @Override
    public String toString() {
        // Returns the title as plain text, or null when none was set; toDebugString gives the full
        // field dump.
        return getTitleStr();
    }

    public void setAirport(boolean airport) {
        isAirport = airport;
    }

    public void setSubwayStation(boolean subwayStation) {
        isSubwayStation = subwayStation;
    }

    public void setTrainStation(boolean trainStation) {
        isTrainStation = trainStation;
    }

    public void setBusStation(boolean busStation) {
        isBusStation = busStation;
    }

    public void setEstablishment(boolean establishment) {
        isEstablishment = establishment;
    }

    public boolean isAirport() {
        return isAirport;
    }

    public boolean isSubwayStation() {
        return isSubwayStation;
    }

    public boolean isTrainStation() {
        return isTrainStation;
    }

    public boolean isBusStation() {
        return isBusStation;
    }

    public boolean isEstablishment() {
        return isEstablishment;
    }

    /**
     * isPOI is set independently of the type code, so an entry can have isPOI true without type
     * TYPE_POI, or the reverse.
     */
    public void setPOI(boolean POI) {
        isPOI = POI;
    }

    public boolean isPOI() {
        return isPOI;
    }

    public void setIconURL(final String iconURL) {
        this.iconURL = iconURL;
    }

    public String getIconURL() {
        return iconURL;
    }

    public long getIdPoi() {
        return idPoi;
    }

    public void setIdPoi(long idPoi) {
        this.idPoi = idPoi;
    }

    public void setExternalReference(final String externalReference) {
        this.externalReference = externalReference;
    }

    public String getExternalReference() {
        return externalReference;
    }

    public void setCoordsResolver(final IGeoCoderResultEntryCoordResolver coordsResolver) {
        this.coordsResolver = coordsResolver;
    }

    public IGeoCoderResultEntryCoordResolver getCoordsResolver() {
        return coordsResolver;
    }

    /**
     * Converting on each call drops any styling spans from the CharSequence and maps null to null.
     */
    public String getDescriptionForTaxiStr() {
        return this.descriptionForTaxi == null ? null : this.descriptionForTaxi.toString();
    }

    public String getTitleStr() {
        return this.title == null ? null : this.title.toString();
    }

    public void setFromGooglePlacesAPI(boolean fromGooglePlacesAPI) {
        this.fromGooglePlacesAPI = fromGooglePlacesAPI;
    }

    public boolean isFromGooglePlacesAPI() {
        return fromGooglePlacesAPI;
    }

    /**
     * Covers the flags, ids and resolver, but leaves out favAddress and fromGooglePlacesAPI.
     */
    public String toDebugString() {
        return "GeoCoderResultEntry{" +
                "title=" + title +
                ", coords=" + coords +
                ", isAirport=" + isAirport +
                ", isSubwayStation=" + isSubwayStation +
                ", isTrainStation=" + isTrainStation +
                ", isEstablishment=" + isEstablishment +
                ", isBusStation=" + isBusStation +
                ", isPOI=" + isPOI +
                ", type=" + type +
                ", subtitle=" + subtitle +
                ", descriptionForTaxi=" + descriptionForTaxi +
                ", iconURL='" + iconURL + '\'' +
                ", idPoi=" + idPoi +
                ", externalReference='" + externalReference + '\'' +
                ", coordsResolver=" + coordsResolver +
                '}';
    }

    public FavAddress getFavAddress() {
        return favAddress;
    }

    public void setFavAddress(final FavAddress favAddress) {
        this.favAddress = favAddress;
    }
}
