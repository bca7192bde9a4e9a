/*
 * Seeds the local stores the way the game page's heart and the tag page's star would, with one
 * liked game through GameDetailDataHelper and one tag through TagDataHelper. It then opens drawer
 * 5 of MainActivity and checks that both lists show the seeded entries, that the title comes from
 * title_nav_6, and that clicking each entry starts GameViewActivity or GameTagActivity with the
 * stored values as extras.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.GameTagActivity;
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.GameDetailDataHelper;
import com.prilanor.pujia.data.TagDataHelper;
import com.prilanor.pujia.mobel.GameDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drawer 5: the liked games and the liked tags, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
public class CollectFragmentTest {

	@Test
	public void listsTheLikedGamesAndTagsAndOpensThem() throws Exception {
		// As the heart on a game page and the star on a tag page store them.
		new GameDetailDataHelper(App.getContext()).insert(new Gson().fromJson("{\"id\":1,\"pack\":\"com.example.brave\","
				+ "\"title_cn\":\"勇者传说\",\"icon\":\"static/icon/1.png\",\"size\":\"35.2M\",\"type\":\"RPG 冒险\"}",
				GameDetail.class));
		// The tag is stored as plain text, and the grid's button shows exactly this text.
		new TagDataHelper(App.getContext()).insert("冒险");
		MainActivity activity = TestApp.startMain();
		// Drawer index 5 is the collect screen, titled by the string title_nav_6, as the assertion
		// below checks.
		activity.onNavigationDrawerItemSelected(5);
		shadowOf(Looper.getMainLooper()).idle();
		ListView games = (ListView) activity.findViewById(R.id.collect_game_listView);
		GridView tags = (GridView) activity.findViewById(R.id.collect_tag_gridView);
		// One stored game gives an adapter count of 2, since the game row sits at child 1 after
		// one other row.
		TestApp.waitFor(() -> games.getAdapter() != null && games.getAdapter().getCount() == 2);
		assertEquals(activity.getString(R.string.title_nav_6), activity.getSupportActionBar().getTitle());

		// populateItems makes the ListView create its child views without a real layout pass, so
		// getChildAt can return the rows.
		shadowOf(games).populateItems();
		assertEquals("勇者传说", ((TextView) games.getChildAt(1).findViewById(R.id.game_item_name)).getText().toString());
		games.performItemClick(games.getChildAt(1), 1, 0);
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameViewActivity.class.getName(), game.getComponent().getClassName());
		// The extras come straight from the stored detail: id 1, the pack name and title_cn.
		assertEquals(1, game.getIntExtra("game_id", -1));
		assertEquals("com.example.brave", game.getStringExtra("game_pack"));
		assertEquals("勇者传说", game.getStringExtra("game_name"));

		shadowOf(tags).populateItems();
		// Each tag is a Button placed directly in the grid, so child 0 is the only stored tag.
		Button tag = (Button) tags.getChildAt(0);
		assertEquals("冒险", tag.getText().toString());
		tag.performClick();
		Intent tagPage = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameTagActivity.class.getName(), tagPage.getComponent().getClassName());
		assertEquals("冒险", tagPage.getStringExtra("game_tag"));
	}
}
