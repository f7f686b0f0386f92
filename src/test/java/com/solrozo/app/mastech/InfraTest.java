package com.solrozo.app.mastech;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.solrozo.app.mastech.main.crash.CrashApplication;

@RunWith(RobolectricTestRunner.class)
public class InfraTest {
    @Test public void app() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CrashApplication);
        assertEquals("Mastech", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertNotNull(CrashApplication.getSettingConfig());
        androidx.fragment.app.FragmentActivity a = org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        assertNotNull(a);
    }
}
