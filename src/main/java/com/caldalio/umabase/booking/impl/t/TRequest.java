/*
 * Describes one HTTP request: its URL, method, optional body and the parser for its response. The
 * static factories fix the method: GET has its parameters URL-encoded into the query string, POST
 * and PUT carry a raw byte body, and DELETE has neither. The prepared flag is volatile and header
 * overrides are synchronized, so both may be set from another thread.
 */
package com.caldalio.umabase.booking.impl.t;

import com.caldalio.umabase.util.net.NameValuePair;
import com.caldalio.umabase.util.net.URLEncodedUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class TRequest {
	private final String url;
	private final String urlWithQueryParams;
	private String method;
	private byte requestBody[];
	private ITResponseBeanParser beanParser;
	private final ArrayList<NameValuePair> params;
	private HashMap<String,String> overridenHeaders;
	private volatile boolean prepared = false;

	private TRequest(String pUrl, String pMethod, ArrayList<NameValuePair> pParams, ITResponseBeanParser beanParser) throws UnsupportedEncodingException {
		this.url = pUrl;
		// Encoding happens once, at construction, so getURL always returns the URL built from the
		// parameters as they were then; an unsupported charset surfaces as
		// UnsupportedEncodingException.
		urlWithQueryParams = URLEncodedUtils.encodeURL(pUrl,pParams,"UTF-8");
		this.method = pMethod;
		this.params = pParams;
		this.beanParser = beanParser;		
	}
	
	private TRequest(String pUrl, String pMethod, byte pRequestBody[], ITResponseBeanParser beanParser) {
		this.url = pUrl;
		urlWithQueryParams = pUrl;
		this.method = pMethod;
		this.requestBody = pRequestBody;
		this.beanParser = beanParser;
		// params stays null for body and DELETE requests, so getParams returns null for them.
		params = null;
	}
	
	private TRequest(String pUrl, String pMethod, ITResponseBeanParser beanParser) {
		this.url = pUrl;
		urlWithQueryParams = pUrl;
		this.method = pMethod;
		this.beanParser = beanParser;
		params = null;
	}
	
	public static TRequest newGetRequest(String pUrl, ArrayList<NameValuePair> pParams, ITResponseBeanParser beanParser) throws UnsupportedEncodingException{		
		return new TRequest(pUrl, "GET", pParams, beanParser);
	}
	
	public static TRequest newPostRequest(String pUrl, byte pRequestBody[], ITResponseBeanParser beanParser){
		return new TRequest(pUrl, "POST", pRequestBody, beanParser);
	}
	
	public static TRequest newPutRequest(String pUrl, byte pRequestBody[],ITResponseBeanParser beanParser){
		return new TRequest(pUrl, "PUT", pRequestBody, beanParser);
	}
	
	public static TRequest newDeleteRequest(String pUrl, ITResponseBeanParser beanParser){
		return new TRequest(pUrl, "DELETE", beanParser);
	}
	
	/**
	 * Returns the encoded URL with its query string for GET, and the plain URL for every other
	 * method.
	 */
	public String getURL(){
		return urlWithQueryParams;
	}
	
	public String getMethod(){
		return this.method;
	}
	
	public byte[] getRequestBody(){
		return requestBody;
	}
	
	public ITResponseBeanParser getBeanParser() {
		return beanParser;
	}

	public ArrayList<NameValuePair> getParams(){
		return params;
	}
	
	public boolean isPrepared(){
		return prepared;
	}
	
	public void setPrepared(){
		prepared = true;
	}

	/**
	 * The map is created lazily on the first override, and a repeated key replaces its earlier
	 * value; getOverridenHeaders returns null until an override has been made.
	 */
	public synchronized void overrideHeader(String pKey, String pValue){
		if(overridenHeaders==null){
			overridenHeaders = new HashMap<String,String>(2);
		}
		overridenHeaders.put(pKey, pValue);
	}
	
	public HashMap<String, String> getOverridenHeaders() {
		return overridenHeaders;
	}
}
