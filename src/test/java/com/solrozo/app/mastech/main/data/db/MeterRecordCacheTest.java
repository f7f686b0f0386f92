/*
 * Tests how MeterRecordCache stores measurement traces in the app's SQLite database. It covers
 * saving a record with its items, listing records newest first, and reading items back in index
 * order with their parent attached. It also covers renaming, deleting, and rolling back a save
 * whose item insert fails. JUnit builds a new instance per test, so each test gets its own cache,
 * which tearDown closes.
 */
package com.solrozo.app.mastech.main.data.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MeterRecordCacheTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final MeterRecordCache cache = new MeterRecordCache(app);

	@After
	public void tearDown() throws Exception {
		cache.close();
	}

	/** A trace as the model screens build it: items numbered from 1, all under one parent record. */
	private static ArrayList<MeterRecordItem> trace(String fileName, long saveTime, int... indexes) {
		// Each item's fields derive from its index so they can be checked after reading back. For
		// example, index 2 at saveTime 2000 gets receivedTime 2002, number "1.232", timeDiff 400
		// and bytes 0x55, 0x02, 0xAA.
		MeterRecord record = new MeterRecord();
		record.fileName = fileName;
		record.saveTime = saveTime;
		record.deviceId = "meter-" + fileName;
		record.gear = "DCV";
		ArrayList<MeterRecordItem> items = new ArrayList<MeterRecordItem>();
		for (int index : indexes) {
			MeterRecordItem item = new MeterRecordItem();
			item.index = index;
			item.receivedTime = saveTime + index;
			item.number = "1.23" + index;
			item.unit = "V";
			item.data = new byte[] { 0x55, (byte) index, (byte) 0xAA };
			item.timeDiff = 200 * index;
			item.parent = record;
			items.add(item);
		}
		return items;
	}

	@Test
	public void savedTraceComesBackNewestFirstAndInIndexOrder() {
		long older = cache.saveRecord(trace("older", 1000L, 1, 2));
		// The indexes are saved out of order (3, 1, 2) to prove that reading sorts by index.
		// saveRecord returns the new record id, which must be non-negative and rise with each
		// save.
		long newer = cache.saveRecord(trace("newer", 2000L, 3, 1, 2));
		assertTrue(older >= 0 && newer > older);

		ArrayList<MeterRecord> records = cache.queryAllRecords();
		assertEquals(2, records.size());
		// The record with saveTime 2000 is listed before the one with 1000.
		assertEquals("newer", records.get(0).fileName);
		assertEquals(newer, records.get(0).id);
		assertEquals("older", records.get(1).fileName);

		ArrayList<MeterRecordItem> items = cache.queryAllRecordItemsByRecordId(newer);
		assertEquals(3, items.size());
		for (int i = 0; i < 3; i++) {
			MeterRecordItem item = items.get(i);
			assertEquals(i + 1, item.index);
			assertEquals("1.23" + (i + 1), item.number);
			assertEquals("V", item.unit);
			assertEquals(2000L + i + 1, item.receivedTime);
			assertEquals(200L * (i + 1), item.timeDiff);
			assertArrayEquals(new byte[] { 0x55, (byte) (i + 1), (byte) 0xAA }, item.data);
			// Each item's parent is rebuilt from its record row, including deviceId and gear.
			assertEquals(newer, item.parent.id);
			assertEquals("meter-newer", item.parent.deviceId);
			assertEquals("DCV", item.parent.gear);
		}
	}

	@Test
	public void allItemsCarryTheirOwnRecord() {
		long older = cache.saveRecord(trace("older", 1000L, 1, 2));
		long newer = cache.saveRecord(trace("newer", 2000L, 1));

		ArrayList<MeterRecordItem> items = cache.queryAllRecordItems();
		assertEquals(3, items.size());
		for (MeterRecordItem item : items) {
			// Items of "newer" have receivedTime 2001 and those of "older" have 1001 and 1002, so
			// a value above 2000 identifies the parent.
			boolean isNewer = item.receivedTime > 2000L;
			assertEquals(isNewer ? newer : older, item.parent.id);
			assertEquals(isNewer ? "newer" : "older", item.parent.fileName);
		}
	}

	@Test
	public void renameChangesTheRecordNameAndRefusesAnEmptyName() {
		long id = cache.saveRecord(trace("first", 1000L, 1));

		assertTrue(cache.updateFileNameByRecordId(id, "renamed"));
		assertEquals("renamed", cache.queryAllRecords().get(0).fileName);

		// An empty name returns false and leaves the name unchanged. So does id + 1, which has no
		// record because only one was saved.
		assertFalse(cache.updateFileNameByRecordId(id, ""));
		assertFalse(cache.updateFileNameByRecordId(id + 1, "nobody"));
		assertEquals("renamed", cache.queryAllRecords().get(0).fileName);
	}

	@Test
	public void deleteRemovesTheRecordAndItsItemsOnly() {
		long kept = cache.saveRecord(trace("kept", 1000L, 1, 2));
		long gone = cache.saveRecord(trace("gone", 2000L, 1, 2, 3));

		// Only the items of the deleted record go; the two items of "kept" remain.
		assertTrue(cache.deleteRecordAndItems(gone));

		ArrayList<MeterRecord> records = cache.queryAllRecords();
		assertEquals(1, records.size());
		assertEquals(kept, records.get(0).id);
		assertTrue(cache.queryAllRecordItemsByRecordId(gone).isEmpty());
		assertEquals(2, cache.queryAllRecordItemsByRecordId(kept).size());
	}

	@Test
	public void aFailedItemRollsTheWholeRecordBack() {
		// The query opens the cache's database and creates its tables. The test then opens the
		// same "mastech" file directly to add a trigger.
		cache.queryAllRecords(); // creates the tables
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mastech").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// The trigger aborts the insert of the item with index 3, after items 1 and 2 have already
		// been written.
		db.execSQL("CREATE TRIGGER refuse_third BEFORE INSERT ON meter_record_items WHEN NEW.index_ = 3"
				+ " BEGIN SELECT RAISE(ABORT, 'refused'); END");
		db.close();

		// The save returns -1 and leaves nothing behind: the record and the first two items are
		// rolled back together.
		assertEquals(-1, cache.saveRecord(trace("broken", 1000L, 1, 2, 3, 4)));

		assertTrue(cache.queryAllRecords().isEmpty());
		assertTrue(cache.queryAllRecordItems().isEmpty());
		// An empty item list also makes saveRecord return -1.
		assertEquals(-1, cache.saveRecord(new ArrayList<MeterRecordItem>()));
	}
}
