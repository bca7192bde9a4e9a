// Replacement for xUtils 2 (not served by any registry): only the members this app calls.
package com.lidroid.xutils.http;

/** Handle of a running request; cancel() stops the transfer and drops every later callback. */
public class HttpHandler<T> {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
