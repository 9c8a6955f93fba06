/*
 * Flat value holder for one searchable entry: an id, an authorization group, a project key, a
 * title and keywords.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class BookingBreakSearchableValueBean {
	public Long id;
	public Integer idAuthorizationGroup;
	public String keyProject;
	public String title;
	public String keywords;
	
	/**
	 * toString puts the three string fields in single quotes, so a null string shows as 'null'
	 * while a null number shows bare as null.
	 */
	@Override
	public String toString() {
		return "BookingBreakSearchableValueBean{" +
				"id=" + id +
				", idAuthorizationGroup=" + idAuthorizationGroup +
				", keyProject='" + keyProject + '\'' +
				", title='" + title + '\'' +
				", keywords='" + keywords + '\'' +
				'}';
	}
}
