/*
 * Builds a download or a plain request from system properties and attaches a handler that prints
 * each callback and marks the end on a response or an error. It then queues the request through
 * NetworkHandler and pumps the main looper until that end or a 200-second limit.
 */
package com.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.network.request.DownloadRequest;
import com.network.request.NetworkRequest;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs one request as a caller and its host do, and prints each callback as it comes:
 * mvn -q test -Dtest=Example -Durl=URL [-Dmethod=GET|POST|PUT] [-Dform='a=1&b=2'] [-Dfile=/name]
 * With -Dfile the request is a download to getExternalFilesDir(null) + file + "/zipped".
 * */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Written on the callback thread and polled by the test thread, so it is volatile.
	 */
	private volatile boolean ended;

	@Test
	public void run() throws InterruptedException {
		final String url = System.getProperty("url");
		final String method = System.getProperty("method", "GET");
		String form = System.getProperty("form");
		String file = System.getProperty("file");

		NetworkRequest request;
		if (file != null) {
			request = new DownloadRequest(RuntimeEnvironment.getApplication(), url, file);
		} else {
			request = new NetworkRequest() {
				{
					// Any method other than POST or PUT, such as "DELETE", falls back to GET; for
					// a download the method property is ignored and the request stays a GET.
					setType(method.equals("POST") ? POST : method.equals("PUT") ? PUT : GET);
					setUrl(url);
				}
			};
		}
		if (form != null) {
			// Parses the form as UTF-8 URL encoding, so 'a=1&b=2' gives the pairs a=1 and b=2;
			// downloads get the pairs too.
			request.setNameValuePair(URLEncodedUtils.parse(form, StandardCharsets.UTF_8));
		}
		request.setNetworkResponseHandler(new HttpResponseHandler() {
			@Override
			public void onNetworkResponseStart(NetworkRequest request, long length) {
				System.out.println("onNetworkResponseStart " + length);
			}

			@Override
			public void onNetworkResponseProgress(NetworkRequest request, long percent) {
				System.out.println("onNetworkResponseProgress " + percent);
			}

			@Override
			public void onNetworkResponseStop(NetworkRequest request) {
				System.out.println("onNetworkResponseStop");
			}

			@Override
			public void onNetworkResponse(NetworkRequest request, byte[] response) {
				System.out.println("onNetworkResponse " + (response == null ? null : new String(response)));
				ended = true;
			}

			@Override
			public void onNetworkError(NetworkRequest request, String error) {
				System.out.println("onNetworkError " + error);
				ended = true;
			}
		});

		NetworkHandler.getInstance().init();
		NetworkHandler.getInstance().addRequest(request);
		long end = System.currentTimeMillis() + 200000;
		// Idles the main looper on each pass so work posted there runs as it would on the host's
		// main thread; after 200000 ms the loop gives up and the assertion fails.
		while (!ended && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no answer from " + url, ended);
	}
}
