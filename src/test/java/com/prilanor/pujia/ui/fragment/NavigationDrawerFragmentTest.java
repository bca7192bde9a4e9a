/*
 * Drives the drawer header of MainActivity under Robolectric by clicking its buttons and reading
 * back Robolectric's latest dialog, latest toast and recorded activity starts. The expected end
 * state is then checked on the static fields of LoginUtils and on the header's views. Results that
 * arrive off the main thread are given to TestApp.waitFor as conditions. A successful login
 * finishes the activity and starts a new MainActivity, which loggedIn builds from the recorded
 * intent so later steps act on the live one. The check-in tests first create an account by posting
 * straight to DataConest.URLREGISTER through freshUser, so no check-in exists for it yet.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.ui.dialog.SignedDialog;
import com.prilanor.pujia.ui.dialog.UploadDialog;
import com.prilanor.pujia.util.LoginUtils;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The drawer header's account jobs: login, register with an avatar, daily check-in. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

	@Test
	public void loginStoresTheUserAndTheHeaderShowsIt() throws Exception {
		// After login, the header hides the login button and shows the check-in button, the name
		// and the points. The expected avatar URL is HOST joined with the account's relative path;
		// for the account tester that is static/avatars/tester.png.
		MainActivity activity = loggedIn("tester", "secret");
		assertTrue(LoginUtils.userId > 0);
		assertFalse(LoginUtils.token.isEmpty());
		assertEquals(DataConest.HOST + "static/avatars/tester.png", LoginUtils.image);
		assertEquals("tester", text(activity, R.id.nav_header_name));
		// The test only checks the start of the text, because the points text continues past the P
		// with the check-in counts, as in 积分 5P\n累计签到 1 天，连续 1 天 in checkInOnceADay.
		assertTrue(text(activity, R.id.nav_header_points).startsWith("积分 " + LoginUtils.pp + "P"));
		assertEquals(View.GONE, activity.findViewById(R.id.nav_header_login).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_header_signed).getVisibility());
		// The header image counts as loaded once its drawable has become a RoundedBitmapDrawable.
		waitForImage((ImageView) activity.findViewById(R.id.nav_header_image));
	}

	@Test
	public void aWrongPasswordShowsTheServersError() throws Exception {
		// A refused login must leave LoginUtils.userId at -1 and the login dialog still showing,
		// and the toast must carry the error text from the answer.
		Dialog login = login(TestApp.startMain(), "tester", "wrong");
		TestApp.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, LoginUtils.userId);
		assertTrue(login.isShowing());
	}

	@Test
	public void registerWithACroppedAvatarThenLogIn() throws Exception {
		MainActivity activity = TestApp.startMain();
		// Tapping the avatar in the register dialog must start an ACTION_PICK. The test writes a
		// real PNG before answering it, so the returned uri points at readable image data.
		Dialog register = open(activity, R.id.nav_header_register);
		ImageView avatar = (ImageView) register.findViewById(R.id.regist_image_view);
		avatar.performClick();
		ShadowActivity shadow = shadowOf(activity);
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = new File(activity.getCacheDir(), "picked.png");
		writePng(picked);
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The pick result must start CropImageActivity. The test writes the cropped image itself
		// at the EXTRA_OUTPUT uri the app chose, then returns that same uri as the crop result.
		Intent crop = shadow.getNextStartedActivity();
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePng(new File(out.getPath()));
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
		waitForImage(avatar);
		// By the time the avatar shows, the UploadDialog must already be dismissed. The uploaded
		// path, relative to the server, is kept as the ImageView's tag, and the final login must
		// return it prefixed with HOST.
		Dialog upload = ShadowDialog.getLatestDialog();
		assertTrue(upload instanceof UploadDialog);
		assertFalse(upload.isShowing());
		String url = (String) avatar.getTag();
		assertTrue(url.startsWith("static/avatars/"));

		// The name is r plus the clock modulo 10^8, e.g. 1700000012345 ms gives r12345. It is
		// never longer than nine characters, so it stays under the ten-character limit, and it
		// changes between runs against the same server.
		String name = "r" + System.currentTimeMillis() % 100000000L;
		fill(register, R.id.username_et, name, R.id.password_et, "pw", R.id.repassword_et, "pw",
				R.id.email_et, name + "@example.com");
		// A success must close the dialog with a 注册成功 toast; the new account then logs in through
		// the header like any other.
		register.findViewById(R.id.user_confirm).performClick();
		TestApp.waitFor(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(register.isShowing());
		loggedIn(name, "pw");
		assertEquals(DataConest.HOST + url, LoginUtils.image);
	}

	@Test
	public void registerRefusesDifferentPasswordsALongNameAndNoAvatar() throws Exception {
		Dialog register = open(TestApp.startMain(), R.id.nav_header_register);
		// fill only overwrites the fields it names, so each later step keeps the earlier values.
		// The steps go: mismatched passwords first, then matching a/a with an eleven-character
		// name, then a ten-character name, which leaves only the missing avatar to refuse.
		fill(register, R.id.username_et, "shortname", R.id.password_et, "a", R.id.repassword_et, "b");
		assertRefused(register, "密码两次输入不一致");
		fill(register, R.id.username_et, "elevenchars", R.id.repassword_et, "a");
		assertRefused(register, "用户名不能大于10");
		fill(register, R.id.username_et, "tenchars10");
		assertRefused(register, "必须得上传头像，亲");
	}

	@Test
	public void checkInOnceADay() throws Exception {
		// Because the account is new, the first check-in must report a streak of 1 and 5 points,
		// and must set pp, signed and csigned in LoginUtils to those values.
		MainActivity activity = loggedIn(freshUser(), "pw");
		Dialog signed = checkIn(activity);
		assertEquals("签到成功，已连续签到1天，获得5P", text(signed, R.id.dialog_signed_text));
		assertEquals(5, LoginUtils.pp);
		assertEquals(1, LoginUtils.signed);
		assertEquals(1, LoginUtils.csigned);
		assertTrue(LoginUtils.haveSigned());
		// The header text is rebuilt from the check-in answer as points, then total days, then
		// streak.
		assertEquals("积分 5P\n累计签到 1 天，连续 1 天", text(activity, R.id.nav_header_points));
		assertEquals("已签到", text(activity, R.id.nav_header_signed));

		// The second tap is refused on the spot, without asking the server.
		activity.findViewById(R.id.nav_header_signed).performClick();
		// The refusal is read with no wait, which is what shows it was decided locally. It must
		// come in a new SignedDialog, not the one from the first check-in.
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again instanceof SignedDialog && again != signed && again.isShowing());
		assertEquals("今天已经签到过了", text(again, R.id.dialog_signed_text));
	}

	@Test
	public void aCheckInTheServerAlreadyHasTodayShowsItsRefusal() throws Exception {
		MainActivity activity = loggedIn(freshUser(), "pw");
		checkIn(activity);
		// As after a reinstall: the server has today's check-in, the phone does not.
		App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE).edit().remove("signInt").commit();
		// With signInt removed from SETTING_INFOS the local check passes, so this tap must reach
		// the server.
		assertFalse(LoginUtils.haveSigned());
		// The server's refusal still comes back as a SignedDialog with its message, and the points
		// stay at the 5 from the first check-in.
		Dialog refused = checkIn(activity);
		assertEquals("今天已经签到过了", text(refused, R.id.dialog_signed_text));
		assertEquals(5, LoginUtils.pp);
	}

	/**
	 * Clicks a header button and returns the latest dialog Robolectric recorded; this relies on
	 * the click showing its dialog before performClick returns.
	 */
	private static Dialog open(MainActivity activity, int button) {
		activity.findViewById(button).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Fills and confirms the login dialog without waiting for the outcome, so each caller waits
	 * for the result it expects.
	 */
	private static Dialog login(MainActivity activity, String user, String password) {
		Dialog login = open(activity, R.id.nav_header_login);
		fill(login, R.id.username_et, user, R.id.password_et, password);
		login.findViewById(R.id.user_confirm).performClick();
		return login;
	}

	/** Logs in through the header's dialog and returns the MainActivity that reflash starts. */
	private static MainActivity loggedIn(String user, String password) throws Exception {
		MainActivity activity = TestApp.startMain();
		login(activity, user, password);
		// reflash runs on the login task's thread: it finishes the activity, then starts the new one
		TestApp.waitFor(() -> activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() != null);
		// By the time the old activity is finishing, LoginUtils.name already holds the user.
		assertEquals(user, LoginUtils.name);
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Robolectric only records a started activity, so the restart intent is replayed into a
		// freshly built MainActivity.
		return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
	}

	/** A new account on the server (it has not checked in yet). */
	private static String freshUser() throws Exception {
		// The name is c plus the nanosecond clock modulo 10^8, which keeps it short and unlikely
		// to repeat between calls. Only the email is URL-encoded, since it is the only value
		// holding a character (@) that needs escaping.
		String name = "c" + System.nanoTime() % 100000000L;
		HttpURLConnection c = (HttpURLConnection) new URL(DataConest.URLREGISTER).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("username=" + name + "&password=pw&email=" + URLEncoder.encode(name + "@example.com", "UTF-8"))
					.getBytes("UTF-8"));
		}
		// Reading the response code sends the request; only a 200 status is required here.
		assertEquals(200, c.getResponseCode());
		return name;
	}

	private static Dialog checkIn(MainActivity activity) throws Exception {
		// The dialog seen before the tap is remembered, so the wait ends only when a different
		// dialog is recorded. This works both when no dialog has been shown yet and right after an
		// earlier SignedDialog.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.findViewById(R.id.nav_header_signed).performClick();
		TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		Dialog signed = ShadowDialog.getLatestDialog();
		assertTrue(signed instanceof SignedDialog);
		assertTrue(signed.isShowing());
		return signed;
	}

	/**
	 * Takes view ids and texts in alternating pairs. An odd count throws on the missing last text,
	 * and an id that is not an EditText throws ClassCastException.
	 */
	private static void fill(Dialog dialog, Object... idsAndTexts) {
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	private static void assertRefused(Dialog register, String toast) {
		register.findViewById(R.id.user_confirm).performClick();
		// Only the main looper is idled, with no wait, so each refusal must be decided without a
		// round trip to the server.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(register.isShowing());
	}

	private static void waitForImage(ImageView view) throws Exception {
		TestApp.waitFor(() -> view.getDrawable() instanceof RoundedBitmapDrawable);
	}

	private static void writePng(File file) throws Exception {
		// A 120×120 solid blue PNG at full quality, enough real image data for the pick and crop
		// steps.
		Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
