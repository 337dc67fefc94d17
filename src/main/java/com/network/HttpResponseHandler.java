package com.network;

import com.network.request.NetworkRequest;

/**
 * Hears the progress and the outcome of a {@link NetworkRequest}. The library's caller implements
 * it; the callbacks come on the thread that runs the request.
 * */
public interface HttpResponseHandler {

	/**
	 * The response body starts
	 * @param length the body's length in bytes, or -1 when unknown
	 */
	void onNetworkResponseStart(NetworkRequest request, long length);

	/**
	 * A part of the body has been read
	 * @param percent how much of the body has been read, 0 to 100
	 */
	void onNetworkResponseProgress(NetworkRequest request, long percent);

	/**
	 * The whole body has been read
	 */
	void onNetworkResponseStop(NetworkRequest request);

	/**
	 * The request is done
	 * @param response the body's bytes, or "success" for a download
	 */
	void onNetworkResponse(NetworkRequest request, byte[] response);

	/**
	 * The request failed
	 * @param error the status code, or the name of the exception
	 */
	void onNetworkError(NetworkRequest request, String error);
}
