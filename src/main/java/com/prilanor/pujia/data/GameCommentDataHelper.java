/*
 * Caches game comments in the gamecomment table behind DataProvider's GAMECOMMENT content URI.
 * bulkInsert maps each new GameComment through getContentValues and skips ids that have() finds
 * already stored, running one query per comment. getCursorLoader reads back the comments for one
 * link value, highest id first. deleteAll empties the table directly on the writable database
 * under DataProvider.DBLock instead of going through the content URI.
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
import com.prilanor.pujia.mobel.GameComment;

import java.util.ArrayList;
import java.util.List;

public class GameCommentDataHelper extends BaseDataHelper {

	public GameCommentDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return DataProvider.GAMECOMMENT_CONTENT_URI;
	}

	private ContentValues getContentValues(GameComment feed) {
		ContentValues values = new ContentValues();

		values.put(GameCommentDBInfo.ID, feed.getComment_id());
		values.put(GameCommentDBInfo.NAME, feed.getUser_name());
		values.put(GameCommentDBInfo.CREATEON, feed.getCreated_on());
		values.put(GameCommentDBInfo.CONTENT, feed.getContent());
		values.put(GameCommentDBInfo.ICON, feed.getUser_gravatar());
		// The hot flag is stored as 1 or 0 in the HOST column, which the table declares as TEXT.
		values.put(GameCommentDBInfo.HOST, feed.isHot() ? 1 : 0);
		values.put(GameCommentDBInfo.LINK, feed.getLink());
		return values;
	}

	/**
	 * Only rows whose LINK equals the argument are returned, with the int passed as a string bind
	 * argument.
	 */
	public CursorLoader getCursorLoader(int link) {
		return new CursorLoader(getContext(), getContentUri(), null,
				GameCommentDBInfo.LINK + "= ?",
				new String[] { String.valueOf(link) }, GameCommentDBInfo.ID + " DESC");
	}

	// 返回 true 表示该 id 尚未存储
	public boolean have(int id) {
		GameComment feed = null;
		Cursor cursor = query(null, GameCommentDBInfo.ID + "= ?",
				new String[] { String.valueOf(id) }, null);
		if (cursor.moveToFirst()) {
			feed = GameComment.fromCursor(cursor);
		}
		cursor.close();
		return feed == null;
	}
	/**
	 * Stored ids are skipped, not refreshed. Two entries with the same new id in one list are both
	 * inserted, because every have() check runs before the insert.
	 */
	public void bulkInsert(List<GameComment> feedList) {
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		ContentValues values;

		for (GameComment feed : feedList) {
			if (have(feed.getComment_id())) {
				values = getContentValues(feed);
				valuesList.add(values);
			}
		}
		ContentValues[] valuesArray = new ContentValues[valuesList.size()];
		bulkInsert(valuesList.toArray(valuesArray));
	}

	
	/**
	 * Returns the number of rows removed.
	 */
	public int deleteAll() {
		int result = 0;
		synchronized (DataProvider.DBLock) {
			DBHelper mDbHelper = DataProvider.getDBHelper();
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			result = db.delete(GameCommentDBInfo.TABLE_NAME, null, null);
		}
		return result;
	}

	public static final class GameCommentDBInfo implements BaseColumns {

		private GameCommentDBInfo() {
		}

		public static final String TABLE_NAME = "gamecomment";
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String CREATEON = "createtime";
		public static final String ICON = "icon";
		public static final String CONTENT = "content";
		public static final String HOST = "host";
		public static final String LINK = "link";

		public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
				.addColumn(ID, Column.DataType.INTEGER)
				.addColumn(NAME, Column.DataType.TEXT)
				.addColumn(CREATEON, Column.DataType.TEXT).addColumn(ICON, Column.DataType.TEXT)
				.addColumn(CONTENT, Column.DataType.TEXT)
				.addColumn(HOST, Column.DataType.TEXT)
				.addColumn(LINK, Column.DataType.INTEGER);

	}

}
