/*
 * Shows live readings from a meter that arrive as 18-byte frames: as digital text with indicator
 * flags and a rotating dial needle, or as a scrolling line chart or table of readings.
 * onCharacteristicChanged parses each frame into the shared LCDSegment, throttles by the
 * configured sampling rate, then on the UI thread updates the display, speaks the value, fills the
 * record and trace lists and posts chart updates to the handler. The handler runs the queued UI
 * work: message 1 redraws the chart, 2 turns the needle to the current degree, 3 resets the button
 * images. Turning recording off saves the trace list to the database and a spreadsheet file; the
 * stop button freezes intake; the analysis button swaps the main panel for the chart panel.
 */
package com.solrozo.app.mastech.main.fragment;

import android.annotation.SuppressLint;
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

public class Main8238Fragment extends Fragment implements View.OnClickListener {

	/**
	 * Extra x units added to both ends of the chart window once 10 points exist; with 15 points
	 * the window runs from 15-10+2=7 to 15+2=17, leaving room right of the newest point.
	 */
	private static final float REVERSE_POINTS_COUNT = 2.0f;
	/**
	 * Saved as the record's device id, and used as each item's device id when the activity has no
	 * alias name.
	 */
	private static final String DEVICE_ID = "8238";
	private static final String TAG = "MainFragment";
	View view;
	// 低电量指示
	private TextView mIvLowPower;
	TextView MeterNumber;
	TextView MeterRxCount;
	private FrameLayout mFramelayout_main;
	private FrameLayout mFramelayout_chart;
	private Timer timer;
	private int rxCount = 0;
	private ImageButton ibStop;// 暂停
	private ImageButton ibRecord;// 录制
	private ImageButton ibAnalysis;// 波形分析
	private ImageView needleView;// 指针
	private ImageView mIvBluetooth;
	private TextView mTvMax;
	private TextView mTvMin;
	private TextView mTvH;
	private ImageView mFunc;
	private static final boolean D = true;
	private TextToSpeech mSpeech = null;
	/**
	 * Last time a frame passed isGetData; set at construction, so frames arriving within one
	 * sampling interval of creation are throttled.
	 */
	long mCurrentMilliSeconds=System.currentTimeMillis();
	/**
	 * Last time isMakeSound allowed speech, which gates readouts to one per 4000 ms.
	 */
	long mSoundMilliSeconds=System.currentTimeMillis();
	private MediaPlayer mp;
	private Dialog alertDialog = null;
	/**
	 * Last switch class seen by isShowDialog: 0 before any, 1 for unit "A", 3 for the NCV
	 * function, 2 for anything else.
	 */
	private int currentSwitch = 0;
	private ImageView mHold;
	private ImageView mRan;

	/**
	 * While true, onCharacteristicChanged drops every frame, so the display freezes on its last
	 * values.
	 */
	Boolean isFuncStop = false;
	Boolean isFuncRecord = false;
	Boolean isFuncAnalysis = false;
	private Boolean mBLEState = false;
	private int recordNum;
	/**
	 * Raw frames of recorded readings other than "0.L"; its size alone decides whether stopping a
	 * recording saves anything.
	 */
	private List<byte[]> recordList = new ArrayList<byte[]>();
	/**
	 * Shared parsed frame: replaced by a fresh LCDSegment in updateState when not connected,
	 * filled by parseLCDData on each frame, and read later inside the UI-thread runnable.
	 */
	private LCDSegment lcddata;

	// 图表
	private XYMultipleSeriesDataset mDataset;
	private GraphicalView chart;
	private XYMultipleSeriesRenderer renderer;
	private XYSeries series;

	/**
	 * Scratch buffers updateChart uses to copy at most 9999 points out of the series and back
	 * after clearing it.
	 */
	double xv[] = new double[10000];
	double yv[] = new double[10000];
	/**
	 * Latest reading to plot; set in the frame runnable and consumed by updateChart when message 1
	 * is handled.
	 */
	private double addY;
	private String title = "";// 曲线标题

