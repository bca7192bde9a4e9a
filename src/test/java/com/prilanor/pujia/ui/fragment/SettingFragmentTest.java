/*
 * Opens drawer item 4 of MainActivity and checks what its controls store. The twelve theme buttons
 * write Theme into the SETTING_INFOS preferences and finish the activity. Three toggles set App's
 * flags and the matching preference keys. The clear button, after its confirmation, empties those
 * preferences and every listed table and resets the login. settings selects the section and idles
 * the main looper, and restarted builds the MainActivity that a finishing one started. Results are
 * read from the static fields of App and ViewUtils and from the preferences, which App.workShare
 * reads back as a new process would.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.MainActivity;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.util.LoginUtils;
import com.prilanor.pujia.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drawer 4: themes, the three flags, and wiping the store. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	/**
	 * The buttons are listed in order: the button at index i must store Theme i + 1, so sand is 1
	 * and blood, the last, is 12.
	 */
	private static final int[] THEMES = { R.id.button_sand, R.id.button_orange, R.id.button_candy,
			R.id.button_blossom, R.id.button_grape, R.id.button_deep, R.id.button_sky, R.id.button_grass,
			R.id.button_dark, R.id.button_snow, R.id.button_sea, R.id.button_blood };

	/**
	 * The test inserts one default row into each table before clearing, and expects every one of
	 * them to count zero rows afterwards.
	 */
	private static final String[] TABLES = { "gamedetaillist", "bbslist", "bbstopic", "gamecomment", "gamedetail",
			"tagtable", "gametag2list", "bellepicture", "game3list", "cartoonpicture", "ikonpicture", "picture" };

	@Test
	public void eachThemeButtonStoresItsThemeAndRestartsInIt() throws Exception {
		MainActivity activity = settings(TestApp.startMain());
		for (int i = 0; i < THEMES.length; i++) {
			activity.findViewById(THEMES[i]).performClick();
			assertEquals(i + 1, prefs().getInt("Theme", -1));
		}
		assertTrue(activity.isFinishing());
		MainActivity again = restarted(activity);
		// The rebuilt activity reads the stored theme, so after all twelve clicks ViewUtils.theme
		// is 12 and m500 is the blood primary colour.
		assertEquals(12, ViewUtils.theme);
		assertEquals(again.getResources().getColor(R.color.blood_primary), ViewUtils.m500);
	}

	@Test
	public void theTogglesKeepTheirFlags() throws Exception {
		MainActivity activity = settings(TestApp.startMain());
		int[] toggles = { R.id.toggle_button_install, R.id.toggle_button_delete, R.id.toggle_button_close };
		int[] labels = { R.id.toggle_text_install, R.id.toggle_text_delete, R.id.toggle_text_close };
		for (int i = 0; i < toggles.length; i++) {
			activity.findViewById(toggles[i]).performClick();
			// One click each must turn install and delete on (开) and close off (关), and the label
			// beside each toggle must follow its flag.
			assertEquals(i < 2 ? "开" : "关", ((TextView) activity.findViewById(labels[i])).getText().toString());
		}
		assertTrue(App.autoInstall && App.autoDelete && !App.autoClose);
		assertTrue(prefs().getBoolean("autoInstall", false) && prefs().getBoolean("autoDelete", false));
		assertFalse(prefs().getBoolean("autoClose", true));
		// Opening the section again shows the kept state.
		settings(activity);
		assertTrue(((CompoundButton) activity.findViewById(R.id.toggle_button_install)).isChecked());
		assertFalse(((CompoundButton) activity.findViewById(R.id.toggle_button_close)).isChecked());
	}

	@Test
	public void clearWipesTheSettingsAndEveryTable() throws Exception {
		// A login, a stored theme and flag, and a row in every table are set up first, so the
		// clear has something to remove in each place.
		LoginUtils.settingUser(1, "token");
		prefs().edit().putInt("Theme", 3).putBoolean("autoInstall", true).commit();
		SQLiteDatabase db = DataProvider.getDBHelper().getWritableDatabase();
		for (String table : TABLES) {
			// DEFAULT VALUES inserts a row without naming any columns, so the same statement works
			// for every table.
			db.execSQL("INSERT INTO " + table + " DEFAULT VALUES");
		}
		MainActivity activity = settings(TestApp.startMain());
		activity.findViewById(R.id.button_clear).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Only the confirmation's positive button runs the wipe, and idling the looper lets it
		// finish before the checks.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(-1, LoginUtils.userId);
		// After the wipe the theme is 8, not the 3 stored before, and the autoInstall flag is back
		// to false.
		assertEquals(8, ViewUtils.theme);
		assertFalse(App.autoInstall);
		for (String table : TABLES) {
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
			c.moveToFirst();
			assertEquals(table, 0, c.getInt(0));
			c.close();
		}
		assertTrue(activity.isFinishing());
		// The wipe also restarts MainActivity; restarted checks the restart intent and that a new
		// activity builds from it.
		restarted(activity);
	}

	@Test
	public void theThemeIsKeptAcrossARestartOfTheApp() throws Exception {
		MainActivity activity = settings(TestApp.startMain());
		activity.findViewById(R.id.button_sea).performClick();
		// What a new process does first: the App reads the settings back.
		ViewUtils.theme = 0;
		App.workShare();
		// Sea is the eleventh button, so the value read back must be 11.
		assertEquals(11, ViewUtils.theme);
		// A newly built MainActivity must apply the theme read back, which sets m500 to the sea
		// primary colour.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(App.getContext().getResources().getColor(R.color.sea_primary), ViewUtils.m500);
	}

	private static MainActivity settings(MainActivity activity) {
		activity.onNavigationDrawerItemSelected(4);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static MainActivity restarted(MainActivity activity) {
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
	}

	private static SharedPreferences prefs() {
		// SETTING_INFOS is the file for the theme and the three flags;
		// NavigationDrawerFragmentTest removes signInt from the same file.
		return App.getContext().getSharedPreferences("SETTING_INFOS", Context.MODE_PRIVATE);
	}
}
