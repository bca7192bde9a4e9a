package com.prilanor.pujia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsTheHomePageFromTheServer() throws Exception {
		MainActivity activity = TestApp.startMain();
		assertEquals(activity.getString(R.string.title_nav_1), activity.getSupportActionBar().getTitle());
		String first = ((TextView) activity.findViewById(R.id.home_game_text1)).getText().toString();
		assertFalse(first.isEmpty());
		assertFalse(((TextView) activity.findViewById(R.id.home_game_new_text1)).getText().toString().isEmpty());
		assertFalse(((TextView) activity.findViewById(R.id.adv_button1)).getText().toString().isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eachDrawerPositionOpensItsSection() throws Exception {
		MainActivity activity = TestApp.startMain();
		int[] titles = { R.string.title_nav_1, R.string.title_nav_2, R.string.title_nav_3, R.string.title_nav_4,
				R.string.title_nav_5, R.string.title_nav_6, R.string.title_nav_7 };
		// Home last: a section opened while a new home page loads races its answer.
		for (int i = titles.length; i-- > 0;) {
			activity.onNavigationDrawerItemSelected(i);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
			assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container).isAdded());
		}
	}
}