    private double addX = -1;// 增加的X
	/**
	 * Function of the previous plotted frame; a different function resets the chart range and
	 * clears the chart and table data.
	 */
	private String last_stringLcdFunction = "";
	/**
	 * Default x window, restored by updateCharSettings whenever the function changes; updateChart
	 * scrolls it once 10 points exist.
	 */
	private double xMin = 0;
	private double xMax = 10;// 确定chart的X坐标范围
	/**
	 * Current y range, chosen per function in updateCharSettings and widened there when a reading
	 * exceeds it.
	 */
	private double yMin = -200;
	private double yMax = 200;// Y坐标范围

	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; while set, updateChart returns
	 * early and the pending reading is not plotted.
	 */
	private boolean chartBeingTouched; // Chart 正在被触摸，不更新
	/**
	 * Items shown in the table; cleared with the table on a function change or when analysis is
	 * turned on.
	 */
	private ArrayList<MeterRecordItem> recordItemsList = new ArrayList<MeterRecordItem>();
	private MeterTableView table;
	/**
	 * Items captured while recording, including "0.L" readings; saveToDB stores and then clears
	 * them.
	 */
	private ArrayList<MeterRecordItem> traceRecordItemsList = new ArrayList<MeterRecordItem>();
	private String curLocale;
	/**
	 * Time of the last item added by addRecordItem, the only method that updates it; 0 means no
	 * item yet, which gives a 200 ms gap.
	 */
	private long lastReceivedTime = 0;

	private boolean showTable = true;
	private TextView tv_unit;
	private TextView tv_function;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity context = getActivity();
		SettingConfig config = new SettingConfig(context);
		showTable = config.isTableDisplayMode();
		Configuration configuration = context.getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isFuncAnalysis = true;

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout parameters come from the fragment
		// container when it is attached.
		view = inflater.inflate(R.layout.main8238_activity, null);

		// Order matters: initView creates the views and lcddata's consumers that initSource's
		// updateState writes to, so it must run first.
		initView();
		initLoaction();

