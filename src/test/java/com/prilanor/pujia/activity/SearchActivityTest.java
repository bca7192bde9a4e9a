/*
 * Robolectric test of search. Text typed in the main menu's search dialog is trimmed and passed to
 * SearchActivity as search_name. The first query must list three games in a fixed order. The
 * second reuses the intent with a query that matches all 25 games. It then steps through the rows
 * to check that each shows its own view count.
 */
package com.prilanor.pujia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.ServerCalls;
import com.prilanor.pujia.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Test
	public void searchDialogOpensTheServersResults() throws Exception {
		MainActivity main = TestApp.startMain();
		shadowOf(main).clickMenuItem(R.id.action_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.search_edittext)).setText(" 射击 ");
		// The padded " 射击 " is sent without its spaces, as the next assert requires.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("射击", intent.getStringExtra("search_name"));

		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		assertEquals("搜索结果", activity.getTitle().toString());
		final ListView list = (ListView) activity.findViewById(R.id.search_listView);
		// Results arrive asynchronously. The list must be visible and hold exactly three rows
		// before they are read.
		TestApp.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
		// The hits must appear in this exact order.
		String[] hits = { "机甲风暴", "钢铁之翼", "星际射手" };
		for (int i = 0; i < hits.length; i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.game_item_name);
			assertEquals(hits[i], name.getText().toString());
		}

		// all 25 games: scrolled through, each row shows its own game's count, the last ones too
		intent.putExtra("search_name", "com.example");
		// Same intent, new extra: a second activity is built for the broader query.
		SearchActivity all = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		final ListView rows = (ListView) all.findViewById(R.id.search_listView);
		TestApp.waitFor(() -> rows.getCount() >= 25);
		// Positions 0, 4, …, 24 are selected in turn, so the last row, 24, is also scrolled to.
		for (int position = 0; position < 25; position += 4) {
			rows.setSelection(position);
			// Lets 100 ms of main-looper time pass so the list lays out the rows around the new
			// selection before they are checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			TestApp.waitFor(() -> ServerCalls.rowsShowTheirViewCounts(rows));
		}
	}
}
