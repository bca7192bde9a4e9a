/*
 * A test content provider that stands in for the gallery when the app asks for an image. answer
 * registers this provider, takes the ACTION_PICK the activity has started and returns a content
 * Uri of the form images/<id>. query and openFile then serve that Uri, the first giving the image
 * file's path and the second the file itself. Id 0 gives an empty cursor and a
 * FileNotFoundException. The image file is static because Robolectric creates the provider
 * instance, and answer only sets it on the PNG path.
 */
package com.prilanor.pujia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The gallery's part of a pick: a content Uri whose MediaStore DATA column names a real image file. */
public class GalleryPick extends ContentProvider {
	/**
	 * The Uri authority that answer registers the provider under and builds the returned Uri from.
	 */
	private static final String AUTHORITY = "com.prilanor.pujia.test.gallery";
	private static File image;

	/** Answers the activity's pending ACTION_PICK with a small PNG, as the gallery does. */
	public static void answer(Activity activity) throws IOException {
		// A fresh temp file on each call; query and openFile read whichever file was written last.
		image = File.createTempFile("pick", ".png");
		FileOutputStream out = new FileOutputStream(image);
		// An 8×8 bitmap, compressed as a PNG at full quality.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		answer(activity, 1);
	}

	/** Answers with an image the gallery holds no row or file for (id 0), as when it was deleted meanwhile. */
	public static void answer(Activity activity, int id) {
		Robolectric.setupContentProvider(GalleryPick.class, AUTHORITY);
		// The activity must already have started the pick, and the assert fails the test if the
		// next activity started for a result is not ACTION_PICK.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://" + AUTHORITY + "/images/" + id)));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		// Any id but "0" gets one row whose DATA column holds the image's path.
		if (!uri.getLastPathSegment().equals("0")) cursor.addRow(new Object[] { image.getPath() });
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
		// Id 0 has no file, as for an image deleted after it was picked.
		if (uri.getLastPathSegment().equals("0")) throw new java.io.FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	/**
	 * The app only reads from the gallery, so inserts, deletes and updates change nothing.
	 */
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
