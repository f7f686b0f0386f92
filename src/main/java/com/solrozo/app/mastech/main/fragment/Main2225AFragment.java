/*
 * Shows live readings from a meter that arrive as 32-byte frames, drawing them as a simulated LCD,
 * a row of indicator flags, a rotating selector arrow, and an optional chart or table.
 * onCharacteristicChanged hands each frame to the shared lcdSegment2225d parser. A sampling-rate
 * throttle then decides whether the frame only refreshes the indicators, arrow and buttons, or
 * also updates the number, speech, recording, chart/table and selector warning dialog on the UI
 * thread. The Stop, Record and Analysis buttons toggle the isFuncStop, isFuncRecord and
 * isFuncAnalysis flags that gate those paths. Stopping a recording saves the trace items to the
 * record cache and to an Excel file. onCreateView must run initView before initSource, because
 * updateState writes to the views that initView looks up.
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
import com.solrozo.app.mastech.bluetooth.le.LCDSegment2225d;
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

/** 
 * 主界面
*/
public class Main2225AFragment extends Fragment implements View.OnClickListener {

	private final static String TAG = "Main2225AFragment";
	private final static boolean D = true;
	/**
	 * Fallback device name, used for saved records and items whenever MainActivity's alias is null
	 * or empty.
	 */
	private static final String DEVICE_ID = "ms2225d";
	// 仪表操作
	private ImageButton ibStop, ibRecord, ibAnalysis;
	// 仪表屏幕显示
	private TextView meterNumber, tv_unit;
	/**
	 * Shared parser state: it is replaced by a fresh instance while disconnected and refilled by
	 * parseLCDData for each accepted frame; all UI update methods read its public fields.
	 */
	private LCDSegment2225d lcdSegment2225d;
	/**
	 * Count of recorded readings other than "0.L", shown in meterRecordCount while recording and
	 * reset to 0 when recording stops.
	 */
	private int recordNum;

	/**
	 * Stop drops incoming frames entirely, Record collects trace items for saving, and Analysis
	 * feeds the chart and table.
	 */
	Boolean isFuncStop = false, isFuncRecord = false,
			isFuncAnalysis = false;

	
	private ImageView mFunc, mHold, mInrush, mRel, mMaxMin, mRange;
	private FrameLayout mFrameLayoutMain, mFrameLayoutChart;
	private TextView meterRecordCount;
	// 标志
	private int rxCount = 0;
	// 显示Function数据
	private TextView MeterFunction;
	/**
	 * Connection flag set by onStateChanged; updateState only resets the display while it is
	 * false.
	 */
	private Boolean mBLEState = false;
	/**
	 * Set by isShowDialog to 1 when the arrow angle needs the selector warning and 0 otherwise;
	 * showDialog reads it.
	 */
	private int currentSwitch = 0;
	
	/**
	 * Raw frames kept while recording; only its size matters when recording stops, as an empty
	 * list means nothing is saved.
	 */
	private List<byte[]> recordList = new ArrayList<byte[]>();

	private LinearLayout lcd2Info;
	private TextView tv_meter1, tv_des1, tv_meter2, tv_des2;
	private TextView mTvInr, mTvtRec, mTvPhase, mTvCos, mTvMax, mTvMin, mTvH, mTvRel;
	private ImageView mIvLowBattery, mIvRing;
	private TextView tv_peak, tv_thd;
	private View rootView;
	

	/**
	 * Chart model: a single series inside mDataset, drawn with renderer by the chart view.
	 */
	private XYMultipleSeriesDataset mDataset;
	private GraphicalView chart;
	private XYMultipleSeriesRenderer renderer;
	private XYSeries series;
	private ImageView mIvArrows;
	/**
	 * Scratch buffers used by updateChart to copy the series before rebuilding it; updateChart
	 * caps the copy at 9999 points so these 10000-slot arrays never overflow.
	 */
	double[] xv = new double[10000];
	double[] yv = new double[10000];
	private String title = "";
	/**
	 * addY holds the latest reading to plot, and updateChart sets addX to the new point's index.
	 */
	private double addX = -1;
	private double addY;
	/**
	 * Last function name plotted; a different name from the parser clears the chart and table and
	 * sets a new Y range.
	 */
	private String last_stringLcdFunction = "";
	/**
	 * Axis ranges start at 0..10 and -600..600; updateCharSettings changes the Y range per
	 * function name and grows it for large readings.
	 */
	private double xMin = 0;
	private double xMax = 10;
	private double yMin = -600;
	private double yMax = 600;

	private TtsUtil ttsUtil = null;
	private String curLocale;
	
	private TextView tvStateHint;
	/**
	 * True between a touch down and up/cancel on the chart; updateChart skips redraws meanwhile,
	 * so readings arriving then are not plotted.
	 */
	private boolean chartBeingTouched = false;
	
	/**
	 * Time of the last accepted frame for isGetData, and of the last spoken reading for
	 * isMakeSound.
	 */
	private long mCurrentMilliSeconds = System.currentTimeMillis();
	private long mSoundMilliSeconds = System.currentTimeMillis();

	/**
	 * recordItemsList backs the live table in analysis mode, and traceRecordItemsList holds the
	 * items saved when recording stops.
	 */
	private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
	private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();
	/**
	 * Receive time of the previous table item, used by both add methods to compute timeDiff; it is
	 * only updated in addRecordItem.
	 */
	private long lastReceivedTime = 0;

