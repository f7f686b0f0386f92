/*
 * Runs the meter screen for one Bluetooth LE device. It binds BluetoothLeService, listens for its
 * GATT broadcasts, and passes connection state and incoming packets to whichever model-specific
 * fragment sits in the content frame behind a left sliding menu. When `first` is true it shows a
 * login fragment and touches no Bluetooth at all. Otherwise the device address comes from the
 * intent or from shared preferences, and the model stored for it picks the fragment. If no model
 * is stored yet, the first packets identify it: 18-byte packets carry it in bytes 4 and 5, while
 * 20- and 12-byte packets are joined into a 32-byte frame first. The model found is written back
 * to the device config so later launches open the right fragment at once, and `first`, set only
 * during onCreate, also gates binding, receiver registration and teardown.
 */
package com.solrozo.app.mastech.main;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.BluetoothLeService;
import com.solrozo.app.mastech.bluetooth.le.CHexConver;
import com.solrozo.app.mastech.bluetooth.le.DeviceScanActivity1;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.ExitAppUtils;
import com.solrozo.app.mastech.main.crash.SHConfig;
import com.solrozo.app.mastech.main.data.BLEDevice;
import com.solrozo.app.mastech.main.fragment.LeftFragment;
import com.solrozo.app.mastech.main.fragment.LoginFragment;
import com.solrozo.app.mastech.main.fragment.Main2225AFragment;
import com.solrozo.app.mastech.main.fragment.Main450bFragment;
import com.solrozo.app.mastech.main.fragment.Main6252AFragment;
import com.solrozo.app.mastech.main.fragment.Main6612DFragment;
import com.solrozo.app.mastech.main.fragment.Main8238Fragment;
import com.solrozo.app.mastech.main.fragment.MainC052Fragment;
import com.solrozo.app.mastech.main.fragment.MainFragment;
import com.solrozo.app.mastech.utils.Lg;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click listener, so the three title-bar buttons share one onClick switch
 * keyed by view id.
 */
