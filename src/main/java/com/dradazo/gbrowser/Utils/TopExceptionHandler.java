/*
 * Writes a plain-text crash report for an uncaught exception, then passes the exception on to the
 * handler that was the default when this object was built. The report holds device fields from
 * Build, the app version read through the activity's view holder, the exception, its stack trace
 * and its direct cause. It is logged and appended to a per-day file in the app's private storage
 * before being forwarded, so the platform's normal crash handling still runs afterwards.
 */
package com.dradazo.gbrowser.Utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dradazo.gbrowser.activities.GbrowserActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TopExceptionHandler
        implements Thread.UncaughtExceptionHandler {

    private static final String TAG = TopExceptionHandler.class.getSimpleName();

    /**
     * Default handler current at construction time; uncaughtException forwards to it last. If this
     * object were built after being installed as the default, it would capture and call itself.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    private GbrowserActivity app = null;

    public TopExceptionHandler(GbrowserActivity app) {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement[] stacktrace = e.getStackTrace();
        StringBuilder reportBuilder = new StringBuilder();

        String brand = Build.BRAND;
        String model = Build.MODEL;
        String androidSdk = Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
        // Formatted as name(code) with no space, read through the activity, so the activity's view
        // holder must still be reachable at crash time.
        String apkVersion = app.getViewHolder().getVersionName(app.getCtx()) + "(" +
                app.getViewHolder().getVersionCode(app.getCtx()) + ")";

        String timestamp = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss", Locale.getDefault()).format(new Date());

        reportBuilder.append("--------- ").append(timestamp).append(" ---------").append("\n\n");
        reportBuilder.append("--------- Mobile and APP Information ---------").append("\n\n");
        reportBuilder.append("    Mobile Brand: ").append(brand).append("\n");
        reportBuilder.append("    Mobile Model: ").append(model).append("\n");
        reportBuilder.append("    Android Sdk: ").append(androidSdk).append("\n");
        reportBuilder.append("    Apk Project Name: ").append("[DQVNZ-8D]").append("\n");
        reportBuilder.append("    Apk Version: ").append(apkVersion).append("\n\n");

        reportBuilder.append("-------------------------------").append("\n\n");

        reportBuilder.append("--------- Exception Information ---------").append("\n\n");
        reportBuilder.append("    ").append(e.toString()).append("\n\n");

        reportBuilder.append("-------------------------------").append("\n\n");
        reportBuilder.append("--------- Stack trace ---------").append("\n\n");
        for (StackTraceElement stackTraceElement : stacktrace) {
            reportBuilder.append("    ").append(stackTraceElement.toString()).append("\n");
        }
        reportBuilder.append("-------------------------------").append("\n\n");
        reportBuilder.append("--------- Cause ---------").append("\n\n");

        // Only the direct cause is written; deeper causes in the chain are not walked. With no
        // cause, the Cause header is still written, followed by an empty section.
        final Throwable cause = e.getCause();
        if (cause != null) {
            reportBuilder.append(cause.toString()).append("\n\n");
            final StackTraceElement[] causeStackTrace = cause.getStackTrace();
            for (final StackTraceElement stackTraceElement : causeStackTrace) {
                reportBuilder.append("    ").append(stackTraceElement.toString()).append("\n");
            }
        }
        reportBuilder.append("-------------------------------").append("\n\n");

        Log.d(TAG, "uncaughtException report: \n" + reportBuilder);

        try {
            // The name depends only on the day, so every crash in one calendar day goes into the
            // same file, and MODE_APPEND adds each report after the earlier ones instead of
            // overwriting them.
            String fileName = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());
            FileOutputStream trace = app.openFileOutput(
                    fileName + "_error.trace", Context.MODE_APPEND);
            try {
                trace.write(reportBuilder.toString().getBytes());
            } finally {
                // Closing in finally releases the stream even when the write throws; that
                // IOException is then caught below and only logged.
                trace.close();
            }
        } catch (IOException ioe) {
            Log.d(TAG, "Create or update error trace failed!!");
        }

        // Runs whether or not the file write succeeded, so saving the report never stops the
        // default handling of the crash.
        defaultUEH.uncaughtException(t, e);
    }
}
