/*
 * Caches Game3 list entries in the game3list table behind DataProvider's GAME3 content URI, using
 * the inherited query, update and bulkInsert helpers. getContentValues is the single mapping from
 * a Game3 to a row and is shared by update and bulkInsert, while Game3.fromCursor maps a row back.
 * deleteAll skips the content URI and deletes directly on the writable database while holding
 * DataProvider.DBLock. The two loaders feed list screens ordered by mktime, newest first.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.prilanor.pujia.dao.Column;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;
import com.prilanor.pujia.mobel.Game3;

import java.util.ArrayList;
import java.util.List;

public class Game3DataHelper extends BaseDataHelper {

	public Game3DataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.GAME3_CONTENT_URI;
	}

	private ContentValues getContentValues(Game3 feed) {
		ContentValues values = new ContentValues();

		values.put(Game3DBInfo.ID, feed.getGame_id());
		values.put(Game3DBInfo.NAME, feed.getTitle_cn());
		values.put(Game3DBInfo.TYPE, feed.getType());
		values.put(Game3DBInfo.IMG, feed.getIcon());
		values.put(Game3DBInfo.PACK, feed.getPack());
		values.put(Game3DBInfo.SIZE, feed.getSize());
		values.put(Game3DBInfo.LAUNGUARE, feed.getLanguage());
		values.put(Game3DBInfo.MKTIME, feed.getPub_mktime());
		values.put(Game3DBInfo.ISHOT, feed.getHot());
		return values;
	}

	/**
	 * Returns the first row whose id equals the argument, or null when none matches, and closes
	 * the cursor before returning.
	 */
	public Game3 query(int id) {
		Game3 feed = null;
		Cursor cursor = query(null, Game3DBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (cursor.moveToFirst()) {
			feed = Game3.fromCursor(cursor);
		}
		cursor.close();

		return feed;
	}

	// 返回 true 表示该 id 尚未存储
	public boolean have(int id) {
		Game3 feed = null;
		Cursor cursor = query(null, Game3DBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (cursor.moveToFirst()) {
			feed = Game3.fromCursor(cursor);
		}
		cursor.close();
		return feed == null;
	}

	/**
	 * The row is selected by the id argument, but the new values carry feed.getGame_id(). So
	 * passing id 7 with a feed whose game id is 9 rewrites that row's id to 9.
	 */
	public void update(Game3 feed, int id) {
		ContentValues values = getContentValues(feed);
		update(values, Game3DBInfo.ID + "= ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Each entry costs one have() query, and entries already stored are dropped, not updated.
	 * Duplicates inside feedList are not caught, because every check runs before any insert: two
	 * entries with id 5 and no stored 5 are both inserted. An empty list passes an empty array.
	 */
	public void bulkInsert(List<Game3> feedList) {
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		ContentValues values;

		for (Game3 feed : feedList) {
			if (have(feed.getGame_id())) {
				values = getContentValues(feed);
				valuesList.add(values);
			}
		}
		ContentValues[] valuesArray = new ContentValues[valuesList.size()];
		bulkInsert(valuesList.toArray(valuesArray));
	}

	public int deleteAll() {
		int result = 0;
		synchronized (DataProvider.DBLock) {
			DBHelper mDbHelper = DataProvider.getDBHelper();
			SQLiteDatabase db = mDbHelper.getWritableDatabase();

			result = db.delete(Game3DBInfo.TABLE_NAME, null, null);
		}
		return result;
	}

	/**
	 * Column names for game3list. ID and MKTIME are declared INTEGER, so the DESC sort on MKTIME
	 * is numeric.
	 */
	public static final class Game3DBInfo implements BaseColumns {

		private Game3DBInfo() {
		}

		public static final String TABLE_NAME = "game3list";
		public static final String ID = "id";
		public static final String NAME = "title_cn";
		public static final String TYPE = "type";
		public static final String IMG = "icon";
		public static final String PACK = "pack";
		public static final String SIZE = "size";
		public static final String LAUNGUARE = "language";
		public static final String MKTIME = "mktime";
		public static final String ISHOT = "ishot";

		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(ID, Column.DataType.INTEGER)
				.addColumn(NAME, Column.DataType.TEXT)
				.addColumn(TYPE, Column.DataType.TEXT).addColumn(IMG, Column.DataType.TEXT)
				.addColumn(PACK, Column.DataType.TEXT)
				.addColumn(SIZE, Column.DataType.TEXT)
				.addColumn(ISHOT, Column.DataType.TEXT)
				.addColumn(LAUNGUARE, Column.DataType.TEXT)
				.addColumn(MKTIME, Column.DataType.INTEGER);

	}

	public CursorLoader getCursorLoader() {
		return new CursorLoader(getContext(), getContentUri(), null,
				null, null, Game3DBInfo.MKTIME +" DESC");
	}

	/**
	 * The tag is wrapped in % wildcards, so it matches any type containing it anywhere; for
	 * example, tag "PS" matches both "PSP" and "PS3".
	 */
	public Loader<Cursor> getCursorLoaderTag(String tag) {
		return new CursorLoader(getContext(),
				getContentUri(),
				 null, Game3DBInfo.TYPE+" like ?",
				new String[] {"%" + tag + "%"},
				Game3DBInfo.MKTIME + " DESC");
	}
}
