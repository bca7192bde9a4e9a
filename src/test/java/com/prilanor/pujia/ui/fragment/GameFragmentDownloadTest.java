/*
 * Clicks the download button of the first game in the game list and follows it through the
 * download service until the apk is complete. The button reads 下载 before the click and 暂停 right
 * after it. The stored row reaches finish value 3 with the same bytes as a direct fetch, and a
 * completion notification is posted under the row's id. The list then shows 安装 on the same button
 * without starting the installer itself.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.widget.Button;
import android.widget.ListView;

import com.prilanor.pujia.Downloads;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.mobel.GameDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameFragmentDownloadTest {

	@Test
	public void theListButtonDownloadsTheGameAndThenOffersTheInstall() throws Exception {
		MainActivity main = TestApp.startMain();
		main.onNavigationDrawerItemSelected(1);
		// The service binds separately from the list filling in, so the test waits for both before
		// clicking.
		TestApp.waitFor(() -> main.getDownloadService() != null && firstRowButton(main) != null);
		Button button = firstRowButton(main);
		// The button's tag holds the game's package name, which is the key for its download row.
		String pack = button.getTag().toString();
		assertEquals("下载", button.getText().toString());

		button.performClick();
		assertEquals("暂停", button.getText().toString());
		// The row only exists after the click, so the null check comes before reading its finish
		// value.
		TestApp.waitFor(() -> Downloads.row(pack) != null && Downloads.row(pack).getFinish() == 3);
		GameDownload row = Downloads.row(pack);
		// The saved apk must match the bytes fetched directly from its link.
		assertArrayEquals(Downloads.fetch(row.getApk_link()), Files.readAllBytes(new File(row.getApk_path()).toPath()));
		// The completion notification is looked up by the download row's id.
		Notification done = Downloads.notification(row.getId());
		assertEquals(row.getName() + " 下载完成", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// the list polls the service each second and turns the button to install
		TestApp.waitFor(() -> "安装".equals(button.getText().toString()));
		// without App.autoInstall the installer waits for the user
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static Button firstRowButton(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.game_listView);
		// Header rows come first, so the first game row is at the index equal to the header count;
		// the null checks let the wait poll before the list exists.
		android.view.View row = list == null ? null : list.getChildAt(list.getHeaderViewsCount());
		return row == null ? null : (Button) row.findViewById(R.id.game_item_download_button);
	}
}
