/*
 * Shows measurement records as a table: a fixed row of six column titles sits above a scrolling
 * list, and each list row reuses the same six-column layout so titles and cells line up. Callers
 * feed records through addRecord, addRecords and clear. Each call goes to the list's adapter,
 * which changes its backing list and then calls back into notifyDataChanged so the list redraws.
 * The list stays pinned to its last row, so each appended record scrolls into view, and rows are
 * striped by the record's index.
 */
package com.jaltabex.slidingmenu.demo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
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

/**  测量数据表格展示
 * ************************************************************************
 * @description 自定义表格View：表头加数据列表，新数据追加到最后一行
 */
public class MeterTableView extends LinearLayout {
    private static final String TAG = "MeterTableView";
    private static final boolean D = true;
    private TableList tableList;
    /**
     * Screen width in pixels, read once when the view is built. getView derives the time column's
     * text size from it, so the size does not follow later changes in width.
     */
    private int DispWidth = getResources().getDisplayMetrics().widthPixels;

    public MeterTableView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        Header header = new Header(context);
        // The title row is 40 dp tall, which convertDpToPixel turns into pixels: 120 px at 480
        // dpi.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, (int)convertDpToPixel(40, context)));

        TableList tableList = new TableList(context);
        // A transparent cache hint, no fading edge and a transparent selector leave the
        // backgrounds set in getView as the only colouring of the rows.
        tableList.setCacheColorHint(0);
        tableList.setFadingEdgeLength(0);
        tableList.setSelector(new ColorDrawable(0));
        // Always-scroll transcript mode jumps to the bottom whenever the adapter reports new data.
        // Stacking from the bottom keeps a short list against the lower edge, so the newest record
        // is the one in view.
        tableList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        tableList.setStackFromBottom(true);
        addView(tableList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.tableList = tableList;
    }

    /**
     * Redraws the rows from the adapter's current list and does nothing if the list or adapter is
     * absent. The adapter's add and clear methods call this after changing the data.
     */
    public void notifyDataChanged() {
        if (tableList ==  null) {
            return;
        }
        if (tableList.adapter ==  null) {
            return;
        }
        tableList.adapter.notifyDataSetChanged();
    }

    // 添加数据
    public void addRecord(MeterRecordItem record) {
        if (tableList ==  null) {
            return;
        }
        if (tableList.adapter ==  null) {
            return;
        }
        tableList.adapter.add(record);
    }
    /**
     * Appends the records in their given order with a single redraw. ArrayList.addAll copies the
     * elements into the adapter's own list, so later changes to the caller's list are not shown.
     */
    public void addRecords(ArrayList<MeterRecordItem> records) {
        if (tableList ==  null) {
            return;
        }
        if (tableList.adapter ==  null) {
            return;
        }
        tableList.adapter.add(records);
    }

    public void clear() {
        if (tableList ==  null) {
            return;
        }

        if (tableList.adapter ==  null) {
            return;
        }
        tableList.adapter.clear();
    }

    /**
     * Scales by densityDpi / 160, so 40 dp at 320 dpi gives 80 px. convertPixelsToDp divides by
     * the same factor.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        return px / (metrics.densityDpi / 160f);
    }

    /*
    * 头部区域的文字
    * */
    class Header extends LinearLayout {
        /**
         * Background shared by the six title cells; getView overwrites it on data rows with the
         * striped colours.
         */
        private final int BG = Color.parseColor("#682f2a");
        TextView indexTxt;
        TextView receivedTimeTxt;
        TextView deviceIdTxt;
        TextView numberTxt;
        TextView unitTxt;
        TextView timeDiffTxt;

        /**
         * Builds six equally wide cells. Each cell has width 0 and weight 1, so LinearLayout
         * splits the width left after the 10 px left margins of the last five cells evenly. Each
         * cell needs its own LayoutParams, which is why a new one is made before every addView.
         */
        public Header(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            indexTxt = new TextView(context);
            indexTxt.setText(R.string.main_table_index);
            indexTxt.setBackgroundColor(BG);
            indexTxt.setGravity(Gravity.CENTER);
            indexTxt.setTextColor(Color.WHITE);
            addView(indexTxt, lp);
            lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            lp.leftMargin = 10;
            receivedTimeTxt = new TextView(context);
            receivedTimeTxt.setText(R.string.main_table_gettime);
            receivedTimeTxt.setBackgroundColor(BG);
            receivedTimeTxt.setGravity(Gravity.CENTER);
            receivedTimeTxt.setTextColor(Color.WHITE);
            addView(receivedTimeTxt, lp);

            lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            lp.leftMargin = 10;
            deviceIdTxt = new TextView(context);
            deviceIdTxt.setText(R.string.main_table_deviceID);
            deviceIdTxt.setBackgroundColor(BG);
            deviceIdTxt.setGravity(Gravity.CENTER);
            deviceIdTxt.setTextColor(Color.WHITE);
            addView(deviceIdTxt, lp);

            lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            lp.leftMargin = 10;
            numberTxt = new TextView(context);
            numberTxt.setText(R.string.main_table_number);
            numberTxt.setBackgroundColor(BG);
            numberTxt.setGravity(Gravity.CENTER);
            numberTxt.setTextColor(Color.WHITE);
            addView(numberTxt, lp);

            lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            lp.leftMargin = 10;
            unitTxt = new TextView(context);
            unitTxt.setText(R.string.main_table_unit);
            unitTxt.setBackgroundColor(BG);
            unitTxt.setGravity(Gravity.CENTER);
            unitTxt.setTextColor(Color.WHITE);
            addView(unitTxt, lp);

            lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            lp.leftMargin = 10;
            timeDiffTxt = new TextView(context);
            timeDiffTxt.setText(R.string.main_table_timediff);
            timeDiffTxt.setBackgroundColor(BG);
            timeDiffTxt.setGravity(Gravity.CENTER);
            timeDiffTxt.setTextColor(Color.WHITE);
            addView(timeDiffTxt, lp);
        }
    }

