/*
 * Drives the account screens end to end against the shared stub server: login, registration,
 * password reset and change, the user centre, personal details, addresses and the user's own
 * lists. Tests make their own users with fresh and phone so they neither collide with seeded users
 * nor with each other. They check what requests changed by reading the server's tables under its
 * lock. Every interaction is a real view click followed by idling the main looper. Asynchronous
 * answers are awaited with waitFor, and settle gives time where the expected outcome is that
 * nothing changes.
 */
package com.altavik.dd_print.ddprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.core.ChatMsgDataBaseOperator;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.views.activity.AddAddressDialogActivity;
import com.altavik.dd_print.ddprint.views.activity.EditAddressActivity;
import com.altavik.dd_print.ddprint.views.activity.LoginActivity;
import com.altavik.dd_print.ddprint.views.activity.ModifyPasswordActivity;
import com.altavik.dd_print.ddprint.views.activity.MyAddressActivity;
import com.altavik.dd_print.ddprint.views.activity.MyCallingActivity;
import com.altavik.dd_print.ddprint.views.activity.MyCommunityActivity;
import com.altavik.dd_print.ddprint.views.activity.MyModuleActivity;
import com.altavik.dd_print.ddprint.views.activity.PersonalInformationScrollingActivity;
import com.altavik.dd_print.ddprint.views.activity.RootActivity;
import com.altavik.dd_print.ddprint.views.activity.WebViewActivity;
import com.altavik.dd_print.ddprint.views.fragment.DDCommunicationFragment;
import com.altavik.dd_print.ddprint.views.fragment.UserCenterFragment;
import com.altavik.dd_print.ddprint.views.widget.MenuPopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {
    /**
     * Counter behind the generated phone numbers, nicknames and scores. phone skips any value
     * whose phone or ddid is already in users, so a reused counter value never yields a duplicate
     * user.
     */
    private static int n;

    /** A user only this test knows (password 123456). */
    private static Map<String, Object> fresh() {
        // The server lock is held from choosing the phone until the row is added, so no other
        // thread can insert between the uniqueness check and the add. row takes the same lock
        // again, which is allowed because Java monitors are reentrant.
        synchronized (server) {
            String phone = phone();
            // The ddid is 773 followed by the phone's last five digits: phone 15977300003 gives
            // ddid 77300003. With n at 3, the nickname is 新人3 and the score is the string 43.
            Map<String, Object> u = kv("ddid", "773" + phone.substring(6), "phone", phone, "password", "123456",
                    "nickname", "新人" + n, "sex", "1", "birthday", "", "score", "4" + n, "sign", "", "photo", "static/user.png");
            server.table("users").add(u);
            return u;
        }
    }

    private static String phone() {
        String p;
        // The counter is zero-padded to five digits, so n=12 gives 15977300012. The loop moves
        // past any phone, or ddid derived from it, that users already holds.
        do p = String.format("159773%05d", ++n);
        while (row("users", "phone", p) != null || row("users", "ddid", "773" + p.substring(6)) != null);
        return p;
    }

    private static void type(Object in, int id, String text) {
        // Accepts an Activity or a View as the search root, so fields inside a fragment container
        // can be filled the same way.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        ((TextView) v).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted, such as toasts and fragment changes, before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private LoginActivity logIn(LoginActivity a, String user, String pw) {
        type(a, R.id.userName, user);
        type(a, R.id.password, pw);
        // The server's answer comes later, so callers wait on a toast or on the activity
        // finishing.
        click(a, R.id.login);
        return a;
    }

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private Intent started(Activity a, Class<?> c) {
        // Takes the next start from the shadow's queue and checks its target class. Repeated calls
        // therefore read successive starts.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private String code(String phone) {
        // Polls until the server has recorded a code for this phone, then returns it. Both reads
        // hold the server lock because the map is written while requests are handled.
        waitFor(() -> { synchronized (server) { return server.vcodes.containsKey(phone); } });
        synchronized (server) { return server.vcodes.get(phone); }
    }

    @Test
    public void tabsAskForLoginThenShowTheirPage() {
        RootActivity root = open(RootActivity.class, null);
        Object[][] tabs = {{R.id.ddCommunication, RootActivity.DD_COMMUNICATION, DDCommunicationFragment.class},
                {R.id.memberCenter, RootActivity.MEMBER_CENTER, UserCenterFragment.class}};
        for (Object[] tab : tabs) {
            // Being logged out makes the tab click start LoginActivity for a result instead of
            // switching pages.
            BasicUtils.setUnLogin(context);
            click(root, (Integer) tab[0]);
            ShadowActivity.IntentForResult asked = shadowOf(root).getNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
            // The request code tells the root which tab asked, and so which page to show once
            // login succeeds.
            assertEquals(tab[1], asked.requestCode);
            LoginActivity login = logIn(open(LoginActivity.class, asked.intent), "13800000001", "123456");
            waitFor(login::isFinishing);
            // Hands the login screen's result back to the root by hand, since the two activities
            // were built separately.
            shadowOf(root).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            shadowOf(getMainLooper()).idle();
            // The fragment in the container must be the tapped tab's own page.
            assertEquals(tab[2], root.getSupportFragmentManager().findFragmentById(R.id.rootContainerView).getClass());
        }
        waitFor(() -> texts(root).contains("小明"));
    }

    @Test
    public void loginStoresTheUserOrShowsTheServersMessage() {
        // A wrong password must keep the screen open, show the server's message and store no
        // login.
        LoginActivity a = logIn(open(LoginActivity.class, null), "13800000002", "654321");
        waitFor(() -> "密码错误".equals(toast()));
        assertFalse(BasicUtils.getIsLogin(context));
        assertFalse(a.isFinishing());
        logIn(a, "13800000002", "123456");
        waitFor(a::isFinishing);
        // A successful login finishes the screen with RESULT_OK and stores the ddid the server
        // gave for this phone.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(BasicUtils.getIsLogin(context));
        assertEquals("10002", BasicUtils.getDDID(context));
    }

    @Test
    public void registerWithTheTextedCodeLogsIn() {
        String phone = phone();
        register(phone);
        // register fills in nickname 注册者 and password abc123, so the new server row must carry
        // both, and the stored ddid must be that row's.
        Map<String, Object> u = row("users", "phone", phone);
        assertEquals(u.get("ddid"), BasicUtils.getDDID(context));
        assertEquals("注册者", u.get("nickname"));
        assertEquals("abc123", u.get("password"));
    }

    @Test
    public void forgottenPasswordIsResetByCode() {
        String phone = (String) fresh().get("phone");
        LoginActivity a = open(LoginActivity.class, null);
        // The reset form opens inside the login screen's fragment container.
        click(a, R.id.forgetPassword);
        View f = a.findViewById(R.id.fragmentContainer);
        type(f, R.id.phoneNumber, phone);
        f.findViewById(R.id.sendCheckCode).performClick();
        type(f, R.id.checkCode, code(phone));
        type(f, R.id.password, "reset+77");
        type(f, R.id.retypePassword, "reset+78");
        // A mismatched retype is refused locally, so its toast is already there once the click
        // returns.
        f.findViewById(R.id.submit).performClick();
        assertEquals("两次输入的密码不相符，请重新输入", toast());
        // settle gives any stray request time to land before the test checks that the password is
        // still 123456.
        settle();
        assertEquals("123456", row("users", "phone", phone).get("password"));
        type(f, R.id.retypePassword, "reset+77");
        f.findViewById(R.id.submit).performClick();
        // A successful reset hides the form, which leaves the login fields usable.
        waitFor(() -> f.getVisibility() == View.GONE);
        logIn(a, phone, "reset+77");
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Logging in with the new password stores the ddid of the reset user.
        assertEquals(row("users", "phone", phone).get("ddid"), BasicUtils.getDDID(context));
    }

    @Test
    public void userCentreShowsTheUserAndLogsOut() {
        Map<String, Object> u = fresh();
        loginAs((String) u.get("ddid"));
        RootActivity root = open(RootActivity.class, null);
        click(root, R.id.memberCenter);
        // The nickname and score come from the fresh user's server row.
        waitFor(() -> texts(root).containsAll(Arrays.asList(u.get("nickname"), u.get("score"))));
        ChatMsgDataBaseOperator db = new ChatMsgDataBaseOperator(context);
        // Seeds one stored message and one recent entry so that clearing data has something to
        // remove.
        HashMap<String, Object> msg = new HashMap<>(kv("Id", "9", "FromUin", "10002", "Msg", "你好"));
        db.insertMsg("", "10002", (String) u.get("ddid"), ChatMsgDataBaseOperator.TYPE_CONTACTS, msg);
        db.writeRecent(new HashMap<>(kv("id", "10002", "name", "小红", "icon", "", "type", "con")));
        click(root, R.id.lineCleanData);
        // Clearing finishes within the click's idle: the toast, the message and the recent list
        // are checked straight after it.
        assertEquals("已清理", toast());
        assertFalse(db.msgIsExists(msg, ChatMsgDataBaseOperator.TYPE_CONTACTS, "", "10002", (String) u.get("ddid")));
        assertTrue(db.getRecent().isEmpty());
        click(root, R.id.lineAboutUs);
        Intent about = started(root, WebViewActivity.class);
        assertEquals(DDPort.ABOUT, about.getStringExtra("url"));
        // Opening WebViewActivity with the captured intent shows that the url extra is what the
        // web view loads.
        assertEquals(DDPort.ABOUT, shadowOf((WebView) open(WebViewActivity.class, about).findViewById(R.id.webView)).getLastLoadedUrl());
        // Logout clears the login, starts RootActivity again and finishes the current one.
        click(root, R.id.loginOut);
        assertFalse(BasicUtils.getIsLogin(context));
        Intent again = started(root, RootActivity.class);
        waitFor(root::isFinishing);
        RootActivity next = open(RootActivity.class, again);
        shadowOf(getMainLooper()).idle();
        assertFalse(next.isFinishing());
        // its home's answer lands here, not in the next test
        waitFor(() -> ((ViewPager) next.findViewById(R.id.titleAdvertisement)).getAdapter() != null);
    }

    @Test
    public void personalInformationEditsReachTheServer() {
        Map<String, Object> u = fresh();
        loginAs((String) u.get("ddid"));
        PersonalInformationScrollingActivity a = open(PersonalInformationScrollingActivity.class, null);
        // The fresh user's sex 1 is shown as 男.
        waitFor(() -> texts(a).containsAll(Arrays.asList(u.get("nickname"), "男")));
        click(a, R.id.lineEditNickName);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.nameText)).setText("阿杰同学");
        d.findViewById(R.id.submit).performClick();
        waitFor(() -> texts(a).contains("阿杰同学"));
        click(a, R.id.lineModifySex);
        AdapterView<?> menu = popup().getContentView().findViewById(R.id.menuItemList);
        // Picks the second entry of the sex menu, which the server then stores as sex 0.
        menu.performItemClick(null, 1, 1);
        waitFor(() -> texts(a).contains("女"));
        click(a, R.id.lineModifyBirthday);
        PopupWindow p = popup();
        ((DatePicker) p.getContentView().findViewById(R.id.datePicker)).updateDate(2000, 0, 15);
        p.getContentView().findViewById(R.id.submit).performClick();
        waitFor(() -> texts(a).contains("2000-1-15"));
        // The map from fresh is the row object the server table holds, so the server's edits show
        // in it directly. It is read under the lock.
        synchronized (server) {
            assertEquals(Arrays.asList("阿杰同学", "0", "2000-1-15"), Arrays.asList(u.get("nickname"), u.get("sex"), u.get("birthday")));
        }
        // A menu built from one item still has a cancel button, and that button dismisses the
        // window.
        MenuPopupWindow bare = new MenuPopupWindow(a);
        bare.create(new String[]{"拍照"});
        bare.showAsDropDown(a.findViewById(R.id.toolbar));
        bare.getContentView().findViewById(R.id.itemCancel).performClick();
        assertFalse(bare.isShowing());
    }

    @Test
    public void passwordChangeChecksTheRetypeThenTakesTheNewOne() {
        Map<String, Object> u = fresh();
        loginAs((String) u.get("ddid"));
        ModifyPasswordActivity a = open(ModifyPasswordActivity.class, null);
        type(a, R.id.oldPassword, "123456");
        type(a, R.id.password, "newpass1");
        type(a, R.id.retypePassword, "newpass2");
        click(a, R.id.submit);
        // A retype mismatch is refused before any request. settle then confirms the server's
        // password is untouched.
        assertEquals("两次密码不一致请重新输入", toast());
        settle();
        synchronized (server) {
            assertEquals("123456", u.get("password"));
        }
        type(a, R.id.retypePassword, "newpass1");
        click(a, R.id.submit);
        waitFor(a::isFinishing);
        // Logging in by ddid with the new password proves the change reached the server.
        LoginActivity login = logIn(open(LoginActivity.class, null), (String) u.get("ddid"), "newpass1");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void addressesAreAddedEditedAndDeleted() {
        String me = (String) fresh().get("ddid");
        loginAs(me);
        // The controller is kept so the list screen can be paused and resumed after each edit,
        // which is when the test expects the changed rows to show.
        ActivityController<MyAddressActivity> c = Robolectric.buildActivity(MyAddressActivity.class).setup();
        MyAddressActivity list = c.get();
        click(list, R.id.add);
        AddAddressDialogActivity add = open(AddAddressDialogActivity.class, started(list, AddAddressDialogActivity.class));
        type(add, R.id.name, "张三");
        type(add, R.id.phone, "13900000000");
        type(add, R.id.postCode, "200000");
        type(add, R.id.address, "上海市人民路1号");
        click(add, R.id.submit);
        waitFor(add::isFinishing);
        c.pause().resume();
        waitFor(() -> texts(list).contains("上海市人民路1号"));
        AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.listView);
        // Tapping the first row must open the editor, filled with that address.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        EditAddressActivity edit = open(EditAddressActivity.class, started(list, EditAddressActivity.class));
        assertEquals("张三", ((TextView) edit.findViewById(R.id.name)).getText().toString());
        type(edit, R.id.address, "上海市人民路2号");
        click(edit, R.id.submit);
        waitFor(edit::isFinishing);
        c.pause().resume();
        waitFor(() -> texts(list).contains("上海市人民路2号"));
        Map<String, Object> saved = row("addresses", "ddid", me);
        assertEquals("上海市人民路2号", saved.get("address"));
        // The long-click listener is called directly on the first row. The dialog's negative
        // button is the one that confirms the deletion here.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 0);
        // The server's addresses table must have no row left for this user.
        assertNull(row("addresses", "ddid", me));
    }

    @Test
    public void mineListsWhatTheUserKeptAndPublished() {
        String me = (String) fresh().get("ddid");
        synchronized (server) {
            // Seeds a kept topic, a subscribed section and a kept model for the new user. The
            // waits below expect the names the server holds for these ids.
            server.table("keeps").add(kv("ddid", me, "topic_id", "103"));
            server.table("subs").add(kv("ddid", me, "section_id", "3"));
            server.table("modelKeeps").add(kv("ddid", me, "t_modelstore_id", "2"));
        }
        loginAs(me);
        MyCallingActivity topics = open(MyCallingActivity.class, null);
        waitFor(() -> texts(topics).contains((String) row("topics", "topic_id", "103").get("title")));
        MyCommunityActivity communities = open(MyCommunityActivity.class, null);
        waitFor(() -> texts(communities).contains("创意工坊"));
        MyModuleActivity kept = open(MyModuleActivity.class, null);
        waitFor(() -> texts(kept).contains("机器人摆件"));
        // The published lists are checked for user 10003, for whom the server already holds a
        // topic and a model.
        loginAs("10003");
        MyCallingActivity mine = open(MyCallingActivity.class, null);
        click(mine, R.id.pub);
        waitFor(() -> texts(mine).contains((String) row("topics", "ddid", "10003").get("title")));
        MyModuleActivity models = open(MyModuleActivity.class, null);
        waitFor(() -> texts(models).contains("扳手"));
    }

    @Test
    public void loginTypeFollowsWhatIsTyped() {
        LoginActivity a = open(LoginActivity.class, null);
        // Each input must give its login type: the @ address gives 2, the eleven-digit phone gives
        // 1, and the short number gives 3.
        String[][] cases = {{"abc@def.com", "2"}, {"13800000001", "1"}, {"10001", "3"}};
        for (String[] c : cases) {
            logIn(a, c[0], "x");
            // The type is read from the stored login info straight after the click, before any
            // answer is awaited.
            assertEquals(c[1], BasicUtils.getLoginInfo(context).get("logintype"));
        }
        // Each of the three attempts uses a wrong password and ends in a toast. Waiting for all
        // three keeps their answers out of the tests that follow.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
    }

    @Test
    public void registerChecksEachFieldAndTheCode() {
        LoginActivity a = open(LoginActivity.class, null);
        click(a, R.id.register);
        View f = a.findViewById(R.id.fragmentContainer);
        // Sending a code with no phone entered is refused locally.
        f.findViewById(R.id.sendCheckCode).performClick();
        assertEquals("请输入手机号码", toast());
        String phone = phone();
        Object[][] steps = {{R.id.userName, "注册者", "请输入昵称"}, {R.id.phoneNumber, phone, "请输手机号码"}, {R.id.password, "abc123", "请输密码"},
                {R.id.retypePassword, "abc124", "请再次输密码"}, {R.id.checkCode, "000000", "请输入验证码"}};
        // Each pass submits with the current field still empty, expects that field's prompt, then
        // fills it in, so the fields are checked in this order. The last pass leaves the retype
        // mismatched and the code set to 000000.
        for (Object[] s : steps) {
            f.findViewById(R.id.register).performClick();
            assertEquals(s[2], toast());
            type(f, (Integer) s[0], (String) s[1]);
        }
        f.findViewById(R.id.register).performClick();
        // settle before the check shows that no later answer replaced the mismatch toast.
        settle();
        assertEquals("两次输入的密码不相符，请重新输入", toast());
        type(f, R.id.retypePassword, "abc123");
        f.findViewById(R.id.register).performClick();
        // With matching passwords, the wrong code reaches the server, which refuses it and creates
        // no user.
        waitFor(() -> "验证码错误".equals(toast()));
        assertFalse(BasicUtils.getIsLogin(context));
        assertNull(row("users", "phone", phone));
        // The nickname and password contain &, + and a space, which must reach the server row
        // unchanged.
        type(f, R.id.userName, "A&B+C D");
        type(f, R.id.password, "ab+c&1");
        type(f, R.id.retypePassword, "ab+c&1");
        f.findViewById(R.id.sendCheckCode).performClick();
        type(f, R.id.checkCode, code(phone));
        f.findViewById(R.id.register).performClick();
        waitFor(() -> BasicUtils.getIsLogin(context));
        assertEquals(Arrays.asList("A&B+C D", "ab+c&1"), Arrays.asList(row("users", "phone", phone).get("nickname"), row("users", "phone", phone).get("password")));
    }

    @Test
    public void newPasswordMustBeSixToFifteenCharactersWithoutChineseOrSpaces() {
        loginAs((String) fresh().get("ddid"));
        ModifyPasswordActivity a = open(ModifyPasswordActivity.class, null);
        // The old password is wrong, so any new password that passes the local checks gets 原密码错误
        // from the server.
        type(a, R.id.oldPassword, "wrong1");
        // The cases test the length limits: 5 and 16 characters fail, while 6 and 15 pass locally.
        // Chinese characters and a space each fail on their own.
        String[][] cases = {{"12345", "密码长度需6~15个字符"}, {"1234567890123456", "密码长度需6~15个字符"}, {"密码abcdef", "密码不能使用中文"},
                {"abc def1", "密码中包含空格"}, {"123456", "原密码错误"}, {"123456789012345", "原密码错误"}};
        for (String[] c : cases) {
            // Clearing the toasts first means each wait sees only its own case's message.
            ShadowToast.reset();
            type(a, R.id.password, c[0]);
            type(a, R.id.retypePassword, c[0]);
            click(a, R.id.submit);
            waitFor(() -> c[1].equals(toast()));
        }
    }

    private static Map<String, Object> kv(String... a) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate key and value, and the LinkedHashMap keeps their order. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < a.length; i += 2) m.put(a[i], a[i + 1]);
        return m;
    }
}
