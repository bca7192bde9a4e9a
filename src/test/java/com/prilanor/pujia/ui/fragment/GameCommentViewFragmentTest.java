/*
 * Opens the game page of 勇者传说 on its comments tab and drives the comment form against the server.
 * A logged-in user sees the comments with avatars, and a recycled row must not keep an earlier
 * avatar. The user picks a gallery image, which the upload dialog turns into a /static/uploads/
 * path in the text, and posts a comment that becomes the newest row. Without a login the form
 * refuses with a hint and a toast, and a login the server rejects is cleared from memory and from
 * the SETTING_INFOS preferences.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.GalleryPick;
import com.prilanor.pujia.ServerCalls;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.ui.dialog.UploadDialog;
import com.prilanor.pujia.util.LoginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class GameCommentViewFragmentTest {

	/** The game page of 勇者传说 on its comments tab, once the comments are shown. */
	private static GameViewActivity openComments() throws Exception {
		Intent intent = new Intent(App.getContext(), GameViewActivity.class)
				.putExtra("game_id", 1).putExtra("game_name", "勇者传说").putExtra("game_pack", "com.example.brave");
		final GameViewActivity activity = Robolectric.buildActivity(GameViewActivity.class, intent).setup().get();
		// The pager and its adapter come up after setup, and setting page 1 any earlier would have
		// no page to switch to.
		TestApp.waitFor(() -> activity.findViewById(R.id.game_view_viewpager) != null
				&& ((ViewPager) activity.findViewById(R.id.game_view_viewpager)).getAdapter() != null);
		((ViewPager) activity.findViewById(R.id.game_view_viewpager)).setCurrentItem(1);
		final ListView list = (ListView) activity.findViewById(R.id.game_topic_listView);
		// Waits until the list has more than two items and more than one child view, so child 1,
		// the newest comment row used by newest, exists.
		TestApp.waitFor(() -> list.getCount() > 2 && list.getChildCount() > 1);
		return activity;
	}

	/** The text of the newest comment, the list's first row. */
	private static String newest(View page) {
		ListView list = (ListView) page.findViewById(R.id.game_topic_listView);
		ViewGroup content = (ViewGroup) list.getChildAt(1).findViewById(R.id.game_topic_item_content);
		// The text of a comment is the first child of its content group; other children of the
		// group are not read here.
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	/** The avatar the row shows, or null for the default image. */
	private static RoundedBitmapDrawable avatar(ListView list, int child) {
		Drawable image = ((ImageView) list.getChildAt(child).findViewById(R.id.game_topic_item_image)).getDrawable();
		// A loaded avatar is set as a RoundedBitmapDrawable, and anything else is treated as the
		// default image.
		return image instanceof RoundedBitmapDrawable ? (RoundedBitmapDrawable) image : null;
	}

	private static int avatarsShown(ListView list) {
		int shown = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows without an avatar view count as zero, as do rows still showing the default
			// image.
			shown += list.getChildAt(i).findViewById(R.id.game_topic_item_image) != null && avatar(list, i) != null ? 1 : 0;
		}
		return shown;
	}

	@Test
	public void loggedInUserPostsACommentWithAPickedImage() throws Exception {
		// The login is set before the page opens so the form starts in its logged-in state.
		ServerCalls.login();
		GameViewActivity activity = openComments();
		final View page = activity.getWindow().getDecorView();
		assertFalse(newest(page).isEmpty());
		// findViewById returns the first match, which is the user name in the newest row.
		assertEquals("tester", ((TextView) page.findViewById(R.id.game_topic_item_user_name)).getText().toString());
		// scrolled down, guest's comment, which has no avatar, lands in a row that showed tester's: no avatar shows
		ListView list = (ListView) page.findViewById(R.id.game_topic_listView);
		// All children but one must show a loaded avatar before scrolling, so the guest check
		// below tests recycling and not a slow load.
		TestApp.waitFor(() -> avatarsShown(list) == list.getChildCount() - 1);
		while (list.canScrollList(1)) list.scrollListBy(list.getHeight() / 2);
		boolean guestShown = false;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.game_topic_item_user_name);
			if (name != null && name.getText().toString().equals("guest")) {
				assertNull(avatar(list, i));
				guestShown = true;
			}
		}
		assertTrue(guestShown);
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		final EditText input = (EditText) page.findViewById(R.id.game_send_text);
		// nanoTime makes the text unique, so the newest-row check cannot match a comment left by
		// an earlier run.
		String mine = "截图 " + System.nanoTime();
		input.setText(mine);

		page.findViewById(R.id.game_send_image_add).performClick();
		// GalleryPick answers the picker activity that the image button started, handing the
		// chosen picture back to the page.
		GalleryPick.answer(activity);
		TestApp.waitFor(() -> input.getText().toString().contains("/static/uploads/"));
		// The uploaded path is appended after the typed text with a single space.
		assertTrue(input.getText().toString().startsWith(mine + " /static/uploads/"));
		Dialog upload = ShadowDialog.getLatestDialog();
		assertTrue(upload instanceof UploadDialog);
		// The upload dialog is dismissed once the path is in the text, and its progress bar is
		// left at full.
		assertFalse(upload.isShowing());
		ViewGroup bar = (ViewGroup) upload.findViewById(R.id.upload_sprogressbar);
		assertEquals(1f, bar.getChildAt(0).getAlpha(), 0f); // the picture shows fully at 100 %

		page.findViewById(R.id.game_send_button).performClick();
		// The newest row's first content child holds only the text part, the typed text plus the
		// space before the image path.
		TestApp.waitFor(() -> newest(page).equals(mine + " "));
		// The input is cleared after a successful post.
		assertEquals("", input.getText().toString());
	}

	@Test
	public void postingNeedsAValidLogin() throws Exception {
		GameViewActivity activity = openComments();
		View page = activity.getWindow().getDecorView();
		EditText input = (EditText) page.findViewById(R.id.game_send_text);
		assertEquals("请先登录", input.getHint().toString());
		input.setText("没登录 " + System.nanoTime());
		page.findViewById(R.id.game_send_button).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.game_send_image_add).performClick();
		// Logged out, the image button starts no picker.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A login the server no longer knows (state 2) logs the user out.
		LoginUtils.settingUser(1, "expired");
		page.findViewById(R.id.game_send_button).performClick();
		// The login is rejected by the server asynchronously, so the test waits for userId to
		// become -1.
		TestApp.waitFor(() -> LoginUtils.userId == -1);
		assertEquals("登录验证失败，请重新登录", ShadowToast.getTextOfLatestToast());
		// The stored value must be -1, not the default 0, so the logout is also written to the
		// preferences.
		assertEquals(-1, App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE).getInt("userId3", 0));
	}
}
