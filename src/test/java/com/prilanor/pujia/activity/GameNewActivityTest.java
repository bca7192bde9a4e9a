/*
 * Tests the home page's "more" button for hot games. The intent the home page starts is used to
 * build GameNewActivity, and the test checks its title and the first three game names. It then
 * jumps to the last row and waits until every visible game row shows the view count the server
 * holds for that game.
 */
package com.prilanor.pujia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.ServerCalls;
import com.prilanor.pujia.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class GameNewActivityTest {

	@Test
	public void homeMoreOpensTheHotGames() throws Exception {
		MainActivity home = TestApp.startMain();
		home.findViewById(R.id.hot_more).performClick();
		// The intent the click started, used below to build the activity under test.
		Intent intent = shadowOf(home).getNextStartedActivity();

		GameNewActivity activity = Robolectric.buildActivity(GameNewActivity.class, intent).setup().get();
		assertEquals("热门游戏", activity.getTitle().toString());
		final ListView list = (ListView) activity.findViewById(R.id.game_listView);
		// The list's count includes the header and the loading footer, so 10 games give 12.
		TestApp.waitFor(() -> list.getCount() == 1 + 10 + 1); // header, the 10 hot games, footer
		String[] hot = { "跑酷英雄", "海盗王国", "格斗之王" };
		for (int i = 0; i < hot.length; i++) {
			// With the list at its top, child 0 is the header, so the games start at child 1.
			TextView name = (TextView) list.getChildAt(1 + i).findViewById(R.id.game_item_name);
			assertEquals(hot[i], name.getText().toString());
		}

		// Scrolled to the end, every row, recycled ones and the top one too, shows its own game's count.
		list.setSelection(10);
		// Polled, because each row's count comes from a separate call to the server.
		TestApp.waitFor(() -> ServerCalls.rowsShowTheirViewCounts(list));
	}
}
