/*
 * Drives NetworkHandler end to end against an in-process HTTP server on a free local port, started
 * before and stopped after each test. Each test queues requests through run, which attaches a
 * Recorder and waits for a response or an error, and then compares the whole recorded callback
 * sequence. The server handler and the callbacks run on other threads, so received and response
 * are volatile and events is copy-on-write; tests that run several requests clear events between
 * them.
 */
package com.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.network.request.DownloadRequest;
import com.network.request.NetworkRequest;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each request is queued on NetworkHandler as a caller does, against a local server
 * */
@RunWith(RobolectricTestRunner.class)
public class NetworkHandlerTest {

	/**
	 * What a 5-byte "hello" body yields: its length, one progress step straight to 100, then stop
	 * and the body.
	 */
	private static final List<String> HELLO = Arrays.asList("start 5", "progress 100", "stop", "response hello");

	private HttpServer server;
	private String url;
	/** Method, X-Token header and body of the last request that the server received */
	private volatile String received;
	private List<String> events = new CopyOnWriteArrayList<String>();
	private volatile byte[] response;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port and backlog 0 takes the system default; the URL
		// uses the port actually bound.
		server = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getReportsProgressUpToHundredThenTheBody() throws Exception {
		run(new Request(NetworkRequest.GET, url + "/big"));
		assertEquals("start 25000000", events.get(0));
		long last = 0;
		// Skips the start at index 0 and the closing stop and response, leaving only progress
		// entries, which must never decrease and must end at 100.
		for (String progress : events.subList(1, events.size() - 2)) {
			long percent = Long.parseLong(progress.substring("progress ".length()));
			assertTrue(progress, percent >= last);
			last = percent;
		}
		assertEquals(100, last);
		assertEquals("stop", events.get(events.size() - 2));
		assertArrayEquals(new byte[25000000], response);
	}

