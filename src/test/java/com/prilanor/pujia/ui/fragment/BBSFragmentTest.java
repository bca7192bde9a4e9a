/*
 * Walks the forum drawer of MainActivity against the server's topic API. The rows shown are
 * compared with the same pages fetched directly through ServerCalls, first the newest page and
 * then the page after the last topic id, once a finger-like scroll reaches the footer. Clicking a
 * row must start the topic screen with the topic's id and subject. The FAB must refuse with a
 * toast until ServerCalls.login has run, and then start SubjectActivity for a result.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prilanor.pujia.R;
import com.prilanor.pujia.ServerCalls;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.BBSTopicViewActivity;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.activity.SubjectActivity;
import com.prilanor.pujia.mobel.BBS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBSFragmentTest {

	/** Drawer 2 shows the server's newest topics, scrolling to the end adds the next page below the first, a row opens its topic, the FAB opens SubjectActivity once logged in. */
	@Test
	public void forumListPagesOpensTopicsAndNewTopicScreen() throws Exception {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a phone's windows, scrolled by a finger
		MainActivity activity = TestApp.startMain();
		// Drawer index 2 is the forum list, whose fragment fills R.id.bbs_listView.
		activity.onNavigationDrawerItemSelected(2);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) activity.findViewById(R.id.bbs_listView);
		TestApp.waitFor(() -> !shownSubjects(list).isEmpty());
		List<BBS> first = ServerCalls.get("api/get_topics_list/", BBS.BBSRequestData.class).topics_list;
		List<String> shown = shownSubjects(list);
		// Only the rows that have child views can be compared, so the fetched subjects are cut to
		// as many as are on screen.
		assertEquals(subjects(first).subList(0, shown.size()), shown);

		scrollToEnd(list);
		// Two pages of equal size plus two non-topic items; with 10 topics a page the adapter must
		// reach 22.
		TestApp.waitFor(() -> list.getAdapter().getCount() == 2 * first.size() + 2);
		// The second page is asked for with since_id set to the id of the last topic of the first
		// page, which is the same request the list's paging should make.
		List<BBS> next = ServerCalls.get("api/get_topics_list/?since_id=" + first.get(first.size() - 1).getTopic_id(),
				BBS.BBSRequestData.class).topics_list;
		// Position 0 and the first page take positions 0 to first.size(), so first.size() + 1 is
		// the first topic of the second page; with 10 topics that is position 11.
		list.setSelection(first.size() + 1);
		shadowOf(Looper.getMainLooper()).idle();
		shown = shownSubjects(list);
		assertEquals(subjects(next).subList(0, shown.size()), shown);

		ShadowActivity shadow = shadowOf(activity);
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// After scrolling back to the top, child 1 and position 1 are the newest topic, the first
		// entry of the first page.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent topic = shadow.getNextStartedActivity();
		assertEquals(BBSTopicViewActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(first.get(0).getTopic_id(), topic.getIntExtra("bbs_id", -1));
		assertEquals(first.get(0).getSubject(), topic.getStringExtra("bbs_name"));

		activity.findViewById(R.id.bbs_fab).performClick();
		// Without a login the FAB shows this toast and starts nothing.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivity());
		ServerCalls.login();
		activity.findViewById(R.id.bbs_fab).performClick();
		ShadowActivity.IntentForResult subject = shadow.getNextStartedActivityForResult();
		assertEquals(SubjectActivity.class.getName(), subject.intent.getComponent().getClassName());
		// SubjectActivity is started for a result with request code 5556.
		assertEquals(5556, subject.requestCode);
	}

	/** Once the list is laid out, scrolls as a finger does, until the loading footer is on screen. */
	private static void scrollToEnd(ListView list) throws Exception {
		// Until the layout pass has run, canScrollList reports on stale heights, so the loop could
		// end before the footer comes into view.
		TestApp.waitFor(() -> !list.isLayoutRequested());
		while (list.canScrollList(1)) {
			// Scrolling by half the height at a time passes through every row, so the list sees
			// its end reached the way a drag would make it.
			list.scrollListBy(list.getHeight() / 2);
		}
	}

	private static List<String> subjects(List<BBS> topics) {
		List<String> out = new ArrayList<String>();
		for (BBS t : topics) {
			out.add(t.getSubject());
		}
		return out;
	}

	/** The subjects of the topic rows the list shows now. */
	private static List<String> shownSubjects(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView subject = (TextView) list.getChildAt(i).findViewById(R.id.bbs_item_subject);
			// Rows without a subject view, such as the non-topic rows, are skipped.
			if (subject != null) {
				out.add(subject.getText().toString());
			}
		}
		return out;
	}
}
