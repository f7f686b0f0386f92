/*
 * Stores meter recordings in an SQLite database: one meter_records row per recording and one
 * meter_record_items row per reading, with each item pointing at its record through record_id. A
 * single shared instance comes from getInstance, and its DatabaseHelper creates both tables from
 * their schemas on first open. saveRecord writes a record with all its items in one transaction
 * and returns the new row id, which is the id that updateFileNameByRecordId,
 * queryAllRecordItemsByRecordId and deleteRecordAndItems take. The query methods turn cursor rows
 * back into MeterRecord and MeterRecordItem objects through their fromCursor methods and link each
 * item to a parent record.
 */
package com.solrozo.app.mastech.main.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

public final class MeterRecordCache implements Closeable {

	private static final String DB_NAME = "mastech";
	private static final String TAG = "MeterRecordCache";
	/**
	 * Gates the debug log lines in deleteRecordAndItems.
	 */
	private static final boolean D = true;
	
	private final LruCache<Long, CacheEntry> mEntryCache = new LruCache<Long, CacheEntry>(LRU_CAPACITY);
	private DatabaseHelper mDbHelper;
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static MeterRecordCache sInstance;
	private static final int LRU_CAPACITY = 2;
	
	/**
	 * Row of meter_records, with file_name and save_time indexed. SCHEMA is built from this class
	 * and is what the helper and the save and query code use for table creation, inserts and the
	 * table name.
	 */
	@Entry.Table("meter_records")
	public static class MeterRecordEntry extends Entry {
	    public static final EntrySchema SCHEMA = new EntrySchema(MeterRecordEntry.class);
	    
	    public static interface Columns extends Entry.Columns {
	        public static final String FILE_NAME = "file_name";
	        public static final String SAVE_TIME = "save_time";
	        public static final String DEVICE_ID = "device_id";
	        public static final String GEAR = "gear";
	    }
	    
	    @Column(value = Columns.FILE_NAME, indexed = true)
	    public String fileName;
	    
	    @Column(value = Columns.SAVE_TIME, indexed = true)
	    public long saveTime;
	    
	    @Column(Columns.DEVICE_ID)
	    public String deviceId;
	    
	    @Column(Columns.GEAR)
	    public String gear;
	    
	    public String toString() {
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("file_name:").append(fileName).append(",").append("save_time:")
	    	.append(saveTime).append(",").append("deviceId:").append(deviceId).append(",")
	    	.append("gear:").append(gear);
	    	return sb.toString();
	    }
	}
	
    @Entry.Table("meter_record_items")
    public static class MeterRecordItemEntry extends Entry {
    
	    public static final EntrySchema SCHEMA = new EntrySchema(MeterRecordItemEntry.class);
		
		public static interface Columns extends Entry.Columns {
	        /**
	         * The column name carries a trailing underscore because bare INDEX is an SQL keyword.
	         */
	        public static final String INDEX = "index_";
	        public static final String RECEIVED_TIME = "received_time";
			public static final String DATA = "data";
	        public static final String RECORD_ID = "record_id";
	        public static final String NUMBER = "number";
	        public static final String UNIT = "unit";
	        public static final String TIME_DIFF = "time_diff";
		}
		
		@Column(Columns.INDEX)
		public int index;
		
	    @Column(Columns.RECEIVED_TIME)
	    public long receivedTime;
	    
	    @Column(Columns.DATA)
	    public byte[] data;
	    
	    /**
	     * Links an item to meter_records._id. saveRecord fills it with the id just inserted, and
	     * the join and per-record queries match on it.
	     */
	    @Column(value = Columns.RECORD_ID, indexed = true)
	    public long recordId;
	    
	    @Column(Columns.NUMBER)
	    public String number;
	    
	    @Column(Columns.UNIT)
	    public String unit;
	    
	    @Column(Columns.TIME_DIFF)
	    public long timeDiff;
	}
	
	/**
	 * Pairs one record entry with its item entries.
	 */
	public static final class CacheEntry {
		private CacheEntry(MeterRecordEntry record, ArrayList<MeterRecordItemEntry> items) {
			this.record = record;
			this.items = items;
		}

		private CacheEntry() {
		}

