// Replacement for xUtils 2 (not served by any registry): only the members this app calls.
package com.lidroid.xutils.exception;

/** A failed request: the HTTP status code (416 = range not satisfiable), or 0 for an I/O error. */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int exceptionCode;

	public HttpException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
		this.exceptionCode = 0;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
