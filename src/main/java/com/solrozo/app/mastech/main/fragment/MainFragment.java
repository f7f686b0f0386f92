/*
 * Shows live readings from a Bluetooth meter and lets the user freeze, record and chart them. Each
 * 18-byte packet passed to onCharacteristicChanged is parsed into the shared LCDSegment `lcddata`.
 * Depending on a sampling-rate throttle and the hold flag, the packet then refreshes the digits,
 * indicator labels, needle and button images. The stop, record and analysis buttons toggle flags
 * that are read on every packet. Recording collects trace items, which are saved to the database
 * and an Excel file when recording stops; analysis feeds each reading into a line chart or table.
 * A Handler carries chart redraws (what 1), needle moves (what 2) and button-image resets (what
 * 3), and onCreateView must build the views and `lcddata` before any packet arrives.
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

public class MainFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "MainFragment";
    private final static boolean D = true;
    /**
     * Device id put on record items when the host activity's alias is null or empty; it is also
     * the device id passed to saveToDB when a recording is saved.
     */
    private static final String DEVICE_ID = "453b";

    private ImageButton ibStop;
    private ImageButton ibRecord;
    private ImageButton ibAnalysis;
    private TextToSpeech mSpeech = null;
    /**
     * Throttle timestamps start at construction time, so the first reading passes isGetData only
     * after one full sampling cycle, and the first reading passes isMakeSound only after 4 s.
     */
    long mCurrentMilliSeconds = System.currentTimeMillis();
    long mSoundMilliSeconds = System.currentTimeMillis();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so initView still sees the default showTable of true and hides
        // the chart; onResume later applies the saved display mode to the table and chart.
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        final Configuration config = context.getResources().getConfiguration();
        final SettingConfig settingConfig = new SettingConfig(context);
        showTable = settingConfig.isTableDisplayMode();

        // In landscape, readings feed the chart and table from the start; the visibility of the
        // two frame layouts is not changed here.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFuncAnalysis = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so layout params from the container are not
        // applied to the root.
        view = inflater.inflate(R.layout.activity_meter, null);
        // initView must run before initSource, because updateState writes to the TextViews and the
        // needle that initView looks up.
        initView();
        initLoaction();
        initSource();
        initSound();
        return view;
    }

    private void initSource() {
        // This sound plays at the end of showDialog and is released in onDestroyView.
        mp = MediaPlayer.create(getActivity(), R.raw.ding);
        updateState();
    }

    /**
     * While disconnected, replaces `lcddata` with a fresh LCDSegment and shows its default
     * strings, with the needle at position 0 (-90 degrees). While connected, it leaves the display
     * to incoming packets. Because `mBLEState` starts false, the call from initSource always
     * creates `lcddata` before any packet is parsed into it.
     */
    private void updateState() {
        if (mBLEState) {
        } else {
            lcddata = new LCDSegment();
            MeterNumber.setText(lcddata.stringLcdNumber);
            tv_function.setText(lcddata.stringLcdFunction);
            tv_unit.setText(lcddata.stringLcdUnit);
            updateSwitch(0, "");
            updateLedFlag(lcddata);
        }
    }

    /**
     * Blanks the digits and unit, shows "OFF" and puts the needle back to position 0, keeping the
     * current indicator flags.
     */
    private void initDisconnectState() {
        MeterNumber.setText("");
        tv_function.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lcddata);
    }

    /**
     * Looks up every view, builds a single green line series, and adds both the chart and the
     * table to the same container with one of them hidden.
     */
    private void initView() {
        mTvMax = (TextView) view.findViewById(R.id.tv_max);
        mTvMin = (TextView) view.findViewById(R.id.tv_min);
        mTvH = (TextView) view.findViewById(R.id.tv_h);
        mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
        mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);
        MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
        Typeface font = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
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
        mHold = (ImageView) view.findViewById(R.id.iv_mainactivity_hold);
        mHZ = (ImageView) view.findViewById(R.id.iv_mainactivity_sun);
        tv_unit = (TextView) view.findViewById(R.id.tv_unit);
        tv_function = (TextView) view.findViewById(R.id.tv_state_hint);
        mFramelayout_main = (FrameLayout) view.findViewById(R.id.framelayout_main);
        mFramelayout_chart = (FrameLayout) view.findViewById(R.id.framelayout_chart);

        LinearLayout chartContainer = (LinearLayout) view.findViewById(R.id.ll_chart);

        // One series in one dataset, drawn by the single series renderer that buildRenderer
        // creates, so renderer index 0 always draws `series`.
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);

        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        renderer.setMarginsColor(Color.argb(0, 0xF3, 0xF3, 0xF3));
        renderer.setChartTitleTextSize(30);
        renderer.setAxisTitleTextSize(25);
        renderer.setLegendTextSize(60);
        renderer.setMargins(new int[]{50, 50, 50, 30});
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20);

        // Starting window is x 0..10 and y -200..200; updateChart and updateCharSettings later
        // replace these bounds.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);

        renderer.setXAxisOffsetFromBottom(0.5f);

        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);
        // Marks the chart as touched between down and up/cancel, so updateChart skips redraws and
        // the plot does not shift under the finger. Returning false leaves the event to the
        // chart's own click and zoom handling.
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

        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no point hit, the touch position is converted to data coordinates and x is
                // rounded, for example 3.6 becomes 4; that x is passed to every series renderer.
                // With a hit, only the selected series' renderer gets the point's x, after its
                // index is checked against the renderer count.
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection == null) {
                    double[] xy = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);

                    int xValue = (int) Math.round(xy[0]);
                    int seriesCount = renderer.getSeriesRendererCount();
                    for (int i = 0; i < seriesCount; i++) {
                        ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setCurrentTouchXValue(xValue);
                    }
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());

                    int seriesCount = renderer.getSeriesRendererCount();
                    int index = seriesSelection.getSeriesIndex();
                    if (index >= 0 && index < seriesCount) {
                        ((XYSeriesRenderer) renderer.getSeriesRendererAt(index)).setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });
        chartContainer.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        table = new MeterTableView(getActivity());
        LinearLayout.LayoutParams lockScrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // 14 dp side margins, converted to pixels, keep the table off the screen edges, while the
        // chart fills the full width.
        float hMargin = MeterTableView.convertDpToPixel(14, getActivity());
        lockScrollParams.leftMargin = (int) hMargin;
        lockScrollParams.rightMargin = (int) hMargin;
        chartContainer.addView(table, lockScrollParams);

        // One of the two views is hidden so the container shows either the chart or the table.
        if (showTable) {
            chart.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.GONE);
        }
    }
    /**
     * Parsed state of the latest packet, shared by the UI-thread runnable, the indicator updates
     * and isShowDialog.
     */
    private LCDSegment lcddata;
    TextView MeterNumber;
    private FrameLayout mFramelayout_main;
    private FrameLayout mFramelayout_chart;
    TextView MeterFunction;
    TextView MeterRxCount;
    View view;
    private int rxCount = 0;
    private TextView mTvH;
    private TextView mIvLowPower;
    private ImageView mIvBluetooth;
    private TextView mTvMax;
    private TextView mTvMin;
    private Dialog alertDialog = null;
    /**
     * Last selector group seen by isShowDialog: 0 none yet, 1 current with unit "A", 2 any other
     * position, 3 NCV.
     */
    private int currentSwitch = 0;
    /**
     * When true, onCharacteristicChanged drops every packet, so the display freezes.
     */
    Boolean isFuncStop = false;
    Boolean isFuncRecord = false;
    Boolean isFuncAnalysis = false;
    private Boolean mBLEState = false;
    /**
     * Raw packets of recorded readings other than "0.L"; onClick only checks whether it is empty
     * when recording stops.
     */
    private List<byte[]> recordList = new ArrayList<>();

    /**
     * Stores the link state and redraws; a false value resets the display to a fresh LCDSegment.
     */
    public void onStateChanged(Boolean bluetoothOn) {
        mBLEState = bluetoothOn;
        updateState();
    }

    /**
     * Cycle length is 60000 ms divided by the sampling rate per minute; for example, a rate of 120
     * gives 500 ms. The method returns true at most once per cycle and moves the timestamp only
     * when it returns true.
     */
    public boolean isGetData() {
        long currentTime = System.currentTimeMillis();
        long cycle = 60 * 1000L / CrashApplication.getApplication().getSettingConfig().getSmaplingRate();
        if (currentTime - mCurrentMilliSeconds < cycle) {
            return false;
        }
        mCurrentMilliSeconds = currentTime;
        return true;
    }

    /**
     * Allows speech at most once every 4 s, and moves the timestamp only when speech is allowed.
     */
    public boolean isMakeSound() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - mSoundMilliSeconds < 4 * 1000) {
            return false;
        }
        mSoundMilliSeconds = currentTime;
        return true;
    }

    /**
     * Returns true only when the selector group changes, and only in portrait with the main panel
     * showing. For example, after readings in group 2, position 22 with unit "A" gives group 1 and
     * returns true once; later "A" readings return false until the group changes again.
     */
    private boolean isShowDialog(int num, String unit) {
        if (mFramelayout_main != null) {
            if (mFramelayout_main.getVisibility() == View.VISIBLE) {
                if (getActivity() != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return false;
                }
                int nowSwitch = 0;
                if (22 == num) {
                    if (unit.equals("A")) {
                        nowSwitch = 1;
                    } else {
                        nowSwitch = 2;
                    }
                } else {
                    nowSwitch = 2;
                }
                // The NCV function shows no switch warning dialog.
                if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
                    nowSwitch = 3;
                }

                if (currentSwitch == 0) {
                    currentSwitch = nowSwitch;
                    return true;
                } else if (currentSwitch == nowSwitch) {
                    return false;
                } else if (currentSwitch != nowSwitch) {
                    currentSwitch = nowSwitch;
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * isShowDialog always leaves `currentSwitch` at 1, 2 or 3 before this runs. Speech is stopped
     * so it does not talk over the alert, and any open dialog is dismissed before a new one is
     * built.
     */
    private void showDialog() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        stopSound();
        if (currentSwitch == 1) {
            GifImageButton gifIB = new GifImageButton(getActivity());
            gifIB.setImageResource(R.drawable.gif_453_a);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check)
                    .setView(gifIB)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            alertDialog.show();
        } else if (currentSwitch == 3) {
            hideDialog();
            return;
        } else if (currentSwitch == 2) {
            GifImageButton gifIB = new GifImageButton(getActivity());
            gifIB.setImageResource(R.drawable.gif_453_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.main_activity_check)
                    .setView(gifIB)
                    .setPositiveButton(R.string.main_activity_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            alertDialog.show();
        }
        // Reached only for groups 1 and 2.
        mp.start();
    }

    /**
     * The reference is cleared only if the dialog is still showing; a dialog the user already
     * closed stays referenced until it is replaced.
     */
    private void hideDialog() {
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    }

    /**
     * Entry point for each notification from the meter. The frozen state, a missing host activity
     * and any length other than 18 bytes all leave the display untouched.
     */
    public void onCharacteristicChanged(final byte[] data) {
        if (getActivity() == null) {
            return;
        }

        //If stop is true,donothing
        if (isFuncStop) {
            return;
        }

        if (data.length == 18) {
            // Parses into the shared `lcddata`; the UI runnable below reads that object when it
            // runs, not a copy.
            lcddata.parseLCDData(data);

            /*
             * Number limit
             */
            if (!isGetData()) {
                updateLedFlag(lcddata);
                updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
                updateButton(lcddata.buttonInfo);
                return;
            }

            if (lcddata.hold == 1)//If hold is 1, only refresh the indicators
            {
                Log.v("debug", "holding");
                updateLedFlag(lcddata);
                updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
                updateButton(lcddata.buttonInfo);
                return;
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rxCount++;
                            MeterNumber.setText(lcddata.stringLcdNumber);
                            tv_function.setText(lcddata.stringLcdFunction);
                            tv_unit.setText(lcddata.stringLcdUnit);
                            updateLedFlag(lcddata);
                            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
                            updateButton(lcddata.buttonInfo);
                            // Speaks the number followed by the unit from
                            // DataCenterUtil.getEnglishUnit, at most once per 4 s.
                            if (isMakeSound()) {
                                String englishUnit = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit, getActivity());
                                TtsUtil.makeSound(curLocale, lcddata.stringLcdNumber + englishUnit, mSpeech);
                            }

                            /*
                             * TrendList added
                             */
                            if (isFuncRecord) {
                                // Every reading becomes a trace item, including "0.L", but only
                                // other readings are counted in `recordNum` and shown by updateUI.
                                addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
                                if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                                    recordList.add(data);
                                    recordNum++;
                                    updateUI();
                                }
                            }


                            if (isFuncAnalysis) {
                                // A "0.L" reading is not put into the table or chart,
                                // and the rest of this update is skipped for it.
                                if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                                    return;
                                }
                                // A function change resets the y range, then clears the saved
                                // items, the table and the chart, so one plot never mixes
                                // functions.
                                if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction)) {
                                    updateCharSettings(lcddata);
                                    recordItemsList.clear();
                                    table.clear();
                                    series.clear();
                                }
                                // The value is passed through the field `addY` and drawn when the
                                // handler runs updateChart for message 1.
                                addY = lcddata.interLcdNumber;
                                Message m = new Message();
                                m.what = 1;
                                handler.sendMessage(m);
                            }

                            // Tracked even while analysis is off, so after analysis is turned on,
                            // updateCharSettings runs only when the function next changes; until
                            // then the previous y range is kept.
                            last_stringLcdFunction = lcddata.stringLcdFunction;

                            // When analysis is off, this also stores "0.L" readings, because only
                            // the analysis branch returns early for them.
                            addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);

                            if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
                                showDialog();
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Needle angle in degrees that message 2 applies; -90 is selector position 0.
     */
    private float degree = -90f;
    private MediaPlayer mp;

    /**
     * Shuts down any earlier engine before making a new one. `curLocale` holds a language code
     * such as "en", which TtsUtil.makeSound and the init check both use.
     */
    private void initSound() {
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }
        mSpeech = new TextToSpeech(getActivity(), new TTSListener());
        curLocale = getResources().getConfiguration().locale.getLanguage();
    }

    private void stopSound() {
        if (mSpeech != null && mSpeech.isSpeaking()) {
            mSpeech.stop();
        }
    }

    /**
     * On a successful init, shows a toast when the device language is anything but English.
     */
    private class TTSListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                // TTS sound do not support current language
                if (!curLocale.equals("en")) {
                    Toast.makeText(getActivity(), "sound system is not support language ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posts a needle refresh (message 2) to the handler each time it runs.
     */
    private class NeedleTask extends TimerTask {
        @Override
        public void run() {
            Message m = new Message();
            m.what = 2;
            handler.sendMessage(m);
        }
    }

    private TextView tv_unit;
    private TextView tv_function;
    private ImageView mFunc;
    private ImageView mHold;
    private ImageView mHZ;
    private ImageView needleView;


    private XYSeries series;
    private XYMultipleSeriesDataset mDataset;
    private GraphicalView chart;
    private XYMultipleSeriesRenderer renderer;
    private Timer timer;
    private int recordNum;
    /**
     * Scratch buffers used by updateChart to rebuild the series; updateChart caps the copied
     * length at 9999 so both arrays stay in bounds.
     */
    double[] xv = new double[10000];
    double[] yv = new double[10000];
    private double addX = -1;
    private double addY;
    private String title = "";
    /**
     * Extra x units kept empty on the right of the sliding window, so the newest point is not
     * drawn on the edge.
     */
    private static final float REVERSE_POINTS_COUNT = 2f;
    private String last_stringLcdFunction = "";
    private double xMin = 0;
    private double xMax = 10;
    private double yMin = -200;
    private double yMax = 200;
    private String curLocale;
    private boolean chartBeingTouched = false;

    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<>();
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<>();
    private MeterTableView table;
    private long lastReceivedTime = 0;
    private boolean showTable = true;

    /**
     * Adds `addY` as a new point at x equal to the current point count, then slides the x window.
     * A redraw skipped during a touch drops that reading from the chart only; the table still gets
     * it.
     */
    private void updateChart() {
        if (chartBeingTouched)
            return;

        addX = 0;
        // The series is taken out of the dataset while it is rebuilt and put back afterwards.
        mDataset.removeSeries(series);
        int length = series.getItemCount();

        // Once there are 10 points, the window shows the last 10 plus the margin. For example, 15
        // points give x 7..17 (15 - 10 + 2 to 15 + 2).
        if (length >= 10) {
            setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin,
                    yMax, Color.WHITE, Color.WHITE);
        }

        // Once 9999 points exist, only the first 9999 are copied back and the new point goes at x
        // 9999. A full chart therefore keeps overwriting its last point.
        if (length > 9999) length = 9999;

        for (int i = 0; i < length; i++) {
            xv[i] = series.getX(i);
            yv[i] = series.getY(i);
        }

        series.clear();
        for (int k = 0; k < length; k++) {
            series.add(xv[k], yv[k]);
        }
        series.add(addX = length, addY);
        mDataset.addSeries(series);

        // Labels every point with its value and x value in white, 30 px text.
        int seriesCount = renderer.getSeriesRendererCount();
        for (int i = 0; i < seriesCount; i++) {
            XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            r.setDisplayChartValues(true);
            r.setChartValuesTextSize(30);
            r.setChartValuesTextColor(Color.WHITE);
            r.setChartValuesWithXValue(true);
        }
        chart.invalidate();
    }

    /**
     * Builds an XY multiple series renderer.
     *
     * @param color The series color
     * @param style The series point style
     * @param fill  Whether the points are filled
     * @return The XY multiple series renderer
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
        // Only one series renderer is added, matching the single series in `mDataset`.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(color);
        r.setPointStyle(style);
        r.setFillPoints(fill);
        r.setLineWidth(3f);
        renderer.addSeriesRenderer(r);

        return renderer;
    }

    /**
     * Sets a few of the series renderer settings.
     *
     * @param renderer the renderer to set the properties to
     * @param xTitle   the x axis title
     * @param yTitle   the y axis title
     * @param xMin     the minimum value on the x axis
     * @param xMax     the maximum value on the x axis
     * @param yMin     the minimum value on the y axis
     * @param yMax     the maximum value on the y axis
     * @param axesColor  the axes color
     * @param labelsColor the labels color
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        // Every call resets all of these options; only the four axis bounds differ between calls.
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
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setPointSize(1f);
        renderer.setShowLegend(false);// 도표 하단 bar 및 색을 표시해야 할 것인가를 결정한다.
        renderer.setZoomEnabled(true);
        renderer.setDisplayValues(true);
    }


    /**
     * Shows the recorded-reading count while recording; leaving record mode resets the count to 0
     * and hides it.
     */
    public void updateUI() {
        if (isFuncRecord) {
            MeterRxCount.setVisibility(View.VISIBLE);
            MeterRxCount.setText("" + recordNum);
        } else {
            recordNum = 0;
            MeterRxCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A flag value of 1 shows its label; any other value hides it.
     */
    public void updateLedFlag(LCDSegment lcdSegmet) {
        if (lcdSegmet.max == 1) {
            mTvMax.setVisibility(View.VISIBLE);
        } else {
            mTvMax.setVisibility(View.INVISIBLE);
        }
        if (lcdSegmet.min == 1) {
            mTvMin.setVisibility(View.VISIBLE);
        } else {
            mTvMin.setVisibility(View.INVISIBLE);
        }
        if (lcdSegmet.hold == 1) {
            mTvH.setVisibility(View.VISIBLE);
        } else {
            mTvH.setVisibility(View.INVISIBLE);
        }
        if (lcdSegmet.low_battery == 1) {
            mIvLowPower.setVisibility(View.VISIBLE);
        } else {
            mIvLowPower.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps a selector position to a needle angle; for example, position 22 with unit "mA" gives 70
     * degrees. Unknown positions return without posting, so the needle stays put. At position 22
     * with any other unit, the previous angle is kept but still posted.
     */
    public void updateSwitch(int switchNum, String unit) {
        switch (switchNum) {
            case 0:
                degree = -90;
                break;
            case 5:
                degree = -10;
                break;
            case 7:
                degree = 10;
                break;
            case 10:
                degree = -30;
                break;
            case 13:
                degree = 30;
                break;
            case 15:
                degree = -50;
                break;
            case 21:
                degree = -70;
                break;
            case 22:

                if (unit.equals("uA")) {
                    degree = 50;
                } else if (unit.equals("mA")) {
                    degree = 70;
                } else if (unit.equals("A")) {
                    degree = 90;
                }
                break;
            default:
                return;
        }


        Message m = new Message();
        m.what = 2;
        handler.sendMessage(m);
    }

    /**
     * Sets the pressed image for the reported button, then posts message 3 so the handler restores
     * the normal images. The pressed image therefore shows only until that message is handled;
     * unknown values change nothing.
     */
    public void updateButton(int num) {
        switch (num) {
            case 7:
                mFunc.setImageResource(R.drawable.main_activity_func_toogle);

                break;
            case 8:
                mHold.setImageResource(R.drawable.main_activity_hold_453_toggle);

                break;

            case 11:
            case 12:
                mHZ.setImageResource(R.drawable.main_activity_hz_toggle);
                break;

            case 15:
            case 16:
                mHZ.setImageResource(R.drawable.main_activity_hz_toggle);
                break;

            default:
                return;
        }

        Message m = new Message();
        m.what = 3;
        handler.sendMessage(m);
    }


    public void updateButtonToStart() {
        mFunc.setImageResource(R.drawable.main_activity_func);
        mHold.setImageResource(R.drawable.main_activity_hold_453);
        mHZ.setImageResource(R.drawable.main_activity_hz);

    }

    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment; all
     * chart, needle and button work posted here runs there in posting order.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    updateChart();
                    super.handleMessage(msg);
                    break;
                case 2:
                    // The start and end angles are equal, so the needle is set to `degree` rather
                    // than swept. The pivot is half the width and 90% of the height, and fillAfter
                    // keeps the angle after the 1 s run.
                    RotateAnimation ra = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);
                    ra.setDuration(1000);
                    ra.setFillAfter(true);
                    needleView.startAnimation(ra);
                    break;
                case 3:
                    updateButtonToStart();
                    break;

            }
        }
    };


    /**
     * Formats the current time as year-month-day-hours:minutes:seconds; onClick uses it as the
     * saved record and file name.
     */
    public String getCurrentTime() {
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        return sdf.format(new Date(timestamp));
    }


    /**
     * Picks a symmetric y range for known function names and keeps the previous range for any
     * other name. If the reading is larger, the range widens to twice its size; for example, 750 V
     * gives yMax (int)(1500.5) = 1500 and yMin -1500. Then the series is emptied.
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
            yMin = -100;
            yMax = 100;
        } else if (lcddata.stringLcdFunction.equals("Duty Cycle")) {
            yMin = -100;
            yMax = 100;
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

    public void OnReadRemoteRssi(final int rssi) {
        this.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mp != null) {
            mp.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSpeech != null) {
            mSpeech.shutdown();
        }
    }

    /**
     * Stop toggles freezing. Record starts collecting, or on its second press saves and reports
     * the trace. Analysis swaps the main panel for the chart panel and back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_fragment_stop:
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
                    // `isFuncRecord` is already false here, so updateUI resets `recordNum` and
                    // hides the counter.
                    updateUI();
                    // Nothing is saved when no reading other than "0.L" was recorded, and the
                    // "0.L" trace items are dropped with it.
                    if (recordList.size() == 0) {
                        traceRecordItemsList.clear();
                        return;
                    }

                    // The same timestamp names the database record and the Excel file, and is
                    // shown in the saved dialog.
                    String fileName = getCurrentTime();
                    long savedId;
                    try {
                        // The function showing when recording stops is stored as the record's
                        // gear.
                        savedId = saveToDB(fileName , DEVICE_ID , lcddata.stringLcdFunction);
                    } catch (Exception e) {
                        e.printStackTrace();
                        savedId = -1;
                    }

                    // Recorded state is cleared even when saving failed, so the next recording
                    // starts empty.
                    recordNum = 0;
                    recordList.clear();
                    traceRecordItemsList.clear();
                    // A failed save, or one with nothing to save, is told instead of the saved dialog.
                    if (savedId < 0) {
                        Toast.makeText(getActivity(), R.string.main_activity_file_save_failed, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The positive button, labelled cancel, only closes the dialog; the negative
                    // button opens FileManageActivity to view saved files.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(getString(R.string.main_activity_file_save) + fileName)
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
                            }).show();
                } else {
                    isFuncRecord = true;
                    ibRecord.setImageResource(R.drawable.main_activity_record_toggle);
                    updateUI();
                }
                break;
            case R.id.main_fragment_analysis:
                if (isFuncAnalysis) {
                    isFuncAnalysis = false;
                    ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_normal);
                    mFramelayout_main.setVisibility(View.VISIBLE);
                    mFramelayout_chart.setVisibility(View.GONE);
                } else {
                    // Turning analysis on starts a fresh table and chart instead of showing
                    // readings from an earlier session.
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
        // Applies the current table or chart setting each time the fragment is shown, so a change
        // made on the settings screen takes effect on return.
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
     * Skips readings with an empty number, null data, or an empty unit unless the number is "EF";
     * for "EF", the unit becomes "N/A". The index is 1-based, so with 3 items stored the new one
     * gets 4. timeDiff is 200 ms for the very first item, then the milliseconds since the previous
     * stored item.
     */
    private void addRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
            return;
        }

        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }

        long receivedTime = System.currentTimeMillis();
        int index = 1;
        int maxIndex = 0;
        if ((maxIndex = recordItemsList.size()) != 0) {
            index = index + maxIndex;
        }

        long timeDiff = 0;
        if (lastReceivedTime == 0) {
            timeDiff = 200;
        } else {
            timeDiff = receivedTime - lastReceivedTime;
        }
        // Only this method moves `lastReceivedTime`; addTraceRecordItem reads it without changing
        // it.
        lastReceivedTime = receivedTime;

        MeterRecordItem recordItem = new MeterRecordItem();
        recordItem.receivedTime = receivedTime;
        recordItem.index = index;
        recordItem.number = number;
        recordItem.unit = unit;
        recordItem.data = data;
        recordItem.timeDiff = timeDiff;
        // Requires the host to be MainActivity; the cast throws ClassCastException otherwise.
        String deviceId = ((MainActivity) (getActivity())).mAliasName;
        if(deviceId != null && !"".equals(deviceId)){
            recordItem.deviceId = deviceId;
        }else{
            recordItem.deviceId = DEVICE_ID;
        }

        recordItemsList.add(recordItem);
        table.addRecord(recordItem);
    }

    /**
     * Same filters and unit fallback as addRecordItem, but the item goes only to the trace list. A
     * trace item's timeDiff is measured from the last addRecordItem call, which comes after the
     * trace item for the same packet.
     */
    private void addTraceRecordItem(String number, String unit, byte[] data) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null) {
            return;
        }

        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }

        // The packet is cloned, so later writes to the caller's array do not change the stored
        // bytes.
        byte[] dataBytes = data.clone();

        long receivedTime = System.currentTimeMillis();
        int index = 1;
        index = index + traceRecordItemsList.size();

        long timeDiff = 0;
        if (lastReceivedTime == 0) {
            timeDiff = 200;
        } else {
            timeDiff = receivedTime - lastReceivedTime;
        }

        MeterRecordItem recordItem = new MeterRecordItem();
        recordItem.receivedTime = receivedTime;
        recordItem.index = index;
        recordItem.number = number;
        recordItem.unit = unit;
        recordItem.data = dataBytes;
        recordItem.timeDiff = timeDiff;
        String deviceId = ((MainActivity) (getActivity())).mAliasName;
        if(deviceId != null && !"".equals(deviceId)){
            recordItem.deviceId = deviceId;
        }else{
            recordItem.deviceId = DEVICE_ID;
        }

        traceRecordItemsList.add(recordItem);
    }

    /**
     * Saves the trace record items to the database and to an Excel file.
     */
    private long saveToDB(String fileName , String deviceId, String gear) throws Exception{
        if(traceRecordItemsList.isEmpty()){
            return -1;
        }
        long now = System.currentTimeMillis();
        MeterRecord record = new MeterRecord();
        record.fileName = fileName;
        record.saveTime = now;
        record.deviceId = deviceId;
        record.gear = gear;
        for(MeterRecordItem item : traceRecordItemsList){
            item.parent = record;
        }
        MeterRecordCache recordCache = MeterRecordCache.getInstance(getActivity());
        long savedMeterRecord = recordCache.saveRecord(traceRecordItemsList);

        // write excel
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
        traceRecordItemsList.clear();

        return savedMeterRecord;
    }

    private void initLoaction() {
    }
}