		initSource();
		initSound();
		return view;
	}

	/**
	 * Speech engine starts null; initSound creates it from onCreateView.
	 */
	public Main8238Fragment() {
		mSpeech = null;
	}

	private void initSource() {
		mp = MediaPlayer.create(getActivity(), R.raw.ding);
		updateState();
	}

	/**
	 * Only while not connected: replaces lcddata with a new LCDSegment and shows its default
	 * number, function and unit, with the needle at -90 degrees via switch code 0.
	 */
	private void updateState() {

		if (!mBLEState) {
			lcddata=new LCDSegment();
			MeterNumber.setText(lcddata.stringLcdNumber);
			tv_function.setText(lcddata.stringLcdFunction);
			tv_unit.setText(lcddata.stringLcdUnit);
			updateSwitch(0, "");
			updateLedFlag(lcddata);

		}
	}

	// 当蓝牙断开连接时调用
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
		mIvBluetooth=(ImageView) view.findViewById(R.id.iv_bluetooth);
		MeterNumber = (TextView) view.findViewById(R.id.textNumber1);
		Typeface font = FontManager.getFont(getActivity(),
                "font/DigifaceRegular.ttf");
		MeterNumber.setTypeface(font);
		MeterRxCount = (TextView) view.findViewById(R.id.textRxCount1);
		ibStop = (ImageButton) view.findViewById(R.id.main_fragment_stop);
		ibStop.setOnClickListener(this);
		ibRecord = (ImageButton) view.findViewById(R.id.main_fragment_record);
		ibRecord.setOnClickListener(this);
		ibAnalysis = (ImageButton) view
				.findViewById(R.id.main_fragment_analysis);
		ibAnalysis.setOnClickListener(this);
		needleView = (ImageView) view.findViewById(R.id.iv_arrows);
		mFunc = (ImageView) view.findViewById(R.id.iv_mainactivity_func);
		mHold = (ImageView) view.findViewById(R.id.iv_mainactivity_hold);
		mRan = (ImageView) view.findViewById(R.id.iv_mainactivity_ran);
		tv_unit = (TextView) view.findViewById(R.id.tv_unit);
		tv_function = (TextView) view.findViewById(R.id.tv_state_hint);
		mFramelayout_main = (FrameLayout) view
				.findViewById(R.id.framelayout_main);
		mFramelayout_chart = (FrameLayout) view
				.findViewById(R.id.framelayout_chart);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_chart);

		// 初始化数据表里的曲线
		series = new XYSeries(title);

		// 创建数据集合
		mDataset = new XYMultipleSeriesDataset();
		mDataset.addSeries(series);

		// 初始化渲染
		renderer = buildRenderer(Color.GREEN, PointStyle.CIRCLE, true);

		renderer.setBackgroundColor(Color.parseColor("#303030"));
		renderer.setApplyBackgroundColor(true);
		renderer.setMarginsColor(Color.argb(0, 0xF3, 0xF3, 0xF3));
		renderer.setChartTitleTextSize(30f);// 设置曲线名称的字体
		renderer.setAxisTitleTextSize(25f);// 图表刻度名称字体大小
		renderer.setLegendTextSize(60);// 设置比例尺的字体
		int[] margins = new int[] { 50, 50, 50, 30 };// 上、左、下、右
		renderer.setMargins(margins);
		renderer.setXLabelsColor(Color.WHITE);
		renderer.setYLabelsColor(0, Color.WHITE);
		renderer.setLabelsTextSize(20f);
		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax,
				Color.WHITE, Color.WHITE);

		// 设置坐标轴离底部的距离
		renderer.setXAxisOffsetFromBottom(0.5f);
		// Both the chart and the table go into the same layout; only one is left visible, chosen
		// by the table display setting.
		chart = ChartFactory.getLineChartView(getActivity(), mDataset, renderer);

		// Returns false so the chart still receives the gesture for its own pan, zoom and click
		// handling.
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
				default:
					break;
				}
				return false;
			}

		});

		renderer.setClickEnabled(true);
		renderer.setSelectableBuffer(30);
		// Marks a touch x value on series renderers: with no point hit, the last touch is
		// converted into chart coordinates for scale 0 and its rounded x is set on every renderer;
		// with a hit, only the selected series renderer gets the point's x.
		chart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SeriesSelection seriesSelection = chart
						.getCurrentSeriesAndPoint();
				double[] xy = null;
				if (seriesSelection == null) {
					xy = chart.toRealPoint(0);
					Log.d(TAG, "no selection found! real point: " + xy[0] + ", " + xy[1]);
					int xval = (int) Math.round(xy[0]);
					int count = renderer.getSeriesRendererCount();
					for (int i = 0; i < count; i++) {
						XYSeriesRenderer r = (XYSeriesRenderer) renderer
								.getSeriesRendererAt(i);
						r.setCurrentTouchXValue(xval);
					}
				} else {
					Log.d(TAG, "selection series index: "
							+ seriesSelection.getSeriesIndex());
					Log.d(TAG, "selection point index: "
							+ seriesSelection.getPointIndex());
					Log.e(TAG, "XXXX: " + seriesSelection.getXValue());
					int count = renderer.getSeriesRendererCount();
					int seriesIndex = seriesSelection.getSeriesIndex();
					// Guards against a selection index outside the renderer list before casting.
					if (seriesIndex >= 0 && seriesIndex < count) {
						XYSeriesRenderer target = (XYSeriesRenderer) renderer
								.getSeriesRendererAt(seriesIndex);
						target.setCurrentTouchXValue(seriesSelection
								.getXValue());
					}
				}
			}
		});

		layout.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		table = new MeterTableView(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// 14 dp on both sides, converted to pixels for this device.
		params.leftMargin = (int) MeterTableView.convertDpToPixel(14,
				getActivity());
		params.rightMargin = params.leftMargin;
		layout.addView(table, params);

		if (showTable) {
			chart.setVisibility(View.GONE);
		} else {
			table.setVisibility(View.GONE);
		}
	}

	/**
	 * Called with the connection state; on false, updateState resets the display to a blank
	 * segment, on true nothing changes here.
	 */
	public void onStateChanged(Boolean state) {
		mBLEState = state;
		updateState();
	}

	/**
	 * Returns true at most once per sampling interval and records that time; 120 samples per
	 * minute gives 60000/120=500 ms, so a frame 300 ms after the last accepted one returns false.
	 * The rate must be positive: zero makes the long division throw ArithmeticException.
	 */
	public boolean isGetData() {
		boolean result = false;
		long currentMilliSeconds = System.currentTimeMillis();
		int smaplingRate = CrashApplication.getApplication().getSettingConfig()
				.getSmaplingRate();
		long minInteval = 60 * 1000l / smaplingRate;
		if (currentMilliSeconds - mCurrentMilliSeconds < minInteval) {
			return result;
		}
		mCurrentMilliSeconds = currentMilliSeconds;
		result = true;
		return result;
	}

	/**
	 * Same gate as isGetData with a fixed 4000 ms spacing: true stamps the time, false leaves it
	 * unchanged.
	 */
	public boolean isMakeSound() {
		boolean result = false;
		long currentMilliSeconds = System.currentTimeMillis();
		if (currentMilliSeconds - mSoundMilliSeconds < 4000) {
			return result;
		}
		mSoundMilliSeconds = currentMilliSeconds;
		result = true;
		return result;
	}

	/**
	 * True only when the main panel is visible, the device is in portrait, and the switch class
	 * differs from currentSwitch, which it then stores. Example: a reading in "V" after one in "A"
	 * moves 1 to 2 and returns true; the next "V" reading returns false. The first call always
	 * returns true because currentSwitch starts at 0.
	 */
	private boolean isShowDialog(int switchInfo, String unit) {
		if (mFramelayout_main != null
				&& mFramelayout_main.getVisibility() == View.VISIBLE) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				Configuration configuration = getActivity().getResources().getConfiguration();
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					return false;
				}
			}
			int switchStatus = 2;
			if (unit.equals("A")) {
				switchStatus = 1;
			}
			// Reads the function from the shared lcddata, not from the arguments, and overrides
			// the unit check.
			if ("NCV".equalsIgnoreCase(lcddata.stringLcdFunction)) {
				switchStatus = 3;
			}
			if (currentSwitch == 0) {
				currentSwitch = switchStatus;
				return true;
			} else {
				if (currentSwitch != switchStatus) {
					currentSwitch = switchStatus;
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 显示弹框
	 */
	private void showDialog() {
		Context context = getActivity();
		if (context == null) {
			return;
		}
		Configuration config = context.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}
		stopSound();
		if (currentSwitch == 1) {
			GifImageButton ib = new GifImageButton(getActivity());
			ib.setImageResource(R.drawable.gif_453_a);
			hideDialog();
			alertDialog = new android.app.AlertDialog.Builder(getActivity())
					.setTitle(R.string.main_activity_check)
					.setView(ib)
					.setPositiveButton(R.string.main_activity_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();

			alertDialog.show();

		} else if (currentSwitch == 2) {
			GifImageButton ib = new GifImageButton(getActivity());
			ib.setImageResource(R.drawable.gif_453_o);
			hideDialog();
			alertDialog = new android.app.AlertDialog.Builder(getActivity())
					.setTitle(R.string.main_activity_check)
					.setView(ib)
					.setPositiveButton(R.string.main_activity_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();

			alertDialog.show();
		} else if (currentSwitch == 3) {
			hideDialog();
			return;
		}
		mp.start();
	}

	/**
	 * 隐藏弹框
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
	 * Frames of any length other than 18 are ignored, as are all frames while stopped or detached.
	 * Throttled frames and frames with hold set still refresh flags, needle and buttons, but not
	 * the number, speech, records or chart.
	 */
	public void onCharacteristicChanged(final byte[] data) {
		if (getActivity() == null) {
			return;
		}
		if (isFuncStop) {
			return;
		}
		if (18 == data.length) {
			lcddata.parseLCDData(data);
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
			FragmentActivity activity = getActivity();
			if (activity != null) {
				// The runnable reads lcddata when it runs, after parsing, and is the only place
				// the number, speech, records, chart and dialog are updated.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rxCount++;
						MeterNumber.setText(lcddata.stringLcdNumber);
						tv_function.setText(lcddata.stringLcdFunction);
						tv_unit.setText(lcddata.stringLcdUnit);
						updateLedFlag(lcddata);
						updateSwitch(lcddata.switchInfo, lcddata.stringLcdUnit);
						updateButton(lcddata.buttonInfo);

						// Speaks the number followed by the English unit name from DataCenterUtil,
						// at most once every 4 seconds.
						if (isMakeSound()) {
							String unit = DataCenterUtil
									.getEnglishUnit(lcddata.stringLcdUnit,
											getActivity());
							String speach = lcddata.stringLcdNumber + unit;
							TtsUtil.makeSound(curLocale, speach, mSpeech);
						}
						// Every frame goes to the trace list, but "0.L" frames are kept out of
						// recordList and the count, so a recording of only "0.L" saves nothing.
						if (isFuncRecord) {
							addTraceRecordItem(lcddata.stringLcdNumber,
									lcddata.stringLcdUnit, data);
							if ("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)) {
								// do nothing
							} else {
								recordList.add(data);
								recordNum++;
								updateUI();
							}
						}

						// In analysis mode an "0.L" reading returns from the whole runnable,
						// skipping the last-function update, the table item and the dialog check
						// below.
						if (isFuncAnalysis) {
							if("0.L".equalsIgnoreCase(lcddata.stringLcdNumber)){
								return;
							}

							// A changed function resets the y range and x window and clears the
							// table items, table and series before the new point is plotted.
							if (!lcddata.stringLcdFunction
									.equals(last_stringLcdFunction)) {
								updateCharSettings(lcddata);
								recordItemsList.clear();
								table.clear();
								series.clear();
							}
							// The reading is handed to updateChart through the handler, which
							// plots it as the next x position.
							addY = lcddata.interLcdNumber;
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						}
						// Updated after the analysis block, so the next frame compares against
						// this frame's function.
						last_stringLcdFunction = lcddata.stringLcdFunction;
						addRecordItem(lcddata.stringLcdNumber,
								lcddata.stringLcdUnit, data);
						if (isShowDialog(lcddata.switchInfo,
								lcddata.stringLcdUnit)) {
							showDialog();
						}
					}
				});
			}

		}
	}

	/**
	 * Shuts down any earlier engine before creating a new one, and stores the language code that
	 * TtsUtil and TTSListener use.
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
	 * Once the engine is ready, warns with a toast when the device language is anything other than
	 * "en"; a failed init shows nothing.
	 */
	private class TTSListener implements TextToSpeech.OnInitListener {
		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				if (!curLocale.equals("en")) {
					Toast.makeText(getActivity(),
							"sound system is not support language ",
							Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	private void stopSound() {
		if (mSpeech != null && mSpeech.isSpeaking()) {
			mSpeech.stop();
		}
	}

	/**
	 * Posts message 2 so the handler turns the needle to the current degree.
	 */
	private class NeedleTask extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 2;
			handler.sendMessage(message);
		}

	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment; every chart, needle and button-reset update is queued through it.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				updateChart();
				super.handleMessage(msg);
				break;
			case 2:
				// Start and end angles are the same, so the needle jumps to degree rather than
				// sweeping; the pivot sits at the horizontal centre and 90% of the height, and
				// setFillAfter keeps the angle after the 1000 ms animation ends.
				RotateAnimation an = new RotateAnimation(degree,
						degree, Animation.RELATIVE_TO_SELF, .5f,
						Animation.RELATIVE_TO_SELF, .9f);
				an.setDuration(1000);
				an.setFillAfter(true);
				needleView.startAnimation(an);
				break;
			case 3:
				updateButtonToStart();
				break;
			}
		};
	};

	/**
	 * Needle angle set by updateSwitch and applied by message 2; -90 matches switch code 0.
	 */
	private float degree = -90;

	/**
	 * 更新图表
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
			setChartSettings(renderer, "X", "Y", length - 10 + REVERSE_POINTS_COUNT, length + REVERSE_POINTS_COUNT, yMin, yMax, Color.WHITE,
					Color.WHITE);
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
		// Turns on value labels with x values for every series renderer each time a point is
		// added.
		int count = renderer.getSeriesRendererCount();
		for (int i = 0; i < count; i++) {
			XYSeriesRenderer r = (XYSeriesRenderer) renderer
					.getSeriesRendererAt(i);
			r.setDisplayChartValues(true);
			r.setChartValuesTextSize(30);
			r.setChartValuesTextColor(Color.WHITE);
			r.setChartValuesWithXValue(true);
		}
		chart.invalidate();
	}

	/**
	 * 初始化 多点线
	 * 
	 * @param color
	 * @param style
	 * @param fill
	 * @return
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color,
			PointStyle style, boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setColor(color);
		r.setPointStyle(style);
		r.setFillPoints(fill);
		// 设置线宽度
		r.setLineWidth(3);
		renderer.addSeriesRenderer(r);

		return renderer;
	}

	/**
	 * 设置图视属性
	 * 
	 * @param renderer
	 * @param xTitle
	 * @param yTitle
	 * @param xMin
	 * @param xMax
	 * @param yMin
	 * @param yMax
	 * @param axesColor
	 * @param labelsColor
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title); // 设置曲线的标题
		renderer.setXTitle(xTitle); // 设置x坐标上标题
		renderer.setYTitle(yTitle); // 设置y坐标上标题
		renderer.setXAxisMin(xMin); // x坐标的最顶点
		renderer.setXAxisMax(xMax); // x座标最大边界
		renderer.setYAxisMin(yMin); // y坐标的初始化位置
		renderer.setYAxisMax(yMax); // y坐标的最大边界
		renderer.setAxesColor(Color.parseColor("#FFFFFF")); // 设置轴颜色
		renderer.setLabelsColor(Color.parseColor("#FFFFFF")); // 设置轴刻度颜色
		renderer.setGridColor(Color.parseColor("#FFFFFF"));
		renderer.setXLabels(10); // x轴上显示的点数(距离为多点之间的距离)
		renderer.setYLabels(10); // y轴上显示点数
		renderer.setXTitle("");
		renderer.setYTitle("");

		renderer.setYLabelsAlign(Paint.Align.RIGHT); // y轴方向向右，这样写的意义不明确
		renderer.setPointSize(1f); // 线上描点的尺寸
		renderer.setShowLegend(false);
		renderer.setZoomEnabled(true);
		renderer.setDisplayValues(true);
	}

	/**
	 * Shows the recorded count while recording; otherwise zeroes it and hides the counter.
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
	 * Each flag shows its view only when it equals 1; any other value hides it.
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
	 * Maps switch codes to needle angles and posts message 2; an unlisted code returns before
	 * posting, so the needle keeps its last angle.
	 */
	public void updateSwitch(int switchInfo, String unit) {
		switch (switchInfo) {
		case 0:// vdc
			degree = -90;
			break;
		case 21:// vac
			degree = -70;
			break;
		case 25:// ADC
			degree = 10;
			break;
		case 24:// AAC
			degree = -10;
			break;
		case 16:
			degree = 70;
			break;
		case 10:// fre
			degree = -30;
			break;
		case 15:// res
			degree = 90;
			break;
		case 17:// Cap
			degree = 50;
			break;
		case 26:// temp
			degree = 30;
			break;
		case 13:// diode("")
			degree = -50;
			break;
		default:
			return;

		}
		Message message = new Message();
		message.what = 2;
		handler.sendMessage(message);

	}

	/**
	 * 第几项被按下了
	 * 
	 * @param buttonInfo
	 */
	public void updateButton(int buttonInfo) {
		switch (buttonInfo) {
		case 3:// func
			mFunc.setImageResource(R.drawable.main_activity_func8238_toggle);
			break;
		case 8:// hold
		case 32:// auto
			mHold.setImageResource(R.drawable.main_activity_hold8238_toggle);
			break;
		case 2:// ran
			mRan.setImageResource(R.drawable.main_activity_ran8238_toggle);
			break;
		}
		Message message = new Message();
		message.what = 3;
		handler.sendMessage(message);
	}

	public void updateButtonToStart() {
		mFunc.setImageResource(R.drawable.main_activity_func8238);
		mHold.setImageResource(R.drawable.main_activity_hold8238);
		mRan.setImageResource(R.drawable.main_activity_ran8238);
	}

	/**
	 * Time stamp used as the saved file name and in the saved dialog, to the second.
	 */
	public String getCurrentTime() {
		long timeStamp = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		return format.format(new Date(timeStamp));
	}

	/**
	 * 更新曲线的数据\标题\坐标
	 * 
	 * @param lcddata
	 */
	private void updateCharSettings(LCDSegment lcddata) {
		// 更新坐标的参数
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

		if (Math.abs(lcddata.interLcdNumber) > (yMax)) {
			yMax = (int) (Math.abs(lcddata.interLcdNumber) * 2 + 0.5);
			yMin = -yMax;
		}

		setChartSettings(renderer, "X", "Y", xMin, xMax, yMin, yMax,
				Color.WHITE, Color.WHITE);

		series.clear();

	}

	public void OnReadRemoteRssi(final int rssi) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Releases the sound player with the view; initSource creates a new one when the view is
	 * rebuilt.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mp != null) {
			mp.release();
		}
	}

	/**
	 * Shuts down the speech engine when the fragment itself is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSpeech != null) {
			mSpeech.shutdown();
		}
	}

	/**
	 * Each button toggles its mode and swaps its own image between normal and toggled.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_fragment_analysis:
			//analysis_onclick
			if (isFuncAnalysis) {
				isFuncAnalysis = false;
				ibAnalysis
						.setImageResource(R.drawable.main_activity_fenxi_normal);
				mFramelayout_main.setVisibility(View.VISIBLE);
				mFramelayout_chart.setVisibility(View.GONE);
			} else {
				// Turning analysis on clears the table items, table and series so the chart starts
				// empty.
				recordItemsList.clear();
				table.clear();
				series.clear();
				isFuncAnalysis = true;
				ibAnalysis
						.setImageResource(R.drawable.main_activity_fenxi_toggle);
				mFramelayout_main.setVisibility(View.GONE);
				mFramelayout_chart.setVisibility(View.VISIBLE);
			}

			break;

		case R.id.main_fragment_record:
			//Record_onclick
			if (isFuncRecord) {
				isFuncRecord = false;
				ibRecord.setImageResource(R.drawable.main_activity_record);
				updateUI();
				// With no non-"0.L" frame recorded, nothing is saved, no dialog appears and the
				// "0.L" trace items are dropped.
				if (recordList.size() == 0) {
					traceRecordItemsList.clear();
					return;
				}
				// save
				String time = getCurrentTime();
				long savedId;
				try {
					// The current function from lcddata is stored as the record's gear; any
					// exception is treated as a failed save.
					savedId = saveToDB(time, DEVICE_ID, lcddata.stringLcdFunction);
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
				// The positive button only closes the dialog; the negative one opens
				// FileManageActivity to view saved files.
				new AlertDialog.Builder(getActivity())
						.setTitle("")
						.setMessage(
								getString(R.string.main_activity_file_save)
										+ time)
						.setPositiveButton(
								getString(R.string.main_activity_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								})
						.setNegativeButton(
								getString(R.string.main_activity_see),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent(
												getActivity(),
												FileManageActivity.class);
										startActivity(intent);
									}
								}).show();

			} else {
				isFuncRecord = true;
				ibRecord.setImageResource(R.drawable.main_activity_record_toggle);
				updateUI();
			}
			break;
		case R.id.main_fragment_stop:

			//stop_onclick
			if (isFuncStop) {
				isFuncStop = false;
				ibStop.setImageResource(R.drawable.main_activity_stop);
			} else {
				isFuncStop = true;
				ibStop.setImageResource(R.drawable.main_activity_stop_toggle);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SettingConfig config = new SettingConfig(getActivity());
		boolean tableDisplayMode = config.isTableDisplayMode();
		if (tableDisplayMode) {
			table.setVisibility(View.VISIBLE);
			chart.setVisibility(View.GONE);
		} else {
			table.setVisibility(View.GONE);
			chart.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 保存数据到db
	 * 
	 * @param time
	 * @param deviceId
	 * @param gear
	 * 
	 * @return
	 * @throws Exception
	 */
	private long saveToDB(String time, String deviceId, String gear)
			throws Exception {
		if (traceRecordItemsList.isEmpty()) {
			return -1;
		}
		long result;
		long currentTimeMillis = System.currentTimeMillis();
		MeterRecord record = new MeterRecord();
		record.fileName = time;
		record.saveTime = currentTimeMillis;
		record.deviceId = deviceId;
		record.gear = gear;
		for (MeterRecordItem item : traceRecordItemsList) {
			item.parent = record;
		}
		MeterRecordCache cache = MeterRecordCache.getInstance(getActivity());
		result = cache.saveRecord(traceRecordItemsList);

		ExcelUtil.writeExcel(getActivity(), traceRecordItemsList, time);

		traceRecordItemsList.clear();
		return result;
	}

	/**
	 * Skips an empty number, an empty unit unless the number is "EF", or null data; an empty unit
	 * is stored as "N/A". The index is always size+1: with 4 items the new one gets 5. The gap is
	 * measured from the previous table item, 200 ms for the first, and the frame array itself is
	 * stored. Requires the activity to be a MainActivity for the alias lookup.
	 */
	private void addRecordItem(String number, String unit, byte[] data) {
		if (TextUtils.isEmpty(number)
				|| (TextUtils.isEmpty(unit) && !"EF"
						.equalsIgnoreCase(number)) || data == null) {
			// number and unit is empty or data is empty.
			return;
		}
		String deviceId;
		String unit2;
		if (TextUtils.isEmpty(unit)) {
			unit2 = "N/A";
		} else {
			unit2 = unit;
		}
		long currentTimeMillis = System.currentTimeMillis();
		int index = recordItemsList.size();
		if (index != 0) {
			index = index + 1;
		} else {
			index = 1;
		}

		long timeDiff;
		if (lastReceivedTime == 0) {
			timeDiff = 200;
		} else {
			timeDiff = currentTimeMillis - lastReceivedTime;
		}
		lastReceivedTime = currentTimeMillis;

		MeterRecordItem item = new MeterRecordItem();
		item.receivedTime = currentTimeMillis;
		item.index = index;
		item.number = number;
		item.unit = unit2;
		item.data = data;
		item.timeDiff = timeDiff;

		String aliasName = ((MainActivity) getActivity()).mAliasName;
		if (aliasName != null && !"".equals(aliasName)) {
			deviceId = aliasName;
		} else {
			deviceId = DEVICE_ID;
		}
		item.deviceId = deviceId;

		recordItemsList.add(item);
		table.addRecord(item);
	}

	/**
	 * Same checks and unit fallback as addRecordItem, but stores a copy of the frame and numbers
	 * items from 1 by trace size. It reads lastReceivedTime without updating it; since
	 * addRecordItem runs after it for the same frame, the gap is measured from the previous table
	 * item.
	 */
	private void addTraceRecordItem(String number, String unit, byte[] data) {
		if (TextUtils.isEmpty(number)
				|| (TextUtils.isEmpty(unit) && !"EF"
						.equalsIgnoreCase(number)) || data == null) {
			// number and unit is empty or data is empty.
			return;
		}
		String unit2;
		if (TextUtils.isEmpty(unit)) {
			unit2 = "N/A";
		} else {
			unit2 = unit;
		}

		byte[] cloneData = data.clone();
		long currentTimeMillis = System.currentTimeMillis();
		int tracksize = traceRecordItemsList.size();
		int index = tracksize + 1;

		long timeDiff = lastReceivedTime == 0 ? 200 : currentTimeMillis
				- lastReceivedTime;
		MeterRecordItem item = new MeterRecordItem();
		item.receivedTime = currentTimeMillis;
		item.index = index;
		item.number = number;
		item.unit = unit2;
		item.data = cloneData;
		item.timeDiff = timeDiff;

		String aliasName = ((MainActivity) getActivity()).mAliasName;
		String deviceId;
		if (aliasName != null && !"".equals(aliasName)) {
			deviceId = aliasName;
		} else {
			deviceId = DEVICE_ID;
		}
		item.deviceId = deviceId;

		traceRecordItemsList.add(item);
	}

	private void initLoaction() {
	}

}
