package com.prilanor.pujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.data.GameDetailDataHelper;
import com.prilanor.pujia.ui.dialog.PhotoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameViewActivityTest {

	/** Opens the page as the game lists do and waits until the header is shown. */
	private static GameViewActivity open(int id, String name, String pack) throws Exception {
		Intent intent = new Intent(App.getContext(), GameViewActivity.class)
				.putExtra("game_id", id).putExtra("game_name", name).putExtra("game_pack", pack);
		final GameViewActivity activity = Robolectric.buildActivity(GameViewActivity.class, intent).setup().get();
		TestApp.waitFor(() -> activity.findViewById(R.id.gameview_all_line).getVisibility() == View.VISIBLE);
		return activity;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the given tab and returns its page, once the pager shows it. */
	private static View showTab(GameViewActivity activity, int index) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.game_view_viewpager);
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.game_view_pagerSlidingTabStrip)).getChildAt(0)).getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
	}

	/** The titles on the tab strip. */
	private static String tabs(GameViewActivity activity) {
		ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.game_view_pagerSlidingTabStrip)).getChildAt(0);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < strip.getChildCount(); i++) {
			titles.append(i == 0 ? "" : " ").append(((TextView) strip.getChildAt(i)).getText());
		}
		return titles.toString();
	}

	private static int heart(GameViewActivity activity) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ActionMenuItemView like = (ActionMenuItemView) activity.findViewById(R.id.action_like);
		return shadowOf(like.getItemData().getIcon()).getCreatedFromResId();
	}

	@Test
	public void gamePageShowsHeaderTabsAndScreenshots() throws Exception {
		GameViewActivity activity = open(1, "勇者传说", "com.example.brave");
		View page = activity.getWindow().getDecorView();
		assertEquals("勇者传说", text(page, R.id.game_view_item_name));
		assertEquals("35.2M", text(page, R.id.game_view_item_size));
		assertEquals("中文", text(page, R.id.game_view_item_type1));
		assertEquals("RPG", text(page, R.id.game_view_item_type2));
		assertEquals("冒险", text(page, R.id.game_view_item_type3));
		assertEquals(View.GONE, page.findViewById(R.id.game_view_item_type4).getVisibility());
		assertEquals("详情 言弹 评测 攻略", tabs(activity));

		View detail = showTab(activity, 0);
		assertTrue(text(detail, R.id.game_view_content).startsWith("《勇者传说》"));
		// 言弹 once its comments are in, 评测, 攻略, then 言弹 again: its new list lays out
		// with the rows already loaded, and its loading footer below them
		ListView comments = (ListView) showTab(activity, 1).findViewById(R.id.game_topic_listView);
		TestApp.waitFor(() -> comments.getCount() > 2);
		ViewGroup review = (ViewGroup) showTab(activity, 2).findViewById(R.id.blank_content);
		assertTrue(((TextView) review.getChildAt(0)).getText().toString().startsWith("评测"));
		ViewGroup guide = (ViewGroup) showTab(activity, 3).findViewById(R.id.blank_content);
		assertTrue(((TextView) guide.getChildAt(0)).getText().toString().startsWith("攻略"));
		ListView again = (ListView) showTab(activity, 1).findViewById(R.id.game_topic_listView);
		assertTrue(again != comments && again.getChildCount() > 1);

		ViewGroup strip = (ViewGroup) showTab(activity, 0).findViewById(R.id.game_view_h_page);
		assertEquals(2, strip.getChildCount());
		strip.getChildAt(1).findViewById(R.id.photoView).performClick();
		Dialog photos = ShadowDialog.getLatestDialog();
		assertTrue(photos instanceof PhotoDialog && photos.isShowing());
		assertEquals("1/2", text(photos.getWindow().getDecorView(), R.id.dialog_textView));
		photos.dismiss();

		// A type chip opens that tag's list in place of this page.
		page.findViewById(R.id.game_view_item_type3).performClick();
		Intent tag = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameTagActivity.class.getName(), tag.getComponent().getClassName());
		assertEquals("冒险", tag.getStringExtra("game_tag"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void likedGameIsStoredAndReopensFromTheStore() throws Exception {
		GameViewActivity activity = open(2, "星际射手", "com.example.starshooter");
		assertEquals("详情 言弹", tabs(activity)); // no review, no guide
		assertEquals(R.drawable.ic_favorite_outline, heart(activity));
		String views = text(activity.getWindow().getDecorView(), R.id.game_view_item_num_views);

		shadowOf(activity).clickMenuItem(R.id.action_like);
		assertEquals("收藏成功~~~~", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_favorite_white, heart(activity));
		assertNotNull(new GameDetailDataHelper(App.getContext()).haveAndGet(2));

		// Opened again it comes from the store: the same view count (the server counts each fetch), a full heart.
		GameViewActivity again = open(2, "星际射手", "com.example.starshooter");
		assertEquals(views, text(again.getWindow().getDecorView(), R.id.game_view_item_num_views));
		assertEquals(R.drawable.ic_favorite_white, heart(again));
		shadowOf(again).clickMenuItem(R.id.action_like);
		assertEquals("取消成功~~~~", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_favorite_outline, heart(again));
		assertNull(new GameDetailDataHelper(App.getContext()).haveAndGet(2));
	}
}
