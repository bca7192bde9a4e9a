/*
 * Drives a stored download through a package install and then a removal, with the receiver
 * declared for package broadcasts doing the work. A row stored with finish value 3 and a
 * half-written apk first shows in the done tab. After the package-added broadcast, the test waits
 * for finish value 4, the apk file gone and the game listed in the installed tab. After the
 * package-removed broadcast, the row leaves the installed tab and the store. The broadcast helper
 * finds the manifest receiver for the intent and calls its onReceive directly.
 */
package com.prilanor.pujia.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.Downloads;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.mobel.GameDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void installingMarksTheDownloadInstalledAndUninstallingForgetsIt() throws Exception {
		// Set before the broadcast, since the install step is then expected to delete the apk
		// file, which the assertion after the install checks.
		App.autoDelete = true;
		String pack = "com.example.starshooter";
		GameDownload row = Downloads.storeRow(pack, 3);
		Downloads.writeHalfApk(row);
		MainActivity main = Downloads.openDownloadManager();
		ListView done = Downloads.tab(main, 1);
		// Child 1 is used because the rows start after child 0; waiting here makes sure the done
		// tab lists the row before the broadcast arrives.
		TestApp.waitFor(() -> done.getChildAt(1) != null);

		broadcast(Intent.ACTION_PACKAGE_ADDED, pack);
		// Both conditions are polled together because the receiver's store update and the list
		// refresh finish at separate moments after the broadcast.
		TestApp.waitFor(() -> Downloads.row(pack).getFinish() == 4 && done.getChildAt(1) == null);
		assertFalse(new File(row.getApk_path()).exists());
		ListView installed = Downloads.tab(main, 2);
		TestApp.waitFor(() -> installed.getChildAt(1) != null);
		assertEquals(row.getName(),
				((TextView) installed.getChildAt(1).findViewById(R.id.download_installed_item_name)).getText().toString());

		broadcast(Intent.ACTION_PACKAGE_REMOVED, pack);
		TestApp.waitFor(() -> installed.getChildAt(1) == null);
		// Removing the package drops the row from the store, not just from the list.
		assertNull(Downloads.row(pack));
	}

	/**
	 * Delivers the system's package broadcast to the receivers the manifest declares for it. (Robolectric's
	 * sendBroadcast registers manifest receivers by action only, so an intent with package: data misses them.)
	 */
	private void broadcast(String action, String pack) throws Exception {
		// The package: URI carries the package name in the same form the system broadcast uses,
		// and the receiver lookup below needs this data to match the manifest filter.
		Intent intent = new Intent(action, Uri.parse("package:" + pack));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must match, so the reflection call after this line cannot reach a
		// different class; the class is created through its no-argument constructor and run on the
		// application context.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
	}
}
