package com.prilanor.pujia.dao;

/**
 * A column of an SQLiteTable: its name and SQLite type.
 */
public class Column {
	public static enum DataType {
		NULL, INTEGER, REAL, TEXT, BLOB
	}

	private final String mName;
	private final DataType mType;

	public Column(String name, DataType type) {
		mName = name;
		mType = type;
	}

	@Override
	public String toString() {
		return mName + " " + mType.name();
	}
}
