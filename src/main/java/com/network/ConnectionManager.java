/*
 * Runs HTTP requests described by NetworkRequest objects over a pooled, thread-safe Apache
 * HttpClient connection manager, and reports each stage to the request's response handler: start
 * with the content length, percentage progress, stop, then either the body bytes or an error
 * string. POST and PUT go through getPOSTResponseData, which attaches form pairs stored earlier by
 * setPostDataEntity. GET goes through getGETResponseData, which can also stream a DownloadRequest
 * to a file. The form pairs are shared instance state, so setPostDataEntity must be called just
 * before the POST call they belong to.
 */
package com.network;

import android.util.Log;

import com.network.request.DownloadRequest;
import com.network.request.NetworkRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ConnectionManager {
	/**
	 * Form fields for the next POST or PUT; null means no body is sent. Both request methods reset
	 * it to null only once a 200 response body stream was opened, so after an error status or an
	 * early exception the same pairs stay set for the next call.
	 */
	private List<NameValuePair> nameValuePairs;
	/**
	 * Shared by every DefaultHttpClient created per call, so connections are pooled across
	 * requests and threads.
	 */
	private ClientConnectionManager clientConnectionManager;
	private HttpParams params;

	private String contentType = "HTTP";
	public String postData = "";

	public ConnectionManager() {
		/**
		 * Create an http and https scheme and register it into a scheme reqistry.
		 * */
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// The https scheme uses CustomSSLSocketFactory on port 443, and both schemes must be
		// registered before the connection manager is built from this registry.
		schemeRegistry.register(new Scheme("https", new CustomSSLSocketFactory(), 443));

		/**
		 * Using HTTP/1.1 with a UTF-8 content charset
		 * */
		params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf8");

		/**
		 * Setting connection and socket read timeout
		 * */
		HttpConnectionParams.setConnectionTimeout(params, 180000);
		// Both the connect and read timeouts are 180000 ms, which is three minutes; a longer stall
		// shows up as ConnectTimeoutException or SocketTimeoutException in the request methods.
		HttpConnectionParams.setSoTimeout(params, 180000);

		clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);		
	}

	/**
	 * Executes a POST request, or a PUT for a PUT request, and passes the response bytes to the
	 * request's handler
	 * */
	public void getPOSTResponseData(NetworkRequest request) {
		String serverUrl = request.getUrl();

		byte[] response = null;
		InputStream inputStream = null;
		ByteArrayOutputStream out = null;
		try {
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient(clientConnectionManager, params);
			// Only NetworkRequest.PUT yields an HttpPut; every other type is sent as a POST.
			HttpEntityEnclosingRequestBase httpPost = request.getType() == NetworkRequest.PUT
					? new HttpPut(serverUrl) : new HttpPost(serverUrl);
			defaultHttpClient.setParams(params);
			httpPost.setHeader("Http-version", "HTTP/1.1");
			httpPost.setHeader("Accept-Encoding", "UTF-8");
			// Caller headers are applied after the defaults, and setHeader replaces a header with
			// the same name, so the map can override Accept-Encoding.
			if (request.getHeaderMap() != null) {
				for (Map.Entry<String, String> header : request.getHeaderMap().entrySet()) {
					httpPost.setHeader(header.getKey(), header.getValue());
				}
			}
			if (nameValuePairs != null) {
				System.out.println("???????????????????????");
				/**
				 * Making the POST data as a UrlEncodedFormEntity
				 * */
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}

			/**
			 * Executing the POST
			 * */
			HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();
			// Only status 200 counts as success. Any other code, other 2xx codes included, goes to
			// onNetworkError as its number in text, and no response is delivered.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

				/**
				 * Reading the response body
				 * */
				HttpEntity responseEntity = httpResponse.getEntity();
				inputStream = responseEntity.getContent();
				// getContentLength returns -1 when the length is unknown, as with chunked
				// transfer, and progress reporting is then skipped.
				long cMax = responseEntity.getContentLength();
				request.getResponseHandler().onNetworkResponseStart(request, cMax);

				Log.d(ConnectionManager.class.getSimpleName(), "Connection URL " + serverUrl);

				out = new ByteArrayOutputStream();
				byte[] buff = new byte[10240];
				long cValue = 0;
				int read = 0;
				// read returns -1 at end of stream, which ends the loop. Progress is a whole
				// percentage: after 5120 of 20480 bytes, 5120 * 100 / 20480 gives 25. Multiplying
				// first, in long, keeps small fractions from truncating to 0.
				while((read = inputStream.read(buff)) > 0) {
					if (cMax != -1) {
						cValue += read;
						request.getResponseHandler().onNetworkResponseProgress(request, (cValue * 100) / cMax);
					}
					out.write(buff, 0, read);
				}
				out.flush();
				response = out.toByteArray();
				request.getResponseHandler().onNetworkResponseStop(request);
			} else {
				request.getResponseHandler().onNetworkError(request, "" + statusLine.getStatusCode());
				// A failed status is reported only as an error, without a response
				return;
			}
		} catch (MalformedURLException e) {
			Log.d(ConnectionManager.class.getSimpleName(), "MalFormedURL exception");
			request.getResponseHandler().onNetworkError(request, "MalFormedURL exception");
			return;
		} catch (SocketTimeoutException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "Socket exception", e);
			request.getResponseHandler().onNetworkError(request, "SocketTimeoutException");
			return;
		} catch (ConnectTimeoutException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "", e);
			request.getResponseHandler().onNetworkError(request, "ConnectTimeoutException");
			return;
		} catch (IOException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "Connection error!", e);
			request.getResponseHandler().onNetworkError(request, "IOException");
			return;
		} finally {
			// This also runs for every return above, so the stream is closed even after an error.
			// The pairs are cleared only when a body stream was opened. A close failure adds an
			// onNetworkError call, and on the success path onNetworkResponse still follows it.
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
					nameValuePairs = null;
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(ConnectionManager.class.getSimpleName(), "Connection error!", e);
				request.getResponseHandler().onNetworkError(request, "IOException");
			}
		}
		// Reached only on the 200 path, because every other path returns inside try or catch.
		request.getResponseHandler().onNetworkResponse(request, response);		
	}

	/**
	 * Executes a GET request and passes the response bytes to the request's handler.
	 * Download requests with a known length are written to a file instead.
	 * */
	public void getGETResponseData(NetworkRequest request) {
		String serverUrl = request.getUrl();
		System.out.println("GETT");
		byte[] response = null;
		InputStream inputStream = null;
		ByteArrayOutputStream out = null;
		// Declared outside try because the dispatch after the finally block needs the length.
		long cMax = -1;
		try {
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient(clientConnectionManager, params);
			System.out.println("?????????????? ++" + serverUrl);
			HttpGet httpGet = new HttpGet(serverUrl);
			if (request.getHeaderMap() != null) {
				for (Map.Entry<String, String> header : request.getHeaderMap().entrySet()) {
					httpGet.setHeader(header.getKey(), header.getValue());
				}
			}
			defaultHttpClient.setParams(params);
			/**
			 * Executing the GET
			 * */
			HttpResponse httpResponse = defaultHttpClient.execute(httpGet);
			StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

				/**
				 * Reading the response body
				 * */
				HttpEntity responseEntity = httpResponse.getEntity();
				inputStream = responseEntity.getContent();
				cMax = responseEntity.getContentLength();
				request.getResponseHandler().onNetworkResponseStart(request, cMax);

				Log.d(ConnectionManager.class.getSimpleName(), "Connection URL " + serverUrl);

				// Ordinary requests, and downloads whose length is unknown, are buffered in
				// memory. Only a DownloadRequest with a known length is streamed to a file.
				if (!(request instanceof DownloadRequest)
						|| (cMax == -1)) {
					out = new ByteArrayOutputStream();
					byte[] buff = new byte[10240];
					long cValue = 0;
					int read = 0;
					while((read = inputStream.read(buff)) > 0) {
						if (cMax != -1) {
							cValue += read;
							request.getResponseHandler().onNetworkResponseProgress(request, (cValue * 100) / cMax);
						}
						out.write(buff, 0, read);
					}
					out.flush();
					response = out.toByteArray();
				} else {
					DownloadRequest dReq = (DownloadRequest) request;
					// The file name is appended to the external files directory without a
					// separator, and mkdirs turns that path into a directory. The body is then
					// written to an entry named zipped inside it.
					File file = new File(dReq.getContext().getExternalFilesDir(null).toString() + dReq.getFileName());
					file.mkdirs();
					System.out.println("LLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL" + file.getAbsolutePath());
					System.out.println("LLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLLL" + file.exists());
					String fname = "zipped";
					File newFile = new File(file, fname);			    	          
					FileOutputStream fout = null;
					try {
						fout = new FileOutputStream(newFile);
						byte[] buff = new byte[10240];
						long cValue = 0;
						int read = -1;
						while((read = inputStream.read(buff)) > 0) {
							if (cMax != -1) {
								cValue += read;
								request.getResponseHandler().onNetworkResponseProgress(request, (cValue * 100) / cMax);
							}
							System.out.println(new String(buff));
							fout.write(buff, 0, read);
						}
						fout.flush();
					} catch (IOException e) {
						// Rethrown so the outer IOException handler reports it; the inner finally
						// still closes the file first.
						throw e;
					} finally {
						if (fout != null) {
							try {
								fout.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}
					}
					// A file download delivers the bytes of "success" in place of the body when
					// the file exists; otherwise response stays null.
					if (newFile.exists()) {
						response = "success".getBytes();
					}
				}
				request.getResponseHandler().onNetworkResponseStop(request);
			} else {
				request.getResponseHandler().onNetworkError(request, "" + statusLine.getStatusCode());
				// A failed status is reported only as an error, without a response
				return;
			}
		} catch (MalformedURLException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "MalFormedURL exception", e);
			request.getResponseHandler().onNetworkError(request, "MalformedURLException");
			return;
		}  catch (SocketTimeoutException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "Socket exception", e);
			request.getResponseHandler().onNetworkError(request, "SocketTimeoutException");
			return;
		} catch (ConnectTimeoutException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "", e);
			request.getResponseHandler().onNetworkError(request, "ConnectTimeoutException");
			return;
		} catch (IOException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "Connection error!", e);
			request.getResponseHandler().onNetworkError(request, "IOException");
			return;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
					nameValuePairs = null;
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(ConnectionManager.class.getSimpleName(), "Connection error!", e);
				request.getResponseHandler().onNetworkError(request, "IOException");
			}
		}
		// A download of unknown length was buffered in memory, and its body is passed as text to
		// onNetworkError rather than to onNetworkResponse. Every other request that reaches this
		// point gets onNetworkResponse.
		if ( (request instanceof DownloadRequest)
				&& (cMax == -1) ) {
			request.getResponseHandler().onNetworkError(request, response != null ? new String(response) : "");
		} else {
			request.getResponseHandler().onNetworkResponse(request, response);
		}
	}

	/**
	 * Must be called before getPOSTResponseData. The list is held by reference, encoded by that
	 * call and then cleared.
	 */
	public void setPostDataEntity(List<NameValuePair> nameValuePairs) {
		this.nameValuePairs = nameValuePairs;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}
	public String getPostData() {
		return postData;
	}
}
