/*
 * Drives the chat on the 陪睡 tab of drawer item 6: a line is typed and sent, and the replies are
 * read back through the list's adapter. The audio file a reply names must be announced to
 * AudioService in its playing extra. Robolectric only records service starts, so the test builds
 * the service itself from the recorded intent, registers the file with ShadowMediaPlayer and steps
 * the main looper to move the player from preparing to started. Further checks: tapping a reply
 * starts the same file again, leaving the section stops the service, and lines without the keyword
 * or with an unknown name start no audio.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.service.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drawer 6, tab 陪睡. */
@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {

	@Test
	public void replyIsShownAndItsAudioPlaysReplaysOnATapAndStopsOnLeaving() throws Exception {
		MainActivity activity = PictureFragmentTest.openWelfare();
		ListView list = openSleep(activity);
		send(list, "#宫野真守#陪我睡");
		// One bubble is present before anything is sent, so the user's line is at index 1 and the
		// reply lands at index 2.
		assertEquals("我: #宫野真守#陪我睡", bubbles(list).get(1));
		TestApp.waitFor(() -> bubbles(list).size() == 3);
		assertEquals("宫野真守: 今天辛苦了，快睡吧。", bubbles(list).get(2));
		// getChildAt(2) assumes all three rows are on screen. The reply's avatar counts as loaded
		// once its drawable is rounded.
		TestApp.waitFor(() -> ((ImageView) list.getChildAt(2).findViewById(R.id.sleep_item_userhead))
				.getDrawable() instanceof RoundedBitmapDrawable);

		// The server root plus the file's path is what the reply's audio start must carry.
		String file = TestApp.server.url() + "static/sleep/2.mp3";
		Intent started = nextAudioStart();
		assertEquals(file, started.getStringExtra("playing"));
		// The host's part: the announced data source, and the service run for the start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 100));
		// startCommand(0, 1) calls onStartCommand with no flags and start id 1, as an ordinary
		// start would.
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class, started).create()
				.startCommand(0, 1);
		// mp is the service's private MediaPlayer, read by reflection to follow its state.
		MediaPlayer player = ReflectionHelpers.getField(service.get(), "mp");
		// prepared off the main thread, which goes on meanwhile
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
		// The MediaInfo sets a 1000 ms duration and a 100 ms preparation delay, so idling 100 ms
		// completes the prepare and playback must then have started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		// a sticky restart brings no intent
		service.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
		// The null intent must leave the existing player in place.
		assertEquals(player, ReflectionHelpers.getField(service.get(), "mp"));

		// Tapping the reply row, position 2, must start the service again with the same file.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(file, nextAudioStart().getStringExtra("playing"));

		// Switching to drawer item 0 must stop AudioService. The test then destroys the controller
		// itself, after which the player must be in END.
		activity.onNavigationDrawerItemSelected(0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(AudioService.class.getName(), stopped.getComponent().getClassName());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void lineWithoutTheKeywordGetsTheHelpAndAnUnknownNameTheServersError() throws Exception {
		ListView list = openSleep(PictureFragmentTest.openWelfare());
		send(list, "晚安");
		TestApp.waitFor(() -> bubbles(list).size() == 3);
		// A line without the keyword must get a help reply from 扑家 as the third bubble.
		assertTrue(bubbles(list).get(2).startsWith("扑家: 发送内容包含“陪我睡”"));
		send(list, "#无名#陪我睡");
		// An unknown name must show the server's error as a toast and add no reply: only the sent
		// line is added, four bubbles in all, and no audio start is queued.
		TestApp.waitFor(() -> "没有找到无名".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, bubbles(list).size());
		assertNull(nextAudioStart());
	}

	/** Taps the 陪睡 tab of the strip; returns the chat list. */
	private static ListView openSleep(MainActivity activity) {
		// The strip's first child holds one view per tab, and index 1 is 陪睡.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.welfare_pagerSlidingTabStrip)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(R.id.sleep_listView);
	}

	private static void send(ListView list, String line) {
		View root = list.getRootView();
		((TextView) root.findViewById(R.id.sleep_send_text)).setText(line);
		root.findViewById(R.id.sleep_send_button).performClick();
		// Idling adds the user's own bubble; any reply from the server is awaited by the caller.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The bubbles as the list draws them, "who: message". */
	private static List<String> bubbles(ListView list) {
		List<String> bubbles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter, so rows off screen are read too, unlike
			// the laid-out children used for the avatar.
			View row = list.getAdapter().getView(i, null, list);
			bubbles.add(((TextView) row.findViewById(R.id.sleep_item_username)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.sleep_item_text)).getText());
		}
		return bubbles;
	}

	/** The next start of AudioService, or null. */
	private static Intent nextAudioStart() {
		Intent intent;
		do {
			// Drains recorded service starts until one is for AudioService. Starts of other
			// services passed on the way are lost to later calls, and null means none was queued.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(AudioService.class.getName()));
		return intent;
	}
}
