/*
 * Contract for turning a response body, given as a stream or a JSON string, into an object.
 */
package com.caldalio.umabase.booking.impl.t;

import java.io.InputStream;

public interface ITResponseBeanParser {
	public Object parseObject(InputStream pInputStream) throws Throwable;

	public Object parseObject(String pJson) throws Throwable;
}
