/*
 * Checks that ExcelUtil.writeExcel turns a list of meter record items into an .xls file, named
 * after the given title, in the directory the setting config holds. The file is read back with
 * jxl, and each cell's text is compared with the matching item field. One header row comes from
 * string resources, then one row per item. The device id column takes the parent record's id when
 * the item has a parent and the item's own id when it has none.
 */
package com.solrozo.app.mastech.main.file;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExcelUtilTest {

	@Test
	public void writesAHeaderRowAndOneRowPerItem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MeterRecord record = new MeterRecord();
		record.deviceId = "bench meter";
		ArrayList<MeterRecordItem> items = new ArrayList<MeterRecordItem>();
		for (int i = 1; i <= 3; i++) {
			MeterRecordItem item = new MeterRecordItem();
			item.index = i;
			// Times are 1000 ms apart, so each row's formatted time differs at the seconds.
			item.receivedTime = 1700000000000L + 1000L * i;
			item.number = "0.00" + i;
			item.unit = "mA";
			item.timeDiff = 250 * i;
			item.parent = record;
			items.add(item);
		}
		items.get(2).parent = null;
		items.get(2).deviceId = "own id";

		ExcelUtil.writeExcel(app, items, "trace 1");

		File file = new File(CrashApplication.getSettingConfig().getDirPath(), "trace 1.xls");
		Workbook book = Workbook.getWorkbook(file);
		Sheet sheet = book.getSheet(0);
		// Four rows: one header plus one per item.
		assertEquals(4, sheet.getRows());
		int[] header = { R.string.main_table_index, R.string.main_table_gettime, R.string.main_table_deviceID,
				R.string.main_table_number, R.string.main_table_unit, R.string.main_table_timediff };
		for (int c = 0; c < header.length; c++) {
			assertEquals(app.getString(header[c]), sheet.getCell(c, 0).getContents());
		}
		// The expected time text is built with this pattern, so the writer's pattern must match
		// it.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		for (int r = 1; r <= 3; r++) {
			MeterRecordItem item = items.get(r - 1);
			// Column 0 holds the item's index, which here equals its row number.
			assertEquals(String.valueOf(r), sheet.getCell(0, r).getContents());
			assertEquals(format.format(new Date(item.receivedTime)), sheet.getCell(1, r).getContents());
			assertEquals(r < 3 ? "bench meter" : "own id", sheet.getCell(2, r).getContents());
			assertEquals(item.number, sheet.getCell(3, r).getContents());
			assertEquals("mA", sheet.getCell(4, r).getContents());
			// For example, row 2 has timeDiff 500, written as the text "500".
			assertEquals(String.valueOf(250 * r), sheet.getCell(5, r).getContents());
		}
		// Closing the workbook releases the file it read.
		book.close();
	}
}
