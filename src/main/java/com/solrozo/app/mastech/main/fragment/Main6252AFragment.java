/*
 * Shows live readings from a meter that arrive as 32-byte frames, and can also chart, tabulate and
 * record them. Each frame enters through onCharacteristicChanged and is parsed into the shared
 * lCDSegment6252a object. That object then drives the number text, indicator flags, dial arrow and
 * button images through updateLedFlag, updateSwitch and updateButton. Full updates are throttled
 * by isGetData to the configured sampling rate; on those, the UI thread adds the value to the
 * table list, to the chart when analysis is on, and to the trace list when recording is on. The
 * handler rotates the arrow and restores button images after a delay, and stopping a recording
 * saves the trace list to the database and a spreadsheet.
 */
package com.solrozo.app.mastech.main.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.CHexConver;
import com.solrozo.app.mastech.bluetooth.le.LCDSegment6252a;
import com.solrozo.app.mastech.main.FileManageActivity;
import com.solrozo.app.mastech.main.MainActivity;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SettingConfig;
import com.solrozo.app.mastech.main.data.DataCenterUtil;
import com.solrozo.app.mastech.main.data.FontManager;
import com.solrozo.app.mastech.main.data.db.MeterRecordCache;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecord;
import com.solrozo.app.mastech.main.data.db.bean.MeterRecordItem;
import com.solrozo.app.mastech.main.file.ExcelUtil;
import com.solrozo.app.mastech.main.view.MeterTableView;
import com.solrozo.app.mastech.utils.Lg;
import com.solrozo.app.mastech.utils.TtsUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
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

import pl.droidsonroids.gif.GifImageButton;

public class Main6252AFragment extends Fragment implements View.OnClickListener{
    private final static String TAG = "Main6252AFragment";
    private final static boolean D = true;

    /**
     * Device id stored on each record item when the host activity has no alias name, and on the
     * saved record.
     */
    private static final String DEVICE_ID = "ms6252A";
    private TextView MeterFunction;

    /**
     * Sound created from the ding resource in initSource and released in onDestroyView, so a new
     * one is made on each onCreateView.
     */
    private MediaPlayer mp;

    /**
     * Text-to-speech engine used to announce readings; initSound replaces any earlier instance.
     */
    private TextToSpeech mSpeech = null;
    /**
     * Time of the last sampled frame. Starting it at construction means a frame arriving within
     * one sampling interval of fragment creation is not sampled.
     */
    private long mCurrentMilliSeconds = System.currentTimeMillis();
    /**
     * Time of the last spoken reading, used by isMakeSound to keep at least 4 seconds between
     * announcements.
     */
    private long mSoundMilliSeconds = System.currentTimeMillis();

    private ImageView iv_switch, mFunc, mUnit, mHold, mMaxMin, mSun, mIvArrows, mIvLowBattery;
    private TextView tv_dp, tv_wb, tv_c, mTvH, mTvMax, mTvMin, mTvVel, mTvFlow, mTvArea, tv_f, tv_rh, tv_template, tv_rh_num, tvStateHint;
    private TextView tv_cmm, tv_cfm, tv_cms, tv_ft_m, tv_ft_s, tv_knots, tv_mil_h, tv_km_h, tv_m_s, tv_unit, meterNumber, meterRecordCount;

    private LinearLayout mLinearLayoutMain;
    private FrameLayout mFrameLayoutChart;

    private String curLocale;
    private View rootView;
    private LCDSegment6252a lCDSegment6252a;

    private Dialog alertDialog = null;
    private int currentSwitch = 0;

    private int rxCount = 0;
    /**
     * Connection state from onStateChanged; while false, updateState resets the display to its
     * idle values.
     */
    private Boolean mBLEState = false;
    /**
     * Raw frames collected while recording, excluding "0.L" readings; its size decides whether
     * stopping a recording saves anything.
     */
    private List<byte[]> recordList = new ArrayList<byte[]>();

    /**
     * Unit text chosen by mainDataSet from the latest parsed flags; empty when no unit flag is
     * set.
     */
    private String tvUnitHint;

    private MeterTableView table;

    /**
     * Toggled by the stop, record and analysis buttons in onClick and read for each frame in
     * onCharacteristicChanged; landscape starts with analysis on.
     */
    Boolean isFuncStop = false;
    Boolean isFuncRecord = false;
    Boolean isFuncAnalysis = false;

    private ImageButton ibStop, ibRecord, ibAnalysis;

    /**
     * Count of recorded frames shown in meterRecordCount; reset to 0 when recording is off or
     * after a save.
     */
    private int recordNum;

    private GraphicalView chart;
    private XYMultipleSeriesDataset mDataset;
    private XYSeries series;
    private XYMultipleSeriesRenderer renderer;
    /**
     * Scratch buffers used by updateChart to copy the series out and back; updateChart caps the
     * copied length at 9999 to fit them.
     */
    double[] xv = new double[10000];
    double[] yv = new double[10000];

