/*
 * Shows the conversation with one friend: it loads the full record from the server, stores unseen
 * messages in the local database, and derives plain text and the first image for each row. Once
 * ContactsMsgService is bound, a main-thread Handler asks its binder every 5 s for this friend's
 * messages, and a contacts-message broadcast triggers a reload. Sending posts the text and reloads
 * on success. TIME and addChatKeys are package-visible and reused by the group chat screen.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.ChatMessageAdapter;
import com.altavik.dd_print.ddprint.core.ChatMsgDataBaseOperator;
import com.altavik.dd_print.ddprint.core.ContactsMsgService;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One-to-one chat with a friend (extras "fromuser", "fromuserName"), polled through ContactsMsgService.
 */
public class SinglePointToPointScrollingActivity extends AppCompatActivity {

    // 记录起始日期: 足够早, 显示全部历史
    static final String TIME = "1970-01-01";

    Context context;
    Toolbar toolbar;
    RecyclerView msgList;
    EditText msgText;
    Button send;
    String fromuser;
    /**
     * Shared with the adapter; refreshes mutate it in place.
     */
    List<HashMap<String, Object>> msgs = new ArrayList<>();
    ChatMessageAdapter chatMessageAdapter;
    ChatMsgDataBaseOperator chatMsgDataBaseOperator;
    /**
     * Null until onServiceConnected, which is also where req is first posted.
     */
    ContactsMsgService.MsgBinder msgBinder;

    Handler loop = new Handler();
    /**
     * Reposts itself every 5 s until removeCallbacks runs in onDestroy or on disconnect.
     */
    Runnable req = new Runnable() {
        @Override
        public void run() {
            msgBinder.Req(fromuser, TIME);
            loop.postDelayed(this, 5000);
        }
    };
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            msgBinder = (ContactsMsgService.MsgBinder) service;
            msgBinder.setContext(context);
            // Polling starts only once the binder exists.
            loop.post(req);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            loop.removeCallbacks(req);
        }
    };
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadRecords();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_point_to_point_scrolling);
        // Must be set before the database operator and adapter are built with it.
        context = this;
        fromuser = getIntent().getStringExtra("fromuser");
        chatMsgDataBaseOperator = new ChatMsgDataBaseOperator(context);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        msgList = (RecyclerView) findViewById(R.id.msgList);
        msgText = (EditText) findViewById(R.id.msgText);
        send = (Button) findViewById(R.id.send);
        toolbar.setTitle(getIntent().getStringExtra("fromuserName"));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 服务器按新到旧返回: 倒序布局让最新消息在底部
        msgList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
        chatMessageAdapter = new ChatMessageAdapter(context, msgs);
        msgList.setAdapter(chatMessageAdapter);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });

        // The first load happens right away instead of waiting for the service.
        loadRecords();
        registerReceiver(receiver, new IntentFilter("com.altavik.ddprint.contacts.msg.receiver"));
        bindService(new Intent(context, ContactsMsgService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Polling stops before the binder is released; unregistering pairs with the registration
        // in onCreate.
        loop.removeCallbacks(req);
        unbindService(connection);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Adds the row keys the chat adapters read: chatText (Msg without tags) and chatImages (its img src or "").
     */
    static void addChatKeys(HashMap<String, Object> record) {
        // A missing "Msg" becomes the text "null". For "hi<img src='a.png'>", the img becomes
        // U+FFFC in the parsed text, which is stripped, so chatText is "hi" and chatImages is
        // "a.png".
        String html = String.valueOf(record.get("Msg"));
        record.put("chatText", Html.fromHtml(html).toString().replace("\uFFFC", "").trim());
        // Only the first img src is captured.
        Matcher matcher = Pattern.compile("<img[^>]*src=[\"']([^\"']*)").matcher(html);
        record.put("chatImages", matcher.find() ? matcher.group(1) : "");
    }

    void loadRecords() {
        RequestX requestX = new RequestX();
        // Asks for the friend-to-me record from TIME onward in a single very large page; the ids
        // go in unencoded and rely on RequestX's escaping.
        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + DDPort.APP_GET_CHAT_RECORD_2
                + "fromuser=" + fromuser + "&touser=" + BasicUtils.getDDID(context)
                + "&time=" + TIME + "&pagesize=864000&page=1", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 40961:
                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                        break;
                    case 40962:
                        JSON json = new JSON();
                        HashMap<String, Object> flag = json.flagTree(String.valueOf(msg.obj));
                        if (BasicUtils.getFlagCode(flag).equals("200")) {
                            List<HashMap<String, Object>> records = json.dataTree(flag.get("data"), DDPort.V_CODE);
                            String me = BasicUtils.getDDID(context);
                            // Each returned row is checked against the database, so repeated
                            // reloads insert each message only once.
                            for (HashMap<String, Object> record : records) {
                                // 按 (好友, 我) 存一次, 最近消息的未读数因此减少
                                if (!chatMsgDataBaseOperator.msgIsExists(record, ChatMsgDataBaseOperator.TYPE_CONTACTS, "", fromuser, me)) {
                                    chatMsgDataBaseOperator.insertMsg("", fromuser, me, ChatMsgDataBaseOperator.TYPE_CONTACTS, record);
                                }
                                addChatKeys(record);
                            }
                            // The server order is kept: index 0 is the newest, and the reversed
                            // layout draws it at the bottom.
                            msgs.clear();
                            msgs.addAll(records);
                            chatMessageAdapter.notifyDataSetChanged();
                            // Scrolls to position 0, which in the reversed layout is the newest
                            // message, at the bottom.
                            msgList.scrollToPosition(0);
                        } else {
                            Toast.makeText(context, BasicUtils.getFlagMessage(flag), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    void sendMsg() {
        // An empty input makes no request.
        if (BasicUtils.isEmpty(msgText)) {
            return;
        }
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + DDPort.APP_SEND_MSG
                + "fromuser=" + BasicUtils.getDDID(context) + "&touser=" + fromuser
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
                            // Clears the input and refreshes only after the server confirms the
                            // send.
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
