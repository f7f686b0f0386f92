/*
 * Runs a Bluetooth LE search started by the search button, looking for advertised names from a
 * fixed list. The first match opens DeviceScanActivity1 and finishes the hosting activity. A scan
 * that finds nothing within ten seconds opens AboutActivity instead. While a scan runs, a timer
 * ticks every 100 ms and a main-thread handler turns the search image 10 degrees per tick. onStop
 * ends a running scan and remembers it; onResume asks to turn Bluetooth on if it is off and
 * restarts a remembered scan.
 */
package com.solrozo.app.mastech.main.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrozo.app.mastech.bluetooth.le.DeviceScanActivity1;
import com.solrozo.app.mastech.main.AboutActivity;
import com.solrozo.app.mastech.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoginFragment extends Fragment {
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from the start of a scan until its timeout or a stop. It decides the button state and
     * whether the needle handler turns the image.
     */
    private boolean mScanning = false;
    /**
     * Set by the first matching scan result and never cleared, so later results and the timeout do
     * not navigate a second time.
     */
    private boolean mfound = false;
    /** Set when the user declines to turn Bluetooth on, so the resume that follows does not ask again. */
    private boolean mDeclined = false;
    /** Set when onStop stops a running scan, so onResume starts it again. */
    private boolean mScanStopped = false;
    private Handler mHandler;

    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;

    private static final String DEVICE_NAME = "bde spp dev";
    private Timer timer = null;

    View view;
    public ImageView iv_login_search;
    public Button SearchButton;                         //搜索设备按钮
    private float degree = 0f;                          //扫描动画旋转角度

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must be inflated before initView looks up its views. initSource then sets up
        // the adapter, mHandler and timer that scanning relies on.
        view = inflater.inflate(R.layout.login_frag, null);
        initView();
        initLoaction();
        initSource();
        return view;
    }

    public void onPause() {
        super.onPause();
        Log.e("hacktao","onPause");
    }
    public void onResume() {
        super.onResume();
        // Asks the user to turn Bluetooth on each time the fragment resumes while it is off, except
        // the resume right after the user declined. The answer comes back in onActivityResult with
        // REQUEST_ENABLE_BT.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && !mDeclined) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        // Clearing the flag here means a decline skips only the one resume that follows the
        // prompt.
        mDeclined = false;
        // A scan stopped by onStop restarts only if Bluetooth is on; otherwise the flag stays set
        // for a later resume.
        if (mScanStopped && mBluetoothAdapter.isEnabled()) {
            mScanStopped = false;
            scanLeDevice(true);
        }
        Log.e("hacktao","onresume");
    }
    public void onStop() {
        super.onStop();
        // Stops the scan, its timeout and the needle timer; onResume starts a stopped scan again.
        mScanStopped = mScanning;
        if (mBluetoothAdapter != null) {
            scanLeDevice(false);
        }
        Log.e("hacktao","onStop");
    }

    private void initSource(){
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            //Quit the app now
            getActivity().finish();
        }
        // 初始化Bluetooth adapter, 通过蓝牙管理器得到一个参考蓝牙适配器
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // 检查设备上是否支持蓝牙
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }
        // mHandler is created on the thread running onCreateView, so the timeout runnable it posts
        // runs on that thread too.
        mHandler = new Handler();
        timer = new Timer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            mDeclined = true;
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //按钮初始化
    private void initView(){
        iv_login_search = (ImageView) view.findViewById(R.id.iv_login_search);
        SearchButton = (Button) view.findViewById(R.id.searchButton);
        SearchButton.setOnClickListener(new View.OnClickListener() {            //点击后开始扫描设备
            @Override
            public void onClick(View v) {
                // Scans only if Bluetooth is already on. Otherwise bluetoothAdapterIsEnabled shows
                // the enable prompt, and the user must press the button again once Bluetooth is
                // on.
                if(bluetoothAdapterIsEnabled()) {
                    scanLeDevice(true);
                }
            }
        });
    }

    // 定位初始化
    private void initLoaction(){


    }

    // 蓝牙扫描主函数
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    stopTimer();
                    Log.e("hacktao", "search timeout...");
                    if (!mfound && getActivity() != null) {   //判断是否找到了设备
                        Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
                        startActivity(aboutIntent);
                        getActivity().finish();
                    }
                }
            }, SCAN_PERIOD);
            // The timeout is posted before the scan starts, so the else branch, which clears every
            // pending message of mHandler, also cancels it and prevents the navigation.
            mScanning = true;
            startTimer();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mHandler.removeCallbacksAndMessages(null);
            stopTimer();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Runs in both branches so the button reflects mScanning at once.
        invalidateButton();
    }

    public void startTimer(){
        // A null timer means stopTimer ran. A cancelled Timer refuses new tasks, so a new one is
        // built.
        if(timer == null ) {
            timer = new Timer();
        }
        // Ticks every 100 ms, starting now, on the Timer's own thread. NeedleTask only posts a
        // message, so the image itself is changed on the handler's thread.
        timer.schedule(new NeedleTask(), 0, 100);
    }

    public void stopTimer(){
        if (timer != null){
            timer.cancel();		        //退出计时器
            timer.purge();
            timer = null;
        }
    }

    //当手机蓝牙未开启时，开启蓝牙
    private boolean bluetoothAdapterIsEnabled(){
        // 使用蓝牙管理器得到一个静态的bluetoothAdapter
        BluetoothManager mBluetoothManager = (BluetoothManager) getContext()
                .getSystemService(getContext().BLUETOOTH_SERVICE);
        // Reads the adapter again from the system service and stores it in the shared field before
        // checking it.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        Log.v("MainActivity", "start bluetooth"+mBluetoothAdapter.isEnabled());
        if (mBluetoothAdapter.isEnabled()) {
            return true;
        } else {
            // Intent to enable Bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            Log.v("MainActivity", "enble");
            return false;
        }

    }

    //是否使开始按钮可以使用
    public boolean invalidateButton(){
        // While a scan runs, the button is disabled and shows the scanning label. Once the scan
        // ends, the button is enabled again and the label is left as it is.
        if (!mScanning){
            SearchButton.setEnabled(true);
        } else {
            SearchButton.setEnabled(false);
            SearchButton.setText(R.string.first_start_scaning);
        }
        return true;
    }


    //是否是支持的设备名称
    private boolean checkDeviceName(String deviceName){
        // A switch on a null String throws, so unnamed devices are rejected first.
        if (deviceName == null) {
            return false;
        }
        // Matches exactly and case-sensitively against six fixed names.
        switch (deviceName) {
            case "bde spp dev":
            case "MS2225A":
            case "MS2225D":
            case "MS6252A":
            case "MS6252D":
            case "MS6612D":
                return true;
            default:
                return false;
        }
    }

    /*
* 扫描设备的回调
* */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Results can keep arriving after a match; the mfound check lets only the first one
            // start DeviceScanActivity1.
            if (device != null && checkDeviceName(device.getName()) && !mfound) {
                Log.e("tao", "devicename1:" + device.getName());
                mfound = true;
                //实现跳转
                Intent scanIntent = new Intent(getActivity(), DeviceScanActivity1.class);
                startActivity(scanIntent);
                getActivity().finish();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Runs on the Timer thread and only signals handler, which updates the view.
     */
    private class NeedleTask extends TimerTask{
        public void run() {
            handler.sendEmptyMessage(0);
        }

    }

    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // Each tick adds 10 degrees until the angle reaches 360, then resets it to 0, so one
            // turn takes 37 ticks, about 3.7 s. Start and end angles are equal and fillAfter keeps
            // the result, so the image jumps to the new angle and stays there. Ticks that arrive
            // after the scan ends do nothing.
            if(mScanning){
                if(degree>=360) {degree = 0f;}
                else {degree += 10f;}
                RotateAnimation rotateAnimation = new RotateAnimation(degree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); //旋转动画
                rotateAnimation.setDuration(1000);
                rotateAnimation.setFillAfter(true);
                iv_login_search.startAnimation(rotateAnimation); //动画开始
            }
        }
    };
}
