// Stand-in for xUtils 2's HttpHandler (not served by any registry): what HttpUtils.send returns for a
// started request; the app only passes it on.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
