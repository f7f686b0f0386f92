/*
 * Shows meter readings as a scrolling six-column table under a fixed header row. The constructor
 * stacks a 40dp Header above a TableList that fills the remaining height. The list's adapter keeps
 * the records in an ArrayList and builds each row from another Header instance, so the header and
 * the rows share the same column weights and margins. Callers feed data through addRecord,
 * addRecords and clear. Each forwards to the adapter, which then refreshes the list through
 * notifyDataChanged. Because the list stacks from the bottom and always scrolls on a data change,
 * the newest rows stay in view.
 */
package com.solrozo.app.mastech.main.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MeterTableView extends LinearLayout {

    private static final String TAG = "MeterTableView";
    private static final boolean D = true;
    private TableList tableList;
    /**
     * Screen width in pixels, read once when the view is built; getView divides it by 40 to size
     * the time column text. Field initializers run after the LinearLayout super constructor, so
     * getResources is usable here.
     */
    private int DispWidth = getResources().getDisplayMetrics().widthPixels;
    public MeterTableView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // -1 is MATCH_PARENT, so the header spans the full width at a fixed 40dp height.
        addView(new Header(context), new LinearLayout.LayoutParams(-1, (int) convertDpToPixel(40, context)));
        TableList list = new TableList(context);
        // A transparent cache hint and selector plus a zero fading edge keep the list from drawing
        // its own highlight or edge shading over the row colors.
        list.setCacheColorHint(0);
        list.setFadingEdgeLength(0);
        list.setSelector(new ColorDrawable(0));
        // With ALWAYS_SCROLL and stack-from-bottom, each data change scrolls to the last row, so
        // the latest reading is shown as records arrive.
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        list.setStackFromBottom(true);
        // The list fills the rest of the vertical layout below the header.
        addView(list, new LinearLayout.LayoutParams(-1, -1));
        tableList = list;
    }

    /**
     * One table row of six equal-weight TextViews; it serves both as the column titles and,
     * through getView, as the view of every data row, where the fields and backgrounds are
     * overwritten.
     */
    class Header extends LinearLayout {

        private final int BG = getResources().getColor(R.color.reading_table_title_color);
        TextView indexTxt;
        TextView receivedTimeTxt;
        TextView deviceIdTxt;
        TextView numberTxt;
        TextView unitTxt;
        TextView timeDiffTxt;

        public Header(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // Width 0 with weight 1 gives every column an equal share of the row; the columns
            // after the first also get a 10px left margin, leaving a gap between columns.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1);
            params.weight = 1;
            indexTxt = new TextView(context);
            indexTxt.setText(R.string.main_table_index);
            indexTxt.setBackgroundColor(BG);
            indexTxt.setGravity(Gravity.CENTER);
            indexTxt.setTextColor(Color.WHITE);
            addView(indexTxt, params);

            params = new LinearLayout.LayoutParams(0, -1);
            params.weight = 1;
            params.leftMargin = 10;
            receivedTimeTxt = new TextView(context);
            receivedTimeTxt.setText(R.string.main_table_gettime);
            receivedTimeTxt.setBackgroundColor(BG);
            receivedTimeTxt.setGravity(Gravity.CENTER);
            receivedTimeTxt.setTextColor(Color.WHITE);
            addView(receivedTimeTxt, params);

            params = new LinearLayout.LayoutParams(0, -1);
            params.weight = 1;
            params.leftMargin = 10;
            deviceIdTxt = new TextView(context);
            deviceIdTxt.setText(R.string.main_table_deviceID);
            deviceIdTxt.setBackgroundColor(BG);
            deviceIdTxt.setGravity(Gravity.CENTER);
            deviceIdTxt.setTextColor(Color.WHITE);
            addView(deviceIdTxt, params);

            params = new LinearLayout.LayoutParams(0, -1);
            params.weight = 1;
            params.leftMargin = 10;
            numberTxt = new TextView(context);
            numberTxt.setText(R.string.main_table_number);
            numberTxt.setBackgroundColor(BG);
            numberTxt.setGravity(Gravity.CENTER);
            numberTxt.setTextColor(Color.WHITE);
            addView(numberTxt, params);

            params = new LinearLayout.LayoutParams(0, -1);
            params.weight = 1;
            params.leftMargin = 10;
            unitTxt = new TextView(context);
            unitTxt.setText(R.string.main_table_unit);
            unitTxt.setBackgroundColor(BG);
            unitTxt.setGravity(Gravity.CENTER);
            unitTxt.setTextColor(Color.WHITE);
            addView(unitTxt, params);

            params = new LinearLayout.LayoutParams(0, -1);
            params.weight = 1;
            params.leftMargin = 10;
            timeDiffTxt = new TextView(context);
            timeDiffTxt.setText(R.string.main_table_timediff);
            timeDiffTxt.setBackgroundColor(BG);
            timeDiffTxt.setGravity(Gravity.CENTER);
            timeDiffTxt.setTextColor(Color.WHITE);
            addView(timeDiffTxt, params);
        }
    }

    /**
     * ListView whose adapter owns the record list; the date format and the two stripe colors are
     * shared by every row it binds.
     */
    class TableList extends ListView {

        /**
         * Formats receivedTime, which new Date treats as epoch milliseconds, as
         * year-month-day-hour:minute:second in the default time zone.
         */
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

        int colorOdd = getResources().getColor(R.color.reading_table_odd_color);
        int colorEven = getResources().getColor(R.color.reading_table_even_color);

        TableAdapter adapter;

        public TableList(Context context) {
            super(context);
            setAdapter(adapter = new TableAdapter());
        }

        class TableAdapter extends BaseAdapter {

            /**
             * Records in the order they were added; the last one is drawn at the bottom.
             */
            ArrayList<MeterRecordItem> dataList = new ArrayList<>();

            /**
             * Each mutation goes through the outer notifyDataChanged, so the list redraws and,
             * under its transcript mode, scrolls to the bottom.
             */
            public void add(MeterRecordItem item) {
                dataList.add(item);
                notifyDataChanged();
            }

            public void add(ArrayList<MeterRecordItem> items) {
                dataList.addAll(items);
                notifyDataChanged();
            }

            public void clear() {
                dataList.clear();
                notifyDataChanged();
            }

            @Override
            public int getCount() {
                return dataList.size();
            }

            @Override
            public Object getItem(int position) {
                return dataList.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The row id is just the position, so it is not tied to the record it shows.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A Header is created only when the list has no recycled row to hand back;
                // otherwise the recycled row is rebound, which is why every field and background
                // below is set on each call.
                if (convertView == null) {
                    convertView = new Header(getContext());
                    // AbsListView.LayoutParams is needed because the row's parent is a ListView;
                    // the 40dp height matches the header.
                    convertView.setLayoutParams(new AbsListView.LayoutParams(-1, (int) convertDpToPixel(40, getContext())));
                }
                Header holder = (Header) convertView;
                MeterRecordItem item = dataList.get(position);
                holder.indexTxt.setText(String.valueOf(item.index));

                // Integer division: on a 1080px-wide screen the time text is 27px.
                holder.receivedTimeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, DispWidth/40);      //设置表格字体大小

                holder.receivedTimeTxt.setText(format.format(new Date(item.receivedTime)));
                // A record with a parent shows the parent's deviceId instead of its own.
                holder.deviceIdTxt.setText(item.parent != null ? item.parent.deviceId : item.deviceId);
                holder.numberTxt.setText(item.number);
                holder.unitTxt.setText(item.unit);

                // Below one second the gap shows in milliseconds, e.g. 250 gives "250ms". From
                // 1000 up it shows seconds with one truncated decimal, e.g. 2345 gives 2345/1000 =
                // 2 and 2345%1000/100 = 3, so "2.3S".
                if (item.timeDiff < 1000) {
                    holder.timeDiffTxt.setText(String.valueOf(item.timeDiff) + "ms");
                }
                else {
                    holder.timeDiffTxt.setText(String.valueOf(item.timeDiff / 1000) + "." + String.valueOf(item.timeDiff % 1000 / 100) + "S");
                }

                // The stripe color follows the record's own index, not the list position, so each
                // record keeps its color wherever it sits.
                if (item.index % 2 == 0) {
                    holder.indexTxt.setBackgroundColor(colorEven);
                    holder.receivedTimeTxt.setBackgroundColor(colorEven);
                    holder.deviceIdTxt.setBackgroundColor(colorEven);
                    holder.numberTxt.setBackgroundColor(colorEven);
                    holder.unitTxt.setBackgroundColor(colorEven);
                    holder.timeDiffTxt.setBackgroundColor(colorEven);
                }
                else {
                    holder.indexTxt.setBackgroundColor(colorOdd);
                    holder.receivedTimeTxt.setBackgroundColor(colorOdd);
                    holder.deviceIdTxt.setBackgroundColor(colorOdd);
                    holder.numberTxt.setBackgroundColor(colorOdd);
                    holder.unitTxt.setBackgroundColor(colorOdd);
                    holder.timeDiffTxt.setBackgroundColor(colorOdd);
                }
                return convertView;
            }

        }
    }

    /**
     * Returns quietly while tableList or its adapter is still unset; otherwise tells the ListView
     * to rebind its visible rows.
     */
    public void notifyDataChanged() {
        if (tableList == null) {
            return;
        }
        if (tableList.adapter == null) {
            return;
        }
        tableList.adapter.notifyDataSetChanged();
    }

    /**
     * Appends one record and refreshes; does nothing if the list is not built.
     */
    public void addRecord(MeterRecordItem item) {
        if (tableList == null) {
            return;
        }
        if (tableList.adapter == null) {
            return;
        }
        tableList.adapter.add(item);
    }

    /**
     * Appends every record of list in order, with a single refresh.
     */
    public void addRecords(ArrayList<MeterRecordItem> list) {
        if (tableList == null) {
            return;
        }
        if (tableList.adapter == null) {
            return;
        }
        tableList.adapter.add(list);
    }

    /**
     * Empties the table and refreshes, leaving the header in place.
     */
    public void clear() {
        if (tableList == null) {
            return;
        }
        if (tableList.adapter == null) {
            return;
        }
        tableList.adapter.clear();
    }


    /**
     * Scales by densityDpi/160 (DENSITY_DEFAULT): at 480 dpi, 40dp becomes 40*3 = 120px.
     */
    public static float convertDpToPixel(float dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Inverse of convertDpToPixel: at 480 dpi, 120px gives 40dp.
     */
    public static float convertPixelsToDp(float px,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

}
