package com.prilanor.pujia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.image.ImageCacheManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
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
		// The host's part: external storage is mounted, as on a device, so SDPATH is a real folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("pujia.host", server.url());
			System.setProperty("pujia.hosthttps", server.url());
		}
		super.onCreate();
		resetImageLoader();
		// The host's part: bindService hands over the binder of a service the host has created.
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, DownloadService.class),
				Robolectric.setupService(DownloadService.class).onBind(null));
	}

	/**
	 * Robolectric drops the main looper's pending tasks between tests, which would leave the static
	 * Volley image loader of an earlier test waiting for a delivery forever.
	 */
	private static void resetImageLoader() {
		try {
			Field loader = ImageCacheManager.class.getDeclaredField("mImageLoader");
			loader.setAccessible(true);
			loader.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for the app");
	}
}