	/**
	 * Initial choice between table and chart from settings; onResume reapplies the setting every
	 * time the fragment resumes.
	 */
	private boolean showTable = true;
	private MeterTableView table;

	private Dialog alertDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reads the table/chart display mode and turns analysis on when the device is in landscape;
	 * both happen after onCreateView has already built the views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context ctx = getActivity();
		SettingConfig settingConfig = new SettingConfig(ctx);
		showTable = settingConfig.isTableDisplayMode();
		if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isFuncAnalysis = true;
		}
	}

	/**
	 * Inflates the layout and wires it up; initView must come first, since initSource calls
	 * updateState, which writes to the views it finds.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_ms2225a, null);
		isCreated = true;
		initView();
		initLoaction();
		initSource();
		initSound();
		return rootView;
	}
	
	/**
	 * True from view creation until the first accepted frame, so that frame is shown even while
	 * the meter reports hold.
	 */
	private boolean isCreated;
	/**
	 * Loads the ding sound played with the selector warning, then resets the display to its
	 * disconnected state.
	 */
	private void initSource() {
		mp = MediaPlayer.create(getActivity(), R.raw.ding);
		updateState();
	}

	/**
	 * While disconnected, a new default parser replaces the old one, so the number, units and
	 * flags drawn from it are cleared; "OFF" is then written over the function text set by
	 * setLcdInfo.
	 */
	private void updateState() {
		if (!mBLEState) {
			lcdSegment2225d = new LCDSegment2225d(DEVICE_ID);
			setLcdInfo();
			
			lcd2Info.setVisibility(View.INVISIBLE);
			tvStateHint.setText("OFF");
			updateSwitch(0, "");
			updateLedFlag(lcdSegment2225d);
		}
	}
	
	/**
	 * Copies the parser's strings into the LCD views. The special number "SplashEF" shows "EF" and
	 * starts a blink through splashHandler; checking for a pending 111 message keeps repeated
	 * frames from restarting the blink.
	 */
	private void setLcdInfo() {
		if (lcdSegment2225d.stringLcdNumber != null
				&& lcdSegment2225d.stringLcdNumber.equals("SplashEF")) {
			if (!splashHandler.hasMessages(111)) {
				meterNumber.setText("EF");
				Message message = new Message();
				message.what = 111;
				splashHandler.sendMessageDelayed(message, 260);
			}
		} else {
			meterNumber.setText(lcdSegment2225d.stringLcdNumber);
		}
		tvStateHint.setText(lcdSegment2225d.stringLcdFunction);
		tv_unit.setText(lcdSegment2225d.stringLcdUnit);
		
		tv_meter1.setText(lcdSegment2225d.stringLcdNumber1);
		tv_des1.setText(lcdSegment2225d.stringLcdUnit1);
		tv_meter2.setText(lcdSegment2225d.stringLcdNumber2);
		tv_des2.setText(lcdSegment2225d.stringLcdUnit2);
	}
	
	private void initDisconnectState() {
		meterNumber.setText("");
		tvStateHint.setText("OFF");
		tv_unit.setText("");
		updateSwitch(0, "");
		updateLedFlag(lcdSegment2225d);
	}


	/**
	 * Runs the "EF" blink: message 111, 260 ms after setLcdInfo, hides the number, and message
	 * 112, 260 ms later, shows "EF" again.
	 */
	Handler splashHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (111 == msg.what) {
				meterNumber.setVisibility(View.INVISIBLE);
				Message message = new Message();
				message.what = 112;
				splashHandler.sendMessageDelayed(message, 260);
			} else if (112 == msg.what) {
				meterNumber.setVisibility(View.VISIBLE);
				meterNumber.setText("EF");
			}
		}
	};
	
	/**
	 * Looks up every view, attaches the button listeners, builds the chart (dark background, white
	 * labels, green line with filled circle points) and the table, and adds both to the same
	 * layout, where only one is visible at a time.
	 */
	private void initView() {
		lcd2Info = (LinearLayout) rootView.findViewById(R.id.lcd_2_info);
		tv_meter1 = (TextView) rootView.findViewById(R.id.tv_meter1);
		tv_des1 = (TextView) rootView.findViewById(R.id.tv_des1);
		tv_meter2 = (TextView) rootView.findViewById(R.id.tv_meter2);
		tv_des2 = (TextView) rootView.findViewById(R.id.tv_des2);
		mTvInr = (TextView) rootView.findViewById(R.id.tv_inr);
		mTvtRec = (TextView) rootView.findViewById(R.id.tv_rec);
		mTvPhase = (TextView) rootView.findViewById(R.id.tv_phase);
		mTvCos = (TextView) rootView.findViewById(R.id.tv_cos);
		mTvMax = (TextView) rootView.findViewById(R.id.tv_max);
		mTvMin = (TextView) rootView.findViewById(R.id.tv_min);
		mTvH = (TextView) rootView.findViewById(R.id.tv_h);
		mTvRel = (TextView) rootView.findViewById(R.id.tv_rel);
		mIvLowBattery = (ImageView) rootView.findViewById(R.id.iv_low_battery);
		mIvRing = (ImageView) rootView.findViewById(R.id.iv_ring);
		tv_peak = (TextView) rootView.findViewById(R.id.tv_peak);
		tv_thd = (TextView) rootView.findViewById(R.id.tv_thd);

		meterNumber = (TextView) rootView.findViewById(R.id.textNumber1);
		Typeface digitalFace = FontManager.getFont(getActivity(),
				"font/DigifaceRegular.ttf");
		meterNumber.setTypeface(digitalFace);
		tv_unit = (TextView) rootView.findViewById(R.id.tv_unit);

		mFunc = (ImageView) rootView.findViewById(R.id.iv_2225a_func);
		mHold = (ImageView) rootView.findViewById(R.id.iv_2225a_hold);
		mInrush = (ImageView) rootView.findViewById(R.id.iv_2225a_inrush);
		mRel = (ImageView) rootView.findViewById(R.id.iv_2225a_rel);
		mMaxMin = (ImageView) rootView.findViewById(R.id.iv_2225a_max_min);
		mRange = (ImageView) rootView.findViewById(R.id.iv_2225a_range);

		mFrameLayoutMain = (FrameLayout) rootView
				.findViewById(R.id.framelayout_main);
		mIvArrows = (ImageView) rootView.findViewById(R.id.iv_arrows);
		tvStateHint = (TextView) rootView.findViewById(R.id.tv_state_hint);

		mFrameLayoutChart = (FrameLayout) rootView
				.findViewById(R.id.framelayout_chart);

		ibStop = (ImageButton) rootView.findViewById(R.id.main_fragment_stop);
		ibRecord = (ImageButton) rootView
				.findViewById(R.id.main_fragment_record);
		meterRecordCount = (TextView) rootView
				.findViewById(R.id.textRxCount1);
		ibAnalysis = (ImageButton) rootView
				.findViewById(R.id.main_fragment_analysis);

		ibStop.setOnClickListener(this);
		ibRecord.setOnClickListener(this);
		ibAnalysis.setOnClickListener(this);

		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ll_chart);
		series = new XYSeries(title);
		mDataset = new XYMultipleSeriesDataset();
		mDataset.addSeries(series);
		renderer = buildRenderer(0xFF00FF00, PointStyle.CIRCLE, true);
		renderer.setBackgroundColor(Color.parseColor("#303030"));
		renderer.setApplyBackgroundColor(true);// 将背景生效
		renderer.setMarginsColor(Color.argb(0x00, 0xF3, 0xF3, 0xF3));
		renderer.setChartTitleTextSize(30);
		renderer.setAxisTitleTextSize(25);
		renderer.setLegendTextSize(60);
		renderer.setMargins(new int[] { 50, 50, 50, 30 });
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setYLabelsColor(0, Color.WHITE);
		renderer.setLabelsTextSize(20);
		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax,
				Color.WHITE, Color.WHITE);
		renderer.setXAxisOffsetFromBottom(0.5f);
		chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);
		// Returns false so the chart still receives the touch for its own zoom and click handling;
		// the flag only pauses updateChart.
		chart.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					chartBeingTouched = true;
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					chartBeingTouched = false;
				}
				return false;
			}
		});

		// receive click event
		renderer.setClickEnabled(true);
		renderer.setSelectableBuffer(30);
		// A click that hits no point converts the touch to chart coordinates and rounds X to the
		// nearest index, e.g. 12.6 becomes 13, then passes it to every series renderer; a hit
		// passes the point's X to the selected series' renderer only when its index is in range.
		chart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
				if (seriesSelection == null) {
					double[] xy = chart.toRealPoint(0);
					Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);
					int index = (int) Math.round(xy[0]);
					int size = renderer.getSeriesRendererCount();
					for (int i = 0; i < size; i++) {
						XYSeriesRenderer seriesRender = (XYSeriesRenderer) renderer
								.getSeriesRendererAt(i);
						seriesRender.setCurrentTouchXValue(index);
					}
				} else {
					Log.d(TAG, "selection series index: " + seriesSelection.getSeriesIndex());
					Log.d(TAG, "selection point index: " + seriesSelection.getPointIndex());
					Log.e(TAG, "XXXX: " + seriesSelection.getXValue());
					int size = renderer.getSeriesRendererCount();
					int index = seriesSelection.getSeriesIndex();
					if (index >= 0 && index < size) {
						XYSeriesRenderer seriesRender = (XYSeriesRenderer) renderer.getSeriesRendererAt(index);
						seriesRender.setCurrentTouchXValue(seriesSelection.getXValue());
					}
				}
			}
		});
		layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		// The table gets a 14 dp margin on each side, converted to pixels, so it lines up inside
		// the shared chart layout.
		table = new MeterTableView(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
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
	 * Called with the connection state. On disconnect it clears the dialog bookkeeping so the
	 * selector warning can show again for any position after reconnecting.
	 */
	public void onStateChanged(Boolean state) {
		mBLEState = state;
		if (!state) {
			isShowedDialog = false;// 断开连接的时候，需要show一次dialog
			mCurrentSwitchDegree = -1;
		}
		updateState();
	}

	/**
	 * Throttles frames to the configured sampling rate: the interval is 60000 ms divided by the
	 * rate, e.g. 120 per minute gives 500 ms. A frame within that interval of the last accepted
	 * one returns false and leaves the timestamp unchanged.
	 */
	public boolean isGetData() {
		long milliSeconds = System.currentTimeMillis();
		long intervalTime = 60 * 1000L / CrashApplication.getSettingConfig()
				.getSmaplingRate();
		if ((milliSeconds - mCurrentMilliSeconds) < intervalTime) {// 控制采样速率
			return false;
		} else {
			mCurrentMilliSeconds = milliSeconds;
			return true;
		}
	}

	/**
	 * Lets a reading be spoken at most once every 4 seconds, by the same timestamp-gate approach
	 * as isGetData.
	 */
	public boolean isMakeSound() {
		long milliSeconds = System.currentTimeMillis();
		long intervalTime = 4 * 1000L;
		Lg.d(TAG, "设置采样速率:" + (milliSeconds - mSoundMilliSeconds) + "     intervalTime:" + intervalTime);
		if ((milliSeconds - mSoundMilliSeconds) < intervalTime) {// 控制采样速率
			return false;
		} else {
			mSoundMilliSeconds = milliSeconds;
			return true;
		}
	}

	/**
	 * 2225A 当功能档位变化时，需要弹出dialog
	 */
	private float degree = -90;
	/**
	 * Arrow angle for which the warning was last handled; -1 matches no angle set by updateSwitch,
	 * so the first warning is never suppressed.
	 */
	private float mCurrentSwitchDegree = -1;
	boolean isShowedDialog = false;

	/**
	 * Decides whether the warning check runs at all: only when the main display is visible and the
	 * device is not in landscape. Angles 90, -45 and -67.5 set currentSwitch to 0, meaning no
	 * warning; every other angle sets 1, e.g. 45 for switch codes 35 and 36.
	 */
	private boolean isShowDialog(int switchInfo, String flag) {
		if (mFrameLayoutMain == null || mFrameLayoutMain.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (getActivity() != null) {
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return false;
			}
		}
		Lg.d("isShowDialog num:" + switchInfo + "  flag:" + flag + "  degree:" + degree);
		if (degree == 90 || degree == -45 || degree == -67.5) {
			currentSwitch = 0;
		} else {
			currentSwitch = 1;
		}
		return true;
	}

	private MediaPlayer mp;

	/**
	 * At a warning position it shows the GIF dialog once per angle, stops speech and plays the
	 * ding. Repeated frames at the same angle return early, and an open dialog is left alone. A
	 * non-warning position closes the dialog and clears isShowedDialog, so moving back to a
	 * warning angle warns again.
	 */
	private void showDialog() {
		Context ctx = getActivity();
		if (ctx == null)
			return;
		Lg.d(TAG, "isShowedDialog:" + isShowedDialog + "     currentSwitch:"
				+ currentSwitch + "     orientation:" + ctx.getResources().getConfiguration().orientation);
		if (isShowedDialog && currentSwitch == 1
				&& mCurrentSwitchDegree == degree) {// 功能档位不能频繁跳转
			return;
		}
		mCurrentSwitchDegree = degree;
		if (currentSwitch == 1) {
			isShowedDialog = true;
			if (alertDialog != null && alertDialog.isShowing()) {
				return;
			}
			GifImageButton view = new GifImageButton(getActivity());
			view.setImageResource(R.drawable.wran_ms2225a);
			hideDialog();
			AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
			alertDialog = build
					.setTitle(R.string.main_activity_check)
					.setView(view)
					.setPositiveButton(R.string.main_activity_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.create();
			alertDialog.show();
			ttsUtil.stopSound();
			mp.start();
		} else {
			isShowedDialog = false;
			hideDialog();
		}
	}

	/**
	 * Dismisses and forgets the dialog only while it is showing; a dialog already closed by its OK
	 * button stays referenced until the next one replaces it.
	 */
	private void hideDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	/**
	 * Entry point for each received frame. Frames are ignored with no activity, while stopped, or
	 * unless exactly 32 bytes long. Every accepted frame is parsed. Throttled frames, and held
	 * frames after the first, only refresh flags, arrow and buttons. Other frames run the full UI
	 * update on the UI thread.
	 */
	public void onCharacteristicChanged(final byte[] data) {
		Lg.d("-----onCharacteristicChanged----:" + CHexConver.byte2HexStr(data));
		if (getActivity() == null) {
			return;
		}
		if (isFuncStop) {
			return;
		}

		if (data.length != 32) {
			return;
		}

		lcdSegment2225d.parseLCDData(data);
		if (!isGetData()) {
			updateLedFlag(lcdSegment2225d);
			updateSwitch(lcdSegment2225d.switchInfo,
					lcdSegment2225d.stringLcdUnit);
			updateButton(lcdSegment2225d.buttonInfo);
			return;
		}
		if (lcdSegment2225d.hold == 1 && !isCreated) {
			Log.v("debug", "holding");
			updateLedFlag(lcdSegment2225d);
			updateSwitch(lcdSegment2225d.switchInfo,
					lcdSegment2225d.stringLcdUnit);
			updateButton(lcdSegment2225d.buttonInfo);
			return;
		}
		isCreated = false;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Order matters here: the trace item is added before addRecordItem runs, so
					// its timeDiff is measured from the previous frame's table item, not from this
					// one.
					rxCount++;
					setLcdInfo();
					updateLedFlag(lcdSegment2225d);
					updateSwitch(lcdSegment2225d.switchInfo,
							lcdSegment2225d.stringLcdUnit);
					updateButton(lcdSegment2225d.buttonInfo);
					if (isMakeSound()) {
						String unit = DataCenterUtil.getEnglishUnit(
								lcdSegment2225d.stringLcdUnit, getActivity());
						TtsUtil.makeSound(curLocale,
								lcdSegment2225d.stringLcdNumber + unit, ttsUtil.getSpeech());
					}
					if (isFuncRecord) {
						addTraceRecordItem(lcdSegment2225d.stringLcdNumber,
								lcdSegment2225d.stringLcdUnit, data);
						// "0.L" readings are still traced but neither counted nor kept in
						// recordList.
						if (!"0.L".equalsIgnoreCase(lcdSegment2225d.stringLcdNumber)) {
							recordList.add(data);
							recordNum++;
							updateUI();
						}
					}

					if (isFuncAnalysis) {
						// A "0.L" reading ends the run here, so it is not plotted, not added to
						// the table and does not trigger the warning check.
						if ("0.L".equalsIgnoreCase(lcdSegment2225d.stringLcdNumber)) {
							return;
						}
						if (!lcdSegment2225d.stringLcdFunction
								.equals(last_stringLcdFunction)) {
							last_stringLcdFunction = lcdSegment2225d.stringLcdFunction;
							updateCharSettings(lcdSegment2225d);
							recordItemsList.clear();
							table.clear();
							series.clear();// 如果功能档改了 清空图像
						}
						// The value is handed over through the addY field, and the chart is
						// redrawn later when the handler processes MESSAGE_UPDATE_CHART.
						addY = lcdSegment2225d.interLcdNumber;
						Message msgChart = new Message();
						msgChart.what = MESSAGE_UPDATE_CHART;
						handler.sendMessage(msgChart);
					}
					addRecordItem(lcdSegment2225d.stringLcdNumber,
							lcdSegment2225d.stringLcdUnit, data);
					if (isShowDialog(lcdSegment2225d.switchInfo,
							lcdSegment2225d.stringLcdUnit)) {
						showDialog();
					}
				}

			});
		}
	}

	/**
	 * Starts text-to-speech and stores the UI language code, which TTSListener checks and
	 * makeSound uses to pick the spoken language.
	 */
	private void initSound() {
		ttsUtil = new TtsUtil();
		ttsUtil.initSound(getActivity(), new TTSListener());
		curLocale = getResources().getConfiguration().locale.getLanguage();
	}
	
	/**
	 * After successful engine start it warns with a toast when the UI language is neither "en" nor
	 * "zh"; a failed start returns without a message.
	 */
	private class TTSListener implements TextToSpeech.OnInitListener {
		@Override
		public void onInit(int status) {
			Lg.d(TAG, "TTSListener onInit:" + status);
			if (status != TextToSpeech.SUCCESS) {
				return;
			}
			if (!curLocale.equals("en") && !curLocale.equals("zh")) {
				Toast.makeText(getActivity(), "sound system is not support language ",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Rebuilds the series with the new point appended at X equal to the current point count, e.g.
	 * 25 points 0..24 gain point 25. From 10 points on, the X window slides to show the last ten
	 * plus REVERSE_POINTS_COUNT padding, here 17..27. Only the first 9999 old points are copied
	 * back.
	 */
	private void updateChart() {
		if (chartBeingTouched) {
			return;
		}
		addX = 0;
		mDataset.removeSeries(series);
		int length = series.getItemCount();

		if (length >= 10) {
			setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT,
					yMin, yMax, Color.WHITE, Color.WHITE);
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

		int rendererCount = renderer.getSeriesRendererCount();
		for (int i = 0; i < rendererCount; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer
					.getSeriesRendererAt(i);
			seriesRenderer.setDisplayChartValues(true);
			seriesRenderer.setChartValuesTextSize(30);
			seriesRenderer.setChartValuesTextColor(Color.WHITE);
			seriesRenderer.setChartValuesWithXValue(true);
		}
		chart.invalidate();// 通知view重绘
	}

	/**
	 * Right-side padding, in X units, added to the sliding window so the newest point is not drawn
	 * on the edge.
	 */
	private static final float REVERSE_POINTS_COUNT = 2.0f;
	private static final int MESSAGE_UPDATE_CHART = 1;
	private static final int MESSAGE_UPDATE_ARROW = 2;
	private static final int MESSAGE_RECOVER_BUTTON = 3;
	/**
	 * Main-thread handler: redraws the chart, turns the arrow, or restores the button images after
	 * a press highlight.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_CHART:
				updateChart();
				break;
			case MESSAGE_UPDATE_ARROW:
				// Start and end angle are equal, so this is not a sweep: with fillAfter the arrow
				// stays rotated to degree about a pivot at 50% width and 90% height.
				RotateAnimation rotateAnimation = new RotateAnimation(degree,
						degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
						0.9f);
				long durationMillis = 1000;
				rotateAnimation.setDuration(durationMillis);
				rotateAnimation.setFillAfter(true);
				mIvArrows.startAnimation(rotateAnimation);
				break;
			case MESSAGE_RECOVER_BUTTON:
				updateButtonToStart();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Builds a multi-series renderer with one series renderer of the given color, point style and
	 * point fill, with a line width of 3; the chart has a single series, so index 0 is the only
	 * renderer.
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
	 * Applies axis limits and styling; the axis titles passed in are replaced with empty strings,
	 * and the axis, label and grid colors are always white, whatever colors are passed.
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
		renderer.setXLabels(1);
		renderer.setYLabels(1);
		renderer.setXTitle("");
		renderer.setYTitle("");
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPointSize((float) 1);
		renderer.setShowLegend(false);
		renderer.setZoomEnabled(true);
		renderer.setDisplayValues(true);
	}

	// 记录数量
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
	 * Mirrors each on/off flag from the parser onto its view; a value of 1 means visible and any
	 * other value invisible.
	 */
	public void updateLedFlag(LCDSegment2225d lcdSegment2225d) {
		if (lcdSegment2225d.inrush == 1) {
			mTvInr.setVisibility(View.VISIBLE);
		} else {
			mTvInr.setVisibility(View.INVISIBLE);
		}
		if (lcdSegment2225d.peak == 1) {
			tv_peak.setVisibility(View.VISIBLE);
		} else {
			tv_peak.setVisibility(View.INVISIBLE);
		}
		if (lcdSegment2225d.thd == 1) {
			tv_thd.setVisibility(View.VISIBLE);
		} else {
			tv_thd.setVisibility(View.INVISIBLE);
		}

		if (lcdSegment2225d.degree_ring == 1) {
			mIvRing.setVisibility(View.VISIBLE);
		} else {
			mIvRing.setVisibility(View.INVISIBLE);
		}

		if (lcdSegment2225d.phase == 1) {
			mTvPhase.setVisibility(View.VISIBLE);
		} else {
			mTvPhase.setVisibility(View.INVISIBLE);
		}

		if (lcdSegment2225d.cos == 1) {
			mTvCos.setVisibility(View.VISIBLE);
		} else {
			mTvCos.setVisibility(View.INVISIBLE);
		}

		if (lcdSegment2225d.max == 1) {
			mTvMax.setVisibility(View.VISIBLE);
		} else {
			mTvMax.setVisibility(View.INVISIBLE);
		}
		if (lcdSegment2225d.min == 1) {
			mTvMin.setVisibility(View.VISIBLE);
		} else {
			mTvMin.setVisibility(View.INVISIBLE);
		}
		if (lcdSegment2225d.hold == 1) {
			mTvH.setVisibility(View.VISIBLE);
		} else {
			mTvH.setVisibility(View.INVISIBLE);
		}
		if (lcdSegment2225d.REL == 1) {
			mTvRel.setVisibility(View.VISIBLE);
		} else {
			mTvRel.setVisibility(View.INVISIBLE);
		}
		if (lcdSegment2225d.low_battery == 1) {
			mIvLowBattery.setVisibility(View.VISIBLE);
		} else {
			mIvLowBattery.setVisibility(View.INVISIBLE);
		}
		if (lcdSegment2225d.low_battery == 1) {
			mIvLowBattery.setVisibility(View.VISIBLE);
		} else {
			mIvLowBattery.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Maps the parser's switch code, and for some codes the unit text, to an arrow angle, e.g.
	 * code 7 with unit "W" gives 67.5 and shows the secondary readout, while code 7 otherwise
	 * gives 22.5. Unknown codes return before anything changes. Code 22 with a unit other than uA,
	 * mA or A keeps the previous angle.
	 */
	public void updateSwitch(int switchInfo, String flag) {
		Lg.d("updateSwitch switchInfo:" + switchInfo + "  flag:" + flag);
		boolean isBigSwitch = false;
		switch (switchInfo) {
		case 0:
			degree = -90;
			break;
		case 7:
			if (flag.equals("W")) {
				isBigSwitch = true;
				degree = 67.5f;
			} else {
				degree = 22.5f;
			}
			break;
		case 15:
			if (flag.equals("W")) {
				isBigSwitch = true;
				degree = 67.5f;
			} else {
				degree = 90;
			}
			break;
		case 21:
			degree = -22.5f;
			break;
		case 19:
			degree = 0;
			break;
		case 35:
		case 36:
			isBigSwitch = true;
			degree = 45;
			break;
		case 37:
			degree = -45;
			break;
		case 38:
			degree = -67.5f;
			break;
		default:
			return;
		case 22:
			if (flag.equals("uA")) {
				degree = 50;
			} else if (flag.equals("mA")) {
				degree = 70;
			} else if (flag.equals("A")) {
				degree = 90;
			}
			break;
		}
		if (isBigSwitch) {
			lcd2Info.setVisibility(View.VISIBLE);
		} else {
			lcd2Info.setVisibility(View.INVISIBLE);
		}
		Message msg = new Message();
		msg.what = MESSAGE_UPDATE_ARROW;
		handler.sendMessage(msg);
	}

	public void updateButton(int buttonInfo) {

		// The restore is scheduled only when none is pending, so a highlighted button reverts 800
		// ms after the first pressed frame, even while presses keep arriving.
		if (!handler.hasMessages(MESSAGE_RECOVER_BUTTON)) {
			handler.removeMessages(MESSAGE_RECOVER_BUTTON);
			Message msg = new Message();
			msg.what = MESSAGE_RECOVER_BUTTON;
			handler.sendMessageDelayed(msg, 800);
		}

		// Highlights the button matching the parser's button code; codes 14 and 15 both highlight
		// the inrush button, and any other code changes nothing.
		switch (buttonInfo) {
		case 2:// 档位～切换
			mRange.setImageResource(R.drawable.ms2225a_rec_range_ed);
			break;
		case 4:
			mRel.setImageResource(R.drawable.ms2225a_rel_ed);
			break;
		case 8:
			mHold.setImageResource(R.drawable.ms2225a_bl_hold_ed);
			break;

		case 7:// 功能按键
			mFunc.setImageResource(R.drawable.ms2225a_funced);
			break;


		case 5:// Max/Min
			mMaxMin.setImageResource(R.drawable.ms2225a_max_ed);
			break;

		case 14:
		case 15:
			mInrush.setImageResource(R.drawable.ms2225a_hz_inrush_ed);
			break;
		default:
			break;
		}
	}

	public void updateButtonToStart() {
		mFunc.setImageResource(R.drawable.ms2225a_func);
		mHold.setImageResource(R.drawable.ms2225a_bl_hold);
		mInrush.setImageResource(R.drawable.ms2225a_hz_inrush);
		mRel.setImageResource(R.drawable.ms2225a_rel);
		mMaxMin.setImageResource(R.drawable.ms2225a_max);
		mRange.setImageResource(R.drawable.ms2225a_rec_range);
	}

	/**
	 * Timestamp in year-month-day-hour:minute:second form, used both as the saved file name and in
	 * the saved message.
	 */
	public String getCurrentTime() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd-HH:mm:ss");
		return simpleDateFormat.format(date);
	}

	/**
	 * Chooses the Y range by function name; names not listed keep the previous range. A reading
	 * beyond the range widens it to twice its magnitude, rounded, e.g. 750 under AC Voltage gives
	 * 1500 and -1500. The X range returns to 0..10.
	 */
	private void updateCharSettings(LCDSegment2225d lcdSegment2225d) {
		if (lcdSegment2225d.stringLcdFunction.equals("AC Voltage")) {
			yMin = -600;
			yMax = 600;
		} else if (lcdSegment2225d.stringLcdFunction.equals("DC Voltage")) {
			yMin = -600;
			yMax = 600;
		} else if (lcdSegment2225d.stringLcdFunction.equals("DC Current")) {
			yMin = -600;
			yMax = 600;
		} else if (lcdSegment2225d.stringLcdFunction.equals("AC Current")) {
			yMin = -600;
			yMax = 600;
		} else if (lcdSegment2225d.stringLcdFunction.equals("Resistance")) {
			yMin = -60;
			yMax = 60;
		} else if (lcdSegment2225d.stringLcdFunction.equals("Capacitance")) {
			yMin = -100;
			yMax = 100;
		} else if (lcdSegment2225d.stringLcdFunction.equals("Frequency")) {
			yMin = -10;
			yMax = 10;
		} else if (lcdSegment2225d.stringLcdFunction.equals("Duty Cycle")) {
			yMin = -99;
			yMax = 99;
		} else if (lcdSegment2225d.stringLcdFunction.equals("Temperature")) {
			yMin = -200;
			yMax = 200;
		}
		Log.d(TAG, "updateCharSettings:" + lcdSegment2225d.stringLcdFunction
				+ "  yMin:" + yMin + "  yMax:" + yMax);
		if (Math.abs(lcdSegment2225d.interLcdNumber) > yMax) {
			yMax = (int) (Math.abs(lcdSegment2225d.interLcdNumber) * 2 + 0.5);
			yMin = -yMax;
		}
		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax,
				Color.WHITE, Color.WHITE);
		series.clear();
	}

	public void OnReadRemoteRssi(int rssi) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {}
		});
	}

	/**
	 * The media player is created with the view, so it is released here with the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mp != null) {
			mp.release();
		}
	}

	/**
	 * Shuts down the speech engine created in initSource.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ttsUtil != null) {
			ttsUtil.getSpeech().shutdown();
		}
	}

	/**
	 * Record toggles recording and, on stop, saves the traced items; Stop toggles frame dropping;
	 * Analysis swaps the main display and the chart frame.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_fragment_record:
			if (isFuncRecord) {
				isFuncRecord = false;
				ibRecord.setImageResource(R.drawable.ms2225a_record);
				updateUI();
				// With no counted readings nothing is saved, and the "0.L" trace items are
				// dropped with it.
				if (recordList.size() == 0) {
					traceRecordItemsList.clear();
					return;
				}

				// The timestamp is taken once, so the saved file name and the name shown in the
				// dialog are the same.
				String cuurentTime = getCurrentTime();
				long savedId;
				try {
					String alias = ((MainActivity) getActivity()).mAliasName;
					if (alias == null || "".equals(alias)) {
						alias = DEVICE_ID;
					}
					// Any exception from the save is mapped to -1, which the failure toast handles
					// below.
					savedId = saveToDB(cuurentTime, alias, lcdSegment2225d.stringLcdFunction);
				} catch (Exception e) {
					e.printStackTrace();
					savedId = -1;
				}
				// The buffers are cleared whether or not the save worked, so a failed recording is
				// discarded.
				recordNum = 0;
				recordList.clear();
				traceRecordItemsList.clear();
				// A failed save, or one with nothing to save, is told instead of the saved dialog.
				if (savedId < 0) {
					Toast.makeText(getActivity(), R.string.main_activity_file_save_failed, Toast.LENGTH_LONG).show();
					return;
				}
				// The positive button, labeled cancel, only closes the dialog; the negative one
				// opens the file list.
				new AlertDialog.Builder(getActivity())
						.setTitle("")
						.setMessage(
								getString(R.string.main_activity_file_save)
										+ cuurentTime)
						.setPositiveButton(
								getString(R.string.main_activity_cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setNegativeButton(
								getString(R.string.main_activity_see),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(getActivity(),
												FileManageActivity.class);
										startActivity(intent);
									}
								}).show();
			} else {
				isFuncRecord = true;
				ibRecord.setImageResource(R.drawable.ms2225a_record_ed);
				updateUI();
			}
			break;
		case R.id.main_fragment_stop:
			if (isFuncStop) {
				isFuncStop = false;
				ibStop.setImageResource(R.drawable.ms2225a_stop);
			} else {
				isFuncStop = true;
				ibStop.setImageResource(R.drawable.ms2225a_stop_ed);
			}
			break;
		case R.id.main_fragment_analysis:
			if (isFuncAnalysis) {
				isFuncAnalysis = false;
				ibAnalysis.setImageResource(R.drawable.ms2225a_analyze);
				mFrameLayoutMain.setVisibility(View.VISIBLE);
				mFrameLayoutChart.setVisibility(View.GONE);
			} else {
				// Entering analysis mode starts the table and chart empty.
				recordItemsList.clear();
				table.clear();
				series.clear();
				isFuncAnalysis = true;
				ibAnalysis.setImageResource(R.drawable.ms2225a_analyze_ed);
				mFrameLayoutMain.setVisibility(View.GONE);
				mFrameLayoutChart.setVisibility(View.VISIBLE);
			}

			break;
	}
	}
	
	/**
	 * Reapplies the display mode on every resume, so a change made in settings takes effect when
	 * the user returns.
	 */
	@Override
	public void onResume() {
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
	 * Adds a reading to the live table. Readings with no number or no data are skipped, as are
	 * readings with no unit unless the number is "EF", which is stored with unit "N/A". The index
	 * is one-based, and the first item gets a timeDiff of 200 ms. Unlike the trace copy, data is
	 * stored by reference.
	 */
	private void addRecordItem(String number, String unit, byte[] data) {
		if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number))
				|| data == null) {
			return;
		}
		if (TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}
		long receivedTime = System.currentTimeMillis();
		int size = recordItemsList.size();
		int index = 1;
		if (size != 0) {
			index += size;
		}
		long timeDiff = 200;
		if (lastReceivedTime != 0) {
			timeDiff = (receivedTime - lastReceivedTime);
		}
		lastReceivedTime = receivedTime;
		MeterRecordItem item = new MeterRecordItem();
		item.receivedTime = receivedTime;
		item.index = index;
		item.number = number;
		item.unit = unit;
		item.data = data;
		item.timeDiff = timeDiff;
		String alias = ((MainActivity) getActivity()).mAliasName;
		if (alias == null || "".equals(alias)) {
			item.deviceId = DEVICE_ID;
		} else {
			item.deviceId = alias;
		}
		recordItemsList.add(item);
		table.addRecord(item);
	}
	/**
	 * Same checks as addRecordItem, but it stores a clone of the frame and does not move
	 * lastReceivedTime, so its timeDiff is measured from the last table item.
	 */
	private void addTraceRecordItem(String number, String unit, byte[] data) {
		if (TextUtils.isEmpty(number) || (TextUtils.isEmpty(unit) && !"EF".equalsIgnoreCase(number))
				|| data == null) {
			return;
		}
		if (TextUtils.isEmpty(unit)) {
			unit = "N/A";
		}
		byte[] cloneData = data.clone();
		long receivedTime = System.currentTimeMillis();
		int index = 1 + traceRecordItemsList.size();
		long timeDiff = 200;
		if (lastReceivedTime != 0) {
			timeDiff = (receivedTime - lastReceivedTime);
		}
		MeterRecordItem item = new MeterRecordItem();
		item.receivedTime = receivedTime;
		item.index = index;
		item.number = number;
		item.unit = unit;
		item.data = cloneData;
		item.timeDiff = timeDiff;
		String alias = ((MainActivity) getActivity()).mAliasName;
		if (alias == null || "".equals(alias)) {
			item.deviceId = DEVICE_ID;
		} else {
			item.deviceId = alias;
		}
		traceRecordItemsList.add(item);
	}
	
	/**
	 * Returns -1 when there is nothing to save. Otherwise it links each trace item to one new
	 * record, stores them through MeterRecordCache and returns that id. It then writes an Excel
	 * file named by the timestamp and clears the list; an exception from either write reaches the
	 * caller.
	 */
	private long saveToDB(String fileName, String deviceId, String gear) throws Exception {
		if (traceRecordItemsList.isEmpty()) {
			return -1;
		}
		long time = System.currentTimeMillis();
		MeterRecord record = new MeterRecord();
		record.fileName = fileName;
		record.saveTime = time;
		record.deviceId = deviceId;
		record.gear = gear;
		for (MeterRecordItem meterRecordItem : traceRecordItemsList) {
			meterRecordItem.parent = record;
		}
		MeterRecordCache cache = MeterRecordCache.getInstance(getActivity());
		long id = cache.saveRecord(traceRecordItemsList);
		ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, fileName);
		traceRecordItemsList.clear();
		return id;
	}
	
	private void initLoaction() {
		
	}

}
