/*
 * Lists the current user's pending friend requests and group requests in two lists. Each list is
 * filled by its own chat-server request, and both are sent from initializeInternetData. Each
 * adapter gets a Handler that reruns the whole load on any message, so an action taken in a row
 * refreshes both lists. Swipe-to-refresh also reruns the load, but it clears the spinner at once
 * rather than when replies arrive.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.NewFriendsRequestAdapter;
import com.altavik.dd_print.ddprint.adapter.NewGroupRequestAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.HashMap;
import java.util.List;

public class NewFriendsActivity extends AppCompatActivity {

    /**
     * Set to the activity in init. The requests, toasts and adapters all use it, so init must run
     * first.
     */
    Context context;

    Toolbar toolbar;

    // 新的好友请求
    ListView friendsRequest = null ;
    // 新的群组请求
    ListView groupsRequest = null;
    // 刷新布局
    SwipeRefreshLayout swipeRefreshLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friends);

        init();
        // Runs after init, because the handlers write into the list views and read context.
        initializeInternetData();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared before the new requests go out, so it never stays up
                // while data loads.
                swipeRefreshLayout.setRefreshing(false);
                initializeInternetData();
            }
        });
    }

    /**
     * One RequestX object sends both requests. Each reply has its own handler and fills only its
     * own list.
     */
    private void initializeInternetData() {
        // 请求互联网数据
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=getrequestlist&username=" +
                        BasicUtils.getDDID(context),
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Message 40961 shows the generic request-error string. Message 40962
                        // carries the response body in obj.
                        switch (msg.what) {
                            case 40961:
                                Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                break;
                            case 40962:
                                JSON json = new JSON();
                                HashMap<String, Object> flag = json.flagTree(String.valueOf(msg.obj));
                                // Only flag code "200" replaces the list. Any other code shows the
                                // server's flag message, and the current adapter stays.
                                if (BasicUtils.getFlagCode(flag).equals("200")) {
                                    // The parsed "data" field becomes the rows of a new
                                    // friend-request adapter. That adapter replaces the previous
                                    // one on every successful load.
                                    List<HashMap<String, Object>> hashMapList = json.dataTree(flag.get("data"), "?cmd=getrequestlist&");
                                    NewFriendsRequestAdapter newFriendsRequestAdapter =
                                            new NewFriendsRequestAdapter(context, hashMapList, new Handler() {
                                                // The message content is ignored: any message the
                                                // adapter sends reloads both the friend and the
                                                // group lists.
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    initializeInternetData();
                                                }
                                            });
                                    friendsRequest.setAdapter(newFriendsRequestAdapter);
                                } else {
                                    Toast.makeText(context, BasicUtils.getFlagMessage(flag), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });
        // Mirrors the friend-request call, but uses the community-request command and fills
        // groupsRequest.
        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=getcommunityrequestlist&username=" +
                        BasicUtils.getDDID(context),
                new Handler() {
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
                                    List<HashMap<String, Object>> hashMapList = json.dataTree(flag.get("data"), "?cmd=getcommunityrequestlist&");
                                    NewGroupRequestAdapter newGroupRequestAdapter =
                                            new NewGroupRequestAdapter(context, hashMapList, new Handler() {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    // 重新刷新
                                                    initializeInternetData();
                                                }
                                            });
                                    // Replaced on every successful load. Its callback reruns the
                                    // same full reload, so handling a group request also refreshes
                                    // the friend list.
                                    groupsRequest.setAdapter(newGroupRequestAdapter);
                                } else {
                                    Toast.makeText(context, BasicUtils.getFlagMessage(flag), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });
    }

    private void init() {
        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        friendsRequest = (ListView) findViewById(R.id.newFriendsRequestion);
        groupsRequest = (ListView) findViewById(R.id.newGroupsRequestion);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // The toolbar becomes the action bar. The navigation listener below closes the screen.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