    private String title = "";
    /**
     * X and Y of the next chart point; addY is set from the parsed reading just before
     * updateChart, which sets addX to the number of points already present.
     */
    private double addX = -1, addY;
    /**
     * Unit of the previous sampled frame; a change rescales and clears the chart and table.
     */
    private String lastUnitHint = "";
    /**
     * Initial axis ranges; xMin and xMax also reset the X range whenever updateCharSettings runs.
     */
    private double xMin= 0, xMax = 10, yMin = -200, yMax = 200;
    /**
     * True between a touch down and the following up or cancel on the chart; while set,
     * updateChart returns without adding the point, so panning is not overwritten.
     */
    private boolean chartBeingTouched = false;
    /**
     * Rows shown in the table for the current session; cleared when analysis is switched on or the
     * unit changes.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Items gathered while recording, each holding its own copy of the frame; saveToDB writes and
     * then empties it.
     */
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Receive time of the last item added by addRecordItem, 0 before the first. Both item builders
     * compute timeDiff from it, but only addRecordItem updates it.
     */
    private long lastReceivedTime = 0;

    /**
     * Chooses which of the table and chart initView hides; onResume later sets both views from the
     * setting again.
     */
    private boolean showTable = true;

    private static final float REVERSE_POINTS_COUNT = 2f;// extra x-axis space to the right of the newest point
    /**
     * Message codes handled by handler: chart redraw, arrow rotation to degree, and restoring the
     * button images.
     */
    private static final int MESSAGE_UPDATE_CHART = 1;
    private static final int MESSAGE_UPDATE_ARROW = 2;
    private static final int MESSAGE_RECOVER_BUTTON = 3;