	    public MeterRecordEntry record;
	    public ArrayList<MeterRecordItemEntry> items;
	}
    
	/**
	 * Opens the database file named by DB_NAME at version 1.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {
		
		public static final int DATABASE_VERSION = 1;
		
		public DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			MeterRecordEntry.SCHEMA.createTables(db);
			MeterRecordItemEntry.SCHEMA.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// SQLiteOpenHelper versions are at least 1, so any upgrade drops both tables and
			// recreates them, discarding the stored recordings.
			if (newVersion > 0) {
				MeterRecordEntry.SCHEMA.dropTables(db);
				MeterRecordItemEntry.SCHEMA.dropTables(db);
			    onCreate(db);
			}
		}
		
	}
	
	public MeterRecordCache(Context context) {
		mDbHelper = new DatabaseHelper(context, DB_NAME);
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance. A null context gives
	 * null, and after the first call the context argument is not otherwise used.
	 */
	public synchronized static MeterRecordCache getInstance(Context context) {
		if (context == null) {
			return null;
		}

		if (sInstance == null) {
			sInstance = new MeterRecordCache(context);
		}
		
		return sInstance;
	}

	/**
	 * All items are taken to belong to one recording: the parent of the first item is saved as the
	 * record for all of them. Returns the new record row id, or -1 when the list is null or empty,
	 * the first item has no parent, or any insert fails.
	 */
	public long saveRecord(ArrayList<MeterRecordItem> items) {
		
		if (mDbHelper == null) {
			return -1;
		}
		
		if (items == null || items.isEmpty()) {
			return -1;
		}
		
		MeterRecord record = items.get(0).parent;
		
		if (record == null || items == null || items.isEmpty()) {
			return -1;
		}
		
		long recordId = -1;
		
		SQLiteDatabase database = mDbHelper.getWritableDatabase();
	    int size = items.size();
		
	    // The record and its items go in one transaction so that a failed item insert leaves no
	    // partial recording. Example: with 3 items of which only 2 inserts return a non-negative
	    // id, successCount is 2, the transaction is not marked successful, endTransaction rolls
	    // everything back and -1 is returned.
	    database.beginTransaction();
		try {
	    	recordId = MeterRecordEntry.SCHEMA.insertOrReplace(database, record.toPersistence());
			
		    int successCount = 0;
		    for (MeterRecordItem item : items) {
		    	MeterRecordItemEntry entry = item.toPersistence();
		    	// Each item points at the record row just inserted.
		    	entry.recordId = recordId;
		    	long ret = MeterRecordItemEntry.SCHEMA.insertOrReplace(database, entry);
		    	if (ret >= 0) {
		    		successCount++;
		    	}
		    }
		    
		    if (recordId >= 0 && successCount == size) {
		        database.setTransactionSuccessful();
		    } else {
				recordId = -1;
		    }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "",e);
			recordId = -1;
		} finally {
			// Runs on every path, and without setTransactionSuccessful it rolls the work back.
			database.endTransaction();
		}
		
