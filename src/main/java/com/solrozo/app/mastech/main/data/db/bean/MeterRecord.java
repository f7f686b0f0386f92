/*
 * Carries one recording's metadata between code and the meter_records table. toPersistence copies
 * the fields into a MeterRecordEntry for saving, and fromCursor fills them back from a query row,
 * including the row id. Equality, hash and toString depend only on that id.
 */
package com.solrozo.app.mastech.main.data.db.bean;

import android.database.Cursor;

import com.solrozo.app.mastech.main.data.db.MeterRecordCache.MeterRecordEntry;
import com.solrozo.app.mastech.main.data.db.Persistent;

import java.io.Serializable;

public final class MeterRecord implements Serializable, Persistent<MeterRecordEntry>  {
	private static final long serialVersionUID = -6317664582408748857L;

    public String fileName;
    public long saveTime;
    public String deviceId;
    public long id;
    public String gear;
	
	@Override
	public boolean equals(Object o) {
		// Two records are equal when their row ids match, whatever their other fields hold. Any
		// other object falls back to identity.
		if (o instanceof MeterRecord) {
			MeterRecord r = (MeterRecord)o;
			return id == r.id;
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// By row id, as equals is.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public MeterRecordEntry toPersistence() {
		// id is not copied into the entry.
		MeterRecordEntry entry = new MeterRecordEntry();
		entry.fileName = fileName;
		entry.saveTime = saveTime;
		entry.deviceId = deviceId;
		entry.gear = gear;
		return entry;
	}

	@Override
	public void fromCursor(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		// Columns are looked up by name, so the cursor must sit on a row that has all five
		// meter_records columns.
		id = cursor.getLong(cursor.getColumnIndex(MeterRecordEntry.Columns._ID));
		fileName = cursor.getString(cursor.getColumnIndex(MeterRecordEntry.Columns.FILE_NAME));
		saveTime = cursor.getLong(cursor.getColumnIndex(MeterRecordEntry.Columns.SAVE_TIME));
		deviceId = cursor.getString(cursor.getColumnIndex(MeterRecordEntry.Columns.DEVICE_ID));
		gear = cursor.getString(cursor.getColumnIndex(MeterRecordEntry.Columns.GEAR));
	}
	
	@Override
	public String toString() {
		// Shows only the row id, so two records with equal ids print alike.
		return "record id: " + id;
	}
}
