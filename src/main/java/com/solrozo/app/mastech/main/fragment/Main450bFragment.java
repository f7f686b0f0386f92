/*
 * Shows live readings from a meter that arrive as 18-byte BLE packets, and can record them to
 * storage or plot them. onCharacteristicChanged parses each packet into the shared LCDSegment
 * lcddata, drops packets while stopped, throttled or on hold, and otherwise updates the number,
 * function, unit, indicator flags, needle angle and button images on the UI thread. The Handler
 * field carries three follow-up steps: redraw the chart (what 1), rotate the needle to degree
 * (what 2) and restore the button images (what 3). In record mode every reading also goes into
 * traceRecordItemsList, which saveToDB writes to MeterRecordCache and an Excel file when recording
 * is switched off. Every displayed reading that passes the checks in addRecordItem also feeds
 * recordItemsList and the table; in analysis mode it also feeds the line chart.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.LCDSegment;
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
import com.solrozo.app.mastech.utils.TtsUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import pl.droidsonroids.gif.GifImageButton;

public class Main450bFragment extends Fragment implements View.OnClickListener {
    /**
     * Log tag. DEVICE_ID is the device id stored on record items when the host activity has no
     * alias, and it is passed to saveToDB when a recording is saved.
     */
    private final static String TAG = Main450bFragment.class.getSimpleName();
    private final static boolean D = true;
    private static final String DEVICE_ID = "450b";

    /**
     * Goes up once for each packet that passes the stop, throttle and hold checks and reaches the
     * UI update.
     */
    private int rxCount = 0;

    private FrameLayout mFramelayout_main;
    private FrameLayout mFramelayout_chart;

    private TextToSpeech mSpeech = null;
    /**
     * mCurrentMilliSeconds is the time of the last packet accepted by isGetData, and
     * mSoundMilliSeconds the time of the last spoken reading. Both start at construction, so
     * sampling and speech are held back for one interval after the fragment is created.
     */
    long mCurrentMilliSeconds = System.currentTimeMillis();
    long mSoundMilliSeconds = System.currentTimeMillis();
    /**
     * Holds the switch-check dialog that is currently open, so that showDialog can dismiss it
     * before it opens a new one.
     */
    private Dialog alertDialog = null;
    private TextView mTvMax;
    private TextView mTvMin;
    private TextView mTvH;
    private TextView mIvLowPower;

    private Timer timer;
    private ImageView mIvBluetooth;
    TextView MeterNumber, MeterFunction, MeterRxCount;


    /**
     * isFuncStop discards every packet, isFuncRecord collects readings for saving, and
     * isFuncAnalysis feeds the chart; onActivityCreated sets isFuncAnalysis when the screen is in
     * landscape.
     */
    Boolean isFuncStop = false, isFuncRecord = false, isFuncAnalysis = false;

    /**
     * recordNum counts the recorded readings other than "0.L" and is shown in MeterRxCount. Only
     * the size of recordList decides whether anything is saved when recording stops.
     */
    private int recordNum;
    private List<byte[]> recordList = new ArrayList<byte[]>();

    private MediaPlayer mp;
    private ImageButton ibStop;
    private ImageButton ibRecord;
    private ImageButton ibAnalysis;

    private TextView tv_function;
    private TextView tv_unit;

    private ImageView needleView;
    /**
     * Needle angle in degrees, written by updateSwitch and read when the handler runs what 2; -90
     * is the angle for switch code 0.
     */
    private float degree = -90;

    private ImageView mFunc;
    private ImageView mHold;
    private ImageView mHZ;

    /**
     * Connection state set by onStateChanged; while it is false, updateState puts the display back
     * to a blank LCDSegment.
     */
    private Boolean mBLEState = false;

    /**
     * Parsed state of the latest packet. updateState replaces it with a new LCDSegment on
     * disconnect, and parseLCDData overwrites it in place for each 18-byte packet.
     */
    private LCDSegment lcddata;
    private MeterTableView table;

    private XYMultipleSeriesDataset mDataset;
    /**
     * Scratch buffers that updateChart uses to copy the series before rebuilding it, so the series
     * is cut to at most 9999 old points plus the new one.
     */
    private double[] xv = new double[10000];
    private double[] yv = new double[10000];
    /**
     * addX is the x index given to the next chart point, and addY is its value;
     * onCharacteristicChanged sets addY before it posts what 1.
     */
    private double addX = -1, addY;
    private GraphicalView chart;
    private String title = "";
    private XYSeries series;
    private XYMultipleSeriesRenderer renderer;

    /**
     * Function name of the previous displayed packet; when the function changes in analysis mode,
     * the chart scale is reset and the table and series are cleared.
     */
    private String last_stringLcdFunction = "";

    /**
     * Axis range of the chart; updateCharSettings rewrites yMin and yMax for each function, and x
     * always restarts at 0 to 10.
     */
    private double xMin = 0, xMax = 10.0, yMin = -200.0, yMax = 200.0;
    private String curLocale;

    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the chart. updateChart returns
     * early while it is set, so readings that arrive during a touch are not added to the series.
     */
    private boolean chartBeingTouched = false;

    /**
     * recordItemsList holds the readings shown in the table. traceRecordItemsList holds the
     * readings collected while recording, which saveToDB writes out and clears.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<>();
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<>();

    /**
     * Arrival time of the previous reading handled by addRecordItem, or 0 before the first one;
     * both add methods compute timeDiff from it.
     */
    private long lastReceivedTime = 0l;

    View view;

    /**
     * Whether the table is shown instead of the chart. initView reads it during onCreateView,
     * before onActivityCreated loads the setting, so initView sees the initial true and onResume
     * applies the stored choice.
     */
    private boolean showTable = true;

    /**
     * Only isShowDialog writes it, always to 1, 2 or 3, so once the first reading sets it, it
     * never goes back to 0.
     */
    private int currentSwitch = 0;//0 初始状态  1交流  2 直流  3无


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Loads the table display setting and starts in analysis mode in landscape; only the flag is
     * set here, and the button image and frame visibility are left unchanged.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        SettingConfig setting = new SettingConfig(context);
        showTable = setting.isTableDisplayMode();

        int orientation = this.getActivity().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            isFuncAnalysis = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main450b_activity, null);
        initView();
        initLoaction();
        initSource();
        initSound();
        return view;
    }

    /**
     * Loads the ding that showDialog plays. The following updateState shows the disconnected
     * display, because mBLEState starts as false.
     */
    private void initSource() {
        mp = MediaPlayer.create(getActivity(), R.raw.ding);
        updateState();
    }

    /**
     * When disconnected, a fresh LCDSegment supplies the number, function, unit and flags shown,
     * and switch code 0 turns the needle to -90. When connected nothing changes until the first
     * packet is parsed.
     */
    private void updateState() {
        if (!mBLEState) { //断开显示
            lcddata = new LCDSegment();
            MeterNumber.setText(lcddata.stringLcdNumber);
            tv_function.setText(lcddata.stringLcdFunction);
            tv_unit.setText(lcddata.stringLcdUnit);

            updateSwitch(0, "");
            updateLedFlag(lcddata);
        }
    }


    /**
     * Shows "OFF" with an empty number and unit and resets the needle, but keeps the current
     * lcddata for the indicator flags.
     */
    private void initDisconnectState() {
        MeterNumber.setText("");
        tv_function.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lcddata);
    }

    /**
     * Number of empty x units shown past the newest point once the chart scrolls; with 15 points
     * before an update, the window becomes 7 to 17.
     */
    private static final float REVERSE_POINTS_COUNT = 2; //逆序点数
    /**
     * Binds the views, builds a one-series line chart and the table in the same layout, and shows
     * only one of the two.
     */
    private void initView() {
        mTvMax = (TextView) view.findViewById(R.id.tv_max);
        mTvMin = (TextView) view.findViewById(R.id.tv_min);
        mTvH = (TextView) view.findViewById(R.id.tv_h);
        mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
        mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);

        MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
        Typeface number_font = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
        MeterNumber.setTypeface(number_font);
        MeterRxCount = (TextView) view.findViewById(R.id.textRxCount1);

        ibStop = (ImageButton) view.findViewById(R.id.main_fragment_stop);
        ibStop.setOnClickListener(this);
        ibRecord = (ImageButton) view.findViewById(R.id.main_fragment_record);
        ibRecord.setOnClickListener(this);
        ibAnalysis = (ImageButton) view.findViewById(R.id.main_fragment_analysis);
        ibAnalysis.setOnClickListener(this);

        needleView = (ImageView) view.findViewById(R.id.iv_arrows);
        mFunc = (ImageView) view.findViewById(R.id.iv_mainactivity_func);
        mHold = (ImageView) view.findViewById(R.id.iv_mainactivity_hold);
        mHZ = (ImageView) view.findViewById(R.id.iv_mainactivity_sun);
        tv_unit = (TextView) view.findViewById(R.id.tv_unit);

        tv_function = (TextView) view.findViewById(R.id.tv_state_hint);

        mFramelayout_main = (FrameLayout) view.findViewById(R.id.framelayout_main);
        mFramelayout_chart = (FrameLayout) view.findViewById(R.id.framelayout_chart);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chart);

        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);


        // One green series with filled circle points; the dark background and white labels follow.
        renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(Color.argb(0, 243, 243, 243));
        renderer.setChartTitleTextSize(30);
        renderer.setAxisTitleTextSize(25);
        renderer.setLegendTextSize(60);
        renderer.setMargins(new int[]{50, 50, 50, 30});

        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);


        // Starting window of 0 to 10 on x and -200 to 200 on y, kept until the first reading in
        // analysis mode or a change of function.
        setChartSettings(renderer, "X", "Y",
                xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);

        renderer.setXAxisOffsetFromBottom(0.5f); // # 设置X轴刻度相对于X轴线的位置,因为y为0时,x轴线带坐标轴太明显,不美观,故改变x轴刻度的位置

        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);
        // Returns false, so the chart's own touch handling and its click listener still get each
        // event; only the pressed state is recorded here.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        chartBeingTouched = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        chartBeingTouched = false;
                        break;
                }
                return false;
            }
        });

        renderer.setClickEnabled(true);
        renderer.setSelectableBuffer(30);
        // On a click the x value of the touched point is passed to the series renderers. When the
        // click is not within the 30-unit selectable buffer of any point, the touch position is
        // used instead.
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection == null) {
                    // Converts the last touch position to chart coordinates on scale 0. The x
                    // value is rounded to a point index, so a touch at x 3.6 marks x 4.
                    double[] realPoint = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + realPoint[0] + ", " + realPoint[1]);
                    int xValue = (int) Math.round(realPoint[0]);
                    int count = renderer.getSeriesRendererCount();
                    for (int i = 0; i < count; i++) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        seriesRenderer.setCurrentTouchXValue(xValue);
                    }
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());

                    int seriesCount = renderer.getSeriesRendererCount();
                    int index = seriesSelection.getSeriesIndex();
                    // Guards against a selection index that has no matching series renderer.
                    if (index >= 0 && index < seriesCount) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(index);
                        seriesRenderer.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });

        layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        table = new MeterTableView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The table gets 14 dp margins on the left and right, converted to pixels for this device.
        int leftRightPadding = (int) MeterTableView.convertDpToPixel(14, getActivity());
        params.leftMargin = leftRightPadding;
        params.rightMargin = leftRightPadding;
        layout.addView(table, params);
        // The chart and the table share the layout, and only one of them is visible at a time.
        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }

    }

    /**
     * Called with the new connection state; a disconnect resets the display, and a connect waits
     * for packets.
     */
    public void onStateChanged(Boolean enable) {
        this.mBLEState = enable;
        updateState();
    }

    /**
     * Accepts a packet only when 60000 / rate ms have passed since the last accepted one. With a
     * rate of 120 the interval is 500 ms, so a packet 300 ms later returns false and leaves the
     * timestamp as it is. A rate above 60000 gives an interval of 0, so every packet is accepted.
     */
    public boolean isGetData() {
        long currentTime = System.currentTimeMillis();
        long rate = CrashApplication.getApplication().getSettingConfig().getSmaplingRate(); // 60000/rate ms后才取值
        long interval = 60000L / rate;
        if (currentTime - mCurrentMilliSeconds < interval) {
            return false;
        } else {
            mCurrentMilliSeconds = currentTime;
            return true;
        }

    }

    /**
     * Lets speech through at most once every 4000 ms; the timestamp moves only when it returns
     * true.
     */
    public boolean isMakeSound() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - mSoundMilliSeconds < 4000) {
            return false;
        } else {
            mSoundMilliSeconds = currentTime;
            return true;
        }

    }

    /**
     * Decides whether the switch-check dialog should open. It opens only in portrait while the
     * main frame is visible. The type is 1 for switch code 0x16 with unit "A", 3 when the function
     * is NCV (which wins over 1), and 2 otherwise. It returns true on the first reading and
     * whenever the type differs from currentSwitch; a DC reading followed by another DC reading
     * gives true and then false.
     */
    private boolean isShowDialog(int curValue, String unit) {
        if (mFramelayout_main != null && mFramelayout_main.getVisibility() == View.VISIBLE) {
            if (getActivity() != null && this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
                return false;
            }
            //2-直流  1-交流  3-都不显示
            int type = 2;
            if (0x16 == curValue && unit.equals("A")) {
                type = 1;
            }
            if("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
                type = 3;
            }
            if (currentSwitch == 0) {
                currentSwitch = type;
                return true;
            } else {
                if (currentSwitch != type) {
                    currentSwitch = type;
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Stops any speech in progress, then opens the dialog matching currentSwitch. Types 1 and 2
     * show different animations and play the ding. Type 3 only closes an open dialog and returns
     * without the ding. For any other value no dialog opens, but the ding still plays.
     */
    private void showDialog() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        int orientation = this.getActivity().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            return;
        }
        stopSound();
        if (currentSwitch == 1) {
            GifImageButton gifbutton = new GifImageButton(getActivity());
            gifbutton.setImageResource(R.drawable.gif_450_a);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(gifbutton)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            alertDialog.show();

        } else if (currentSwitch == 2) {
            GifImageButton gifbutton = new GifImageButton(getActivity());
            gifbutton.setImageResource(R.drawable.gif_450_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(gifbutton)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            alertDialog.show();

        } else if(currentSwitch == 3 ) {
            hideDialog();
            return;
        }

        mp.start();
    }

    /**
     * The reference is cleared only when the dialog is still showing. A dialog closed with its own
     * button stays referenced until showDialog replaces it.
     */
    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }


    /**
     * BLE数据接收
     */
    public void onCharacteristicChanged(final byte[] value) {
        // Packets are ignored while the fragment is not attached to an activity.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        // While stopped, nothing is parsed, so the display, needle and flags all stay frozen.
        if (isFuncStop) {
            return;
        }

        // Only 18-byte packets are handled. They are parsed before the throttle check, so flags,
        // needle and buttons follow every packet, even one whose number is not shown.
        if (value.length == 18) {
            lcddata.parseLCDData(value);
            if (!isGetData()) {
                updateLedFlag(lcddata);
                updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
                updateButton(lcddata.buttonInfo);
                return;
            }
            // On hold the number, function and unit stay as they were; only the flags, needle and
            // button images are refreshed.
            if (lcddata.hold == 1) {
                Log.v("debug", "holding");
                //更新标志
                updateLedFlag(lcddata);

                //更新档位
                updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);

                //更新按键
                updateButton(lcddata.buttonInfo);
                return;
            }

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        rxCount++;

                        MeterNumber.setText(lcddata.stringLcdNumber);
                        tv_function.setText(lcddata.stringLcdFunction);
                        tv_unit.setText(lcddata.stringLcdUnit);
                        updateLedFlag(lcddata);
                        updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
                        updateButton(lcddata.buttonInfo);

                        //添加发声提醒
                        if (!isMakeSound()) {
                        } else {
                            String unit = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit, getActivity());
                            TtsUtil.makeSound(curLocale, "" + lcddata.stringLcdNumber + unit, mSpeech);
                        }

                        // 1> 如果是记录模式则记录数据
                        if (isFuncRecord) {
                            addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, value);
                            // 过滤掉0.L

                            if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {

                            } else {
                                recordList.add(value);
                                recordNum++;
                                updateUI();
                            }
                        }

                        // In analysis mode a "0.L" reading returns from run here. This also skips
                        // updating last_stringLcdFunction, addRecordItem and the dialog check for
                        // that packet.
                        if (isFuncAnalysis) {
                            if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                                return;
                            }

                            // A new function rescales the y axis (which also clears the series)
                            // and empties the table, so one chart never mixes functions.
                            if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction)) {
                                updateCharSettings(lcddata);
                                recordItemsList.clear();
                                table.clear();
                                series.clear();
                            }
                            // The value is left in addY for updateChart, which runs when the
                            // handler handles what 1.
                            addY = lcddata.interLcdNumber;

                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                        last_stringLcdFunction = lcddata.stringLcdFunction;

                        // Runs for every displayed reading except a "0.L" reading in analysis
                        // mode, so the table keeps filling even while the chart frame is hidden.
                        addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, value);

                        //显示交流直流提示
                        if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
                            showDialog();
                        }
                    }
                });

            }
        }
    }

    /**
     * Shuts down any previous engine before creating a new one. The language code kept in
     * curLocale is passed to TtsUtil and checked in TTSListener.
     */
    private void initSound() {
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        mSpeech = new TextToSpeech(getActivity(), new TTSListener());
        Locale locale = this.getResources().getConfiguration().locale;
        curLocale = locale.getLanguage();
    }

    private void stopSound() {
        if (mSpeech != null) {
            if (mSpeech.isSpeaking()) {
                mSpeech.stop();
            }
        }
    }

    /**
     * Appends addY at x equal to the current point count, so x values run 0, 1, 2 and so on. The
     * series is removed from the dataset, copied through xv and yv, rebuilt and added back. From
     * 10 points on, the x window follows the newest point, with REVERSE_POINTS_COUNT of space
     * after it. Once 10000 points exist, the copy keeps x 0 to 9998, and the new reading takes x
     * 9999.
     */
    private void updateChart() {
        if (chartBeingTouched) {
            return;
        }

        addX = 0;
        addY = addY;
        mDataset.removeSeries(series);

        int length = series.getItemCount();
        if (length >= 10) {
            setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin, yMax, Color.WHITE, Color.WHITE);
        }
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

        // Every series renderer shows its point values together with their x values, in white, at
        // text size 30.
        int seriesCount = renderer.getSeriesRendererCount();
        for (int i = 0; i < seriesCount; i++) {
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            seriesRenderer.setDisplayChartValues(true);
            seriesRenderer.setChartValuesTextSize(30);
            seriesRenderer.setChartValuesTextColor(Color.WHITE);
            seriesRenderer.setChartValuesWithXValue(true);

        }
        chart.invalidate();
        return;

    }

    /**
     * Builds a multi-series renderer holding one series renderer with the given colour, point
     * style and fill, and a line width of 3.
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
     * Sets the axis range and the chart styling. The axis titles passed in are set and then
     * replaced with empty strings, so no axis titles appear. Axes, labels and grid are always
     * white.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle,
                                    double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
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
        renderer.setShowLegend(false);
        renderer.setZoomEnabled(true);
        renderer.setDisplayValues(true);
    }

    /**
     * In record mode it shows the recorded count. Leaving record mode resets the count to 0 and
     * hides it.
     */
    public void updateUI() {
        if (isFuncRecord) { //记录测试功能
            MeterRxCount.setVisibility(View.VISIBLE);
            MeterRxCount.setText(recordNum + "");
        } else {
            recordNum = 0;
            MeterRxCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each flag equal to 1 shows its marker. INVISIBLE, rather than GONE, keeps the layout from
     * shifting when a marker turns off.
     */
    public void updateLedFlag(LCDSegment lcddata) {
        if (lcddata.max == 1) {
            mTvMax.setVisibility(View.VISIBLE);
        } else {
            mTvMax.setVisibility(View.INVISIBLE);
        }

        if (lcddata.min == 1) {
            mTvMin.setVisibility(View.VISIBLE);
        } else {
            mTvMin.setVisibility(View.INVISIBLE);
        }

        if (lcddata.hold == 1) {
            mTvH.setVisibility(View.VISIBLE);
        } else {
            mTvH.setVisibility(View.INVISIBLE);
        }

        if (lcddata.low_battery == 1) {
            mIvLowPower.setVisibility(View.VISIBLE);
        } else {
            mIvLowPower.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Maps the switch code to a needle angle and posts what 2 to rotate the needle. For 0x16 the
     * angle depends on the unit: "mA" gives 70. For 0x16 with any other unit the angle stays as it
     * was, but the message is still posted. Unknown codes return before posting, so the needle
     * does not move.
     */
    public void updateSwitch(int pos, String unit) {
        switch (pos) {
            case 0x00:
                degree = -90;
                break;
            case 0x08:
                degree = -10;
                break;
            case 0x10:
                degree = 30;
                break;
            case 0x11:
                degree = 10;
                break;
            case 0x18:
                degree = -30;
                break;
            case 0x15:
                degree = -70;
                break;
            case 0x0F:
                degree = -50;
                break;
            case 0x16:
                if (unit.equals("uA")) {
                    degree = 50;
                } else if (unit.equals("mA")) {
                    degree = 70;
                } else if (unit.equals("A")) {
                    degree = 90;
                }
                break;
            default:
                // 未知档位不转动指针
                return;
        }

        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

    /**
     * Codes 7, 8, 13 and 14 set a toggled image. The what 3 message posted next restores all three
     * normal images, so the toggled image lasts only until the handler runs.
     */
    public void updateButton(int pos) {
        switch (pos) {
            case 7:
                mFunc.setImageResource(R.drawable.main_activity_func_toogle);
                break;
            case 8:
                mHold.setImageResource(R.drawable.main_activity_hold450_toggle);
                break;
            case 13:
            case 14:
                mHZ.setImageResource(R.drawable.main_activity_suntoggle450);
                break;
            default:
                break;
        }

        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
    }

    public void updateButtonToStart() {
        mFunc.setImageResource(R.drawable.main_activity_func);
        mHold.setImageResource(R.drawable.main_activity_hold450);
        mHZ.setImageResource(R.drawable.main_activity_sun450);
    }

    /**
     * Builds the recording's file name from the current time, using the pattern
     * yyyy-MM-dd-HH:mm:ss in the default locale.
     */
    public String getCurrentTime() {
        long time = System.currentTimeMillis(); // 获得当前时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        Date myTime = new Date(time);
        return format.format(myTime);

    }

    /**
     * Picks a y range for known functions; an unknown function keeps the previous range. If the
     * reading is outside the range, the range is widened to twice its magnitude: with Resistance
     * (±60) and a reading of 75.3, yMax becomes (int)(150.6 + 0.5) = 151 and yMin becomes -151. x
     * returns to 0 to 10.
     */
    private void updateCharSettings(LCDSegment lcddata) {
        if (lcddata.stringLcdFunction.equals("AC Voltage")) {
            yMin = -600;
            yMax = 600;
        } else if (lcddata.stringLcdFunction.equals("DC Voltage")) {
            yMin = -600;
            yMax = 600;
        } else if (lcddata.stringLcdFunction.equals("DC Current")) {
            yMin = -600;
            yMax = 600;
        } else if (lcddata.stringLcdFunction.equals("AC Current")) {
            yMin = -600;
            yMax = 600;
        } else if (lcddata.stringLcdFunction.equals("Resistance")) {
            yMin = -60;
            yMax = 60;
        } else if (lcddata.stringLcdFunction.equals("Capacitance")) {
            yMin = -100;
            yMax = 100;
        } else if (lcddata.stringLcdFunction.equals("Frequency")) {
            yMin = -10;
            yMax = 10;
        } else if (lcddata.stringLcdFunction.equals("Duty Cycle")) {
            yMin = -99;
            yMax = 99;
        } else if (lcddata.stringLcdFunction.equals("Temperature")) {
            yMin = -200;
            yMax = 200;
        }

        if (Math.abs(lcddata.interLcdNumber) > yMax) {
            yMax = (int) (Math.abs(lcddata.interLcdNumber) * 2 + 0.5);
            yMin = -yMax;
        }
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        series.clear();
    }

    /**
     * Handles the deferred steps: what 1 adds a chart point, what 2 rotates the needle, and what 3
     * restores the button images.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    updateChart();
                    super.handleMessage(msg);
                    break;
                case 2:
                    // The start and end angles are equal, and fillAfter keeps the result, so the
                    // needle jumps to degree and stays there. The pivot is the horizontal centre,
                    // 90% of the way down the image.
                    RotateAnimation rotateAnimation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setFillAfter(true);
                    needleView.startAnimation(rotateAnimation);
                    break;
                case 3:
                    //恢复按键原始状态
                    updateButtonToStart();
                    break;
            }

        }
    };

    /**
     * Takes the signal strength and posts an empty task to the UI thread, so nothing on screen
     * changes.
     */
    public void OnReadRemoteRssi(final int rssi) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    /**
     * Once the engine reports SUCCESS, a toast is shown for any language other than "en"; a failed
     * init shows nothing.
     */
    private class TTSListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {

            if (status == TextToSpeech.SUCCESS) {

                if (!curLocale.equals("en")) {
                    Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    /**
     * Releases the ding player with the view. A recreated view gets a new player from initSource.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mp != null) {
            mp.release();
        }
    }


    /**
     * The speech engine lives until the fragment itself is destroyed, not just its view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSpeech != null) {
            mSpeech.shutdown();
        }
    }


    /**
     * Posts what 2, which applies the current degree to the needle again.
     */
    private class NeedleTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Toggles stop mode and its button image; while stopped, onCharacteristicChanged drops
            // every packet.
            case R.id.main_fragment_stop:
                if (isFuncStop == true) {
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.main_activity_stop);
                } else {
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
                }
                break;
            case R.id.main_fragment_record:
                // Turning recording off saves the trace list as one record named by the current
                // time. The function shown at that moment is stored as its gear.
                if (isFuncRecord == true) { //记录模式
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.main_activity_record);
                    updateUI();

                    //做文件保存工作
                    if (recordList.size() == 0) {
                        // Nothing is saved when no non-"0.L" reading was recorded, and the "0.L"
                        // trace items are dropped. The counter has already been reset by updateUI.
                        traceRecordItemsList.clear();
                        return;
                    }
                    String fileName = getCurrentTime();
                    long savedId;
                    // Any exception from the database or the Excel write is turned into -1, so the
                    // user sees the failure toast.
                    try {
                        savedId = saveToDB(fileName, DEVICE_ID, lcddata.stringLcdFunction);
                    } catch (Exception e) {
                        e.printStackTrace();
                        savedId = -1;
                    }

                    recordNum = 0;
                    recordList.clear();
                    traceRecordItemsList.clear();
                    // A failed save, or one with nothing to save, is told instead of the saved dialog.
                    if (savedId < 0) {
                        Toast.makeText(getActivity(), R.string.main_activity_file_save_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    AlertDialog recordDialog = new AlertDialog.Builder(getActivity()).setTitle("")
                            .setMessage(getString(R.string.main_activity_file_save) + fileName)
                            .setPositiveButton(getString(R.string.main_activity_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setNegativeButton(getString(R.string.main_activity_see), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The "see" button opens the file list where saved records are
                                    // browsed.
                                    Intent startIntent = new Intent(getActivity(), FileManageActivity.class);
                                    startActivity(startIntent);
                                }
                            }).show();
                    break;
                } else {
                    // Turning recording on only sets the flag and shows the counter; readings are
                    // collected from the next displayed packet.
                    isFuncRecord = true;
                    ibRecord.setImageResource(R.drawable.main_activity_record_toggle);
                    updateUI();
                    break;
                }
            case R.id.main_fragment_analysis:
                // Leaving analysis mode shows the meter face again and keeps the collected points.
                // Entering it clears the table, its list and the series first, so the chart
                // restarts at x 0.
                if (isFuncAnalysis) {
                    isFuncAnalysis = false;
                    ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_normal);
                    mFramelayout_main.setVisibility(View.VISIBLE);
                    mFramelayout_chart.setVisibility(View.GONE);

                    break;
                } else {
                    recordItemsList.clear();
                    table.clear();
                    series.clear();

                    isFuncAnalysis = true;
                    ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_toggle);
                    mFramelayout_main.setVisibility(View.GONE);
                    mFramelayout_chart.setVisibility(View.VISIBLE);
                    break;
                }
        }
    }

    /**
     * Applies the table or chart setting again on each resume, so a change made on another screen
     * takes effect when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        SettingConfig setting = new SettingConfig(getActivity());
        boolean displayTable = setting.isTableDisplayMode();
        if (displayTable) {
            table.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rejects an empty number, missing data, or an empty unit unless the number is "EF"; in that
     * one case the unit becomes "N/A". The index is 1-based. timeDiff is 200 for the first reading
     * and otherwise the gap since the previous call: readings at 1000 and 1350 ms give 350. The
     * host activity must be a MainActivity, because its alias is read as the device id.
     */
    private void addRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
            return;
        }
        // unit为空时使用N/A占位
        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }

        long now = System.currentTimeMillis();

        int previousSize = recordItemsList.size();
        int index = 1;
        if (previousSize != 0) {
            index = previousSize + 1;
        }

        long timeDiff = 200;
        if (lastReceivedTime == 0) {
            lastReceivedTime = now;
        } else {
            timeDiff = now - lastReceivedTime;
            lastReceivedTime = now;
        }
        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = now;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = timeDiff;
        String aliasName = ((MainActivity) getActivity()).mAliasName;
        if (aliasName == null || "".equals(aliasName)) {
            item.deviceId = DEVICE_ID;
        } else {
            item.deviceId = aliasName;
        }

        recordItemsList.add(item);

        table.addRecord(item);
    }

    /**
     * Uses the same checks as addRecordItem but copies the packet bytes, and numbers items by the
     * trace list alone. It runs before addRecordItem for the same packet, so its timeDiff is the
     * gap back to the previous displayed reading.
     */
    private void addTraceRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
            return;
        }
        // unit为空时使用N/A占位
        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }
        data = data.clone();

        long now = System.currentTimeMillis();

        int index = traceRecordItemsList.size() + 1;

        // 不更新lastReceivedTime, 由addRecordItem维护
        long timeDiff = 200;
        if (lastReceivedTime != 0) {
            timeDiff = now - lastReceivedTime;
        }
        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = now;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = timeDiff;
        String aliasName = ((MainActivity) getActivity()).mAliasName;
        if (aliasName == null || "".equals(aliasName)) {
            item.deviceId = DEVICE_ID;
        } else {
            item.deviceId = aliasName;
        }

        traceRecordItemsList.add(item);
    }

    /**
     * Returns -1 when nothing was traced. Otherwise it links every item to one new parent record,
     * saves the items through the cache, writes the Excel file and clears the list, returning the
     * id from the cache.
     */
    private long saveToDB(String fileName, String deviceId, String gear) throws Exception {
        if (traceRecordItemsList.isEmpty()) {
            return -1;
        }
        long now = System.currentTimeMillis();
        MeterRecord parent = new MeterRecord();
        parent.fileName = fileName;
        parent.saveTime = now;
        parent.deviceId = deviceId;
        parent.gear = gear;

        for (MeterRecordItem recordItem : traceRecordItemsList) {
            recordItem.parent = parent;
        }

        MeterRecordCache cache = MeterRecordCache.getInstance(getActivity());
        long recordId = cache.saveRecord(traceRecordItemsList);
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
        traceRecordItemsList.clear();
        return recordId;
    }

    private void initLoaction() {
    }
}
