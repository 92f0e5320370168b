package com.altavik.dd_print.ddprint;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.views.activity.LoginActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the real App from the manifest against one stub server on 127.0.0.1, which DDPort points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One server for the whole run, shared by every test class.
     */
    public static final StubServer server = StubServer.start(0);

    static {
        // Must be set before DDPort is first loaded. pointAtServer checks that it took effect.
        System.setProperty("ddprint.DD_LINK", server.base);
        System.setProperty("ddprint.DD_CHAT_LINK", server.base);
    }

    protected Context context;

    @Before
    public void pointAtServer() {
        assertEquals(server.base, DDPort.DD_LINK);
        context = RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run until the condition holds (requests answer from their own threads). */
    public static void waitFor(Callable<Boolean> condition) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Runs posted work first, so answers delivered by request threads get handled.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                // fail throws an AssertionError, which is not an Exception and escapes the catch
                // unchanged.
                if (System.currentTimeMillis() > end) fail("timed out");
                // The pause lets request threads post their answers.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Gives answers that nothing waits for visibly the time to arrive. */
    public static void settle() {
        // Runs the looper for half a second, in case answers arrive late.
        final long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Stores the login as LoginActivity does for a user the server knows. */
    public void loginAs(String ddid) {
        // Both keys are set to the ddid, so the stored username is the ddid.
        BasicUtils.writeSharedPreferences(context, BasicUtils.CGF, "ddid", ddid);
        BasicUtils.writeSharedPreferences(context, BasicUtils.CGF, "username", ddid);
        BasicUtils.setIsLogin(context);
    }

    /** Signs a new user up on the register screen (nickname 注册者, password abc123), which logs them in. */
    public String register(String phone) {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View f = a.findViewById(R.id.fragmentContainer);
        ((TextView) f.findViewById(R.id.userName)).setText("注册者");
        ((TextView) f.findViewById(R.id.phoneNumber)).setText(phone);
        ((TextView) f.findViewById(R.id.password)).setText("abc123");
        ((TextView) f.findViewById(R.id.retypePassword)).setText("abc123");
        f.findViewById(R.id.sendCheckCode).performClick();
        // The code exists only once the stub has handled the send request.
        waitFor(() -> { synchronized (server) { return server.vcodes.containsKey(phone); } });
        synchronized (server) { ((TextView) f.findViewById(R.id.checkCode)).setText(server.vcodes.get(phone)); }
        f.findViewById(R.id.register).performClick();
        waitFor(() -> BasicUtils.getIsLogin(context));
        return BasicUtils.getDDID(context);
    }

    /** A server table's row whose field has the value, or null. */
    public static Map<String, Object> row(String table, String field, Object value) {
        synchronized (server) {
            // Compares string forms, so 3 matches "3". Only the first matching row is returned.
            for (Map<String, Object> r : server.table(table)) if (String.valueOf(value).equals(String.valueOf(r.get(field)))) return r;
        }
        return null;
    }

    /** Every text shown in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Invisible and gone subtrees contribute nothing.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are skipped. EditText content counts because it is a TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
