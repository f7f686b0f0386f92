package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrozo.app.mastech.R;

public class AboutActivity extends Activity {
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.page_about);
        this.mContext = this;

        initView();
        initSource();

    }

    private void initView() {
        ImageView logoIv=(ImageView) findViewById(R.id.about_app_icon);
        logoIv.setImageResource(R.mipmap.ic_launcher);
        TextView tv = (TextView) findViewById(R.id.about_line0);
        tv.setText(R.string.app_name);
        tv = (TextView) findViewById(R.id.about_line1);
        tv.setText(R.string.company_website);

        // The listener runs for touch events on this line and starts the intent each time it runs.
        // Returning false leaves the event unconsumed.
        tv.setOnTouchListener(new JumpWebListener());
        // setFlags replaces all of the paint's flags with the underline flag alone.
        tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv = (TextView) findViewById(R.id.about_line2);
        tv.setText(R.string.app_copyright);
    }

    private void initSource() {
    }

    class JumpWebListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The URI comes from the same string resource that is shown as the line's text.
            Uri uri = Uri.parse(getString(R.string.company_website));
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
            return false;
        }
    }
}
