/*
 * Stores BellePicture galleries in the picture table, one row per gallery id holding the title,
 * add time, tags and a JSON copy of the image list. Rows are rebuilt through
 * BellePicture.fromCursor. query looks up one id, next and prev step to the adjacent stored id,
 * and the CursorLoader lists all rows by descending id. bulkInsert goes through the protected
 * getContentValues and have; IkonPictureDataHelper overrides these and every other method to reuse
 * the same layout for its own table.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.google.gson.Gson;
import com.prilanor.pujia.dao.Column.DataType;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;
import com.prilanor.pujia.mobel.BellePicture;

import java.util.ArrayList;
import java.util.List;

public class PictureDataHelper extends BaseDataHelper {

	public PictureDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.PICTURE_CONTENT_URI;
	}

	/**
	 * Protected so a subclass can supply its own mapping; imgs becomes a JSON string with Gson
	 * because it is stored in a single TEXT column.
	 */
	protected ContentValues getContentValues(BellePicture mBellePicture) {
		ContentValues values = new ContentValues();
		values.put(PictureDBInfo.ID, mBellePicture.getGallery_id());
		values.put(PictureDBInfo.TITLE, mBellePicture.getTitle());
		values.put(PictureDBInfo.ADDTIME, mBellePicture.getAdd_time());
		values.put(PictureDBInfo.TAGS, mBellePicture.getTags());
		Gson gson = new Gson();
		String imgs = gson.toJson(mBellePicture.getImgs());
		values.put(PictureDBInfo.IMGS, imgs);
		return values;
	}

	/**
	 * First row with this ID, or null when there is none.
	 */
	public BellePicture query(int id) {
		BellePicture mBellePicture = null;
		Cursor mCursor = query(null, PictureDBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (mCursor.moveToFirst()) {
			mBellePicture = BellePicture.fromCursor(mCursor);
		}
		mCursor.close();
		return mBellePicture;
	}

	/**
	 * The sort clause carries limit 1, so this returns the next id in ascending order. For stored
	 * ids 2, 7 and 10, next(7) returns 10 and next(10) returns null. The given id need not exist
	 * itself: next(4) returns 7.
	 */
	public BellePicture next(int id) {
		BellePicture mBellePicture = null;
		Cursor mCursor = query(null, PictureDBInfo.ID + "> ?",
				new String[] { String.valueOf(id) }, PictureDBInfo.ID + " ASC limit 1");
		if (mCursor.moveToFirst()) {
			mBellePicture = BellePicture.fromCursor(mCursor);
		}
		mCursor.close();
		return mBellePicture;
	}

	/**
	 * Largest ID below id, found by descending order plus limit 1; prev(7) over 2, 7, 10 gives 2,
	 * and prev(2) gives null.
	 */
	public BellePicture prev(int id) {
		BellePicture mBellePicture = null;
		Cursor mCursor = query(null, PictureDBInfo.ID + "< ?",
				new String[] { String.valueOf(id) }, PictureDBInfo.ID + " DESC limit 1");
		if (mCursor.moveToFirst()) {
			mBellePicture = BellePicture.fromCursor(mCursor);
		}
		mCursor.close();
		return mBellePicture;
	}

	/**
	 * Returns true only when no row has this id.
	 */
	public boolean have(int id) {
		BellePicture mBellePicture = null;
		Cursor mCursor = query(null, PictureDBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (mCursor.moveToFirst()) {
			mBellePicture = BellePicture.fromCursor(mCursor);
		}
		mCursor.close();
		return mBellePicture == null;
	}
	
	/**
	 * Converts only the pictures whose id is not yet in the table and inserts them in one batch;
	 * an empty result still calls bulkInsert, with a zero-length array.
	 */
	public void bulkInsert(List<BellePicture> mBellePictures) {
		List<ContentValues> mValues = new ArrayList<ContentValues>();
		for (BellePicture mBellePicture : mBellePictures) {
			if (have(mBellePicture.getGallery_id())) {
				ContentValues values = getContentValues(mBellePicture);
				mValues.add(values);
			}
		}
		ContentValues[] valuesArrays = new ContentValues[mValues.size()];
		bulkInsert(mValues.toArray(valuesArrays));
	}

	/**
	 * Removes all rows of the picture table directly on the writable database under
	 * DataProvider.DBLock.
	 */
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			return db.delete(PictureDBInfo.TABLE_NAME, null, null);
		}
	}

	public CursorLoader getCursorLoader() {
		return new CursorLoader(getContext(), getContentUri(), null, null,
				null, PictureDBInfo.ID + " DESC");
	}

	/**
	 * Column names match IkonPictureDBInfo's, so both tables share one layout; ADDTIME maps to the
	 * createtime column and is stored as TEXT.
	 */
	public static final class PictureDBInfo implements BaseColumns {
		private PictureDBInfo() {
		};

		public static final String TABLE_NAME = "picture";

		public static final String ID = "id";
		public static final String TITLE = "title";
		public static final String ADDTIME = "createtime";
		public static final String TAGS = "tags";
		public static final String IMGS = "imgs";

		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(ID, DataType.INTEGER)
				.addColumn(TITLE, DataType.TEXT)
				.addColumn(ADDTIME, DataType.TEXT)
				.addColumn(TAGS, DataType.TEXT)
				.addColumn(IMGS, DataType.TEXT);
	}
}
