package com.solrozo.app.mastech.main.data.db.bean;

import android.database.Cursor;

import com.solrozo.app.mastech.main.data.db.MeterRecordCache.MeterRecordItemEntry;
import com.solrozo.app.mastech.main.data.db.Persistent;

/**
 * In-memory form of one meter_record_items row: one reading of a record.
 */
public final class MeterRecordItem implements Persistent<MeterRecordItemEntry> {

	/** Position of the reading in its record, from 1. */
	public int index;
	/** When the reading arrived, in milliseconds since the epoch. */
	public long receivedTime;
	/** The frame the reading was parsed from. */
	public byte[] data;
	/** The reading as shown. */
	public String number;
	public String unit;
	/** Milliseconds since the reading before it. */
	public long timeDiff;
	/** The meter's alias or id; not stored, a stored item shows its parent's. */
	public String deviceId;
	/** The record the item belongs to. */
	public MeterRecord parent;

	@Override
	public MeterRecordItemEntry toPersistence() {
		// recordId is set by saveRecord from the parent's new row id.
		MeterRecordItemEntry entry = new MeterRecordItemEntry();
		entry.index = index;
		entry.receivedTime = receivedTime;
		entry.data = data;
		entry.number = number;
		entry.unit = unit;
		entry.timeDiff = timeDiff;
		return entry;
	}

	@Override
	public void fromCursor(Cursor cursor) {
		if (cursor == null) {
			return;
		}
		index = cursor.getInt(cursor.getColumnIndex(MeterRecordItemEntry.Columns.INDEX));
		receivedTime = cursor.getLong(cursor.getColumnIndex(MeterRecordItemEntry.Columns.RECEIVED_TIME));
		data = cursor.getBlob(cursor.getColumnIndex(MeterRecordItemEntry.Columns.DATA));
		number = cursor.getString(cursor.getColumnIndex(MeterRecordItemEntry.Columns.NUMBER));
		unit = cursor.getString(cursor.getColumnIndex(MeterRecordItemEntry.Columns.UNIT));
		timeDiff = cursor.getLong(cursor.getColumnIndex(MeterRecordItemEntry.Columns.TIME_DIFF));
	}
}
