/*
 * Shows the static help page layout without a title bar; the screen handles no input of its own.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.solrozo.app.mastech.R;

public class HelpActivity extends Activity {

	private Context mContext;
	private int company;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_help);
		mContext = this;
	}
}
