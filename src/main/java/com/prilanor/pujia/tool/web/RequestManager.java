package com.prilanor.pujia.tool.web;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.prilanor.pujia.App;

/**
 * The one Volley queue of the app. Screens tag their requests with themselves and cancel them by
 * that tag when they stop, so no callback reaches a stopped screen.
 */
public class RequestManager {
	private static RequestQueue mRequestQueue;

	public static synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(App.getContext());
		}
		return mRequestQueue;
	}

	public static void addRequest(Request<?> request, Object tag) {
		if (tag != null) {
			request.setTag(tag);
		}
		getRequestQueue().add(request);
	}

	public static void cancelAll(Object tag) {
		getRequestQueue().cancelAll(tag);
	}
}
