/*
 * Pairs a GET of the URL with the context and file name that locate the saved body; both are kept
 * as given and are only read back through the getters.
 */
package com.network.request;

import android.content.Context;

/**
 * A GET whose body is written to the file getExternalFilesDir(null) + fileName + "/zipped"
 * */
public class DownloadRequest extends NetworkRequest {

	private Context mContext;
	/**
	 * Appended to the folder path as it is, so it must carry its own leading slash, as "/download"
	 * does.
	 */
	private String mFileName;

	public DownloadRequest(Context context, String url, String fileName) {
		mContext = context;
		mFileName = fileName;
		setType(GET);
		setUrl(url);
	}

	/**
	 * Get the context whose external files folder holds the download
	 * @return Context
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Get the folder, under the external files folder, that the download is written to
	 * @return String file name
	 */
	public String getFileName() {
		return mFileName;
	}
}
