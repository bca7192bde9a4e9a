/*
 * Robolectric tests of MainActivity. The first test covers launch with the home page's request
 * held back behind a paused executor while the user leaves and returns. The second checks that
 * each drawer position sets its action bar title and adds a fragment to R.id.container. The third
 * presses back on the home page and answers the exit dialog with auto-close off. Static App flags
 * are set before the activity starts, because they choose what launch and exit do.
 */
package com.prilanor.pujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsTheHomePageFromTheServer() throws Exception {
		// The home page's task is held until 论坛 is opened: its answer is dropped and the next
		// visit asks again. The update check, made once per process, is taken as done.
		App.tellUpdate = true;
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTasks are routed into a paused executor. They stay queued until runAll, so the home
		// page's task can be held while the section changes.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The section is switched only after the home request is actually queued. Otherwise the
		// hold would prove nothing.
		TestApp.waitFor(tasks::hasQueuedTasks);
		activity.onNavigationDrawerItemSelected(2);
		shadowOf(Looper.getMainLooper()).idle();
		// runAll lets the held task finish after its section is gone. The following idle delivers
		// whatever it posts to the main looper.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		// Later tasks are no longer routed into the paused executor, so the new home request can
		// complete.
		ShadowPausedAsyncTask.overrideExecutor(null);
		activity.onNavigationDrawerItemSelected(0);
		// home_scroll becomes visible only once the second home request has filled the page.
		TestApp.waitFor(() -> activity.findViewById(R.id.home_scroll).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.title_nav_1), activity.getSupportActionBar().getTitle());
		String first = ((TextView) activity.findViewById(R.id.home_game_text1)).getText().toString();
		assertFalse(first.isEmpty());
		assertFalse(((TextView) activity.findViewById(R.id.home_game_new_text1)).getText().toString().isEmpty());
		assertFalse(((TextView) activity.findViewById(R.id.adv_button1)).getText().toString().isEmpty());
		// No alert dialog of any kind may have appeared during the whole launch.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eachDrawerPositionOpensItsSection() throws Exception {
		MainActivity activity = TestApp.startMain();
		int[] titles = { R.string.title_nav_1, R.string.title_nav_2, R.string.title_nav_3, R.string.title_nav_4,
				R.string.title_nav_5, R.string.title_nav_6, R.string.title_nav_7 };
		// Counts down from position 6 to 0. The first pick therefore differs from the home section
		// the activity starts on, and the last one returns to it.
		for (int i = titles.length; i-- > 0;) {
			activity.onNavigationDrawerItemSelected(i);
			// Fragment transactions are committed on the main looper, so it is drained before the
			// container is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
			assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container).isAdded());
		}
	}

	/** Back on 首页 asks to exit; with 退出下载器 off in the settings and left unticked, 是 keeps the downloader. */
	@Test
	public void exitKeepsTheDownloaderWhenAutoCloseIsOff() throws Exception {
		// Set before startMain so the activity reads the setting from the start.
		App.autoClose = false;
		MainActivity activity = TestApp.startMain();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key opened the exit dialog. Its positive button is 是.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// No stopService was recorded, so the download service is left running.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}
}
