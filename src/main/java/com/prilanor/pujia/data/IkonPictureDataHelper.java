/*
 * Mirrors the gallery-picture helper for a second table, ikonpicture, by overriding each of its
 * methods to use IkonPictureDBInfo and the IKONPICTURE URI. Pictures are stored by gallery id,
 * with their image list turned into JSON via Gson, and rebuilt through BellePicture.fromCursor.
 * next and prev step one neighbour at a time through the stored ids. bulkInsert skips ids that are
 * already present, and the loader lists rows with the highest id first.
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

public class IkonPictureDataHelper extends PictureDataHelper {

	public IkonPictureDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.IKONPICTURE_CONTENT_URI;
	}

	/**
	 * Turns getImgs() into a JSON string with Gson so the whole list fits in the TEXT column IMGS;
	 * a new Gson is built on each call.
	 */
	@Override
	protected ContentValues getContentValues(BellePicture mBellePicture) {
		ContentValues values = new ContentValues();
		values.put(IkonPictureDBInfo.ID, mBellePicture.getGallery_id());
		values.put(IkonPictureDBInfo.TITLE, mBellePicture.getTitle());
		values.put(IkonPictureDBInfo.ADDTIME, mBellePicture.getAdd_time());
		values.put(IkonPictureDBInfo.TAGS, mBellePicture.getTags());
		Gson gson = new Gson();
		String imgs = gson.toJson(mBellePicture.getImgs());
		values.put(IkonPictureDBInfo.IMGS, imgs);
		return values;
	}

	@Override
	public BellePicture query(int id) {
		BellePicture mBellePicture = null;
		Cursor mCursor = query(null, IkonPictureDBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (mCursor.moveToFirst()) {
			mBellePicture = BellePicture.fromCursor(mCursor);
		}
		mCursor.close();
		return mBellePicture;
	}

	/**
	 * Finds the smallest ID above id by sorting ascending and appending limit 1 to the order
	 * clause; with stored ids 3, 5 and 9, next(5) gives 9 and next(9) gives null.
	 */
	@Override
	public BellePicture next(int id) {
		BellePicture mBellePicture = null;
		Cursor mCursor = query(null, IkonPictureDBInfo.ID + "> ?",
				new String[] { String.valueOf(id) }, IkonPictureDBInfo.ID + " ASC limit 1");
		if (mCursor.moveToFirst()) {
			mBellePicture = BellePicture.fromCursor(mCursor);
		}
		mCursor.close();
		return mBellePicture;
	}

	/**
	 * Mirror of next: descending order with limit 1 yields the largest ID below id, so prev(5)
	 * over 3, 5, 9 gives 3, and prev(3) gives null.
	 */
	@Override
	public BellePicture prev(int id) {
		BellePicture mBellePicture = null;
		Cursor mCursor = query(null, IkonPictureDBInfo.ID + "< ?",
				new String[] { String.valueOf(id) }, IkonPictureDBInfo.ID + " DESC limit 1");
		if (mCursor.moveToFirst()) {
			mBellePicture = BellePicture.fromCursor(mCursor);
		}
		mCursor.close();
		return mBellePicture;
	}

	/**
	 * True when the id is absent, which is the test bulkInsert uses to drop pictures that are
	 * already stored.
	 */
	@Override
	public boolean have(int id) {
		BellePicture mBellePicture = null;
		Cursor mCursor = query(null, IkonPictureDBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (mCursor.moveToFirst()) {
			mBellePicture = BellePicture.fromCursor(mCursor);
		}
		mCursor.close();
		return mBellePicture == null;
	}
	
	/**
	 * Filters only against ids already in the table, so duplicates within one list are both kept;
	 * it calls the overridden have and getContentValues, so each check and row goes to this table.
	 */
	@Override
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
	 * Clears only the ikonpicture table, directly on the writable database under
	 * DataProvider.DBLock.
	 */
	@Override
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			return db.delete(IkonPictureDBInfo.TABLE_NAME, null, null);
		}
	}

	/**
	 * Loads every row, highest ID first.
	 */
	@Override
	public CursorLoader getCursorLoader() {
		return new CursorLoader(getContext(), getContentUri(), null, null,
				null, IkonPictureDBInfo.ID + " DESC");
	}

	public static final class IkonPictureDBInfo implements BaseColumns {
		private IkonPictureDBInfo() {
		};

		public static final String TABLE_NAME = "ikonpicture";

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
