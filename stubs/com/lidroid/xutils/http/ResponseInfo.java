// Stand-in for xUtils 2's ResponseInfo (not served by any registry): status, response headers (names as
// received) and the body text of a successful request.
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ResponseInfo<T> {

	public final T result;
	public final int statusCode;
	private final Header[] headers;

	public ResponseInfo(int statusCode, Header[] headers, T result) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.result = result;
	}

	/** The headers whose name equals name, ignoring case, in the order received. */
	public Header[] getHeaders(String name) {
		List<Header> found = new ArrayList<Header>();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				found.add(header);
			}
		}
		return found.toArray(new Header[found.size()]);
	}
}
