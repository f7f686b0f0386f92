/*
 * Saves two devices, updates one through udateDevice, then reads everything through a new SHConfig
 * on the same context to prove the changes were persisted.
 */
package com.solrozo.app.mastech.main.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.solrozo.app.mastech.main.data.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SHConfigTest {

    @Test
    public void devicesSurviveANewInstanceAndAliasUpdateChangesOnlyAliasAndMode() {
        Context app = RuntimeEnvironment.getApplication();
        SHConfig config = new SHConfig(app);
        config.addDevice(new BLEDevice("00:11:22:33:44:55", "MS2225A", "MS2225A"));
        config.addDevice(new BLEDevice("66:77:88:99:AA:BB", "MS6252A", "Other", "6252"));

        // The update carries a different device name plus a new alias and mode. The assertions
        // show that only alias and mode are taken, and the stored name stays MS2225A.
        config.udateDevice(new BLEDevice("00:11:22:33:44:55", "renamed?", "Bench", "2225"));

        SHConfig reread = new SHConfig(app);
        BLEDevice d = reread.getCurrentDevice("00:11:22:33:44:55");
        assertEquals("MS2225A", d.deviceName);
        assertEquals("Bench", d.aliasName);
        assertEquals("2225", d.deviceMode);
        assertEquals("Other", reread.getCurrentDevice("66:77:88:99:AA:BB").aliasName);
        // IsExistDevice matches on address and device name together: the same address with another
        // name is reported absent.
        assertTrue(reread.IsExistDevice(new BLEDevice("66:77:88:99:AA:BB", "MS6252A", "")));
        assertFalse(reread.IsExistDevice(new BLEDevice("66:77:88:99:AA:BB", "MS2225A", "")));
    }
}
