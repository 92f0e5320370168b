/*
 * Login state and the saved login fields live in two private preference files, next to the CGF
 * file that holds the device id. The other helpers wrap small Android and Java chores used across
 * the screens. Every preference read and write goes through preferences(), and writes use apply():
 * the in-memory value changes at once and the disk write happens in the background. setIsLogin and
 * setUnLogin flip one boolean that getIsLogin reads, while setLoginInfo and getLoginInfo move a
 * fixed set of keys between a map and the LoginInfo file.
 */
package com.altavik.dd_print.ddprint.BasicUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.altavik.dd_print.ddprint.views.activity.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers: preferences and login state, reply flags, text fields, screen and file chores.
 */
public class BasicUtils {
    /** Preferences file holding what the server returned for the user (LoginActivity copies the login data in). */
    public static final String CGF = "CGF";
    private static final String LOGIN_STATE = "LoginState";
    private static final String LOGIN_INFO = "LoginInfo";
    /**
     * These are the only keys setLoginInfo stores and getLoginInfo reads back, so adding a key
     * here changes both methods together.
     */
    private static final String[] LOGIN_KEYS = {"username", "password", "logintype"};
    /**
     * 62 letters and digits; getRandomString draws each character from these with equal chance.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * One generator is shared by getRandomString and random, so both draw from the same sequence.
     */
    private static final Random RANDOM = new Random();

    /**
     * MODE_PRIVATE limits the file to this app; every preference helper below opens its file
     * through here.
     */
    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void writeSharedPreferences(Context context, String file, String key, String value) {
        preferences(context, file).edit().putString(key, value).apply();
    }

    /**
     * Returns def when the key is absent. SharedPreferences throws ClassCastException if the key
     * holds a non-string value.
     */
    public static String readSharedPreferences(Context context, String file, String key, String def) {
        return preferences(context, file).getString(key, def);
    }

    /**
     * Returns the empty string until something is stored under ddid in CGF.
     */
    public static String getDDID(Context context) {
        return readSharedPreferences(context, CGF, "ddid", "");
    }

    /**
     * Reads false until setIsLogin has run; setUnLogin sets it back to false.
     */
    public static boolean getIsLogin(Context context) {
        return preferences(context, LOGIN_STATE).getBoolean("isLogin", false);
    }

    public static void setIsLogin(Context context) {
        preferences(context, LOGIN_STATE).edit().putBoolean("isLogin", true).apply();
    }

    public static void setUnLogin(Context context) {
        preferences(context, LOGIN_STATE).edit().putBoolean("isLogin", false).apply();
    }

    /**
     * Only starts LoginActivity. It neither finishes the caller nor clears the login flag or login
     * info.
     */
    public static void toLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static void setLoginInfo(Context context, HashMap<String, Object> info) {
        // String.valueOf turns a missing map key into the text "null". That text is stored and
        // later read back as "null", not as the empty default.
        for (String key : LOGIN_KEYS) writeSharedPreferences(context, LOGIN_INFO, key, String.valueOf(info.get(key)));
    }

    public static HashMap<String, Object> getLoginInfo(Context context) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        // Every key in LOGIN_KEYS is present in the result; a key never written comes back as an
        // empty string.
        for (String key : LOGIN_KEYS) info.put(key, readSharedPreferences(context, LOGIN_INFO, key, ""));
        return info;
    }

    /**
     * A reply without "code" yields the text "null", so a check such as equals("200") is simply
     * false.
     */
    public static String getFlagCode(HashMap<String, Object> flag) {
        return String.valueOf(flag.get("code"));
    }

    public static String getFlagMessage(HashMap<String, Object> flag) {
        return String.valueOf(flag.get("message"));
    }

    public static String getText(EditText editText) {
        return editText.getText().toString();
    }

    /**
     * Whitespace counts as content: a field holding one space has length 1 and is not empty.
     */
    public static boolean isEmpty(EditText editText) {
        return getText(editText).length() == 0;
    }

    /**
     * Exact, case-sensitive comparison of the two fields' text.
     */
    public static boolean equals(EditText first, EditText second) {
        return getText(first).equals(getText(second));
    }

    /**
     * The window token comes from the activity's decor view, so the keyboard is hidden whichever
     * view has focus. The context is used only to reach the system service.
     */
    public static void closeInputMethod(Context context, Activity activity) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static int screenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Falls back to "0" if the package manager cannot find this app's own package.
     */
    public static String getVersionInformation(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * The pattern gives 14 digits, and part is appended, so part "a" gives a 15-character string.
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    public static String getTimeStamp(String part) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + part;
    }

    /**
     * A length of 0 or less returns an empty string.
     */
    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return builder.toString();
    }

    /**
     * Digits only, leading zeros kept, so random(3) may return "007". The result is text, so long
     * lengths cannot overflow an int.
     */
    public static String random(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) builder.append(RANDOM.nextInt(10));
        return builder.toString();
    }

    /**
     * The array is sized from file.length() before reading, and readFully throws EOFException if
     * fewer bytes arrive than that size.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(bytes);
        in.close();
        return bytes;
    }

    public static byte[] Bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
