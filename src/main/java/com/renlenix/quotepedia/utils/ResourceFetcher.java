/*
 * Fetches HTTP resources by URL through one shared client that the static initializer builds when
 * the class loads. getResponse sends a GET with the app's user agent. getInputStream and getString
 * accept only a 200 reply, consume the body of any other status, and return null on failure.
 * getBytes reads the whole stream that getInputStream returns. The client runs on a thread-safe
 * connection manager shared by every caller.
 */
package com.renlenix.quotepedia.utils;

import com.renlenix.quotepedia.QuotesApplication;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ResourceFetcher {
	
	private static final String TAG = ResourceFetcher.class.getName();
	
	/**
	 * Milliseconds: 5 seconds to establish a connection and 10 seconds of read inactivity before a
	 * socket read fails.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 10000;
	
	/**
	 * Assigned once by configure from the static initializer; every request method relies on it
	 * being non-null.
	 */
	private static HttpClient httpClient = null;
	
	static {
		configure();
	}
	
	private static void configure() {
		HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);

        // Caps pooled connections at 10 across all threads sharing the client.
        ConnManagerParams.setMaxTotalConnections(httpParams, 10);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(httpParams, QuotesApplication.getUserAgent());

        // Create and initialize scheme registry 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme is registered, so URLs with any other scheme cannot be routed by
        // this client.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        httpClient = new DefaultHttpClient(connectionManager, httpParams);
	}
	
	private static HttpResponse getResponse(String url) throws IOException {
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("User-Agent", QuotesApplication.getUserAgent());
		
		LogUtil.d(TAG, "Sending request to " + url);
		HttpResponse httpResponse = httpClient.execute(httpGet); 
		LogUtil.d(TAG, "Response received. Status code: " + httpResponse.getStatusLine().getStatusCode());
		
		return httpResponse;
	}
	
	/**
	 * Returns the open body stream of a 200 response, which the caller must read and close so the
	 * pooled connection is released. Returns null for any other status or any thrown error, after
	 * logging it.
	 */
	public static InputStream getInputStream(String url) {
		InputStream content = null;
		try {
			HttpResponse httpResponse = getResponse(url);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				content = httpResponse.getEntity().getContent();
			} else {
				// Draining the body of a non-200 reply returns its connection to the pool.
				EntityUtils.consume(httpResponse.getEntity());
			}
		} catch (IOException e) {
			LogUtil.w(TAG, "I/O error while fetching resource", e);
		} catch (Throwable t) {
			LogUtil.w(TAG, "Unexpected error while fetching resource", t);
		}
		return content;
	}
	
	/**
	 * Returns null when getInputStream does or when reading the stream fails.
	 */
	public static byte[] getBytes(String url) {
		byte[] ret = null;
		InputStream in = getInputStream(url);
		if (in != null) {
			try {
				ret = IOUtils.toByteArray(in);
			} catch (IOException e) {}
		}
		return ret;
	}
	
	/**
	 * Decodes the body with the charset named in Content-Type if there is one, else the platform
	 * default. Returns null on a non-200 status or an IOException; unlike getInputStream, other
	 * errors are not caught here.
	 */
	public static String getString(String url) {
		String ret = null;
		try {
			HttpResponse httpResponse = getResponse(url);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity e = httpResponse.getEntity();
				Header contentTypeHeader = e.getContentType();
				String charset = null;
				if (contentTypeHeader != null) {
					String contentType = contentTypeHeader.getValue();
					// For a header value of text/html; charset=UTF-8 this yields UTF-8.
					charset = StringUtils.trim(StringUtils.substringAfter(contentType, "charset="));
				}
				// substringAfter yields an empty string when no charset is given
				if (StringUtils.isEmpty(charset)) {
					ret = IOUtils.toString(e.getContent());
				} else {
					ret = IOUtils.toString(e.getContent(), charset);
				}
			} else {
				EntityUtils.consume(httpResponse.getEntity());
			}
		} catch (IOException e) {}
		return ret;
	}
}
