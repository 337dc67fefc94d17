/*
 * Runs one NetworkRequest off the main thread and picks a ConnectionManager call from the
 * request's type; the result is always null.
 */
package com.network.request;

import android.os.AsyncTask;

import com.network.ConnectionManager;

public class AsyncExecutor extends AsyncTask<NetworkRequest, Void, String> {

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(NetworkRequest[] params) {
		// Only the first request is used; any further arguments are ignored.
		NetworkRequest request = params[0];
		switch (request.getType()) {
		case NetworkRequest.GET:
			ConnectionManager con = new ConnectionManager();
			con.getGETResponseData(request);
			break;

		case NetworkRequest.POST:
		// PUT falls through and is sent by the same POST call.
		case NetworkRequest.PUT:
			con = new ConnectionManager();
			// Name-value pairs are attached only when set, before the POST call.
			if(null != request.getNameValuePair()) {
				con.setPostDataEntity(request.getNameValuePair());
			}
			con.getPOSTResponseData(request);
			break;

		default:
			// Any type byte other than the three constants fails here.
			throw new IllegalArgumentException("Mconnect request exception for URL : " + request.getUrl());
		}
		return null;
	}

	/**
	 * Executed on main thread.
	 *
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
}