    class TableList extends ListView {
        TableAdapter adapter;

        public TableList(Context context) {
            super(context);

            setAdapter(adapter = new TableAdapter());
        }

        /**
         * Holds records in arrival order, so list index equals row position. Its mutating methods
         * call the outer MeterTableView.notifyDataChanged, which in turn calls this adapter's
         * notifyDataSetChanged.
         */
        class TableAdapter extends BaseAdapter {
            ArrayList<MeterRecordItem> dataList = new ArrayList<MeterRecordItem>();

            public void add(MeterRecordItem record) {
                dataList.add(record);
                notifyDataChanged();
            }
            public void add(ArrayList<MeterRecordItem> records) {
                dataList.addAll(records);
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
            public Object getItem(int p) {
                return dataList.get(p);
            }

            @Override
            public long getItemId(int p) {
                return p;
            }

            @Override
            public View getView(int p, View convertView, ViewGroup parent) {
                // A row is built only when the list has no recycled view to hand back. Every row
                // comes from here, so a recycled view is always a Header that is 40 dp tall.
                if (convertView ==  null) {
                    Header header = new Header(getContext());

                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, (int)convertDpToPixel(40, getContext()));
                    header.setLayoutParams(lp);
                    convertView = header;
                }

                // 填内容
                Header header = (Header)convertView;

                MeterRecordItem item = dataList.get(p);
                header.indexTxt.setText(String.valueOf(item.index));
                // Sets the time text size in pixels as an integer share of the screen width: 1080
                // / 40 = 27 px.
                header.receivedTimeTxt.setTextSize(0, DispWidth /40);
                header.receivedTimeTxt.setText(format.format(new Date(item.receivedTime)));

                // Records that have a parent show the parent's device id instead of their own.
                header.deviceIdTxt.setText(item.parent !=  null ? item.parent.deviceId : item.deviceId);
                header.numberTxt.setText(item.number);
                header.unitTxt.setText(item.unit);
                // Gaps under one second print in milliseconds. Longer ones print whole seconds
                // plus one truncated tenth: 2345 gives "2.3S" and 1050 gives "1.0S".
                if (item.timeDiff < 1000) {
                    header.timeDiffTxt.setText(String.valueOf(item.timeDiff) + "ms");
                } else {
                    header.timeDiffTxt.setText(String.valueOf(item.timeDiff/1000)+"."+String.valueOf((item.timeDiff%1000)/100)+"S");
                }
                // Stripes follow the record's own index, not its row position. Every cell's colour
                // is set in both branches because a recycled row still carries the colours of the
                // record it showed before.
                if (item.index % 2 == 0) {
                    header.indexTxt.setBackgroundColor(colorEven);
                    header.receivedTimeTxt.setBackgroundColor(colorEven);
                    header.deviceIdTxt.setBackgroundColor(colorEven);
                    header.numberTxt.setBackgroundColor(colorEven);
                    header.unitTxt.setBackgroundColor(colorEven);
                    header.timeDiffTxt.setBackgroundColor(colorEven);
                } else {
                    header.indexTxt.setBackgroundColor(colorOdd);
                    header.receivedTimeTxt.setBackgroundColor(colorOdd);
                    header.deviceIdTxt.setBackgroundColor(colorOdd);
                    header.numberTxt.setBackgroundColor(colorOdd);
                    header.unitTxt.setBackgroundColor(colorOdd);
                    header.timeDiffTxt.setBackgroundColor(colorOdd);
                }

                return convertView;
            }
        }

        /**
         * Shared by all rows; it formats the receive time to the second in the device's default
         * time zone.
         */
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        int colorOdd = Color.parseColor("#5d544f");
        int colorEven = Color.parseColor("#573f3c");
    }

}
