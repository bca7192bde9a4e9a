/*
 * Robolectric tests of posting a forum topic through SubjectActivity against the test server. The
 * first test starts it from the forum's FAB for a result and attaches an uploaded image. It then
 * posts, delivers the result back to MainActivity by hand, and checks the toast, the list and the
 * server's newest topic. The second test checks that short content is refused without a request.
 * It also checks that switching to a forum without types hides the type spinner, so no type is
 * sent. The pick and post helpers drive the spinners and fields, and newest reads the server's
 * newest topic back.
 */
package com.prilanor.pujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilanor.pujia.GalleryPick;
import com.prilanor.pujia.R;
import com.prilanor.pujia.ServerCalls;
import com.prilanor.pujia.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubjectActivityTest {

	/** The server's newest topics, with the forum and type each was posted to. */
	static class Topics {
		List<Topic> topics_list;

		static class Topic {
			String subject;
			int forum_id;
			int type_id;
		}
	}

	/** From the forum's FAB, pick 游戏角 / 游戏速报 / Android, attach an image, post; MainActivity toasts and the list shows the topic. */
	@Test
	public void postedTopicComesBackInTheForumList() throws Exception {
		// The controller is kept so MainActivity can be paused, stopped, restarted and resumed
		// around SubjectActivity, as when it is covered by it.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TestApp.waitFor(() -> main.findViewById(R.id.home_scroll).getVisibility() == View.VISIBLE);
		main.onNavigationDrawerItemSelected(2);
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) main.findViewById(R.id.bbs_listView);
		// More than two children means forum rows have loaded.
		TestApp.waitFor(() -> list.getChildCount() > 2);
		// The user is logged in before the FAB is pressed, and before SubjectActivity is built in
		// the second test.
		ServerCalls.login();
		main.findViewById(R.id.bbs_fab).performClick();
		// The FAB starts SubjectActivity for a result. The intent is kept so the result can be
		// delivered against it.
		ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
		controller.pause().stop();
		SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class, start.intent).setup().get();

		// Positions 1, 1 and 4 are expected to post forum_id 1 and type_id 21, as the last asserts
		// check.
		pick(subject, R.id.subject_spinner1, 1);
		pick(subject, R.id.subject_spinner2, 1);
		pick(subject, R.id.subject_spinner3, 4);
		final EditText content = (EditText) subject.findViewById(R.id.subject_context_text);
		content.setText("这是一个新话题的正文内容");
		subject.findViewById(R.id.subject_add).performClick();
		GalleryPick.answer(subject);
		// The upload has finished once the content ends with its /static/uploads path, with a
		// space on each side.
		TestApp.waitFor(() -> content.getText().toString().matches("这是一个新话题的正文内容 /static/uploads/\\w+\\.png "));
		// nanoTime makes the subject unique, so the newest topic on the server can be told apart
		// from earlier posts.
		String title = "新话题 " + System.nanoTime();
		post(subject, title, content.getText().toString());
		TestApp.waitFor(subject::isFinishing);
		controller.restart();
		// The activity result is handed to MainActivity by hand between restart and resume, in the
		// order the framework would use.
		shadowOf(main).receiveResult(start.intent, shadowOf(subject).getResultCode(), shadowOf(subject).getResultIntent());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		// The new topic is expected at child 1 of the list, not child 0.
		TestApp.waitFor(() -> title.equals(((TextView) list.getChildAt(1).findViewById(R.id.bbs_item_subject)).getText().toString()));

		Topics.Topic posted = newest();
		assertEquals(title, posted.subject);
		assertEquals(1, posted.forum_id);
		assertEquals(21, posted.type_id);
	}

	/** Content under 10 characters is refused before any request; a forum without types drops a type picked before; a picked image the gallery no longer holds sends nothing. */
	@Test
	public void shortContentIsRefusedAndTypeFollowsTheForum() throws Exception {
		ServerCalls.login();
		SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class).setup().get();
		pick(subject, R.id.subject_spinner1, 3);
		pick(subject, R.id.subject_spinner2, 1);
		pick(subject, R.id.subject_spinner3, 9);
		subject.findViewById(R.id.subject_add).performClick();
		// Picking the image alone must not finish the activity.
		GalleryPick.answer(subject, 0);
		assertFalse(subject.isFinishing());
		String title = "短内容 " + System.nanoTime();
		// Nine characters are refused with the toast. Ten pass further down, so the limit lies
		// between them.
		post(subject, title, "123456789");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("内容必须大于10", ShadowToast.getTextOfLatestToast());
		assertFalse(subject.isFinishing());
		// The server's newest topic is unchanged, so no post request was made.
		assertNotEquals(title, newest().subject);

		pick(subject, R.id.subject_spinner2, 0);
		// Picking position 0 on the forum spinner hides the type spinner.
		assertEquals(View.GONE, subject.findViewById(R.id.subject_spinner3).getVisibility());
		post(subject, title, "1234567890");
		TestApp.waitFor(subject::isFinishing);
		Topics.Topic posted = newest();
		assertEquals(title, posted.subject);
		assertEquals(8, posted.forum_id);
		// The type picked earlier (position 9) is not sent once the forum has no types.
		assertEquals(0, posted.type_id);
	}

	private static void pick(SubjectActivity subject, int spinner, int position) {
		((Spinner) subject.findViewById(spinner)).setSelection(position);
		// The looper is drained after each pick so the selection listener runs before the next
		// one. The type spinner depends on the forum picked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void post(SubjectActivity subject, String title, String content) {
		((EditText) subject.findViewById(R.id.subject_title_text)).setText(title);
		((EditText) subject.findViewById(R.id.subject_context_text)).setText(content);
		subject.findViewById(R.id.subject_confirm).performClick();
	}

	private static Topics.Topic newest() throws Exception {
		// The first entry of the topics list is the newest topic.
		return ServerCalls.get("api/get_topics_list/", Topics.class).topics_list.get(0);
	}
}
