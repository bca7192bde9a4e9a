/*
 * Checks the game list in drawer 1 of MainActivity against the server's newest games. The first
 * page shows one header, 10 games and one footer, with the first game's fields and a view count
 * that arrives later. A refresh with nothing newer keeps 12 items, and scrolling to the last game
 * loads the next page to 22. A row click starts GameViewActivity, and a touch on an entry of the
 * sort popup closes it and starts GameTagActivity with the tag and language as extras.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.GameTagActivity;
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameFragmentTest {

	/** The list row at the given position, scrolled into view. */
	private static View row(ListView list, int position) {
		// The short idle lets the selection lay out; the child index is then the position minus
		// the first visible position, because only on-screen rows have child views.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void gameListPagesRefreshesAndOpensTheLanguageLists() throws Exception {
		MainActivity activity = TestApp.startMain();
		activity.onNavigationDrawerItemSelected(1);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) activity.findViewById(R.id.game_listView);
		TestApp.waitFor(() -> list.getCount() == 1 + 10 + 1 && list.getChildCount() > 1); // header, the newest 10 games, footer
		// the first row below the header, where the adapter writes the view counts as they come
		final View first = list.getChildAt(1);
		assertEquals("数独挑战", text(first, R.id.game_item_name));
		assertEquals("3.2M", text(first, R.id.game_item_size));
		assertEquals("英文", text(first, R.id.game_item_type1));
		assertEquals("益智", text(first, R.id.game_item_type2));
		assertEquals(View.GONE, first.findViewById(R.id.game_item_type3).getVisibility());
		// The view count is filled in after the row is shown, so the test waits for it to become a
		// number.
		TestApp.waitFor(() -> text(first, R.id.game_item_num_views).matches("\\d+")); // the count the server keeps

		// Pull to refresh: nothing is newer, the list stays.
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.game_swipe_container);
		((GameFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
		assertTrue(swipe.isRefreshing());
		TestApp.waitFor(() -> !swipe.isRefreshing());
		// Still 12 items: one header, 10 games and one footer, since the server had nothing newer.
		assertEquals(12, list.getCount());

		// Reaching the end loads the next older page.
		assertEquals("机甲风暴", text(row(list, 10), R.id.game_item_name));
		TestApp.waitFor(() -> list.getCount() == 22);
		// Position 20 is the last game of the second page.
		assertEquals("三国战记", text(row(list, 20), R.id.game_item_name));

		// A row opens the game page.
		assertEquals("数独挑战", text(row(list, 1), R.id.game_item_name));
		// row() has scrolled position 1 into view, so its child index is found the same way.
		list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, 0);
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameViewActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("com.example.sudoku", game.getStringExtra("game_pack"));
		assertEquals(25, game.getIntExtra("game_id", 0));

		// The sort action shows a popup window, which the shadow application records as the latest
		// popup.
		shadowOf(activity).clickMenuItem(R.id.action_sort);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN on this entry is enough for the popup to close and start the tag
		// screen with tag 所有 and language jp.
		popup.getContentView().findViewById(R.id.popview_3)
				.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertFalse(popup.isShowing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameTagActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("所有", started.getStringExtra("game_tag"));
		assertEquals("jp", started.getStringExtra("game_lan"));
	}
}
