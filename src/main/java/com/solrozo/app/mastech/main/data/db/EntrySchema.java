/*
 * Builds a table description from an Entry subclass by reflection and uses it for DDL and writes.
 * The constructor reads the table name and collects the fields marked @Column. createTables emits
 * the _id autoincrement key plus one column per field and one index per indexed field.
 * insertOrReplace copies the field values into ContentValues for SQLiteDatabase.replace.
 */
package com.solrozo.app.mastech.main.data.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Table, columns and indexes of an Entry class, read from its @Entry.Table and @Entry.Column
 * annotations.
 */
public final class EntrySchema {

	private final String mTableName;
	private final ArrayList<Field> mFields = new ArrayList<Field>();

	public EntrySchema(Class<? extends Entry> clazz) {
		mTableName = clazz.getAnnotation(Entry.Table.class).value();
		// getFields returns public fields only, inherited ones included, so a non-public @Column
		// field is skipped. A class without @Entry.Table fails one line earlier with a
		// NullPointerException.
		for (Field field : clazz.getFields()) {
			if (field.getAnnotation(Entry.Column.class) != null) {
				mFields.add(field);
			}
		}
	}

	public String getTableName() {
		return mTableName;
	}

	public void createTables(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(mTableName).append(" (")
				.append(Entry.Columns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : mFields) {
			// For example, a String field marked @Column("unit") adds ", unit TEXT", a long field
			// adds INTEGER and a byte[] field adds BLOB.
			sql.append(", ").append(columnName(field)).append(" ").append(sqlType(field.getType()));
		}
		db.execSQL(sql.append(")").toString());
		for (Field field : mFields) {
			if (field.getAnnotation(Entry.Column.class).indexed()) {
				String column = columnName(field);
				// For table t and indexed column c, the index is named t_index_c.
				db.execSQL("CREATE INDEX " + mTableName + "_index_" + column + " ON " + mTableName + " (" + column + ")");
			}
		}
	}

	public void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + mTableName);
	}

	/**
	 * Returns the row id of the written row, or -1 when the write failed.
	 */
	public long insertOrReplace(SQLiteDatabase db, Entry entry) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : mFields) {
				Object value = field.get(entry);
				String column = columnName(field);
				if (value == null) {
					values.putNull(column);
				} else if (value instanceof byte[]) {
					values.put(column, (byte[]) value);
				} else if (value instanceof String) {
					values.put(column, (String) value);
				} else {
					// Any other non-null value must be a Number, and it is stored as a long. A
					// Boolean throws ClassCastException, and a double 2.7 is stored as 2.
					values.put(column, ((Number) value).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		// Returns the new row id, or -1 if SQLiteDatabase.replace fails.
		return db.replace(mTableName, Entry.Columns._ID, values);
	}

	private static String columnName(Field field) {
		return field.getAnnotation(Entry.Column.class).value();
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == byte[].class) {
			return "BLOB";
		}
		return "INTEGER";
	}
}