		return recordId;
	}
	
	public ArrayList<MeterRecordItem> queryAllRecordItems() {
		if (mDbHelper == null) {
			return null;
		}
		ArrayList<MeterRecordItem> items = null;
		SQLiteDatabase database = mDbHelper.getReadableDatabase();
		// The WHERE clause keeps only items whose record_id matches a record row, so items with no
		// record are left out. The query states no row order.
		String query = "SELECT * FROM meter_record_items LEFT OUTER JOIN meter_records WHERE meter_record_items.record_id==meter_records._id";
		Cursor cursor = database.rawQuery(query, null);
		try {
			if (cursor != null) {
				items = parseCursor(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return items;
	}
	
	/**
	 * Each item gets the MeterRecord of its own record_id, built from its row.
	 */
	private ArrayList<MeterRecordItem> parseCursor(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		ArrayList<MeterRecordItem> items = new ArrayList<MeterRecordItem>(cursor.getCount());
		// parent is reused while consecutive rows share a record_id, so those items hold the same
		// MeterRecord object. Example: rows with record_id 5, 5, 7 yield two MeterRecord objects,
		// and a later 5 after the 7 would get a third.
		MeterRecord parent = null;
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (parent == null || parent.id != cursor.getLong(cursor.getColumnIndex(MeterRecordItemEntry.Columns.RECORD_ID))) {
				parent = new MeterRecord();
				parent.fromCursor(cursor);
			}
			MeterRecordItem item = new MeterRecordItem();
			item.fromCursor(cursor);
			item.parent = parent;
			items.add(item);
		}
		return items;
	}
	
	public boolean updateFileNameByRecordId(long recordId, String name) {
		boolean ret = false;
		// Null or empty names and negative ids are refused without touching the database.
		if (TextUtils.isEmpty(name)) {
			return ret;
		}
		
		if (recordId < 0) {
			return ret;
		}
		
		SQLiteDatabase database = mDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(MeterRecordEntry.Columns.FILE_NAME, name);
		int rows = database.update(MeterRecordEntry.SCHEMA.getTableName(), values, MeterRecordEntry.Columns._ID + "=?", new String[] { String.valueOf(recordId) });
		// Success means exactly one row matched the _id; zero rows gives false.
		if (rows == 1) {
			ret = true;
		}
		return ret;
	}
	
	public ArrayList<MeterRecord> queryAllRecords() {
		if (mDbHelper == null) {
			return null;
		}
		ArrayList<MeterRecord> records = new ArrayList<MeterRecord>();
		SQLiteDatabase database = mDbHelper.getReadableDatabase();
		// Newest recordings come first.
		final String orderBy = MeterRecordEntry.Columns.SAVE_TIME + " " + "DESC"; 
		Cursor cursor = database.query(MeterRecordEntry.SCHEMA.getTableName(), null, 
				null, null, null, null, orderBy, null);
		try {
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					MeterRecord record = new MeterRecord();
					record.fromCursor(cursor);
					records.add(record);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return records;
	}
	
	public ArrayList<MeterRecordItem> queryAllRecordItemsByRecordId(long recordId) {
		if (mDbHelper == null) {
			return null;
		}
		ArrayList<MeterRecordItem> items = new ArrayList<MeterRecordItem>();
		SQLiteDatabase database = mDbHelper.getReadableDatabase();
		// Items come ordered by their index column ascending. An id with no items gives an empty
		// list.
		Cursor cursor = database.query(MeterRecordItemEntry.SCHEMA.getTableName(), null, 
				MeterRecordItemEntry.Columns.RECORD_ID + "=?", new String[] { String.valueOf(recordId) }, null, null, MeterRecordItemEntry.Columns.INDEX + " ASC", null);
		try {
			if (cursor != null) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					MeterRecordItem item = new MeterRecordItem();
					item.fromCursor(cursor);
					items.add(item);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// The record row is read only when items exist, and one MeterRecord object becomes the
		// parent of every item. If no record row matches, parent is not set here.
		if (items.size() > 0) {
			cursor = database.query(MeterRecordEntry.SCHEMA.getTableName(), null, MeterRecordEntry.Columns._ID + "=?", new String[] { String.valueOf(recordId) }, null, null, null);
			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						MeterRecord record = new MeterRecord();
						record.fromCursor(cursor);
						for (MeterRecordItem item : items) {
							item.parent = record;
						}
					}
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		
		return items;
	}
	
	public boolean deleteRecordAndItems(long recordId) {
		if (mDbHelper == null) {
			return false;
		}
		int rows = 0;
		SQLiteDatabase database = mDbHelper.getWritableDatabase();
		// These are two separate deletes outside any transaction: the record first, then its
		// items. The row counts are only logged, and the result is true whenever a helper exists,
		// even if nothing matched.
		rows = database.delete(MeterRecordEntry.SCHEMA.getTableName(), MeterRecordEntry.Columns._ID + "=?", new String[] { String.valueOf(recordId) });
		if (D) Log.d(TAG, "delete record rows: " + rows);
		rows = database.delete(MeterRecordItemEntry.SCHEMA.getTableName(), MeterRecordItemEntry.Columns.RECORD_ID + "=?", new String[] { String.valueOf(recordId) });
		if (D) Log.d(TAG, "delete record item rows: " + rows);
		return true;
	}
	
	@Override
	public void close() throws IOException {
		// Closes the database the helper has open.
		if (mDbHelper != null) mDbHelper.close();
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

}
