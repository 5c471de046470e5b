// Stand-in for couchbase-lite-android's SQLite storage engine: not the real library. It runs
// couchbase-lite-java-core's SQL on android.database.sqlite. The real one registers Couchbase's own
// collations (JSON, JSON_RAW, JSON_ASCII, REVID) in a native sqlite build that is not here, so
// they are dropped from the SQL and SQLite's byte order is used: exact key and revision lookups
// are the same, but view keys sort as their JSON text and revision ids as text.
package com.couchbase.lite.android;

import android.database.sqlite.SQLiteDatabase;

import com.couchbase.lite.storage.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;

import java.util.Map;

public class AndroidSQLiteStorageEngine implements SQLiteStorageEngine {

	private SQLiteDatabase database;

	private static String plain(String sql) {
		// Couchbase's own collations are stripped here, so SQLite sorts those columns by plain
		// byte order instead. The match ignores case and takes the whitespace before COLLATE with
		// it: "ORDER BY key COLLATE JSON DESC" becomes "ORDER BY key DESC". The closing \b leaves
		// a longer name such as COLLATE JSONX in place.
		return sql.replaceAll("(?i)\\s+COLLATE\\s+(JSON_RAW|JSON_ASCII|JSON|REVID)\\b", "");
	}

	private static android.content.ContentValues toAndroid(ContentValues values) {
		android.content.ContentValues result = new android.content.ContentValues();
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			Object value = entry.getValue();
			String key = entry.getKey();
			if (value == null) result.putNull(key);
			else if (value instanceof byte[]) result.put(key, (byte[]) value);
			else if (value instanceof Boolean) result.put(key, (Boolean) value);
			else if (value instanceof Double || value instanceof Float) result.put(key, ((Number) value).doubleValue());
			else if (value instanceof Number) result.put(key, ((Number) value).longValue());
			else result.put(key, value.toString());
		}
		return result;
	}

	@Override
	public boolean open(String path) {
		try {
			database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}

	@Override
	public int getVersion() {
		return database.getVersion();
	}

	@Override
	public void setVersion(int version) {
		database.setVersion(version);
	}

	@Override
	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	@Override
	public void beginTransaction() {
		database.beginTransaction();
	}

	@Override
	public void endTransaction() {
		database.endTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	@Override
	public void execSQL(String sql) throws SQLException {
		try {
			database.execSQL(plain(sql));
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void execSQL(String sql, Object[] bindArgs) throws SQLException {
		try {
			database.execSQL(plain(sql), bindArgs);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		final android.database.Cursor cursor;
		try {
			cursor = database.rawQuery(plain(sql), selectionArgs);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
		return new Cursor() {
			public boolean moveToNext() { return cursor.moveToNext(); }
			public boolean isAfterLast() { return cursor.isAfterLast(); }
			public String getString(int columnIndex) { return cursor.getString(columnIndex); }
			public int getInt(int columnIndex) { return cursor.getInt(columnIndex); }
			public long getLong(int columnIndex) { return cursor.getLong(columnIndex); }
			public byte[] getBlob(int columnIndex) { return cursor.getBlob(columnIndex); }
			public void close() { cursor.close(); }
			public boolean isNull(int columnIndex) { return cursor.isNull(columnIndex); }
		};
	}

	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return database.insert(table, nullColumnHack, toAndroid(values));
	}

	@Override
	public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
		// Couchbase's CONFLICT_ codes are SQLiteDatabase's.
		try {
			return database.insertWithOnConflict(table, nullColumnHack, toAndroid(initialValues), conflictAlgorithm);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return database.update(table, toAndroid(values), whereClause, whereArgs);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return database.delete(table, whereClause, whereArgs);
		} catch (android.database.SQLException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void close() {
		database.close();
	}
}
