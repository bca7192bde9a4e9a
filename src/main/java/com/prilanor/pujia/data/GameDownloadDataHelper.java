/*
 * Stores one row per game download in the gamedetaillist table, and most lookups, updates and
 * deletes match rows on the PACK column. A GameDownload is flattened into ContentValues for
 * insert, and rows come back through GameDownload.fromCursor. The integer FINISH column drives the
 * rest: update and pauseAll rewrite it, and queryAll filters on it. The three CursorLoaders split
 * rows by it (equal to 3 for Done, equal to 4 for Installed, below 3 for Doing), each sorted with
 * the highest CREATETIME first.
 */
package com.prilanor.pujia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.prilanor.pujia.dao.Column.DataType;
import com.prilanor.pujia.dao.DBHelper;
import com.prilanor.pujia.dao.DataProvider;
import com.prilanor.pujia.dao.SQLiteTable;
import com.prilanor.pujia.mobel.GameDownload;

import java.util.ArrayList;
import java.util.List;

public class GameDownloadDataHelper extends BaseDataHelper {

	public GameDownloadDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.GAMEDOWNLOAD_CONTENT_URI;
	}

	/**
	 * Copies every model field into the column of the same meaning; insert hands this map straight
	 * to the inherited insert, so the keys must stay in step with GameDownloadDBInfo.
	 */
	private ContentValues getContentValues(GameDownload mGameDownload) {
		ContentValues values = new ContentValues();
		values.put(GameDownloadDBInfo.ID, mGameDownload.getId());
		values.put(GameDownloadDBInfo.FINISH, mGameDownload.getFinish());
		values.put(GameDownloadDBInfo.IMAGE, mGameDownload.getImage());
		values.put(GameDownloadDBInfo.PACK, mGameDownload.getPack());
		values.put(GameDownloadDBInfo.NAME, mGameDownload.getName());
		values.put(GameDownloadDBInfo.OBB, mGameDownload.getObb());
		values.put(GameDownloadDBInfo.OBBLINK, mGameDownload.getObb_link());
		values.put(GameDownloadDBInfo.OBBPATH, mGameDownload.getObb_path());
		values.put(GameDownloadDBInfo.APKLINK, mGameDownload.getApk_link());
		values.put(GameDownloadDBInfo.APKPATH, mGameDownload.getApk_path());
		values.put(GameDownloadDBInfo.CREATETIME, mGameDownload.getCreate_time());
		return values;
	}

	/**
	 * Returns the first row whose PACK equals packName, or null when none matches; the cursor is
	 * closed before the model is returned.
	 */
	public GameDownload query(String packName) {
		GameDownload mGameDownload = null;
		Cursor mCursor = query(null, GameDownloadDBInfo.PACK + "= ?",
				new String[] { packName }, null);
		if (mCursor.moveToFirst()) {
			mGameDownload = GameDownload.fromCursor(mCursor);
		}
		mCursor.close();
		return mGameDownload;
	}
	
	/**
	 * Collects every row with the given FINISH value in cursor order. On no match, moveToFirst
	 * leaves an empty cursor reporting isAfterLast, so the loop is skipped and an empty list comes
	 * back.
	 */
	public List<GameDownload> queryAll(int finish) {
		Cursor mCursor = query(null, GameDownloadDBInfo.FINISH + "= ?",
				new String[] { String.valueOf(finish) }, null);
		List<GameDownload> mGameDownloads = new ArrayList<GameDownload>();
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			GameDownload mGameDownload = GameDownload.fromCursor(mCursor);
			mGameDownloads.add(mGameDownload);
			mCursor.moveToNext();
		}
		mCursor.close();
		return mGameDownloads;
	}

	/**
	 * Returns true when no row has this package name, which is the test insert uses to skip
	 * duplicates; the model is built only to see whether a row exists.
	 */
	public boolean haveNotQuery(String packName) {
		GameDownload mGameDownload = null;
		Cursor mCursor = query(null, GameDownloadDBInfo.PACK + "= ?",
				new String[] { packName }, null);
		if (mCursor.moveToFirst()) {
			mGameDownload = GameDownload.fromCursor(mCursor);
		}
		mCursor.close();
		return mGameDownload == null;
	}
	
	/**
	 * Sets FINISH on every row matching packName; a package with no row changes nothing.
	 */
	public void update(int finish, String packName) {
		ContentValues values = new ContentValues();
		values.put(GameDownloadDBInfo.FINISH, finish);
		update(values, GameDownloadDBInfo.PACK + "= ?",
				new String[] { packName });
	}
	
	public void delete(String packName) {
		delete(GameDownloadDBInfo.PACK + "= ?", new String[] { packName});
	}
	
	/**
	 * Moves every row from FINISH 2 back to 1 and leaves rows at other values untouched; a moved
	 * row stays in the Doing loader because 1 is still below 3.
	 */
	public void pauseAll() {
		ContentValues values = new ContentValues();
		values.put(GameDownloadDBInfo.FINISH, 1);
		update(values, GameDownloadDBInfo.FINISH + "= ?",
				new String[] { String.valueOf(2)});
	}
	
	/**
	 * Inserts only when haveNotQuery finds no row with the same PACK, so a second insert for one
	 * package keeps the first row and drops the new one without notice.
	 */
	public void insert(GameDownload mGameDownload) {
		if (haveNotQuery(mGameDownload.getPack())) {
			ContentValues values = getContentValues(mGameDownload);
			insert(values);
		}
	}

	/**
	 * Clears the whole table on the shared DBHelper's writable database rather than through the
	 * content URI, holding DataProvider.DBLock for the delete.
	 */
	public int deleteAll() {
		synchronized (DataProvider.DBLock) {
			DBHelper mDBHelper = DataProvider.getDBHelper();
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			return db.delete(GameDownloadDBInfo.TABLE_NAME, null, null);
		}
	}

	/**
	 * Rows with FINISH exactly 3, highest CREATETIME first.
	 */
	public CursorLoader getCursorLoaderDone() {
		return new CursorLoader(getContext(), getContentUri(), null,
				GameDownloadDBInfo.FINISH + "= ?",
				new String[] { String.valueOf(3) },
				GameDownloadDBInfo.CREATETIME + " DESC");
	}
	
	/**
	 * Same as the Done loader but for FINISH exactly 4.
	 */
	public CursorLoader getCursorLoaderInstalled() {
		return new CursorLoader(getContext(), getContentUri(), null,
				GameDownloadDBInfo.FINISH + "= ?",
				new String[] { String.valueOf(4) },
				GameDownloadDBInfo.CREATETIME + " DESC");
	}
	
	/**
	 * Uses < instead of =, so with the argument 3 it picks every FINISH below 3, including the 1
	 * and 2 written by update and pauseAll.
	 */
	public CursorLoader getCursorLoaderDoing() {
		return new CursorLoader(getContext(), getContentUri(), null,
				GameDownloadDBInfo.FINISH + "< ?",
				new String[] { String.valueOf(3) },
				GameDownloadDBInfo.CREATETIME + " DESC");
	}
	
	/**
	 * Column names and SQLite types for the download table; the private constructor keeps it a
	 * holder of constants.
	 */
	public static final class GameDownloadDBInfo implements BaseColumns {
		private GameDownloadDBInfo() {
		};

		public static final String TABLE_NAME = "gamedetaillist";

		public static final String ID = "id";
		public static final String FINISH = "finish";
		public static final String IMAGE = "image";
		public static final String PACK = "pack";
		public static final String NAME = "name";
		public static final String OBB = "obb";
		public static final String OBBLINK = "obblink";
		public static final String OBBPATH = "obbpath";
		public static final String APKLINK = "apklink";
		public static final String APKPATH = "apkpath";
		public static final String CREATETIME = "createtime";

		/**
		 * Declares each column with its SQLite type, in the same order as the name constants
		 * above.
		 */
		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(ID, DataType.INTEGER)
				.addColumn(FINISH, DataType.INTEGER)
				.addColumn(IMAGE, DataType.TEXT)
				.addColumn(PACK, DataType.TEXT)
				.addColumn(NAME, DataType.TEXT)
				.addColumn(OBB, DataType.INTEGER)
				.addColumn(OBBLINK, DataType.TEXT)
				.addColumn(OBBPATH, DataType.TEXT)
				.addColumn(APKLINK, DataType.TEXT)
				.addColumn(APKPATH, DataType.TEXT)
				.addColumn(CREATETIME, DataType.INTEGER);
	}
}
