/*
 * Checks the unit-to-word lookup: listed unit symbols map to spoken English words, an unlisted
 * symbol such as dB comes back unchanged, and null input returns null.
 */
package com.solrozo.app.mastech.main.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCenterUtilTest {

    @Test
    public void knownUnitsGiveTheirSpokenWordOthersPassThrough() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("millivolts", DataCenterUtil.getEnglishUnit("mV", c));
        assertEquals("kilohms", DataCenterUtil.getEnglishUnit("kΩ", c));
        assertEquals("degrees Celsius", DataCenterUtil.getEnglishUnit("°C", c));
        assertEquals("dB", DataCenterUtil.getEnglishUnit("dB", c));
        assertNull(DataCenterUtil.getEnglishUnit(null, c));
    }
}
