/*
 * Shows contact groups in an ExpandableListView: each group map has a groupname and a friendinfo
 * list of friend maps, and the children are those friend maps. The child counts, child lookup and
 * both row views index into friendinfo, so every group map must hold a list under that key.
 * Observer registration and the expand and collapse callbacks do nothing, so changes to the list
 * are not announced through this adapter. The inner Asy task requests one friend's chat record for
 * today through RequestX, checks each returned message with ChatMsgDataBaseOperator, writes a
 * count into that friend's badge, then expands and collapses the friend's group.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.App;
import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.core.ChatMsgDataBaseOperator;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.ExpandableListView;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ContactsExpandableAdapter implements ExpandableListAdapter {
    /**
     * Group maps; the constructor replaces this with the caller's list.
     */
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;
    /**
     * Held so that Asy can expand and collapse a group after a reply arrives.
     */
    ExpandableListView expandableListView;

    public ContactsExpandableAdapter(Context context, List<HashMap<String, Object>> list, ExpandableListView expandableListView) {
        this.context = context;
        this.list = list;
        this.expandableListView = expandableListView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Casts the friendinfo value to a list; a group without that key throws
        // NullPointerException, and a value of another type throws ClassCastException.
        return ((List<HashMap<String, Object>>) list.get(groupPosition).get("friendinfo")).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((List<HashMap<String, Object>>) list.get(groupPosition).get("friendinfo")).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, consistent with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only unique within one group; getCombinedChildId adds the group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder;
        if (convertView != null) {
            groupHolder = (GroupHolder) convertView.getTag();
        } else {
            groupHolder = new GroupHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.child_contacts_group_item_view, null);
            groupHolder.groupName = (AppCompatTextView) convertView.findViewById(R.id.groupName);
            groupHolder.groupSize = (AppCompatTextView) convertView.findViewById(R.id.groupSize);
            convertView.setTag(groupHolder);
        }
        HashMap<String, Object> data;
        data = list.get(groupPosition);
        // The header shows the group name, and the size of its friendinfo list as the member
        // count.
        groupHolder.groupName.setText(String.valueOf(data.get("groupname")));
        List<HashMap<String, Object>> listInner = (List<HashMap<String, Object>>) data.get("friendinfo");
        groupHolder.groupSize.setText(String.valueOf(listInner.size()));
        return convertView;
    }


    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildHolder childHolder;
        if (convertView != null) {
            childHolder = (ChildHolder) convertView.getTag();
        } else {
            childHolder = new ChildHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.child_contacts_child_item_view, null);
            childHolder.headImage = (RoundAsCircleImageView) convertView.findViewById(R.id.headImage);
            childHolder.nickname = (AppCompatTextView) convertView.findViewById(R.id.nickName);
            childHolder.remark = (AppCompatTextView) convertView.findViewById(R.id.remark);
            childHolder.unreadMsgNumber = (TextView) convertView.findViewById(R.id.unreadMsgNumber);
            convertView.setTag(childHolder);
        }
        // Reads the friend map through the same group and child positions the list view passed in.
        HashMap<String, Object> data = ((List<HashMap<String, Object>>) list.get(groupPosition).get("friendinfo")).get(childPosition);
        // A non-empty IconUrl is loaded by Picasso with the default avatar on error; an empty one
        // sets the default directly.
        if (!String.valueOf(data.get("IconUrl")).equals(""))
            Picasso.with(context).load(String.valueOf(data.get("IconUrl"))).error(R.drawable.user_default).into(childHolder.headImage);
        else
            childHolder.headImage.setImageResource(R.drawable.user_default);
        childHolder.nickname.setText(String.valueOf(data.get("Nickname")));
        // The remark text view shows the friend's Sign value.
        childHolder.remark.setText(String.valueOf(data.get("Sign")));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // An empty group list counts as empty for the list view.
        return list.isEmpty();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // The group goes into the high bits and the top bit marks a child, as in
        // BaseExpandableListAdapter, so ids are unique across groups and apart from group ids.
        return 0x8000000000000000L | ((groupId & 0x7FFFFFFF) << 32) | (childId & 0xFFFFFFFFL);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        // Group ids are the non-negative group positions, so their top bit stays clear.
        return groupId;
    }

    static class GroupHolder {
        AppCompatTextView groupName;
        AppCompatTextView groupSize;
    }

    static class ChildHolder {
        RoundAsCircleImageView headImage;
        AppCompatTextView nickname;
        AppCompatTextView remark;
        TextView unreadMsgNumber;
    }

    /**
     * Does no background work; onPostExecute, on the UI thread, requests one friend's chat record
     * and updates that friend's row through the ChildHolder given at construction.
     */
    class Asy extends AsyncTask {
        /**
         * Child index within group gPosition; both are used to index list and must still be valid
         * when onPostExecute runs.
         */
        int position;
        ChildHolder childHolder;
        int gPosition;

        public Asy(int position, ChildHolder childHolder, int gPosition) {
            this.position = position;
            this.childHolder = childHolder;
            this.gPosition = gPosition;
        }

        @Override
        protected String doInBackground(Object... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Object s) {
            System.out.println("Asy");

            final HashMap<String, Object> data = ((List<HashMap<String, Object>>) list.get(gPosition).get("friendinfo")).get(position);
            final String id = String.valueOf(data.get("id"));
            String name = String.valueOf(data.get("name"));
            final String uin = String.valueOf(((List<HashMap<String, Object>>) list.get(gPosition).get("friendinfo")).get(position).get("UIN"));
            // Asks for today's records, dated yyyy-MM-dd from the device clock, with this friend's
            // id as fromuser and the current user's id as touser, page 1 with pagesize 864000.
            String url = DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=appgetchatrecord2&fromuser=" + id + "&touser=" + BasicUtils.getDDID(context) + "" +
                    "&time=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) + "&pagesize=864000&page=1";
            RequestX requestX = new RequestX();
            requestX.request(url, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // request succeeded
                        case 40962:
                            JSON json = new JSON();
                            // flagTree parses the reply body; only a flag code of "200" goes on to
                            // read the records under data, passing "vcode" to dataTree.
                            HashMap<String, Object> flagDataS = json.flagTree(String.valueOf(msg.obj));
                            if (BasicUtils.getFlagCode(flagDataS).equals("200")) {
                                List<HashMap<String, Object>> listChatMessage = json.dataTree(flagDataS.get("data"), "vcode");
                                ChatMsgDataBaseOperator chatMsgDataBaseOperator = new ChatMsgDataBaseOperator(App.context);
                                for (int i = 0; i < listChatMessage.size(); i++) {
                                    // msgIsExists is given each message with 0,
                                    // BasicUtils.random(20), the friend's id and the current
                                    // user's id; its result decides whether the loop stops.
                                    boolean isExists = chatMsgDataBaseOperator.msgIsExists(
                                            listChatMessage.get(i),
                                            0,
                                            BasicUtils.random(20),
                                            id,
                                            BasicUtils.getDDID(context)
                                    );
                                    // On the first message reported as existing, the badge shows
                                    // its index i, which counts the messages before it, and the
                                    // loop stops; for example, a true result at the third message
                                    // shows 2.
                                    if (isExists) {
                                        childHolder.unreadMsgNumber.setText(i + "");
                                        childHolder.unreadMsgNumber.setVisibility(View.VISIBLE);
                                        System.out.println("Asyunread" + i);
//                                    如果某个好友新消息来了，就闪他自己
                                        expandableListView.expandGroup(gPosition);
                                        if (expandableListView.isGroupExpanded(gPosition)) {
                                            expandableListView.collapseGroup(gPosition);
                                        }
                                        break;
                                    } else {
                                        // If no message is reported as existing, the badge ends at
                                        // the last index, one less than the number of messages; an
                                        // empty reply leaves the badge untouched.
                                        childHolder.unreadMsgNumber.setText(i + "");
                                        childHolder.unreadMsgNumber.setVisibility(View.VISIBLE);
                                        System.out.println("Asyunread" + i);
                                        System.out.println("AsyS");
                                    }
                                }

                            }
                            break;
                        // request failed
                        case 40961:
                            System.out.println("AsyF");
                            break;
                    }

                }
            });
        }
    }
}