public class MainActivity extends SlidingFragmentActivity implements
		View.OnClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();

	private Timer timer = new Timer();
	private TimerTask task;
	private ImageView topButton;
	private ImageView connectButton;
	private ImageView settingButton;
	private TextView topTextView;
	/**
	 * Notifications are enabled on the characteristic with this UUID in displayGattServices; it is
	 * compared with the lowercase form that UUID.toString returns.
	 */
	private static final String UUID_READ_DATA = "0000ffb2-0000-1000-8000-00805f9b34fb";

	private final static int REQUEST_ENABLE_BT = 1;
	/**
	 * The fragment now in the content frame. Every dispatch method checks its runtime type, so a
	 * LoginFragment or null here receives no state or data.
	 */
	private Fragment mContent;

	public String mAliasName;
	private String mDeviceName;
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Set and cleared by the GATT broadcasts and read by updateTitle to choose the connected or
	 * disconnected suffix.
	 */
	private boolean mConnected = false;
	private TextView mConnectionState;
	private TextView mDataField;
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	private final static String LIST_NAME = "NAME";
	private final static String LIST_UUID = "UUID";
	/**
	 * True means the login fragment is shown and the service is never bound or connected.
	 */
	private Boolean first = true;

	private SHConfig shConfig;
	/**
	 * Empty until loaded from the device config or detected from packets. An empty or unknown
	 * value matches no case in initSource, so no meter fragment is set there.
	 */
	private String deviceMode = "";
	private final static int REQUEST_PERMISSIONS_CODE = 100;
	/**
	 * Only the permissions still denied are requested, and only on API 23 and above.
	 */
	private String[] PRE_REQUIRED_PERMISSIONS = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.BLUETOOTH };

	/**
	 * While true, displayData tries to identify the model from incoming packets. It is cleared
	 * once a fragment is chosen, either from the stored mode in initSource or by detection, so
	 * detection runs at most once per activity instance.
	 */
	private Boolean isStart = true;

	/**
	 * Forwards the connection state to whichever of the seven meter fragment types is current; any
	 * other content gets nothing.
	 */
	public void updateNewState(boolean mDeviceState) {
		if (mContent instanceof MainFragment) {
			Log.e(TAG, "MainFragment::");
			((MainFragment) mContent).onStateChanged(mDeviceState);
		} else if (mContent instanceof Main450bFragment) {
			Log.e(TAG, "Main450bFragment::");
			((Main450bFragment) mContent).onStateChanged(mDeviceState);
		} else if (mContent instanceof MainC052Fragment) {
			Log.e(TAG, "MainC052Fragment::");
			((MainC052Fragment) mContent).onStateChanged(mDeviceState);
		} else if (mContent instanceof Main8238Fragment) {
			Log.e(TAG, "Main8238Fragment::");
			((Main8238Fragment) mContent).onStateChanged(mDeviceState);
		} else if (mContent instanceof Main2225AFragment) {
			Log.e(TAG, "Main2225AFragment::");
			((Main2225AFragment) mContent).onStateChanged(mDeviceState);
		} else if (mContent instanceof Main6252AFragment) {
			Log.e(TAG, "Main6252AFragment::");
			((Main6252AFragment) mContent).onStateChanged(mDeviceState);
		}  else if (mContent instanceof Main6612DFragment) {
			Log.e(TAG, "Main6612DFragment::");
			((Main6612DFragment) mContent).onStateChanged(mDeviceState);
		} 
	}

	/**
	 * Mirrors mConnected and is the value handed to updateNewState.
	 */
	private Boolean mDeviceState = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 隐藏界面标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before content is set, which is why it precedes
		// super.onCreate and setContentView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 设置 SlidingMenu效果
		initSlidingMenu(savedInstanceState);

		// 添加当前Activity到Activity管理器中
		ExitAppUtils.getInstance().addActivity(MainActivity.this);
		Lg.d("MainActivityhhh");

		// 接受Intent数据
		Intent accpetIntent = getIntent();
		mDeviceName = accpetIntent.getStringExtra("DEVICE_NAME");
		mDeviceAddress = accpetIntent.getStringExtra("DEVICE_ADDRESS");
		// A launch without the FIRST_USE extra counts as first use, so it falls through to the
		// saved preferences.
		first = Boolean.valueOf(accpetIntent.getBooleanExtra("FIRST_USE", true));
		// 读取数据
		if (first.booleanValue()) {
			// If an earlier run stored FIRST as false, `first` becomes false here and the saved
			// name and address are used, so the device branch below runs instead of the login
			// screen.
			readSharedPrefs();
		} else {
			// Storing false with this name and address lets the next plain launch reconnect to the
			// same device through readSharedPrefs.
			first = false;
			// 保存数据
			writeSharedPrefs();
		}

		// 初始化界面功能按键监听
		topButton = (ImageView) findViewById(R.id.topButton);
		topButton.setOnClickListener(this);
		topTextView = (TextView) findViewById(R.id.topTv);
		connectButton = (ImageView) findViewById(R.id.connectButton);
		connectButton.setOnClickListener(this);
		settingButton = (ImageView) findViewById(R.id.module_a_3_return_more_more_btn);
		settingButton.setOnClickListener(this);
		if (first) {
			connectButton.setVisibility(View.INVISIBLE);
			settingButton.setVisibility(View.INVISIBLE);
		} else {
			// 绑定蓝牙服务
			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			// bindService is asynchronous; the connect call happens later in onServiceConnected,
			// not here.
			bindService(gattServiceIntent, mServiceConnection,
					BIND_AUTO_CREATE);
			// Registered once here, under the same first check as the unregister in onDestroy,
			// so the two stay paired and each broadcast arrives once however often it resumes.
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			// The alias defaults to the advertised name and is replaced below if the config
			// already knows this address.
			mAliasName = mDeviceName;
			shConfig = CrashApplication.getConfig();
			BLEDevice mBLEDevice = new BLEDevice(mDeviceAddress, mDeviceName,
					mAliasName);
			// A known device brings back its alias and model. A new one is added to the config,
			// deviceMode stays empty, and the model is then detected from incoming packets.
			if (shConfig.IsExistDevice(mBLEDevice)) {
				mAliasName = shConfig.getCurrentDevice(mDeviceAddress).aliasName;
				deviceMode = shConfig.getCurrentDevice(mDeviceAddress).deviceMode;
			} else {
				shConfig.addDevice(mBLEDevice);
			}
			connectButton.setVisibility(View.VISIBLE);
			settingButton.setVisibility(View.VISIBLE);
		}

		// initSource must run after deviceMode and mAliasName are settled above, because both pick
		// the fragment and its title.
		initSource();
		// Runtime permission requests exist only from API 23; older versions grant them at
		// install.
		if (Build.VERSION.SDK_INT >= 23) {
			checkRequiredPermissions(PRE_REQUIRED_PERMISSIONS);
		}
	}

	/**
	 * @checkRequiredPermissions:检查请求的权限
	 * @param permissions
	 */
	private void checkRequiredPermissions(final String[] permissions) {
		List<String> unCheckedPermissions = new ArrayList<String>();
		for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                unCheckedPermissions.add(permission);
            }
        }
        // requestPermissions is called only when at least one permission is still denied, so a
        // fully granted app shows no dialog.
        if (unCheckedPermissions.size() > 0){
            requestPermissions(unCheckedPermissions.toArray(new String[0]),REQUEST_PERMISSIONS_CODE);
        }
	}

	/**
	 * @readSharedPrefs:读取SharedPref数据
	 */
	private void readSharedPrefs() {
		// This is the same private preferences file writeSharedPrefs uses, so the keys here must
		// match the ones written there.
		SharedPreferences mSharedPref = getSharedPreferences(
				"FIRST_LOGIN_SETTING", MODE_PRIVATE);

		// The default of true keeps a never-saved install on the login path; the name and address
		// default to null.
		first = mSharedPref.getBoolean("FIRST", true);
		mDeviceName = mSharedPref.getString("DEVICE_NAME", null);
		mDeviceAddress = mSharedPref.getString("DEVICE_ADDRESS", null);
	}

	private void writeSharedPrefs() {
		SharedPreferences mSharedPref = getSharedPreferences(
				"FIRST_LOGIN_SETTING", MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mSharedPref.edit();
		mEditor.putBoolean("FIRST", first);
		mEditor.putString("DEVICE_NAME", mDeviceName);
		mEditor.putString("DEVICE_ADDRESS", mDeviceAddress);
		// commit writes synchronously, so the values are on disk before onCreate continues.
		mEditor.commit();
	}

	/** InstantiationToSevice：实例化服务 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast works only because the service returns its LocalBinder, meaning it runs in
			// this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes the null checks in onResume, onDestroy and the
			// disconnect handler skip service calls until it is bound again.
			mBluetoothLeService = null;
			Log.v("hacktao", "onServiceDisconnected failed");
		}
	};

	@Override
	protected void onResume() {
		Log.v("hacktao", " 1onResume");
		super.onResume();
		// The same `first` gate as onCreate: on the login screen there is no service to bind or
		// device to connect.
		if (!first) {
			// 绑定蓝牙服务
			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection,
					BIND_AUTO_CREATE);
			// On the resume that follows onCreate the binding callback has not arrived yet, so the
			// reference is still null and connecting is left to onServiceConnected; later resumes
			// reconnect directly.
			if (mBluetoothLeService != null) {
				final boolean result = mBluetoothLeService
						.connect(mDeviceAddress);
				Log.d(TAG, "Connect request result=" + result);
			}
			// updateTitle reads shConfig, which is assigned only on the non-first path, and that
			// is why it sits inside this branch.
			updateTitle();
		}
	}

	@Override
	protected void onPause() {
		Log.v("hacktao", " 1onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.v("hacktao", " 1onDestory");
		super.onDestroy();
		// 注销服务、Receiver；断开连接。
		if (!first) {
			// This pairs with the registration in onCreate under the same `first` value, so the
			// receiver is removed exactly once.
			unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.disconnect();
				mBluetoothLeService.close();
			}
			// Unbinding after disconnect and close releases the service connection; the reference
			// is then cleared.
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		}
	}

	/**
	 * @MakeGattUpdateIntentFilter：丛设备获取数据生成的Intent
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// These action strings must match the ones BluetoothLeService broadcasts, or onReceive
		// never sees the events.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * True from service discovery until the next disconnect, that is, while notifications have
	 * been set up.
	 */
	public boolean mDiscoverService = false;

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				mDeviceState = true;
				// Fragments learn about the connection right away, before services are discovered
				// and before any data arrives.
				updateNewState(mDeviceState);
				Log.v("hacktao", "device is connected");
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnected = false;
				mDiscoverService = false;
				Log.v("hacktao", "device is disconnected");
				mDeviceState = false;
				// The title turns to disconnected immediately, using the alias as it stands at
				// that moment.
				topTextView.setText(mAliasName + "("
						+ getString(R.string.disconnected) + ")");
				updateNewState(mDeviceState);
				// On a disconnect the service is unbound and rebound, and a reconnect to the same
				// address is requested through the existing reference.
				if (mBluetoothLeService != null) {
					// 重启服务
					unbindService(mServiceConnection);
					Intent bindIntent = new Intent(context,
							BluetoothLeService.class);
					bindService(bindIntent, mServiceConnection,
							Context.BIND_AUTO_CREATE);
					final boolean result = mBluetoothLeService
							.connect(mDeviceAddress);
					Log.d(TAG, "Connect request result=" + result);
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Log.v("hacktao", "device is ACTION_GATT_SERVICES_DISCOVERED");
				mDiscoverService = true;
				topTextView.setText(mAliasName + "("
						+ getString(R.string.connected) + ")");
				// Services are enabled only after discovery, because characteristics cannot be
				// found before it; enabling notifications here is what makes data broadcasts
				// start.
				displayGattServices(mBluetoothLeService
						.getSupportedGattServices());
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				Log.v("hacktao", "device is ACTION_DATA_AVAILABLE:"
						+ CHexConver.byte2HexStr(intent.getByteArrayExtra(
								"com.example.bluetooth.le.EXTRA_DATA")));
				// The payload may be null; displayData checks that before using it.
				displayData(intent.getByteArrayExtra
						("com.example.bluetooth.le.EXTRA_DATA"));
			}
		}
	};

	private void initSlidingMenu(Bundle savedInstanceState) {
		// 初始化数据
		if (savedInstanceState != null) {
			// Restores the reference saved in onSaveInstanceState. initSource later replaces it
			// whenever it switches fragments, so it survives only when no fragment is chosen
			// there.
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}
		// 设置左侧滑动菜单
		setBehindContentView(R.layout.menu_frame_left);
		// The left menu is always a fresh LeftFragment, even when the activity is recreated.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new LeftFragment()).commit();

		// 实例化滑动菜单对象
		SlidingMenu sm = getSlidingMenu();
		// 设置菜单从左侧滑出
		sm.setMode(SlidingMenu.LEFT);
		// 设置滑动阴影的宽度
		sm.setShadowWidthRes(R.dimen.shadow_width);
		// 设置滑动菜单阴影的图像资源
		sm.setShadowDrawable(null);
		// 设置滑动菜单视图的宽度
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 设置渐入渐出效果的值
		sm.setFadeDegree(0.35f);
		// 设置触摸屏幕的模式,这里设置为不可通过触摸滑出
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// With touch mode NONE above, the menu opens only through toggle() from the top button,
		// and a scroll scale of 0 keeps the menu still while the content slides.
		sm.setBehindScrollScale(0f);
	}

	/**
	 * @UpdateTitle:更新Title
	 */
	private void updateTitle() {
		// The alias is reread from the config for this address on every call, so the title shows
		// whatever alias is stored there now.
		mAliasName = shConfig.getCurrentDevice(mDeviceAddress).aliasName;
		if (mConnected) {
			topTextView.setText(mAliasName + "(" + getString(R.string.connected)
					+ ")");
		} else {
			topTextView.setText(mAliasName + "("
					+ getString(R.string.disconnected) + ")");
		}
	}

	/**
	 * @InitSource:初始化设备或数据来源
	 */
	private void initSource() {
		Lg.d("deviceMode:" + deviceMode);
		if (first) {
			switchConent(new LoginFragment(), getString(R.string.app_name));
		} else {
			// The case strings are the same values detection writes into deviceMode, so a mode
			// saved by an earlier session reopens its fragment here before any data arrives.
			switch (deviceMode) {
			case "453B":
				// Each known mode clears isStart, so packets are not used to detect the model
				// again.
				isStart = false;
				switchConent(new MainFragment(),
						mAliasName + "(" + getString(R.string.disconnected)
								+ ")");
				break;
			case "450B":
				isStart = false;
				switchConent(new Main450bFragment(),
						mAliasName + "(" + getString(R.string.disconnected)
								+ ")");
				break;
			case "C052":
				isStart = false;
				switchConent(new MainC052Fragment(),
						mAliasName + "(" + getString(R.string.disconnected)
								+ ")");
				break;
			case "8238":
				isStart = false;
				switchConent(new Main8238Fragment(),
						mAliasName + "(" + getString(R.string.disconnected)
								+ ")");
				break;
			// Both variants share one fragment, and detection in analyseVersion2Data stores only
			// one of each pair.
			case "ms2225a":
			case "ms2225d":
				isStart = false;
				switchConent(new Main2225AFragment(),
						mAliasName + "(" + getString(R.string.disconnected)
								+ ")");
				break;
			case "ms6252a":
			case "ms6252d":
				isStart = false;
				switchConent(new Main6252AFragment(), mAliasName + "("
						+ getString(R.string.disconnected) + ")");
				break;
			case "ms6612d":
				isStart = false;
				switchConent(new Main6612DFragment(), mAliasName + "("
						+ getString(R.string.disconnected) + ")");
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putFragment needs a fragment that has been added; mContent stays null until a switch, so
		// nothing is saved then.
		if (mContent != null)
			getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	/**
	 * @SwitchConent:切换布局
	 * @param mFragment
	 * @param msgTitle
	 */
	public void switchConent(Fragment mFragment, String msgTitle) {
		Lg.d("切换Fragment switchConent:" + isStart);
		// mContent is assigned before the transaction so the dispatch methods route to the new
		// fragment at once, even before the transaction runs.
		mContent = mFragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mFragment).commitAllowingStateLoss();
		// Closes the sliding menu in case the switch came from it.
		getSlidingMenu().showContent();
		topTextView.setText(msgTitle);
	}

	/**
	 * The four 18-byte-packet fragments get each packet as it arrives; the three 32-byte-frame
	 * fragments get the joined buffer only after its second half has arrived.
	 */
	public void onCharacteristicChanged(byte[] data) {
		if (mContent instanceof MainFragment) {
			((MainFragment) mContent).onCharacteristicChanged(data);
		} else if (mContent instanceof Main450bFragment) {
			((Main450bFragment) mContent).onCharacteristicChanged(data);
		} else if (mContent instanceof MainC052Fragment) {
			((MainC052Fragment) mContent).onCharacteristicChanged(data);
		} else if (mContent instanceof Main8238Fragment) {
			((Main8238Fragment) mContent).onCharacteristicChanged(data);
		} else if (mContent instanceof Main2225AFragment) {
			if (joinVersion2Data(data)) {
				((Main2225AFragment) mContent).onCharacteristicChanged(currentData);
			}
		} else if (mContent instanceof Main6252AFragment) {
			if (joinVersion2Data(data)) {
				((Main6252AFragment) mContent).onCharacteristicChanged(currentData);
			}
		} else if (mContent instanceof Main6612DFragment) {
			if (joinVersion2Data(data)) {
				((Main6612DFragment) mContent).onCharacteristicChanged(currentData);
			}
		} 
	}

	@Override
	public void onClick(View v) {
		// Each case matches the id of one view registered in onCreate.
		switch (v.getId()) {
		case R.id.topButton:
			toggle();
			break;
		case R.id.connectButton:
			startActivity(new Intent(MainActivity.this, DeviceScanActivity1.class));
			// Finishing hands control to the scan screen, and onDestroy then disconnects and
			// unbinds the current device.
			finish();
			break;
		case R.id.module_a_3_return_more_more_btn:
			Intent intent = new Intent(MainActivity.this, SettingActivity.class);
			// The settings screen gets the device identity and current alias through these extras.
			intent.putExtra("DEVICE_NAME", mDeviceName);
			intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
			intent.putExtra("OTHER_NAME", mAliasName);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Holds one joined frame: bytes 0 to 19 come from the first packet and bytes 20 to 31 from the
	 * second.
	 */
	private byte[] currentData = new byte[32];
	/**
	 * Either 0, waiting for a 20-byte packet, or 20, waiting for the 12-byte remainder.
	 */
	private int currentDataNum = 0;

	/**
	 * @param data
	 *            版本2的数据分为20+12=32两包到达，在此拼接。
	 * @return true 表示拼接已经完成，false表示尚未拼接完成
	 *
	 */
	private boolean joinVersion2Data(byte[] data) {
		// Example: a 20-byte packet at count 0 fills bytes 0 to 19 and returns false, then a
		// 12-byte packet at count 20 fills 20 to 31 and returns true. Packets of any other length
		// leave the state unchanged.
		if (data.length == 20 || data.length == 12) {
			if (data.length == 20 && currentDataNum == 0) {
				System.arraycopy(data, 0, currentData, 0, data.length);
				currentDataNum = 20;
				return false;
			} else if (data.length == 12 && currentDataNum == 20) {
				System.arraycopy(data, 0, currentData, currentDataNum, data.length);
				// A completed frame also ends model detection, so the check in displayData fails
				// from then on.
				isStart = false;
				currentDataNum = 0;
				return true;
			} else {
				// A packet out of sequence, such as two 20-byte packets in a row or a 12-byte one
				// first, discards the partial frame; the packet itself is not kept, and joining
				// restarts with the next 20-byte packet.
				currentData = new byte[32];
				currentDataNum = 0;
			}
		}
		return false;
	}

	private void displayData(byte[] data) {
		// A broadcast without a payload is ignored.
		if (data != null) {
			// The current fragment gets the packet first; the model check that follows can replace
			// that fragment for later packets.
			onCharacteristicChanged(data);
			// 共用部分
			if (data.length == 20 || data.length == 12) {
				// Only while detection is open does the shared joiner run here, and analysis
				// happens only on a completed frame.
				if (isStart) {
					if (joinVersion2Data(data)) {
						isStart = false;
						analyseVersion2Data();
					}
				}
			} else if (data.length == 18) {
				// Masking with 0xff turns the signed bytes into 0 to 255, so they compare
				// correctly with constants such as 0xC0 and 0x82.
				int byte1 = data[4] & 0xff;
				int byte2 = data[5] & 0xff;
				Log.i("tao", "byte1:" + byte1 + "byte2:" + byte2);
				if (byte1 == 0x45 && byte2 == 0x0B) {// 450b
					if (isStart) {
						deviceMode = "450B";
						Log.v("xinhao:", "current is 450B");
						isStart = false;
						switchConent(new Main450bFragment(), mAliasName + "("
								+ getString(R.string.connected) + ")");
						BLEDevice mBLEDevice = new BLEDevice(mDeviceAddress,
								mDeviceName, mAliasName, deviceMode);
						// The config record is updated only if it exists. onCreate adds it for any
						// new address on this path, so the detected model is normally saved.
						if (shConfig.IsExistDevice(mBLEDevice)) {
							shConfig.udateDevice(mBLEDevice);
						}
					}
				} else if (byte1 == 0x45 && byte2 == 0X3B) {// 453b
					if (isStart) {
						deviceMode = "453B";
						Log.v("xinhao:", "current is 453B");
						isStart = false;
						switchConent(new MainFragment(), mAliasName + "("
								+ getString(R.string.connected) + ")");
						BLEDevice mBLEDevice = new BLEDevice(mDeviceAddress,
								mDeviceName, mAliasName, deviceMode);
						if (shConfig.IsExistDevice(mBLEDevice)) {
							shConfig.udateDevice(mBLEDevice);
						}
					}
				} else if (byte1 == 0XC0 && byte2 == 0X52) {// C052
					if (isStart) {
						deviceMode = "C052";
						Log.v("xinhao:", "current is C052");
						isStart = false;
						switchConent(new MainC052Fragment(), mAliasName + "("
								+ getString(R.string.connected) + ")");
						BLEDevice mBLEDevice = new BLEDevice(mDeviceAddress,
								mDeviceName, mAliasName, deviceMode);
						if (shConfig.IsExistDevice(mBLEDevice)) {
							shConfig.udateDevice(mBLEDevice);
						}
					}
				} else if (byte1 == 0X82 && byte2 == 0X38) {// 8238
					if (isStart) {
						deviceMode = "8238";
						Log.v("xinhao:", "current is 8238");
						isStart = false;
						switchConent(new Main8238Fragment(),
								mAliasName + "(" + getString(R.string.connected) + ")");
						BLEDevice mBLEDevice = new BLEDevice(mDeviceAddress,
								mDeviceName, mAliasName, deviceMode);
						if (shConfig.IsExistDevice(mBLEDevice)) {
							shConfig.udateDevice(mBLEDevice);
						}
					}
				}
			}
		}
	}

	/**
	 * 当获取到32byte长度的数据时，说明数据合并完毕且符合要求，只需要根据型号设置场景即可。
	 */
	private void analyseVersion2Data() {
		// Bytes are converted one by one without padding. For example, 0x66 and 0x12 give "66" +
		// "12" = "6612", but a byte of 0x05 gives just "5".
		String modeTag = Integer.toHexString(currentData[4])
				+ Integer.toHexString(currentData[5]);
		Log.d("test", "当前设备类型：" + modeTag + "   mAliasName:" + mAliasName);
		switch (modeTag) {
			case "6612":
				// The stored strings are the ones initSource matches, so the next launch opens
				// this fragment directly. A tag matching no case sets no fragment, and since
				// isStart is already false, no retry happens in this activity instance.
				deviceMode = "ms6612d";
				switchConent(new Main6612DFragment(), mAliasName + "("
						+ getString(R.string.connected) + ")");
				BLEDevice mBLEDevice = new BLEDevice(mDeviceAddress, mDeviceName,
						mAliasName, deviceMode);
				if (shConfig.IsExistDevice(mBLEDevice)) {
					shConfig.udateDevice(mBLEDevice);
				}
				break;
			case "6252":
				deviceMode = "ms6252a";
				switchConent(new Main6252AFragment(), mAliasName + "("
						+ getString(R.string.connected) + ")");
				mBLEDevice = new BLEDevice(mDeviceAddress, mDeviceName,
						mAliasName, deviceMode);
				if (shConfig.IsExistDevice(mBLEDevice)) {
					shConfig.udateDevice(mBLEDevice);
				}
				break;
			case "2225":
				deviceMode = "ms2225d";
				switchConent(new Main2225AFragment(), mAliasName + "("
						+ getString(R.string.connected) + ")");
				mBLEDevice = new BLEDevice(mDeviceAddress, mDeviceName,
						mAliasName, deviceMode);
				if (shConfig.IsExistDevice(mBLEDevice)) {
					shConfig.udateDevice(mBLEDevice);
				}
				break;
		}
	}

	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// Returns quietly when the service reports no services.
		if (gattServices == null)
			return;
		for (BluetoothGattService gattService : gattServices) {
			gattService.getType();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				gattCharacteristic.getPermissions();
				gattCharacteristic.getProperties();
				// Every service is scanned, so if several services expose this UUID, notifications
				// are enabled on each match.
				if (gattCharacteristic.getUuid().toString()
						.equals(UUID_READ_DATA)) {
					Log.e("success", "success");
					// From here the device's notifications arrive as data-available broadcasts and
					// reach displayData.
					mBluetoothLeService.setCharacteristicNotification(
							gattCharacteristic, true);
					Log.i("success", gattCharacteristic.getUuid().toString());
				}
			}

		}
	}
}
