package com.prilanor.pujia.dao;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

/**
 * A table definition built column by column. create() adds the _id key that the CursorAdapters
 * need; the declared columns get no constraint.
 */
public class SQLiteTable {
	private final String mTableName;
	private final ArrayList<Column> mColumns = new ArrayList<Column>();

	public SQLiteTable(String tableName) {
		mTableName = tableName;
	}

	public SQLiteTable addColumn(String name, Column.DataType type) {
		mColumns.add(new Column(name, type));
		return this;
	}

	public void create(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
				.append(" (").append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Column column : mColumns) {
			sql.append(", ").append(column);
		}
		db.execSQL(sql.append(")").toString());
	}
}
