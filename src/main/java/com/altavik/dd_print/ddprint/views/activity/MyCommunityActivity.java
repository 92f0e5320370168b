/*
 * Lists the user's forum subscriptions, loaded from the server by DDID into a pull-to-refresh
 * list. initializeinternetData replaces dataTree and sets a new MyZoneAdapter built from it. A tap
 * passes the tapped row's map to SingleCommunityActivity. The list loads once in onCreate and
 * again on each swipe, not on resume.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.MyZoneAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCommunityActivity extends AppCompatActivity {

    Context context ;
    Toolbar toolbar ;

    MyZoneAdapter myZoneAdapter ;
    ListView listView = null ;

    SwipeRefreshLayout swipeRefreshLayout ;

    /**
     * Rows behind the list. The click handler indexes this list by position, so it must stay the
     * list the current adapter was built from.
     */
    List<HashMap<String,Object>> dataTree = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_community);

        init();

        initializeinternetData();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initializeinternetData();
                // The spinner is cleared right after initializeinternetData returns, without
                // waiting for the reply's handler to run.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent =new Intent(context,SingleCommunityActivity.class);
                Bundle bundle = new Bundle();
                // The whole row map goes over as the Serializable extra "data", so the next screen
                // receives the full row rather than just an id.
                bundle.putSerializable("data", dataTree.get(position));
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    private void initializeinternetData(){
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_LINK + "app_forum/getSubscription?ddid="
                + BasicUtils.getDDID(context), new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 40961: // request failed
                        Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                        break;
                    case 40962: // request succeeded
                        JSON json = new JSON();
                        HashMap<String,Object> objectHashMap = json.flagTree(String.valueOf(msg.obj));

                        if (BasicUtils.getFlagCode(objectHashMap).equals("200")){
                            // Only a flag code of "200" replaces dataTree and the adapter. Any
                            // other code shows the server's message and keeps the previous rows.
                            dataTree = json.dataTree(objectHashMap.get("data"),"vcode");

                            myZoneAdapter = new MyZoneAdapter(context,dataTree);

                            listView.setAdapter(myZoneAdapter);

                        }else{
                            Toast.makeText(context,BasicUtils.getFlagMessage(objectHashMap),Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }

    private void init(){
        // context must be set before any request, toast or adapter uses it, which is why init runs
        // before the first load in onCreate.
        context = this ;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = (ListView) findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
