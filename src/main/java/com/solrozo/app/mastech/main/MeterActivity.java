package com.solrozo.app.mastech.main;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.LCDSegment;

public class MeterActivity extends Activity{

	private LCDSegment lcddata;
	private int rxCount = 0;
	TextView MeterRxCount;
	TextView MeterFunction;
	TextView MeterNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meter);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.connected);

		lcddata = new LCDSegment();
		
		MeterNumber = (TextView)findViewById(R.id.textNumber1);
		MeterRxCount = (TextView)findViewById(R.id.textRxCount1);
		MeterFunction = (TextView)findViewById(R.id.tv_state_hint);
		
		MeterNumber.setBackgroundColor(Color.BLACK);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.meter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only 18-byte packets are accepted; any other length is dropped without touching the display.
	 * Parsing, the counter and the views are all updated on the UI thread, so a packet that
	 * arrives meanwhile cannot change the reading being shown.
	 */
	public void onCharacteristicChanged(final byte[] data) {
		if (data.length == 18){
			 runOnUiThread(new Runnable() {
				 public void run() {
					 lcddata.parseLCDData(data);
					 rxCount++;
					 MeterNumber.setText(lcddata.stringLcdNumber);
					 MeterFunction.setText(lcddata.stringLcdFunction + ": " + lcddata.stringLcdUnit);
				 }
			});			
		 }
	}
	
	/**
	 * The posted runnable is empty, so an RSSI reading changes nothing on screen.
	 */
	public void OnReadRemoteRssi(int rssi) {
		 runOnUiThread(new Runnable() {
			 public void run() {
			 }
		});	
	}

}
