/*
 * DefaultHttpClient here follows redirects, unlike Android's AndroidHttpClient, which is set not
 * to follow them.
 */
package android.net.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * Replacement for android.net.http.AndroidHttpClient, which the Android SDK no longer holds. It
 * hands each request on to httpclient's DefaultHttpClient. When the system property stubs.server
 * is set (for example http://127.0.0.1:8089), a request goes to that scheme, host and port with
 * its own path and query; otherwise to its own URL.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

	private final DefaultHttpClient client;

	private AndroidHttpClient(String userAgent) {
		client = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		String server = System.getProperty("stubs.server");
		if (server != null && server.length() > 0 && request instanceof HttpRequestBase) {
			URI uri = request.getURI();
			String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
			((HttpRequestBase) request).setURI(URI.create(server + uri.getRawPath() + query));
		}
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
