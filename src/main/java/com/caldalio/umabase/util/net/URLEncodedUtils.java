package com.caldalio.umabase.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds URL query strings (application/x-www-form-urlencoded).
 */
public class URLEncodedUtils {

	/**
	 * "n1=v1&n2=v2", names and values encoded with charset. A null value gives the bare name.
	 */
	public static String format(List<NameValuePair> params, String charset) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair p : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p.getName(), charset));
			if (p.getValue() != null) {
				sb.append('=').append(URLEncoder.encode(p.getValue(), charset));
			}
		}
		return sb.toString();
	}

	/**
	 * url with params appended as its query: after "?", or after "&" when url already has a
	 * query. No params leaves url unchanged.
	 */
	public static String encodeURL(String url, List<NameValuePair> params, String charset) throws UnsupportedEncodingException {
		if (params == null || params.isEmpty()) {
			return url;
		}
		return url + (url.indexOf('?') >= 0 ? '&' : '?') + format(params, charset);
	}
}
