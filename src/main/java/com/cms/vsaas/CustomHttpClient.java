package com.cms.vsaas;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One client shared by the CMS requests, so its cookies persist between them, and the scheme
 * registry the camera clients are built on.
 */
public class CustomHttpClient {

	static SchemeRegistry schemeRegistry = new SchemeRegistry();
	static {
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
	}

	static DefaultHttpClient httpClient = newClient();

	private static DefaultHttpClient newClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
	}
}
