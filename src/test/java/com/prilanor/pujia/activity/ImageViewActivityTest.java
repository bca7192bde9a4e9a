/*
 * Robolectric tests of the picture viewer, ImageViewActivity. One test opens it from a gallery
 * tile in the picture list and checks the intent that click starts. The other builds the intent by
 * hand for a gallery the viewer does not already hold. Both then press the next and prev buttons.
 * After each step, assertShows checks the action bar title, the page counter and that the first
 * page's image has loaded.
 */
package com.prilanor.pujia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prilanor.pujia.App;
import com.prilanor.pujia.R;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.ui.fragment.PictureFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

	@Test
	public void aTileOpensItsPicturesAndNextMovesToTheNextGallery() throws Exception {
		ListView grid = PictureFragmentTest.openGallery();
		View tile = grid.getChildAt(PictureFragmentTest.titles(grid).indexOf("精选插图 第24辑") + 1);
		// performItemClick needs the adapter position, so it is read back from the tile view
		// rather than taken from its child index.
		grid.performItemClick(tile, grid.getPositionForView(tile), 0);
		// The click does not create the viewer under Robolectric. The started intent is read from
		// the application shadow, and the viewer is then built from it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
		// The first URL in the image_url extra is the gallery's first picture, under the base URL
		// of the test server.
		assertEquals(TestApp.server.url() + "static/gallery/24/01.jpg", intent.getStringArrayListExtra("image_url").get(0));

		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		assertShows(viewer, "精选插图 第24辑");
		// Next from gallery 24 lands on gallery 25, although 25's title belongs to a different
		// series.
		viewer.findViewById(R.id.image_view_next_button).performClick();
		assertShows(viewer, "美女写真 第25辑");
	}

	@Test
	public void movingPastTheStoredGalleriesFetchesTheOnesBeyond() throws Exception {
		// The intent carries the same four extras a tile click would send: the title, the picture
		// URLs, the gallery id and a type.
		Intent intent = new Intent(App.getContext(), ImageViewActivity.class).putExtra("image_name", "美女写真 第13辑")
				.putStringArrayListExtra("image_url", new ArrayList<String>(Arrays.asList(
						TestApp.server.url() + "static/gallery/13/01.jpg")))
				.putExtra("image_id", 13).putExtra("image_type", 1);
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
		viewer.findViewById(R.id.image_view_next_button).performClick();
		// From 13, Next reaches gallery 16 only after a fetch, so the title is polled with waitFor
		// instead of being asserted at once.
		TestApp.waitFor(() -> "美女写真 第16辑".equals(viewer.getSupportActionBar().getTitle()));
		viewer.findViewById(R.id.image_view_prev_button).performClick();
		TestApp.waitFor(() -> "美女写真 第13辑".equals(viewer.getSupportActionBar().getTitle()));
		// Going back to 13 must load its pictures again, not just restore the title.
		assertShows(viewer, "美女写真 第13辑");
	}

	/** The gallery's title and first of its three pictures, loaded (its progress wheel gone). */
	private static void assertShows(ImageViewActivity viewer, String title) throws Exception {
		assertEquals(title, viewer.getSupportActionBar().getTitle());
		// The counter reads "1/3" because the viewer opens on the first of the gallery's three
		// pictures.
		assertEquals("1/3", ((TextView) viewer.findViewById(R.id.image_view_textView)).getText().toString());
		View page = ((ViewPager) viewer.findViewById(R.id.image_view_viewpager)).getChildAt(0);
		// The first picture loads asynchronously. The page counts as shown only once its progress
		// wheel is GONE, so this line polls rather than asserts.
		TestApp.waitFor(() -> page.findViewById(R.id.dialog_progressWheel).getVisibility() == View.GONE);
	}
}
