/*
 * Shows two tabbed lists of forum topics for the signed-in user: followed topics on page 0 and
 * topics the user published on page 1. onCreate inflates one ListView per page and hands both to a
 * ViewPager. The two header bars switch pages, and each page change recolors the headers and
 * reloads that page's list from the server. initPage0Data and initPage1Data each replace their
 * list field and build a new adapter from it. The item click handlers read topic_id and section_id
 * from those same lists to open the topic detail screen, and a swipe reloads whichever page is
 * showing.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.MyCallingAdapter;
import com.altavik.dd_print.ddprint.adapter.PagerAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.views.widget.ViewPager;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCallingActivity extends AppCompatActivity {

    Context context ;
    Toolbar toolbar;

    ViewPager viewPager ;

    MyCallingAdapter pubCallingAdapter ;
    ListView pubListView ;

    MyCallingAdapter myCallingAdapter ;
    ListView followListView ;

    LinearLayout follow,pub ;  //上方两栏
    View followLine,pubLine ;  //两栏下的标记小条
    TextView followText,pubText ; //两栏上的文字

    SwipeRefreshLayout swipeRefreshLayout ;

    /**
     * Rows behind the follow list, replaced on each successful page 0 load. The follow list's
     * click handler indexes this list by position, so it has to be the list the current adapter
     * was built from.
     */
    List<HashMap<String,Object>> dataTree0 = new ArrayList<>();
    /**
     * Same role for the published list on page 1, read by the pub list's click handler.
     */
    List<HashMap<String,Object>> dataTree1 = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_calling);

        init();

        List<View> viewList = new ArrayList<>();
        List<String> titleList = new ArrayList<>();
        // Each page inflates the shared child_list_view layout and pulls out its ListView. Those
        // ListViews, not the inflated roots, are what the PagerAdapter receives as page views.
        View v0 = LayoutInflater.from(context).inflate(R.layout.child_list_view,null);
        followListView = (ListView) v0.findViewById(R.id.listView);
        View v1 = LayoutInflater.from(context).inflate(R.layout.child_list_view,null);
        pubListView = (ListView) v1.findViewById(R.id.listView);

        viewList.add(followListView);
        viewList.add(pubListView);

        // Titles follow the same order as viewList, so index 0 is the followed list and index 1
        // the published list. Both switch statements and OnClick rely on that order.
        titleList.add("Follow");
        titleList.add("Pub");

        PagerAdapter pagerAdapter = new PagerAdapter(viewList,titleList);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist. The selected tab's text turns toolbar blue with
                // its underline shown, the other tab turns gray with its underline gone, and the
                // newly shown page is fetched again.
                switch (position){
                    case 0:
                        followText.setTextColor(ContextCompat.getColor(context,R.color.toolBarBlue));
                        followLine.setVisibility(View.VISIBLE);

                        pubText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                        pubLine.setVisibility(View.GONE);

                        initPage0Data();


                        break;
                    case 1:
                        followText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
                        followLine.setVisibility(View.GONE);

                        pubText.setTextColor(ContextCompat.getColor(context,R.color.toolBarBlue));
                        pubLine.setVisibility(View.VISIBLE);

                        initPage1Data();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both pages share one refresh spinner, so the reload is chosen by the page on
                // screen. Each load's handler clears the spinner when its reply arrives.
                switch (viewPager.getCurrentItem()){
                    case 0:
                        initPage0Data();
                        break;
                    case 1:
                        initPage1Data();
                        break;
                }
            }
        });

        // onPageSelected is not called for the starting page, so page 0 is loaded here directly.
        // Page 1 waits until it is selected.
        initPage0Data();

        //点击事件
        followListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent =new Intent(context,SingleCommunityDetailActivity.class);
                // String.valueOf turns a missing key into the text "null", so the extra is never a
                // null reference. For example, a row without topic_id sends "null".
                intent.putExtra("topic_id", String.valueOf(dataTree0.get(position).get("topic_id")));
                intent.putExtra("section_id", String.valueOf(dataTree0.get(position).get("section_id")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        pubListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent =new Intent(context,SingleCommunityDetailActivity.class);
                intent.putExtra("topic_id", String.valueOf(dataTree1.get(position).get("topic_id")));
                intent.putExtra("section_id", String.valueOf(dataTree1.get(position).get("section_id")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

    }

    private void init(){

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        context = this ;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.pager);

        follow = (LinearLayout) findViewById(R.id.follow);
        followLine = findViewById(R.id.followLine);
        followText = (TextView) findViewById(R.id.followText);

        pub = (LinearLayout) findViewById(R.id.pub);
        pubLine = findViewById(R.id.pubLine);
        pubText = (TextView) findViewById(R.id.pubText);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts with the Follow header marked as selected, matching the ViewPager's first page.
        followText.setTextColor(ContextCompat.getColor(context,R.color.toolBarBlue));
        followLine.setVisibility(View.VISIBLE);

        pubText.setTextColor(ContextCompat.getColor(context,R.color.colorTabTextUnSelectGray));
        pubLine.setVisibility(View.GONE);

        follow.setOnClickListener(new OnClick());
        pub.setOnClickListener(new OnClick());
    }

    /**
     * One listener class serves both header bars and picks the page from the clicked view's id.
     * setCurrentItem then fires onPageSelected when the page actually changes, and that callback
     * does the recoloring and reload.
     */
    private class OnClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.follow: viewPager.setCurrentItem(0); break;
                case R.id.pub: viewPager.setCurrentItem(1);break;
            }
        }
    }

    private void initPage0Data(){
        //连接网络拿 我关注的
        RequestX requestX = new RequestX();
        // Requests page 1 with a page size of 9000, and no later pages are ever requested, so the
        // list holds only what this one reply returns.
        requestX.request(DDPort.DD_LINK + "app_forum/myKeep?ddid="
                + BasicUtils.getDDID(context) + "&pageNum=1&pageSize=9000", new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The spinner is cleared before the switch, so failure, success and any other
                // message code all stop it.
                swipeRefreshLayout.setRefreshing(false);
                switch (msg.what){
                    case 40961: // request failed
                        Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                        break;
                    case 40962: // request succeeded
                        JSON json = new JSON();
                        HashMap<String,Object> objectHashMap = json.flagTree(String.valueOf(msg.obj));
                        
                        if (BasicUtils.getFlagCode(objectHashMap).equals("200")){
                            // On flag "200", the list for the "vcode" key becomes dataTree0 and a
                            // new adapter is set, so the rows the click handler reads match the
                            // rows drawn. Other codes keep the previous list and show the server's
                            // message.
                            dataTree0 = json.dataTree(objectHashMap.get("data"),"vcode");

                            myCallingAdapter = new MyCallingAdapter(context,dataTree0);

                            followListView.setAdapter(myCallingAdapter);
                            
                        }else{
                            Toast.makeText(context,BasicUtils.getFlagMessage(objectHashMap),Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }
    private void initPage1Data(){
        //连接网络拿 我发布的
        RequestX requestX = new RequestX();
        // Same request shape as page 0 but for the topics the user published; the reply fills
        // dataTree1 and the pub list.
        requestX.request(DDPort.DD_LINK + "app_forum/myTopic?ddid="
                + BasicUtils.getDDID(context) + "&pageNum=1&pageSize=9000", new Handler(){
            @Override
            public void handleMessage(Message msg) {
                swipeRefreshLayout.setRefreshing(false);

                switch (msg.what){
                    case 40961: // request failed
                        Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                        break;
                    case 40962: // request succeeded
                        JSON json = new JSON();
                        HashMap<String,Object> objectHashMap = json.flagTree(String.valueOf(msg.obj));

                        if (BasicUtils.getFlagCode(objectHashMap).equals("200")){
                            dataTree1 = json.dataTree(objectHashMap.get("data"),"vcode");

                            pubCallingAdapter = new MyCallingAdapter(context,dataTree1);

                            pubListView.setAdapter(pubCallingAdapter);

                        }else{
                            Toast.makeText(context,BasicUtils.getFlagMessage(objectHashMap),Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
    }
}
