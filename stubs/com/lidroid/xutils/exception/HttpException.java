// Stand-in for xUtils 2's HttpException (not served by any registry): a failed request, either an HTTP
// status of 300 or more (the code is kept) or an I/O error (the cause is kept).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
