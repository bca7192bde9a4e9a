package com.prilanor.pujia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.prilanor.pujia.activity.MainActivity;

import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.service.DownloadService;
import com.prilanor.pujia.tool.image.ImageCacheManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("pujia.host", server.url());
			System.setProperty("pujia.hosthttps", server.url());
		}
		// The host's part: external storage is mounted, as on a device, and is this test's folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DataConest.SDPATH = Environment.getExternalStorageDirectory().getPath();
		super.onCreate();
		// Each test starts as a new process would: Robolectric resets the main looper and the files
		// between tests, which would leave the Volley image loader waiting for a dropped delivery and
		// the database helper on an earlier test's file.
		ReflectionHelpers.setStaticField(ImageCacheManager.class, "mImageLoader", null);
		ReflectionHelpers.setStaticField(DataProvider.class, "mDBHelper", null);
		// The host's part: bindService hands over the binder of a service the host has created.
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, DownloadService.class),
				Robolectric.setupService(DownloadService.class).onBind(null));
	}

	/**
	 * Starts the launcher activity and waits for its home page, as a user does before opening
	 * another section.
	 */
	public static MainActivity startMain() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.home_scroll).getVisibility() == View.VISIBLE);
		return main;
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
