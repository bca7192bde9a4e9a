package com.prilanor.pujia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.google.gson.Gson;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.data.GameDownloadDataHelper;
import com.prilanor.pujia.mobel.GameDetail;
import com.prilanor.pujia.mobel.GameDownload;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/** What the download tests share: the SD card, the server's files, stored rows and notifications. */
public final class Downloads {
	private Downloads() {
	}

	/** The bytes the replacement server serves at url. */
	public static byte[] fetch(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Stores the row the app stores for pack (its game info, GameDetail.pujia, fromGameDetail), with this finish. */
	public static GameDownload storeRow(String pack, int finish) throws IOException {
		InputStream in = new URL(DataConest.URLGAMEJSON + pack).openStream();
		GameDetail game;
		try {
			game = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), GameDetail.GameDetailRequestData.class).game;
		} finally {
			in.close();
		}
		game.pujia(pack);
		GameDownload row = GameDownload.fromGameDetail(game, finish);
		new GameDownloadDataHelper(RuntimeEnvironment.getApplication()).insert(row);
		return row;
	}

	/** Writes the start of the server's apk for row, as a transfer cut off halfway leaves it. */
	public static byte[] writeHalfApk(GameDownload row) throws IOException {
		byte[] all = fetch(row.getApk_link());
		File file = new File(row.getApk_path());
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(all, 0, all.length / 2);
		out.close();
		return all;
	}

	/** Waits until no transfer thread of the xUtils replacement is left writing a file. */
	public static void waitForTransfersToStop() throws Exception {
		TestApp.waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals("xutils-http") && t.isAlive()) {
					return false;
				}
			}
			return true;
		});
	}

	/** Starts the app and opens the download manager (drawer 3) once the service is bound. */
	public static MainActivity openDownloadManager() throws Exception {
		MainActivity main = TestApp.startMain();
		main.onNavigationDrawerItemSelected(3);
		TestApp.waitFor(() -> main.getDownloadService() != null && main.findViewById(R.id.download_viewpager) != null);
		return main;
	}

	/** Shows this tab of the download manager (0 downloading, 1 done, 2 installed) and returns its list. */
	public static ListView tab(MainActivity main, int tab) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.download_viewpager);
		pager.setCurrentItem(tab);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
		pager.getAdapter().finishUpdate(pager);
		return (ListView) page.getView().findViewById(R.id.download_done_listView);
	}

	public static GameDownload row(String pack) {
		return new GameDownloadDataHelper(RuntimeEnvironment.getApplication()).query(pack);
	}

	public static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}
}
