/*
 * Drives RenameActivity under Robolectric with the three intent extras it reads, types a new alias
 * into the rename field and taps the edit view. It then checks that the screen finishes and
 * whether the alias reached the stored device list. Each test goes through the rename helper and
 * differs only in whether the device was registered in the shared config beforehand.
 */
package com.solrozo.app.mastech.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.solrozo.app.mastech.R;
import com.solrozo.app.mastech.main.crash.CrashApplication;
import com.solrozo.app.mastech.main.crash.SHConfig;
import com.solrozo.app.mastech.main.data.BLEDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenameActivityTest {

    /**
     * Asserts that the field is prefilled with the alias before typing, so a screen that ignored
     * OTHER_NAME fails here. It returns the activity after the click so callers can check
     * finishing and storage.
     */
    private RenameActivity rename(String address, String name, String alias, String typed) {
        Intent in = new Intent().putExtra("DEVICE_NAME", name)
                .putExtra("DEVICE_ADDRESS", address).putExtra("OTHER_NAME", alias);
        RenameActivity a = Robolectric.buildActivity(RenameActivity.class, in).setup().get();
        EditText et = a.findViewById(R.id.et_rename);
        assertEquals(alias, et.getText().toString());
        et.setText(typed);
        a.findViewById(R.id.tv_edit).performClick();
        return a;
    }

    @Test
    public void savedDeviceTakesTypedAlias() {
        // Registers the address in the application-wide config first, so the rename has a known
        // device to update.
        CrashApplication.getConfig().addDevice(new BLEDevice("00:11:22:33:44:55", "MS2225A", "MS2225A", "2225"));

        RenameActivity a = rename("00:11:22:33:44:55", "MS2225A", "MS2225A", "Bench meter");

        assertTrue(a.isFinishing());
        assertEquals("Bench meter", CrashApplication.getConfig().getCurrentDevice("00:11:22:33:44:55").aliasName);
        // A new SHConfig on the activity context reads storage again, so this proves the alias was
        // persisted and not only changed in the shared in-memory config.
        assertEquals("Bench meter", new SHConfig(a).getCurrentDevice("00:11:22:33:44:55").aliasName);
    }

    @Test
    public void unknownDeviceIsNotSaved() {
        // No addDevice call here, so the address is unknown; the assertion below shows that
        // renaming must not add it.
        RenameActivity a = rename("66:77:88:99:AA:BB", "MS6252A", "MS6252A", "Other");

        assertTrue(a.isFinishing());
        assertFalse(CrashApplication.getConfig().IsExistDevicebyAds("66:77:88:99:AA:BB"));
    }
}
