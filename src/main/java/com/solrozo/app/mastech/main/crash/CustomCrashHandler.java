/*
 * Records uncaught exceptions on any thread. setCustomCrashHanler keeps a context and the current
 * default handler, then installs the singleton in its place. On a crash the handler logs the
 * exception, appends its stack trace to crash.log in the files directory, and passes the exception
 * on to the saved handler.
 */
package com.solrozo.app.mastech.main.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Becomes the uncaught-exception handler: writes the crash to crash.log in the app's files folder,
 * then hands the exception on to the handler that was there before.
 */
public class CustomCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CustomCrashHandler";
    private static final CustomCrashHandler INSTANCE = new CustomCrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CustomCrashHandler() {
    }

    public static CustomCrashHandler getInstance() {
        return INSTANCE;
    }

    public void setCustomCrashHanler(Context context) {
        mContext = context;
        // Read before the replacement, so chaining reaches the earlier handler and not this one.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception", ex);
        // Append mode keeps earlier crashes in the file. Any write failure is only logged, so the
        // chaining below still runs.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(mContext.getFilesDir(), "crash.log"), true))) {
            ex.printStackTrace(writer);
        } catch (Exception e) {
            Log.e(TAG, "crash not recorded", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
