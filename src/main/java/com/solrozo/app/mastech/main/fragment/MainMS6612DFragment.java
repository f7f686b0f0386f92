/*
 * Shows live readings from a meter that arrive as 18-byte frames. Each frame is parsed into one
 * shared LCDSegment, which drives the digit, function and unit text, the flag labels, the needle
 * image and the button images. When the sampling gate lets a frame through, that frame can also be
 * spoken, recorded for saving to the database and an Excel file, plotted on a line chart or added
 * to a table, and it can open a picture dialog. The Stop, Record and Analysis buttons flip three
 * flags that onCharacteristicChanged checks for every frame. Chart redraws, needle moves and
 * button resets are posted to one Handler as message codes 1, 2 and 3. onCreateView must run
 * initView before initSource, because updateState writes into the views that initView looks up and
 * creates the first lcddata.
 */
package com.solrozo.app.mastech.main.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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

public class MainMS6612DFragment extends Fragment implements View.OnClickListener
{

    private static final String TAG = "MainFragment";
    private static final boolean D = true;
    /**
     * The chart's visible x window runs this many points past the newest sample, leaving a little
     * space to the right of the last point.
     */
    private static final float REVERSE_POINTS_COUNT = 2;

    TextView MeterNumber;
    View view;
    TextView MeterFunction;
    TextView MeterRxCount;
    private TextView mIvLowPower;
    private ImageView mIvBluetooth;

    private TextView tv_unit;
    private TextView tv_function;

    /**
     * Incremented once for each sampled frame that is shown.
     */
    private int rxCount = 0;

    /**
     * Text-to-speech engine. initSound replaces it and onDestroy shuts it down.
     */
    private TextToSpeech mSpeech = null;
    private String curLocale;
    /**
     * Last time isGetData let a frame through. Starting it at construction time means the first
     * frames are throttled too.
     */
    long mCurrentMilliSeconds = System.currentTimeMillis();
    long mSoundMilliSeconds = System.currentTimeMillis();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    private MediaPlayer mp;
    /**
     * Picture number of the last dialog chosen by isShowDialog (1 to 4). It is 0 only before the
     * first choice.
     */
    private int currentSwitch = 0;
    /**
     * Boxed flags toggled by onClick. Stop drops every incoming frame, Record collects frames for
     * saving, and Analysis plots them and swaps the layouts.
     */
    Boolean isFuncStop = false;
    Boolean isFuncRecord = false;
    Boolean isFuncAnalysis = false;


    /**
     * Reads the stored table-or-chart choice and turns analysis mode on in landscape. onResume
     * reapplies the table-or-chart choice each time the fragment resumes.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        showTable = new SettingConfig(context).isTableDisplayMode();

        Configuration config = context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            isFuncAnalysis = true;
    }

    /**
     * Inflates the layout and then runs the set-up steps in order. The views must exist before
     * initSource resets the display through updateState.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.mainc052_activity, null);
        initView();

        initLoaction();

        initSource();
        initSound();

        return view;
    }

    /**
     * Loads the chime that showDialog plays, then resets the display to its disconnected state.
     */
    private void initSource()
    {
        mp = MediaPlayer.create(getActivity(), R.raw.ding);


        updateState();
    }

    /**
     * Called with the link state. Only false resets the display. True leaves the current readings
     * in place until frames arrive.
     */
    public void onStateChanged(Boolean state)
    {
        mBLEState = state;
        updateState();
    }

    private Boolean mBLEState = false;

    /**
     * Replaces lcddata with a fresh LCDSegment and shows its defaults, so later frames are parsed
     * into the new object. The needle returns to -90 degrees through updateSwitch(0).
     */
    private void updateState()
    {

        if (!mBLEState)
        {
            lcddata = new LCDSegment();

            MeterNumber.setText(lcddata.stringLcdNumber);
            tv_function.setText(lcddata.stringLcdFunction);
            tv_unit.setText(lcddata.stringLcdUnit);
            updateSwitch(0, "");
            updateLedFlag(lcddata);
        }
    }

    private void initDisconnectState()
    {
        MeterNumber.setText("");
        tv_function.setText("OFF");
        tv_unit.setText("");
        updateSwitch(0, "");
        updateLedFlag(lcddata);
    }


    private Timer timer;
    private ImageView needleView;


