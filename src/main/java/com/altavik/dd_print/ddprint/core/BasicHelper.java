/*
 * Keeps a static Context so that static helpers can reach app storage and the content resolver,
 * which means setApplicationContext must run before getDownloadPath or getResult. startIntent
 * opens the image picker or the camera and uses the type as the request code. getResult is called
 * from onActivityResult with that same type and turns the reply into a map.
 */
package com.altavik.dd_print.ddprint.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Holds the application context for static use; download folder and photo pick (17 = album, 18 = camera).
 */
public class BasicHelper {
    /**
     * Set by setApplicationContext and read by getDownloadPath and getResult; it stays null until
     * that call, so both would throw.
     */
    private static Context context;
    private static Application application;

    public BasicHelper() {
    }

    public static void setApplicationContext(Context context) {
        BasicHelper.context = context;
    }

    public static void setApplication(Application application) {
        BasicHelper.application = application;
    }

    public static String getDownloadPath() {
        // Prefers the app-specific external "download" folder and falls back to internal files
        // when external storage is unavailable (null).
        File dir = context.getExternalFilesDir("download");
        if (dir == null) dir = context.getFilesDir();
        dir.mkdirs();
        // The trailing separator lets callers append a file name directly, as in getDownloadPath()
        // + "a.png".
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * The type doubles as the request code, so getResult can match the reply against it.
     */
    public static void startIntent(int type, Activity activity) {
        Intent intent = type == 17 ? new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                : new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.startActivityForResult(intent, type);
    }

    /** The picked or taken image under "bitmap"; the map is empty when cancelled or not ours. */
    public static HashMap<String, Object> getResult(int type, int requestCode, int resultCode, Intent data) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        // A cancelled pick, a reply to some other request, or a reply with no Intent all give an
        // empty map.
        if (resultCode != Activity.RESULT_OK || requestCode != type || data == null) return result;
        try {
            if (type == 17) {
                // If decoding fails, decodeStream returns null and "bitmap" is present but null.
                InputStream in = context.getContentResolver().openInputStream(data.getData());
                result.put("bitmap", BitmapFactory.decodeStream(in));
                in.close();
            } else if (type == 18) {
                // With no output URI given, the camera returns only a small thumbnail Bitmap in
                // the "data" extra.
                result.put("bitmap", data.getParcelableExtra("data"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
