/*
 * Robolectric tests of app-wide rules: the update offer with its APK download and install
 * notification, crash reporting, JSON envelope parsing, RequestX's result messages, login
 * preferences and the chat message database. Asynchronous results come back through handler, which
 * appends a copy of each message to got; tests clear got before each request and compare the what
 * codes from codes().
 */
package com.altavik.dd_print.ddprint;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.core.BasicHelper;
import com.altavik.dd_print.ddprint.core.ChatMsgDataBaseOperator;
import com.altavik.dd_print.ddprint.core.CrashHandler;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.activity.RootActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppTestBase {
    private final List<Message> got = new ArrayList<>();
    /**
     * The handler runs on the looper of the thread that creates the test; each message is copied
     * because the looper recycles the original after handleMessage returns, which would blank what
     * and obj in got.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            got.add(Message.obtain(msg));
        }
    };

    private List<Integer> codes() {
        List<Integer> l = new ArrayList<>();
        for (Message m : got) l.add(m.what);
        return l;
    }

    /**
     * Keys and values alternate: map("a", 1, "b", 2) gives {a=1, b=2}; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void newerVersionOffersTheApkAndPostsTheInstallNotification() throws Exception {
        // Version 9.9 makes the starting app find a newer release and open the update dialog; the
        // finally block restores 1.0 even if no dialog appears.
        synchronized (server) {
            server.version.put("version", "9.9");
        }
        try {
            Robolectric.buildActivity(RootActivity.class).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            synchronized (server) {
                server.version.put("version", "1.0");
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("发现新版本", "1. 修复已知问题\n2. 优化使用体验")));
        // After the negative button, the install notification and a saved *_install.apk equal to
        // stubs/static/app.apk must follow.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("下载成功，点击安装", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
        File[] saved = new File(BasicHelper.getDownloadPath()).listFiles((d, n) -> n.endsWith("_install.apk"));
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/static/app.apk")), Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void uncaughtExceptionIsReportedAndHandedOn() {
        // CrashHandler must already be the default; setCrashHandler must make it the default again
        // while handing each exception on to the recording lambda installed just before.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        List<Throwable> before = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> before.add(e));
        CrashHandler.getInstance().setCrashHandler(context);
        loginAs("10003");
        RuntimeException boom = new IllegalStateException("RulesTest crash " + System.nanoTime());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        // The crashes table is read as soon as uncaughtException returns, so the report must be on
        // the server by then; the nanoTime in the message tells this report from older ones.
        Map<String, Object> r;
        synchronized (server) {
            r = null;
            for (Map<String, Object> c : server.table("crashes")) if (String.valueOf(c.get("content")).contains(boom.getMessage())) r = c;
        }
        assertNotNull(r);
        assertEquals("10003", r.get("ddid"));
        assertTrue(String.valueOf(r.get("content")).contains("at " + getClass().getName() + ".uncaughtExceptionIsReportedAndHandedOn"));
        assertEquals(Arrays.asList(boom), before);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jsonRules() {
        JSON json = new JSON();
        // The sample has a numeric code, a nested object and array, a string list and a null.
        HashMap<String, Object> flag = json.flagTree("{\"code\":200,\"message\":\"获取成功\",\"data\":{\"a\":{\"b\":[1,{\"c\":\"d\"}]},\"imgList\":[\"x\",\"y\"],\"n\":null}}");
        assertEquals("200", BasicUtils.getFlagCode(flag));
        assertEquals("获取成功", BasicUtils.getFlagMessage(flag));
        List<HashMap<String, Object>> rows = json.dataTree(flag.get("data"), "vcode");
        assertEquals(1, rows.size());
        ArrayList<Object> b = (ArrayList<Object>) ((HashMap<String, Object>) rows.get(0).get("a")).get("b");
        // Numbers come back as strings, like the code 200 as "200"; adding to b below shows the
        // list is mutable.
        assertEquals("1", b.get(0));
        assertEquals("d", ((HashMap<String, Object>) b.get(1)).get("c"));
        b.add("more");
        String first = ((ArrayList<String>) rows.get(0).get("imgList")).get(0);
        assertEquals("x", first);
        assertTrue(rows.get(0).containsKey("n"));
        assertNull(rows.get(0).get("n"));
        // Array data gives one row per element, empty objects included; missing data gives an
        // empty list; HTML or empty text must not yield code 200.
        assertEquals(2, json.dataTree(json.flagTree("{\"data\":[{},{\"k\":\"v\"}]}").get("data"), "vcode").size());
        assertTrue(json.dataTree(json.flagTree("{\"code\":\"200\"}").get("data"), "vcode").isEmpty());
        assertNotEquals("200", BasicUtils.getFlagCode(json.flagTree("<html>502 Bad Gateway</html>")));
        assertNotEquals("200", BasicUtils.getFlagCode(json.flagTree("")));
    }

    @Test
    public void requestXRules() throws Exception {
        RequestX x = new RequestX();
        x.request(DDPort.DD_LINK + "app_forum/getVersionInfo", handler);
        waitFor(() -> !got.isEmpty());
        assertEquals(40962, got.get(0).what);
        // The first message must carry what 40962 with the response body as a string in obj.
        assertEquals("200", BasicUtils.getFlagCode(new JSON().flagTree((String) got.get(0).obj)));

        // The text mixes Chinese, spaces, &, =, ? and a literal %20, so the crashes row matches
        // only if each survives form encoding.
        String text = "中文 内容 & a=b?c%20 " + System.nanoTime();
        got.clear();
        x.request(DDPort._CRASH_URL, map("ddid", "10002", "content", text), handler);
        waitFor(() -> !got.isEmpty());
        assertNotNull(row("crashes", "content", text));

        int port;
        // The port is free and closed again before the request, so nothing listens there; one
        // message, 40961, must come, and no other after settle.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        got.clear();
        x.request("http://127.0.0.1:" + port + "/app/user/login", map("username", "10001"), handler);
        waitFor(() -> !got.isEmpty());
        settle();
        assertEquals(Arrays.asList(40961), codes());

        got.clear();
        // A download gives 40962 with the saved File in obj, then 40963; a missing file gives only
        // 40961.
        x.requestDownload(DDPort.DD_LINK + "static/app.apk", new HashMap<>(), handler);
        waitFor(() -> got.size() == 2);
        assertEquals(Arrays.asList(40962, 40963), codes());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/static/app.apk")), Files.readAllBytes(((File) got.get(0).obj).toPath()));

        got.clear();
        x.requestDownload(DDPort.DD_LINK + "static/missing.apk", new HashMap<>(), handler);
        waitFor(() -> !got.isEmpty());
        settle();
        assertEquals(Arrays.asList(40961), codes());
    }

    @Test
    public void loginStateAndPreferences() {
        // Login state starts false and follows setIsLogin and setUnLogin; before any login the
        // DDID is empty and the login info holds three empty strings.
        assertFalse(BasicUtils.getIsLogin(context));
        BasicUtils.setIsLogin(context);
        assertTrue(BasicUtils.getIsLogin(context));
        BasicUtils.setUnLogin(context);
        assertFalse(BasicUtils.getIsLogin(context));

        assertEquals("", BasicUtils.getDDID(context));
        assertEquals(map("username", "", "password", "", "logintype", ""), BasicUtils.getLoginInfo(context));
        loginAs("10001");
        assertEquals("10001", BasicUtils.getDDID(context));
        HashMap<String, Object> typed = map("username", "13800000001", "password", "123456", "logintype", "1");
        // The typed login info round-trips, yet the CGF username stays 10001, so setLoginInfo must
        // store it apart from that key.
        BasicUtils.setLoginInfo(context, typed);
        assertEquals(typed, BasicUtils.getLoginInfo(context));
        assertEquals("10001", BasicUtils.readSharedPreferences(context, BasicUtils.CGF, "username", ""));
    }

    @Test
    public void chatDatabaseRules() {
        ChatMsgDataBaseOperator db = new ChatMsgDataBaseOperator(context);
        // other copies rec with another Id.
        HashMap<String, Object> rec = map("Id", "501", "FromUin", "10002", "IconUrl", "", "Msg", "你好"), other = new HashMap<>(rec);
        other.put("Id", "502");
        int con = ChatMsgDataBaseOperator.TYPE_CONTACTS, gro = ChatMsgDataBaseOperator.TYPE_GROUP;
        db.insertMsg("", "10002", "10001", con, rec);
        assertTrue(db.msgIsExists(rec, con, "", "10002", "10001"));
        assertFalse(db.msgIsExists(other, con, "", "10002", "10001"));
        // For contacts the two users must be given in the order used at insert.
        assertFalse(db.msgIsExists(rec, con, "", "10001", "10002"));
        db.insertMsg("", "10001", "1", gro, rec);
        // For the group a record is found though the second argument differs from the insert; a
        // different Id or group 2 misses.
        assertTrue(db.msgIsExists(rec, gro, "", "10002", "1"));
        assertFalse(db.msgIsExists(other, gro, "", "10001", "1"));
        assertFalse(db.msgIsExists(rec, gro, "", "10001", "2"));

        db.writeRecent(map("id", "10002", "name", "小红", "icon", "", "type", "con"));
        // The repeated write of 10002 is not stored twice: three writes leave two rows, 10002
        // first.
        db.writeRecent(map("id", "10002", "name", "小红", "icon", "", "type", "con"));
        db.writeRecent(map("id", "1", "name", "3D打印爱好者", "icon", "", "type", "gro"));
        List<HashMap<String, Object>> recent = db.getRecent();
        assertEquals(2, recent.size());
        assertEquals(map("id", "10002", "name", "小红", "icon", "", "type", "con"), recent.get(0));
        assertEquals("1", recent.get(1).get("id"));
    }
}
