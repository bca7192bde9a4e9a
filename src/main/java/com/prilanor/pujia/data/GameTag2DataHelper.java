/*
 * Caches Game3 entries in the gametag2list table, with rows matched by game id. Each Game3 is
 * flattened into ContentValues, for example getTitle_cn into title_cn and getIcon into icon, and
 * rows are rebuilt through Game3.fromCursor. bulkInsert filters a batch against the ids already
 * stored before doing one batch insert. update overwrites a row by id, and the loader lists all
 * stored rows by MKTIME.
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

import com.prilanor.pujia.dao.Column.DataType;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;
import com.prilanor.pujia.mobel.Game3;

import java.util.ArrayList;
import java.util.List;

public class GameTag2DataHelper extends BaseDataHelper {

	public GameTag2DataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.GAMETAG2_CONTENT_URI;
	}

	/**
	 * ID is taken from getGame_id, so the id a row carries always comes from the model being
	 * written.
	 */
	private ContentValues getContentValues(Game3 mGame) {
		ContentValues values = new ContentValues();
		values.put(GameTag2DBInfo.ID, mGame.getGame_id());
		values.put(GameTag2DBInfo.NAME, mGame.getTitle_cn());
		values.put(GameTag2DBInfo.TYPE, mGame.getType());
		values.put(GameTag2DBInfo.IMG, mGame.getIcon());
		values.put(GameTag2DBInfo.PACK, mGame.getPack());
		values.put(GameTag2DBInfo.SIZE, mGame.getSize());
		values.put(GameTag2DBInfo.LAUNGUARE, mGame.getLanguage());
		values.put(GameTag2DBInfo.MKTIME, mGame.getPub_mktime());
		values.put(GameTag2DBInfo.ISHOT, mGame.getHot());
		return values;
	}

	/**
	 * Returns the first row whose ID equals id, or null if none does.
	 */
	public Game3 query(int id) {
		Game3 mGame = null;
		Cursor mCursor = query(null, GameTag2DBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (mCursor.moveToFirst()) {
			mGame = Game3.fromCursor(mCursor);
		}
		mCursor.close();
		return mGame;
	}

	/**
	 * Returns true when no row carries this id; bulkInsert relies on that meaning to keep only
	 * games that are not yet stored.
	 */
	public boolean have(int id) {
		Game3 mGame = null;
		Cursor mCursor = query(null, GameTag2DBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (mCursor.moveToFirst()) {
			mGame = Game3.fromCursor(mCursor);
		}
		mCursor.close();
		return mGame == null;
	}

	/**
	 * Rewrites every column of the rows matching id with mGame's values, ID included; if
	 * mGame.getGame_id() differs from id, the row ends up under the new id.
	 */
	public void update(Game3 mGame, int id) {
		ContentValues values = getContentValues(mGame);
		update(values, GameTag2DBInfo.ID + "= ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Keeps only games whose id is not yet stored and passes them to the inherited array
	 * bulkInsert. The check looks only at the table, so two entries with the same id in one list
	 * both pass. An empty or fully known list yields a zero-length array.
	 */
	public void bulkInsert(List<Game3> mGames) {
		List<ContentValues> mValues = new ArrayList<ContentValues>();
		for (Game3 mGame : mGames) {
			if (have(mGame.getGame_id())) {
				ContentValues values = getContentValues(mGame);
				mValues.add(values);
			}
		}
		ContentValues[] valuesArrays = new ContentValues[mValues.size()];
		bulkInsert(mValues.toArray(valuesArrays));
	}

	/**
	 * Deletes every row directly on the writable database while holding DataProvider.DBLock.
	 */
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			return db.delete(GameTag2DBInfo.TABLE_NAME, null, null);
		}
	}

	/**
	 * Builds a loader with no selection, so it returns every row with the highest MKTIME first.
	 */
	public Loader<Cursor> getCursorLoaderTag(String tag) {
		return new CursorLoader(getContext(), getContentUri(), null, null, null, GameTag2DBInfo.MKTIME + " DESC");
	}

	public static final class GameTag2DBInfo implements BaseColumns {
		private GameTag2DBInfo() {
		};

		public static final String TABLE_NAME = "gametag2list";

		public static final String ID = "id";
		public static final String NAME = "title_cn";
		public static final String TYPE = "type";
		public static final String IMG = "icon";
		public static final String PACK = "pack";
		public static final String SIZE = "size";
		public static final String ISHOT = "ishot";
		public static final String LAUNGUARE = "language";
		public static final String MKTIME = "mktime";

		/**
		 * Declares the nine columns; SIZE and ISHOT are TEXT while ID and MKTIME are INTEGER.
		 */
		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(ID, DataType.INTEGER).addColumn(NAME, DataType.TEXT)
				.addColumn(TYPE, DataType.TEXT).addColumn(IMG, DataType.TEXT)
				.addColumn(PACK, DataType.TEXT).addColumn(SIZE, DataType.TEXT)
				.addColumn(ISHOT, DataType.TEXT)
				.addColumn(LAUNGUARE, DataType.TEXT)
				.addColumn(MKTIME, DataType.INTEGER);
	}
}
