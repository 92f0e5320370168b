/*
 * Runs Robolectric tests of the community screens (home, search, a single community, a topic's
 * detail, floor-in-floor replies and the picture viewer) against the shared test server from
 * AppTestBase. Each test builds or opens an activity, taps views or scrolls, waits for the screen
 * to change, and checks both the shown texts and the server's tables (users, subs, signins, keeps,
 * replies, topics). Tests that add rows use fresh ids from seq, so rows from earlier runs or tests
 * are not matched. Code that reads or edits server tables holds the server's lock. Some tests hold
 * that lock on purpose, so that the server's answer arrives only after a tap or after the activity
 * is destroyed.
 */
package com.altavik.dd_print.ddprint;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.altavik.dd_print.ddprint.views.activity.CommunitySearchActivity;
import com.altavik.dd_print.ddprint.views.activity.FloorInFloorScrollingActivity;
import com.altavik.dd_print.ddprint.views.activity.LoginActivity;
import com.altavik.dd_print.ddprint.views.activity.MyCallingActivity;
import com.altavik.dd_print.ddprint.views.activity.RootActivity;
import com.altavik.dd_print.ddprint.views.activity.ShowBigPicturePagerActivity;
import com.altavik.dd_print.ddprint.views.activity.SingleCommunityActivity;
import com.altavik.dd_print.ddprint.views.activity.SingleCommunityDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommunityTest extends AppTestBase {
    /**
     * Expected topic titles, with the topic number in full-width brackets, and the body text of
     * topic 102, shared by several tests.
     */
    static final String T101 = "喷头堵塞怎么处理（1）", T2 = "热床调平心得（2）", C102 = "第2个帖子：热床调平心得，欢迎大家讨论。";
    /**
     * Id counter for new users and topics, seeded from nanoTime into the range 700000000 to
     * 799999999 so each run starts at a different point; every newUser or topic id increments it
     * first.
     */
    static long seq = 700000000L + System.nanoTime() % 100000000L;

    @Test
    public void startShowsTheCommunityHome() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        // The list is cleared and refilled on each poll, so the check only sees the current
        // screen. T101 must appear at or after the hot-topics heading, not just anywhere.
        waitFor(() -> {
            shown.clear();
            shown.addAll(texts(root));
            return shown.subList(shown.indexOf("热帖"), shown.size()).contains(T101);
        });
        // Every section name and every topic marked is_fine "1" in the server tables must be on
        // the home screen.
        synchronized (server) {
            for (Map<String, Object> s : server.table("sections")) assertTrue(shown.contains(s.get("section_name")));
            for (Map<String, Object> t : server.table("topics")) if ("1".equals(t.get("is_fine"))) assertTrue(shown.contains(t.get("title")));
        }
    }

    @Test
    public void searchShowsCategoriesFindsAndOpensACommunity() {
        CommunitySearchActivity a = Robolectric.buildActivity(CommunitySearchActivity.class).setup().get();
        waitFor(() -> texts(a).contains("创意工坊"));
        List<String> shown = texts(a);
        int i = shown.indexOf("3D打印");
        // The five category and community names must appear in this exact order, starting at the
        // first category heading.
        assertEquals(Arrays.asList("3D打印", "打印技术交流", "模型分享", "创意设计", "创意工坊"), shown.subList(i, i + 5));
        ListView list = (ListView) a.findViewById(R.id.searchResult);
        ((RecyclerView) list.getChildAt(1).findViewById(R.id.sections)).getChildAt(0).findViewById(R.id.image).performClick();
        assertEquals("创意工坊", section(next(SingleCommunityActivity.class)));
        // A search that matches one community opens it directly; its page must then load that
        // community's topics.
        search(a, "模型");
        SingleCommunityActivity s = open(SingleCommunityActivity.class, next(SingleCommunityActivity.class));
        waitFor(() -> texts(s).contains("分享一个手机支架模型"));
        assertTrue(texts(s).contains("模型分享"));
    }

    @Test
    public void communityPageShowsTabsAndFollowsAndChecksIn() {
        String me = newUser();
        loginAs(me);
        SingleCommunityActivity a = open(SingleCommunityActivity.class, sectionIntent("1"));
        waitFor(() -> texts(a).contains(T2));
        // The default tab shows the header (name and a count) and topic 7, but not topic 11, which
        // only the second tab lists.
        assertTrue(texts(a).containsAll(Arrays.asList("打印技术交流", "35", "拉丝问题求助（7）")));
        assertFalse(texts(a).contains("PLA和ABS怎么选（11）"));
        a.findViewById(R.id.great).performClick();
        waitFor(() -> texts(a).contains("PLA和ABS怎么选（11）"));
        assertFalse(texts(a).contains(T2));
        // Each tab replaces the list, so a title from the previous tab must disappear.
        a.findViewById(R.id.picture).performClick();
        waitFor(() -> texts(a).contains("首层不粘的办法（13）"));
        assertFalse(texts(a).contains("PLA和ABS怎么选（11）"));
        settle();
        View follow = a.findViewById(R.id.follow), checkIn = a.findViewById(R.id.checkIn);
        follow.performClick();
        // Following adds a subs row for this user with section 1; tapping again unchecks the
        // button and removes the row.
        waitFor(() -> checked(follow));
        assertEquals("1", row("subs", "ddid", me).get("section_id"));
        follow.performClick();
        waitFor(() -> !checked(follow));
        assertNull(row("subs", "ddid", me));
        checkIn.performClick();
        waitFor(() -> checked(checkIn));
        // Check-in writes a signins row for the same section.
        assertEquals("1", row("signins", "ddid", me).get("section_id"));
    }

    @Test
    public void topicDetailRepliesAndFavourites() {
        String me = newUser(), text = "回复" + me;
        loginAs(me);
        SingleCommunityDetailActivity d = open(SingleCommunityDetailActivity.class, detailIntent("101"));
        waitFor(() -> pages(d).contains("谢谢，试试看。"));
        assertTrue(pages(d).containsAll(Arrays.asList("第1个帖子：喷头堵塞怎么处理，欢迎大家讨论。", "先把喷头加热再用细针通一下。")));
        assertTrue(texts(d).contains("打印技术交流"));
        ((EditText) d.findViewById(R.id.replayInfo)).setText(text);
        d.findViewById(R.id.replay).performClick();
        ListView replies = (ListView) d.findViewById(R.id.replayList);
        // The three existing replies plus the new one make four. Selecting the last row brings it
        // into view, so its WebView loads the posted text.
        waitFor(() -> replies.getCount() == 4);
        replies.setSelection(3);
        waitFor(() -> pages(d).contains(text));
        d.onOptionsItemSelected(new RoboMenuItem(R.id.action_view));
        // The options item opens a popup window whose first entry is the favourite action; tapping
        // it must write a keeps row for topic 101.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menuItemList);
        assertEquals("收藏", menu.getAdapter().getItem(0));
        menu.performItemClick(null, 0, 0);
        waitFor(() -> row("keeps", "ddid", me) != null);
        assertEquals("101", row("keeps", "ddid", me).get("topic_id"));
        // The favourite then appears in MyCallingActivity's list.
        MyCallingActivity m = Robolectric.buildActivity(MyCallingActivity.class).setup().get();
        waitFor(() -> texts(m).contains(T101));
    }

    @Test
    public void floorInFloorPostsAReplyToAReply() {
        String me = newUser(), text = "楼中楼" + me;
        loginAs(me);
        SingleCommunityDetailActivity d = open(SingleCommunityDetailActivity.class, detailIntent("102"));
        waitFor(() -> pages(d).contains(C102));
        ((ListView) d.findViewById(R.id.replayList)).getChildAt(0).findViewById(R.id.replayThis).performClick();
        FloorInFloorScrollingActivity f = open(FloorInFloorScrollingActivity.class, next(FloorInFloorScrollingActivity.class));
        waitFor(() -> pages(f).contains(C102));
        ((EditText) f.findViewById(R.id.replayInfo)).setText(text);
        f.findViewById(R.id.replay).performClick();
        waitFor(() -> pages(f).contains(text));
        // The posted reply's p_id must equal the reply_id of the topic-102 reply that row finds,
        // so it is stored as a reply to that reply.
        assertEquals(row("replies", "topic_id", "102").get("reply_id"), row("replies", "content", text).get("p_id"));
    }

    @Test
    public void topicPictureTapOpensTheViewerAtIt() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ListView hot = (ListView) root.findViewById(R.id.hotCard);
        waitFor(() -> hot.getChildCount() > 0);
        ((AbsListView) hot.getChildAt(0).findViewById(R.id.images)).performItemClick(null, 0, 0);
        Intent i = next(ShowBigPicturePagerActivity.class);
        assertEquals(Arrays.asList(server.base + "static/orange.png"), i.getStringArrayListExtra("data"));
        ViewPager pager = (ViewPager) open(ShowBigPicturePagerActivity.class, i).findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void communityPageLoadsItsThirdPage() {
        SingleCommunityActivity a = open(SingleCommunityActivity.class, sectionIntent("1"));
        RecyclerView list = (RecyclerView) a.findViewById(R.id.topicRecyclerView);
        View scroll = a.findViewById(R.id.scroll);
        // The first page holds 10 topics. Each scroll far past the bottom loads one more page: 10,
        // then 20, then 30. The last title (30) proves the third page arrived.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        for (int n : new int[]{20, 30}) {
            scroll.scrollTo(0, scroll.getScrollY() + 100000);
            waitFor(() -> list.getAdapter().getItemCount() == n);
        }
        waitFor(() -> texts(a).contains("切片参数分享（30）"));
    }

    @Test
    public void communityPageRefreshesToItsFirstPageAndRetriesAFailedPage() throws Exception {
        SingleCommunityActivity a = open(SingleCommunityActivity.class, sectionIntent("1"));
        RecyclerView list = (RecyclerView) a.findViewById(R.id.topicRecyclerView);
        View scroll = a.findViewById(R.id.scroll);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // Loads page two (20 items), then a refresh must reset the list to the first page alone.
        scroll.scrollTo(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        refresh(a.findViewById(R.id.swipe_refresh_layout));
        waitFor(() -> list.getAdapter().getItemCount() == 10 && texts(a).contains(T101));
        Map<String, Object> t = row("topics", "topic_id", "135");
        // The old imgList is kept so it can be put back after the failed request.
        Object images;
        synchronized (server) {
            images = t.put("imgList", "broken"); // the server fails (HTTP 500) on the next page
        }
        ShadowToast.reset();
        // Scrolling to the top first makes the next scroll to the bottom count as a new scroll, so
        // the page request is sent again.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        // A failed page shows the connection-error toast. After the row is restored, the same
        // scroll must load page two, so the failure did not leave paging stuck.
        waitFor(() -> context.getString(R.string.internetConnectException).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server) {
            t.put("imgList", images);
        }
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertTrue(texts(a).contains("PLA和ABS怎么选（11）"));
    }

    @Test
    public void topicDetailPagesOnPastItsEndARefreshAndAFailedPage() throws Exception {
        // A fresh topic in section 3 by user 10001, with 61 replies whose authors alternate
        // between 10001 (odd) and 10002 (even). Only 60 replies are stored at first.
        String topic = String.valueOf(++seq);
        Map<String, Object> t = map("topic_id", topic, "section_id", "3", "ddid", "10001", "title", "长帖" + topic, "content", "第1楼", "create_time", "2024-06-01 10:00:00");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 1; i <= 61; i++)
            rows.add(map("reply_id", topic + "-" + i, "topic_id", topic, "p_id", "", "ddid", i % 2 == 1 ? "10001" : "10002", "content", "第" + i + "楼", "create_time", "2024-06-01 10:00:00"));
        synchronized (server) {
            server.table("topics").add(t);
            server.table("replies").addAll(rows.subList(0, 60));
        }
        try {
            SingleCommunityDetailActivity d;
            synchronized (server) { // "only the author" tapped before the replies arrive
                d = open(SingleCommunityDetailActivity.class, detailIntent(topic));
                d.findViewById(R.id.kan).performClick();
            }
            ListView list = (ListView) d.findViewById(R.id.replayList);
            // All 60 stored replies load across the pages. The 61st is added afterwards, and
            // scrolling past the end must fetch it rather than treat the list as finished.
            scrollUntil(list, 60);
            settle();
            synchronized (server) {
                server.table("replies").add(rows.get(60));
            }
            scrollUntil(list, 61);
            // Each refresh must drop back to the first page of 20 replies, and paging must reach
            // all 61 again afterwards.
            refresh(d.findViewById(R.id.swipe_refresh_layout));
            waitFor(() -> list.getCount() == 20);
            scrollUntil(list, 61);
            refresh(d.findViewById(R.id.swipe_refresh_layout));
            waitFor(() -> list.getCount() == 20);
            synchronized (server) {
                t.put("section_id", "0"); // the server fails (HTTP 500) on the next page
            }
            // Selecting the last row of page one asks for page two while the server fails. Once
            // the topic is restored, paging must resume.
            list.setSelection(19);
            settle();
            synchronized (server) {
                t.put("section_id", "3");
            }
            scrollUntil(list, 61);
            // Checks that every reply is shown once, in order, with no gaps or duplicates after
            // the refreshes and the failed page.
            for (int i = 0; i < 61; i++) assertEquals("第" + (i + 1) + "楼", ((Map<?, ?>) list.getItemAtPosition(i)).get("content"));
        } finally {
            // Removes the added topic and replies even when an assertion fails, so other tests see
            // the original tables.
            synchronized (server) {
                server.table("topics").remove(t);
                server.table("replies").removeAll(rows);
            }
        }
    }

    @Test
    public void homeBannerKeepsThreePagesAfterRefreshes() throws Exception {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ViewPager banner = (ViewPager) root.findViewById(R.id.titleAdvertisement);
        waitFor(() -> banner.getAdapter() != null);
        // Each refresh must install a new adapter (checked by identity), and after two refreshes
        // the banner still has three pages.
        for (int n = 0; n < 2; n++) {
            Object before = banner.getAdapter();
            refresh(root.findViewById(R.id.swipe_refresh_layout));
            waitFor(() -> banner.getAdapter() != before);
        }
        assertEquals(3, banner.getAdapter().getCount());
    }

    @Test
    public void leftHomeStopsItsBannerAndSkipsALateAnswer() {
        ActivityController<RootActivity> c = Robolectric.buildActivity(RootActivity.class).setup();
        ViewPager banner = (ViewPager) c.get().findViewById(R.id.titleAdvertisement);
        waitFor(() -> banner.getAdapter() != null);
        // After destroy, the banner's page must not change for 2.5 seconds, so its auto-scroll has
        // stopped.
        c.pause().stop().destroy();
        settle();
        int at = banner.getCurrentItem();
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(at, banner.getCurrentItem());
        ViewPager late;
        synchronized (server) { // the home's answer arrives after the activity is gone
            // The second activity is built and destroyed while the server is locked. Its adapter
            // must stay null, so the late answer is not applied to the gone screen.
            c = Robolectric.buildActivity(RootActivity.class).setup();
            late = (ViewPager) c.get().findViewById(R.id.titleAdvertisement);
            c.pause().stop().destroy();
        }
        settle();
        assertNull(late.getAdapter());
    }

    @Test
    public void emptyOrUnmatchedSearchOpensNothing() {
        CommunitySearchActivity a = Robolectric.buildActivity(CommunitySearchActivity.class).setup().get();
        // An empty query shows a prompt toast and starts no activity. A query with no match shows
        // the no-result toast and also starts none.
        search(a, "");
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        search(a, "不存在的圈子");
        waitFor(() -> "无结果".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyRepliesAreRefused() {
        loginAs(newUser());
        SingleCommunityDetailActivity d = open(SingleCommunityDetailActivity.class, detailIntent("102"));
        d.findViewById(R.id.replay).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        // FloorInFloorScrollingActivity is opened with the same topic intent. The toast is reset
        // so the second assertion reflects only its own tap.
        FloorInFloorScrollingActivity f = open(FloorInFloorScrollingActivity.class, detailIntent("102"));
        ShadowToast.reset();
        f.findViewById(R.id.replay).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutTapsOpenLogin() {
        SingleCommunityDetailActivity d = open(SingleCommunityDetailActivity.class, detailIntent("102"));
        // With no login, tapping the reply box or follow must start LoginActivity; next checks the
        // started class.
        d.findViewById(R.id.replayInfo).performClick();
        next(LoginActivity.class);
        SingleCommunityActivity a = open(SingleCommunityActivity.class, sectionIntent("2"));
        a.findViewById(R.id.follow).performClick();
        next(LoginActivity.class);
    }

    @Test
    public void followedCommunityOpensCheckedAndEmptyTabSaysSo() {
        String me = newUser();
        synchronized (server) {
            // Seeds a follow of section 3 and a favourite of topic 201 for the new user before
            // login.
            server.table("subs").add(map("ddid", me, "section_id", "3"));
            server.table("keeps").add(map("ddid", me, "topic_id", "201"));
        }
        loginAs(me);
        SingleCommunityActivity a = open(SingleCommunityActivity.class, sectionIntent("3"));
        View follow = a.findViewById(R.id.follow);
        waitFor(() -> checked(follow) && ReflectionHelpers.<Boolean>getField(a, "isSubScripton")); // the header's answer sets the flag the tap reads
        follow.performClick();
        waitFor(() -> !checked(follow));
        assertNull(row("subs", "ddid", me));
        // The second tab of section 3 has no topics, so an empty-result toast is expected.
        a.findViewById(R.id.great).performClick();
        waitFor(() -> "暂无结果".equals(ShadowToast.getTextOfLatestToast()));
        // Opening section 2 three times gives its answers several chances to arrive in a different
        // order; its follow button must never show as checked.
        for (int i = 0; i < 3; i++) { // a favourite topic there is no follow, whichever answer comes last
            SingleCommunityActivity b = open(SingleCommunityActivity.class, sectionIntent("2"));
            settle();
            assertFalse(checked(b.findViewById(R.id.follow)));
        }
    }

    /**
     * Adds a user row with a fresh id from seq and returns that id. The phone is "139" followed by
     * the id, and the password is fixed.
     */
    private static String newUser() {
        String id = String.valueOf(++seq);
        synchronized (server) {
            server.table("users").add(map("ddid", id, "phone", "139" + id, "password", "123456", "nickname", "测" + id,
                    "sex", "1", "birthday", "", "score", "0", "sign", "", "photo", "static/user.png"));
        }
        return id;
    }

    /**
     * Builds a map from alternating keys and values, so ("a", 1, "b", 2) gives {a=1, b=2}. An odd
     * count throws an index error, a non-String key throws ClassCastException, and a repeated key
     * keeps its last value.
     */
    private static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Builds, creates, starts, resumes and makes visible the activity for the given intent.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Copies the section's row and adds its follower and topic counts, as SingleCommunityActivity
     * reads them from the "data" extra. If the section id has no row, the copy constructor throws.
     */
    private Intent sectionIntent(String id) {
        HashMap<String, Object> data = new HashMap<>(row("sections", "section_id", id));
        data.put("subnum", count("subs", id));
        data.put("topic_count", count("topics", id));
        return new Intent(context, SingleCommunityActivity.class).putExtra("data", data);
    }

    /**
     * Counts the rows of a table whose section_id equals the given id and returns the count as
     * text; three matching rows give "3".
     */
    private static String count(String table, String section) {
        synchronized (server) {
            return String.valueOf(server.table(table).stream().filter(r -> section.equals(r.get("section_id"))).count());
        }
    }

    /**
     * The topic must exist in the topics table, otherwise reading its section_id throws.
     */
    private Intent detailIntent(String topic) {
        return new Intent().putExtra("topic_id", topic).putExtra("section_id", row("topics", "topic_id", topic).get("section_id").toString());
    }

    /**
     * Reads section_name from the map passed as the "data" extra.
     */
    private static String section(Intent i) {
        return String.valueOf(((Map<?, ?>) i.getSerializableExtra("data")).get("section_name"));
    }

    /**
     * Fills the search box and fires the keyboard's search action, which is how the activity
     * starts a search.
     */
    private static void search(CommunitySearchActivity a, String text) {
        EditText info = (EditText) a.findViewById(R.id.searchInfo);
        info.setText(text);
        info.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The one-element array lets the lambda store the intent it finds. getNextStartedActivity also
     * removes that intent, so each call consumes one started activity. The assertion makes the
     * test fail if a different class was started.
     */
    private static Intent next(Class<?> c) {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    /**
     * Calls the refresh listener held in SwipeRefreshLayout's private mListener directly, so no
     * swipe gesture is needed. This throws if the field does not exist and fails if no listener
     * was set.
     */
    private static void refresh(View swipe) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /**
     * Each poll selects the last row so the list asks for its next page. The wait ends only when
     * the count equals the given value exactly.
     */
    private static void scrollUntil(ListView list, int count) {
        waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getCount() == count;
        });
    }

    /**
     * A button counts as checked when its background was created from the checked-style drawable
     * resource.
     */
    private static boolean checked(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.is_check_space_radius_button_bg;
    }

    /**
     * Returns the HTML of every WebView in the window's view tree that has loaded data, in child
     * order, depth first.
     */
    private static List<String> pages(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // WebViews that never loaded data are skipped; ViewGroups are searched recursively.
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
            out.add(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
