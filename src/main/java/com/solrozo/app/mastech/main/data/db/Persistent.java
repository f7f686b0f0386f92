package com.solrozo.app.mastech.main.data.db;

import android.database.Cursor;

/**
 * A bean that is stored as one row of the table of its Entry class.
 */
public interface Persistent<T extends Entry> {

	T toPersistence();

	void fromCursor(Cursor cursor);
}
