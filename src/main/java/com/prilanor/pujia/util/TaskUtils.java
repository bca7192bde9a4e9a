/*
 * Runs an AsyncTask on the shared thread-pool executor from Honeycomb onward and falls back to
 * plain execute() on older releases.
 */
package com.prilanor.pujia.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public class TaskUtils {

	@SuppressLint("NewApi")
    public static <Params, Progress, Result> void executeAsyncTask(
			AsyncTask<Params, Progress, Result> task, Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}
}
