/*
 * Exercises the saved-records screens on records written directly into MeterRecordCache: the list
 * with its rename and delete, the record table, the chart with its picture save, and the drawing
 * editor. Each test saves records with save, then moves from screen to screen by taking the intent
 * the previous screen started and building the next activity from it. The cache singleton is
 * dropped before and after every test, so each test starts with a new instance. The drawing tests
 * find views by their class simple name and send touch events in the editor's coordinates. Native
 * graphics mode lets the saved JPEG be decoded so its pixels can be counted.
 */
package com.solrozo.app.mastech.main;

import static com.solrozo.app.mastech.bluetooth.le.LCDSegmentTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.data.db.MeterRecordCache;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

/** The records screens, each reached from the records list, on records saved through MeterRecordCache. */
@RunWith(RobolectricTestRunner.class)
public class RecordsScreensTest {

    /** 18 bytes: -12.34 mV, DC Voltage (see LCDSegmentTest). */
    private static final byte[] DCV = frame(18, 9, 0x34, 10, 0x12, 11, 0xA0, 12, 0x04, 13, 0xA0);
    /** 32 bytes of a 2225 (bytes 4, 5): 0.250 A, AC Current. */
    private static final byte[] ACA_2225 = frame(32, 4, 0x22, 5, 0x25, 9, 0x50, 10, 0x02, 11, 0x40, 12, 0x01, 13, 0x40);
    /** 32 bytes of a 6612. */
    private static final byte[] KHZ_6612 = frame(32, 4, 0x66, 5, 0x12, 9, 0x07, 11, 0x10, 13, 0x12, 20, 0xFE);

    /** MeterRecordCache.getInstance keeps one instance across tests: drop it so each test has its own. */
    @Before
    @After
    public void dropSharedCache() throws Exception {
        // setAccessible is needed to read and clear the singleton field.
        Field f = MeterRecordCache.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        MeterRecordCache c = (MeterRecordCache) f.get(null);
        // The field is null when no test has used the cache yet. Otherwise the open instance is
        // closed before the field is cleared.
        if (c != null) c.close();
        f.set(null, null);
    }

