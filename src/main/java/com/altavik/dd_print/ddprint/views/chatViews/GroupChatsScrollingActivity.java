/*
 * Shows one group's messages from the server, stores each new one in the local chat database, and
 * reloads the list after a send or when a group-message broadcast arrives. Once MsgService is
 * bound, a main-thread Handler asks its binder every 5 s for updates for this group. onDestroy
 * undoes, in reverse, the receiver registration, binding and polling that onCreate starts. The
 * list shown is always the last full server reply, reversed to oldest-first.
 */
package com.altavik.dd_print.ddprint.views.chatViews;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.ChatMsgAdapter;
import com.altavik.dd_print.ddprint.core.ChatMsgDataBaseOperator;
import com.altavik.dd_print.ddprint.core.MsgService;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Group chat (extras "groupid", "groupname"), polled through MsgService.
 */
public class GroupChatsScrollingActivity extends AppCompatActivity {

    Context context;
    Toolbar toolbar;
    ListView msgList;
    EditText msgText;
    Button send;
    String groupid;
    /**
     * The adapter holds this same list, so refreshes must change it in place rather than assign a
     * new list.
     */
    List<HashMap<String, Object>> msgs = new ArrayList<>();
    ChatMsgAdapter chatMsgAdapter;
    ChatMsgDataBaseOperator chatMsgDataBaseOperator;
    /**
     * Null until onServiceConnected; req is only posted after that point, so it never sees null.
     */
    MsgService.MsgBinder msgBinder;

    Handler loop = new Handler();
    /**
     * Polls every 5 s by reposting itself; removing the callback stops the cycle.
     */
    Runnable req = new Runnable() {
        @Override
        public void run() {
            // Uses the same fixed start date as the one-to-one chat, so the request covers all
            // history.
            msgBinder.Req(groupid, SinglePointToPointScrollingActivity.TIME);
            loop.postDelayed(this, 5000);
        }
    };
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            msgBinder = (MsgService.MsgBinder) service;
            // The service gets this activity's context before the first poll runs.
            msgBinder.setContext(context);
            loop.post(req);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stops polling when the service goes away; a reconnection posts req again.
            loop.removeCallbacks(req);
        }
    };
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so the Handler created inside loadRecords delivers its
            // results there too.
            loadRecords();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chats_scrolling);
        // Set first because the database operator, adapter and Toasts all use it.
        context = this;
        groupid = getIntent().getStringExtra("groupid");
        chatMsgDataBaseOperator = new ChatMsgDataBaseOperator(context);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        msgList = (ListView) findViewById(R.id.msgList);
        msgText = (EditText) findViewById(R.id.msgText);
        send = (Button) findViewById(R.id.send);
        toolbar.setTitle(getIntent().getStringExtra("groupname"));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        chatMsgAdapter = new ChatMsgAdapter(context, msgs);
        msgList.setAdapter(chatMsgAdapter);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });

        loadRecords();
        registerReceiver(receiver, new IntentFilter("com.altavik.ddprint.group.msg.receiver"));
        // With BIND_AUTO_CREATE the service starts if needed; polling begins in
        // onServiceConnected.
        bindService(new Intent(context, MsgService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Polling stops before unbinding so that req can't run against a released binder; the
        // unregister matches the registerReceiver in onCreate.
        loop.removeCallbacks(req);
        unbindService(connection);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    void loadRecords() {
        RequestX requestX = new RequestX();
        // One page with pagesize 864000 fetches effectively the whole history in a single request;
        // groupid goes in unencoded and relies on RequestX's escaping.
        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + DDPort.APP_GET_COMMUNITY_RECORD
                + "communityid=" + groupid + "&time=" + SinglePointToPointScrollingActivity.TIME
                + "&pagesize=864000&page=1", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 40961:
                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                        break;
                    case 40962:
                        JSON json = new JSON();
                        // flagTree yields an empty map for a body that is not a JSON object.
                        HashMap<String, Object> flag = json.flagTree(String.valueOf(msg.obj));
                        if (BasicUtils.getFlagCode(flag).equals("200")) {
                            List<HashMap<String, Object>> records = json.dataTree(flag.get("data"), DDPort.V_CODE);
                            String me = BasicUtils.getDDID(context);
                            for (HashMap<String, Object> record : records) {
                                // 群消息表按群号存一次
                                if (!chatMsgDataBaseOperator.msgIsExists(record, ChatMsgDataBaseOperator.TYPE_GROUP, "", me, groupid)) {
                                    chatMsgDataBaseOperator.insertMsg("", me, groupid, ChatMsgDataBaseOperator.TYPE_GROUP, record);
                                }
                                // Runs after the insert, so the extra display keys are added once
                                // the record has been handed to insertMsg.
                                SinglePointToPointScrollingActivity.addChatKeys(record);
                            }
                            // 服务器按新到旧返回, 列表按旧到新显示
                            Collections.reverse(records);
                            // Clearing and then refilling the same list replaces the display with
                            // exactly this reply.
                            msgs.clear();
                            msgs.addAll(records);
                            chatMsgAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(context, BasicUtils.getFlagMessage(flag), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    void sendMsg() {
        // Blank input sends nothing.
        if (BasicUtils.isEmpty(msgText)) {
            return;
        }
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + DDPort.APP_SEND_COMMUNITY_MSG
                + "communityid=" + groupid + "&username=" + BasicUtils.getDDID(context)
                + "&msg=" + Uri.encode(BasicUtils.getText(msgText)), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 40961:
                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                        break;
                    case 40962:
                        HashMap<String, Object> flag = new JSON().flagTree(String.valueOf(msg.obj));
                        if (BasicUtils.getFlagCode(flag).equals("200")) {
                            // The input is cleared only on success, so a failed message stays in
                            // the box for another try.
                            msgText.setText("");
                            loadRecords();
                        } else {
                            Toast.makeText(context, BasicUtils.getFlagMessage(flag), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }
}
