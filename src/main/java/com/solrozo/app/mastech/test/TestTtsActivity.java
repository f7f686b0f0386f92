/*
 * Lets a user type text and hear it spoken by Android's text-to-speech engine. onCreate builds a
 * TextSpeaker, which starts the engine. Its init callback enables the speak button only once
 * English is set, and each click sends the trimmed text to the engine. onDestroy stops the engine
 * and shuts it down.
 */
package com.solrozo.app.mastech.test;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solrozo.app.mastech.R;

import java.util.Locale;

public class TestTtsActivity extends Activity {

    private static final String TAG = "MainActivity";

    private EditText mEditText;
    private Button mBtn;
    private TextSpeaker mTextSpeaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_tts);
        init();
    }

    private void init () {
        mTextSpeaker = new TextSpeaker(this);
        mBtn = (Button) findViewById(R.id.button);
        // Kept disabled until the engine's onInit callback in TextSpeaker confirms that English is
        // usable, so speaking is not tried before then.
        mBtn.setEnabled(false);
        mEditText = (EditText) findViewById(R.id.edittext);

        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textToSpeak = mEditText.getText().toString().trim();
                mTextSpeaker.speak(textToSpeak);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping and then shutting down releases the engine that TextSpeaker started.
        TextToSpeech tts = mTextSpeaker.getTts();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Non-static inner class, so its callback can enable the activity's button and use the
     * activity's log tag.
     */
    public class TextSpeaker {

        private Context context;
        private TextToSpeech tts = null;

        public TextSpeaker(Context c) {
            context = c;
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

                @Override
                public void onInit(int status) {
                    // Any status other than success leaves the button disabled and shows no
                    // message.
                    if (status == TextToSpeech.SUCCESS) {
                        int result = tts.setLanguage(Locale.ENGLISH);
                        // Missing or unsupported English also leaves the button disabled, and a
                        // toast is shown instead.
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(context, "语言不可用!", Toast.LENGTH_SHORT).show();
                        } else {
                            mBtn.setEnabled(true);
                            Log.e(TAG, "语言可用!");
                        }
                    }
                }
            });

        }

        public TextToSpeech getTts() {
            return tts;
        }

        public void setTts(TextToSpeech tts) {
            this.tts = tts;
        }

        public void speak(String text) {
            // QUEUE_FLUSH drops whatever is playing or queued, so each click replaces earlier
            // speech.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            Log.e(TAG, "SPEAK");
        }
    }
}
