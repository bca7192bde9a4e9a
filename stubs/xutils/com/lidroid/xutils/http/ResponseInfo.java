// Replacement for xUtils 2 (not served by any registry): only the members this app calls.
package com.lidroid.xutils.http;

/** The outcome of a request: the response body (send) or the written file (download). */
public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