    private MeterRecordCache cache() {
        return MeterRecordCache.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A record of count readings of one frame, saved as the model screens save it. */
    private long save(String name, long time, String gear, String number, byte[] data, int count) {
        MeterRecord record = new MeterRecord();
        record.fileName = name;
        record.saveTime = time;
        record.deviceId = "meter";
        record.gear = gear;
        ArrayList<MeterRecordItem> items = new ArrayList<MeterRecordItem>();
        for (int i = 1; i <= count; i++) {
            MeterRecordItem item = new MeterRecordItem();
            item.index = i;
            // Readings are spaced 200 ms apart from the save time. With a time of 1000, the first
            // item is at 1200 and the second at 1400.
            item.receivedTime = time + 200 * i;
            item.number = number;
            item.unit = "u";
            item.data = data;
            item.timeDiff = 200;
            item.parent = record;
            items.add(item);
        }
        // saveRecord receives only the items and reaches the record through each item's parent. It
        // returns the record id, which later queries and the chart intent use.
        return cache().saveRecord(items);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FileManageActivity openList() {
        FileManageActivity a = Robolectric.buildActivity(FileManageActivity.class).setup().get();
        idle();
        return a;
    }

    private static View row(Activity list, int i) {
        // getChildAt indexes rows that are laid out on screen, not adapter positions.
        return ((ListView) list.findViewById(R.id.lv_filemanger)).getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The next screen the given one started, built and laid out as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, and idling then runs whatever those steps posted.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /** Records list -> tap on a row -> FileActivity -> chart button -> FileActivitySecond. */
    private static FileActivitySecond openChart(int row) {
        FileManageActivity list = openList();
        row(list, row).performClick();
        FileActivity file = next(list, FileActivity.class);
        file.findViewById(R.id.chartImgBtn).performClick();
        return next(file, FileActivitySecond.class);
    }

    private void renameFirstRow(FileManageActivity list, String name) {
        // A long press opens the rename dialog, whose view is an EditText.
        assertTrue(row(list, 0).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listShowsNewestFirstAndALongPressRenames() {
        save("older", 1000L, "DC Voltage", "-12.34", DCV, 2);
        save("newer", 2000L, "AC Current", "0.250", ACA_2225, 2);
        FileManageActivity list = openList();

        // The list is newest first, so the record saved at 2000 comes before the one at 1000.
        // device_time shows the file name and device_function the gear.
        assertEquals("newer", text(row(list, 0), R.id.device_time));
        assertEquals("AC Current", text(row(list, 0), R.id.device_function));
        assertEquals("older", text(row(list, 1), R.id.device_time));
        assertEquals("DC Voltage", text(row(list, 1), R.id.device_function));

        renameFirstRow(list, "bench");
        assertEquals("bench", text(row(list, 0), R.id.device_time));
        assertEquals("bench", cache().queryAllRecords().get(0).fileName);

        // An empty name is ignored, so both the row and the stored record keep bench.
        renameFirstRow(list, "");
        assertEquals("bench", text(row(list, 0), R.id.device_time));
        assertEquals("bench", cache().queryAllRecords().get(0).fileName);
    }

    @Test
    public void editShowsDeleteButtonsAndADeleteRemovesTheRecordAndItsItems() {
        long kept = save("kept", 1000L, "DC Voltage", "-12.34", DCV, 2);
        long gone = save("gone", 2000L, "DC Voltage", "-12.34", DCV, 3);
        FileManageActivity list = openList();
        // Delete buttons stay hidden until edit mode is on.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_del).getVisibility());

        list.findViewById(R.id.tv_edit).performClick();
        idle();
        // In edit mode, the edit button shows the file_compelete string.
        assertEquals(list.getString(R.string.file_compelete), text(list.getWindow().getDecorView(), R.id.tv_edit));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_del).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tv_del).getVisibility());

        // Row 0 is the newer record, gone. Deleting it leaves only kept and also removes gone's
        // three items.
        row(list, 0).findViewById(R.id.tv_del).performClick();
        idle();
        assertEquals(1, ((ListView) list.findViewById(R.id.lv_filemanger)).getCount());
        assertEquals("kept", text(row(list, 0), R.id.device_time));
        assertEquals(1, cache().queryAllRecords().size());
        assertEquals(kept, cache().queryAllRecords().get(0).id);
        assertTrue(cache().queryAllRecordItemsByRecordId(gone).isEmpty());
        assertEquals(2, cache().queryAllRecordItemsByRecordId(kept).size());
    }

    @Test
    public void aTapOpensTheRecordWithItsReadingsCountAndFunction() {
        long id18 = save("frames18", 1000L, "DC Voltage", "-12.34", DCV, 3);
        FileManageActivity list = openList();
        row(list, 0).performClick();
        FileActivity file = next(list, FileActivity.class);

        // tv1 shows the item count after the file_number label, here 3 for three saved readings.
        assertEquals(file.getString(R.string.file_number) + "3", text(file.getWindow().getDecorView(), R.id.tv1));
        assertEquals(file.getString(R.string.file_mode) + "DC Voltage", text(file.getWindow().getDecorView(), R.id.tv2));
        // The table is the second child of the first child of linearLayout1.
        ListView table = (ListView) ((ViewGroup) ((ViewGroup) file.findViewById(R.id.linearLayout1)).getChildAt(0)).getChildAt(1);
        assertEquals(3, table.getChildCount());
        // texts gathers every TextView under the row, so the check passes wherever in the row the
        // number appears.
        assertTrue(texts(table.getChildAt(0)).contains("-12.34"));

        file.findViewById(R.id.chartImgBtn).performClick();
        Intent chart = shadowOf(file).getNextStartedActivity();
        assertEquals(FileActivitySecond.class.getName(), chart.getComponent().getClassName());
        // The chart screen receives the record id as RECORD_ID; -1 would mean the extra is
        // missing.
        assertEquals(id18, chart.getLongExtra("RECORD_ID", -1));
    }

    private static ArrayList<String> texts(View v) {
        ArrayList<String> out = new ArrayList<String>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void aRecordOfMoreThanTenThousandReadingsOpensInTableAndChart() {
        // With 10001 readings, one past ten thousand, the chart screen must still show the full
        // count.
        save("long", 1000L, "DC Voltage", "-12.34", DCV, 10001);
        FileActivitySecond chart = openChart(0);
        assertEquals(chart.getString(R.string.file_number) + "10001", text(chart.getWindow().getDecorView(), R.id.tv1));
    }

    private static File scrawlFile() {
        // The chart screen and the editor both save to this same path, so saveWith deletes the
        // file first.
        return new File(CrashApplication.getSettingConfig().getDirPath(), "scrawl.jpg");
    }

    /** Pixels of the picture matching the test. */
    private interface PixelTest {
        boolean match(int c);
    }

    private static int count(Bitmap b, int left, int top, int right, int bottom, PixelTest t) {
        int n = 0;
        // The bounds are clipped to the bitmap, so a box reaching past the picture's edge is
        // counted only where it overlaps.
        for (int x = Math.max(left, 0); x < Math.min(right, b.getWidth()); x++) {
            for (int y = Math.max(top, 0); y < Math.min(bottom, b.getHeight()); y++) {
                if (t.match(b.getPixel(x, y))) n++;
            }
        }
        return n;
    }

    /** Saves through the given button; the file is written and the toast names it. */
    private static Bitmap saveWith(View button) throws Exception {
        File f = scrawlFile();
        // Deleting first means isFile proves that this click wrote the file.
        f.delete();
        button.performClick();
        assertTrue(f.isFile());
        // The toast must be the success message with the file's absolute path filled in.
        assertEquals(button.getContext().getString(R.string.file_scrawl_success_message, f.getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());
        byte[] jpeg = Files.readAllBytes(f.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * A pixel of 0, 200, 0 matches; one of 200, 200, 0 does not, because its red is too high.
     */
    private static final PixelTest GREEN = c -> Color.green(c) > 150 && Color.red(c) < 100 && Color.blue(c) < 100;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartShowsEitherFrameKindSavesAndOpensTheEditor() throws Exception {
        save("frames18", 1000L, "DC Voltage", "-12.34", DCV, 3);
        save("frames32", 2000L, "Frequency", "0.7", KHZ_6612, 3);
        // Row 0 is the newer 32-byte record and row 1 the 18-byte one, so both frame kinds get
        // charted.
        for (int r = 0; r < 2; r++) {
            FileActivitySecond chart = openChart(r);
            assertEquals(chart.getString(R.string.file_number) + "3", text(chart.getWindow().getDecorView(), R.id.tv1));
            Bitmap saved = saveWith(chart.findViewById(R.id.scrawlImgBtn));
            // More than 20 green pixels anywhere in the picture is taken as the plotted readings.
            assertTrue(count(saved, 0, 0, saved.getWidth(), saved.getHeight(), GREEN) > 20);

            // On the chart screen, chartImgBtn opens the editor, whose target bitmap is expected
            // to have the saved picture's width.
            chart.findViewById(R.id.chartImgBtn).performClick();
            Intent edit = shadowOf(chart).getNextStartedActivity();
            assertEquals(ScrawlActivity.class.getName(), edit.getComponent().getClassName());
            assertEquals(saved.getWidth(), ScrawlActivity.sTargetBitmap.getWidth());
        }
    }

    private static View find(View v, String simpleName) {
        // Matching by simple name means no editor view class needs importing. The search is
        // depth-first and returns the first match, or null if there is none.
        if (v.getClass().getSimpleName().equals(simpleName)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), simpleName);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void touch(View target, int action, float x, float y) {
        // The down time and the event time are both the current uptime. The looper is idled after
        // each event so the view's posted updates apply before the next event.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** Records list -> FileActivity -> FileActivitySecond -> ScrawlActivity, on the first record. */
    private static ScrawlActivity openEditor() {
        FileActivitySecond chart = openChart(0);
        chart.findViewById(R.id.chartImgBtn).performClick();
        return next(chart, ScrawlActivity.class);
    }

    /** The line from the tool bar, dragged down onto the chart: the stroke placed on the panel. */
    private static View dropLine(View scrawlView, ViewGroup panel) {
        View line = find(scrawlView, "LineShape");
        int[] lineAt = new int[2], viewAt = new int[2];
        line.getLocationInWindow(lineAt);
        scrawlView.getLocationInWindow(viewAt);
        // Aims at the centre of LineShape in the editor's coordinates; the tap there picks the
        // line tool.
        float lx = lineAt[0] - viewAt[0] + line.getWidth() / 2f, ly = lineAt[1] - viewAt[1] + line.getHeight() / 2f;
        touch(scrawlView, MotionEvent.ACTION_DOWN, lx, ly);
        touch(scrawlView, MotionEvent.ACTION_UP, lx, ly);
        // A press, move and release at x 300, 250 px below the panel's top, places the stroke, and
        // the panel must then hold exactly one child.
        float dropX = 300, dropY = panel.getTop() + 250;
        touch(scrawlView, MotionEvent.ACTION_DOWN, dropX, dropY);
        touch(scrawlView, MotionEvent.ACTION_MOVE, dropX, dropY);
        touch(scrawlView, MotionEvent.ACTION_UP, dropX, dropY);
        assertEquals(1, panel.getChildCount());
        return panel.getChildAt(0);
    }

    /** A finger on the editor from (x, y) of the panel, moved by (dx, dy). */
    private static void drag(View scrawlView, View panel, float x, float y, float dx, float dy) {
        int[] panelAt = new int[2], viewAt = new int[2];
        panel.getLocationInWindow(panelAt);
        scrawlView.getLocationInWindow(viewAt);
        // The panel offset is added because events go to the editor, not to the panel.
        x += panelAt[0] - viewAt[0];
        y += panelAt[1] - viewAt[1];
        touch(scrawlView, MotionEvent.ACTION_DOWN, x, y);
        touch(scrawlView, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(scrawlView, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    @Test
    public void aCornerHandleMovesItsOwnEdgesOnly() {
        save("frames18", 1000L, "DC Voltage", "-12.34", DCV, 3);
        View scrawlView = find(openEditor().findViewById(R.id.linearLayout1), "ScrawlView");
        ViewGroup panel = (ViewGroup) find(scrawlView, "DrawPanel");
        View stroke = dropLine(scrawlView, panel);
        // The stroke's bounds before any drag are the reference values for every check.
        int left = stroke.getLeft(), top = stroke.getTop(), right = stroke.getRight(), bottom = stroke.getBottom();

        // right - 1 keeps the press just inside the stroke's right edge. Dragging 40 px down moves
        // only the top edge.
        drag(scrawlView, panel, right - 1, top, 0, 40); // top-right handle down
        assertEquals(top + 40, stroke.getTop());
        assertEquals(bottom, stroke.getBottom());
        assertEquals(right, stroke.getRight());

        // This drag starts from the box as the first drag left it. Moving 15 px right shifts only
        // the left edge.
        drag(scrawlView, panel, left, bottom - 1, 15, 0); // bottom-left handle right, within the panel
        assertEquals(left + 15, stroke.getLeft());
        assertEquals(right, stroke.getRight());
        assertEquals(bottom, stroke.getBottom());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStrokeAndALabelLandInTheSavedPicture() throws Exception {
        save("frames18", 1000L, "DC Voltage", "-12.34", DCV, 3);
        ScrawlActivity scrawl = openEditor();
        View save = scrawl.findViewById(R.id.chartImgBtn);
        // A picture saved before any drawing is the baseline for the pixel comparisons.
        Bitmap before = saveWith(save);

        View scrawlView = find(scrawl.findViewById(R.id.linearLayout1), "ScrawlView");
        ViewGroup panel = (ViewGroup) find(scrawlView, "DrawPanel");
        View stroke = dropLine(scrawlView, panel);

        // a label, typed in the font tool's dialog
        find(scrawlView, "FontIcon").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("PEAK HERE");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The label is added to the panel as its second child, after the stroke.
        assertEquals(2, panel.getChildCount());
        View label = panel.getChildAt(1);

        Bitmap after = saveWith(save);
        // the stroke: the diagonal of the square centred in its box
        int l = stroke.getLeft() + (stroke.getWidth() - stroke.getHeight()) / 2, t = stroke.getTop(), brighter = 0;
        // Samples every 10 px along the diagonal, skipping 10 px at each end. A sample counts when
        // its RGB sum rose by more than 150.
        for (int k = 10; k < stroke.getHeight() - 10; k += 10) {
            int c0 = before.getPixel(l + k, t + k), c1 = after.getPixel(l + k, t + k);
            if (Color.red(c1) + Color.green(c1) + Color.blue(c1) > Color.red(c0) + Color.green(c0) + Color.blue(c0) + 150) brighter++;
        }
        // At least half the samples must be brighter. A box 100 high gives samples at 10 to 80,
        // eight in all, and needs 4.
        assertTrue("stroke pixels " + brighter, brighter >= (stroke.getHeight() - 20) / 20);
        // the label: orange text
        PixelTest orange = c -> Color.red(c) > 180 && Color.green(c) > 90 && Color.green(c) < 180 && Color.blue(c) < 110;
        // There is no orange inside the label's box before the label is added, and more than 10
        // orange pixels after, so those pixels come from the typed text.
        assertEquals(0, count(before, label.getLeft(), label.getTop(), label.getRight(), label.getBottom(), orange));
        assertTrue(count(after, label.getLeft(), label.getTop(), label.getRight(), label.getBottom(), orange) > 10);
    }
}
