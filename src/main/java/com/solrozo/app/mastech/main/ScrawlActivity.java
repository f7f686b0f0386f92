/*
 * Shows a bitmap on a ScrawlView drawing surface, with the FILE_DATE extra as the title. The
 * bitmap is handed over through the static sTargetBitmap, so a caller must set it before starting
 * this activity. The two toolbar buttons toggle the drawing tools and forward the OK action to the
 * view. onDestroy clears the field and recycles the bitmap.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.view.ScrawlView;

public class ScrawlActivity extends Activity {
	
	private static final String TAG = "ScrawlActivty";
	private static final boolean D = true;
	public static Bitmap sTargetBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no bitmap handed in, the activity asks to finish.
		if (sTargetBitmap == null) {
			finish();
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scrawl);
		
		Intent intent = getIntent();
		String filename = intent.getStringExtra("FILE_DATE");
		TextView ct = (TextView)findViewById(R.id.topTv);
		ct.setText(filename);
		findViewById(R.id.tv_edit).setVisibility(View.INVISIBLE);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout1);
		final ScrawlView scrawlView = new ScrawlView(this);
		scrawlView.setScrawlBackground(sTargetBitmap);
		ll.addView(scrawlView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		findViewById(R.id.tableImgBtn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Shows the toolbar when it is hidden and hides it when it is shown.
				scrawlView.toogleToolBar(!scrawlView.isToolBarVisible());
			}
		});
		findViewById(R.id.chartImgBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrawlView.onOKClick(v);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared before the bitmap is recycled, so a later start cannot pick up the
		// recycled bitmap and must set a fresh one.
		Bitmap bp = sTargetBitmap;
		sTargetBitmap = null;
		if (bp != null && !bp.isRecycled()) {
			bp.recycle();
			System.gc();
		}
	}
	
	

}
