// Stand-in for android.net.http.AndroidHttpClient (gone from the framework): hands on to httpclient 4.5, built so that the JVM's http.proxyHost/http.proxyPort apply.
package android.net.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/** A thread-safe client (pooled connections) sending the given User-Agent. */
	public static HttpClient newInstance(String userAgent) {
		return HttpClientBuilder.create().useSystemProperties()
				.setUserAgent(userAgent).build();
	}
}
