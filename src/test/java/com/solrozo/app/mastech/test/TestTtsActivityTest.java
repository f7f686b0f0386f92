/*
 * Checks with Robolectric that TestTtsActivity keeps its speak button disabled until its
 * TextToSpeech engine reports a successful init, and then speaks the typed text. The test fires
 * that init by hand through the shadow's listener, so the button checks on either side of that
 * call fix the order.
 */
package com.solrozo.app.mastech.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.EditText;

import com.solrozo.app.mastech.R;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TestTtsActivityTest {

    @Test
    public void speaksTypedTextOnceEngineIsReady() {
        // Registered before setupActivity, so any English check made by the engine that the
        // activity creates finds it available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        TestTtsActivity a = Robolectric.setupActivity(TestTtsActivity.class);
        Button speak = a.findViewById(R.id.button);
        assertFalse(speak.isEnabled());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Passing SUCCESS by hand stands in for the engine becoming ready.
        Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(speak.isEnabled());

        ((EditText) a.findViewById(R.id.edittext)).setText("  twelve volts ");
        speak.performClick();
        // The spoken text has lost its outer spaces: "  twelve volts " comes out as "twelve
        // volts".
        assertEquals("twelve volts", Shadows.shadowOf(tts).getLastSpokenText());
    }
}
