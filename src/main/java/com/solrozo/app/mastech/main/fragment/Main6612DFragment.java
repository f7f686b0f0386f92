/*
 * Shows live readings from a meter that sends 32-byte BLE frames, and can also speak, record,
 * tabulate and chart those readings. Frames reach onCharacteristicChanged, which passes them to
 * the shared LCDSegment6612d parser, limits full updates to the configured sampling rate and then
 * updates the UI on the UI thread. The display is the number, the unit, the indicator labels, the
 * switch arrow and the pressed-button images. The same frame can then be spoken every 4 s,
 * collected while recording, plotted while analysis is on and added to the table. Stopping a
 * recording stores the collected trace items through MeterRecordCache and ExcelUtil. A Handler
 * applies the arrow rotation and resets the button images 800 ms after a press is shown.
 */
package com.solrozo.app.mastech.main.fragment;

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
import com.solrozo.app.mastech.bluetooth.le.LCDSegment6612d;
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

import pl.droidsonroids.gif.GifImageButton;

/**
 * One click listener serves the stop, record and analysis buttons, and onClick tells them apart by
 * view id.
 */
public class Main6612DFragment extends Fragment implements View.OnClickListener{

    private final static String TAG = "Main6612DFragment";
    private static final boolean D = true;

    private TextToSpeech      mSpeech = null;
    /**
     * Chooses what showDialog does: 1 and 2 each show a dialog with their own GIF, and 3 only
     * hides the open dialog.
     */
    private int currentSwitch=0;
    /**
     * Counts the frames whose values reached the display inside the UI runnable.
     */
    private int rxCount=0;
    /**
     * Time of the last frame accepted by isGetData. It starts at construction time, so the first
     * full update waits one sampling interval.
     */
    private long mCurrentMilliSeconds = System.currentTimeMillis();
    /**
     * Time of the last spoken reading, read and stamped by isMakeSound.
     */
    private long mSoundMilliSeconds = System.currentTimeMillis();

    /**
     * Fallback device id for record items when the activity has no alias name. saveToDB also uses
     * it as the record's device id.
     */
    private static final String DEVICE_ID = "ms6612D";
    // 设备编号
    private LCDSegment6612d lCDSegment6612d;
    private GraphicalView chart;

    /**
     * Kept so that hideDialog can dismiss the current guidance dialog before a new one is built.
     */
    private Dialog  alertDialog = null;

    // 功能设置
    Boolean isFuncStop=false;
    /**
     * While true, each fully updated frame adds a trace item and, unless the number is "0.L", a
     * frame to recordList.
     */
    Boolean isFuncRecord=false;
    /**
     * While true, numeric frames are plotted. It is also set at start-up when the screen is in
     * landscape.
     */
    Boolean isFuncAnalysis=false;
    private Boolean mBLEState=false;           // BLE是否连接
    /**
     * Raw frames collected during a recording, without "0.L" readings. Only its size decides
     * whether stopping a recording tries to save.
     */
    private List<byte[]> recordList = new ArrayList<>();
    /**
     * Scratch buffers that updateChart uses to rebuild the series. Their 10000 slots match the
     * 9999-point copy cap plus one new point.
     */
    double[] xv = new double[10000];
    double[] yv = new double[10000];
    private String title=""; //series的title
    /**
     * X of the newest plotted point. updateChart sets it to the number of earlier points, so x
     * values run 0, 1, 2 and so on.
     */
    private double addX = -1;
    /**
     * Y of the next point to plot, parsed from the display string just before updateChart is
     * called.
     */
    private double addY;
    /**
     * Main unit text ("LUX", "FC", "CD" or empty), set by mainDataSet from the parser flags.
     */
    private String tvUnitHint;
    /**
     * Prefix unit text ("ft", "m" or empty), also set by mainDataSet. It is put in front of
     * tvUnitHint for recorded items.
     */
    private String tvUnitHint2;
    /**
     * Unit of the previous plotted frame. A different unit resets the axes, series, table and item
     * list.
     */
    private String lastUnitHint = "";
    /**
     * Initial axis bounds. updateCharSettings rewrites yMin and yMax when the unit changes.
     */
    private double xMin=0,xMax=10,yMin=-200,yMax=200;   // 最大、最小刻度值

