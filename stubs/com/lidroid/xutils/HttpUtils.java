// Stand-in for xUtils 2's HttpUtils (not served by any registry): sends one request with HttpURLConnection
// (so the JVM proxy settings apply) on a background thread and calls back on the main looper: onSuccess
// with the body text for a status below 300, onFailure otherwise. Query parameters go URL-encoded (UTF-8)
// into the URL; a POST carries the body parameters as an application/x-www-form-urlencoded (UTF-8) body,
// empty without any. The cache expiry and retry count are only recorded: no response cache and no retries
// are made (MyHttpUtils sets both to 0).
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HttpUtils {

	private static final int TIMEOUT = 15 * 1000;

	private long currentHttpCacheExpiry;
	private int requestRetryCount;

	public void configCurrentHttpCacheExpiry(long expiry) {
		currentHttpCacheExpiry = expiry;
	}

	public void configRequestRetryCount(int count) {
		requestRetryCount = count;
	}

	public <T> HttpHandler<T> send(final HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<T> callBack) {
		if (params == null) {
			params = new RequestParams();
		}
		final String fullUrl = withQuery(url, params.getQueryStringParams());
		final String body = withQuery("", params.getBodyParams()).replaceFirst("^\\?", ""); // the same encoding, no "?"
		final List<Header> requestHeaders = new ArrayList<Header>(params.getHeaders());
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// Each request gets its own new daemon thread, with no limit on how many run at once,
		// while xUtils 2 runs requests on a small shared thread pool.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setUseCaches(false);
					conn.setRequestMethod(method.name());
					for (Header header : requestHeaders) {
						conn.setRequestProperty(header.getName(), header.getValue());
					}
					if (method == HttpRequest.HttpMethod.POST) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						out.write(body.getBytes(StandardCharsets.UTF_8));
						out.close();
					}
					final int code = conn.getResponseCode();
					List<Header> headers = new ArrayList<Header>();
					// Index 0 is the status line; the rest keep their names as the server spelt them.
					for (int i = 1; conn.getHeaderField(i) != null; i++) {
						headers.add(new BasicHeader(conn.getHeaderFieldKey(i), conn.getHeaderField(i)));
					}
					if (code < 300) {
						String text = readText(conn.getInputStream());
						@SuppressWarnings("unchecked")
						final ResponseInfo<T> info = new ResponseInfo<T>(code, headers.toArray(new Header[headers.size()]), (T) text);
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callBack.onSuccess(info);
							}
						});
					} else {
						InputStream err = conn.getErrorStream();
						if (err != null) {
							readText(err);
						}
						String reason = conn.getResponseMessage();
						postFailure(mainHandler, callBack, new HttpException(code,
								reason != null && reason.length() > 0 ? reason : "HTTP " + code));
					}
				} catch (IOException e) {
					postFailure(mainHandler, callBack, new HttpException(e));
				}
			}
		}, "HttpUtils " + method);
		thread.setDaemon(true);
		thread.start();
		// This handle holds nothing, so a started request can't be cancelled through it, unlike
		// the HttpHandler of xUtils 2, which can cancel its request.
		return new HttpHandler<T>();
	}

	private static <T> void postFailure(Handler mainHandler, final RequestCallBack<T> callBack,
			final HttpException error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, error.getMessage());
			}
		});
	}

	private static String withQuery(String url, List<NameValuePair> pairs) {
		if (pairs.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		sb.append(url.indexOf('?') >= 0 ? '&' : '?');
		for (int i = 0; i < pairs.size(); i++) {
			NameValuePair pair = pairs.get(i);
			if (i > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8));
			if (pair.getValue() != null) {
				sb.append('=').append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
