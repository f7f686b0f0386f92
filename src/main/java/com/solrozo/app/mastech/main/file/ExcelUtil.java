/*
 * Exports record items to an .xls workbook with JExcelApi. It creates the save folder taken from
 * the app settings and writes one header row from string resources. Then it writes one row per
 * item in list order, and finally writes and closes the workbook. Errors from creating the file or
 * writing cells go to the caller.
 */
package com.solrozo.app.mastech.main.file;

import android.content.Context;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes record items to <name>.xls in the save folder, with the columns of MeterTableView.
 */
public class ExcelUtil {

	public static void writeExcel(Context context, ArrayList<MeterRecordItem> items, String name) throws IOException, WriteException {
		File dir = new File(CrashApplication.getSettingConfig().getDirPath());
		// The result is ignored: an existing folder is fine, and a real failure shows up when the
		// workbook file is created.
		dir.mkdirs();
		WritableWorkbook workbook = Workbook.createWorkbook(new File(dir, name + ".xls"));
		WritableSheet sheet = workbook.createSheet(context.getString(R.string.app_name), 0);
		int[] header = { R.string.main_table_index, R.string.main_table_gettime, R.string.main_table_deviceID,
				R.string.main_table_number, R.string.main_table_unit, R.string.main_table_timediff };
		for (int c = 0; c < header.length; c++) {
			sheet.addCell(new Label(c, 0, context.getString(header[c])));
		}
		// The date and the time are joined by a dash, so the cell holds text and not a spreadsheet
		// date.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		int row = 1;
		for (MeterRecordItem item : items) {
			sheet.addCell(new Number(0, row, item.index));
			sheet.addCell(new Label(1, row, format.format(new Date(item.receivedTime))));
			// Items loaded from the database have no deviceId of their own, so the parent record's
			// id is preferred.
			sheet.addCell(new Label(2, row, item.parent != null ? item.parent.deviceId : item.deviceId));
			sheet.addCell(new Label(3, row, item.number));
			sheet.addCell(new Label(4, row, item.unit));
			// Index and time difference are numeric cells, so these columns sort as numbers.
			sheet.addCell(new Number(5, row, item.timeDiff));
			row++;
		}
		workbook.write();
		workbook.close();
	}
}
