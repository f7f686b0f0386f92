/*
 * Lets the user pick table or meter display mode with two switches that act as a radio pair, and
 * stores the choice in the shared SettingConfig. Only the switch that is on is enabled, so the
 * user can only turn it off. That switch's listener then disables it, enables and checks the other
 * switch, and writes the new mode.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SettingConfig;
import com.solrozo.app.mastech.main.view.SwitchButton;

public class DisplayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_display);

        TextView topTv = (TextView) findViewById(R.id.topTv);
        topTv.setText(R.string.device_more_activity_display);

        final SwitchButton tableSb = (SwitchButton) findViewById(R.id.sb1);
        final SwitchButton meterSb = (SwitchButton) findViewById(R.id.sb2);

        final SettingConfig config = CrashApplication.getSettingConfig();

        // The initial state mirrors the stored mode: the active switch is checked and enabled, and
        // the other is unchecked and disabled.
        if (config.isTableDisplayMode()) {
            tableSb.setChecked(true);
            tableSb.setEnabled(true);
            meterSb.setChecked(false);
            meterSb.setEnabled(false);
        } else {
            tableSb.setChecked(false);
            tableSb.setEnabled(false);
            meterSb.setChecked(true);
            meterSb.setEnabled(true);
        }


        tableSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b != compoundButton.isChecked())
                    return;
                // Only turning this switch off has an effect. Checking meterSb fires meterSb's
                // listener with true, which does nothing there, so the two listeners do not keep
                // triggering each other.
                if (!b) {
                    tableSb.setEnabled(false);
                    meterSb.setEnabled(true);
                    meterSb.setChecked(!b);
                    config.setDisplayMode(false);

                }
            }
        });
        meterSb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b != compoundButton.isChecked())
                    return;
                // Mirrors the table case: turning meter off enables and checks the table switch
                // and stores table mode as true.
                if (!b) {
                    meterSb.setEnabled(false);
                    tableSb.setEnabled(true);
                    tableSb.setChecked(!b);
                    config.setDisplayMode(true);

                }
            }
        });


        findViewById(R.id.module_a_3_return_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
