package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.GameViewActivity;
import com.prilanor.pujia.mobel.User;
import com.prilanor.pujia.ui.dialog.UploadDialog;
import com.prilanor.pujia.util.LoginUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class GameCommentViewFragmentTest {

	/** The gallery the pick returns from: a MediaStore-like row whose DATA column names a real image file. */
	public static class Gallery extends ContentProvider {
		static File picked;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked.getPath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Logs in against the server and keeps the user as the login code does after its answer. */
	private static void logIn() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server.url() + "api/token/new.json").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("username=tester&password=secret".getBytes("UTF-8"));
		}
		User.UserRequestData login = new Gson().fromJson(new InputStreamReader(c.getInputStream(), "UTF-8"),
				User.UserRequestData.class);
		LoginUtils.settingUser(login.user, login.token);
	}

	/** The game page of 勇者传说 on its comments tab, once the comments are shown. */
	private static GameViewActivity openComments() throws Exception {
		Intent intent = new Intent(App.getContext(), GameViewActivity.class)
				.putExtra("game_id", 1).putExtra("game_name", "勇者传说").putExtra("game_pack", "com.example.brave");
		final GameViewActivity activity = Robolectric.buildActivity(GameViewActivity.class, intent).setup().get();
		TestApp.waitFor(() -> activity.findViewById(R.id.game_view_viewpager) != null
				&& ((ViewPager) activity.findViewById(R.id.game_view_viewpager)).getAdapter() != null);
		((ViewPager) activity.findViewById(R.id.game_view_viewpager)).setCurrentItem(1);
		final ListView list = (ListView) activity.findViewById(R.id.game_topic_listView);
		TestApp.waitFor(() -> list.getCount() > 2 && list.getChildCount() > 1);
		return activity;
	}

	/** The text of the newest comment, the list's first row. */
	private static String newest(View page) {
		ListView list = (ListView) page.findViewById(R.id.game_topic_listView);
		ViewGroup content = (ViewGroup) list.getChildAt(1).findViewById(R.id.game_topic_item_content);
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	@Test
	public void loggedInUserPostsACommentWithAPickedImage() throws Exception {
		logIn();
		GameViewActivity activity = openComments();
		final View page = activity.getWindow().getDecorView();
		assertFalse(newest(page).isEmpty());
		assertEquals("tester", ((TextView) page.findViewById(R.id.game_topic_item_user_name)).getText().toString());
		final EditText input = (EditText) page.findViewById(R.id.game_send_text);
		String mine = "截图 " + System.nanoTime();
		input.setText(mine);

		page.findViewById(R.id.game_send_image_add).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Gallery.picked = File.createTempFile("pick", ".png");
		Gallery.picked.deleteOnExit();
		try (OutputStream out = new FileOutputStream(Gallery.picked)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://test.gallery/images/1")));
		TestApp.waitFor(() -> input.getText().toString().contains("/static/uploads/"));
		assertTrue(input.getText().toString().startsWith(mine + " /static/uploads/"));
		Dialog upload = ShadowDialog.getLatestDialog();
		assertTrue(upload instanceof UploadDialog);
		assertFalse(upload.isShowing());
		ViewGroup bar = (ViewGroup) upload.findViewById(R.id.upload_sprogressbar);
		assertEquals(1f, bar.getChildAt(0).getAlpha(), 0f); // the picture shows fully at 100 %

		page.findViewById(R.id.game_send_button).performClick();
		TestApp.waitFor(() -> newest(page).equals(mine + " "));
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
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A login the server no longer knows (state 2) logs the user out.
		LoginUtils.settingUser(1, "expired");
		page.findViewById(R.id.game_send_button).performClick();
		TestApp.waitFor(() -> LoginUtils.userId == -1);
		assertEquals("登录验证失败，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE).getInt("userId3", 0));
	}
}
