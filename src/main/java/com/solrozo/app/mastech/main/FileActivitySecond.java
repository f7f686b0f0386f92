/*
 * Shows one stored meter recording as a line chart and lets the user save, annotate or export it.
 * onCreate reads the record id and labels from the Intent, builds the views and chart, then loads
 * the record's rows from MeterRecordCache. Each row's byte frame is decoded by its length (18 or
 * 32) into the shared xv/yv buffers, and updateChart copies the filled slots into the single
 * series. The order matters: initView must run before initSource, because decoding ends by drawing
 * into the chart and text views that initView creates. The chart can be saved as a JPEG, handed to
 * ScrawlActivity as a bitmap, or the raw rows written to Excel.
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
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.LCDSegment;
import com.solrozo.app.mastech.bluetooth.le.LCDSegment2225d;
import com.solrozo.app.mastech.bluetooth.le.LCDSegment6252a;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.ExitAppUtils;
import com.solrozo.app.mastech.main.data.db.MeterRecordCache;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;
import com.solrozo.app.mastech.main.file.ExcelUtil;
import com.solrozo.app.mastech.utils.Lg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FileActivitySecond extends Activity implements View.OnClickListener {
    // Debugging
    private static final String TAG = "FileActivity";

    /**
     * Gates only the bitmap size log in the edit button handler.
     */
    private static final boolean D = true;
    // 图标控件
    private GraphicalView chart;
    private XYMultipleSeriesRenderer renderer;
    // 包含数据点的集合
    private XYMultipleSeriesDataset mDataset;
    // 用于绘制图像
    private XYSeries series;
    private Handler handler;
    private double addY;

    //绘图canvas缓存
    private Canvas cachedCanvas;

    /**
     * Counts rows that were actually decoded (18- or 32-byte frames). It is the next free slot in
     * xv/yv, the number of points updateChart plots, and the count shown in tv_cout.
     */
    private int rxCount = 0;
    /**
     * Point buffers, one slot per row, filled in the order rows are decoded; x is the row index,
     * not a time.
     */
    double[] xv;
    double[] yv;

    private TextView mTvTitle;
    private String mFileDate;
    private ImageView mReturnbtn;
    private TextView mExportExcel;

    private TextView tv_cout;
    private TextView tv_function;
    private ImageButton mSaveImgBtn, mEditImgBtn;

    private String title = "";

    private double addX = -1;
    private String last_stringLcdFunction = "";

    /* axis for x & y */
    private double xMin = 0, xMax = 10, yMin = -200.0, yMax = 200.0;

    private Context mContext;

    private String mFileName;

    /**
     * Always false here, so getSampledDrawCacheBitmap takes the gv.toBitmap() branch; when true it
     * redraws the chart into a 720-pixel-wide bitmap instead.
     */
    private boolean sampledBitmap = false;
    private long recordId = -1;
    /**
     * Keeps every row of the record, decoded or not, for the Excel export in onClick.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<>();

    /**
     * Raw frame bytes in the same order as the rows returned by the cache, so index i here is row
     * i.
     */
    List<byte[]> listData;

    /**
     * Each decoder instance is reused for every row, so its fields only hold the frame parsed
     * last.
     */
    private LCDSegment lcddata = new LCDSegment();

    private LCDSegment2225d lcddata2225 = new LCDSegment2225d("ms2225d");
    private LCDSegment6252a lcddata6252 = new LCDSegment6252a("ms6252a");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_open_second);
        ExitAppUtils.getInstance().addActivity(this);
        mContext = this;
        Intent intent = getIntent();
        // The extras are read before initView because the title text is set from mFileDate; a
        // missing RECORD_ID becomes -1.
        mFileName = intent.getStringExtra("FILE_NAME");
        mFileDate = intent.getStringExtra("FILE_DATE");
        recordId = intent.getLongExtra("RECORD_ID", -1);
        initView();
        initSource();

    }

    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.topTv);
        mTvTitle.setText(mFileDate);

        mExportExcel = (TextView) findViewById(R.id.tv_edit);
        mExportExcel.setText("");

        tv_cout = (TextView) findViewById(R.id.tv1);
        tv_function = (TextView) findViewById(R.id.tv2);
        initChart();

        mEditImgBtn = (ImageButton) findViewById(R.id.chartImgBtn);
        mSaveImgBtn = (ImageButton) findViewById(R.id.scrawlImgBtn);

        mReturnbtn = (ImageView) findViewById(R.id.module_a_3_return_btn);
        mReturnbtn.setOnClickListener(this);
        bindImgBtnListeners();
    }

    private void bindImgBtnListeners() {
        mSaveImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save button: renders the chart, JPEG-encodes it in memory, then writes it into
                // the configured directory.
                Bitmap bit = getSampledDrawCacheBitmap(chart);
                // A null bitmap comes back when the chart is missing or the render ran out of
                // memory.
                if (bit == null || bit.isRecycled()) return;
                //compress to jpeg
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Quality 70 of 100; the whole JPEG is held in memory before any file is opened.
                bit.compress(Bitmap.CompressFormat.JPEG, 70, os);
                String dirPath = CrashApplication.getApplication().getSettingConfig().getDirPath();
                File dirFile=new File(dirPath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                // A fixed name, so each save overwrites the previous picture in that directory.
                File picFile = new File(dirFile, "scrawl.jpg");
                //write to file
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(picFile);
                    fos.write(os.toByteArray());
                    fos.flush();
                    Toast.makeText(FileActivitySecond.this, getString(R.string.file_scrawl_success_message, picFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(FileActivitySecond.this, getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(FileActivitySecond.this, getString(R.string.file_export_failure), Toast.LENGTH_LONG).show();
                } finally {
                    // Both streams are closed separately so a failure closing one still lets the
                    // other close.
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fos != null) try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mEditImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit button: the bitmap is passed to ScrawlActivity through a static field, not
                // through the Intent, and the FILE_DATE extra carries mFileName.
                Bitmap b = getSampledDrawCacheBitmap(chart);
                if (b == null) return;
                if (D)
                    Lg.d(TAG, "get bitmap from draw cache and size: " + b.getAllocationByteCount() / 1024 + " kB.");
                ScrawlActivity.sTargetBitmap = b;
                startActivity(new Intent(FileActivitySecond.this, ScrawlActivity.class).putExtra("FILE_DATE", mFileName));
            }
        });
    }

    /**
     * 将chart的内容读出成bitmap
     *
     * @param gv 要读的图表
     * @return 由画图参数决定的bitmap
     */
    private Bitmap getSampledDrawCacheBitmap(GraphicalView gv) {
        if (gv == null) return null;
        Bitmap bitmap = null;
        int scaledWidth = 720;

        // Keeps the chart's aspect ratio at a fixed width, e.g. a 1080x540 view gives 720x360. The
        // division needs a laid-out view with a nonzero width.
        int scaledHeight = (scaledWidth * gv.getHeight()) / gv.getWidth();
        try {
            if (sampledBitmap) {
                bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                // The canvas is created once and reused; detaching the bitmap afterwards keeps the
                // canvas from holding it.
                if (cachedCanvas == null) cachedCanvas = new Canvas();
                cachedCanvas.setBitmap(bitmap);
                gv.draw(cachedCanvas);
                cachedCanvas.setBitmap(null);
            } else {
                bitmap = gv.toBitmap();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void initChart() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
        // 绑定数据
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        // 图标的显示
        int color = Color.GREEN;
        PointStyle style = PointStyle.CIRCLE;
        renderer = buildRenderer(color, style, true);

        renderer.setBackgroundColor(Color.parseColor("#303030"));//设置背景颜色
        renderer.setApplyBackgroundColor(true);//设置是否显示背景颜色

        // Alpha 0 makes the margin area fully transparent.
        renderer.setMarginsColor(Color.argb(0, 243, 243, 243));
        renderer.setChartTitleTextSize(30);
        renderer.setAxisTitleTextSize(25);
        renderer.setLegendTextSize(60);//左下角图例文字大小
        renderer.setMargins(new int[]{50, 50, 50, 30});//设置上下左右四边空白大小
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);
        // Only the starting view: x 0 to 10, y -200 to 200; zoom is enabled, so the visible range
        // can change afterwards.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        renderer.setXAxisOffsetFromBottom(0.5f);
        chart = ChartFactory.getLineChartView(this, mDataset, renderer);
        // Taps within 30 pixels of a point count as selecting it.
        renderer.setClickEnabled(true);
        renderer.setSelectableBuffer(30);
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeriesSelection ss = chart.getCurrentSeriesAndPoint();
                if (ss == null) {
                    // With no point selected, the last touch is converted to data coordinates on
                    // scale 0. x is rounded because x values are row indices, e.g. a tap at 3.6
                    // marks row 4 on every series.
                    double[] xy = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);
                    final int count = renderer.getSeriesRendererCount();
                    final int touchedXIndex = (int) Math.round(xy[0]);
                    for (int i = 0; i < count; i++) {
                        XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        r.setCurrentTouchXValue(touchedXIndex); //将曲线上最接近被点击点的x的值记录，绘制曲线上该点的值（x轴上方）
                    }
                } else {
                    Log.d(TAG, "selection series index: " + ss.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + ss.getPointIndex());
                    Log.e(TAG, "XXXX: " + ss.getXValue());
                    final int count = renderer.getSeriesRendererCount();
                    final int index = ss.getSeriesIndex();
                    // Guards against a selection index with no matching renderer before the cast
                    // and lookup.
                    if (0 <= index && index < count) {
                        XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(index);
                        r.setCurrentTouchXValue(ss.getXValue());
                    }
                }
            }
        });
        layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    private void initSource() {
        MeterRecordCache cache = MeterRecordCache.getInstance(this);
        // With the default id of -1 this query runs with that id as given.
        ArrayList<MeterRecordItem> list = cache.queryAllRecordItemsByRecordId(recordId);
        recordItemsList.addAll(list);
        // Sized for all rows even though only 18- and 32-byte frames fill slots; updateChart reads
        // just the first rxCount entries.
        xv = new double[list.size()];
        yv = new double[list.size()];
        listData = new ArrayList<>();
        Lg.d("InitCharSource", "initSource size:" + list.size());
        for (MeterRecordItem row : list) {
            listData.add(row.data);
        }
        String s = "";
        // The labelled block lets an 18-byte frame skip the 32-byte test. Other lengths are
        // neither plotted nor counted, and s keeps the function text of the last decoded row, or
        // "" if none.
        for (int i = 0; i < listData.size(); i++) { unpack:{
            if (listData.get(i).length == 18) {
                s = analysis18(i);
                break unpack;
            }
            if (listData.get(i).length == 32) {
                s = analysis32(i);
                break unpack;
            }
        }
        }
        updateChart();

        // Shows decoded rows, not total rows.
        tv_cout.setText(getString(R.string.file_number) + rxCount);

        tv_function.setText(getString(R.string.file_mode) + s);
    }

    private String analysis18(int i) {
        lcddata.parseLCDData(listData.get(i));
        rxCount++;
        // The slot is rxCount-1 but x is the row index, so skipped rows leave gaps: rows 0 (18
        // bytes), 1 (20 bytes) and 2 (18 bytes) fill slots 0 and 1 with x values 0 and 2.
        xv[rxCount - 1] = i;
        yv[rxCount - 1] = lcddata.interLcdNumber;
        Log.e("initSource", "initSource rxCount:" + rxCount + "number:" + lcddata.interLcdNumber);
        return lcddata.stringLcdFunction;
    }

    private String analysis32(int i) {
        String stringLcdFunction = "";
        ++rxCount;
        byte[] frame = listData.get(i);
        // bytes 4 and 5 carry the meter model id
        String model = Integer.toHexString(frame[4] & 0xff) + Integer.toHexString(frame[5] & 0xff);
        xv[rxCount - 1] = i;
        // An unmatched model leaves its y at the array default 0 and returns an empty function
        // string, but the row is still counted in rxCount.
        switch (model) {
            case "2225":
                lcddata2225.parseLCDData(frame);
                stringLcdFunction = lcddata2225.stringLcdFunction;
                yv[rxCount - 1] = lcddata2225.interLcdNumber;
                break;
            case "6252":
            // Both model ids share the 6252 decoder, and y comes from its LargeNumber0 reading
            // rather than a top-level number.
            case "6612":
                lcddata6252.parseLCDData(frame);
                stringLcdFunction = lcddata6252.stringLcdFunction;
                yv[rxCount - 1] = lcddata6252.LargeNumber0.interLcdNumber;
                break;
        }
        Log.e("initSource", "analysis32 productId:" + model + "initSource rxCount:" + rxCount + "  number:" + stringLcdFunction + "  yv[i]:" + yv[rxCount - 1]);
        return stringLcdFunction;
    }

    // 以下是自定义图像的成员方法
	/**
	 * 构建渲染器
	 * @return XYMultipleSeriesRenderer
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
		// One series renderer with the given colour and point style and a 3-pixel line; it pairs
		// with the single series built in initChart.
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
	 * 对图标的一些简单初始化设置
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle,
			String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
			int labelsColor) {
		// 有关对图表的渲染可参看api文档
		renderer.setChartTitle(title);
		// These titles are replaced with empty strings further down, so the axes end up with no
		// titles.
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
		renderer.setXTitle("");//x轴说明
		renderer.setYTitle("");//y轴的说明
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPointSize(1f);//设置点的大小
		renderer.setShowLegend(false);
		//设置图形是否可以放大缩小
		renderer.setZoomEnabled(true);
		// Limits how far the x axis can be zoomed in.
		renderer.setZoomInLimitX(10);

	}

	/**
	 * 数据更新
	 */
	private void updateChart() {
		// The series is removed, refilled from the first rxCount slots of xv/yv in decode order,
		// and added back to the dataset.
		mDataset.removeSeries(series);
		int length = series.getItemCount();
		series.clear();
		for (int k = 0; k < rxCount; k++) {
			series.add(xv[k], yv[k]);
		}
		mDataset.addSeries(series);
		XYSeriesRenderer xyRenderer;
		int count = renderer.getSeriesRendererCount();
		for (int i = 0; i < count; i++) {
			xyRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			// Each point is labelled with its value and its x, so labels show the row index as
			// well.
			xyRenderer.setDisplayChartValues(true);
			xyRenderer.setChartValuesTextSize(30);//设置字体大小
			xyRenderer.setChartValuesTextColor(Color.WHITE);
			xyRenderer.setChartValuesWithXValue(true);//是否显示坐标

		}
		// Requests a redraw so the refilled series is shown.
		chart.invalidate();
	}

    @Override
	public void onClick(View v) {
		// One listener method for several views, told apart by view id.
		final int id = v.getId();
		if (id == R.id.module_a_3_return_btn) {
			finish();
		} else if (id == R.id.tip_search) {
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			// Finishing after starting MainActivity removes this screen from the back stack.
			finish();
		} else if (id == R.id.tv_edit) {
			try {
				// Exports every row of the record, including ones that were not plotted; any
				// exception shows the failure toast instead.
				ExcelUtil.writeExcel(FileActivitySecond.this,recordItemsList,mFileDate);
				Toast.makeText(FileActivitySecond.this,getString(R.string.file_export_success),Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(FileActivitySecond.this,getString(R.string.file_export_failure),Toast.LENGTH_LONG).show();
			}
		}
	}
}