    // 界面控件
    private TextView   meterNumber,tv_unit,tv_unit2,tv_lo_number;
    private ImageView mRan,mLxFcCd,mRelPeak,mMaxMinLs,mHoldZero,mIvArrows;
    private LinearLayout mLinearLayoutMain;
    private TextView tvStateHint;
    private TextView mTvH,mTvMax,mTvMin,mTvRel,mTvPeak;
    private FrameLayout mFrameLayoutChart;
    private ImageButton ibStop,ibRecord,ibAnalysis;
    private TextView meterRecordCount;
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer renderer;
    /**
     * True between touch-down and touch-up on the chart. While true, updateChart returns at once,
     * so that reading is left out of the chart but still goes to the table.
     */
    private boolean chartBeingTouched = false;
    private TextView MeterFunction;
    private String loNumber;
    /**
     * Number of frames recorded in the current session, shown in meterRecordCount.
     */
    private int recordNum;
    /**
     * Language code of the device locale, used for speech and checked in TTSListener.
     */
    private String curLocale;
    private MediaPlayer mp;
    /**
     * One item per fully updated frame, numbered from 1. It is cleared together with the table
     * when the unit changes or analysis is switched on.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<>();
    /**
     * Items collected only while recording; saveToDB stores them and then clears them.
     */
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<>();
    private MeterTableView table;
    private XYSeries series;
    /**
     * Receive time of the last item added by addRecordItem. Only that method updates it, and both
     * add methods read it for timeDiff.
     */
    private long lastReceivedTime = 0;
    /**
     * Starts as true. onActivityCreated reads it from settings only after initView has already
     * used it.
     */
    private boolean showTable = true;

    private View rootView;

    /**
     * Message codes for the handler below. Only the arrow and button codes are posted in this
     * class.
     */
    private static final int MESSAGE_UPDATE_CHART = 1;
    private static final int MESSAGE_UPDATE_ARROW = 2;
    private static final int MESSAGE_RECOVER_BUTTON = 3;
    /**
     * Angle the handler applies to mIvArrows, set by updateSwitch before it posts
     * MESSAGE_UPDATE_ARROW.
     */
    private float degree = -90;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so initView has already chosen the chart/table visibility,
        // and onResume applies the setting to the views again.
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();
        SettingConfig settingConfig = new SettingConfig(context);
        showTable = settingConfig.isTableDisplayMode();

        Configuration configuration = context.getResources().getConfiguration();
        // In landscape, analysis starts on, so frames are plotted without pressing the analysis
        // button.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFuncAnalysis = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The init calls below find their views in rootView, so it must be inflated first.
        rootView = inflater.inflate(R.layout.fragment_ms6612d,null);

        // initView must run before initSource, because updateState writes to the text views found
        // there.
        initView();
        initLoaction();
        initSource();
        initSound();

