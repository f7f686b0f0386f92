/*
 * Opens one saved measurement record, identified by the RECORD_ID extra, and shows its readings.
 * initSource loads the record's items from MeterRecordCache, decodes each 18-byte payload with
 * LCDSegment into a chart point, and fills in the count and mode labels. onCreate then clicks the
 * table button, which replaces the chart with a MeterTableView of the same items. The chart button
 * opens FileActivitySecond with the same extras. initChart builds the series, dataset, renderer
 * and chart view once, and updateChart refills them from the xv and yv arrays.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.LCDSegment;
import com.solrozo.app.mastech.main.crash.ExitAppUtils;
import com.solrozo.app.mastech.main.data.db.MeterRecordCache;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;
import com.solrozo.app.mastech.main.file.ExcelUtil;
import com.solrozo.app.mastech.main.view.MeterTableView;
import com.solrozo.app.mastech.utils.Lg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FileActivity
        extends Activity implements OnClickListener {
    private Context mContext;
    private TextView tv_cout;
    private TextView tv_function;
    private TextView mTvTitle;
    private TextView mExportExcel;

    private ImageButton mChartImgBtn, mTableImgBtn;
    private ImageView mReturnbtn;
    /**
     * Raw data payload of each loaded item, in query order.
     */
    List<byte[]> listData;// 数据列表
    private LCDSegment lcddata;
    private static final String TAG = "FileActivity";
    private static final boolean D = true;
    /**
     * Number of items decoded so far, which is also the number of leading xv and yv slots that
     * hold points.
     */
    private int rxCount = 0;

    private String title = "";
    private double addX = -1, addY;
    private double yMin = -200;
    private double yMax = 200;

    private String mFileName, mFileDate;


    private Handler handler;
    /**
     * Stays -1 when the starting intent carries no RECORD_ID extra.
     */
    private long recordId = -1;

    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_open);
        ExitAppUtils.getInstance().addActivity(this);
        mContext = this;

        Intent intent = getIntent();
        mFileName = intent.getStringExtra("FILE_NAME");
        mFileDate = intent.getStringExtra("FILE_DATE");
        recordId = intent.getLongExtra("RECORD_ID", -1);

        // initView must run first because it creates the chart and finds the labels that
        // initSource fills. performClick then needs both the table button listener and the loaded
        // records.
        initView();
        initSource();
        mTableImgBtn.performClick();
    }

    // 初始化控件
    private void initView() {

        mTvTitle = (TextView) findViewById(R.id.topTv);
        mTvTitle.setText(mFileDate);

        mExportExcel = (TextView) findViewById(R.id.tv_edit);
        // Clears this title-bar text so the field shows nothing.
        mExportExcel.setText("");


        tv_cout = (TextView) findViewById(R.id.tv1);
        tv_function = (TextView) findViewById(R.id.tv2);

        initChart();
        mTableImgBtn = (ImageButton) findViewById(R.id.tableImgBtn);
        mChartImgBtn = (ImageButton) findViewById(R.id.chartImgBtn);
        mTableImgBtn.setImageResource(R.drawable.main_activity_record_bak);
        mChartImgBtn.setImageResource(R.drawable.main_activity_record_toggle);
        mReturnbtn = (ImageView) findViewById(R.id.module_a_3_return_btn);
        mReturnbtn.setOnClickListener(this);


        bindImgBtnListeners();
    }


    private void bindImgBtnListeners() {

        // Shows the records as a table. It swaps the button images, makes only the chart button
        // clickable, and replaces whatever linearLayout1 holds (the chart at first) with a new
        // MeterTableView filled from recordItemsList.
        mTableImgBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mChartImgBtn.setImageResource(R.drawable.main_activity_record_bak);
                mTableImgBtn.setImageResource(R.drawable.main_activity_record_toggle);

                mTableImgBtn.setClickable(false);
                mChartImgBtn.setClickable(true);

                LinearLayout layout =
                        (LinearLayout) findViewById(R.id.linearLayout1);
                layout.removeAllViews();

                final MeterTableView mtv = new MeterTableView(mContext);

                mtv.addRecords(recordItemsList);
                layout.addView(mtv, new LayoutParams(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT));
            }
        });
        mChartImgBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes on the same three extras this activity received, so the second screen
                // shows the same record.
                Intent intent = new Intent(mContext, FileActivitySecond.class);
                intent.putExtra("FILE_NAME", mFileName);
                intent.putExtra("FILE_DATE", mFileDate);
                intent.putExtra("RECORD_ID", recordId);

                Lg.d(TAG, "mFileName:" + mFileName + "   " +
                        "mFileDate:" + mFileDate +
                        "  recordId:" + recordId);
                startActivity(intent);
            }
        });
    }

    private Canvas cachedCanvas;
    private boolean sampledBitmap = false;

    private Bitmap getSampledDrawCacheBitmap(GraphicalView view) {

        if (view == null) {
            return null;
        }
        int ow = view.getWidth();
        int oh = view.getHeight();


        int w = 720;
        int h = w * oh / ow;

        Bitmap bmp = null;
        try {
            if (sampledBitmap) {
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                if (cachedCanvas == null) {
                    cachedCanvas = new Canvas();
                }
                cachedCanvas.setBitmap(bmp);

                view.draw(cachedCanvas);
                cachedCanvas.setBitmap(null);
            } else {
                bmp = view.toBitmap();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmp;
    }


    /**
     * initChart, updateChart and the chart click listener share these four fields. The chart view
     * holds this renderer and dataset, so later changes to them appear after invalidate.
     */
    private XYMultipleSeriesRenderer renderer;// 渲染器
    private XYSeries series;// 线条
    private XYMultipleSeriesDataset mDataset;// 数据集容器
    private GraphicalView chart; // 图表

    private void initChart() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);

        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);

        // buildRenderer adds exactly one series renderer, so the renderer count checked later is
        // 1.
        renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);// 是否设置背景颜色，false为透明背景
        // 设置边缘颜色
        renderer.setMarginsColor(Color.argb(0, 243, 243, 243));
        renderer.setChartTitleTextSize(30);

        renderer.setAxisTitleTextSize(25); // 轴标题文字的大小
        renderer.setLegendTextSize(60); // 图例文字大小
        renderer.setMargins(new int[]{50, 50, 50, 30});
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);

        // The initial visible range is X from 0 to 10 and Y from yMin (-200) to yMax (200).
        setChartSettings(renderer, "X", "Y", 0, 10, yMin, yMax, Color.WHITE,
                Color.WHITE);
        renderer.setXAxisOffsetFromBottom(0.5f);

        // Built after the renderer is configured; because it keeps the renderer and dataset
        // objects, updateChart can refill them later.
        chart = ChartFactory.getLineChartView(this, mDataset, renderer);
        // 设置点击事件
        renderer.setClickEnabled(true);// 设置是否可以点击
        renderer.setSelectableBuffer(30);// 选择触发的缓冲区域大小，android单位，触发内容的粗细
        // 给图片添加点击数据的监听
        chart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns null when the click is not within the selectable buffer of any point.
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection == null) {
                    Log.d(TAG, "no selection found!");
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());

                    Log.e(TAG,"XXXX: "+seriesSelection.getXValue());
                    //在这里控制选中的点显示的值

                    int length = renderer.getSeriesRendererCount();

                    int index = seriesSelection.getSeriesIndex();
                    // Range-checks the series index against the renderer count before the cast, so
                    // the touched X value is set only on a renderer that exists.
                    if (index >= 0 && index < length) {
                        // 设置所选的值的索引位置为当前的缓存区域的中心，显示当前的值
                        ((XYSeriesRenderer) renderer.getSeriesRendererAt(index)).
                                setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });
        layout.addView(chart, new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
    }

    /**
     * Sized for every loaded item, but only the first rxCount slots are filled, because payloads
     * of other lengths are skipped.
     */
    double[] xv;
    double[] yv;

    private void initSource() {

        ArrayList<MeterRecordItem> allItems = MeterRecordCache.getInstance(this).queryAllRecordItemsByRecordId(recordId);
        recordItemsList.addAll(allItems);
        xv = new double[allItems.size()];
        yv = new double[allItems.size()];
        Lg.d("InitTableSource", "InitTableSource size:" + allItems.size());
        listData = new ArrayList<byte[]>();
        for (MeterRecordItem item : allItems) {
            Lg.d("MeterRecordItem:" + item.number + "    " + Arrays.toString(item.data));
            listData.add(item.data);
        }
        lcddata = new LCDSegment();


        String sLCD = "";

        for (int i = 0; i < listData.size(); i++) {
            // Only 18-byte payloads are decoded. Others are skipped but still advance i, and x is
            // the item's position in the full list. For lengths 18, 10 and 18 the points are (0,
            // n0) and (2, n2), and rxCount ends at 2.
            if (listData.get(i).length == 18) {
                lcddata.parseLCDData(listData.get(i));
                rxCount++;
                xv[rxCount - 1] = (i);
                yv[rxCount - 1] = (lcddata.interLcdNumber);

                Log.e("devtag", "rxCount:" + rxCount + "number:" + lcddata.interLcdNumber);
                // The mode label gets the function string of the last decoded item, and stays
                // empty if no item was decoded.
                sLCD = lcddata.stringLcdFunction;

            }
        }

        updateChart();

        // The count shows decoded items, not every loaded item.
        tv_cout.setText(getString(R.string.file_number) + rxCount);
        tv_function.setText(getString(R.string.file_mode) + sLCD);


    }

    /**
     * Builds a multi-series renderer that holds one line renderer with the given colour, point
     * style and fill, drawn 3 wide.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style,
                                                     boolean fill) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(color);
        r.setPointStyle(style);
        r.setFillPoints(fill);
        r.setLineWidth(3);
        renderer.addSeriesRenderer(r);
        return renderer;
    }

    /**
     * Applies the given axis ranges. The chart title comes from the title field, the axis titles
     * end up empty, and axes and labels are white. Each axis gets 10 labels, the legend is hidden,
     * and zoom is on with an X zoom-in limit of 10.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer,
                                    String xTitle, String yTitle, double xMin, double xMax,
                                    double yMin, double yMax, int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(Color.parseColor("#FFFFFF"));
        renderer.setLabelsColor(Color.parseColor("#FFFFFF"));
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setPointSize((float) 1);
        renderer.setShowLegend(false);
        renderer.setZoomEnabled(true);
        renderer.setZoomInLimitX(10);


    }

    private void updateChart() {
        // Takes the series out of the dataset, empties it and adds the first rxCount points before
        // putting it back, so repeated calls do not duplicate points.
        mDataset.removeSeries(series);
        series.getItemCount();
        series.clear();
        for (int i = 0; i < rxCount; i++) {
            series.add(xv[i], yv[i]);
        }

        mDataset.addSeries(series);

        int length2 = renderer.getSeriesRendererCount();
        // Turns on value labels for each series renderer, so each point shows its value together
        // with its X in white at size 30.
        for (int i = 0; i < length2; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);

            seriesRenderer.setDisplayChartValues(true);
            seriesRenderer.setChartValuesTextSize(30);
            seriesRenderer.setChartValuesTextColor(Color.WHITE);
            seriesRenderer.setChartValuesWithXValue(true);

        }
        // Redraws the chart view with the new data.
        chart.invalidate();

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; any other id falls through to default and does nothing.
        switch (v.getId()) {
            case R.id.module_a_3_return_btn:
                finish();
                break;
            case R.id.tv_edit:
                try {
                    // Passes the record list and file date to ExcelUtil; any exception shows the
                    // failure toast instead of the success one.
                    ExcelUtil.writeExcel(this, recordItemsList, mFileDate);
                    Toast.makeText(this, getString(R.string.file_export_success), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.tip_search:
                // Opens MainActivity and finishes this screen.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            default:
                break;
        }
    }
}
