package com.caldalio.umabase.util;

import com.caldalio.umabase.geo.google.beans.GPlacesTextSearchResponseBean;
import com.caldalio.umabase.geo.google.beans.GResponseBean;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.booking.BookingAddress;
import com.caldalio.umabase.model.parking.ParkingBooking;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

/**
 * JSON through one shared Jackson mapper: server requests and responses, Google web-service
 * responses and the beans stored in preferences. Unknown properties are ignored on read, since
 * the stored models write read-only getters and the servers send more keys than the beans hold.
 */
public class JSONUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static <T> T readBean(InputStream in, Class<T> c) throws Exception {
		return MAPPER.readValue(in, c);
	}

	public static <T> T readBean(String json, Class<T> c) throws Exception {
		return MAPPER.readValue(json, c);
	}

	/**
	 * The bean as UTF-8 JSON.
	 */
	public static byte[] writeBean(Object bean) throws Exception {
		return MAPPER.writeValueAsBytes(bean);
	}

	public static Booking[] readBookingsList(String json) throws Exception {
		return MAPPER.readValue(json, Booking[].class);
	}

	public static ParkingBooking[] readParkingBookingsList(String json) throws Exception {
		return MAPPER.readValue(json, ParkingBooking[].class);
	}

	public static BookingAddress[] readBookingAddressList(String json) throws Exception {
		return MAPPER.readValue(json, BookingAddress[].class);
	}

	public static GResponseBean readGoogleGeoCoderResponseBean(InputStream in) throws Exception {
		return MAPPER.readValue(in, GResponseBean.class);
	}

	public static GPlacesTextSearchResponseBean readGPlacesTextSearchResponseBean(InputStream in) throws Exception {
		return MAPPER.readValue(in, GPlacesTextSearchResponseBean.class);
	}
}