    /**
     * Dial arrow angle in degrees, set by updateSwitch and applied by the MESSAGE_UPDATE_ARROW
     * handler; -90 is used for switch info 0 and the idle state.
     */
    private float degree = -90f;
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the display mode and turns analysis on in landscape, so landscape frames go to the
     * chart from the first sample.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        final SettingConfig settingConfig = new SettingConfig(activity);
        showTable = settingConfig.isTableDisplayMode();

        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFuncAnalysis = true;
        }
    }

    /**
     * Order matters: initSource reaches updateState, which writes to the views that initView
     * binds, so initView must run first.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ms6252a, null);
        initView();
        initLoaction();
        initSource();
        initSound();

        return rootView;
    }

    /**
     * Creates the ding sound and puts the display in its idle state. updateState runs while
     * mBLEState is still false, so lCDSegment6252a is created here before any frame is parsed.
     */
    private void initSource() {
        mp = MediaPlayer.create(getActivity(), R.raw.ding);
        updateState();
    }

    private void initLoaction() {
    }


    /**
     * Does nothing once connected; the display then keeps whatever the incoming frames set.
     */
    private void updateState() {
        if (!mBLEState) {
        	// A fresh parser object replaces any previous one, so the display shows its default
        	// number strings.
        	lCDSegment6252a = new LCDSegment6252a("ms6252a");
            meterNumber.setText(lCDSegment6252a.stringLcdNumber0);
            tv_template.setText(lCDSegment6252a.stringLcdNumber1);
            tv_rh_num.setText(lCDSegment6252a.stringLcdNumber2);
            tv_rh.setVisibility(View.INVISIBLE);
            iv_switch.setVisibility(View.INVISIBLE);
            tvStateHint.setText("OFF");
            // Switch info 0 puts the arrow at -90 degrees.
            updateSwitch(0, "");
            // updateLedFlag must run before the unit is shown, because mainDataSet inside it sets
            // tvUnitHint from the fresh object's flags.
            updateLedFlag(lCDSegment6252a);
            tv_unit.setText(tvUnitHint);
        }
    }

    private void initDisconnectState() {
        meterNumber.setText("");
        tvStateHint.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lCDSegment6252a);
    }

    /**
     * Binds the views, builds a single-series line chart and a table, and puts both in the same
     * ll_chart layout with one of them hidden.
     */
    private void initView() {
        tv_dp = (TextView) rootView.findViewById(R.id.tv_dp);
        tv_wb = (TextView) rootView.findViewById(R.id.tv_wb);
        tv_c = (TextView) rootView.findViewById(R.id.tv_c);
        tv_f = (TextView) rootView.findViewById(R.id.tv_f);
        tv_rh = (TextView) rootView.findViewById(R.id.tv_rh);
        tv_template = (TextView) rootView.findViewById(R.id.tv_template);
        tv_rh_num = (TextView) rootView.findViewById(R.id.tv_rh_num);
        iv_switch = (ImageView) rootView.findViewById(R.id.iv_switch);

        mTvH = (TextView) rootView.findViewById(R.id.tv_h);
        mTvMax = (TextView) rootView.findViewById(R.id.tv_max);
        mTvMin = (TextView) rootView.findViewById(R.id.tv_min);
        mTvVel = (TextView) rootView.findViewById(R.id.tv_vel);
        mTvFlow = (TextView) rootView.findViewById(R.id.tv_flow);
        mTvArea = (TextView) rootView.findViewById(R.id.tv_area);
        mIvLowBattery = (ImageView) rootView.findViewById(R.id.iv_low_battery);

        meterNumber = (TextView) rootView.findViewById(R.id.textNumber1);

        // The seven-segment style font makes the main reading look like the meter display.
        Typeface typeFace = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
        meterNumber.setTypeface(typeFace);

        tv_unit = (TextView) rootView.findViewById(R.id.tv_unit);

        tv_cmm = (TextView) rootView.findViewById(R.id.tv_cmm);
        tv_cfm = (TextView) rootView.findViewById(R.id.tv_cfm);
        tv_cms = (TextView) rootView.findViewById(R.id.tv_cms);
        tv_ft_m = (TextView) rootView.findViewById(R.id.tv_ft_m);
        tv_ft_s = (TextView) rootView.findViewById(R.id.tv_ft_s);
        tv_knots = (TextView) rootView.findViewById(R.id.tv_knots);
        tv_mil_h = (TextView) rootView.findViewById(R.id.tv_mil_h);
        tv_km_h = (TextView) rootView.findViewById(R.id.tv_km_h);
        tv_m_s = (TextView) rootView.findViewById(R.id.tv_m_s);

        mFunc = (ImageView) rootView.findViewById(R.id.iv_6252a_func);
        mUnit = (ImageView) rootView.findViewById(R.id.iv_6252a_unit);
        mHold = (ImageView) rootView.findViewById(R.id.iv_6252a_hold);
        mMaxMin = (ImageView) rootView.findViewById(R.id.iv_6252a_max_min);
        mSun = (ImageView) rootView.findViewById(R.id.iv_6252d_sun);

        mLinearLayoutMain = (LinearLayout) rootView.findViewById(R.id.framelayout_main);

        mIvArrows = (ImageView) rootView.findViewById(R.id.iv_arrows);

        tvStateHint = (TextView) rootView.findViewById(R.id.tv_state_hint);

        mFrameLayoutChart =  (FrameLayout) rootView.findViewById(R.id.framelayout_chart);

        ibStop = (ImageButton) rootView.findViewById(R.id.main_fragment_stop);
        ibRecord = (ImageButton) rootView.findViewById(R.id.main_fragment_record);
        meterRecordCount = (TextView) rootView.findViewById(R.id.textRxCount1);
        ibAnalysis = (ImageButton) rootView.findViewById(R.id.main_fragment_analysis);

        ibStop.setOnClickListener(this);
        ibRecord.setOnClickListener(this);
        ibAnalysis.setOnClickListener(this);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ll_chart);

        // The one series and the single renderer from buildRenderer pair by index 0, which the
        // click handler and updateChart rely on when they walk the series renderers.
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        int color = Color.GREEN;
        PointStyle style = PointStyle.CIRCLE;
        renderer = buildRenderer(color, style, true);


        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(Color.argb(0, 243, 243, 243));
        renderer.setChartTitleTextSize(30);
        renderer.setAxisTitleTextSize(25);
        renderer.setLegendTextSize(60);
        // Margins in pixels for the top, left, bottom and right sides, in the order achartengine
        // expects.
        int[] margins = new int[]{50, 50, 50, 30};
        renderer.setMargins(margins);
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20f);

        // X starts at 0 to 10 and Y at -200 to 200 until updateChart or updateCharSettings change
        // the range.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax,
                Color.WHITE, Color.WHITE);
        renderer.setXAxisOffsetFromBottom(0.5f);
        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);

        // Returning false leaves the event to the chart, so zoom, pan and the click listener below
        // still work while the flag tracks the finger.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        chartBeingTouched = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        chartBeingTouched = false;
                        break;
                }
                return false;
            }
        });

        renderer.setClickEnabled(true);
        // A touch within 30 pixels of a point counts as selecting it.
        renderer.setSelectableBuffer(30);
        chart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // handle the click event on the chart
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                // With no point hit, the touch is turned into data coordinates on scale 0 and X is
                // rounded to the nearest whole index, e.g. 4.6 becomes 5, which each series
                // renderer then marks.
                if (seriesSelection == null) {
                    double[] realPoint = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + realPoint[0] + ", " + realPoint[1]);
                    int touchX = (int)Math.round(realPoint[0]);
                    final int length = renderer.getSeriesRendererCount();
                    for(int i = 0; i < length; i++) {
                        XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        r.setCurrentTouchXValue(touchX);
                    }
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());
                    final int length = renderer.getSeriesRendererCount();
                    int seriesIndex = seriesSelection.getSeriesIndex();
                    // The index is checked against the renderer count, so a selection outside the
                    // renderer list is ignored.
                    if (seriesIndex >= 0 && seriesIndex < length) {
                        XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(seriesIndex);
                        r.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });

        layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        table = new MeterTableView(getActivity());

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A 14 dp margin on both sides, converted to pixels for the current screen.
        lparams.leftMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());
        lparams.rightMargin = lparams.leftMargin;
        layout.addView(table, lparams);

        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }
    }

    /**
     * Only a false state changes the display, through updateState; true just records the
     * connection.
     */
    public void onStateChanged(Boolean state) {
        mBLEState = state;
        updateState();
    }

    /**
     * Decides whether a frame is sampled. The interval is 60000 ms divided by the configured rate:
     * 60 gives 1000 ms and 120 gives 500 ms. Frames closer than that to the last sampled one
     * return false and leave the timestamp unchanged. The rate must be nonzero, since zero makes
     * the long division throw.
     */
    public boolean isGetData() {
        long currentMilliSeconds = System.currentTimeMillis();
        long interval = 60000L / CrashApplication.getSettingConfig().getSmaplingRate();
        long elapsed = currentMilliSeconds - mCurrentMilliSeconds;
        if (elapsed < interval) {
            return false;
        } else {
            mCurrentMilliSeconds = currentMilliSeconds;
            return true;
        }
    }

    /**
     * Same gate with a fixed 4000 ms gap, and a true result moves the stamp. With the last
     * announcement at 0 s, readings at 3 s and 5 s give false and then true.
     */
    public boolean isMakeSound() {
        long currentMilliSeconds = System.currentTimeMillis();
        long elapsed = currentMilliSeconds - mSoundMilliSeconds;
        if (elapsed < 4000) {
            return false;
        } else {
            mSoundMilliSeconds = currentMilliSeconds;
            return true;
        }
    }

    private void showDialog() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        stopSound();
        if (currentSwitch == 1) {// 左
            GifImageButton view = new GifImageButton(getActivity());
            view.setImageResource(R.drawable.gif_450_a);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(view)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            alertDialog.show();
        } else if (currentSwitch == 2) {// 右
            GifImageButton view = new GifImageButton(getActivity());
            view.setImageResource(R.drawable.gif_450_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(view)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            alertDialog.show();
        } else if (currentSwitch == 3) {
            hideDialog();
            return;
        }
        mp.start();

    }

    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Entry point for each received frame. Frames are dropped when the fragment is detached, when
     * stop is on, or when the length is not 32 bytes. After parsing, frames outside the sampling
     * interval and frames with hold set only refresh flags, arrow and buttons. Indicators
     * therefore follow the meter at frame rate, while numbers, chart, table and recording follow
     * the sampling rate.
     */
    public void onCharacteristicChanged(final byte[] rxBytes) {
        Lg.d("-----onCharacteristicChanged----:" + CHexConver.byte2HexStr(rxBytes));
        tv_rh.setVisibility(View.VISIBLE);
        iv_switch.setVisibility(View.VISIBLE);
        if (getActivity() == null) {
            return;
        }
        /** 停止接收 **/
        if (isFuncStop) {
            return;
        }
        if (rxBytes.length != 32) {
            return;
        }
        // Parsing updates the shared lCDSegment6252a object in place; the UI-thread runnable below
        // reads its fields when it runs.
        lCDSegment6252a.parseLCDData(rxBytes);

        // isGetData advances its timestamp when it returns true, so it must be called exactly once
        // per frame.
        if (!isGetData()) {
            this.updateLedFlag(lCDSegment6252a);
            this.updateSwitch(lCDSegment6252a.switchInfo, lCDSegment6252a.stringLcdUnit);
            this.updateButton(lCDSegment6252a.buttonInfo);
            return;
        }
        //停止数据会动态刷新
        if (lCDSegment6252a.hold == 1) {
        	Log.v("debug", "holding");
            updateLedFlag(lCDSegment6252a);
            this.updateSwitch(lCDSegment6252a.switchInfo, lCDSegment6252a.stringLcdUnit);
            this.updateButton(lCDSegment6252a.buttonInfo);

            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    rxCount++;
                    meterNumber.setText(lCDSegment6252a.stringLcdNumber0);
                    tv_template.setText(lCDSegment6252a.stringLcdNumber1);
                    tv_rh_num.setText(lCDSegment6252a.stringLcdNumber2);
                    updateLedFlag(lCDSegment6252a);
                    updateSwitch(lCDSegment6252a.switchInfo, lCDSegment6252a.stringLcdUnit);
                    updateButton(lCDSegment6252a.buttonInfo);
                    tv_unit.setText(tvUnitHint);
                    // Speech uses the English form of the current unit, with at most one
                    // announcement per 4 seconds.
                    if (isMakeSound()) {
                        String strUnit = DataCenterUtil.getEnglishUnit(tvUnitHint, getActivity());
                        TtsUtil.makeSound(curLocale, lCDSegment6252a.stringLcdNumber0 + strUnit, mSpeech);
                    }
                    // Each frame reaching this point with a non-empty reading and unit goes to the
                    // trace list, including "0.L"; only other readings go into recordList and the
                    // visible count.
                    if (isFuncRecord) {
                        addTraceRecordItem(lCDSegment6252a.stringLcdNumber0, tvUnitHint, rxBytes);
                        if (("0.L").equalsIgnoreCase(lCDSegment6252a.stringLcdNumber0)) {

                        } else {
                            recordList.add(rxBytes);
                            recordNum++;
                            updateUI();
                        }
                    }
                    if (isFuncAnalysis) {
                        // Returning here for "0.L" also skips the lastUnitHint update
                        // and addRecordItem, but only while analysis is on. With analysis off,
                        // "0.L" still goes into the table.
                        if (("0.L").equalsIgnoreCase(lCDSegment6252a.stringLcdNumber0)) {
                            return;
                        }
                        // A unit change rescales Y from the new reading and empties the chart,
                        // table and list. On the first analysed frame lastUnitHint is empty, so
                        // any non-empty unit also triggers this.
                        if (!tvUnitHint.equals(lastUnitHint)) {
                            updateCharSettings(lCDSegment6252a);
                            // 刷新之前清空图标
                            recordItemsList.clear();
                            table.clear();
                            series.clear();
                        }
                        // The display text must parse as a double here; anything else makes
                        // parseDouble throw.
                        addY = Double.parseDouble(lCDSegment6252a.stringLcdNumber0);
                        updateChart();
                    }
                    // Set after the check, so the next frame compares against this one.
                    lastUnitHint = tvUnitHint;
                    addRecordItem(lCDSegment6252a.stringLcdNumber0, tvUnitHint, rxBytes);
                }
            });
        }
    }

    /**
     * On a successful init, shows a toast when the device language code is not en.
     */
    private class TTSListener implements TextToSpeech.OnInitListener {
        @Override public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                if (!curLocale.equals("en")) {
                    Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shuts down any previous engine before creating a new one, so only one is held. It then
     * stores the current language code, e.g. en, in curLocale for the listener and for makeSound.
     */
    private void initSound() {
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        mSpeech = new TextToSpeech(getActivity(), new TTSListener());
        Configuration config = getResources().getConfiguration();
        curLocale = config.locale.getLanguage();
    }

    /**
     * Cuts off an announcement in progress; does nothing when the engine is idle or absent.
     */
    private void stopSound() {
        if (mSpeech != null && mSpeech.isSpeaking()) {
            mSpeech.stop();
        }
    }

    /**
     * Appends addY as the newest point. The series is detached from the dataset, copied into xv
     * and yv, cleared and refilled, and the new point is added at X equal to the old count. The
     * series is then reattached and the chart redrawn.
     */
    private void updateChart() {
        if (chartBeingTouched) return;
        addX = 0;
        // The series is rebuilt from scratch, with X values renumbered 0..n-1.
        mDataset.removeSeries(series);

        int length = series.getItemCount();
        // From 10 points on, X shows a 10-wide window ending REVERSE_POINTS_COUNT past the new
        // point. With 15 old points, the new one lands at X 15 and the range is 7 to 17.
        if (length >= 10) {
            setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin, yMax,
                    Color.WHITE, Color.WHITE);
        }

        // Only the first 9999 points fit the scratch buffers; points beyond that are not copied
        // back.
        if (length > 9999) {
            length = 9999;
        }
        for (int i = 0; i < length; i++) {
            xv[i] = series.getX(i);
            yv[i] = series.getY(i);
        }

        series.clear();
        for (int k = 0; k < length; k++) {
            series.add(xv[k], yv[k]);
        }

        addX = length;
        series.add(addX, addY);
        mDataset.addSeries(series);
        final int rendererCount = renderer.getSeriesRendererCount();
        // Value labels are switched on for each series on every update, drawn in white at size 30
        // together with the X value.
        for (int i = 0; i < rendererCount; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            seriesRenderer.setDisplayChartValues(true);
            seriesRenderer.setChartValuesTextSize(30f);
            seriesRenderer.setChartValuesTextColor(Color.WHITE);
            seriesRenderer.setChartValuesWithXValue(true);
        }
        chart.invalidate();
    }

    /**
     * Builds a multi-series renderer holding one series renderer with the given color and point
     * style and a 3-pixel line.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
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
     * Applies both axis ranges with white axes, labels and grid, one label per axis, no legend and
     * zoom enabled; it is called again whenever the visible range moves.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin, double xMax, double yMin,
            double yMax, int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        // set line color
        renderer.setAxesColor(Color.parseColor("#FFFFFF"));
        // set label color
        renderer.setLabelsColor(Color.parseColor("#FFFFFF"));
        renderer.setGridColor(Color.parseColor("#FFFFFF"));
        renderer.setXLabels(1);
        renderer.setYLabels(1);
        renderer.setXTitle("");
        renderer.setYTitle("");

        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setPointSize(1);
        renderer.setShowLegend(false);
        renderer.setZoomEnabled(true);
        renderer.setDisplayValues(true);
    }

    /**
     * Shows the running count while recording; with recording off it hides the count and resets
     * recordNum to 0.
     */
    public void updateUI() {
        if (isFuncRecord) {
            meterRecordCount.setVisibility(View.VISIBLE);
            meterRecordCount.setText("" + recordNum);
        } else {
            recordNum = 0;
            meterRecordCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * mainDataSet runs first, so tvUnitHint is current for callers that show it next. Each of the
     * four flags shows its label when equal to 1 and hides it otherwise; INVISIBLE keeps the
     * layout space.
     */
    public void updateLedFlag(LCDSegment6252a lcdSegment) {
        mainDataSet(lcdSegment);

        if (lcdSegment.dp_1 == 1)
            tv_dp.setVisibility(View.VISIBLE);
        else
            tv_dp.setVisibility(View.INVISIBLE);
        if (lcdSegment.wb_1 == 1)
            tv_wb.setVisibility(View.VISIBLE);
        else
            tv_wb.setVisibility(View.INVISIBLE);
        if (lcdSegment.c_1 == 1)
            tv_c.setVisibility(View.VISIBLE);
        else
            tv_c.setVisibility(View.INVISIBLE);
        if (lcdSegment.f_1 == 1)
            tv_f.setVisibility(View.VISIBLE);
        else
            tv_f.setVisibility(View.INVISIBLE);

    }

    /**
     * Mirrors six mode flags to their labels and picks the unit text.
     */
    private void mainDataSet(LCDSegment6252a lcdSegment) {
        if (lcdSegment.max == 1)
            mTvMax.setVisibility(View.VISIBLE);
        else
            mTvMax.setVisibility(View.INVISIBLE);
        if (lcdSegment.min == 1)
            mTvMin.setVisibility(View.VISIBLE);
        else
            mTvMin.setVisibility(View.INVISIBLE);
        if (lcdSegment.hold == 1)
            mTvH.setVisibility(View.VISIBLE);
        else
            mTvH.setVisibility(View.INVISIBLE);
        if (lcdSegment.vel == 1)
            mTvVel.setVisibility(View.VISIBLE);
        else
            mTvVel.setVisibility(View.INVISIBLE);
        if (lcdSegment.flow == 1)
            mTvFlow.setVisibility(View.VISIBLE);
        else
            mTvFlow.setVisibility(View.INVISIBLE);
        if (lcdSegment.area == 1)
            mTvArea.setVisibility(View.VISIBLE);
        else
            mTvArea.setVisibility(View.INVISIBLE);


        // Units are checked in a fixed order and the first flag equal to 1 wins: ft2 and m_s both
        // set gives ft². With no flag set the unit is empty.
        if (lcdSegment.ft2 == 1) {
            tvUnitHint = "ft²";
        } else if (lcdSegment.m2 == 1) {
            tvUnitHint = "m²";
        } else if (lcdSegment.cmm == 1) {
            tvUnitHint = "CMM";
        } else if (lcdSegment.cfm == 1) {
            tvUnitHint = "CFM";
        } else if (lcdSegment.cms == 1) {
            tvUnitHint = "CMS";
        } else if (lcdSegment.ft_m == 1) {
            tvUnitHint = "ft/m";
        } else if (lcdSegment.ft_s == 1) {
            tvUnitHint = "ft/s";
        } else if (lcdSegment.knots == 1) {
            tvUnitHint = "knots";
        } else if (lcdSegment.mil_h == 1) {
            tvUnitHint = "mil/h";
        } else if (lcdSegment.km_h == 1) {
            tvUnitHint = "km/h";
        } else if (lcdSegment.m_s == 1) {
            tvUnitHint = "m/s";
        } else {
            tvUnitHint = "";
        }
    }

    /**
     * Maps switch info and unit to an arrow angle, then posts MESSAGE_UPDATE_ARROW so the handler
     * rotates the arrow. Switch values not listed return before posting, leaving the arrow where
     * it is. For 0x16 with a unit other than uA, mA or A, the previous angle is kept but still
     * posted.
     */
    public void updateSwitch(int switchInfo, String unit) {
        switch (switchInfo) {
            case 0:
                degree = -90f;
                break;
            case 0x07: // 0111
                if (unit.equals("W")) {
                    degree = 67.5f;
                } else {
                    degree = 22.5f;
                }
                break;
            case 0x0f: // 1111
                if (unit.equals("W")) {
                    degree = 67.5f;
                } else {
                    degree = 90f;
                }
                break;
            case 0x13: // 10011: AC/DC
                degree = 0f;
                break;
            case 0x15: // AC
                degree = -22.5f;
                break;
            case 0x16: // DC
                if (unit.equals("uA")) {
                    degree = 50f;
                } else if (unit.equals("mA")) {
                    degree = 70f;
                } else if (unit.equals("A")) {
                    degree = 90f;
                }
                break;
            case 0x25: // 100101: 频率/占空比
                degree = -45f;
                break;
            case 0x23: // 100011: 二极管，电压
                degree = 45f;
                break;
            case 0x26: // 100110
                degree = -67.5f;
                break;
            default:
                return;
        }
        Message m = new Message();
        m.what = MESSAGE_UPDATE_ARROW;
        handler.sendMessage(m);
    }

    /**
     * Highlights the image of the pressed key and schedules a restore 800 ms later. A restore is
     * scheduled only when none is pending, so during a run of frames the images return 800 ms
     * after the first frame rather than after the last.
     */
    public void updateButton(int buttonInfo) {
        if (!handler.hasMessages(MESSAGE_RECOVER_BUTTON)) {
            handler.removeMessages(MESSAGE_RECOVER_BUTTON);
            Message message = new Message();
            message.what = MESSAGE_RECOVER_BUTTON;
            handler.sendMessageDelayed(message, 800);
        }

        // Values not listed here, and 0x5, change no image.
        switch (buttonInfo) {
            case 0x5: // 向上滑动切换
                break;
            case 0x7: // 选择键
                mFunc.setImageResource(R.drawable.ms6252d_fun_ed);
                break;
            case 0xd: // hold
            case 0xe: // 长按 hold
                mSun.setImageResource(R.drawable.ms6252d_sun_ed);
                break;
            case 0x13: // 量程
                mUnit.setImageResource(R.drawable.ms6252d_unitx_ed);
                break;
            case 0x26: // 长按 max/min
                mMaxMin.setImageResource(R.drawable.ms6252a_max_ed);
                break;
            case 0x2D: // 相对模式
                mHold.setImageResource(R.drawable.ms6252d_hold_mode_ed);
                break;

        }
    }

    /**
     * Puts all five key images back to their normal drawables; run by the delayed
     * MESSAGE_RECOVER_BUTTON.
     */
    public void updateButtonToStart() {
        mFunc.setImageResource(R.drawable.ms6252d_fun);
        mHold.setImageResource(R.drawable.ms6252d_hold_mode);
        mUnit.setImageResource(R.drawable.ms6252d_unit);
        mMaxMin.setImageResource(R.drawable.ms6252a_max);
        mSun.setImageResource(R.drawable.ms6252d_sun);
    }

    /**
     * Builds the file name for a saved recording as year-month-day-hour:minute:second on a 24-hour
     * clock, in the device's default time zone.
     */
    public String getCurrentTime() {
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        return formatter.format(date);
    }

    /**
     * Resets Y to plus or minus 100, or widens it to twice the reading's magnitude when that
     * exceeds 100, rounded by adding 0.5 and truncating. A reading of 150 gives 300.5, so Y runs
     * from -300 to 300. X goes back to xMin..xMax and the series is emptied.
     */
    private void updateCharSettings(LCDSegment6252a bean) {
        yMin = -100;
        yMax = 100;
        if (Math.abs(bean.LargeNumber0.interLcdNumber) > yMax) {
            yMax = (int) (Math.abs(bean.LargeNumber0.interLcdNumber) * 2 + 0.5);
            yMin = -yMax;
        }
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        series.clear();
    }

    public void OnReadRemoteRssi(final int rssi) {
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
            }
        });
    }

    /**
     * The sound made in onCreateView is released here, so each view lifetime owns one player.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (mp != null) {
            mp.release();
        }
    }

    /**
     * Releases the speech engine when the fragment itself is destroyed.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (mSpeech != null) {
            mSpeech.shutdown();
        }
    }

    /**
     * Created without a looper argument, so it runs messages on the thread that constructs the
     * fragment. Arrow and button-restore updates go through it.
     */
    private Handler handler = new Handler() {

        @Override public void handleMessage(Message m) {
            switch (m.what) {
                case MESSAGE_UPDATE_CHART:
                    updateChart();
                    break;

                case MESSAGE_UPDATE_ARROW:
                    // Start and end angles are equal, so the arrow jumps to degree about a pivot
                    // at its horizontal center and 90% of its height; fill-after keeps that
                    // rotation once the animation ends.
                    RotateAnimation rotateAnimation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
                    rotateAnimation.setFillAfter(true);
                    mIvArrows.startAnimation(rotateAnimation);
                    break;

                case MESSAGE_RECOVER_BUTTON:
                    updateButtonToStart();
                    break;
            }
        }
    };

    @Override public void onClick(View v) {
        switch (v.getId()) {
            // Stop only toggles the flag and image; onCharacteristicChanged then drops frames
            // before parsing them.
            case R.id.main_fragment_stop:
                if (isFuncStop) {
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.ms2225a_stop);
                } else {
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.ms2225a_stop_ed);
                }
                break;

            case R.id.main_fragment_record:
                // Stopping a recording hides the count. If any frames were collected, it saves the
                // trace list under a time-based name, clears the lists and reports the result.
                if (isFuncRecord) {
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.ms2225a_record);
                    updateUI();
                    if (recordList.size() == 0) {
                        break;
                    }
                    String fileName = getCurrentTime();
                    long savedId;
                    // Any exception while saving is treated like an empty trace list and gives -1.
                    try {
                        savedId = saveToDB(fileName, DEVICE_ID, tvUnitHint);
                    } catch (Exception e) {
                        e.printStackTrace();
                        savedId = -1;
                    }
                    recordNum = 0;
                    recordList.clear();
                    traceRecordItemsList.clear();
                    // A failed save, or one with nothing to save, is told instead of the saved
                    // dialog.
                    if (savedId < 0) {
                        Toast.makeText(getActivity(), R.string.main_activity_file_save_failed, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // The dialog shows the saved name and offers to open the file manager.
                    String report = getString(R.string.main_activity_file_save) + fileName;
                    new AlertDialog.Builder(getActivity()).setTitle("")
                            .setMessage(report)
                            .setPositiveButton(getString(R.string.main_activity_cancel), new DialogInterface.OnClickListener() {

                                @Override public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setNegativeButton(getString(R.string.main_activity_see), new DialogInterface.OnClickListener() {

                                @Override public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), FileManageActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else {
                    // Starting a recording only sets the flag; items are collected from the next
                    // sampled frame.
                    isFuncRecord = true;
                    ibRecord.setImageResource(R.drawable.ms2225a_record_ed);
                    updateUI();
                }
                break;

            case R.id.main_fragment_analysis:
                if (isFuncAnalysis) {
                    isFuncAnalysis = false;
                    ibAnalysis.setImageResource(R.drawable.ms2225a_analyze);
                    mLinearLayoutMain.setVisibility(View.VISIBLE);
                    mFrameLayoutChart.setVisibility(View.GONE);
                } else {
                    // Turning analysis on starts from an empty list, table and chart, then swaps
                    // the main panel for the chart panel.
                    recordItemsList.clear();
                    table.clear();
                    series.clear();
                    isFuncAnalysis = true;
                    ibAnalysis.setImageResource(R.drawable.ms2225a_analyze_ed);
                    mLinearLayoutMain.setVisibility(View.GONE);
                    mFrameLayoutChart.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rereads the display mode on each resume, so a settings change takes effect when the user
     * returns to this screen.
     */
    @Override public void onResume() {
        super.onResume();
        SettingConfig settingConfig = new SettingConfig(getActivity());
        if (settingConfig.isTableDisplayMode()) {
            table.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds one row to the table list, skipping empty readings or null data and storing an empty
     * unit as N/A. Index is the 1-based position, e.g. the fourth row gets 4. timeDiff is the gap
     * in ms from the previous row, 200 for the first, and the data array is stored as given. The
     * host must be MainActivity; its alias name, when non-empty, becomes the device id.
     */
    private void addRecordItem(String number, String unit, final byte[] data) {
        if (TextUtils.isEmpty(number) || data == null) {
            return;
        }

        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }

        long receivedTime = System.currentTimeMillis();
        int recordCount = recordItemsList.size();
        int index = recordCount == 0 ? 1 : recordCount + 1;

        long timeDiff = lastReceivedTime == 0 ? 200 : receivedTime - lastReceivedTime;
        lastReceivedTime = receivedTime;

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = receivedTime;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = timeDiff;
        String mAliasName = ((MainActivity) getActivity()).mAliasName;
        if (mAliasName != null && !"".equals(mAliasName)) {
            item.deviceId = mAliasName;
        } else {
            item.deviceId = DEVICE_ID;
        }
        recordItemsList.add(item);
        table.addRecord(item);
    }

    /**
     * Builds a recording item like addRecordItem but requires a non-empty unit and stores a clone
     * of the frame. It does not move lastReceivedTime, and it runs before addRecordItem for the
     * same frame, so its timeDiff is measured from the previous table row.
     */
    private void addTraceRecordItem(final String number, final String unit, final byte[] data) {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(unit) || data == null) {
            return;
        }
        byte[] copy = data.clone();
        long receivedTime = System.currentTimeMillis();
        int recordCount = traceRecordItemsList.size();
        int index = recordCount + 1;

        long timeDiff = lastReceivedTime == 0 ? 200 : receivedTime - lastReceivedTime;

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = receivedTime;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = copy;
        item.timeDiff = timeDiff;
        String mAliasName = ((MainActivity) getActivity()).mAliasName;
        if (mAliasName != null && !"".equals(mAliasName)) {
            item.deviceId = mAliasName;
        } else {
            item.deviceId = DEVICE_ID;
        }
        traceRecordItemsList.add(item);
    }

    /**
     * Returns -1 when nothing was traced. Otherwise it builds a MeterRecord with the name, time,
     * device id and the unit as gear, then stores the items through MeterRecordCache. It writes
     * the same items to a spreadsheet with that name, clears the list and returns the id from the
     * cache.
     */
    private long saveToDB(String fileName, String deviceId, String gear) throws Exception {
        if (traceRecordItemsList.isEmpty()) {
            return -1;
        }

        long saveTime = System.currentTimeMillis();
        MeterRecord record = new MeterRecord();
        record.fileName = fileName;
        record.saveTime = saveTime;
        record.deviceId = deviceId;
        record.gear = gear;

        // Each item gets its parent before saveRecord, which receives only the item list.
        for (MeterRecordItem item : traceRecordItemsList) {
            item.parent = record;
        }
        MeterRecordCache cache = MeterRecordCache.getInstance(getActivity());
        long id = cache.saveRecord(traceRecordItemsList);

        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
        traceRecordItemsList.clear();
        return id;
    }
}
