/*
 * Stores each GameDetail as a JSON string in the val column of the gamedetail table, keyed by its
 * id, behind DataProvider's GAMEDETAIL content URI. insert serialises through toJson and
 * haveAndGet rebuilds through GameDetail.fromCursor, so both rely on those two agreeing on the
 * format. delete(id) and deleteAll remove cached entries; deleteAll works directly on the database
 * under DataProvider.DBLock.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.prilanor.pujia.dao.Column;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;
import com.prilanor.pujia.mobel.GameDetail;

public class GameDetailDataHelper extends BaseDataHelper {

	public GameDetailDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.GAMEDETAIL_CONTENT_URI;
	}

	private ContentValues getContentValues(GameDetail feed) {
		ContentValues values = new ContentValues();
		values.put(GameDetailDBInfo.VAL, feed.toJson());
		values.put(GameDetailDBInfo.ID, feed.getId());
		return values;
	}

	/**
	 * Adds a row without checking for an existing id; delete(id) removes every row that carries
	 * that id.
	 */
	public void insert(GameDetail gameDetail) {
		ContentValues values = getContentValues(gameDetail);
		insert(values);
	}

	public CursorLoader getCursorLoader(){
		return new CursorLoader(getContext(), getContentUri(),
				null, null, null, GameDetailDBInfo.ID + " DESC");
	}

	public static final class GameDetailDBInfo implements BaseColumns {

		private GameDetailDBInfo() {
		}

		public static final String TABLE_NAME = "gamedetail";
		public static final String ID = "id";
		public static final String VAL = "val";

		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(ID, Column.DataType.INTEGER)
				.addColumn(VAL, Column.DataType.TEXT);
	}

	/**
	 * Returns the first row for the id, rebuilt from its stored JSON, or null if nothing is
	 * cached.
	 */
	public GameDetail haveAndGet(int id) {
		GameDetail feed = null;
		Cursor cursor = query(null, GameDetailDBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (cursor.moveToFirst()) {
			feed = GameDetail.fromCursor(cursor);
		}
		cursor.close();
		return feed;
	}

	public void delete(int id) {
		delete(GameDetailDBInfo.ID + "= ?",
				new String[] { String.valueOf(id) });
	}

	public int deleteAll() {
		int result = 0;
		synchronized (DataProvider.DBLock) {
			DBHelper mDbHelper = DataProvider.getDBHelper();
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			result = db.delete(GameDetailDBInfo.TABLE_NAME, null, null);
		}
		return result;
	}

}
