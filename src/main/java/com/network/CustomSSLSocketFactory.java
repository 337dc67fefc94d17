/*
 * Supplies the TLS sockets that HttpClient's connection layer opens, either fresh or layered over
 * an existing socket, taking them from the platform's default SSL socket factory. Every socket
 * passes through checkHostName before it is returned. connectSocket connects the socket it is
 * given, or a fresh one when none is given, using the connection and read timeouts held in the
 * HttpParams.
 */
package com.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the TLS sockets of the https scheme from the platform's default SSL context, which checks
 * the server's certificate; the server's host name is checked as HTTPS does.
 * */
public class CustomSSLSocketFactory implements LayeredSocketFactory {

	/**
	 * Fetched when each factory instance is built, and used for both kinds of socket this class
	 * makes.
	 */
	private SSLSocketFactory mFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	@Override
	public Socket createSocket() throws IOException {
		return checkHostName((SSLSocket) mFactory.createSocket());
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return checkHostName((SSLSocket) mFactory.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket socket = sock != null ? sock : createSocket();
		try {
			// A SocketTimeoutException from connect is rethrown as HttpClient's
			// ConnectTimeoutException, whose message names the host and port as host:port.
			socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		} catch (SocketTimeoutException e) {
			throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
		}
		// The read timeout is set only after connecting, and a value of 0 from the params means
		// reads wait without limit.
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return socket;
	}

	@Override
	public boolean isSecure(Socket sock) {
		// True only for TLS sockets, which every socket made by this factory is.
		return sock instanceof SSLSocket;
	}

	/**
	 * The handshake fails unless the server's certificate names the host
	 * */
	private Socket checkHostName(SSLSocket socket) {
		SSLParameters parameters = socket.getSSLParameters();
		// Endpoint identification is set before the socket is handed out, so the handshake that
		// its first read or write starts checks the certificate against the host.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(parameters);
		return socket;
	}
}
