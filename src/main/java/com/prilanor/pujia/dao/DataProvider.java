/*
 * Routes content URIs under one authority to SQLite tables in the database that DBHelper opens,
 * and serves query, insert, update and delete on them. Each of these four resolves the table
 * through sUriMatcher and matchTable, takes the shared DBLock, and then runs against the single
 * static DBHelper. Writes run inside a transaction, and afterwards observers of the URI are
 * notified. Cursors returned by query watch that same URI, so registered observers learn of later
 * writes through it.
 */
package com.prilanor.pujia.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.prilanor.pujia.App;

public class DataProvider extends ContentProvider {

	/**
	 * Log tag, used only when insert catches an exception.
	 */
	static final String TAGG = DataProvider.class.getSimpleName();

	public static final String AUTHORITY = "com.prilanor.pujia.provider";

	public static final String PATH_GAMEDOWNLOAD = "/gamedownload";
	public static final String PATH_GAMETAG2 = "/gametag2";
	public static final String PATH_BBS = "/bbs";
	public static final String PATH_BBSTOPIC = "/bbstopic";
	public static final String PATH_BBSLORD = "/bbslord";
	public static final String PATH_GAMECOMMENT = "/gamecomment";
	public static final String PATH_GAMEDETAIL = "/gamedetail";
	public static final String PATH_TAG = "/tag";
	public static final String PATH_BELLEPICTURE = "/bellepicture";
	public static final String PATH_GAME3 = "/game3";
	public static final String PATH_CARTOONPICTURE = "/cartoonpicture";
	public static final String PATH_IKONPICTURE = "/ikonpicture";
	public static final String PATH_PICTURE = "/picture";

	public static final String SCHEME = "content://";

	/**
	 * Public static monitor. query, insert, update and delete each synchronize on it, so within
	 * this process only one of them touches the database at a time. Other code in the process can
	 * lock it as well to run in step with the provider.
	 */
	public static final Object DBLock = new Object();

