package com.prilanor.pujia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.prilanor.pujia.service.DownloadService;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The app as Robolectric starts it in tests (it picks Test + the manifest's application class):
 * the replacement server runs once per sandbox and the app is pointed at it before any URL is
 * built, and DownloadService is bound as a device binds it.
 */
public class TestApp extends App {
	public static StubServer server;

	@Override
	public void onCreate() {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("pujia.host", server.url());
			System.setProperty("pujia.hosthttps", server.url());
		}
		super.onCreate();
		// The host's part: bindService hands over the binder of a service the host has created.
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, DownloadService.class),
				Robolectric.setupService(DownloadService.class).onBind(null));
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for the app");
	}
}
