/*
 * Checks small shared pieces in isolation under Robolectric, each test building only what it
 * needs. GameListView's load-next listener fires on a relayout only while the list's end is in
 * view and its footer state allows it. A LazyFragment in a ViewPager loads only once its page
 * becomes the current one. RequestManager.cancelAll on a tag stops that tag's listeners. ZipUtils
 * unpacks an archive with its folder paths kept, and ViewUtils converts pixels and dip by the
 * screen density.
 */
package com.prilanor.pujia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ArrayAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.prilanor.pujia.TestApp;
import com.prilanor.pujia.data.DataConest;
import com.prilanor.pujia.tool.web.RequestManager;
import com.prilanor.pujia.ui.fragment.LazyFragment;
import com.prilanor.pujia.ui.listview.GameListView;
import com.prilanor.pujia.ui.view.LoadingFooter;
import com.prilanor.pujia.util.ViewUtils;
import com.prilanor.pujia.util.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SharedPiecesTest {

	@Test
	public void pagedListAsksForTheNextPageOnlyWhenIdleAtTheEnd() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		GameListView list = new GameListView(activity);
		// A one-element array, because the lambda can only capture an effectively final variable
		// but still needs to increment the count.
		final int[] calls = { 0 };
		list.setLoadNextListener(() -> calls[0]++);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c"));
		list.setAdapter(adapter);
		activity.setContentView(list);
		// All three rows fit on screen, so the end is visible and the first relayout asks for the
		// next page once; the message below shows that the list then counts as Loading.
		relayout(adapter);
		assertEquals(1, calls[0]);
		relayout(adapter);
		assertEquals("not again while Loading", 1, calls[0]);

		// With a 3000 ms delay the Idle state is only queued on the main looper, so a relayout
		// right away still sees Loading.
		list.setState(LoadingFooter.State.Idle, 3000);
		relayout(adapter);
		assertEquals("Idle takes effect only after the delay", 1, calls[0]);
		// Advancing the main looper clock by the full 3000 ms runs the delayed state change; the
		// next relayout then asks again, so the count goes from 1 to 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		relayout(adapter);
		assertEquals(2, calls[0]);

		// TheEnd blocks further requests even though the last row is still visible.
		list.setState(LoadingFooter.State.TheEnd);
		relayout(adapter);
		assertEquals("not at the end of the list", 2, calls[0]);
	}

	/**
	 * notifyDataSetChanged requests a new layout, and idling the main looper runs it, which is
	 * where the list checks whether its end is visible.
	 */
	private static void relayout(ArrayAdapter<String> adapter) {
		adapter.notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Public and static so the fragment manager can re-create it by reflection; each lazyLoad
	 * records the page number passed in its arguments.
	 */
	public static class Page extends LazyFragment {
		/**
		 * Static, so every Page instance adds to one shared list; the test clears it first so
		 * results from earlier runs cannot leak in.
		 */
		static List<Integer> loaded = new ArrayList<Integer>();

		@Override
		protected void lazyLoad() {
			loaded.add(getArguments().getInt("n"));
		}
	}

	@Test
	public void lazyFragmentLoadsWhenItsPageBecomesVisible() {
		Page.loaded.clear();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		// FragmentPagerAdapter tags its fragments with the container's id, so the pager needs an
		// id before the adapter is set.
		pager.setId(0x7f0f0001);
		activity.setContentView(pager);
		pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Page page = new Page();
				Bundle args = new Bundle();
				args.putInt("n", position);
				page.setArguments(args);
				return page;
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		// The pager also creates page 1 off screen by default, yet only page 0 may appear in the
		// list; page 1 should load only after it becomes current.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(0), Page.loaded);
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(0, 1), Page.loaded);
	}

	@Test
	public void cancelledRequestsNeverCallTheirListener() throws Exception {
		final List<String> answers = new ArrayList<String>();
		Object screen = new Object();
		// The bare object serves only as the tag that cancelAll matches; the kept request uses a
		// different object, so it stays in the queue.
		RequestManager.addRequest(request("cancelled", answers), screen);
		RequestManager.cancelAll(screen);
		RequestManager.addRequest(request("kept", answers), new Object());
		// The kept request answering shows the queue has run; idling the main looper afterwards
		// delivers any response still posted, so a late answer to the cancelled request would show
		// up.
		TestApp.waitFor(() -> answers.contains("kept"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(answers.contains("cancelled"));
	}

	private static StringRequest request(final String name, final List<String> answers) {
		// Both requests go to the same URL, so only the cancel can make their outcomes differ; a
		// network failure would add "name failed" instead of the name.
		return new StringRequest(DataConest.URLPUJIAUPDATEJSONMAIN, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				answers.add(name);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				answers.add(name + " failed");
			}
		});
	}

	@Test
	public void upZipFileUnpacksEveryEntryUnderTheFolder() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		File zip = new File(dir, "obb.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// One entry sits under nested folders and one at the root, so the test checks both that
		// directories are created and that plain files land directly in the target.
		out.putNextEntry(new ZipEntry("Android/obb/com.a.game/main.obb"));
		out.write(new byte[] { 1, 2, 3 });
		out.putNextEntry(new ZipEntry("readme.txt"));
		out.write("hi".getBytes("UTF-8"));
		out.close();

		// The "sd" folder does not exist yet; the checks below expect upZipFile to create it along
		// with each entry's parent folders.
		ZipUtils.upZipFile(zip, new File(dir, "sd").getPath());

		assertArrayEquals(new byte[] { 1, 2, 3 },
				Files.readAllBytes(new File(dir, "sd/Android/obb/com.a.game/main.obb").toPath()));
		assertArrayEquals("hi".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "sd/readme.txt").toPath()));
	}

	/** On a screen of density 2 (xhdpi), 16 px are 8 dip and 16 dip are 32 px. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void pixelsAndDipConvertByTheScreenDensity() {
		assertEquals(8, ViewUtils.pxTodip(RuntimeEnvironment.getApplication(), 16));
		assertEquals(32, ViewUtils.dipTopx(RuntimeEnvironment.getApplication(), 16));
	}
}
