/*
 * Shows live readings from a multimeter that sends 18-byte frames, and records, charts and
 * tabulates them. Frames arrive through onCharacteristicChanged and are parsed into the shared
 * lcddata. The text display, flag indicators, needle angle and button images are then updated, and
 * the UI-thread Handler does the needle, chart and button work. Three toggles (stop, record,
 * analysis) decide what happens to each accepted frame: it is dropped, kept in the trace list that
 * is saved to the database and Excel when recording stops, or plotted on a line chart. Most
 * accepted frames also go into the table. onCreateView must finish before any frame arrives,
 * because that is where the views, the chart and lcddata are created.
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

public class MainMS6252DFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = "MainFragment";
    private static final boolean D = true;


    /**
     * Fallback device id. Items get it when the host activity has no alias, and saveToDB always
     * receives it.
     */
    private static final String DEVICE_ID = "c052";

    /**
     * Created fresh by updateState on every disconnect, and filled in place by parseLCDData.
     * isShowDialog and the frame path read it without a null check, so they rely on onCreateView
     * having created it.
     */
    private LCDSegment lcddata;

    View view;

    TextView MeterNumber, MeterFunction, MeterRxCount;


    private TextToSpeech mSpeech = null;

    /**
     * Set at construction, so the first frame is accepted only once a full sampling interval has
     * passed since the fragment was created.
     */
    long mCurrentMilliSeconds = System.currentTimeMillis();
    /**
     * Last time speech was allowed. isMakeSound moves it forward only when it returns true.
     */
    long mSoundMilliSeconds = System.currentTimeMillis();
    private String curLocale;

    private Dialog alertDialog = null;
    /**
     * Dial group last seen by isShowDialog. 0 means none yet; 1 to 4 are the groups it computes.
     */
    private int currentSwitch = 0;
    Boolean isFuncStop = false;
    Boolean isFuncRecord = false;
    Boolean isFuncAnalysis = false;

    private MediaPlayer mp;
    private Boolean mBLEState = false;

    private FrameLayout mFramelayout_main;
    private FrameLayout mFramelayout_chart;
    private TextView mTvMax;
    private TextView mTvMin;
    private TextView mTvH;
    private TextView mIvLowPower;
    private ImageView mIvBluetooth;

    /**
     * Raw frames kept during recording, excluding "0.L" readings. Only its size is used, to decide
     * whether stopping the recording saves anything.
     */
    private List<byte[]> recordList = new ArrayList<>();

    private TextView tv_unit;
    private TextView tv_function;
    /**
     * Count shown in MeterRxCount while recording. updateUI resets it to 0 when recording is off.
     */
    private int recordNum;

    private GraphicalView chart;
    private XYSeries series;
    private XYMultipleSeriesDataset mDataset;
    private XYMultipleSeriesRenderer renderer;
    private double addX = -1;
    /**
     * Written by the frame path just before message 1 is posted, and read later by updateChart on
     * the handler. Only the newest value is ever plotted.
     */
    private double addY;
    private String title = "";
    /**
     * Scratch buffers that updateChart uses to rebuild the series. The copy is capped at 9999
     * points so it stays within their 10000 slots.
     */
    double [] xv = new double[10000];
    double[] yv = new double[10000];
    /**
     * Needle angle in degrees, set by updateSwitch and applied by handler message 2.
     */
    private float degree = -90;
    /**
     * Function name of the previous displayed frame. In analysis mode a change rescales the y axis
     * and clears the chart and table.
     */
    private String last_stringLcdFunction = "";
    private Timer timer;
    
    private double xMin = 0;
    private double xMax = 10;
    /**
     * The y range is replaced by updateCharSettings per function. The x range here is used only
     * for the initial axes and after a rescale.
     */
    private double yMin = -200;
    private double yMax = 200;
    
    /**
     * While true, updateChart returns at once, so readings that arrive during a touch are never
     * added to the chart.
     */
    private boolean chartBeingTouched = false;
    
    private ImageButton ibStop;
    private ImageButton ibRecord;
    private ImageButton ibAnalysis;
    
    /**
     * Items shown in the table. Cleared on a function change in analysis mode and when analysis is
     * switched on.
     */
    private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<>();
    /**
     * Items collected only while recording. This list is what saveToDB persists, and it is cleared
     * after each recording stops.
     */
    private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<>();

    /**
     * Time of the last table item. addRecordItem updates it, while addTraceRecordItem only reads
     * it.
     */
    private long lastReceivedTime = 0l;
    
    private boolean showTable = true;
    private MeterTableView table;
    /**
     * Points of headroom kept to the right of the newest point when updateChart scrolls the x
     * axis.
     */
    private static final float REVERSE_POINTS_COUNT = 2.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the table-or-chart setting. In landscape it switches analysis on so frames get
     * plotted, without changing the frames' visibility or the analysis button image.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        showTable = new SettingConfig(context).isTableDisplayMode();
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isFuncAnalysis = true;
        }
    }

    /**
     * initView must run before initSource, because updateState writes into the views it looks up.
     * The layout is inflated with no parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mainc052_activity, null);
        initView();
        initLoaction();
        initSource();
        initSound();

        return view;
    }

    /**
     * Loads the chime that showDialog plays, then shows the disconnected state, since mBLEState
     * starts false.
     */
    private void initSource() {
        mp = MediaPlayer.create(getActivity(), R.raw.ding);
        updateState();
    }

    /**
     * Acts only when disconnected. It replaces lcddata with a new LCDSegment, discarding any
     * parsed state, shows that object's default strings and flags, and sends the needle to switch
     * 0 (-90 degrees). When connected it changes nothing and waits for frames.
     */
    private void updateState() {
        if (!mBLEState) {
            lcddata = new LCDSegment();
            MeterNumber.setText(lcddata.stringLcdNumber);
            tv_function.setText(lcddata.stringLcdFunction);
            tv_unit.setText(lcddata.stringLcdUnit);

            int switchInfo = 0;
            updateSwitch(switchInfo, "");
            updateLedFlag(lcddata);
        }
    }

    private void initDisconnectState() {
        MeterNumber.setText("");

        String functionText = "OFF";
        tv_function.setText(functionText);
        tv_unit.setText("");
        int switchInfo = 0;
        updateSwitch(switchInfo, "");
        updateLedFlag(lcddata);
    }


    /**
     * Looks up every view and builds the chart and the table inside the same layout. Only one of
     * them is visible, according to showTable, and onResume reapplies the choice from settings.
     */
    private void initView() {
        mTvMax = (TextView) view.findViewById(R.id.tv_max);
        mTvMin = (TextView) view.findViewById(R.id.tv_min);
        mTvH = (TextView) view.findViewById(R.id.tv_h);
        mIvLowPower = (TextView) view.findViewById(R.id.tv_rel);
        mIvBluetooth = (ImageView) view.findViewById(R.id.iv_bluetooth);

        MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
        Typeface font = FontManager.getFont(getActivity(), "font/DigifaceRegular.ttf"); // font
        // path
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
        series = new XYSeries(title);
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        // One series renderer is created, matching the single series in mDataset.
        renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);
        renderer.setBackgroundColor(Color.parseColor("#303030"));
        renderer.setApplyBackgroundColor(true);
        // Alpha 0 makes the margin area transparent.
        renderer.setMarginsColor(Color.argb(0, 243, 243, 243));
        renderer.setChartTitleTextSize(30);
        renderer.setAxisTitleTextSize(25);
        renderer.setLegendTextSize(60);
        renderer.setMargins(new int[]{50, 50, 50, 30});
        renderer.setXLabelsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.WHITE);
        renderer.setLabelsTextSize(20f);

        // Starts the view at x 0 to 10 and y -200 to 200. setChartSettings always draws axes and
        // labels in white, whatever the last two arguments are.
        setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE,
                Color.WHITE);
        renderer.setXAxisOffsetFromBottom(0.5f);

        chart = ChartFactory.getLineChartView(getActivity(), mDataset,
                renderer);
        // Tracks whether a finger is on the chart so updateChart can pause. Returning false lets
        // the chart still handle the touch itself (zoom and click).
        chart.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					chartBeingTouched = true;
				} else if (action == MotionEvent.ACTION_UP){
					chartBeingTouched = false;
				} else if (action == MotionEvent.ACTION_CANCEL) {
					chartBeingTouched = false;
				}
				return false;
			}
		});
        
        
        renderer.setClickEnabled(true);
        renderer.setSelectableBuffer(30);
        // Picks a point on tap. On a miss it takes the real x of the touch and rounds it, because
        // points sit at whole x values (updateChart adds each at x = series length). For example,
        // 4.6 becomes 5. That x is then passed to every series renderer. On a hit it uses the
        // selected point's x, but only for a valid series index.
        chart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection == null) {
                    double[] xy = chart.toRealPoint(0);
                    Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);

                    int x = (int)Math.round(xy[0]);
                    int n = renderer.getSeriesRendererCount();
                    for (int i = 0; i < n; i++) {
                        ((XYSeriesRenderer)renderer.getSeriesRendererAt(i)).setCurrentTouchXValue(x);
                    }
                } else {
                    Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());                    
                    Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
                	Log.e(TAG, "XXXX: " + seriesSelection.getXValue());

                    int n = renderer.getSeriesRendererCount();
                    int i = seriesSelection.getSeriesIndex();
                    if (i >= 0 && i < n) {
                        ((XYSeriesRenderer)renderer.getSeriesRendererAt(i)).setCurrentTouchXValue(seriesSelection.getXValue());
                    }
                }
            }
        });
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.addView(chart, layoutParams);
        
        // The table shares the chart's layout, with 14 dp side margins.
        table = new MeterTableView(getActivity());
        LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tableParams.leftMargin = (int)MeterTableView.convertDpToPixel(14f, getActivity());
        tableParams.rightMargin = tableParams.leftMargin;
                
		layout.addView(table, tableParams);
		if (showTable) {
			chart.setVisibility(View.GONE);
		} else {
			table.setVisibility(View.GONE);
		}

    }

    /**
     * Stores the link state. Only a disconnect resets the display, through updateState.
     */
    public void onStateChanged(Boolean bleState) {
        mBLEState = bleState;
        updateState();
    }

    /**
     * Tests and consumes in one call: a true result also restarts the interval, so it must be
     * called once per frame. The interval is 60000 ms divided by the rate setting; for example, a
     * rate of 120 gives a frame accepted every 500 ms at most.
     */
    public boolean isGetData() {
        boolean isGetData = false;
        long currentMilliSeconds = System.currentTimeMillis();

        CrashApplication application = CrashApplication.getApplication();
        long interval = 60000L / application.getSettingConfig().getSmaplingRate();

        if ((currentMilliSeconds - mCurrentMilliSeconds) < interval) { // sampling rate
            isGetData = false;
        } else {
            mCurrentMilliSeconds = currentMilliSeconds;
            isGetData = true;
        }
        return isGetData;
    }

    /**
     * Same test-and-consume pattern with a fixed 4000 ms gap, so a reading is spoken at most once
     * every 4 seconds.
     */
    public boolean isMakeSound() {
        boolean isMakeSound = false;
        long currentMilliSeconds = System.currentTimeMillis();

        int interval = 4000;

        if ((currentMilliSeconds - mSoundMilliSeconds) < interval) {
            isMakeSound = false;
        } else {
            mSoundMilliSeconds = currentMilliSeconds;
            isMakeSound = true;
        }
        return isMakeSound;
    }

    /**
     * Decides whether to show the probe-setup dialog, working from lcddata. Switch 26 is group 1;
     * switches 24 and 25, or function "hFE", are group 2; anything else is group 3; and "NCV"
     * overrides all of these as group 4. It returns true only when the group differs from
     * currentSwitch (including the first time), and stores the new group. For example, switch 24
     * then 25 shows the dialog once. In landscape, or with the main frame hidden, it returns false
     * and leaves currentSwitch unchanged.
     */
    private boolean isShowDialog(int switchInfo, String stringLcdUnit) {
        boolean isShowDialog = false;

        if (mFramelayout_main != null && mFramelayout_main.getVisibility() == View.VISIBLE) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                int orientation = getActivity().getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return false;
                }
            }

            int tempSWitch = 0;
            if (lcddata.switchInfo == 26) {
                tempSWitch = 1;
            } else if ((lcddata.switchInfo == 24) || (lcddata.switchInfo == 25)
                    || ("hFE".equalsIgnoreCase(lcddata.stringLcdFunction))) {
                tempSWitch = 2;
            } else {
                tempSWitch = 3;
            }

            if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
                tempSWitch = 4;
            }

            if (currentSwitch == 0) {
                currentSwitch = tempSWitch;
                isShowDialog = true;
            } else {
                if (currentSwitch != tempSWitch) {
                    currentSwitch = tempSWitch;
                    isShowDialog = true;
                }
            }
        }

        return isShowDialog;

    }

    /**
     * Stops any speech in progress, then, for groups 1 to 3, replaces any open dialog with one
     * showing that group's GIF and plays the chime. Group 4 only closes the open dialog and plays
     * nothing.
     */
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

        if (currentSwitch == 1) {
            GifImageButton button = new GifImageButton(getActivity());
            button.setImageResource(R.drawable.gif_c052_a);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(button)
                    .setPositiveButton(R.string.main_activity_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
            alertDialog.show();

        } else if (currentSwitch == 2) {
            GifImageButton button = new GifImageButton(getActivity());
            button.setImageResource(R.drawable.gif_c052_ua);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(button)
                    .setPositiveButton(R.string.main_activity_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
            alertDialog.show();

        } else if (currentSwitch == 3) {
            GifImageButton button = new GifImageButton(getActivity());
            button.setImageResource(R.drawable.gif_c052_o);
            hideDialog();
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_activity_check)
                    .setView(button)
                    .setPositiveButton(R.string.main_activity_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
            alertDialog.show();
        } else if (currentSwitch == 4) {
            hideDialog();
            return;
        }

        mp.start();
    }

    /**
     * Dismisses and forgets the dialog only if it is showing. A dialog that is not showing stays
     * referenced until the next one replaces it.
     */
    private void hideDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Ignores frames unless the fragment is attached, stop mode is off and the frame is exactly 18
     * bytes. Parsing happens on the calling thread.
     */
    public void onCharacteristicChanged(final byte[] data) {
        if (getActivity() == null) {
            return;
        }
        if (isFuncStop) {
            return;
        }

        if (data.length == 18) {
            lcddata.parseLCDData(data);

            // Frames refused by the sampling check, or taken while the meter holds, still refresh
            // the flags, needle and buttons here, outside the runOnUiThread block. The number
            // text, recording and chart are left unchanged.
            if (!isGetData()) {
                updateLedFlag(lcddata);
                updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
                updateButton(lcddata.buttonInfo);
                return;
            }

            if (lcddata.hold == 1) {
                Log.v("debug", "holding");
                updateLedFlag(lcddata);
                updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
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

                        if (isMakeSound()) {
                            String englishUnit = DataCenterUtil.getEnglishUnit(lcddata.stringLcdUnit,
                                    getActivity());
                            TtsUtil.makeSound(curLocale, lcddata.stringLcdNumber + englishUnit,
                                    mSpeech);
                        }

                        // Every displayed frame that passes the item filter is traced. "0.L"
                        // readings are traced but not counted, so a session of only "0.L" frames
                        // saves nothing.
                        if (isFuncRecord) {
                            addTraceRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);

                            if (!"0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                                recordList.add(data);
                                recordNum++;
                                updateUI();
                            }
                        }

                        if (isFuncAnalysis) {
                            // This return leaves the whole runnable, so in analysis mode a "0.L"
                            // frame also skips the function tracking, the table item and the
                            // dialog check.
                            if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
                                return;
                            }
 
                            // last_stringLcdFunction starts empty, so the first analysis frame
                            // always rescales the axes and clears the table and chart.
                            if (!lcddata.stringLcdFunction.equals(last_stringLcdFunction)) {
                                updateCharSettings(lcddata);
                                recordItemsList.clear();
                                table.clear();
                                series.clear();
                            }

                            addY = lcddata.interLcdNumber;
                            // Plotting goes through handler message 1, so updateChart runs later
                            // and picks up the addY set just above.
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                            
                        }
                        
                        last_stringLcdFunction = lcddata.stringLcdFunction;
                        // Reached whether or not analysis is on, so the table fills in every mode
                        // except for the early returns above.
                        addRecordItem(lcddata.stringLcdNumber, lcddata.stringLcdUnit, data);
                        if (isShowDialog(lcddata.switchInfo, lcddata.stringLcdUnit)) {
                            showDialog();
                        }
                    }
                });
            }
        }
    }


    /**
     * Shuts down any previous engine before creating a new one. curLocale holds the language code,
     * which TtsUtil and TTSListener both use.
     */
    private void initSound() {
        if (mSpeech != null) {
            mSpeech.stop();
            mSpeech.shutdown();
            mSpeech = null;
        }

        mSpeech = new TextToSpeech(getActivity(), new TTSListener());
        curLocale = this.getResources().getConfiguration().locale.getLanguage();
    }

    private void stopSound() {
        if (mSpeech != null && mSpeech.isSpeaking()) {
            mSpeech.stop();
        }
    }
 
    /**
     * Removes the series from the dataset, copies up to 9999 points out, clears the series and
     * adds them back. It then appends addY at x equal to the old point count and re-registers the
     * series. From 10 points on, the x axis scrolls to run from length - 8 to length + 2; for
     * example, 12 points show 4 to 14 with the new point at 12. Past the cap, each new value takes
     * x 9999 in place of the one copied last.
     */
    private void updateChart() {
		if (chartBeingTouched) {
			return;
		}
		
        addX = 0;
        addY = addY;
      
        mDataset.removeSeries(series);
        int length = series.getItemCount();
        if(length >= 10) {
     	   setChartSettings(renderer, "X", "Y", 
     			   (length - 10 + REVERSE_POINTS_COUNT + 1 - 1), 
     			   (length + REVERSE_POINTS_COUNT + 1 - 1), yMin, yMax, -1, -1);
        }
        
        if (length > 9999) {
        	length = 9999;
        }
        for (int k = 0; k < length; k++) {
           xv[k] = series.getX(k);
           yv[k] = series.getY(k);
        }
        // rebuild the series, then append the new point
        series.clear();
        for (int i = 0; i < length; i++) {
           series.add(xv[i], yv[i]);
        }
        addX = length;
        series.add(addX, addY);
        mDataset.addSeries(series);

        // Turns on value labels, with x values, for every series renderer on each update.
        int count = renderer.getSeriesRendererCount();
        for (int j = 0; j < count; j++) {
           XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(j);
           seriesRenderer.setDisplayChartValues(true);
           seriesRenderer.setChartValuesTextSize(30);
           seriesRenderer.setChartValuesTextColor(Color.WHITE);
           seriesRenderer.setChartValuesWithXValue(true);
        }        
        chart.invalidate();
    }
     

    /**
     * Creates a multi-series renderer with exactly one series renderer, using the given colour,
     * point style and fill, and a 3-pixel line.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color,
            PointStyle style, boolean fill) {      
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
     * Applies the axis bounds and fixed styling. The x and y titles passed in are overwritten with
     * empty strings later in the same call.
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
 
        renderer.setGridColor(Color.parseColor("#FFFFFF"));
        renderer.setXLabels(10);
        renderer.setYLabels(10);
        renderer.setXTitle("");
        renderer.setYTitle("");
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setPointSize(1f);
        renderer.setShowLegend(false);
        renderer.setZoomEnabled(true);
        renderer.setDisplayValues(true);
    }

    /**
     * Shows the record counter while recording. Otherwise it zeroes recordNum and hides the
     * counter, keeping its space in the layout.
     */
    public void updateUI() {
        if (isFuncRecord) {
            MeterRxCount.setVisibility(View.VISIBLE);
            MeterRxCount.setText(recordNum + "");
        } else {
            recordNum = 0;
            MeterRxCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows each indicator only when its flag equals 1. INVISIBLE keeps the layout from shifting.
     */
    public void updateLedFlag(LCDSegment data) {
        if (data.max == 1) {
            mTvMax.setVisibility(View.VISIBLE);
        } else {
            mTvMax.setVisibility(View.INVISIBLE);
        }
        if (data.min == 1) {
            mTvMin.setVisibility(View.VISIBLE);
        } else {
            mTvMin.setVisibility(View.INVISIBLE);
        }
        if (data.hold == 1) {
            mTvH.setVisibility(View.VISIBLE);
        } else {
            mTvH.setVisibility(View.INVISIBLE);
        }
        if (data.low_battery == 1) {
            mIvLowPower.setVisibility(View.VISIBLE);
        } else {
            mIvLowPower.setVisibility(View.INVISIBLE);
        }
    }

    private ImageView needleView;
    private ImageView mFunc;
    private ImageView mBluetooth;
    private ImageView mRange;
    private ImageView mRelc;
    private ImageView mSun;
    private ImageView mHzduty;

    /**
     * Maps a switch code to a needle angle; for example, code 7 gives 10 degrees. An unlisted code
     * returns without posting, so the needle stays where it was. The rotation itself runs in
     * handler message 2.
     */
    public void updateSwitch(int switchinfo, String unit) {
        switch (switchinfo) {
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

        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);

    }

    /**
     * Sets the toggled image for a known code, then always posts message 3. That message restores
     * every button image, so a toggled image lasts only until the handler runs.
     */
    public void updateButton(int button) {
        switch (button) {
            case 2:
                mRange.setImageResource(R.drawable.main_activity_rangec052_toggle);
                break;
            case 4:
                mRelc.setImageResource(R.drawable.main_activity_relc052_toggle);
                break;
            case 16:
                mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052_toggle);
                break;
            case 7:
                mFunc.setImageResource(R.drawable.main_activity_funcc052_toggle);
                break;
            case 8:
                mSun.setImageResource(R.drawable.main_activity_sunc052_toggle);
                break;
            default:
                break;
        }
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
    }

    /**
     * Restores all six button images to their normal drawables.
     */
    public void updateButtonToStart() {
        mFunc.setImageResource(R.drawable.main_activity_funcc052);
        mBluetooth.setImageResource(R.drawable.main_activity_bluetoothc052);
        mRange.setImageResource(R.drawable.main_activity_rangec052);
        mRelc.setImageResource(R.drawable.main_activity_relc052);
        mSun.setImageResource(R.drawable.main_activity_sunc052);
        mHzduty.setImageResource(R.drawable.main_activity_hzdutyc052);

    }

    /**
     * Builds the timestamp used both as the saved file name and in the saved dialog. java.sql.Date
     * is a java.util.Date, so SimpleDateFormat accepts it.
     */
    public String getCurrentTime() {

        long time = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

        return sdf.format(new Date(time));

    }

    private void initLoaction() {

    }
    
    
    /**
     * Sets a preset symmetric y range by function name; an unknown name keeps the previous range.
     * If the reading's magnitude exceeds the top of the range, it widens the range to about twice
     * that magnitude. For example, 750 on AC Voltage gives (int)(1500.5) = 1500, so the axis runs
     * from -1500 to 1500. The x axis goes back to 0 to 10 and the series is cleared.
     */
    private void updateCharSettings(LCDSegment data) {

	    if (data.stringLcdFunction.equals("AC Voltage")) {
	    	yMin = -600; 
	    	yMax = 600;
	    } else if (data.stringLcdFunction.equals("DC Voltage")) {
	    	yMin = -600; 
	    	yMax = 600;
	    } else if (data.stringLcdFunction.equals("DC Current")) {
	    	yMin = -600; 
	    	yMax = 600;	    	
	    } else if (data.stringLcdFunction.equals("AC Current")) {
	    	yMin = -600; 
	    	yMax = 600;	    
	    } else if (data.stringLcdFunction.equals("Resistance")) {
	    	yMin = -60; 
	    	yMax = 60;
	    } else if (data.stringLcdFunction.equals("Capacitance")) {
	    	yMin = -100; 
	    	yMax = 100;	    
	    } else if (data.stringLcdFunction.equals("Frequency")) {
	    	yMin = -100; 
	    	yMax = 100;
	    } else if (data.stringLcdFunction.equals("Duty Cycle")) {
	    	yMin = -100; 
	    	yMax = 100;	    	
	    } else if (data.stringLcdFunction.equals("Temperature")) {
	    	yMin = -200; 
	    	yMax = 200;	    
	    }
	    
	    if (Math.abs(data.interLcdNumber) > yMax) {
	    	yMax = (int) (Math.abs(data.interLcdNumber) * 2.0 + 0.5);
	    	yMin = -yMax;
	    }
	    
	    setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax, Color.WHITE,
                Color.WHITE);
        series.clear();
    }    

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * the fragment. Message 1 plots, 2 sets the needle, and 3 resets the buttons.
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
                    // The start and end angles are equal, so the needle jumps to the angle and
                    // does not sweep. It pivots at 50% of the width and 90% of the height, and
                    // setFillAfter keeps that angle once the second has passed.
                    RotateAnimation rotateAnim = new RotateAnimation(
                            degree,
                            degree,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.9f);
                    // 设置动画执行的时间
                    rotateAnim.setDuration(1000);

                    // 设置动画结束后保留结束状态
                    rotateAnim.setFillAfter(true);

                    // 启动动画
                    needleView.startAnimation(rotateAnim);
                    break;

                case 3: {
                    updateButtonToStart();
                }
                break;
                default:
                    break;
            }
        }
    };

    public void OnReadRemoteRssi(final int rssi) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Releases the chime player together with the views it belongs to.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mp != null) {
            mp.release();
        }
    }

    /**
     * Releases the speech engine created in initSound.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mSpeech != null) {
            mSpeech.shutdown();
        }
    }

    /**
     * Returns -1 without writing anything when no trace items exist. Otherwise it attaches every
     * item to one new MeterRecord (file name, save time, device, gear), saves them through
     * MeterRecordCache, writes an Excel file with the same name, and clears the list. An exception
     * from either write reaches the caller before the list is cleared.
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
    	for (MeterRecordItem item : traceRecordItemsList) {
    		item.parent = record;
    	}
    	
    	long id = MeterRecordCache.getInstance(getActivity())
    			.saveRecord(traceRecordItemsList);
    	ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
    	traceRecordItemsList.clear();
    	
    	return id;
    }
    
    /**
     * Handles the stop, record and analysis toggles. Stop only swaps a flag and image, and
     * onCharacteristicChanged then drops every frame.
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
                    // Called after the flag is cleared, so it zeroes recordNum and hides the
                    // counter.
                    updateUI();
                    // A session that counted no frames ends here, with no file and no dialog, and
                    // its "0.L" trace items are dropped with it.
                    int count = recordList.size();
                    if (count == 0) {
                        traceRecordItemsList.clear();
                        return;
                    }

                    String time = getCurrentTime();

                    long savedId;
                    try {
                        // Names the recording by time and uses the current function as the gear,
                        // so it reflects the last parsed frame.
                        savedId = saveToDB(time, DEVICE_ID, lcddata.stringLcdFunction);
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
                        return;
                    }
                    // The button labelled with main_activity_cancel closes the dialog; the one
                    // labelled with main_activity_see opens FileManageActivity.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(getString(R.string.main_activity_file_save) + time)
                            .setPositiveButton(
                                    getString(R.string.main_activity_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                            .setNegativeButton(
                                    getString(R.string.main_activity_see),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent_recordsee = new Intent(getActivity(),
                                                    FileManageActivity.class);
                                            startActivity(intent_recordsee);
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
                    // Starting analysis clears the table and chart but keeps the current y range
                    // and last function. The axes are recomputed only when the function changes.
                    recordItemsList.clear();
                    table.clear();
                    series.clear();
                    isFuncAnalysis = true;
                    ibAnalysis.setImageResource(R.drawable.main_activity_fenxi_toggle);
                    mFramelayout_main.setVisibility(View.GONE);
                    mFramelayout_chart.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    /**
     * Reapplies table or chart mode on every resume, so a settings change shows up on return.
     * showTable is not updated here.
     */
    @Override
    public void onResume() {
        super.onResume(); 
        boolean tableMode = new SettingConfig(getActivity()).isTableDisplayMode();
        if (tableMode) {
        	table.setVisibility(View.VISIBLE);
        	chart.setVisibility(View.GONE);
        } else {
        	table.setVisibility(View.GONE);
        	chart.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips items with an empty number, a null frame, or an empty unit unless the number is "EF".
     * An empty unit is stored as "N/A". The index always works out to list size + 1; for example,
     * size 0 gives 1 and size 4 gives 5. timeDiff is 200 ms for the first item ever, and the ms
     * since the previous table item otherwise. The frame array is stored without a copy. The cast
     * requires the host activity to be MainActivity.
     */
    private void addRecordItem(String number, String unit, byte[] rawBytes) {
		if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number))
				|| rawBytes == null) {
			return;
		}
		
		if (TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}
		
		long receivedTime = System.currentTimeMillis();
		int index = recordItemsList.size();
		if (index != 0) {
			index += 1;
		} else {
			index = 1;
		}
		
		long timeDiff = lastReceivedTime;
		if (timeDiff == 0) {
			timeDiff = 200l;
		} else {
			timeDiff = receivedTime - lastReceivedTime;
		}
		lastReceivedTime = receivedTime;
		
		MeterRecordItem item = new MeterRecordItem();
		item.receivedTime = receivedTime;
		item.index = index;
		item.number = number;
		item.unit = unit;
		item.data = rawBytes;
		item.timeDiff = timeDiff;
		
		String deviceId = ((MainActivity)getActivity()).mAliasName;
		if (deviceId == null || "".equals(deviceId)) {
			deviceId = DEVICE_ID;
		}
		item.deviceId = deviceId;
		
		recordItemsList.add(item);
		table.addRecord(item);
	}
    
    /**
     * Uses the same filter and fields as addRecordItem, but clones the frame and never moves
     * lastReceivedTime. Because the frame path calls it before addRecordItem, its timeDiff is
     * measured from the previous table item.
     */
    private void addTraceRecordItem(String number, String unit, byte[] rawBytes) {
        if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number))
                || rawBytes == null) {
            return;
        }

        if (TextUtils.isEmpty(unit)) {
            unit = "N/A";
        }

        byte[] data = rawBytes.clone();
        long receivedTime = System.currentTimeMillis();
        int index = traceRecordItemsList.size();
        if (index != 0) {
        	index += 1;
        } else {
        	index = 1;
        }

        long timeDiff = lastReceivedTime;
        if (timeDiff == 0) {
        	timeDiff = 200l;
        } else {
        	timeDiff = receivedTime - lastReceivedTime;
        }

        MeterRecordItem item = new MeterRecordItem();
        item.receivedTime = receivedTime;
        item.index = index;
        item.number = number;
        item.unit = unit;
        item.data = data;
        item.timeDiff = timeDiff;

        String deviceId = ((MainActivity)getActivity()).mAliasName;
        if (deviceId == null || "".equals(deviceId)) {
            deviceId = DEVICE_ID;
        }
        item.deviceId = deviceId;
        traceRecordItemsList.add(item);
    }

    /**
     * On a successful engine start it warns when the device language code is not "en". A failed
     * start shows nothing.
     */
    private class TTSListener
            implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                if (!curLocale.equals("en")) {
                    Toast.makeText(getActivity(),
                            "sound system is not support language ", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class NeedleTask extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        }
    }
    
    private int rxCount = 0;

}
