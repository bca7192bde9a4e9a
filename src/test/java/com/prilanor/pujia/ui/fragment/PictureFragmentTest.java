/*
 * Checks the gallery grid that opens with drawer item 6 of MainActivity. The tests cover its first
 * page, the extra page fetched when the list end comes on screen, the default image on a reused
 * tile, and the three floating buttons that switch to a tagged set. Tiles are read only from the
 * ListView's laid-out children, through their iv_title and iv_normal views, so anything scrolled
 * away is invisible to titles and image. openWelfare and titles are public and static, and
 * SleepFragmentTest reuses openWelfare.
 */
package com.prilanor.pujia.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Drawer 6, tab 图库 (the tab Welfare opens on). */
@RunWith(RobolectricTestRunner.class)
public class PictureFragmentTest {

	@Test
	public void gridShowsTheNewestGalleriesAndPagesOnAtItsEnd() throws Exception {
		ListView grid = openGallery();
		assertEquals("美女写真 第25辑", titles(grid).get(0));
		TestApp.waitFor(() -> image(grid, "美女写真 第25辑") instanceof BitmapDrawable);
		// Selecting the second-to-last row brings the end of the list on screen, which must fetch
		// another page. The row count growing past rows shows the fetch happened.
		int rows = grid.getCount();
		grid.setSelection(rows - 2);
		TestApp.waitFor(() -> grid.getCount() > rows);
		// Moving to the new end and idling lets the last tiles bind before their titles and images
		// are read.
		grid.setSelection(grid.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> shown = titles(grid);
		assertEquals("精选插图 第6辑", shown.get(shown.size() - 1));
		// a gallery with no images, in a tile that showed another's picture: the default image shows
		assertFalse(image(grid, "精选插图 第6辑") instanceof BitmapDrawable);
	}

	/** The picture on the tile on screen with this title. */
	private static Drawable image(ListView grid, String title) {
		// Only children currently laid out are searched, so a title scrolled off screen throws the
		// AssertionError.
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView shown = (TextView) grid.getChildAt(i).findViewById(R.id.iv_title);
			if (shown != null && shown.getText().toString().equals(title)) {
				return ((ImageView) grid.getChildAt(i).findViewById(R.id.iv_normal)).getDrawable();
			}
		}
		throw new AssertionError("no tile shows " + title);
	}

	@Test
	public void floatingButtonsSwitchToTheTaggedGalleries() throws Exception {
		ListView grid = openGallery();
		View root = grid.getRootView();
		int[] fabs = { R.id.bellepicture_fab, R.id.cartoonpicture_fab, R.id.ikonpicture_fab };
		String[] firsts = { "美女写真 第25辑", "游戏动漫壁纸 第23辑", "精选插图 第24辑" };
		for (int i = 0; i < fabs.length; i++) {
			// Each pass opens the menu of the main floating button first, then taps one of the
			// buttons it reveals.
			root.findViewById(R.id.picture_fab).performClick();
			root.findViewById(fabs[i]).performClick();
			String first = firsts[i];
			// tag is the first two characters of the expected first title; for example 美女 comes
			// from 美女写真 第25辑, and every tile then shown must start with it.
			String tag = first.substring(0, 2);
			// Both the first title and the second title's prefix must match, so the wait does not
			// end while the previous set is still showing.
			TestApp.waitFor(() -> titles(grid).size() > 1 && titles(grid).get(0).equals(first)
					&& titles(grid).get(1).startsWith(tag));
			for (String title : titles(grid)) {
				assertTrue(title, title.startsWith(tag));
			}
		}
	}

	/** Drawer 6 as the app opens it, once the home page has loaded. */
	public static MainActivity openWelfare() throws Exception {
		MainActivity activity = TestApp.startMain();
		activity.onNavigationDrawerItemSelected(6);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The gallery tab, once its grid shows tiles. */
	public static ListView openGallery() throws Exception {
		ListView grid = (ListView) openWelfare().findViewById(R.id.picture_gridview);
		// The grid counts as loaded only when more than one titled tile is on screen.
		TestApp.waitFor(() -> titles(grid).size() > 1);
		return grid;
	}

	/** The titles of the tiles on screen, top to bottom. */
	public static List<String> titles(ListView grid) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Children without an iv_title view are skipped.
			TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.iv_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}
}