	public static final Uri GAMEDOWNLOAD_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_GAMEDOWNLOAD);
	public static final Uri BBS_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
			+ PATH_BBS);
	public static final Uri BBSTOPIC_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
			+ PATH_BBSTOPIC);
	public static final Uri BBSLORD_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
			+ PATH_BBSLORD);
	public static final Uri GAMECOMMENT_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_GAMECOMMENT);
	public static final Uri GAMEDETAIL_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_GAMEDETAIL);
	public static final Uri TAG_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
			+ PATH_TAG);
	public static final Uri BELLEPICTURE_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_BELLEPICTURE);
	public static final Uri GAME3_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_GAME3);
	public static final Uri GAMETAG2_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
			+ PATH_GAMETAG2);
	public static final Uri CARTOONPICTURE_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_CARTOONPICTURE);
	public static final Uri IKONPICTURE_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_IKONPICTURE);
	public static final Uri PICTURE_CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_PICTURE);

	/**
	 * MIME types returned by getType. This one uses the cursor.item prefix, while the rest below
	 * use cursor.dir.
	 */
	public static final String GAMEDOWNLOAD_CONTENT_TYPE = "vnd.android.cursor.item/vnd.com.lyl.pujia.gamedownlaod";
	public static final String BBS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.bbs";
	public static final String BBSTOPIC_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.bbstopic";
	public static final String GAMECOMMENT_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.gamecomment";
	public static final String GAMEDETAIL_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.gamedetail";
	public static final String TAG_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.tag";
	public static final String BELLEPICTURE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.bellepicture";
	public static final String GAME3_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.game3";
	public static final String GAMETAG2_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.gametag2";
	public static final String CARTOONPICTURE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.cartoonpicture";
	public static final String IKONPICTURE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.ikonpicture";
	public static final String PICTURE_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lyl.pujia.picture";

	/**
	 * Only the bare collection paths are registered. A URI with an id appended, such as the one
	 * insert returns, therefore gets NO_MATCH, and matchTable and getType reject it.
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * Match codes only need to be distinct from each other and from UriMatcher.NO_MATCH. Their
	 * values carry no other meaning.
	 */
	private static final int GAMEDOWNLOAD = 1;
	private static final int BBSLORD = 2;
	private static final int BBS = 3;
	private static final int BBSTOPIC = 4;
	private static final int GAMECOMMENT = 5;
	private static final int GAMEDETAIL = 7;
	private static final int TAG = 8;
	private static final int BELLEPICTURE = 9;
	private static final int GAME3 = 10;
	private static final int GAMETAG2 = 11;
	private static final int CARTOONPICTURE = 12;
	private static final int IKONPICTURE = 13;
	private static final int PICTURE = 14;

	/**
	 * Built lazily from the application context rather than the provider's own context, and shared
	 * by all provider instances.
	 */
	private static DBHelper mDBHelper;

	/**
	 * The null check is not synchronized itself. Inside this class it is only reached while DBLock
	 * is held.
	 */
	public static DBHelper getDBHelper() {
		if (mDBHelper == null) {
			mDBHelper = new DBHelper(App.getContext());
		}
		return mDBHelper;
	}

	static {
		// addURI takes a path without a leading slash, so substring(1) turns "/game3" into
		// "game3".
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sUriMatcher.addURI(AUTHORITY,
				PATH_GAME3.substring(1), GAME3);
		sUriMatcher.addURI(AUTHORITY,
				PATH_GAMEDOWNLOAD.substring(1), GAMEDOWNLOAD);
		sUriMatcher.addURI(AUTHORITY,
				PATH_BBS.substring(1), BBS);
		sUriMatcher.addURI(AUTHORITY,
				PATH_BBSTOPIC.substring(1), BBSTOPIC);
		sUriMatcher.addURI(AUTHORITY,
				PATH_BBSLORD.substring(1), BBSLORD);
		sUriMatcher.addURI(AUTHORITY,
				PATH_GAMECOMMENT.substring(1), GAMECOMMENT);
		sUriMatcher.addURI(AUTHORITY,
				PATH_GAMETAG2.substring(1), GAMETAG2);
		sUriMatcher.addURI(AUTHORITY,
				PATH_GAMEDETAIL.substring(1), GAMEDETAIL);
		sUriMatcher.addURI(AUTHORITY,
				PATH_TAG.substring(1), TAG);
		sUriMatcher.addURI(AUTHORITY,
				PATH_BELLEPICTURE.substring(1), BELLEPICTURE);
		sUriMatcher.addURI(AUTHORITY,
				PATH_CARTOONPICTURE.substring(1), CARTOONPICTURE);
		sUriMatcher.addURI(AUTHORITY,
				PATH_IKONPICTURE.substring(1), IKONPICTURE);
		sUriMatcher.addURI(AUTHORITY,
				PATH_PICTURE.substring(1), PICTURE);
	}

	@Override
	public boolean onCreate() {

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Selection, arguments, projection and sort order pass straight to SQLite. Grouping,
		// having and limit are never applied.
		synchronized (DBLock) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			String tableName = matchTable(uri);
			qb.setTables(tableName);
			SQLiteDatabase db = getDBHelper().getReadableDatabase();
			Cursor c = qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder);
			// Ties the cursor to the request URI, so the notifyChange calls in insert, update and
			// delete for the same URI reach its observers.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case GAMEDOWNLOAD:
			return GAMEDOWNLOAD_CONTENT_TYPE;
		case BBS:
			return BBS_CONTENT_TYPE;
		case BBSTOPIC:
			return BBSTOPIC_CONTENT_TYPE;
		case GAMECOMMENT:
			return GAMECOMMENT_CONTENT_TYPE;
		case GAMEDETAIL:
			return GAMEDETAIL_CONTENT_TYPE;
		case TAG:
			return TAG_CONTENT_TYPE;
		case BELLEPICTURE:
			return BELLEPICTURE_CONTENT_TYPE;
		case GAME3:
			return GAME3_CONTENT_TYPE;
		case GAMETAG2:
			return GAMETAG2_CONTENT_TYPE;
		case CARTOONPICTURE:
			return CARTOONPICTURE_CONTENT_TYPE;
		case IKONPICTURE:
			return IKONPICTURE_CONTENT_TYPE;
		case PICTURE:
			return PICTURE_CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		synchronized (DBLock) {
			String tableName = matchTable(uri);
			SQLiteDatabase db = getDBHelper().getWritableDatabase();
			// db.insert returns -1 on failure. If it throws instead, rowId stays 0 and the
			// transaction ends without being marked successful, so it is rolled back. Either way
			// the rowId > 0 test fails and SQLException is thrown.
			long rowId = 0;
			db.beginTransaction();
			try {
				rowId = db.insert(tableName, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAGG, e.getMessage());
			} finally {
				db.endTransaction();
			}
			if (rowId > 0) {
				Uri rowUri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(uri, null);
				return rowUri;
			}
			throw new SQLException("Failed to insert row into " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		synchronized (DBLock) {
			SQLiteDatabase db = getDBHelper().getWritableDatabase();
			// If db.delete throws, endTransaction rolls back and the exception propagates, so the
			// -1 is never returned. Passing a null selection deletes every row in the table.
			int count = -1;
			String tableName = matchTable(uri);
			db.beginTransaction();
			try {
				count = db.delete(tableName, selection, selectionArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Notifies even when count is 0.
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		synchronized (DBLock) {
			SQLiteDatabase db = getDBHelper().getWritableDatabase();
			String tableName = matchTable(uri);
			// As in delete, an exception from db.update leaves through the finally block after
			// rollback, and observers are notified whatever the count.
			int count = -1;
			db.beginTransaction();
			try {
				count = db.update(tableName, values, selection, selectionArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	/**
	 * Maps a matched URI to its table name, for example /tag to code 8 to "tagtable". Table names
	 * need not follow the path; GAMEDOWNLOAD maps to "gamedetaillist". An unregistered URI throws
	 * IllegalArgumentException. query and insert call this before opening the database, while
	 * update and delete open it first.
	 */
	private String matchTable(Uri uri) {
		String tableName;
		switch (sUriMatcher.match(uri)) {
		case GAME3:
			tableName = "game3list";
			break;
		case GAMEDOWNLOAD:
			tableName = "gamedetaillist";
			break;
		case BBS:
			tableName = "bbslist";
			break;
		case BBSTOPIC:
			tableName = "bbstopic";
			break;
		case BBSLORD:
			tableName = "bbslord";
			break;
		case GAMECOMMENT:
			tableName = "gamecomment";
			break;
		case GAMETAG2:
			tableName = "gametag2list";
			break;
		case GAMEDETAIL:
			tableName = "gamedetail";
			break;
		case TAG:
			tableName = "tagtable";
			break;
		case BELLEPICTURE:
			tableName = "bellepicture";
			break;
		case CARTOONPICTURE:
			tableName = "cartoonpicture";
			break;
		case IKONPICTURE:
			tableName = "ikonpicture";
			break;
		case PICTURE:
			tableName = "picture";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return tableName;
	}
}
