/*
 * Tests the tag screen, which lists the games for a tag, optionally in one language. The first
 * test checks the title, the three games tagged 冒险 in cn, and the like action. The like action
 * stores the tag in TagDataHelper, swaps the heart icon, and removes the tag on a second click.
 * The second test pages through the 所有 tag and checks the counts, the oldest game's row, the
 * footer's end text and each row's view count. row scrolls a position into view and reads its
 * name, and heart reads the like icon's resource id. Both helpers advance the looper first.
 */
package com.prilanor.pujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.ServerCalls;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.data.TagDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameTagActivityTest {

	/**
	 * game_lan is added only when given, so a null lan opens the tag with no language.
	 */
	private static GameTagActivity open(String tag, String lan) {
		Intent intent = new Intent(App.getContext(), GameTagActivity.class).putExtra("game_tag", tag);
		if (lan != null) {
			intent.putExtra("game_lan", lan);
		}
		return Robolectric.buildActivity(GameTagActivity.class, intent).setup().get();
	}

	/** The name on the list row at the given position, scrolled into view. */
	private static String row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child views cover only the visible rows, so the position is offset by the first visible
		// one.
		TextView name = (TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.game_item_name);
		return name.getText().toString();
	}

	private static int heart(GameTagActivity activity) {
		// Gives the menu time to be rebuilt after a click before its icon is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ActionMenuItemView like = (ActionMenuItemView) activity.findViewById(R.id.action_like);
		return shadowOf(like.getItemData().getIcon()).getCreatedFromResId();
	}

	@Test
	public void tagInALanguageListsItsGamesAndCanBeLiked() throws Exception {
		GameTagActivity activity = open("冒险", "cn");
		// The title puts the language's name before the tag.
		assertEquals("中文 冒险", activity.getTitle().toString());
		final ListView list = (ListView) activity.findViewById(R.id.game_listView);
		TestApp.waitFor(() -> list.getCount() == 1 + 3 + 1);
		assertEquals("海盗王国", row(list, 1));
		assertEquals("迷宫探险", row(list, 2));
		assertEquals("勇者传说", row(list, 3));

		TagDataHelper tags = new TagDataHelper(App.getContext());
		// The outline heart means not yet liked; the white heart means liked.
		assertEquals(R.drawable.ic_favorite_outline, heart(activity));
		shadowOf(activity).clickMenuItem(R.id.action_like);
		assertEquals("收藏成功~~~~", ShadowToast.getTextOfLatestToast());
		assertEquals("冒险", tags.query("冒险"));
		assertEquals(R.drawable.ic_favorite_white, heart(activity));
		shadowOf(activity).clickMenuItem(R.id.action_like);
		// A second click removes the stored tag, so query finds nothing.
		assertNull(tags.query("冒险"));
		assertEquals(R.drawable.ic_favorite_outline, heart(activity));
	}

	@Test
	public void pagesGoBackByPublishTimeUntilTheEnd() throws Exception {
		GameTagActivity activity = open("所有", null);
		assertEquals("所有", activity.getTitle().toString());
		final ListView list = (ListView) activity.findViewById(R.id.game_listView);
		TestApp.waitFor(() -> list.getCount() == 1 + 10 + 1);
		// After the header and footer, pages add 10 and then 5 games, so 12 becomes 22 and then
		// 27, 25 games in all.
		int[] counts = { 22, 27 };
		for (int count : counts) {
			final int expected = count;
			// Three seconds lets the footer's delayed state change run, so the next scroll can
			// load a page.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the footer is idle again
			// The last game row sits just above the footer; showing it asks for the next page.
			row(list, list.getCount() - 2);
			TestApp.waitFor(() -> list.getCount() == expected);
		}
		// Position 25 is the last game row, because the header is position 0.
		assertEquals("勇者传说", row(list, 25)); // the oldest game, no gap and no repeat
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		row(list, list.getCount() - 2);
		final TextView footer = (TextView) activity.findViewById(R.id.loading_footer_text);
		TestApp.waitFor(() -> "已经到底了".equals(footer.getText().toString()) && footer.isShown());
		// Reaching the end adds no rows.
		assertEquals(27, list.getCount());
		// past the first rows' counts, each row still gets its own game's
		TestApp.waitFor(() -> ServerCalls.rowsShowTheirViewCounts(list));
	}
}
