/*
 * Test screen that speaks a reading decoded from a fixed frame. onCreate creates a TtsUtil engine
 * and only logs its init status. speakInfo converts a hard-coded hex string to bytes and parses
 * them with LCDSegment2225d. It maps the parsed unit through DataCenterUtil.getEnglishUnit and
 * speaks the number plus unit in the device locale's language. onDestroy shuts the engine down.
 */
package com.solrozo.app.mastech.main;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.bluetooth.le.LCDSegment2225d;
import com.solrozo.app.mastech.main.data.DataCenterUtil;
import com.solrozo.app.mastech.utils.DataUtil;
import com.solrozo.app.mastech.utils.Lg;
import com.solrozo.app.mastech.utils.TtsUtil;

import java.util.Arrays;

/**
 * Theme:<测试类>
 *
 */

public class TestActivity extends Activity {


    EditText editText;
    TtsUtil ttsUtil;

    private TextToSpeech mSpeech = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        editText = (EditText)findViewById(R.id.et_speek_info);

        ttsUtil = new TtsUtil();

        ttsUtil.initSound(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Lg.d("TtsUtil", "ttsUtil.initSound status:" + status);
            }
        });


    }

    @Override
    protected void onDestroy() {
        // The engine holds a service binding; shutdown releases it before the activity goes away.
        ttsUtil.getSpeech().shutdown();
        super.onDestroy();
    }

    /**
     * Each call re-parses the same constant frame, so every tap produces the same number and unit.
     * The result is spoken through the engine created in onCreate.
     */
    public void speakInfo(View view){
        String text =  editText.getText().toString();
        Integer unit = DataCenterUtil.EnglishRes.get("V");


        String s = "5520027722250115ff00004000a00600000000feff00000000feff000000001b";
        byte[] loadData1 = DataUtil.hexString2ByteArray(s);
        System.out.println(Arrays.toString(loadData1));

        LCDSegment2225d lcdSegment2225d = new LCDSegment2225d("");
        lcdSegment2225d.parseLCDData(loadData1);

        // Language code of the current configuration locale, passed to makeSound so the speech
        // follows the device language.
        String language = getResources().getConfiguration().locale.getLanguage();

        // Converts the parsed unit string to its English form, using this activity as context,
        // before it is appended to the parsed number.
        String stringLcdUnit = DataCenterUtil.getEnglishUnit(lcdSegment2225d.stringLcdUnit, TestActivity.this);

        TtsUtil.makeSound(language,lcdSegment2225d.stringLcdNumber+ stringLcdUnit, ttsUtil.getSpeech(), true);

        System.out.println(stringLcdUnit +"--stringLcdUnit---"+lcdSegment2225d.stringLcdNumber+lcdSegment2225d.stringLcdUnit);




    }


}
