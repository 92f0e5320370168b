package com.altavik.dd_print.ddprint.views.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.App;
import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.ContactsExpandableAdapter;
import com.altavik.dd_print.ddprint.adapter.PagerAdapter;
import com.altavik.dd_print.ddprint.adapter.RecentChatAdapter;
import com.altavik.dd_print.ddprint.adapter.SearchResultGroupAdapter;
import com.altavik.dd_print.ddprint.core.ChatMsgDataBaseOperator;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.activity.NewFriendsActivity;
import com.altavik.dd_print.ddprint.views.activity.SearchContacts_GroupActivity;
import com.altavik.dd_print.ddprint.views.chatViews.GroupChatsScrollingActivity;
import com.altavik.dd_print.ddprint.views.chatViews.SinglePointToPointScrollingActivity;
import com.altavik.dd_print.ddprint.views.widget.EditDialog;
import com.altavik.dd_print.ddprint.views.widget.ExpandableListView;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.views.widget.ViewPager;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A simple {@link Fragment} subclass.
 */
public class DDCommunicationFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    Context context;

    private OnFragmentInteractionListener mListener;

    private Toolbar toolbar = null;
    private AppCompatTextView newFriends = null;
    private LinearLayout search = null;
    private AppCompatImageView recentlyContacts = null;
    private AppCompatImageView contacts = null;
    private AppCompatImageView groups = null;
    private ViewPager chatPager = null;
    private ListView recentlyChatListView = null;
    private ExpandableListView contactsListView = null;
    private ListView groupListView = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    PopupWindow popupWindowLongClickOperation;

    private boolean page0DataLoaded = false;
    private boolean page1DataLoaded = false;
    private boolean page2DataLoaded = false;

    List<HashMap<String, Object>> contactsList = new ArrayList<>();
    List<HashMap<String, Object>> groupList = new ArrayList<>();
    List<HashMap<String, Object>> recentList = new ArrayList<>();
    int contactsLongClickGroupPosition = 0;


    RecentChatAdapter recentChatAdapter;

    public static List<Integer> unreadList = new ArrayList<>();


    ChatMsgDataBaseOperator chatMsgDataBaseOperator;

    ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
    ReentrantReadWriteLock.ReadLock r = reentrantReadWriteLock.readLock();
    ReentrantReadWriteLock.WriteLock w = reentrantReadWriteLock.writeLock();
    public static List<Boolean> recentIsLoad=new ArrayList<>();
    List<Boolean> temp=new ArrayList<>();



    public DDCommunicationFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     */
    public static DDCommunicationFragment newInstance(String param1, String param2) {
        DDCommunicationFragment fragment = new DDCommunicationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_ddcommunication, container, false);
        init(rootView);
        contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                contactsLongClickGroupPosition = android.widget.ExpandableListView.getPackedPositionGroup(contactsListView.getExpandableListPosition(position));

                popupWindowLongClickOperation = new PopupWindow(getActivity());
                View operateView = LayoutInflater.from(getActivity()).inflate(R.layout.modify_contacts_view, null);
                TextView add = (TextView) operateView.findViewById(R.id.add);
                TextView delete = (TextView) operateView.findViewById(R.id.delete);
                TextView modify = (TextView) operateView.findViewById(R.id.modify);
                add.setOnClickListener(new OnClick(position));
                delete.setOnClickListener(new OnClick(position));
                modify.setOnClickListener(new OnClick(position));

                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                popupWindowLongClickOperation.setContentView(operateView);
                popupWindowLongClickOperation.setFocusable(true);
                popupWindowLongClickOperation.setWidth(dm.widthPixels / 7 * 5);
                popupWindowLongClickOperation.setHeight(dm.heightPixels / 12);
                popupWindowLongClickOperation.setAnimationStyle(R.style.AnimPopupWindow);
                //设置背景透明
                popupWindowLongClickOperation.setBackgroundDrawable(new ColorDrawable(0x00000000));
                // 设置好参数之后再show
                popupWindowLongClickOperation.showAsDropDown(view);
                popupWindowLongClickOperation.update();

                return true;
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                switch (chatPager.getCurrentItem()) {
                    case 0:
                        requestPage0Data();
                        break;
                    case 1:
                        requestPage1Data();
                        break;
                    case 2:
                        requestPage2Data();
                        break;
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    private void init(View convertView) {
        toolbar = (Toolbar) convertView.findViewById(R.id.toolbar);
        swipeRefreshLayout = (SwipeRefreshLayout) convertView.findViewById(R.id.swipe_refresh_layout);
        newFriends = (AppCompatTextView) convertView.findViewById(R.id.newFriends);
        search = (LinearLayout) convertView.findViewById(R.id.search);
        recentlyContacts = (AppCompatImageView) convertView.findViewById(R.id.recentlyImage);
        contacts = (AppCompatImageView) convertView.findViewById(R.id.contactsImage);
        groups = (AppCompatImageView) convertView.findViewById(R.id.groupImage);
        chatPager = (ViewPager) convertView.findViewById(R.id.chatPager);

        List<String> titleList = new ArrayList<>();
        List<View> viewList = new ArrayList<>();
        View recentlyChatView = LayoutInflater.from(getActivity()).inflate(R.layout.child_page_recently_chat_view, null);
        View contactsView = LayoutInflater.from(getActivity()).inflate(R.layout.child_page_contacts_view, null);
        View groupView = LayoutInflater.from(getActivity()).inflate(R.layout.child_page_group_view, null);
        recentlyChatListView = (ListView) recentlyChatView.findViewById(R.id.chatList);
        contactsListView = (ExpandableListView) contactsView.findViewById(R.id.contactsList);
        groupListView = (ListView) groupView.findViewById(R.id.groupList);
        viewList.add(recentlyChatView);
        viewList.add(contactsView);
        viewList.add(groupView);
        titleList.add("最近消息");
        titleList.add("联系人");
        titleList.add("群组");
        PagerAdapter pagerAdapter = new PagerAdapter(viewList, titleList);
        chatPager.setAdapter(pagerAdapter);

        chatMsgDataBaseOperator = new ChatMsgDataBaseOperator(context);

        // 数据请求
        requestPage0Data();


        // 初始化图标
        recentlyContacts.setSelected(true);
        contacts.setSelected(false);
        groups.setSelected(false);

        // 控件点击事件
        newFriends.setOnClickListener(new OnClick());
        recentlyContacts.setOnClickListener(new OnClick());
        contacts.setOnClickListener(new OnClick());
        groups.setOnClickListener(new OnClick());
        search.setOnClickListener(new OnClick());
        chatPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        recentlyContacts.setSelected(true);
                        contacts.setSelected(false);
                        groups.setSelected(false);
                        requestPage0Data();
                        break;
                    case 1:
                        recentlyContacts.setSelected(false);
                        contacts.setSelected(true);
                        groups.setSelected(false);
                        requestPage1Data();
                        break;
                    case 2:
                        recentlyContacts.setSelected(false);
                        contacts.setSelected(false);
                        groups.setSelected(true);
                        requestPage2Data();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    int clickPosition=-1;


    void requestPage0Data() {
        if (unreadList.size() > 0) {
            unreadList.clear();
        }
        recentList = chatMsgDataBaseOperator.getRecent();
        for (HashMap<String, Object> i : recentList) {
            temp.add(false);
        }
        if (recentIsLoad.size()==0){
            recentIsLoad.clear();
            recentIsLoad.addAll(temp);
        }
        for (HashMap<String, Object> i : recentList) {
            unreadList.add(0);
        }
        if (recentList!=null&&recentList.size()>0){
            Handler handler=new UpdateHandle();
            Asy asy=new Asy(handler);
            asy.execute();
        }

        for (int i : unreadList) {
            System.out.println("unread " + i);
        }


        recentChatAdapter = new RecentChatAdapter(context, recentList, unreadList);
        recentlyChatListView.setAdapter(recentChatAdapter);
        recentlyChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DDCommunicationFragment.this.clickPosition=position;
                unreadList.remove(position);
                unreadList.add(position,0);
                recentList.add(new HashMap<String, Object>());
                recentList.remove(recentList.size()-1);
                recentChatAdapter.notifyDataSetChanged();

                if (recentList.get(position).get("type").equals("con")) {

                    Intent intent = new Intent(context, SinglePointToPointScrollingActivity.class);
                    intent.putExtra("fromuser", String.valueOf(recentList.get(position).get("id")));
                    intent.putExtra("fromuserName", String.valueOf(recentList.get(position).get("name")));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, GroupChatsScrollingActivity.class);
                    intent.putExtra("groupid", String.valueOf(recentList.get(position).get("id")));
                    intent.putExtra("groupname", String.valueOf(recentList.get(position).get("name")));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        recentChatAdapter.notifyDataSetChanged();
    }

    void requestPage1Data() {
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=getfriends&&username=" + BasicUtils.getDDID(context), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 40961:
                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                        break;
                    case 40962:
                        JSON json = new JSON();
                        HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                        if (BasicUtils.getFlagCode(flagTree).equals("200")) {
                            contactsList = json.dataTree(flagTree.get("data"), "?cmd=getfriends&");
                            ContactsExpandableAdapter contactsExpandableAdapter = new ContactsExpandableAdapter(getActivity(), contactsList, contactsListView);
                            contactsListView.setGroupIndicator(null);
                            contactsListView.setAdapter(contactsExpandableAdapter);
                            contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                }
                            });
                            contactsListView.setOnChildClickListener(new android.widget.ExpandableListView.OnChildClickListener() {
                                @Override
                                public boolean onChildClick(android.widget.ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                    String contactsUIN = String.valueOf(((HashMap<String, Object>) (((List<Object>) contactsList.get(groupPosition).get("friendinfo")).get(childPosition))).get("UIN"));
                                    HashMap<String, Object> ddMsg = new HashMap<>();

                                    ddMsg.put("id", contactsUIN);
                                    ddMsg.put("name", String.valueOf(((HashMap<String, Object>) (((List<Object>) contactsList.get(groupPosition).get("friendinfo")).get(childPosition))).get("Nickname")));
                                    ddMsg.put("icon", String.valueOf(((HashMap<String, Object>) (((List<Object>) contactsList.get(groupPosition).get("friendinfo")).get(childPosition))).get("IconUrl")));
                                    ddMsg.put("type", "con");
                                    chatMsgDataBaseOperator.writeRecent(ddMsg);

                                    Intent intent = new Intent(context, SinglePointToPointScrollingActivity.class);
                                    intent.putExtra("fromuser", contactsUIN);
                                    intent.putExtra("fromuserName", String.valueOf(((HashMap<String, Object>) (((List<Object>) contactsList.get(groupPosition).get("friendinfo")).get(childPosition))).get("Nickname")));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                    return true;
                                }
                            });
                        } else {
                            Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
                            page1DataLoaded = false;
                        }
                        break;
                }
            }
        });
    }

    void requestPage2Data() {
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=getcommunities&username=" + BasicUtils.getDDID(context), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 40961:
                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                        break;
                    case 40962:
                        JSON json = new JSON();
                        HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                        if (BasicUtils.getFlagCode(flagTree).equals("200")) {
                            groupList = json.dataTree(flagTree.get("data"), "vcode");
                            SearchResultGroupAdapter searchResultGroupAdapter = new SearchResultGroupAdapter(context, groupList);
                            groupListView.setAdapter(searchResultGroupAdapter);
                            groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    HashMap<String, Object> ddLog = new HashMap<>();
                                    ddLog.put("id", String.valueOf(groupList.get(position).get("Id")));
                                    ddLog.put("name", String.valueOf(groupList.get(position).get("Name")));
                                    ddLog.put("icon", String.valueOf(groupList.get(position).get("IconUrl")));
                                    ddLog.put("type", "gro");
                                    chatMsgDataBaseOperator.writeRecent(ddLog);

                                    Intent intent = new Intent(context, GroupChatsScrollingActivity.class);
                                    intent.putExtra("groupid", String.valueOf(groupList.get(position).get("Id")));
                                    intent.putExtra("groupname", String.valueOf(groupList.get(position).get("Name")));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            });
                        } else {
                            Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
                            page1DataLoaded = false;
                        }
                        break;
                }
            }
        });
    }

    private class OnClick implements View.OnClickListener {

        int position;

        public OnClick() {
        }

        public OnClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.newFriends:
                    Intent newFriends = new Intent(context, NewFriendsActivity.class);
                    context.startActivity(newFriends);
                    getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
                    break;
                case R.id.search:
                    Intent search = new Intent(context, SearchContacts_GroupActivity.class);
                    context.startActivity(search);
                    getActivity().overridePendingTransition(R.anim.push_in, R.anim.push_out);
                    break;
                case R.id.recentlyImage:
                    chatPager.setCurrentItem(0);
                    break;
                case R.id.contactsImage:
                    chatPager.setCurrentItem(1);
                    break;
                case R.id.groupImage:
                    chatPager.setCurrentItem(2);
                    break;

                case R.id.add: {
                    EditDialog editDialog = new EditDialog(getActivity());
                    editDialog.create("dd");
                    editDialog.setTitle("添加分组");
                    editDialog.setOnSubmitClickListener(new EditDialog.OnSubmitClickListener() {
                        @Override
                        public void onSubmit(String input) {
                            RequestX requestX = new RequestX();
                            requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=addgroup&username=" +
                                    BasicUtils.getDDID(context)
                                    + "&groupname=" + Uri.encode(input), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        case 40961:
                                            Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 40962:
                                            JSON json = new JSON();
                                            HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                                            if (BasicUtils.getFlagCode(flagTree).equals("200") || BasicUtils.getFlagCode(flagTree).equals("999")) {
                                                Toast.makeText(context, "添加分组成功", Toast.LENGTH_SHORT).show();
                                                editDialog.dismiss();
                                                requestPage1Data();
                                            } else {
                                                Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                    }
                                }
                            });
                            editDialog.dismiss();
                        }
                    });
                    editDialog.show();
                    popupWindowLongClickOperation.dismiss();
                    break;
                }

                case R.id.modify: {
                    EditDialog editDialog = new EditDialog(getActivity());
                    editDialog.create("dd");
                    editDialog.setTitle("修改分组");
                    editDialog.setOnSubmitClickListener(new EditDialog.OnSubmitClickListener() {
                        @Override
                        public void onSubmit(String input) {
                            RequestX requestX = new RequestX();
                            requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=modifygroup&username=" +
                                    BasicUtils.getDDID(context)
                                    + "&groupname=" + Uri.encode(String.valueOf(contactsList.get(contactsLongClickGroupPosition).get("groupname")))
                                    + "&newgroupname=" + Uri.encode(input), new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        case 40961:
                                            Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                            break;
                                        case 40962:
                                            JSON json = new JSON();
                                            HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                                            if (BasicUtils.getFlagCode(flagTree).equals("200") || BasicUtils.getFlagCode(flagTree).equals("999")) {
                                                Toast.makeText(context, "修改分组成功", Toast.LENGTH_SHORT).show();
                                                editDialog.dismiss();
                                                requestPage1Data();
                                            } else {
                                                Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                    }
                                }
                            });
                            editDialog.dismiss();
                        }
                    });
                    editDialog.show();
                    popupWindowLongClickOperation.dismiss();
                    break;
                }

                case R.id.delete:
                    Log.d("clickGroupPosition", "contactsLongClickGroupPosition: " + contactsLongClickGroupPosition);
                    RequestX requestX = new RequestX();
                    requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=deletegroup&username=" +
                            BasicUtils.getDDID(context)
                            + "&groupname=" + Uri.encode(String.valueOf(contactsList.get(contactsLongClickGroupPosition).get("groupname"))), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            popupWindowLongClickOperation.dismiss();
                            switch (msg.what) {
                                case 40961:
                                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                    break;
                                case 40962:
                                    JSON json = new JSON();
                                    HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                                    if (BasicUtils.getFlagCode(flagTree).equals("200") || BasicUtils.getFlagCode(flagTree).equals("999")) {
                                        Toast.makeText(context, "删除分组成功", Toast.LENGTH_SHORT).show();
                                        requestPage1Data();
                                    } else {
                                        Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    });
                    break;
            }

        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    class HandleCon extends Handler {
        String id;
        int position;

        public HandleCon(String id, int position) {
            this.id = id;
            this.position = position;
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 40962:
                    JSON json = new JSON();
                    HashMap<String, Object> flagData = json.flagTree(String.valueOf(msg.obj));
                    if (BasicUtils.getFlagCode(flagData).equals("200")) {

                        List<HashMap<String, Object>> dataTree = json.dataTree(flagData.get("data"), "vcode");
                        ChatMsgDataBaseOperator chatMsgDataBaseOperator=new ChatMsgDataBaseOperator(App.context);
                        int num=0;
                        System.out.println("dataTree.size"+dataTree.size());
                        for (int i = 0; i < dataTree.size(); i++) {
                            if (chatMsgDataBaseOperator.msgIsExists(dataTree.get(i),ChatMsgDataBaseOperator.TYPE_CONTACTS,BasicUtils.random(20),id, BasicUtils.getDDID(context))){
                                System.out.println("exsist");
                                break;
                            }else {
                                System.out.println("++");
                                num++;
                            }
                        }
                        unreadList.set(position, num);
                        recentChatAdapter.notifyDataSetChanged();

                    }
            }
        }
    }

    class HandlerGro extends Handler {
        String id;
        int position;

        public HandlerGro(String id, int position) {
            this.id = id;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 40962:
                    JSON json = new JSON();
                    HashMap<String, Object> flagData = json.flagTree(String.valueOf(msg.obj));
                    if (BasicUtils.getFlagCode(flagData).equals("200")) {

                        List<HashMap<String, Object>> dataTree = json.dataTree(flagData.get("data"), "vcode");
                        ChatMsgDataBaseOperator chatMsgDataBaseOperator=new ChatMsgDataBaseOperator(App.context);
                        int num=0;
                        System.out.println("dataTree.size"+dataTree.size());
                        for (int i = 0; i < dataTree.size(); i++) {
                            if (chatMsgDataBaseOperator.msgIsExists(dataTree.get(i),ChatMsgDataBaseOperator.TYPE_GROUP,BasicUtils.random(20),BasicUtils.getDDID(context),id)){
                                System.out.println("exsist");
                                break;
                            }else {
                                System.out.println("++");
                                num++;
                            }
                        }
                        unreadList.set(position, num);
                        recentChatAdapter.notifyDataSetChanged();

                    }
            }
        }
    }

    class Asy extends AsyncTask {

        Handler handler;
        public Asy(Handler handler){
            this.handler=handler;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            System.out.println("Asy");
            System.out.println("unreadListsize before"+unreadList.size());
            for (int io=0;io<recentList.size();io++){

                HashMap<String,Object> data=recentList.get(io);
                String id = String.valueOf(data.get("id"));
                System.out.println("data.get(ChatMsgDataBaseOperator.TYPE)" + data.get("type"));

                if (data.get("type").equals("con")) {
                    String url = DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=appgetchatrecord2&fromuser=" + id
                            + "&touser=" + BasicUtils.getDDID(context) + "&time="
                            + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()))
                            + "&pagesize=" + "864000" + "&page=" + "1";
                    RequestX requestX = new RequestX();
                    HandleCon handlerCON = new HandleCon(id, io);
                    requestX.request(url, handlerCON);
                } else {
                    String url = DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=appgetcommunityrecord&communityid=" + id
                            + "&time=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) +
                            "&pagesize=" + "864000" + "&page=" + "1";
                    RequestX requestX = new RequestX();
                    HandlerGro handlerGRO = new HandlerGro(id, io);

                    requestX.request(url, handlerGRO);
                }
            }
            System.out.println("unreadList Size"+unreadList.size());

            for (int i:unreadList){
                System.out.println("Unread  "+i);
            }
            System.out.println("Unread******");

            handler.sendEmptyMessage(0);
        }
    }
    class UpdateHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            recentChatAdapter.notifyDataSetChanged();
        }
    }

}
