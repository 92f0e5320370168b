/*
 * Runs each HTTP call on a new thread, and send does the work. If there are parameters, send
 * builds a form-encoded or multipart body, checks for a 2xx status, and returns either the body as
 * a UTF-8 String or a temp File. start turns that outcome into Handler messages, so the Handler's
 * looper thread receives the results in order: 40961 alone on failure, or 40962 carrying the
 * result, followed by 40963 for downloads.
 */
package com.altavik.dd_print.ddprint.net;

import android.os.Handler;

import com.altavik.dd_print.ddprint.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP client. Each request runs on its own thread and answers through the caller's Handler:
 * 40962 with the body (a File for downloads), 40961 on failure, 40963 after a finished download.
 */
public class RequestX {

    public RequestX() {
    }

    public void request(String url, Handler handler) {
        // With no params, no body is written and the connection goes out as a GET.
        start(url, null, false, false, handler);
    }

    public void request(String url, HashMap<String, Object> params, Handler handler) {
        start(url, params, false, false, handler);
    }

    public void requestWithFile(String url, HashMap<String, Object> params, Handler handler) {
        start(url, params, true, false, handler);
    }

    public void requestDownload(String url, HashMap<String, Object> params, Handler handler) {
        start(url, params, false, true, handler);
    }

    public void requestDownloadApk(String url, HashMap<String, Object> params, Handler handler) {
        // Behaves exactly like requestDownload.
        start(url, params, false, true, handler);
    }

    /**
     * Nothing is cancelled or reused; each call spawns an independent thread, and replies from
     * several calls can arrive in any order.
     */
    private void start(final String url, final HashMap<String, Object> params, final boolean multipart, final boolean download, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = send(url, params, multipart, download);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(40961);
                    return;
                }
                handler.sendMessage(handler.obtainMessage(40962, result));
                // For downloads, 40963 follows 40962, so a handler can act on the File first and
                // treat 40963 as completion.
                if (download) handler.sendEmptyMessage(40963);
            }
        }).start();
    }

    private static Object send(String url, HashMap<String, Object> params, boolean multipart, boolean download) throws IOException {
        // The URL is escaped before use, so callers can pass raw spaces or non-ASCII text in query
        // strings.
        HttpURLConnection connection = (HttpURLConnection) new URL(escape(url)).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Calling setDoOutput below switches HttpURLConnection to POST, so only requests that
            // have params are POSTs.
            if (params != null && !params.isEmpty()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (multipart) {
                    // nanoTime gives a boundary that differs per request and is unlikely to appear
                    // in the data.
                    String boundary = "RequestX" + System.nanoTime();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        // Values of type byte[] become file parts named "<key>.png" with an
                        // image/png type; every other value is sent as its String.valueOf text.
                        boolean file = entry.getValue() instanceof byte[];
                        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\""
                                + (file ? "; filename=\"" + entry.getKey() + ".png\"\r\nContent-Type: image/png" : "") + "\r\n\r\n").getBytes("UTF-8"));
                        body.write(file ? (byte[]) entry.getValue() : String.valueOf(entry.getValue()).getBytes("UTF-8"));
                        body.write("\r\n".getBytes("UTF-8"));
                    }
                    body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        // No "&" goes before the first pair; afterwards the body is non-empty,
                        // because every pair writes at least "=".
                        body.write(((body.size() > 0 ? "&" : "") + URLEncoder.encode(entry.getKey(), "UTF-8") + "="
                                + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8")).getBytes("UTF-8"));
                    }
                }
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                body.writeTo(out);
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299 throws, which start turns into 40961.
            if (status < 200 || status > 299) throw new IOException("HTTP " + status + " " + url);
            InputStream in = connection.getInputStream();
            // Downloads go to a new temp file in the app cache, so App.context must be set; the
            // caller owns the file afterwards.
            File file = download ? File.createTempFile("download", null, App.context.getCacheDir()) : null;
            OutputStream out = download ? new FileOutputStream(file) : new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The copy runs in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            in.close();
            out.close();
            return download ? file : new String(((ByteArrayOutputStream) out).toByteArray(), "UTF-8");
        } finally {
            // The connection is disconnected whether or not the request succeeded.
            connection.disconnect();
        }
    }

    /** Percent-escapes what may not stand in a URL (space, non-ASCII, quotes...), keeping existing %XX escapes. */
    private static String escape(String url) throws IOException {
        byte[] bytes = url.getBytes("UTF-8");
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0–255, so UTF-8 continuation bytes compare
            // correctly.
            int b = bytes[i] & 0xff;
            // For example, "a b%2Fc%zz" becomes "a%20b%2Fc%25zz": the space is escaped, "%2F" is
            // kept, and a "%" that isn't followed by two hex digits becomes "%25".
            boolean kept = b == '%' ? i + 2 < bytes.length && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0
                    : b > 32 && b < 127 && "\"<>\\^`{|}".indexOf(b) < 0;
            escaped.append(kept ? String.valueOf((char) b) : String.format("%%%02X", b));
        }
        return escaped.toString();
    }
}
