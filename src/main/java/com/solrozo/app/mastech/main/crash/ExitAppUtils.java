package com.solrozo.app.mastech.main.crash;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open activities so that they can be closed together.
 */
public class ExitAppUtils {
    private static final ExitAppUtils INSTANCE = new ExitAppUtils();
    private final List<Activity> mActivityList = new ArrayList<Activity>();

    private ExitAppUtils() {
    }

    public static ExitAppUtils getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        mActivityList.add(activity);
    }
}
