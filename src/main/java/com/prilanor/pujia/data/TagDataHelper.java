/*
 * Keeps tag strings in the single-column tagtable: insert adds one, query checks for a match,
 * queryAll returns them all, and delete and deleteAll remove them.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prilanor.pujia.dao.Column.DataType;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;

import java.util.ArrayList;

public class TagDataHelper extends BaseDataHelper {
	
	public TagDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.TAG_CONTENT_URI;
	}
	
	private ContentValues getContentValues(String tag) {
		ContentValues values = new ContentValues();
		values.put(TagDBInfo.TAG, tag);
		return values;
    }
	
	/**
	 * Makes no check for an existing row, so inserting the same tag twice stores two rows.
	 */
	public void insert(String tag) {
		ContentValues values = getContentValues(tag);
		insert(values);
	}

	/**
	 * Returns the tag itself when a row matches, else null. String.valueOf turns a null tag into
	 * the text "null", and that text is what gets searched for.
	 */
	public String query(String tag) {
		String mString = null;
		Cursor mCursor = query(null, TagDBInfo.TAG + "= ?", new String[] {String.valueOf(tag)}, null);
		if (mCursor.moveToFirst()) {
			mString = mCursor.getString(mCursor.getColumnIndex(TagDBInfo.TAG));
		}
		mCursor.close();
		return mString;
	}
	
	/**
	 * Reads the TAG column of every row in cursor order; an empty table gives an empty list.
	 */
	public ArrayList<String> queryAll() {
		ArrayList<String> tags = new ArrayList<String>();
		Cursor mCursor = query(null, null, null, null);
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			tags.add(mCursor.getString(mCursor.getColumnIndex(TagDBInfo.TAG)));
			mCursor.moveToNext();
		}
		mCursor.close();
		return tags;
	}
	
	/**
	 * Deletes every tag directly on the writable database while holding DataProvider.DBLock.
	 */
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			return db.delete(TagDBInfo.TABLE_NAME, null, null);
		}
	}
	
	/**
	 * Removes all rows equal to tag, including any duplicates that insert allowed.
	 */
	public void delete(String tag) {
		delete(TagDBInfo.TAG + "= ?", new String[] { tag });
	}
	
	public static final class TagDBInfo implements BaseColumns {
		private TagDBInfo() {
		};

		public static final String TABLE_NAME = "tagtable";

		public static final String TAG = "tag";

		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME).addColumn(TAG,
				DataType.TEXT);
	}
}
