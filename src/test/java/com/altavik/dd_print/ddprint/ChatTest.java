/*
 * Tests the chat screens against the shared stub server: contact lists and friend groups, search
 * and requests, and one-to-one and group messages with unread counts. Helpers seed the server's
 * tables directly (users, friend groups, communities, chat records) using ids from one counter.
 * They read the tables back under the server lock to check what the app sent. A test often
 * switches the stored login between two users with loginAs to play both sides of a chat in one
 * process. It binds the message services by hand, and waits for rows with item, which keeps the
 * main looper running.
 */
package com.altavik.dd_print.ddprint;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.core.ContactsMsgService;
import com.altavik.dd_print.ddprint.core.MsgService;
import com.altavik.dd_print.ddprint.views.activity.ContactsInfoScrollingActivity;
import com.altavik.dd_print.ddprint.views.activity.GroupInfoActivity;
import com.altavik.dd_print.ddprint.views.activity.NewFriendsActivity;
import com.altavik.dd_print.ddprint.views.activity.RootActivity;
import com.altavik.dd_print.ddprint.views.activity.SearchContacts_GroupActivity;
import com.altavik.dd_print.ddprint.views.chatViews.GroupChatsScrollingActivity;
import com.altavik.dd_print.ddprint.views.chatViews.SinglePointToPointScrollingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {
    /**
     * One counter feeds both the ids from id and the record ids in say, so neither repeats within
     * a run.
     */
    static int seq;

    /**
     * Ids count up from 7310001.
     */
    static String id() { return String.valueOf(7310000 + ++seq); }

    static String nick(String id) { return "用户" + id; }

    static List<Object> listOf(Object... a) { return new ArrayList<>(Arrays.asList(a)); }

    static void add(String table, Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        synchronized (server) { server.table(table).add(m); }
    }

    static String user() {
        String id = id();
        // The phone is 17 followed by the id, so each generated user also has a distinct phone.
        add("users", "ddid", id, "phone", "17" + id, "password", "123456", "nickname", nick(id), "sex", "1", "birthday", "", "score", "0", "sign", "", "photo", "static/user.png");
        return id;
    }

    static void befriend(String a, String... bs) {
        // Friendship is stored on both sides. a gets one default group listing every b, and each b
        // gets its own default group holding a.
        add("friendGroups", "owner", a, "groupname", "我的好友", "members", listOf((Object[]) bs));
        for (String b : bs) add("friendGroups", "owner", b, "groupname", "我的好友", "members", listOf(a));
    }

    static String community(String owner, Object... members) {
        String id = id();
        // The community is named 群 plus its id and is owned by owner. Its members are exactly
        // those passed, so the owner is a member only if listed.
        add("communities", "Id", id, "Name", "群" + id, "IconUrl", "static/orange.png", "Descr", "简介", "CreaterUin", owner, "Billboard", "公告", "members", listOf(members));
        return id;
    }

    static void say(String from, String key, String to, String msg) {
        // The recipient goes under key, ToUin for a person or CommunityId for a group. Each record
        // is stamped with the current time to the second.
        add("records", "Id", "rec-" + ++seq, "FromUin", from, key, to, "Msg", msg, "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    /** A server row holding all the given field values. */
    static boolean has(String table, Object... kv) {
        synchronized (server) {
            rows:
            for (Map<String, Object> r : server.table(table)) {
                // Values are compared as strings, so a number stored in a row matches its text.
                // The label moves on to the next row at the first mismatch. With no pairs, any row
                // matches, so only an empty table gives false.
                for (int i = 0; i < kv.length; i += 2) if (!String.valueOf(kv[i + 1]).equals(String.valueOf(r.get(kv[i])))) continue rows;
                return true;
            }
        }
        return false;
    }

    static boolean member(String table, String key, String id, String who) {
        synchronized (server) {
            // Each matching row's members must be a List. The id is compared with equals against
            // the raw key value, not as a string.
            for (Map<String, Object> r : server.table(table)) if (id.equals(r.get(key)) && ((List<?>) r.get("members")).contains(who)) return true;
        }
        return false;
    }

    static List<Object> groups(String owner) {
        List<Object> out = new ArrayList<>();
        synchronized (server) {
            // Group names come back in table order, which is why a rename can be checked against
            // the full list.
            for (Map<String, Object> r : server.table("friendGroups")) if (owner.equals(r.get("owner"))) out.add(r.get("groupname"));
        }
        return out;
    }

    /** The shown row (child of a list) whose texts include text. */
    static View item(ViewGroup list, String text) {
        // The one-element array lets the lambda pass out the row it found, and the last matching
        // child wins. Only children currently shown are searched.
        View[] r = {null};
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) r[0] = list.getChildAt(i);
            return r[0] != null;
        });
        return r[0];
    }

    static void tap(AbsListView list, String text) {
        View v = item(list, text);
        // Clicks with the row's adapter position, as a real tap would report.
        list.performItemClick(v, list.getPositionForView(v), 0);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(Object in, int id) {
        // The caller's target type decides the cast. A mismatch fails at the assignment with
        // ClassCastException.
        return (T) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id));
    }

    static String unread(View row) {
        TextView u = find(row, R.id.unread);
        // A hidden badge counts as no unread messages and gives an empty string.
        return u.getVisibility() == View.VISIBLE ? u.getText().toString() : "";
    }

    static void send(Activity chat, String text) {
        ((EditText) find(chat, R.id.msgText)).setText(text);
        find(chat, R.id.send).performClick();
    }

    /**
     * Moves the main looper's clock forward five seconds, so tasks scheduled within that span run.
     */
    static void poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); }

    static <T extends Activity> T open(Class<T> c, Activity from) {
        // Takes the next activity started from from, checks its class and builds it with that same
        // intent.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    RootActivity comm(String me) {
        loginAs(me);
        return comm();
    }

    RootActivity comm() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        find(root, R.id.ddCommunication).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /** Long-presses a friend-group row and picks add/delete/modify in the popup, typing name into the dialog. */
    void editGroup(ExpandableListView list, String row, int action, String name) {
        View v = item(list, row);
        // The listener is called directly with the row's flat position, which counts group rows
        // and child rows alike.
        list.getOnItemLongClickListener().onItemLongClick(list, v, list.getPositionForView(v), 0);
        // action is the id of the popup's add, delete or modify button.
        shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(action).performClick();
        // Deleting asks for no name, so no dialog is filled in.
        if (name == null) return;
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.nameText)).setText(name);
        d.findViewById(R.id.submit).performClick();
    }

    <T extends Service> void bind(Class<T> c) {
        Intent i = new Intent(context, c);
        // Binding is wired by hand: any bind of an intent for c gets the binder of a freshly
        // set-up instance of the service.
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(context, c), Robolectric.setupService(c).onBind(i));
    }

    SinglePointToPointScrollingActivity chat(String friend) {
        return Robolectric.buildActivity(SinglePointToPointScrollingActivity.class, new Intent(context, SinglePointToPointScrollingActivity.class)
                .putExtra("fromuser", friend).putExtra("fromuserName", nick(friend))).setup().get();
    }

    GroupChatsScrollingActivity groupChat(String g) {
        return Robolectric.buildActivity(GroupChatsScrollingActivity.class, new Intent(context, GroupChatsScrollingActivity.class)
                .putExtra("groupid", g).putExtra("groupname", "群" + g)).setup().get();
    }

    @Test
    public void contactsTabListsAndEditsFriendGroupsAndOpensChats() {
        // me is registered through the screen, with a phone made of 166, a new id and 0. g is a
        // community me owns, with me as its only member.
        String me = register("166" + id() + "0"), f1 = user(), g = community(me, me);
        add("friendGroups", "owner", me, "groupname", "同学", "members", listOf(f1));
        add("friendGroups", "owner", me, "groupname", "同事", "members", listOf(user()));
        bind(ContactsMsgService.class);
        RootActivity root = comm();
        find(root, R.id.contactsImage).performClick();
        ExpandableListView contacts = find(root, R.id.contactsList);
        // Waits for the default group row before tapping the others.
        item(contacts, "我的好友");
        // Expanding 同学 shows f1, and tapping f1's row opens the chat with f1's id and nickname.
        tap(contacts, "同学");
        tap(contacts, nick(f1));
        SinglePointToPointScrollingActivity chat = open(SinglePointToPointScrollingActivity.class, root);
        assertEquals(f1, chat.getIntent().getStringExtra("fromuser"));
        assertEquals(nick(f1), chat.getIntent().getStringExtra("fromuserName"));
        // with the second group open, the third group's row sits at list position 3
        editGroup(contacts, "同事", R.id.modify, "老同事");
        // The rename keeps the group in the same place in the owner's list.
        waitFor(() -> groups(me).equals(listOf("我的好友", "同学", "老同事")));
        editGroup(contacts, "老同事", R.id.add, "家人");
        waitFor(() -> groups(me).contains("家人"));
        editGroup(contacts, "家人", R.id.delete, null);
        // The delete is confirmed by its toast, after which the server's list no longer holds 家人.
        waitFor(() -> "删除分组成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(groups(me).contains("家人"));

        find(root, R.id.recentlyImage).performClick();
        // The recent tab has a row for f1 marked 好友.
        assertTrue(texts(item(find(root, R.id.chatList), nick(f1))).contains("好友"));
        find(root, R.id.groupImage).performClick();
        item(find(root, R.id.groupList), "群" + g);
    }

    @Test
    public void groupEditsTheServerRefusesShowItsMessage() {
        String me = user(), f = user();
        befriend(me, f);
        RootActivity root = comm(me);
        find(root, R.id.contactsImage).performClick();
        ExpandableListView contacts = find(root, R.id.contactsList);
        // Adding a name that already exists is refused with 分组已存在. Deleting the default group is
        // refused with 默认分组不能删除, and the list stays unchanged.
        editGroup(contacts, "我的好友", R.id.add, "我的好友");
        waitFor(() -> "分组已存在".equals(ShadowToast.getTextOfLatestToast()));
        editGroup(contacts, "我的好友", R.id.delete, null);
        waitFor(() -> "默认分组不能删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(listOf("我的好友"), groups(me));
    }

    @Test
    public void searchFindsPeopleAndGroupsAndSendsRequests() {
        String me = user(), other = user(), g = community(other, other);
        RootActivity root = comm(me);
        find(root, R.id.search).performClick();
        SearchContacts_GroupActivity search = open(SearchContacts_GroupActivity.class, root);
        ViewPager pager = find(search, R.id.pager);
        EditText field = find(search, R.id.searchInfo);
        field.setText(other);
        // Enter starts the search. People show on the pager's first page and groups on its second.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        tap(find(pager.getChildAt(0), R.id.listView), nick(other));
        ContactsInfoScrollingActivity info = open(ContactsInfoScrollingActivity.class, search);
        waitFor(() -> texts(info).contains(nick(other)));
        find(info, R.id.addContacts).performClick();
        // The friend request is stored on the server From me To other.
        waitFor(() -> has("friendRequests", "From", me, "To", other));

        // Switches to the group view before searching by the group's name.
        find(search, R.id.groupView).performClick();
        field.setText("群" + g);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        tap(find(pager.getChildAt(1), R.id.listView), "群" + g);
        GroupInfoActivity group = open(GroupInfoActivity.class, search);
        item(find(group, R.id.contactsList), nick(other));
        find(group, R.id.fab).performClick();
        // The join request is stored on the server From me for community g.
        waitFor(() -> has("communityRequests", "From", me, "CommunityId", g));
    }

    @Test
    public void newFriendsAcceptsFriendAndJoinRequests() {
        String me = user(), asker = user(), g = community(me, me);
        // Seeds a friend request and a join request from asker, both aimed at me.
        add("friendRequests", "From", asker, "To", me, "Content", "请求添加你为朋友");
        add("communityRequests", "From", asker, "CommunityId", g);
        loginAs(me);
        NewFriendsActivity screen = Robolectric.buildActivity(NewFriendsActivity.class).setup().get();
        ListView friends = find(screen, R.id.newFriendsRequestion);
        // Accepting empties the friend request list and puts each side into the other's friend
        // group.
        item(friends, nick(asker)).findViewById(R.id.accept).performClick();
        waitFor(() -> friends.getAdapter().getCount() == 0);
        assertTrue(member("friendGroups", "owner", me, asker) && member("friendGroups", "owner", asker, me));
        // The group request row reads 请求加入群组 followed by the group's name.
        item(find(screen, R.id.newGroupsRequestion), "请求加入群组 群" + g).findViewById(R.id.accept).performClick();
        waitFor(() -> member("communities", "Id", g, asker));
    }

    @Test
    public void oneToOneChatArrivesThroughThePollAndCountsUnread() {
        String a = user(), b = user();
        befriend(a, b);
        bind(ContactsMsgService.class);
        RootActivity root = comm(b);
        find(root, R.id.contactsImage).performClick();
        ExpandableListView contacts = find(root, R.id.contactsList);
        tap(contacts, "我的好友");
        // Opens a's row in b's contacts before any message exists.
        tap(contacts, nick(a));
        // Switching the stored login to a lets the same process send as a.
        loginAs(a);
        SinglePointToPointScrollingActivity chatA = chat(b);
        send(chatA, "第一条");
        item(find(chatA, R.id.msgList), "第一条");

        loginAs(b);
        find(root, R.id.recentlyImage).performClick();
        ListView recent = find(root, R.id.chatList);
        // Back as b, the badge on a's recent row must reach 1.
        waitFor(() -> unread(item(recent, nick(a))).equals("1"));
        tap(recent, nick(a));
        SinglePointToPointScrollingActivity chatB = open(SinglePointToPointScrollingActivity.class, root);
        item(find(chatB, R.id.msgList), "第一条");
        // Lets the requests started by opening the chat finish before a sends again.
        settle();

        loginAs(a);
        send(chatA, "第二条");
        item(find(chatA, R.id.msgList), "第二条");
        loginAs(b);
        // b's open chat has not fetched the second message yet. Only advancing the clock with poll
        // brings it in.
        assertFalse(texts(chatB).contains("第二条"));
        poll();
        ViewGroup row = (ViewGroup) item(find(chatB, R.id.msgList), "第二条");
        // The incoming row starts with the head image view.
        assertEquals(R.id.headImage, row.getChildAt(0).getId());

        find(root, R.id.contactsImage).performClick();
        find(root, R.id.recentlyImage).performClick();
        settle();
        // After b has read both messages, a's recent row shows no badge once the tab is shown
        // again.
        assertEquals("", unread(item(recent, nick(a))));
    }

    @Test
    public void groupChatArrivesThroughThePoll() {
        // a and b are both members of a community that a owns.
        String a = user(), b = user(), g = community(a, a, b);
        bind(MsgService.class);
        loginAs(b);
        GroupChatsScrollingActivity chatB = groupChat(g);
        loginAs(a);
        GroupChatsScrollingActivity chatA = groupChat(g);
        // Lets both chats finish loading before a sends.
        settle();
        send(chatA, "大家好");
        item(find(chatA, R.id.msgList), "大家好");
        loginAs(b);
        // The message reaches b's group chat only through the poll.
        assertFalse(texts(chatB).contains("大家好"));
        poll();
        item(find(chatB, R.id.msgList), "大家好");
    }

    @Test
    public void emptyOrRefusedMessagesAreNotSent() {
        String a = user(), stranger = user();
        bind(ContactsMsgService.class);
        loginAs(a);
        SinglePointToPointScrollingActivity chat = chat(stranger);
        // Pressing send with an empty field must leave no record from a, which is checked after
        // settle.
        find(chat, R.id.send).performClick();
        settle();
        assertFalse(has("records", "FromUin", a));
        send(chat, "在吗");
        waitFor(() -> "对方还不是你的好友".equals(ShadowToast.getTextOfLatestToast()));
        // The refused message stays in the field so it can be sent again.
        assertEquals("在吗", ((EditText) find(chat, R.id.msgText)).getText().toString());
        assertFalse(has("records", "FromUin", a));
    }

    @Test
    public void recentRowsCountTheirOwnUnreadMessages() {
        String me = user(), x = user(), y = user(), g = community(x, x, me);
        befriend(me, y, x);
        // x sends me one direct message and two messages to group g. y sends nothing.
        say(x, "ToUin", me, "x1");
        say(x, "CommunityId", g, "g1");
        say(x, "CommunityId", g, "g2");
        RootActivity root = comm(me);
        find(root, R.id.contactsImage).performClick();
        ExpandableListView contacts = find(root, R.id.contactsList);
        // Opening each contact and the group gives them rows on the recent tab.
        tap(contacts, "我的好友");
        tap(contacts, nick(y));
        tap(contacts, nick(x));
        find(root, R.id.groupImage).performClick();
        tap(find(root, R.id.groupList), "群" + g);
        find(root, R.id.recentlyImage).performClick();
        ListView recent = find(root, R.id.chatList);
        // Each row counts only its own messages: 1 for x, 2 for the group and none for y.
        waitFor(() -> unread(item(recent, nick(x))).equals("1") && unread(item(recent, "群" + g)).equals("2"));
        assertEquals("", unread(item(recent, nick(y))));
    }

    @Test
    public void unreadCountsMessagesAfterTheLastOneRead() {
        String me = user(), x = user();
        befriend(me, x);
        bind(ContactsMsgService.class);
        say(x, "ToUin", me, "x1");
        loginAs(me);
        // Opening the chat shows x1, and settle lets that read be recorded.
        item(find(chat(x), R.id.msgList), "x1");
        settle();
        // records come oldest first: the new x2 follows the read x1
        say(x, "ToUin", me, "x2");
        RootActivity root = comm(me);
        find(root, R.id.contactsImage).performClick();
        ExpandableListView contacts = find(root, R.id.contactsList);
        tap(contacts, "我的好友");
        tap(contacts, nick(x));
        find(root, R.id.recentlyImage).performClick();
        ListView recent = find(root, R.id.chatList);
        item(recent, nick(x));
        settle();
        // Only x2 comes after the last message read, so the count is 1 rather than 2.
        assertEquals("1", unread(item(recent, nick(x))));
    }
}
