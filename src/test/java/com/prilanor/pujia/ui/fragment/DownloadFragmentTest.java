/*
 * Runs the download manager's three tabs against stored download rows and a faked package manager.
 * In the downloading tab, start and pause change a row's finish value and swap the two buttons.
 * The test then plays a transfer cut off halfway through the apk and checks that a restart
 * completes the apk, reports size and speed, and moves the row to the done tab. There, the install
 * button starts the system installer, and a confirmed long press removes the row, the apk and the
 * unpacked obb folder. The installed tab lists installed packages, including ones it did not know,
 * opens a game on the button and uninstalls on a long press.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.Downloads;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.GameDownload;
import com.prilanor.pujia.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opened once by openTab and reused, so both tabs in a test belong to one activity and its
	 * download service.
	 */
	private MainActivity main;

	@Test
	public void downloadingTabStartsAndPausesThenTheDoneTabInstallsAndDeletes() throws Exception {
		String pack = "com.example.xianjian"; // its data is a zip
		GameDownload row = Downloads.storeRow(pack, 1);
		ListView doing = openTab(0);
		TestApp.waitFor(() -> doing.getChildAt(1) != null);
		View item = doing.getChildAt(1);
		View start = item.findViewById(R.id.download_doing_item_start_button);
		View pause = item.findViewById(R.id.download_doing_item_pause_button);
		// A row stored with finish value 1 offers start and hides pause.
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());

		start.performClick();
		// The click updates the stored finish value and the buttons immediately, so no wait is
		// needed before these assertions.
		assertEquals(2, Downloads.row(pack).getFinish());
		assertEquals(View.VISIBLE, pause.getVisibility());
		pause.performClick();
		assertEquals(1, Downloads.row(pack).getFinish());
		assertEquals(View.VISIBLE, start.getVisibility());
		// The test waits for the service to stop writing before it lays down its own files, so the
		// stopped transfer cannot overwrite them.
		Downloads.waitForTransfersToStop();
		// the paused transfer got cut off halfway through the apk, with the zip already whole
		byte[] apk = Downloads.writeHalfApk(row);
		File zip = new File(row.getObb_path());
		zip.getParentFile().mkdirs();
		// The obb zip is fetched in full from its link, so only the apk remains for the restart to
		// finish.
		Files.write(zip.toPath(), Downloads.fetch(row.getObb_link()));

		start.performClick();
		// Finish value 3 means the restarted transfer is done; the next assertion confirms the apk
		// now holds all the bytes.
		TestApp.waitFor(() -> Downloads.row(pack).getFinish() == 3);
		assertArrayEquals(apk, Files.readAllBytes(new File(row.getApk_path()).toPath()));
		// the service handed the transfer's size and speed to the row
		String size = StringUtils.capacity(apk.length);
		// Transferred and total are both the full apk size, formatted by StringUtils.capacity,
		// with a slash between them.
		assertEquals(size + "/" + size, text(item, R.id.download_doing_item_size));
		assertTrue(text(item, R.id.download_doing_item_speech).endsWith("/s"));

		ListView done = openTab(1);
		// A finished row leaves the downloading tab and appears in the done tab; both changes are
		// waited for because the tabs refresh on their own.
		TestApp.waitFor(() -> doing.getChildAt(1) == null && done.getChildAt(1) != null);
		assertEquals(row.getName(), text(done.getChildAt(1), R.id.download_done_item_name));
		done.getChildAt(1).findViewById(R.id.download_done_item_install_button).performClick();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.parse("file://" + row.getApk_path()), installer.getData());

		// The zip was unpacked under DataConest.SDPATH at Android/obb/<pack> by the time the row
		// finished.
		File unpacked = new File(DataConest.SDPATH, "Android/obb/" + pack);
		assertTrue(unpacked.exists());
		longPress(done, done.getChildAt(1));
		// Deletion needs the dialog's positive button; idling afterwards lets the delete work
		// queued on the main looper run before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Downloads.row(pack));
		assertFalse(new File(row.getApk_path()).exists());
		assertFalse(unpacked.exists());

		// downloaded again after the delete: a fresh transfer, not the finished one
		Downloads.storeRow(pack, 1);
		// The service is told directly to download the pack again for a newly stored row at finish
		// value 1.
		main.getDownloadService().startDownLoad(pack);
		assertNotEquals(101, main.getDownloadService().getPackCent(pack));
		TestApp.waitFor(() -> Downloads.row(pack).getFinish() == 3);
	}

	@Test
	public void installedTabListsTheInstalledGamesOpensThemAndUninstalls() throws Exception {
		String pack = "com.example.sakura";
		GameDownload row = Downloads.storeRow(pack, 4);
		Downloads.writeHalfApk(row);
		// The sakura row already has finish value 4, and here its package is made installed to
		// match.
		install(pack);
		// an installed portal game the list does not know yet, and an app the server does not know
		install("com.example.racer");
		install("org.example.notagame");

		ListView installed = openTab(2);
		// Opening the installed tab makes the code add rows for installed packages it has no row
		// for, so the wait covers both new rows and a third child.
		TestApp.waitFor(() -> Downloads.row("com.example.racer") != null && Downloads.row("org.example.notagame") != null
				&& installed.getChildAt(2) != null);
		assertEquals(4, Downloads.row("com.example.racer").getFinish());
		// The package the server knows as a game is stored with finish value 4, while the unknown
		// app gets 5 and id -1000.
		assertEquals(5, Downloads.row("org.example.notagame").getFinish());
		assertEquals(-1000, Downloads.row("org.example.notagame").getId());

		// a game removed while the list still shows it opens nothing
		shadowOf(app.getPackageManager()).deletePackage("com.example.racer");
		itemShowing(installed, R.id.download_installed_item_name, Downloads.row("com.example.racer").getName())
				.findViewById(R.id.download_installed_item_delete_button).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		View item = itemShowing(installed, R.id.download_installed_item_name, row.getName());
		item.findViewById(R.id.download_installed_item_delete_button).performClick();
		// For an installed package the button starts an activity of that package, found through
		// the launcher filter that install registered.
		assertEquals(pack, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

		// A long press on the installed tab acts at once with no dialog: it drops the row, deletes
		// the apk and starts the system uninstall screen for the package.
		longPress(installed, item);
		assertNull(Downloads.row(pack));
		assertFalse(new File(row.getApk_path()).exists());
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:" + pack), uninstall.getData());
	}

	private ListView openTab(int tab) throws Exception {
		// Lazily opens the download manager on the first call; later calls switch tabs in the same
		// activity.
		if (main == null) {
			main = Downloads.openDownloadManager();
		}
		return Downloads.tab(main, tab);
	}

	/** A package the system has installed, with its launcher activity. */
	private void install(String pack) {
		PackageInfo info = new PackageInfo();
		info.packageName = pack;
		shadowOf(app.getPackageManager()).installPackage(info);
		// A launcher activity named <pack>.Main with a MAIN and LAUNCHER filter lets a
		// launch-intent query for the package resolve, which the open button relies on.
		ComponentName launcher = new ComponentName(pack, pack + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	/** What the list does on a long press of this item: it calls its item long-click listener. */
	private static void longPress(ListView list, View item) {
		// The list supplies the position and id of the view, matching what a real long press would
		// pass to the listener.
		int position = list.getPositionForView(item);
		list.getOnItemLongClickListener().onItemLongClick(list, item, position, list.getItemIdAtPosition(position));
	}

	private static View itemShowing(ListView list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(id);
			// Rows without the given view, such as the non-item rows, are skipped.
			if (name != null && text.equals(((TextView) name).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no item shows " + text);
	}

	private static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}
}