    /**
     * Looks up every view, builds the chart and the table, and adds both to the same container.
     * Only one of them is left visible.
     */
    private void initView()
    {
        mTvMax = (TextView) view.findViewById(R.id.tv_max);
        mTvMin = (TextView) view.findViewById(R.id.tv_min);
        mTvH = (TextView) view.findViewById(R.id.tv_h);

        mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
        mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);
        MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
        // Gives the reading a seven-segment style font.
        Typeface typeFace = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf");
        MeterNumber.setTypeface(typeFace);
        MeterRxCount = (TextView) view.findViewById(R.id.textRxCount1);
        ibStop = (ImageButton) view
                .findViewById(R.id.main_fragment_stop);
        ibStop.setOnClickListener(this);
        ibRecord = (ImageButton) view
                .findViewById(R.id.main_fragment_record);
        ibRecord.setOnClickListener(this);
        ibAnalysis = (ImageButton) view
                .findViewById(R.id.main_fragment_analysis);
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

        LinearLayout ll_chart = (LinearLayout) view.findViewById(R.id.ll_chart);

        // The dataset holds a single series, and updateChart removes and re-adds it around each
        // rebuild.
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);

        int color = Color.GREEN;
        PointStyle style = PointStyle.CIRCLE;
        renderer = buildRenderer(color, style, true);
        // 深灰色背景
        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        // 设置图表边框颜色
        renderer.setMarginsColor(Color.argb(0, 243, 243, 243));
        // 图表标题文本大小
        renderer.setChartTitleTextSize(30);
        // 坐标轴标题文本大小
        renderer.setAxisTitleTextSize(25);
        // 图例文本大小
        renderer.setLegendTextSize(60);
        // 上 左 下 右
        renderer.setMargins(new int[]{50, 50, 50, 30});
        // 轴标签颜色
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        // 轴标签文本大小
        renderer.setLabelsTextSize(20);

        // The starting axes are x from 0 to 10 and y from -200 to 200, taken from the field
        // defaults. updateCharSettings replaces the y range later.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);
        renderer.setXAxisOffsetFromBottom(0.5f);

        chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);

        // While a finger is down, updateChart returns without adding points, so the view does not
        // shift under the touch. ACTION_UP and ACTION_CANCEL both resume updates.
        chart.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // 用户触摸图表时，设置为不重绘图表
                // 停止触摸后，设置为继续重绘图表
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        chartBeingTouched = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        chartBeingTouched = false;
                        break;
                }

                // Returning false leaves the event unconsumed, so the chart's own click and zoom
                // handling still receives it.
                return false;
            }
        });

        renderer.setClickEnabled(true);

        // How close a touch must be to a drawn point, in pixels, for it to count as selecting that
        // point.
        renderer.setSelectableBuffer(30);
        chart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap away from any point rounds the touched x to a whole index and marks it on
                // every series renderer. A tap on a point marks that exact x value on the hit
                // series only.
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection == null)
                {
                    double[] xy = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);

                    int touchX  = (int) Math.round(xy[0]);
                    int cnt = renderer.getSeriesRendererCount();
                    for(int i = 0; i < cnt; i++)
                    {
                        XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
                        r.setCurrentTouchXValue(touchX);
                    }
                }
                else
                {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                    Log.e(TAG, "XXXX: " + seriesSelection.getXValue());

                    // The series index is range-checked before it is used to fetch a renderer.
                    int cnt = renderer.getSeriesRendererCount();
                    int idx = seriesSelection.getSeriesIndex();
                    if(0 <= idx && idx < cnt)
                    {
                        XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(idx);
                        r.setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });

        ll_chart.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The table gets 14 dp side margins, converted to pixels for the current screen.
        table = new MeterTableView( getActivity() );
        int sideMargin = (int) MeterTableView.convertDpToPixel(14, getActivity());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = sideMargin;
        lp.rightMargin = sideMargin;

        ll_chart.addView(table, lp);

        // showTable starts as true. onResume sets the final visibility from the stored setting.
        if(showTable)
            chart.setVisibility(View.GONE);
        else
            table.setVisibility(View.GONE);
    }

    /**
     * Shuts down any earlier engine before creating a new one, so repeated calls never leave two
     * engines running. curLocale holds only the language code, for example "en".
     */
    private void initSound()
    {
        if (mSpeech != null)
        {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }

        mSpeech = new TextToSpeech(getActivity(), new TTSListener());

        Resources resource = getResources();
        Configuration config = resource.getConfiguration();
        curLocale = config.locale.getLanguage();
    }

    /**
     * Stops speech only while something is being spoken, so that a new dialog is not talked over.
     */
    private void stopSound()
    {
        if (mSpeech != null && mSpeech.isSpeaking())
            mSpeech.stop();

    }

    /**
     * Throttles frames to the configured sampling rate, which acts as samples per minute. A rate
     * of 60 gives 60000 / 60 = 1000 ms, and a rate of 120 gives 500 ms. A frame 700 ms after the
     * last accepted one is refused at 60 and accepted at 120. The stored time moves forward only
     * when a frame is accepted.
     */
    public boolean isGetData()
    {
        long milliSeconds = System.currentTimeMillis();
        long fetchTime = 60 * 1000L / CrashApplication.getApplication().getSettingConfig().getSmaplingRate();
        if (milliSeconds - mCurrentMilliSeconds < fetchTime)
        {

            return false;
        }
        else
        {
            mCurrentMilliSeconds = milliSeconds;

            return true;
        }
    }
    /**
     * Allows speech at most once per 4000 ms. The timestamp is updated only when it answers true.
     */
    public boolean isMakeSound(){
        long milliSeconds = System.currentTimeMillis();
        if (milliSeconds - mSoundMilliSeconds < 4000)
            return false;
        else{
            mSoundMilliSeconds = milliSeconds;
            return true;
        }
    }

    private Dialog alertDialog = null;

    /**
     * Answers true only when the main (non-chart) layout is showing, the screen is in portrait and
     * the picture number differs from currentSwitch. Example: the first frame with switchInfo 0x1A
     * sets currentSwitch to 1 and returns true. Later 0x1A frames return false, and a 0x18 frame
     * changes it to 2 and returns true. The two parameters are not read; the choice comes from
     * lcddata.
     */
    private boolean isShowDialog(int switchinfo, String stringUnit)
    {
        if (mFramelayout_main != null && mFramelayout_main.getVisibility() == View.VISIBLE)
        {
            if (getActivity() != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                return false;

            int dialogPictureNum = 0;

            // Picture choice: switchInfo 0x1A gives 1; 0x18, 0x19 or function "hFE" gives 2;
            // anything else gives 3. "NCV" overrides all of these with 4.
            if (lcddata.switchInfo == 0x1A)
                dialogPictureNum = 1;
            else if (lcddata.switchInfo == 0x18 || lcddata.switchInfo == 0x19
                    || "hFE".equalsIgnoreCase(lcddata.stringLcdFunction))
                dialogPictureNum = 2;
            else
                dialogPictureNum = 3;

            if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction))
                dialogPictureNum = 4;

            // dialogPictureNum is never 0, so after the first choice only a change of picture
            // opens a dialog.
            if (currentSwitch == 0)
            {
                currentSwitch = dialogPictureNum;
                return true;
            } else if (currentSwitch != dialogPictureNum)
            {
                currentSwitch = dialogPictureNum;
                return true;
            }
        }

        return false;
    }

    /**
     * Opens a dialog with an animated picture for pictures 1 to 3 and plays the chime. Picture 4
     * closes any open dialog and returns before the chime. It returns early with no context or in
     * landscape.
     */
    private void showDialog()
    {
        Context context = getActivity();
        if(context == null)
            return;

        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return;

        // Any speech in progress is stopped so it does not overlap the dialog and chime.
        stopSound();

        if (currentSwitch == 1)
        {
            GifImageButton gifImageButton = new GifImageButton(getActivity());
            gifImageButton.setImageResource(R.drawable.gif_c052_a);
            // The earlier dialog is dismissed before the new one is built, so at most one picture
            // dialog stays open.
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(gifImageButton)
                    .setPositiveButton(R.string.main_activity_ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int which)
                                {

                                }
                            }).create();

            alertDialog.show();
        } else if (currentSwitch == 2)
        {
            GifImageButton gifImageButton = new GifImageButton(getActivity());
            gifImageButton.setImageResource(R.drawable.gif_c052_ua);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(gifImageButton)
                    .setPositiveButton(R.string.main_activity_ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int which)
                                {

                                }
                            }).create();

            alertDialog.show();
        } else if (currentSwitch == 3)
        {
            GifImageButton gifImageButton = new GifImageButton(getActivity());
            gifImageButton.setImageResource(R.drawable.gif_c052_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(gifImageButton)
                    .setPositiveButton(R.string.main_activity_ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int which)
                                {

                                }
                            }).create();

            alertDialog.show();
        } else if (currentSwitch == 4)
        {
            hideDialog();
            return;
        }

        // Only pictures 1 to 3, or a currentSwitch outside 1 to 4, reach the chime.
        mp.start();
    }

    /**
     * Clears the reference only when the dialog was showing. A dialog the user already closed
     * stays referenced until the next call replaces it.
     */
    private void hideDialog()
    {
        if (alertDialog != null && alertDialog.isShowing())
        {
            alertDialog.dismiss();
            alertDialog = null;
        }

    }

    /**
     * Entry point for each frame from the meter. Frames are dropped if the fragment is detached,
     * Stop is on or the length is not 18. Every accepted frame is parsed, and its flags, needle
     * and buttons are refreshed even when throttled or on hold. Only frames that pass isGetData
     * and are not on hold update the text, speech, recording, chart, table and dialog.
     */
    public void onCharacteristicChanged(final byte[] data)
    {
		if(getActivity() == null)
			return;

        if (isFuncStop)
        {
            return;
        }

        // The parser expects exactly 18 bytes, so shorter or longer packets are ignored before
        // they reach it.
        if (data.length != 18)
            return;

        // Parsing happens before the throttle, so lcddata always reflects the newest frame,
        // including skipped ones.
        lcddata.parseLCDData(data);
        // A refused frame still moves the indicators, so the needle and flags track the meter
        // between sampled readings.
        if (!isGetData())
        {
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
            updateButton(lcddata.buttonInfo);
            return;
        }

        // On hold the shown number stays frozen. Only the indicators, including the H label, are
        // refreshed.
        if (lcddata.hold == 1)
        {
            Log.v("debug", "holding");
            updateLedFlag(lcddata);
            updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
            updateButton(lcddata.buttonInfo);
            return;
        }

        if(getActivity() != null)
        getActivity().runOnUiThread(new Runnable()
        {

            @Override
            public void run() {
                // The remaining steps run together on the UI thread, in an order they depend on.
                rxCount++;

                MeterNumber.setText(lcddata.stringLcdNumber);
                tv_function.setText(lcddata.stringLcdFunction);
                tv_unit.setText(lcddata.stringLcdUnit);
                updateLedFlag(lcddata);
                updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
                updateButton(lcddata.buttonInfo);
                if (isMakeSound()){
                    String unit = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit, getActivity());
                    TtsUtil.makeSound(curLocale, lcddata.stringLcdNumber + unit, mSpeech);
                }
                // Every sampled frame becomes a trace item for saving, "0.L" included. Only other
                // readings are counted in recordList and recordNum, and that count is what onClick
                // checks before saving.
                if (isFuncRecord)
                {
                    // The trace item stores a copy of the frame bytes, while recordList and the
                    // table item keep the caller's array itself.
                    addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
                    if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber))
                    {
                        recordList.add(data);
                        recordNum++;
                        updateUI();
                    }
                }

                if (isFuncAnalysis)
                {
                    // A "0.L" reading ends this run early in analysis mode.
                    // last_stringLcdFunction, the table and the dialog check are then not updated
                    // for this frame.
                    if("0.L".equalsIgnoreCase(lcddata.stringLcdNumber))
                        return;

                    // A change of function rescales the y axis and empties the list, the table and
                    // the series, so readings of different kinds are never mixed on one plot.
                    if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction))
                    {
                        // 切换坐标
                        updateCharSettings(lcddata);
                        recordItemsList.clear();
                        table.clear();
                        series.clear();
                    }

                    // The value is handed to updateChart through the addY field. Message 1 makes
                    // the Handler call updateChart after this run returns.
                    addY = lcddata.interLcdNumber;

                    Message toMessage = new Message();
                    toMessage.what = 1;
                    handler.sendMessage(toMessage);
                }
                // Stored after the comparison above, so the next frame is compared against this
                // one's function.
                last_stringLcdFunction = lcddata.stringLcdFunction;
                addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);

                // Checked last, so a new dialog reflects the frame that was just displayed.
                if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit))
                {
                    showDialog();
                }
            }
        });

    }

    /**
     * Number of non-"0.L" frames collected in this recording, shown in MeterRxCount and reset when
     * recording stops.
     */
    private int recordNum;
    private List<byte[]> recordList = new ArrayList<byte[]>();
    private ImageButton ibStop;
    private ImageButton ibRecord;
    private ImageButton ibAnalysis;

    /**
     * 图表
     */
    private XYSeries series;
    private XYMultipleSeriesDataset mDataset;
    private GraphicalView chart;
    private FrameLayout mFramelayout_chart;
    private FrameLayout mFramelayout_main;
    private XYMultipleSeriesRenderer renderer;
    private double addX = -1;
    private double addY;
    /**
     * Scratch buffers that updateChart uses to copy the series while rebuilding it. Their size of
     * 10000 limits how many points are copied.
     */
    double[] xv = new double[10000];
    double[] yv = new double[10000];
    private String title = "";

    /**
     * Axis limits. yMin and yMax are changed by updateCharSettings, while xMin and xMax stay at 0
     * and 10 and are used after each rescale.
     */
    private double xMin = 0, xMax = 10, yMin = -200, yMax = 200;
    /**
     * Function name of the last sampled frame. A difference from the new frame triggers a chart
     * reset.
     */
    private String last_stringLcdFunction = "";

    private ImageView mFunc;
    private ImageView mBluetooth;
    private ImageView mRange;
    private ImageView mRelc;
    private ImageView mSun;
    private ImageView mHzduty;

    private TextView mTvMax;
    private TextView mTvMin;
    private TextView mTvH;
    private LCDSegment lcddata;

    /**
     * Set while a finger is on the chart. updateChart returns early while it is true, so samples
     * arriving then are not plotted.
     */
    private boolean chartBeingTouched = false;
    /**
     * Rows shown in the table. Its size gives the next row index and it is cleared whenever the
     * chart is reset.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Items waiting to be saved by saveToDB. They are cleared after a save and whenever recording
     * stops.
     */
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();
    /**
     * Time of the last addRecordItem call, used by both add methods to compute timeDiff. Zero
     * means no item has been added yet.
     */
    private long lastReceivedTime = 0;

    // 表格
    private MeterTableView table;

    private boolean showTable = true;

    /**
     * Appends addY as a new point whose x equals the number of points already plotted, so x runs
     * 0, 1, 2 and so on. Once there are at least 10 points, the x window slides to the last 10
     * plus REVERSE_POINTS_COUNT. For example, 25 existing points give x from 17 to 27, and the new
     * point lands at 25.
     */
    private void updateChart()
    {
        if (chartBeingTouched)
        {
            return;
        }

        addX = 0;
        addY = addY;

        // The series is taken out of the dataset while it is rebuilt and added back before the
        // redraw.
        mDataset.removeSeries(series);

        int len = series.getItemCount();
        int SIZE = 10;
        if (len >= SIZE)
        {
            double to = len + REVERSE_POINTS_COUNT;

            setChartSettings(renderer, "X", "Y", len - SIZE + REVERSE_POINTS_COUNT, to, yMin, yMax,
                    Color.WHITE, Color.WHITE);

        }

        // Copying is capped at 9999 points to fit the scratch arrays. Past that cap, each new
        // point is placed at x 9999 after the first 9999 copied points.
        if (len > 9999)
        {
            len = 9999;
        }

        for (int k = 0; k < len; k++)
        {
            xv[k] = series.getX(k);
            yv[k] = series.getY(k);
        }
        series.clear();

        for (int k = 0; k < len; k++)
        {
            series.add(xv[k], yv[k]);
        }
        // The new point's x is the count of points kept, which is one past the last index.
        addX = len;
        series.add(addX, addY);
        mDataset.addSeries(series);
        // 显示值
        int length = renderer.getSeriesRendererCount();
        // Value labels with their x values are switched on for every series on each update, in
        // white at size 30.
        for (int i = 0; i < length; i++)
        {
            XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
            r.setDisplayChartValues(true);
            // 设置字体大小
            r.setChartValuesTextSize(30);
            // 设置字体颜色
            r.setChartValuesTextColor(Color.WHITE);
            // 设置显示series的x坐标
            r.setChartValuesWithXValue(true);

        }

        chart.invalidate();
    }

    /**
     * Builds a multi-series renderer with a single series style: the given colour and point style,
     * optional filled points and a 3-pixel line.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill)
    {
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
     * Applies the axis ranges and fixed styling. It runs at set-up, on each sliding-window update
     * and on each rescale. The grid, axes and labels are drawn in white, ten labels per axis, with
     * no legend.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle,
                                    String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
                                    int labelsColor)
    {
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
        renderer.setPointSize((float) 1);
        renderer.setShowLegend(false);

        renderer.setZoomEnabled(true);
        renderer.setDisplayValues(true);
    }

    /**
     * Shows the count while recording. When recording is off, it resets recordNum to 0 and hides
     * the counter.
     */
    public void updateUI()
    {
        if (isFuncRecord)
        {
            MeterRxCount.setVisibility(View.VISIBLE);
            MeterRxCount.setText(recordNum + "");
        } else
        {
            recordNum = 0;
            MeterRxCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each flag shows its label only when it equals 1. Any other value hides it, including the
     * defaults of a fresh LCDSegment.
     */
    public void updateLedFlag(LCDSegment lcddata)
    {
        if (lcddata.max == 1)
        {
            mTvMax.setVisibility(View.VISIBLE);
        } else
        {
            mTvMax.setVisibility(View.INVISIBLE);
        }
        if (lcddata.min == 1)
        {
            mTvMin.setVisibility(View.VISIBLE);
        } else
        {
            mTvMin.setVisibility(View.INVISIBLE);
        }

        if (lcddata.hold == 1)
        {
            mTvH.setVisibility(View.VISIBLE);
        } else
        {
            mTvH.setVisibility(View.INVISIBLE);
        }

        if (lcddata.low_battery == 1)
        {
            mIvLowPower.setVisibility(View.VISIBLE);
        } else
        {
            mIvLowPower.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Needle angle in degrees, written by updateSwitch and read by the Handler when it handles
     * message 2.
     */
    private float degree = -90;

    /**
     * Maps known switchInfo codes to needle angles from -90 to 90 degrees. For example, code 7
     * sets 10 degrees and code 26 sets 90. Unknown codes return before posting, so the needle
     * stays where it was. stringUnit is not read.
     */
    public void updateSwitch(int switchInfo, String stringUnit)
    {
        switch (switchInfo)
        {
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
            case 18:
                degree = 30;
                break;
            case 19:
                degree = -10;
                break;
            case 24:
                degree = 50;
                break;
            case 25:
                degree = 70;
                break;
            case 26:
                degree = 90;
                break;

            default:
                return;

        }

        // The rotation itself is posted to the Handler rather than started here.
        Message toMessage = new Message();
        toMessage.what = 2;
        handler.sendMessage(toMessage);
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Code 1 adds a chart point, code 2 moves the needle and code 3
     * resets the button images.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    updateChart();
                    super.handleMessage(msg);
                    break;
                case 2:
                    // The start and end angles are the same and fillAfter is set, so the needle
                    // jumps straight to the angle and stays there. The pivot sits at half the
                    // width and 90% of the height of the needle image.
                    RotateAnimation rotateAnimation = new RotateAnimation(degree, degree,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f);

                    rotateAnimation.setDuration(1000);
                    rotateAnimation.setFillAfter(true);

                    needleView.startAnimation(rotateAnimation);
                    break;

                case 3:
                    updateButtonToStart();


                    break;

            }
        }
    };

    // 定时器控制指针
    private class NeedleTask extends TimerTask
    {
        @Override
        public void run()
        {
            Message toMessage = new Message();
            toMessage.what = 2;
            handler.sendMessage(toMessage);
        }

    }

    /**
     * Highlights the button matching the reported code, then always posts message 3. The Handler
     * later restores every button image, so a highlight lasts only until that queued reset runs.
     */
    public void updateButton(int buttonInfo)
    {
        switch (buttonInfo)
        {
            case 0x02:
                mRange.setImageResource(R.drawable.main_activity_rangec052_toggle);
                break;
            case 0x04:
                mRelc.setImageResource(R.drawable.main_activity_relc052_toggle);
                break;
            case 0x07:
                mFunc.setImageResource(R.drawable.main_activity_funcc052_toggle);
                break;
            case 0x08:
                mSun.setImageResource(R.drawable.main_activity_sunc052_toggle);
                break;
            case 0x10:
                mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052_toggle);
                break;

            default:
                break;

        }

        Message toMessage = new Message();
        toMessage.what = 3;
        handler.sendMessage(toMessage);

    }

    /**
     * Restores the normal image of all six buttons, including the Bluetooth one, which
     * updateButton never highlights.
     */
    public void updateButtonToStart()
    {
        mFunc.setImageResource(R.drawable.main_activity_funcc052);
        mBluetooth.setImageResource(R.drawable.main_activity_bluetoothc052);
        mRange.setImageResource(R.drawable.main_activity_rangec052);
        mRelc.setImageResource(R.drawable.main_activity_relc052);
        mSun.setImageResource(R.drawable.main_activity_sunc052);
        mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052);
    }

    /**
     * 获取系统当前时间
     */
    public String getCurrentTime()
    {
        // Pattern gives the date joined to the time with a hyphen. The result is used as the saved
        // file name and shown in the save message.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        long curTime = System.currentTimeMillis();
        return formatter.format(new java.sql.Date(curTime));

    }

    /**
     * Sets the y range for the new function, for example 600 each way for voltage and current or
     * 60 for resistance. An unlisted function keeps the previous range.
     */
    private void updateCharSettings(LCDSegment lcddata)
    {
        // voltage
        if (lcddata.stringLcdFunction.equals("AC Voltage"))
        {
            yMin = -600.0;
            yMax = 600.0;
        } else if (lcddata.stringLcdFunction.equals("DC Voltage"))
        {
            yMin = -600.0;
            yMax = 600.0;
        }
        // current
        else if (lcddata.stringLcdFunction.equals("DC Current"))
        {
            yMin = -600.0;
            yMax = 600.0;
        } else if (lcddata.stringLcdFunction.equals("AC Current"))
        {
            yMin = -600.0;
            yMax = 600.0;
        }
        // resistance
        else if (lcddata.stringLcdFunction.equals("Resistance"))
        {
            yMin = -60.0;
            yMax = 60.0;
        }
        // capacitance
        else if (lcddata.stringLcdFunction.equals("Capacitance"))
        {
            yMin = -100.0;
            yMax = 100.0;
        }
        // frequency / duty cycle
        else if (lcddata.stringLcdFunction.equals("Frequency"))
        {
            yMin = -100.0;
            yMax = 100.0;
        } else if (lcddata.stringLcdFunction.equals("Duty Cycle"))
        {
            yMin = -100.0;
            yMax = 100.0;
        }
        // temperature
        else if (lcddata.stringLcdFunction.equals("Temperature"))
        {
            yMin = -200.0;
            yMax = 200.0;
        }

        // A reading beyond the range widens it to twice the reading, rounded. For example, 750 in
        // AC Voltage gives yMax 1500 and yMin -1500.
        if (Math.abs(lcddata.interLcdNumber) > yMax)
        {
            yMax = (int) (Math.abs(lcddata.interLcdNumber) * 2 + 0.5);
            yMin = -yMax;
        }

        // The x axis returns to 0 to 10 here, because the plot starts over after a function
        // change.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE, Color.WHITE);

        series.clear();

    }

    /**
     * The chime player is released along with the views that use it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mp != null) {
            mp.release();
        }
    }

    /**
     * The speech engine is shut down only when the fragment itself is destroyed, not when its view
     * is.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mSpeech != null)
        {
            mSpeech.shutdown();
        }
    }

    /**
     * Each button flips its flag and swaps its image between the normal and toggled drawables.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // While Stop is on, onCharacteristicChanged drops every frame, including their
            // indicator updates.
            case R.id.main_fragment_stop:
                if (isFuncStop)
                {
                    isFuncStop = false;
                    ibStop.setImageResource(R.drawable.main_activity_stop);

                } else
                {
                    isFuncStop = true;
                    ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
                }

                break;
            // Stopping a recording saves the trace items under a time-stamped name. A save that
            // fails or returns a negative id shows a toast instead of the dialog.
            case R.id.main_fragment_record:
                if (isFuncRecord)
                {
                    isFuncRecord = false;
                    ibRecord.setImageResource(R.drawable.main_activity_record);
                    updateUI();
                    // Stopping with no counted frames saves nothing, and the "0.L" trace items are
                    // dropped with it.
                    if (recordList.size() == 0)
                    {
                        traceRecordItemsList.clear();
                        return;
                    }

                    // 生成Excel
                    String time = getCurrentTime();
                    // An exception from saving or from writing the Excel file is treated like a
                    // failed save, so the lists below are still reset.
                    long savedId;
                    try
                    {
                        // The time string serves as the file name.
                        savedId = saveToDB(time, DEVICE_ID, lcddata.stringLcdFunction);
                    }catch (Exception e)
                    {
                        e.printStackTrace();

                        savedId = -1;
                    }
                    // The count and both lists are reset whether or not the save succeeded.
                    recordNum = 0;
                    recordList.clear();
                    traceRecordItemsList.clear();
                    // A failed save, or one with nothing to save, is told instead of the saved
                    // dialog.
                    if (savedId < 0)
                    {
                        Toast.makeText(getActivity(), R.string.main_activity_file_save_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The dialog shows the saved name. Its second button opens the file list
                    // screen.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(getString(R.string.main_activity_file_save) + time)
                            .setPositiveButton(getString(R.string.main_activity_cancel),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which)
                                        {

                                        }
                                    })
                            .setNegativeButton(getString(R.string.main_activity_see),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which)
                                        {
                                            Intent intent = new Intent(
                                                    getActivity(),
                                                    FileManageActivity.class);
                                            startActivity(intent);
                                        }
                                    }).show();
                } else
                {
                    isFuncRecord = true;
                    ibRecord.setImageResource(R.drawable.main_activity_record_toggle);
                    updateUI();
                }
                break;
            case R.id.main_fragment_analysis:
                // Turning analysis on first empties the list, the table and the plot, so each
                // analysis session starts from an empty chart.
                if (isFuncAnalysis)
                {
                    isFuncAnalysis = false;
                    ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_normal);
                    mFramelayout_main.setVisibility(View.VISIBLE);
                    mFramelayout_chart.setVisibility(View.GONE);
                } else
                {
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

    /**
     * Reapplies the table-or-chart choice from settings on every resume, so a change made on
     * another screen shows on return.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        SettingConfig sc = new SettingConfig(getActivity());

        if (sc.isTableDisplayMode())
        {
            table.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
        } else
        {
            table.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds one table row. Frames are skipped when the number is empty, when the unit is empty
     * unless the number is "EF", or when the data is null. An empty unit is stored as "N/A".
     */
    private void addRecordItem(String number, String unit , byte[] data)
    {
        if(TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null)
            return;

        unit = TextUtils.isEmpty(unit) ? "N/A" : unit;

        long nowMillis = System.currentTimeMillis();

        int recordItemsSZ = recordItemsList.size();
        // The row index is one more than the current size, so rows are numbered from 1 and restart
        // after a clear.
        int index = 1 + (recordItemsSZ!=0 ? recordItemsSZ : 0);
        // The first item gets a nominal 200 ms. Later items get the time since the previous
        // addRecordItem call, so a frame arriving 1000 ms after the last one stores 1000.
        long timeDiff = lastReceivedTime==0 ? 200 : nowMillis - lastReceivedTime;
        lastReceivedTime = nowMillis;
        MeterRecordItem recordItem = new MeterRecordItem();

        recordItem.receivedTime = nowMillis;
        recordItem.index = index;
        recordItem.number = number;
        recordItem.unit = unit;
        recordItem.data = data;
        recordItem.timeDiff = timeDiff;
        // Assumes the host activity is MainActivity. Its alias, when not empty, replaces the fixed
        // device id.
        String alias = ((MainActivity) getActivity()).mAliasName;
        if(alias == null || "".equals(alias))
            recordItem.deviceId = DEVICE_ID;
        else
            recordItem.deviceId = alias;

        recordItemsList.add(recordItem);

        // The table receives the same item object that is kept in recordItemsList.
        table.addRecord(recordItem);
    }

    /**
     * Builds an item the same way as addRecordItem but keeps it in the list that saveToDB writes
     * out. It uses the same input filter and the "N/A" unit.
     */
    private void addTraceRecordItem(String number, String unit , byte[] data)
    {
        if(TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number)) || data == null)
            return;

        unit = TextUtils.isEmpty(unit) ? "N/A" : unit;

        // A copy of the frame bytes is stored, so the saved item does not share its array with
        // recordList or the table.
        byte[] bytes = data.clone();

        long nowMillis = System.currentTimeMillis();

        int recordItemsSZ = traceRecordItemsList.size();
        int index = 1 + recordItemsSZ;
        // lastReceivedTime is read but not updated here. addRecordItem runs after this in the same
        // frame, so the gap is measured from the previous frame's table row.
        long timeDiff = lastReceivedTime==0 ? 200 : nowMillis - lastReceivedTime;
        MeterRecordItem recordItem = new MeterRecordItem();

        recordItem.receivedTime = nowMillis;
        recordItem.index = index;
        recordItem.number = number;
        recordItem.unit = unit;
        recordItem.data = bytes;
        recordItem.timeDiff = timeDiff;
        String alias = ((MainActivity) getActivity()).mAliasName;
        if(alias == null || "".equals(alias))
            recordItem.deviceId = DEVICE_ID;
        else
            recordItem.deviceId = alias;

        traceRecordItemsList.add(recordItem);
    }

    /**
     * Shows a toast once the engine has started if the device language is not English.
     */
    private class TTSListener implements TextToSpeech.OnInitListener
    {
        @Override
        public void onInit(int status)
        {
            if (status == TextToSpeech.SUCCESS)
            {
                if (!curLocale.equals("en"))
                {
                    Toast.makeText(getActivity(), "sound system is not support language ",
                            Toast.LENGTH_LONG).show();
                }
            }

        }

    }

    public void OnReadRemoteRssi(final int rssi)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }
    /**
     * Returns -1 without writing when no trace items exist. Otherwise it links every item to one
     * new record that holds the name, save time, device id and function, stores them through the
     * cache and writes them to an Excel file of the same name. The cache's id is returned and the
     * items are cleared.
     */
    private long saveToDB(String fileName, String deviceId, String gear) throws Exception
    {
        if(traceRecordItemsList.isEmpty())
            return -1;

        long nowMillis = System.currentTimeMillis();

        MeterRecord record = new MeterRecord();
        record.fileName = fileName;
        record.saveTime = nowMillis;
        record.deviceId = deviceId;
        record.gear = gear;

        // Each item points to the shared parent record before saving, so they are stored as one
        // file.
        for(MeterRecordItem item : traceRecordItemsList)
        {
            item.parent = record;
        }

        MeterRecordCache cache = MeterRecordCache.getInstance(getActivity());

        // The database save comes before the Excel write. An exception from either skips the clear
        // below and reaches onClick's handler.
        long id = cache.saveRecord(traceRecordItemsList);
        ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);

        traceRecordItemsList.clear();

        return id;
    }

    private void initLoaction()
    {
    }

    /**
     * Device id stored with records and rows when the activity has no alias.
     */
    private static final String DEVICE_ID = "c052";

}
