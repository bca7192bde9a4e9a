package com.prilanor.pujia.util;

import android.util.Log;

/**
 * Logging under one tag; null and non-String values are written through String.valueOf.
 */
public class CLog {
	private static final String TAG = "pujia";

	public static void d(Object msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(Object msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void i(Object msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void v(Object msg) {
		Log.v(TAG, String.valueOf(msg));
	}
}
