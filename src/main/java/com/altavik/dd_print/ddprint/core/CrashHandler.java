/*
 * Installs itself once as the process-wide uncaught-exception handler and remembers the handler
 * that was there before. When a crash happens, it formats the stack trace, posts it with the
 * device's DDID from a helper thread, waits a bounded time, and then passes the exception on.
 * setCrashHandler must have run first so that context is available to BasicUtils.getDDID.
 */
package com.altavik.dd_print.ddprint.core;

import android.content.Context;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Default uncaught-exception handler: posts the stack trace to DDPort._CRASH_URL, then hands the
 * exception on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Eagerly created singleton, so getInstance always returns the same handler.
     */
    private static final CrashHandler crashHandler = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return crashHandler;
    }

    public void setCrashHandler(Context context) {
        this.context = context;
        // The check stops a second call from storing this handler as its own predecessor, which
        // would make uncaughtException call itself in a loop.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        final String content = trace.toString();
        // The post runs on its own thread because a crash on the main thread would otherwise do
        // network I/O there, which Android rejects.
        Thread post = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(DDPort._CRASH_URL).openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(("ddid=" + URLEncoder.encode(BasicUtils.getDDID(context), "UTF-8")
                            + "&content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
                    out.close();
                    // Reading the status forces the request to complete; the reply itself is
                    // ignored.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        post.start();
        try {
            // The join caps the wait at 5 s so that the crash continues to the previous handler
            // even if the server hangs.
            post.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Forwarding lets the platform's handler finish the crash; when there was no earlier
        // handler, nothing more happens here.
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
    }
}