	@Test
	public void postAndPutSendTheFormUrlEncoded() throws Exception {
		for (byte type : new byte[] { NetworkRequest.POST, NetworkRequest.PUT }) {
			events.clear();
			Request request = new Request(type, url);
			request.setNameValuePair(Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"),
					new BasicNameValuePair("b", "2 \u00e9")));
			assertEquals(HELLO, run(request));
			// X-Token is absent, so the server records "null"; the form is URL-encoded with the
			// space as + and é as its UTF-8 bytes, giving b=2+%C3%A9.
			assertEquals((type == NetworkRequest.PUT ? "PUT" : "POST") + " null a=1&b=2+%C3%A9", received);
		}
	}

	@Test
	public void addedHeaderReachesTheServer() throws Exception {
		Request request = new Request(NetworkRequest.GET, url);
		request.header("X-Token", "abc");
		run(request);
		// A GET carries no body, which leaves the trailing space.
		assertEquals("GET abc ", received);
	}

	@Test
	public void downloadWritesTheBodyToTheFile() throws Exception {
		// Downloads to the same file twice; reading back "hello" and not "hellohello" shows that
		// the second download replaces the file.
		for (int i = 0; i < 2; i++) {
			events.clear();
			assertEquals(Arrays.asList("start 5", "progress 100", "stop", "response success"),
					run(new DownloadRequest(RuntimeEnvironment.getApplication(), url, "/download")));
		}
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/download/zipped");
		assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void downloadOfUnknownLengthOrCutShortIsAnError() throws Exception {
		// /chunked sends no length, so start reports -1, no progress is expected, and the expected
		// error carries the body text.
		assertEquals(Arrays.asList("start -1", "stop", "error hello"),
				run(new DownloadRequest(RuntimeEnvironment.getApplication(), url + "/chunked", "/chunked")));
		events.clear();
		// /short declares 6 bytes and sends 5, so progress reaches 5 * 100 / 6 = 83 before the
		// stream ends early and the error follows.
		assertEquals(Arrays.asList("start 6", "progress 83", "error IOException"),
				run(new DownloadRequest(RuntimeEnvironment.getApplication(), url + "/short", "/short")));
	}

	@Test
	public void httpsGetTrustsTheDefaultContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/localhost.p12"), password);
		// One keystore serves as both the server's key and the trust store; making this the
		// default context lets a client built on the default context accept the server's
		// certificate.
		KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
		keys.init(keyStore, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		SSLContext.setDefault(context);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		start(https);
		try {
			assertEquals(HELLO, run(new Request(NetworkRequest.GET, "https://127.0.0.1:" + https.getAddress().getPort())));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the second server
			// running.
			https.stop(0);
		}
	}

	@Test
	public void failedStatusIsAnErrorWithoutResponse() throws Exception {
		// A 404 yields only the error with its status code: no start, progress or response.
		assertEquals(Arrays.asList("error 404"), run(new Request(NetworkRequest.GET, url + "/missing")));
	}

	@Test
	public void refusedConnectionIsOnlyAnIOException() throws Exception {
		// With the server stopped the connection is refused, and GET, POST and a download must
		// each produce a single IOException error.
		server.stop(0);
		for (NetworkRequest request : new NetworkRequest[] { new Request(NetworkRequest.GET, url),
				new Request(NetworkRequest.POST, url), new DownloadRequest(RuntimeEnvironment.getApplication(), url, "/x") }) {
			events.clear();
			assertEquals(Arrays.asList("error IOException"), run(request));
		}
	}

	/**
	 * Queue the request as a caller does, then run the main looper, as the host does, until the
	 * handler has heard the request end
	 */
	private List<String> run(NetworkRequest request) throws InterruptedException {
		request.setNetworkResponseHandler(new Recorder());
		NetworkHandler.getInstance().init();
		NetworkHandler.getInstance().addRequest(request);
		long end = System.currentTimeMillis() + 60000;
		// Waits until the last event is a response or an error, for at most 60 seconds; on timeout
		// the partial list is returned and the caller's assertion fails.
		while ((events.isEmpty() || !events.get(events.size() - 1).matches("(response|error).*"))
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A callback that wrongly follows the end would come by now
		Thread.sleep(200);
		// Returns the shared list itself, not a copy.
		return events;
	}

	/**
	 * Serve 404 at /missing, a body of unknown length at /chunked, "hello" cut short of its stated
	 * length at /short, 25,000,000 bytes at /big and "hello" elsewhere
	 */
	private HttpServer start(HttpServer server) {
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Recorded before the response is sent, so it is already set when the client hears the
			// response.
			received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
					+ new String(exchange.getRequestBody().readAllBytes());
			byte[] body = path.equals("/big") ? new byte[25000000] : "hello".getBytes();
			// Length 0 makes the server use chunked encoding, and /short declares one byte more
			// than it writes; /missing still sends "hello" with its 404.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/chunked") ? 0
					: body.length + (path.equals("/short") ? 1 : 0));
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * The caller's request
	 * */
	private static class Request extends NetworkRequest {

		Request(byte type, String url) {
			setType(type);
			setUrl(url);
		}

		void header(String name, String value) {
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put(name, value);
			addHeader(headers);
		}
	}

	/**
	 * The caller's handler: records each callback it hears, in order
	 * */
	private class Recorder implements HttpResponseHandler {

		@Override
		public void onNetworkResponseStart(NetworkRequest request, long length) {
			events.add("start " + length);
		}

		@Override
		public void onNetworkResponseProgress(NetworkRequest request, long percent) {
			events.add("progress " + percent);
		}

		@Override
		public void onNetworkResponseStop(NetworkRequest request) {
			events.add("stop");
		}

		@Override
		public void onNetworkResponse(NetworkRequest request, byte[] response) {
			// Stored before the event is added, so once run sees the response event this field
			// already holds the body.
			NetworkHandlerTest.this.response = response;
			events.add("response " + (response == null ? null : new String(response)));
		}

		@Override
		public void onNetworkError(NetworkRequest request, String error) {
			events.add("error " + error);
		}
	}
}
