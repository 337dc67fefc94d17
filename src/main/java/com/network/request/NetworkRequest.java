package com.network.request;

import com.network.HttpResponseHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class NetworkRequest {

	/**
	 * These values are used as switch case labels, so they must stay distinct compile-time
	 * constants.
	 */
	public static final byte POST		= 0x00;
	public static final byte GET		= 0x01;
	public static final byte PUT		= 0x02;

	/**
	 * Defaults to POST, so a subclass that never calls setType is sent as a POST.
	 */
	private byte type					= POST;
	private String url;
	private HashMap<String, String> headerMap;
	private HttpResponseHandler responseHandler;

	private List<NameValuePair> mNameValuePairs;

	/**
	 * Set NameValuePair
	 *
	 * @param nameValuePair
	 */
	public void setNameValuePair(List<NameValuePair> nameValuePair) {
		mNameValuePairs = nameValuePair;
	}

	/**
	 * Get NameValuePair
	 *
	 * @return list of name-value pairs
	 */
	public List<NameValuePair> getNameValuePair() {
		return mNameValuePairs;
	}

	/**
	 * Set respose handler for network operation
	 * @param responseHandler
	 */
	public void setNetworkResponseHandler(HttpResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	/**
	 * Return appropriate response handler
	 * @return {@link HttpResponseHandler}
	 */
	public HttpResponseHandler getResponseHandler() {
		return responseHandler;
	}

	/**
	 * Return type of network request
	 * @return {@link #POST,#GET,#PUT}
	 */
	public byte getType() {
		return type;
	}

	/**
	 * Set The type of network request
	 * @param type sets {@link #POST,#GET,#PUT}
	 */
	protected void setType(byte type) {
		this.type	= type;
	}

	/**
	 * Get URL used to communicate with server
	 * @return String url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set URL to communicate with server
	 * @param url
	 */
	protected void setUrl(String url) {
		this.url	= url;
	}

	/**
	 * Add the header to HttpConnection header
	 * @param headerMap key-value pairs to be added as headers to network request
	 */
	protected void addHeader(HashMap<String, String> headerMap) {
		// Replaces any earlier map instead of merging, so headers from a previous call are
		// dropped.
		this.headerMap	= headerMap;
	}

	/**
	 * Get the headers to be added to network request
	 * @return key-value pairs, or null when none were added
	 */
	public HashMap<String, String> getHeaderMap() {
		return headerMap;
	}


}