        return rootView;
    }

    private void initSource() {
        // Tone played at the end of showDialog.
        mp = MediaPlayer.create(getActivity(), R.raw.ding); //提示音
        // mBLEState is still false here, so the idle display is shown and the parser is created
        // before any frame can be parsed.
        updateState();
    }

    private void updateState() {
        // Only when disconnected is a new parser created and its default values shown. On connect,
        // the existing parser and display are kept.
        if(mBLEState == false)
        {
            lCDSegment6612d = new LCDSegment6612d("ms6612d");
            meterNumber.setText( lCDSegment6612d.stringLcdNumber0);
            tv_lo_number.setText(lCDSegment6612d.loNumber + "");
            tvStateHint.setText("OFF");
            updateSwitch(0,"");
            updateLedFlag(lCDSegment6612d);
            // The unit texts were just set by updateLedFlag through mainDataSet.
            tv_unit.setText(tvUnitHint);
            tv_unit2.setText(tvUnitHint2);
        }

    }

    /**
     * Blanks the number and unit and resets the arrow. It needs lCDSegment6612d to exist already.
     */
    private void initDisconnectState() {
        meterNumber.setText("");
        tv_lo_number.setText(0 + "");
        tvStateHint.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0,"");
        updateLedFlag(lCDSegment6612d);
    }


    private void initView() {
        mTvH = (TextView)rootView.findViewById(R.id.tv_h);
        mTvMax = (TextView)rootView.findViewById(R.id.tv_max);
        mTvMin = (TextView)rootView.findViewById(R.id.tv_min);
        mTvRel = (TextView)rootView.findViewById(R.id.tv_rel);
        mTvPeak = (TextView)rootView.findViewById(R.id.tv_peak);
        meterNumber = (TextView)rootView.findViewById(R.id.textNumber1);
        // The number is drawn in a digital-style font loaded through FontManager.
        Typeface font = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
        meterNumber.setTypeface(font);
        tv_unit = (TextView)rootView.findViewById(R.id.tv_unit);
        tv_unit2 = (TextView)rootView.findViewById(R.id.tv_unit2);
        tv_lo_number = (TextView) rootView.findViewById(R.id.tv_lo_number);
        mRan = (ImageView) rootView.findViewById(R.id.iv_6612d_ran);
        mLxFcCd = (ImageView) rootView.findViewById(R.id.iv_6612d_lx_fc_cd);
        mRelPeak = (ImageView) rootView.findViewById(R.id.iv_6612d_rel_peak);
        mMaxMinLs = (ImageView) rootView.findViewById(R.id.iv_6612d_max_min_ls);
        mHoldZero = (ImageView) rootView.findViewById(R.id.iv_6612d_hold_zero);
        mIvArrows = (ImageView) rootView.findViewById(R.id.iv_arrows);
        mLinearLayoutMain = (LinearLayout)rootView.findViewById(R.id.framelayout_main);
        tvStateHint = (TextView)rootView.findViewById(R.id.tv_state_hint);
        mFrameLayoutChart = (FrameLayout)rootView.findViewById(R.id.framelayout_chart);

        ibStop = (ImageButton) rootView.findViewById(R.id.main_fragment_stop);
        ibRecord = (ImageButton) rootView.findViewById(R.id.main_fragment_record);
        meterRecordCount = (TextView)rootView.findViewById(R.id.textRxCount1);
        ibAnalysis = (ImageButton) rootView.findViewById(R.id.main_fragment_analysis);
        ibStop.setOnClickListener(this);
        ibRecord.setOnClickListener(this);
        ibAnalysis.setOnClickListener(this);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ll_chart);

        // 图表初始化
        series = new XYSeries(title);
        // The dataset holds exactly one series, and buildRenderer adds one series renderer, so
        // renderer index 0 draws it.
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
        renderer.setBackgroundColor  (Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        // Alpha 0 makes the margin color fully transparent.
        renderer.setMarginsColor(Color.argb(0, 0xF3, 0xF3, 0xF3)); //设置图表四周的颜色
        renderer.setChartTitleTextSize(30);  //图表的标题字体大小
        renderer.setAxisTitleTextSize(25); //设置坐标标题文字大小
        renderer.setLegendTextSize(60); //设置legend标签文字大小
        renderer.setMargins(new int[] {50, 50, 50, 30});
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);
        // Starting axes run from 0 to 10 on x and from -200 to 200 on y, until readings or a unit
        // change move them.
        setChartSettings(renderer, "X", "Y",  xMin,  xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        renderer.setXAxisOffsetFromBottom  (0.5f);
        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);
        // The listener returns false, so the chart still gets its own pan, zoom and click
        // handling. The flag only pauses updateChart.
        chart.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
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
        // 图表缩放
        renderer.setClickEnabled(true);//启动交互操作
        // Touches within 30 pixels of a point count as selecting it.
        renderer.setSelectableBuffer(30);//设置触摸的阀
        // If no point is near the touch, the touch is converted to chart coordinates, x is rounded
        // and passed to every series renderer. Otherwise, the selected point's x is passed to that
        // series' renderer.
        chart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection == null) {
                    double[] xy = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);

                    // For example, a touch at x 3.6 becomes 4.
                    int touchXvalue = (int) Math.round(xy[0]);

                    int seriesCount = renderer.getSeriesRendererCount();
                    for (int i = 0; i < seriesCount; i++) {
                        XYSeriesRenderer ren = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        ren.setCurrentTouchXValue(touchXvalue);
                    }
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());

                    int seriesCount = renderer.getSeriesRendererCount();
                    int serieseRendIndex = seriesSelection.getSeriesIndex();
                    // The index is checked so that a selection never reads a renderer that doesn't
                    // exist.
                    if (serieseRendIndex >= 0 && serieseRendIndex < seriesCount) {
                        XYSeriesRenderer ren = (XYSeriesRenderer) renderer.getSeriesRendererAt(serieseRendIndex);
                        ren.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });
        // The chart and the table share one layout, and only one of the two is visible at a time.
        layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Table
        table = new MeterTableView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // 14 dp is turned into pixels for the current screen density, on both sides of the table.
        params.leftMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());
        params.rightMargin = params.leftMargin;
        layout.addView(table, params);

        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }
    }


    /**
     * true keeps the current parser and display. false resets both to the idle state.
     */
    public void onStateChanged(Boolean state) {
        mBLEState = state;
        updateState();
    }

    /**
     * Returns true at most once per interval and stamps the time when it does. The interval is
     * 60000 ms divided by the sampling rate, so a rate of 120 gives 500 ms. A rate of 0 makes the
     * long division throw ArithmeticException.
     */
    public boolean isGetData(){
        long millis = System.currentTimeMillis();
        long interval = 60 * 1000L / CrashApplication.getSettingConfig().getSmaplingRate();
        if (millis - mCurrentMilliSeconds < interval) {
            return false;
        }
        mCurrentMilliSeconds = millis;
        return true;
    }

    /**
     * Same scheme as isGetData with a fixed 4000 ms gap, so speech happens at most once every 4 s.
     */
    public boolean isMakeSound(){
        long millis =  System.currentTimeMillis();
        long interval = 4 * 1000;
        if (millis - mSoundMilliSeconds < interval) {
            return false;
        }
        mSoundMilliSeconds = millis;
        return true;
    }

    /**
     * Does nothing without an activity or in landscape. Values 1 and 2 replace any open dialog.
     * Every value except 3 ends with the tone.
     */
    private void showDialog(){
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }

        stopSound();
        if (currentSwitch==1){
            GifImageButton button=new GifImageButton(getActivity());
            button.setImageResource(R.drawable.gif_450_a);
            // Dismisses any dialog still showing, so that only one guidance dialog is on screen.
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(button)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            alertDialog.show();
        } else if (currentSwitch==2) {
            GifImageButton button=new GifImageButton(getActivity());
            button.setImageResource(R.drawable.gif_450_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(button)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            alertDialog.show();
        } else if (currentSwitch==3) {
            hideDialog();
            return;
        }
        mp .start(); //播放
    }

    /**
     * The reference is cleared only when the dialog was still showing; otherwise it is left to be
     * overwritten by the next dialog.
     */
    private void hideDialog(){
        if (alertDialog!=null&&alertDialog.isShowing()){
            alertDialog.dismiss();
            alertDialog=null;
        }
    }

    /**
     * Logs the frame in hex and then filters it. Frames are dropped when detached, stopped or not
     * 32 bytes long. Throttled frames and frames with hold set refresh only the indicators. The
     * rest get a full UI update.
     */
    public void onCharacteristicChanged(byte[] data) {
        Lg.d("-----onCharacteristicChanged----:" + CHexConver.byte2HexStr(data));

        if (getActivity() == null){
            return;
        }

        // While stopped, frames are ignored completely, so the whole display stays frozen.
        if(isFuncStop == true){ //停止按钮
            return;
        }

        if (data.length!=32){
            return;
        }

        // Fills the shared parser fields. The runnable below reads them when it runs, not when it
        // is posted.
        lCDSegment6612d.parseLCDData(data);


        // Between samples, only the indicator labels, arrow and button images change. The number,
        // speech, recording, chart and table wait for the next accepted frame.
        if (!isGetData()){
            updateLedFlag(lCDSegment6612d);
            updateSwitch(lCDSegment6612d.switchInfo,lCDSegment6612d.stringLcdUnit);//更换旋转角度方向
            updateButton(lCDSegment6612d.buttonInfo);
            return;
        }

        // With hold set, the sample slot just taken by isGetData is used up, but the number is not
        // changed.
        if(lCDSegment6612d.hold == 1) {
            // 保持不更新
            Log.v("debug","holding");
            updateLedFlag(lCDSegment6612d);
            updateSwitch(lCDSegment6612d.switchInfo,lCDSegment6612d.stringLcdUnit);//更换旋转角度方向
            updateButton(lCDSegment6612d.buttonInfo);
            return;
        }


        if (getActivity() == null){
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                rxCount++;
                meterNumber.setText( lCDSegment6612d.stringLcdNumber0);
                tv_lo_number.setText(lCDSegment6612d.loNumber + "");
                updateLedFlag(lCDSegment6612d);
                updateSwitch(lCDSegment6612d.switchInfo,lCDSegment6612d.stringLcdUnit);
                updateButton(lCDSegment6612d.buttonInfo);
                tv_unit.setText(tvUnitHint);
                tv_unit2.setText(tvUnitHint2);


                // Speaks the number followed by the English form of the unit, at most once every 4
                // s.
                if (!isMakeSound()) {
                } else {
                    //发声
                    String unit = DataCenterUtil.getEnglishUnit(tvUnitHint, getActivity());
                    TtsUtil.makeSound(curLocale, lCDSegment6612d.stringLcdNumber0+ unit, mSpeech);
                }


                // The trace item is added even for "0.L". recordList and the visible count skip
                // that value. addTraceRecordItem also skips the frame when both unit texts are
                // empty.
                if (isFuncRecord) {
                    addTraceRecordItem(lCDSegment6612d.stringLcdNumber0,tvUnitHint2+tvUnitHint, data);

                    if (!"0.L".equalsIgnoreCase(lCDSegment6612d.stringLcdNumber0)) {
                        recordList.add(data);
                        recordNum++;
                        updateUI();
                    }
                }

                if(isFuncAnalysis){

                    // Returning here ends the whole runnable, so lastUnitHint and the table entry
                    // are also skipped for "0.L" frames.
                    if ("0.L".equalsIgnoreCase(lCDSegment6612d.stringLcdNumber0) ){
                        return;
                    }



                    // The first plotted frame always differs from the initial empty unit, so it
                    // sets the axes from its own value.
                    if (!tvUnitHint.equals(lastUnitHint)){//功能变了，重置
                        updateCharSettings(lCDSegment6612d);
                        recordItemsList.clear();
                        table.clear();
                        series.clear();
                    }

                    // A display string that Double.parseDouble can't read throws
                    // NumberFormatException inside this runnable.
                    addY = Double.parseDouble(lCDSegment6612d.stringLcdNumber0);
                    updateChart();
                }

                // Updated even when analysis is off. This means switching analysis on later
                // compares against the last seen unit. Every frame that gets this far is then
                // added to the table.
                lastUnitHint = tvUnitHint;

                //记录项
                addRecordItem(lCDSegment6612d.stringLcdNumber0, tvUnitHint2+tvUnitHint, data);



            }
        });

    }


    /**
     * Any earlier engine is stopped and shut down before a new one is created. curLocale becomes a
     * language code such as "en".
     */
    private void initSound(){
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        mSpeech = new TextToSpeech(getActivity(), new TTSListener());
        Configuration config = getResources().getConfiguration();
        curLocale = config.locale.getLanguage();
    }

    @SuppressWarnings("deprecation")
    private void stopSound(){
        if (mSpeech != null) {
            if (mSpeech.isSpeaking()) {
                mSpeech.stop();
            }
        }
    }

    /**
     * Removes the series, copies its points out, clears it, adds them back with the new point,
     * then re-adds the series and redraws. With 10 or more points, the x axis follows the newest
     * ones.
     */
    private void updateChart() {
        if (chartBeingTouched) {
            return;
        }

            addX = 0;

        mDataset.removeSeries(series);

        int length = series.getItemCount();

        //第一列之前画下一个空白列
        if(length >= 10) {
            // For example, 15 earlier points give an x range of 7 to 17, which covers the last
            // points plus two empty columns. Below 10 points the axis keeps its last range.
            double min = length-10+2f;
            double max = length+2f;
            setChartSettings(renderer, "X", "Y",  min,  max, yMin, yMax, Color.WHITE, Color.WHITE);
        }

        // Past the cap, 9999 points are kept and the new point is put at x 9999. From then on,
        // each reading replaces the last point.
        if(length > 9999){
            length = 9999;
        }
        for (int k = 0; k < length; k++) {
                xv[k] = series.getX(k);
                yv[k] = series.getY(k);
        }

        series.clear();
        for (int k = 0; k < length; k++) {
                series.add(xv[k], yv[k]);
        }
        addX = length;
        series.add(addX, addY);
        mDataset.addSeries(series);


        // 在最新点上方显示数值
        int seriesCount = renderer.getSeriesRendererCount();
        for (int i = 0; i < seriesCount; i++) {

            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            seriesRenderer.setDisplayChartValues(true);
            seriesRenderer.setChartValuesTextSize(30);
            seriesRenderer.setChartValuesTextColor(Color.WHITE);
            seriesRenderer.setChartValuesWithXValue(true);
        }

        // 重新绘制图形
        chart.invalidate();
    }

    /* 初始化图表 */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
        // Builds a renderer with one series renderer: the given color, point style and fill, and a
        // line width of 3.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(color);
        r.setPointStyle(style);
        r.setFillPoints(fill);
        r.setLineWidth(3);
        renderer.addSeriesRenderer(r);
        return renderer;
    }

    /* 修改图表显示 */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle,
                                    String yTitle, double xMin, double xMax, double yMin, double yMax,
                                    int axesColor, int labelsColor) {
        // Axes, labels and grid are drawn in white. Titles end up empty, there is no legend, one
        // label is shown per axis, and zoom is enabled.
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(Color.parseColor("#FFFFFF"));
        renderer.setLabelsColor(Color.parseColor("#FFFFFF"));
        renderer.setGridColor(Color.parseColor("#FFFFFF"));

        renderer.setXLabels(1);
        renderer.setYLabels(1);
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setYLabelsAlign(Paint.Align.RIGHT);

        renderer.setPointSize(1f);
        renderer.setShowLegend (false); /* 去掉图例 */
        renderer.setZoomEnabled(true);
        renderer.setDisplayValues(true);
    }

    /**
     * Switching recording off also resets the visible count to 0.
     */
    public void updateUI(){
        if (isFuncRecord){
            meterRecordCount.setVisibility(View.VISIBLE);
            meterRecordCount.setText(""+recordNum);
        }else {
            recordNum=0;
            meterRecordCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only delegates to mainDataSet, which also refreshes the unit texts that the callers read
     * afterwards.
     */
    public void updateLedFlag(LCDSegment6612d lcdSegment) {
        mainDataSet(lcdSegment);
    }

    /** UI界面的显示数据 */
    private void mainDataSet(LCDSegment6612d lcdSegment){
        // Each flag equal to 1 shows its label, and any other value hides it. For units, ft wins
        // over m, and LUX wins over FC, which wins over CD. With no flag set the text is empty,
        // and addTraceRecordItem treats that as missing.
        if (lcdSegment.max==1){
            mTvMax.setVisibility(View.VISIBLE);
        }else {
            mTvMax.setVisibility(View.INVISIBLE);
        }
        if (lcdSegment.min==1){
            mTvMin.setVisibility(View.VISIBLE);
        }else {
            mTvMin.setVisibility(View.INVISIBLE);
        }
        if (lcdSegment.rel==1){
            mTvRel.setVisibility(View.VISIBLE);
        }else {
            mTvRel.setVisibility(View.INVISIBLE);
        }
        if (lcdSegment.peak==1){
            mTvPeak.setVisibility(View.VISIBLE);
        }else {
            mTvPeak.setVisibility(View.INVISIBLE);
        }
        if (lcdSegment.hold==1){
            mTvH.setVisibility(View.VISIBLE);
        }else {
            mTvH.setVisibility(View.INVISIBLE);
        }
        if (lcdSegment.ft2 == 1){
            tvUnitHint2 = "ft";
        }else if (lcdSegment.m2 == 1){
            tvUnitHint2 = "m";
        }else{
            tvUnitHint2 = "";
        }

        if (lcdSegment.lux == 1){
            tvUnitHint = "LUX";
        }else if (lcdSegment.fc == 1){
            tvUnitHint = "FC";
        }else if (lcdSegment.cd == 1){
            tvUnitHint = "CD";
        }else{
            tvUnitHint = "";
        }
    }

    /**
     * Maps the switch code to an arrow angle and posts it to the handler. Unknown codes return
     * without posting, so the arrow keeps its angle. Codes 7, 15 and 22 also depend on the unit
     * string, and for 22 an unknown unit posts the previous angle.
     */
    public void updateSwitch(int switchInfo,String stringLcdUnit){

        switch (switchInfo) {
            case 0:
                degree = -90;
                break;

            case 37:
                degree = -45;
                break;

            case 7:
                if (stringLcdUnit.equals("W")){
                    degree = 67.5f;
                } else {
                    degree = 22.5f;
                }
                break;
            case 15:
                if (stringLcdUnit.equals("W")){
                    degree = 67.5f;
                } else {
                    degree = 90;
                }
                break;
            case 35:
                degree=45;
                break;
            case 38:
                degree=-67.5f;
                break;
            case 19:
                degree=0;
                break;
            case 21:
                degree=-22.5f;
                break;
            case 22:
                if (stringLcdUnit.equals("uA")){
                    degree = 50;
                } else if (stringLcdUnit.equals("mA")){
                    degree = 70;
                } else if (stringLcdUnit.equals("A")){
                    degree = 90;
                }
                break;
            default:
                return;
        }

        // Rotation happens in the handler, not here, so this method only sets degree and queues
        // the message.
        Message msg = new Message();
        msg.what = MESSAGE_UPDATE_ARROW;
        handler.sendMessage(msg);

    }


    /**
     * Queues a reset of all button images 800 ms ahead, unless one is already pending. A pressed
     * image therefore lasts until the pending reset runs, even if later frames show the same press
     * again.
     */
    public void updateButton(int buttonInfo) {

        if (!handler.hasMessages(MESSAGE_RECOVER_BUTTON)) {
            handler.removeMessages(MESSAGE_RECOVER_BUTTON);

            Message msg = new Message();
            msg.what = MESSAGE_RECOVER_BUTTON;
            handler.sendMessageDelayed(msg,800);
        }


        // Only these five codes show a pressed image. Any other code leaves the images as they are
        // until the reset.
        switch (buttonInfo) {
            case 2:  //ran
                mRan.setImageResource(R.drawable.ms6612d_raned);
                break;
            case 41://lx_fc_cd
                mLxFcCd.setImageResource(R.drawable.ms6612d_lx_fc_cded);
                break;

            case 42://rel_peak
                mRelPeak.setImageResource(R.drawable.ms6612d_rel_peaked);
                break;

            case 44://max_min_ls
                mMaxMinLs.setImageResource(R.drawable.ms6612d_max_min_lsed);
                break;

            case 43://hold_zero
                mHoldZero.setImageResource(R.drawable.ms6612d_hold_zeroed);
             break;
        }
    }



    /**
     * Puts all five button images back to their normal state. It is called by the delayed reset
     * message.
     */
    public void updateButtonToStart() {
        mRan.setImageResource(R.drawable.ms6612d_ran);
        mLxFcCd.setImageResource(R.drawable.ms6612d_lx_fc_cd);
        mRelPeak.setImageResource(R.drawable.ms6612d_rel_peak);
        mMaxMinLs.setImageResource(R.drawable.ms6612d_max_min_ls);
        mHoldZero.setImageResource(R.drawable.ms6612d_hold_zero);
    }


    /**
     * Formats the current time as year-month-day-hour:minute:second. The result is used as the
     * saved record's file name.
     */
    public String getCurrentTime(){
        long nowTime=System.currentTimeMillis();
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        Date date=new Date(nowTime);
        return dateFormat.format( date );
    }


    private class TTSListener implements TextToSpeech.OnInitListener {
        public void onInit(int status) {
            // A toast is shown only when the engine started and the locale language is not "en".
            if (status == TextToSpeech.SUCCESS && !curLocale.equals("en")) {
                Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void updateCharSettings(LCDSegment6612d lCDSegment6612d) {
        //修改坐标初始值
        yMin = -100;
        yMax = 100;

        //当第一个点的值大于初始最小值
        double first = Math.abs(Double.parseDouble(lCDSegment6612d.stringLcdNumber0));
        if (first > yMax){
            yMax = (int)(first*2 + 0.5);
            yMin = -yMax;
        }

        setChartSettings(renderer, "X", "Y",  xMin,  xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        series.clear();
    }

    public void OnReadRemoteRssi(final int rssi) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }


    @Override
    public void onDestroyView() {
        // Releases the tone player when the view is torn down.
        super.onDestroyView();
        if (mp != null) {
            mp.release();
        }
    }

    @Override
    public void onDestroy() {
        // Shuts down the speech engine when the fragment is destroyed.
        super.onDestroy();
        if (mSpeech != null) {
            mSpeech.shutdown();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.main_fragment_stop:
                // Stop toggles between ignoring all frames and processing them, and swaps the
                // button image.
                if (isFuncStop){
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.ms2225a_stop);

                }else {
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.ms2225a_stop_ed);

                }
                break;
            case R.id.main_fragment_record:
                // Stopping a recording resets the count display first. It saves only if frames
                // were collected; with none, nothing is saved and no message is shown.
                if (isFuncRecord) {
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.ms2225a_record);

                    updateUI();
                    if (recordList.size() == 0) {
                    } else {

                        String recordFileName = getCurrentTime();
                        long savedId;
                        // Any exception from the save becomes -1 and takes the failure path.
                        try {
                            savedId = saveToDB(recordFileName, DEVICE_ID, tvUnitHint);
                        } catch (Exception e) {
                            e.printStackTrace();
                            savedId = -1;
                        }

                        // The buffers are cleared whatever the save result, so the next recording
                        // starts empty.
                        recordNum = 0;
                        recordList.clear();
                        traceRecordItemsList.clear();
                        // A failed save, or one with nothing to save, is told instead of the saved
                        // dialog.
                        if (savedId < 0) {
                            Toast.makeText(getActivity(), R.string.main_activity_file_save_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Its positive button only closes the dialog. The negative button opens
                        // FileManageActivity to view the saved files.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("")
                                .setMessage(getString(R.string.main_activity_file_save) + recordFileName)
                                .setPositiveButton(getString(R.string.main_activity_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })

                                .setNegativeButton(getString(R.string.main_activity_see), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getActivity(), FileManageActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    }

                } else {
                    // Starting a recording relies on the buffers having been cleared when the last
                    // recording stopped.
                    isFuncRecord = true;
                    ibRecord.setImageResource(R.drawable.ms2225a_record_ed);

                    updateUI();
                }
                break;
            case R.id.main_fragment_analysis:

                // Turning analysis on clears the items, table and series so that plotting starts
                // fresh. The axes change only if the unit then differs from lastUnitHint.
                if (isFuncAnalysis) {
                    isFuncAnalysis = false;
                    ibAnalysis.setImageResource(R.drawable.ms2225a_analyze);

                    mLinearLayoutMain.setVisibility(View.VISIBLE);
                    mFrameLayoutChart.setVisibility(View.GONE);
                }else {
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


    @Override
    public void onResume() {
        super.onResume();

        // The setting is read on each resume, so a change made elsewhere applies when the fragment
        // comes back.
        SettingConfig settingConfig = new SettingConfig(getActivity());
        if (settingConfig.isTableDisplayMode()) {
            table.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
        }
    }

    private void initLoaction(){

    }

    /**
     * Items with an empty number or null data are skipped, and an empty unit becomes "N/A". The
     * raw array itself is stored. The first item gets a timeDiff of 200. After that, timeDiff is
     * the real gap, so frames at t and t+500 ms give 500.
     */
    private void addRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || data == null) {
            return;
        }

        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }

        long now = System.currentTimeMillis();
        int size = recordItemsList.size();
        // Both branches give size + 1, so items are numbered 1, 2, 3 and so on.
        int index = size == 0 ? 1 : size + 1;
        long timeDiff = lastReceivedTime == 0 ? 200 : now - lastReceivedTime;
        lastReceivedTime = now;

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = now;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = timeDiff;

        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        String name = ((MainActivity)getActivity()).mAliasName;
        if (name != null && !"".equals(name)) {
            item.deviceId = name;
        } else {
            item.deviceId = DEVICE_ID;
        }

        recordItemsList.add(item);
        table.addRecord(item);
    }

    private void addTraceRecordItem(String number, String unit, byte[] data) {
        // Unlike addRecordItem, this method rejects an empty unit instead of replacing it. It
        // never updates lastReceivedTime, so its timeDiff is the gap since the previous table
        // item.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(unit) || data == null) {
            return;
        }

        // The copy keeps the stored bytes apart from any later change to the caller's array.
        byte[] dataClone = data.clone();

        long now = System.currentTimeMillis();
        int index = traceRecordItemsList.size() + 1;
        long timeDiff = lastReceivedTime == 0 ? 200 : now - lastReceivedTime;

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = now;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = dataClone;
        item.timeDiff = timeDiff;

        String name = ((MainActivity)getActivity()).mAliasName;
        if (name != null && !"".equals(name)) {
            item.deviceId = name;
        } else {
            item.deviceId = DEVICE_ID;
        }

        traceRecordItemsList.add(item);
        Lg.d("traceRecordItemsList", "traceRecordItemsList add:" + item.number + "     " + Arrays.toString(item.data));
    }

    /**
     * Links each trace item to one new MeterRecord and saves them through MeterRecordCache, whose
     * id is returned. The same items are then written to an Excel file. Exceptions from either
     * step reach the caller, which turns them into -1.
     */
    private long saveToDB(String fileName, String deviceId, String unit) throws Exception {
        // With no trace items, nothing is written and -1 is returned. The caller clears its
        // buffers and tells that nothing was saved.
        if (traceRecordItemsList.isEmpty()) {
            return -1L;
        }

        long now = System.currentTimeMillis();

        MeterRecord meterRecord = new MeterRecord();
        meterRecord.fileName = fileName;
        meterRecord.saveTime = now;
        meterRecord.deviceId = deviceId;
        meterRecord.gear = unit;

        for (MeterRecordItem item : traceRecordItemsList) {
            item.parent = meterRecord;
        }

        Lg.d("traceRecordItemsList","traceRecordItemsList size:" + traceRecordItemsList.size());
        long id = MeterRecordCache.getInstance(getActivity()).saveRecord(traceRecordItemsList);

        // 写到本地文件
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);

        // The list is cleared only after both writes succeed. The caller clears it again anyway.
        traceRecordItemsList.clear();

        return id;
    }

    private Handler handler = new Handler() {
        // Handles the three message codes on the handler's thread; other codes are ignored.
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_UPDATE_CHART:
                    updateChart();
                    break;

                case MESSAGE_UPDATE_ARROW:
                    // The start and end angles are the same, so the arrow jumps to degree and
                    // pivots at the horizontal center, 90% of the way down. setFillAfter keeps the
                    // new angle.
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
}
