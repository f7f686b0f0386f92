/*
 * Shows live readings from a meter tagged "c052" that arrive as 18-byte frames through
 * onCharacteristicChanged. Each frame is parsed into the shared LCDSegment in lcddata, which then
 * drives the digits, flag labels, dial needle and button icons. A sampling-rate gate and the
 * meter's hold flag decide whether a frame is drawn in full or only refreshes flags, needle and
 * buttons. While recording is on, frames are collected, and the record button's second press saves
 * them to the database and a spreadsheet; while analysis is on, values feed a line chart and a
 * table. Needle rotation, chart points and the icon reset run through a Handler as message codes
 * 2, 1 and 3.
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
import androidx.fragment.app.FragmentActivity;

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
import java.util.Iterator;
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

public class MainC052Fragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag used by the chart click handler.
     */
    private static final String TAG = "MainFragment";
    private static final boolean D = true;
    /**
     * Passed to saveToDB as the record's device id, and used as an item's deviceId when the host
     * activity has no alias name.
     */
    private static final String DEVICE_ID = "c052";
    View view;
    TextView MeterNumber, MeterRxCount, MeterFunction;
    private int rxCount = 0;
    /**
     * Needle angle in degrees, written by updateSwitch and read when the Handler processes message
     * 2; -90 is the angle for switch code 0.
     */
    private float degree = -90;
    private TextView tv_unit;
    private TextToSpeech mSpeech = null;
    /**
     * Time of the last frame accepted by isGetData. It starts at construction, so frames are only
     * drawn once one sampling interval has passed since then.
     */
    long mCurrentMilliSeconds = System.currentTimeMillis();
    /**
     * Time of the last spoken reading; as it starts at construction, speech can begin no earlier
     * than 4 seconds after the fragment is created.
     */
    long mSoundMilliSeconds = System.currentTimeMillis();


    private Timer timer;
    private MediaPlayer mp;

    private Dialog alertDialog = null;
    /**
     * Dial group last announced by a dialog: 0 before any, otherwise 1 to 4 as chosen in
     * isShowDialog and read by showDialog.
     */
    private int currentSwitch = 0;

    private ImageButton ibStop;
    private ImageButton ibRecord;
    private ImageButton ibAnalysis;
    /**
     * Toggled by the stop button; while true, onCharacteristicChanged drops every frame before
     * parsing it.
     */
    Boolean isFuncStop = false;
    Boolean isFuncRecord = false;
    /**
     * Also set to true in onActivityCreated when the screen is in landscape, so analysis starts on
     * without a button press.
     */
    Boolean isFuncAnalysis = false;
    private ImageView mFunc, mBluetooth, mRange, mRelc, mSun, mHzduty;
    /**
     * Replaced with a fresh LCDSegment by updateState while disconnected; otherwise the same
     * object is refilled by each parse, and the posted UI task reads whatever the latest parse
     * left in it.
     */
    private LCDSegment lcddata;
    private Boolean mBLEState = false;
    /**
     * Raw frames counted during recording, excluding frames whose digits read "0.L"; on stop only
     * its size is checked, to decide whether to save.
     */
    private List<byte[]> recordList = new ArrayList<>();

    /**
     * Scratch buffers that updateChart uses to copy the series before rebuilding it; updateChart
     * caps the copy at 9999 points so it fits.
     */
    double xv[] = new double[10000];
    double yv[] = new double[10000];

    private XYSeries series;
    private XYMultipleSeriesDataset mDataset;
    private GraphicalView chart;
    private XYMultipleSeriesRenderer renderer;
    private String title = "";
    private double addX = -1;
    /**
     * Latest value to plot, set from the frame just before message 1 is sent, and read by
     * updateChart.
     */
    private double addY;
    /**
     * Function text of the previous drawn frame. In analysis mode, a different function clears the
     * chart and table and rescales the y axis.
     */
    private String last_stringLcdFunction = "";
    /**
     * Count shown in MeterRxCount while recording; incremented per kept frame and zeroed by
     * updateUI when recording is off.
     */
    private int recordNum;
    private MeterTableView table;
    /**
     * xMin and xMax are only read in this class, so every call that uses them resets the x window
     * to 0..10.
     */
    private double xMin = 0;
    private double xMax = 10;
    /**
     * Y bounds that updateCharSettings rewrites when the function changes; updateChart reuses them
     * while sliding the x window.
     */
    private double yMin = -200;
    private double yMax = 200;
    /**
     * Set while a finger is down on the chart; updateChart skips its work during that time.
     */
    private boolean chartBeingTouched = false;
    private TextView tv_function, mTvMax, mTvMin, mTvH;
    private ImageView needleView; //指针
    private FrameLayout mFramelayout_main, mFramelayout_chart;
    private TextView mIvLowPower; //低电量
    private ImageView mIvBluetooth;
    /**
     * Rows for the analysis table, cleared whenever analysis restarts or the function changes, so
     * indexes count from 1 again.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<>();
    /**
     * Rows captured while recording, handed to saveToDB and cleared after every stop.
     */
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<>();
    /**
     * Updated only by addRecordItem. addTraceRecordItem reads it without changing it, so a
     * recorded row's timeDiff is measured from the last analysis row, or is 200 when there has
     * been none.
     */
    private long lastReceivedTime = 0;
    private boolean showTable = true;
    /**
     * Language code of the system locale, for example "en", set in initSound.
     */
    private String curLocale;
    /**
     * Number of empty x units kept to the right of the newest chart point; as a float, it turns
     * the window bounds in updateChart into floating-point sums.
     */
    private static final float REVERSE_POINTS_COUNT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires an attached activity, because the settings and the configuration are both read
        // from it.
        Context context = getActivity();
        SettingConfig settingConfig = new SettingConfig(context);
        // onResume reads the same setting again and sets the table and chart visibility from it
        // each time the fragment resumes.
        showTable = settingConfig.isTableDisplayMode();

        Configuration configuration = context.getResources().getConfiguration();
        // In landscape, frames feed the chart from the start, and isShowDialog and showDialog
        // never show the dial dialog.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFuncAnalysis = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container's layout parameters are not
        // applied to it.
        view = inflater.inflate(R.layout.mainc052_activity, null);
        // initView must run before initSource, because updateState writes to the views that
        // initView looks up.
        initView();//初始化ui
        initLoaction();
        initSource();//资源播放
        initSound();//播音
        return view;
    }


    /**
     * The ding sound is loaded once here, played by showDialog and released in onDestroyView.
     */
    private void initSource() {
        mp = MediaPlayer.create(getActivity(), R.raw.ding);
        updateState();
    }

    /**
     * Acts only while disconnected: it resets lcddata and shows its default texts, flags and
     * needle angle for switch code 0. While connected, nothing is changed here and incoming frames
     * drive the display.
     */
    private void updateState() {
        if (!mBLEState) {
            lcddata = new LCDSegment();
            MeterNumber.setText(lcddata.stringLcdNumber);
            tv_function.setText(lcddata.stringLcdFunction);
            tv_unit.setText(lcddata.stringLcdUnit);
            updateSwitch(0, "");
            updateLedFlag(lcddata);
        }
    }

    /**
     * Shows "OFF" with empty digits and unit, parks the needle at the angle for switch code 0, and
     * sets the flags from the current lcddata.
     */
    private void initDisconnectState() {
        MeterNumber.setText("");
        tv_function.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lcddata);
    }


    private void initView() {
        mTvMax = (TextView) view.findViewById(R.id.tv_max);
        mTvMin = (TextView) view.findViewById(R.id.tv_min);
        mTvH = (TextView) view.findViewById(R.id.tv_h);
        mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
        mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);


        MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
        // The readout uses a segment-style font loaded through FontManager.
        Typeface font = FontManager.getFont(this.getActivity(), "font/DigifaceRegular.ttf");
        MeterNumber.setTypeface(font);
        MeterRxCount = (TextView) view.findViewById(R.id.textRxCount1);
        ibStop = (ImageButton) view.findViewById(R.id.main_fragment_stop);
        ibStop.setOnClickListener(this);

        ibRecord = (ImageButton) view.findViewById(R.id.main_fragment_record);
        ibRecord.setOnClickListener(this);

        ibAnalysis = (ImageButton) view.findViewById(R.id.main_fragment_analysis);
        ibAnalysis.setOnClickListener(this);

        needleView = (ImageView) view.findViewById(R.id.iv_arrows);
        mFunc = (ImageView) view.findViewById(R.id.iv_mainactivity_func);
        mBluetooth = (ImageView) view.findViewById(R.id.iv_mainactivity_bluetooth);
        mRange = (ImageView) view.findViewById(R.id.iv_mainactivity_range);
        mRelc = (ImageView) view.findViewById(R.id.iv_mainactivity_relc);
        mSun = (ImageView) view.findViewById(R.id.iv_mainactivity_sun);
        mHzduty = (ImageView) view.findViewById(R.id.iv_mainactivity_hzduty);
        tv_unit = (TextView) view.findViewById(R.id.tv_unit);
        tv_function = (TextView) view.findViewById(R.id.tv_state_hint);

        mFramelayout_main = (FrameLayout) view.findViewById(R.id.framelayout_main);
        mFramelayout_chart = (FrameLayout) view.findViewById(R.id.framelayout_chart);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chart);
        // One series with an empty title is shared by the dataset, updateChart, updateCharSettings
        // and the analysis button.
        series = new XYSeries(title);

        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        // Builds a renderer with a single green series renderer, matching the single series in
        // mDataset.
        renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);//XYMultipleSeriesRenderer

        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        // An alpha of 0 makes the margin colour fully transparent.
        renderer.setMarginsColor(Color.argb(0, 243, 243, 243));//设置边界颜色

        renderer.setChartTitleTextSize(30);
        renderer.setAxisTitleTextSize(25);
        renderer.setLegendTextSize(60);

        renderer.setMargins(new int[]{50, 50, 50, 30});
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);

        // Starting window is x 0..10 and y -200..200 until a function change or ten points move
        // it.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        renderer.setXAxisOffsetFromBottom(0.5f);
        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);

        // Returning false leaves the event to the chart, so pan, zoom and click still work; the
        // flag only pauses updateChart while the finger is down.
        chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

        renderer.setClickEnabled(true);//启用折线点击
        // A tap within 30 pixels of a point counts as a selection of that point in
        // getCurrentSeriesAndPoint.
        renderer.setSelectableBuffer(30);
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle the click event on the chart
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                // No point is near the tap, so the tap position is converted to data coordinates
                // for scale 0 instead.
                if (seriesSelection == null) {
                    double[] realPoint = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + realPoint[0] + ", " + realPoint[1]);
                    // Rounds to the nearest whole x, which is where updateChart puts points; for
                    // example, a tap at x 7.6 marks x 8.
                    int touchX = (int) Math.round(realPoint[0]);
                    //一个Rendder设几个参数就有几个Series
                    int serieNum = renderer.getSeriesRendererCount();
                    // Passes the same x to every series renderer; the renderer count equals the
                    // number of series renderers added, one here.
                    for (int i = 0; i < serieNum; i++) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        seriesRenderer.setCurrentTouchXValue(touchX);
                    }
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());

                    int serieNum = renderer.getSeriesRendererCount();
                    int serieIndex = seriesSelection.getSeriesIndex();
                    // Checked before the cast so that a selection index without a matching series
                    // renderer is ignored.
                    if (serieIndex >= 0 && serieIndex < serieNum) {
                        XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(serieIndex);
                        seriesRenderer.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });
        layout.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The table shares the chart's layout; only one of the two is visible at a time.
        table = new MeterTableView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A 14 dp margin on both sides, converted to pixels for this screen.
        params.leftMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());
        params.rightMargin = params.leftMargin;
        layout.addView(table, params);
        // Chooses which of chart and table is hidden; onResume sets both from the stored setting
        // again.
        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }
    }

    /**
     * Called with the connection state; updateState only acts when the new state is disconnected.
     */
    public void onStateChanged(Boolean mBLEState) {
        this.mBLEState = mBLEState;
        updateState();
    }

    /**
     * 按每分钟采样次数控制取数据的间隔
     */
    public boolean isGetData() {
        long now = System.currentTimeMillis();
        CrashApplication crashApplication = CrashApplication.getApplication();
        // Interval in milliseconds between drawn frames; for example, a rate of 120 per minute
        // gives 60000 / 120 = 500 ms.
        long interval = 60 * 1000 / crashApplication.getSettingConfig().getSmaplingRate();
        if (now - mCurrentMilliSeconds < interval) {
            return false;
        } else {
            // The timestamp moves only on acceptance, so frames rejected inside the window do not
            // extend it.
            mCurrentMilliSeconds = now;
            return true;
        }
    }


    /**
     * 4秒播音一次，防止播音太频繁
     */
    public boolean isMakeSound() {
        long now = System.currentTimeMillis();

        // Speech is rate-limited on its own timer, separate from the sampling gate.
        if (now - mSoundMilliSeconds < 4000) {
            return false;
        } else {
            mSoundMilliSeconds = now;
            return true;
        }
    }

    /**
     * Returns true only when the rotary switch moves to a different dial group. The groups are 1
     * for 0x001A, 2 for 0x0018, 0x0019 or "hFE", and 3 for everything else, and "NCV" overrides
     * all of them as 4. currentSwitch starts at 0, so the first qualifying frame always shows the
     * dialog. Nothing is shown in landscape or while the main frame is hidden. The arguments are
     * not read.
     */
    private boolean isShowDialog(int switchInfo, String unit) {
        // While the main frame is hidden, as in analysis mode, currentSwitch is not updated, so a
        // group change made meanwhile shows its dialog on the first frame after returning.
        if (mFramelayout_main != null && mFramelayout_main.getVisibility() == View.VISIBLE) {
            FragmentActivity activity = getActivity();
            if (activity != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return false;
            }
            int switchId;
            if (lcddata.switchInfo == 0x001A) {
                switchId = 1;
            } else if (lcddata.switchInfo == 0x0018 || lcddata.switchInfo == 0x0019 || "hFE".equalsIgnoreCase(lcddata.stringLcdFunction)) {
                switchId = 2;
            } else {
                switchId = 3;
            }
            if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
                switchId = 4;
            }
            if (currentSwitch == 0) {
                currentSwitch = switchId;
                return true;
            } else {
                if (currentSwitch != switchId) {
                    currentSwitch = switchId;
                    return true;
                }
            }
        }
        return false;
    }

    private void showDialog() {
        Context context = getActivity();
        // Returns when the fragment is detached, since the dialog needs an activity context.
        if (context == null) {
            return;
        }
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        // Stops any reading being spoken before the ding and dialog.
        stopSound();
        // Groups 1 to 3 each show their own animation in an alert whose OK button only closes it;
        // hideDialog first dismisses any dialog still showing.
        if (currentSwitch == 1) {
            GifImageButton gif = new GifImageButton(getActivity());
            gif.setImageResource(R.drawable.gif_c052_a);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(gif).setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create();
            alertDialog.show();
        } else if (currentSwitch == 2) {
            GifImageButton gif = new GifImageButton(getActivity());
            gif.setImageResource(R.drawable.gif_c052_ua);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(gif).setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create();
            alertDialog.show();
        } else if (currentSwitch == 3) {
            GifImageButton gif = new GifImageButton(getActivity());
            gif.setImageResource(R.drawable.gif_c052_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check).setView(gif).setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create();
            alertDialog.show();
        } else if (currentSwitch == 4) {
            // The NCV group closes any open dialog and returns before the ding, so it shows
            // nothing and plays no sound.
            hideDialog();
            return;
        }
        // Reached for groups 1 to 3, and plays the sound loaded in initSource.
        mp.start();

    }

    private void hideDialog() {
        if (alertDialog != null) {
            // The field is cleared only for a dialog still showing; one the user already closed
            // stays referenced until the next dialog replaces it.
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    }

    /**
     * 接收返回值
     */
    public void onCharacteristicChanged(final byte[] data) {
        // Frames arriving while detached are dropped, as both the UI thread hop and the dialog
        // need the activity.
        if (getActivity() == null) {
            return;
        }

        if (isFuncStop) {
            return;
        }

        // Frames of any other length are dropped before parsing, so lcddata keeps its previous
        // values.
        if (data.length != 18) {
            return;
        }
        //把收到的18个字节数据分别保存
        lcddata.parseLCDData(data);

        // Between samples, flags, needle and buttons still follow the meter, but the digits,
        // speech, recording, chart and dialog wait for the next accepted frame.
        if (!isGetData()) {
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
            updateButton(lcddata.buttonInfo);
            return;
        }
        // While the meter holds, the digits stay at the last drawn value and nothing is recorded
        // or plotted.
        if (lcddata.hold == 1) {
            Log.v("debug", "holding");
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
            updateButton(lcddata.buttonInfo);
            return;
        }
        if (null == getActivity()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rxCount++;//没用上
                MeterNumber.setText(lcddata.stringLcdNumber);
                tv_function.setText(lcddata.stringLcdFunction);
                tv_unit.setText(lcddata.stringLcdUnit);


                updateLedFlag(lcddata);
                updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
                updateButton(lcddata.buttonInfo);
                // Speaks the digits followed by the unit's English name, at most once every 4
                // seconds.
                if (isMakeSound()) {
                    String unit = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit, getActivity());
                    TtsUtil.makeSound(curLocale, lcddata.stringLcdNumber + unit, mSpeech);
                }
                if (isFuncRecord) {
                    // Every frame becomes a trace row, including "0.L" frames; only the frames
                    // added to recordList below raise the on-screen count.
                    addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);


                    if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                        recordList.add(data);
                        recordNum++;
                        updateUI();
                    }
                }
                if (isFuncAnalysis) {
                    // Returning here also skips updating last_stringLcdFunction, the table row and
                    // the dialog check for this frame.
                    if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                        return;
                    }

                    // A new function rescales the y axis and empties the rows, table and series,
                    // so the chart never mixes functions.
                    if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction)) {
                        updateCharSettings(lcddata);
                        recordItemsList.clear();
                        table.clear();
                        series.clear();
                    }
                    // addY is set before the message is sent, so updateChart plots this frame's
                    // numeric value.
                    addY = lcddata.interLcdNumber;
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
                last_stringLcdFunction = lcddata.stringLcdFunction;
                // Table rows are kept only in analysis mode, which starts from an empty table.
                if (isFuncAnalysis) {
                    addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
                }
                // Runs after the display update, and reads switch and function from lcddata.
                if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
                    showDialog();
                }
            }

        });

    }

    private void initSound() {
        // Shuts down any earlier engine before creating a new one, so two engines are not left
        // running.
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        // Engine setup completes asynchronously and reports to TTSListener.
        mSpeech = new TextToSpeech(getActivity(), new MainC052Fragment.TTSListener());
        Locale locale = getResources().getConfiguration().locale;//获取系统配置
        curLocale = locale.getLanguage();

    }

    private void stopSound() {
        if (mSpeech != null && mSpeech.isSpeaking()) {
            mSpeech.stop();
        }
    }

    private class TTSListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                // Warns when the device language is not English, after the engine has started
                // successfully.
                if (!curLocale.equals("en")) {
                    Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Skipped while a finger is on the chart, so a new point does not reset the user's pan or
     * zoom. Points are renumbered 0..n-1 and the new point goes at x = n. Once 10 points
     * exist, the visible x window is [n-10+2, n+2]: for n = 15 it is 7..17, which leaves 2 empty
     * units to the right.
     */
    private void updateChart() {
        if (chartBeingTouched) {
            return;
        }

        addX = 0;
        addY = addY;
        // The series is taken out of the dataset while it is rebuilt and is added back afterwards.
        mDataset.removeSeries(series);
        int length = series.getItemCount();
        // The window is computed from the uncapped count; for example, 10000 points give
        // 9992..10002.
        if (length >= 10) {
            setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin, yMax, Color.WHITE, Color.WHITE);
        }
        // With the cap, at most 9999 old points are kept, so once the series reaches 10000 points,
        // each new point replaces the last one at x 9999.
        if (length > 9999) {
            length = 9999;
        }
        // Copies keep each point's own x; as every point was added at x equal to the count before
        // it, those x values run 0..n-1.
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
        // Every series renderer shows its values as white 30-size labels that include the x value.
        int counts = renderer.getSeriesRendererCount();

        for (int i = 0; i < counts; i++) {
            XYSeriesRenderer xySeriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            xySeriesRenderer.setDisplayChartValues(true);
            xySeriesRenderer.setChartValuesTextSize(30);
            xySeriesRenderer.setChartValuesTextColor(Color.WHITE);
            xySeriesRenderer.setChartValuesWithXValue(true);

        }
        // Forces a redraw with the new point and window.
        chart.invalidate();
    }


    //设置曲线样式
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
        // The line width is 3 and points are drawn in the given style, filled or hollow.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();//创建一个系列渲染器 用于渲染多个系列
        XYSeriesRenderer r = new XYSeriesRenderer();//创建系列渲染器
        r.setColor(color);//设置系列渲染器的颜色
        r.setPointStyle(style);//设置点样式（和其他渲染器）
        r.setFillPoints(fill);//设置展示填充或空心绘图（图表）内的标记器
        r.setLineWidth(3);//设置呈现线宽
        renderer.addSeriesRenderer(r);//把系列渲染器加入渲染器中
        return renderer;
    }

    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        // The chart title comes from the title field, which stays empty in this class.
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);//设置x轴标题
        renderer.setYTitle(yTitle);//设置y轴标题
        renderer.setXAxisMin(xMin);//设置x轴最小值
        renderer.setXAxisMax(xMax);//设置x轴最大值
        renderer.setYAxisMin(yMin);//设置y轴最小值
        renderer.setYAxisMax(yMax);//设置y轴最大值
        renderer.setAxesColor(Color.parseColor("#FFFFFF"));//轴颜色，白色
        renderer.setLabelsColor(Color.parseColor("#FFFFFF"));
        renderer.setGridColor(Color.parseColor("#FFFFFF"));//网格颜色，白色

        // About ten labels are requested on each axis.
        renderer.setXLabels(10);//X轴刻度
        renderer.setYLabels(10);//Y轴刻度

        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setPointSize(1f);//设置点的大小
        renderer.setShowLegend(false);
        // Zoom is on for both axes, which is why updates pause while the chart is touched.
        renderer.setZoomEnabled(true);//允许x轴和y轴的缩放
        renderer.setDisplayValues(true);//是否展示 数据标签
    }

    public void updateUI() {
        // Turning recording off also zeroes recordNum, so the next recording counts from 0.
        if (isFuncRecord) {
            MeterRxCount.setVisibility(View.VISIBLE);
            MeterRxCount.setText("" + recordNum);
        } else {
            recordNum = 0;
            MeterRxCount.setVisibility(View.INVISIBLE);
        }
    }

    //显示Max Min H 和提示低电量 rel
    public void updateLedFlag(LCDSegment lcdSegment) {
        // A flag equal to 1 shows its label and any other value hides it; INVISIBLE keeps the
        // label's space so the layout does not shift.
        if (lcdSegment.max == 1) {
            mTvMax.setVisibility(View.VISIBLE);
        } else {
            mTvMax.setVisibility(View.INVISIBLE);
        }
        if (lcdSegment.min == 1) {
            mTvMin.setVisibility(View.VISIBLE);
        } else {
            mTvMin.setVisibility(View.INVISIBLE);
        }
        if (lcdSegment.hold == 1) {
            mTvH.setVisibility(View.VISIBLE);
        } else {
            mTvH.setVisibility(View.INVISIBLE);
        }
        if (lcdSegment.low_battery == 1) {
            mIvLowPower.setVisibility(View.VISIBLE);
        } else {
            mIvLowPower.setVisibility(View.INVISIBLE);
        }
    }

    //根据档位设置刻度盘指针角度，未知档位不更新
    public void updateSwitch(int switchInfo, String unit) {
        // Maps a switch code to a needle angle; for example, 0x001A gives 90 degrees. Any code not
        // listed returns before the message, so the needle stays where it was.
        switch (switchInfo) {
            case 0:
                degree = -90;
                break;
            case 1:
                degree = -50;
                break;
            case 3:
                degree = -70;
                break;
            case 7:
                degree = 10;
                break;
            case 15:
                degree = -30;
                break;
            case 0x0012:
                degree = 30;
                break;
            case 0x0013:
                degree = -10;
                break;
            case 0x0018:
                degree = 50;
                break;
            case 0x0019:
                degree = 70;
                break;
            case 0x001A:
                degree = 90;
                break;
            default:
                return;
        }
        // The rotation itself is done by the Handler on message 2.
        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    public void updateButton(int button) {
        // A pressed-button code lights that button's icon; 0 and unlisted codes light nothing.
        switch (button) {
            case 0:
                break;
            case 2:
                mRange.setImageResource(R.drawable.main_activity_rangec052_toggle);
                break;
            case 4:
                mRelc.setImageResource(R.drawable.main_activity_relc052_toggle);
                break;
            case 8:
                mSun.setImageResource(R.drawable.main_activity_sunc052_toggle);
                break;
            case 7:
                mFunc.setImageResource(R.drawable.main_activity_funcc052_toggle);
                break;
            case 16:
                mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052_toggle);
                break;
        }
        //恢复图标
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
    }

    public void updateButtonToStart() {
        // Puts all six icons back to their normal images, the Bluetooth icon included.
        mFunc.setImageResource(R.drawable.main_activity_funcc052);
        mBluetooth.setImageResource(R.drawable.main_activity_bluetoothc052);
        mRange.setImageResource(R.drawable.main_activity_rangec052);
        mRelc.setImageResource(R.drawable.main_activity_relc052);
        mSun.setImageResource(R.drawable.main_activity_sunc052);
        mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052);
    }

    public String getCurrentTime() {
        long timestamp = System.currentTimeMillis();
        //时间格式化
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        return formatter.format(new java.sql.Date(timestamp));
    }

    /**
     * 根据功能更新Y轴刻度
     */

    private void updateCharSettings(LCDSegment lcddata) {
        // Function names are matched exactly and are case-sensitive; an unmatched function keeps
        // the previous range.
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
            yMin = -100;
            yMax = 100;
        } else if (lcddata.stringLcdFunction.equals("Duty Cycle")) {
            yMin = -100;
            yMax = 100;
        } else if (lcddata.stringLcdFunction.equals("Temperature")) {
            yMin = -200;
            yMax = 200;
        }

        // Widens a range the value does not fit; for example, 750 in a ±600 range gives yMax =
        // (int)(1500 + 0.5) = 1500 and yMin = -1500.
        if (Math.abs(lcddata.interLcdNumber) > yMax) {
            yMax = (int) (Math.abs(lcddata.interLcdNumber) * 2 + 0.5);
            yMin = -yMax;
        }
        // The x window goes back to 0..10 until updateChart's sliding window takes over at ten
        // points.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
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
        super.onDestroyView();
        // Releases the ding player along with the view.
        if (mp != null) {
            mp.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the speech engine when the fragment itself is destroyed.
        if (mSpeech != null) {
            mSpeech.shutdown();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_fragment_stop:
                // Stop only toggles the flag and icon; frames are dropped in
                // onCharacteristicChanged while it is set.
                if (isFuncStop) {
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.main_activity_stop);
                } else {
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
                }
                break;
            case R.id.main_fragment_record:
                if (isFuncRecord) {
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.main_activity_record);
                    // Hides the counter and zeroes recordNum before any save is tried.
                    updateUI();
                    // Nothing is saved when no frame other than "0.L" was counted, and the "0.L"
                    // trace items are dropped.
                    if (recordList.size() == 0) {
                        traceRecordItemsList.clear();
                        return;
                    }
                    String date = getCurrentTime();
                    long savedId;
                    try {
                        // The timestamp string is the file name, and the function shown on the
                        // meter is stored as the gear; any exception from the save is turned into
                        // -1.
                        savedId = saveToDB(date, DEVICE_ID, lcddata.stringLcdFunction);
                    } catch (Exception e) {
                        e.printStackTrace();
                        savedId = -1;
                    }
                    // Counters and lists are cleared whether or not the save succeeded.
                    recordNum = 0;
                    recordList.clear();
                    traceRecordItemsList.clear();
                    // A failed save, or one with nothing to save, is told instead of the saved dialog.
                    if (savedId < 0) {
                        Toast.makeText(getActivity(), R.string.main_activity_file_save_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The button labelled cancel only closes the dialog, and the button labelled
                    // see opens FileManageActivity.
                    new AlertDialog.Builder(getActivity()).setTitle("").setMessage(getString(R.string.main_activity_file_save) + date).setPositiveButton(getString(R.string.main_activity_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setNegativeButton(getString(R.string.main_activity_see), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), FileManageActivity.class);
                            startActivity(intent);
                        }
                    }).show();
                } else {
                    // Starting a recording shows the counter from the current recordNum, which is
                    // 0 after the previous stop.
                    isFuncRecord = true;
                    ibRecord.setImageResource(R.drawable.main_activity_record_toggle);
                    updateUI();
                }
                break;
            case R.id.main_fragment_analysis:
                if (isFuncAnalysis) {
                    // Leaving analysis keeps the rows and series; they are cleared when analysis
                    // is turned on again.
                    isFuncAnalysis = false;
                    ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_normal);
                    mFramelayout_main.setVisibility(View.VISIBLE);
                    mFramelayout_chart.setVisibility(View.GONE);
                } else {
                    // Everything is cleared before the flag is set, so the first plotted frame
                    // starts a fresh chart and table at index 1.
                    recordItemsList.clear();
                    table.clear();
                    series.clear();
                    isFuncAnalysis = true;
                    ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_toggle);
                    mFramelayout_main.setVisibility(View.GONE);
                    mFramelayout_chart.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SettingConfig settingConfig = new SettingConfig(getActivity());
        // Re-read on every resume, so a change made in the settings takes effect when the user
        // returns.
        if (settingConfig.isTableDisplayMode()) {
            table.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
        }
    }

    private void addRecordItem(String number, String unit, byte[] data) {
        // Rejects an empty number, a null array, or an empty unit unless the number is "EF"; an
        // accepted "EF" row without a unit is stored with "N/A".
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
            return;
        }
        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }
        long currentTime = System.currentTimeMillis();
        int listSize = recordItemsList.size();
        // Indexes are 1-based; for example, with 3 rows already present the new row gets index 4.
        int index = listSize == 0 ? 1 : listSize + 1;
        // The first row gets 200 ms; later rows get the real gap, for example 510 when the
        // previous row came 510 ms earlier.
        long timeDiff = lastReceivedTime == 0 ? 200 : currentTime - lastReceivedTime;
        lastReceivedTime = currentTime;


        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = currentTime;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = timeDiff;
        // Assumes the host activity is a MainActivity; an empty or null alias name falls back to
        // DEVICE_ID.
        String deviceId = ((MainActivity) getActivity()).mAliasName;
        if (deviceId == null || "".equals(deviceId)) {
            item.deviceId = DEVICE_ID;
        } else {
            item.deviceId = deviceId;
        }
        //数据存在 列表
        recordItemsList.add(item);
        // The same item object goes into both the list and the table view.
        table.addRecord(item);
    }

    /**
     * 存数据
     */
    private void addTraceRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
            return;
        }
        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }
        // The stored item keeps its own copy of the frame bytes, unlike addRecordItem, which
        // stores the array it was given.
        byte[] array = data.clone();
        long currentTime = System.currentTimeMillis();
        int listSize = traceRecordItemsList.size();
        int index = listSize + 1;
        // lastReceivedTime is read but not updated here.
        long timeDiff = lastReceivedTime == 0 ? 200 : currentTime - lastReceivedTime;

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = currentTime;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = array;
        item.timeDiff = timeDiff;
        String deviceId = ((MainActivity) getActivity()).mAliasName;
        if (deviceId == null || "".equals(deviceId)) {
            item.deviceId = DEVICE_ID;
        } else {
            item.deviceId = deviceId;
        }
        traceRecordItemsList.add(item);
    }

    private long saveToDB(String filename, String device_id, String gear) throws Exception {
        // Returns -1 before any write when nothing was traced, which the caller reports as a
        // failed save.
        if (traceRecordItemsList.isEmpty()) {
            return -1;
        }
        long currentTime = System.currentTimeMillis();
        //每次录音增加一个文件记录
        MeterRecord meterRecord = new MeterRecord();
        meterRecord.fileName = filename;
        meterRecord.saveTime = currentTime;
        meterRecord.deviceId = device_id;
        meterRecord.gear = gear;

        for (MeterRecordItem item : traceRecordItemsList) {
            // The parent record is linked through each item; saveRecord receives only the items.
            item.parent = meterRecord;
        }
        MeterRecordCache meterRecordCache = MeterRecordCache.getInstance(getActivity());
        long meterRecordId = meterRecordCache.saveRecord(traceRecordItemsList);
        // The spreadsheet is written only after the database save returns; an exception from
        // either propagates to onClick, which treats it as a failure.
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, filename);
        // The list is emptied so the next recording starts at index 1.
        traceRecordItemsList.clear();
        return meterRecordId;
    }

    private void initLoaction() {

    }

    /**
     * Single dispatch point for UI work sent from this class: 1 adds a chart point, 2 turns the
     * needle and 3 resets button icons.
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
                    // Start and end angles are both degree, so the needle jumps to the new angle
                    // and setFillAfter keeps it there; it pivots at the horizontal centre and 90%
                    // of the view's height.
                    RotateAnimation animation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
                    animation.setDuration(1000);
                    animation.setFillAfter(true);
                    needleView.startAnimation(animation);
                    break;
                case 3:
                    //恢复起始状态
                    updateButtonToStart();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends message 2 when run, so the needle is redrawn at the current degree.
     */
    private class NeedleTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);

        }
    }


}
