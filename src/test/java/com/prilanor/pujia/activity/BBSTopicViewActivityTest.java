/*
 * Tests the forum topic screen against the replacement server. The expected values come straight
 * from the server through ServerCalls, and the list's rows and loading footer are then compared
 * with them. The first test checks the first post and the first page of replies, pages down to the
 * footer's end text and sends a reply. The second test picks an image through GalleryPick and
 * checks that the uploaded path is added to the text. open keeps the activity's controller, and
 * close tears it down after each test.
 */
package com.prilanor.pujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prilanor.pujia.GalleryPick;
import com.prilanor.pujia.R;
import com.prilanor.pujia.ServerCalls;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.mobel.BBSLord;
import com.prilanor.pujia.mobel.BBSTopic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBSTopicViewActivityTest {

	/** Topic 1 shows its first post and the oldest replies, pages to the end, and a reply comes back as the last row. */
	@Test
	public void topicShowsFirstPostPagesRepliesAndTakesAReply() throws Exception {
		ServerCalls.login();
		BBSTopicViewActivity activity = open(1);
		final ListView list = (ListView) activity.findViewById(R.id.bbs_topic_listView);
		// The topic's first post as the server holds it, for comparing with what the screen shows.
		BBSLord lord = ServerCalls.get("api/topicinfo/1", BBSLord.BBSLordRequestData.class).topic;
		// Waits both for the first post's layout and for at least one reply row, because these may
		// arrive at different times.
		TestApp.waitFor(() -> activity.findViewById(R.id.bbs_lord_layout).getVisibility() == View.VISIBLE
				&& !shownReplies(list).isEmpty());
		assertEquals(lord.getUser_name(), ((TextView) activity.findViewById(R.id.bbs_lord_item_user_name)).getText().toString());
		// Image markup is stripped from the server's text, because the screen's text views do not
		// show it.
		assertEquals(lord.getContent().replaceAll(DataConest.IMAGEPATTERN, ""),
				texts((ViewGroup) activity.findViewById(R.id.bbs_lord_item_content)));
		List<BBSTopic> first = ServerCalls.get("api/topiccomments/1", BBSTopic.BBSTopicRequestData.class).posts_list;
		List<String> shown = shownReplies(list);
		// The visible rows must be the first replies of page one, in the server's order.
		assertEquals(contents(first).subList(0, shown.size()), shown);

		scrollToEnd(list);
		// The second page is the one after the last comment id of the first page.
		List<BBSTopic> next = ServerCalls.get("api/topiccomments/1?max_id=" + first.get(first.size() - 1).getComment_id(),
				BBSTopic.BBSTopicRequestData.class).posts_list;
		// The adapter holds both pages' replies plus three other rows.
		TestApp.waitFor(() -> list.getAdapter().getCount() == first.size() + next.size() + 3);
		// Each check moves the looper on by a second, so the footer's delayed state change can run
		// until it stops showing "加载中…".
		TestApp.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return !"加载中…".equals(footerText(list));
		});
		// Scrolling down again asks for another page; with none left, the footer turns to the end
		// text.
		scrollToEnd(list);
		TestApp.waitFor(() -> "已经到底了".equals(footerText(list)));
		scrollToEnd(list);
		shown = shownReplies(list);
		List<String> nextContents = contents(next);
		// At the bottom, the visible rows are the last replies of the second page.
		assertEquals(nextContents.subList(nextContents.size() - shown.size(), nextContents.size()), shown);

		// nanoTime makes the reply unique, so the last-row check cannot match an earlier run's
		// reply.
		String reply = "回复 " + System.nanoTime();
		EditText text = (EditText) activity.findViewById(R.id.bbs_send_text);
		text.setText(reply);
		activity.findViewById(R.id.bbs_send_button).performClick();
		// Sending is done once the adapter has one more row than before.
		TestApp.waitFor(() -> list.getAdapter().getCount() == first.size() + next.size() + 4);
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", text.getText().toString());
		scrollToEnd(list);
		shown = shownReplies(list);
		assertEquals(reply, shown.get(shown.size() - 1));
	}

	/** The image button picks an image, uploads it and appends the uploaded url to the reply text. */
	@Test
	public void imageButtonUploadsThePickedImageAndAppendsItsUrl() throws Exception {
		ServerCalls.login();
		BBSTopicViewActivity activity = open(2);
		final EditText text = (EditText) activity.findViewById(R.id.bbs_send_text);
		text.setText("看图");
		activity.findViewById(R.id.bbs_send_image_add).performClick();
		GalleryPick.answer(activity);
		TestApp.waitFor(() -> !"看图".equals(text.getText().toString()));
		// Expected: the typed text, a space, an uploads path made of word characters ending in
		// .png, and a trailing space.
		assertTrue(text.getText().toString(), text.getText().toString().matches("看图 /static/uploads/\\w+\\.png "));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
	}

	private ActivityController<BBSTopicViewActivity> controller;

	private BBSTopicViewActivity open(int topic) {
		// Touch mode makes the list behave as one scrolled by a finger.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a phone's windows, scrolled by a finger
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBSTopicViewActivity.class)
				.putExtra("bbs_id", topic).putExtra("bbs_name", "topic " + topic);
		controller = Robolectric.buildActivity(BBSTopicViewActivity.class, intent).setup();
		return controller.get();
	}

	/** Leaves the screen, so no load of it is still running when the next test starts. */
	@After
	public void close() {
		// pause, stop and destroy run in lifecycle order.
		controller.pause().stop().destroy();
	}

	/** Once the list is laid out, scrolls as a finger does, until the loading footer is on screen. */
	private static void scrollToEnd(ListView list) throws Exception {
		// Before layout the list can report no scroll room. After that, each step scrolls half a
		// screen until the list cannot move further down.
		TestApp.waitFor(() -> !list.isLayoutRequested());
		while (list.canScrollList(1)) {
			list.scrollListBy(list.getHeight() / 2);
		}
	}

	/** What the loading footer shows: "" when idle. */
	private static String footerText(ListView list) {
		// The footer is the adapter's last position; its view is read without it having to be on
		// screen.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// LoadingFooter hides its content outside Loading and TheEnd, which reads here as "".
		return footer.findViewById(R.id.loading_footer_content).getVisibility() != View.VISIBLE ? ""
				: ((TextView) footer.findViewById(R.id.loading_footer_text)).getText().toString();
	}

	private static List<String> contents(List<BBSTopic> replies) {
		List<String> out = new ArrayList<String>();
		for (BBSTopic r : replies) {
			out.add(r.getContent());
		}
		return out;
	}

	/** The contents of the reply rows the list shows now. */
	private static List<String> shownReplies(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only reply rows have this content view, so the first post's row and the footer are
			// skipped.
			View content = list.getChildAt(i).findViewById(R.id.bbs_topic_item_content);
			if (content != null) {
				out.add(texts((ViewGroup) content));
			}
		}
		return out;
	}

	/**
	 * Joins the text of direct TextView children without separators; other child views add
	 * nothing.
	 */
	private static String texts(ViewGroup group) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) {
				out.append(((TextView) group.getChildAt(i)).getText());
			}
		}
		return out.toString();
	}
}
