/*
 * Records uncaught exceptions to disk before the process dies. instance() makes the single handler
 * and installs it as the default. The constructor keeps whatever default handler existed before,
 * so uncaughtException can log, write the crash file through saveCrashLog, then pass the exception
 * to that earlier handler, or kill the process when there was none.
 */
package com.teldavo.ble.util;

import android.content.Context;
import android.util.Log;

import com.teldavo.ble.app.AppConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught-exception handler: writes the stack trace to a file in the app's log folder, then
 * hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private static CrashHandler INSTANCE;

    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(Context context) {
        this.context = context;
        // Read in the constructor, before instance() installs this object, so it holds the earlier
        // handler and not this one; otherwise passing the exception on would call back into
        // itself.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Only the first call makes and installs the handler; later calls return it unchanged,
     * whatever context they pass.
     */
    public static synchronized CrashHandler instance(Context context) {
        if (INSTANCE == null) {
            // Keeps the application context, which lives as long as the process.
            INSTANCE = new CrashHandler(context.getApplicationContext());
            Thread.setDefaultUncaughtExceptionHandler(INSTANCE);
        }
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        // Any failure to write is caught inside, so the exception is still passed on below.
        saveCrashLog(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) {
        String logPath = AppConfig.getLogPath();
        // No log folder means no file is written.
        if (logPath == null) {
            return;
        }
        File dir = new File(logPath);
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        Date now = new Date();
        // Named from the same instant as the time line; FileWriter overwrites, so two crashes in
        // one second end in one file.
        String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".log";
        try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, name)))) {
            pw.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            pw.println("version: " + AppUtils.getVersionName(context));
            pw.println("device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                    + " (API " + android.os.Build.VERSION.SDK_INT + ")");
            pw.println("thread: " + thread.getName());
            ex.printStackTrace(pw);
        } catch (Exception e) {
            // Only logged, so the exception still reaches the earlier handler.
            Log.e(TAG, "could not write crash log", e);
        }
    }
}
