/*
 * Supplies TLS sockets for the https scheme that CustomHttpClient registers. One SSLContext per
 * factory is built on first use. It backs both new sockets and TLS layered over an existing
 * socket. connectSocket binds the socket, connects it and sets the timeouts that the request's
 * HttpParams give.
 */
package com.cms.vsaas;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * https to the camera boxes, whose certificates are self-signed: every certificate is accepted.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private SSLContext sslContext;

	/**
	 * Synchronized, so first calls made at the same time from pool threads build the context once.
	 * A GeneralSecurityException is rethrown as an IOException, the only checked exception these
	 * socket methods declare.
	 */
	private synchronized SSLContext getSSLContext() throws IOException {
		if (sslContext == null) {
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return sslContext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
		// Binds only when a local address or port was asked for; a negative port becomes 0, which
		// lets the system pick one.
		if (localAddress != null || localPort > 0) {
			sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// A connection timeout of 0 in the params makes connect wait with no limit, and
		// setSoTimeout likewise treats 0 as no read timeout.
		sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslSocket;
	}

	public boolean isSecure(Socket socket) {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
