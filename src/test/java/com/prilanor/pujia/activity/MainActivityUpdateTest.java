/*
 * Robolectric test of the in-app update path. The installed version name is lowered so the
 * server's check_update answer counts as newer. The test then accepts the offer and waits for the
 * app's own download row to finish. Finally it compares the saved apk with the served bytes and
 * checks the completion notification, whose tap intent points at the file.
 */
package com.prilanor.pujia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;

import com.prilanor.pujia.Downloads;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.GameDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityUpdateTest {

	@Test
	public void acceptingTheUpdateDownloadsTheNewVersionAndOffersItsInstall() throws Exception {
		// Setting versionName to "0.9" makes the installed app older than the version the server
		// reports, so the dialog is offered.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.prilanor.pujia").versionName = "0.9";
		MainActivity main = TestApp.startMain();
		// The positive button is clicked only when the download service is bound as well as the
		// dialog shown.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && main.getDownloadService() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Polls until a download row for the app's own package exists and its finish field reads
		// 3.
		TestApp.waitFor(() -> Downloads.row("com.prilanor.pujia") != null && Downloads.row("com.prilanor.pujia").getFinish() == 3);
		GameDownload row = Downloads.row("com.prilanor.pujia");
		assertEquals(DataConest.SDPATH + "/扑家1.0.apk", row.getApk_path());
		// The file on disk must equal, byte for byte, what the apk link serves.
		assertArrayEquals(Downloads.fetch(row.getApk_link()), Files.readAllBytes(new File(row.getApk_path()).toPath()));
		Notification done = Downloads.notification(-1);
		assertEquals("扑家吧 下载完成", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("file://" + row.getApk_path(), shadowOf(done.contentIntent).getSavedIntent().getDataString());
	}
}
