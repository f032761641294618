package android.net.http;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Stand-in for Android's legacy AndroidHttpClient, which the SDK that runs here no longer holds.
 * It passes each request on to httpclient's DefaultHttpClient. With the system property
 * stubs.server set (for example http://127.0.0.1:8765), every request goes to that base URL
 * instead, over http, with its path and query kept.
 */
public final class AndroidHttpClient {
	private final DefaultHttpClient client = new DefaultHttpClient();

	/**
	 * Only the user agent is set; Android's newInstance also sets timeouts and turns off redirect
	 * following, which DefaultHttpClient leaves on.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient httpClient = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
		return httpClient;
	}

	public HttpParams getParams() {
		return client.getParams();
	}

	public HttpResponse execute(HttpRequestBase request) throws IOException {
		String server = System.getProperty("stubs.server");
		if (server != null) {
			URI uri = request.getURI();
			String query = (uri.getRawQuery() != null) ? "?" + uri.getRawQuery() : "";
			request.setURI(URI.create(server + uri.getRawPath() + query));
		}
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
