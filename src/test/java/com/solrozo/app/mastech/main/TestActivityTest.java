/*
 * Starts TestActivity, completes its text-to-speech init by hand, clicks the view next to the
 * speech info field and checks the text that was spoken.
 */
package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;

import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;

import com.solrozo.app.mastech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void speakButtonSpeaksSampleReadingWithUnitWord() {
        TestActivity a = Robolectric.setupActivity(TestActivity.class);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Delivers init success through the listener the shadow captured, so the activity sees a
        // ready engine before the click.
        Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        ViewGroup root = (ViewGroup) a.findViewById(R.id.et_speek_info).getParent();
        // The button is found by position, as the second child of the field's parent, so
        // reordering that layout breaks this lookup.
        root.getChildAt(1).performClick();

        assertEquals(" 0.000" + a.getString(R.string.Volt), Shadows.shadowOf(tts).getLastSpokenText());
    }
}
