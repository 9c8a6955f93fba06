/*
 * Holds one address as text plus coordinates, alias, favorite flag and point id, with a
 * runtime-only search-result flag. Identity rests on the description alone: equals, hashCode and
 * compareTo all use desc trimmed and case-folded, ignoring coordinates, alias and the other
 * fields, so two entries with the same text at different points count as the same address.
 */
package com.caldalio.umabase.model.booking;

import android.support.annotation.NonNull;

public class BookingAddress implements Comparable<BookingAddress>{
	
	private volatile String desc;
	private volatile double latitude;
	private volatile double longitude;
	private volatile String alias;
	private volatile boolean favorite;
	private volatile long idPoi;
	
	/*
	 * at runtime field
	 */
	private boolean isSearchResult;

	public BookingAddress() {
	}

	public BookingAddress(String addr, double lat, double lon){
		this.desc = addr;
		this.latitude = lat;
		this.longitude = lon;
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String address) {
		this.desc = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public boolean hasCoords(){
		// Either coordinate being exactly 0, such as a point on the equator, reads as having no
		// coordinates.
		return this.latitude !=0 && this.longitude != 0;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
	
	/**
	 * Check if current BookingAddress "matches" query. 
	 * @param query
	 * @return True if query match this booking address alias or desc. If query is null, return true.
	 */
	public boolean matchQuery(String query){
		boolean r = false;
		if (query != null){
			// Case-insensitive substring test, alias first and desc only if the alias missed.
			// Query "om" matches alias "Home"; an empty query matches any address with a non-empty
			// alias or desc, but not one where both are null or empty.
			query = query.toUpperCase();
			if (this.alias != null && this.alias.length() > 0){
				r = this.alias.toUpperCase().contains(query);
			}
			if (!r){
				if (this.desc != null && this.desc.length() > 0){
					r = this.desc.toUpperCase().contains(query);
				}
			}
		} else {
			r = true;
		}
		return r;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (obj instanceof BookingAddress){
			return _eq((BookingAddress) obj);
		}
		return false;
	}
	
	private boolean _eq(BookingAddress a){
		// A null or empty desc on either side is never equal, even to another empty one; only the
		// identity check in equals catches that case.
		return this.desc != null && this.desc.length()>0 && a.desc != null && a.desc.length()>0 
				&& this.desc.trim().equalsIgnoreCase(a.desc.trim()); //no coords checks.
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public long getIdPoi() {
		return idPoi;
	}

	public void setIdPoi(long idPoi) {
		this.idPoi = idPoi;
	}

	@Override
	public String toString() {
		return "BookingAddress [desc=" + desc + ", latitude=" + latitude
				+ ", longitude=" + longitude + ", alias=" + alias
				+ ", favorite=" + favorite + ", isSearchResult="
				+ this.isSearchResult + "]";
	}
	
	@Override
	public int hashCode() {
		int h = 0;
		if (this.desc != null){
			// Same trimmed, case-insensitive form as equals.
			String d = this.desc.trim();
			for (int i = 0; i < d.length(); i++){
				// Folding each char to upper and then lower case gives the same hash for texts
				// that equalsIgnoreCase treats as equal; a null desc hashes to 0.
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(d.charAt(i)));
			}
		}
		return h;
	}

	@Override
	public int compareTo(@NonNull BookingAddress another) {
		
		int ret = 0;
		
		if (another == this){
			ret = 0;
			
		} else {
		
			// Null descriptions sort after non-null ones, and two nulls compare as 0 even though
			// equals calls them different.
			if (this.desc == null){
				if (another.desc == null){
					ret = 0;
					
				} else {
					ret = 1;
				}
				
			} else {
				
				if (another.desc == null){
					ret = -1;
					
				} else {
					
					// Trims and upper-cases both sides first, so " via roma" and "VIA ROMA"
					// compare as 0.
					ret = this.desc.trim().toUpperCase().compareTo(another.desc.trim().toUpperCase());
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * NB: THIS IS RUNTIME property.
	 */
	public void markAsSearchResult(boolean r){
		this.isSearchResult = r;
	}
	
	/**
	 * NB: THIS IS RUNTIME property.
	 */
	public boolean isSearchResult(){
		return this.isSearchResult;
	}
	
}
