/*
 * Shows one forum section: a header with its name, image, follower and topic counts, follow and
 * check-in buttons, and a paged topic list under three tabs (all topics, is_fine=1 and ispic=1).
 * The header is filled first from the Intent's "data" map and then refreshed by network calls,
 * each of which passes a Handler whose handleMessage branches on msg.what 40962 or 40961. Tab
 * clicks and pull-to-refresh reset paging to page 1 and use the Initialize handlers, which build a
 * new adapter. Scrolling near the end bumps the page number and goes through onLoad and the Load
 * handlers, which append to seeTopicList. The fields currentPosition, currentPageNumber and
 * isLoadingMore are the shared state that ties these two paths together.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.App;
import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.recyclerAdapter.TopicListRecycleAdapter;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.x;

/**
 * Every request URL is DDPort.DD_LINK plus an app_forum path with section_id in the query, so
 * section_id must be set before any list or button request is sent.
 */
public class SingleCommunityActivity extends AppCompatActivity {
    private Context context;
    /**
     * Set from the Intent in initializeIntentData and read by every request and by initFollow's
     * reply. Before that it is empty. A missing key becomes the text null through String.valueOf.
     */
    private String section_id ="";
    private TextView title=null;
    private Toolbar toolbar;

    private TextView name=null;
    private TextView followNumber=null;
    private TextView topicNumber=null;
    private RoundAsCircleImageView image=null;
    private LinearLayout follow=null;
    private LinearLayout checkIn=null;
    private LinearLayout seeTopic=null;
    private TextView seeTopicText=null;
    private View seeTopicLine=null;
    private LinearLayout great=null;
    private TextView greatText=null;
    private View greatLine=null;
    private LinearLayout picture=null;
    private TextView pictureText=null;
    private View pictureLine=null;
    /**
     * Rows of the current tab. Initialize handlers replace it with the topicList from a reply.
     * Load handlers addAll the next page into it and then notify topicListRecycleAdapter, which
     * was built from the list held when that adapter was made.
     */
    private List<HashMap<String,Object>> seeTopicList=new ArrayList<>();
    NestedScrollView  scrollView;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Decides whether a follow tap unsubscribes or subscribes. It is set from issub in the topic
     * detail reply, and after that it flips only when a follow or unfollow call returns 200.
     */
    private boolean isSubScripton=false;
    /**
     * Set from issignin in the topic detail reply. The check-in tap does not read it; it only
     * changes the button background on success.
     */
    private boolean isSignin=false;

    private RecyclerView topicRecyclerView=null;
    /**
     * Null until the first Initialize handler succeeds, and replaced by every later Initialize
     * reply. The scroll view listener waits for it to be non-null before loading more pages.
     */
    TopicListRecycleAdapter topicListRecycleAdapter=null;
    //记录当前的position
    int currentPosition = 0;
    //记录当前的页值
    int currentPageNumber =1;
    /**
     * Created in init as a vertical LinearLayoutManager, and cast back in the RecyclerView scroll
     * listener for findLastVisibleItemPosition. currentPosition picks the tab: 0 is all topics, 1
     * is is_fine=1 and 2 is ispic=1. currentPageNumber is the pageNum sent, and it is reset to 1
     * by tab clicks and refresh.
     */
    RecyclerView.LayoutManager layoutManager;
    /**
     * Set true when a scroll listener starts a page load, and cleared at the top of each Load
     * handler whatever the reply. Both listeners run on the main thread and check it first, so
     * they never have two next-page requests out at once.
     */
    boolean isLoadingMore = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_community);
        setSupportActionBar(toolbar);
        // init must run first because it looks up every view and sets context, which the following
        // calls use.
        init();
        // Sets section_id, which the first-page request below and initFollow's reply both depend
        // on.
        initializeIntentData();
        initializeListeners();
        // The section_id comparison in initFollow runs only when its reply arrives, by which time
        // initializeIntentData has already set the field.
        initFollow();

        // Starts on the all-topics tab to match currentPosition 0, using the same colors and
        // indicator lines that the seeTopic click applies.
        seeTopicText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextSelectOrange));
        greatText.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        pictureText.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        seeTopicLine.setVisibility(View.VISIBLE);
        greatLine.setVisibility(View.INVISIBLE);
        pictureLine.setVisibility(View.INVISIBLE);

        // Handlers created with no Looper argument bind to the current thread's Looper, which is
        // the main thread here, so the reply handlers can update views directly.
        RequestX requestX=new RequestX();
        SingleCommunityActivity.InitializePageTopicHandler ddHandler=new SingleCommunityActivity.InitializePageTopicHandler();
        // First page of the all-topics tab. InitializePageTopicHandler builds the adapter that
        // later Load handlers append to and notify.
        requestX.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber, ddHandler);


  //加载更多
        topicRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads ahead of the end. With 10 rows loaded, a last visible index of 6 gives 6
                // >= 10 - 4, so a downward scroll asks for page 2 before the final rows are on
                // screen.
                int lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                System.out.println("dy"+dy);
                System.out.println("dylastVisibleItem >= totalItemCount - 4 "+lastVisibleItem );

                //dy > 0 表示向下滑动
                if (lastVisibleItem >= totalItemCount - 4 && dy > 0) {
                    // Ignored scroll events leave currentPageNumber alone. The counter is bumped
                    // only when a request actually starts, so repeated onScrolled calls during one
                    // load do not skip pages.
                    if (isLoadingMore) {
                        System.out.println("不加载");
                    } else {
                        isLoadingMore = true;
                        currentPageNumber++;
                        onLoad();

                        System.out.println("加载");
                    }
                }

            }
        });
        // Second paging trigger, driven by the outer scroll view reaching its bottom instead of by
        // the list's last visible row. It shares isLoadingMore with the RecyclerView listener.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                System.out.println("dyScrollY"+scrollY);
                System.out.println("dyOldScrollY"+oldScrollY);

                // Fires while scrolling down once the viewport touches the bottom of the child.
                // For example, with a child 2400 px tall and a 1600 px viewport, any scrollY of
                // 800 or more qualifies.
                if (oldScrollY < scrollY && scrollY >= v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    // Requiring an adapter means no page 2 is requested before page 1 has created
                    // the adapter that the Load handlers call notifyDataSetChanged on.
                    if (isLoadingMore || topicListRecycleAdapter == null) {
                        System.out.println("不加载");
                    } else {
                        isLoadingMore = true;
                        currentPageNumber++;
                        onLoad();
                        System.out.println("加载");
                    }

                }
            }
        });




    }
    private  void  initializeListeners(){
        // Each view gets its own OnClick instance; OnClick tells them apart by view id, so any new
        // clickable view also needs a case there.
        seeTopic.setOnClickListener(new OnClick());
        great.setOnClickListener(new OnClick());
        picture.setOnClickListener(new OnClick());
        follow.setOnClickListener(new OnClick());
        checkIn.setOnClickListener(new OnClick());

        // The refresh spinner is turned off only by the Initialize handlers, because
        // pull-to-refresh always reloads page 1 through them.
        swipeRefreshLayout.setOnRefreshListener(new OnRefresh());
        swipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent,R.color.colorPrimary
        );


    }


    /**
     * Needs an Intent extra "data" holding a HashMap with section_name, section_id, subnum,
     * topic_count and imgpath, and fills the header from it at once. It then asks for topic detail
     * with this user's ddid to refresh the counts and the follow and check-in state.
     */
    private void initializeIntentData() {
        HashMap<String,Object> map = (HashMap<String,Object>) getIntent().getExtras().getSerializable("data");
        title.setText(String.valueOf(map.get("section_name")));
        name.setText(String.valueOf(map.get("section_name")));
        section_id = String.valueOf(map.get("section_id"));
        followNumber.setText(String.valueOf(map.get("subnum")));
        topicNumber.setText(String.valueOf(map.get("topic_count")));
        // The image path is relative to DD_LINK. The topic detail reply below may load it again
        // through Picasso.
        x.image().bind(image, DDPort.DD_LINK + map.get("imgpath"));

        RequestX requestX=new RequestX();
        // Unlike the tab requests, this one adds ddid so the reply can carry per-user flags, and
        // its data is parsed under getTopicDetail. It updates only the header and never touches
        // the list or the adapter.
        requestX.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id+ "&pageNum="+1+"&pageSize="+currentPageNumber+"&ddid="+BasicUtils.getDDID(context), new android.os.Handler(){

            @Override
            public void handleMessage(Message msg) {

                switch(msg.what){
                    case 40962:
                        JSON json=new JSON();
                        HashMap<String,Object> flagHashMap=json.flagTree(String.valueOf(msg.obj));
                        //解析头部数据
                        if(flagHashMap.get("code").toString().equals("200")){
                            List<HashMap<String,Object>> listDataFromInternet=json.dataTree(flagHashMap.get("data"),"getTopicDetail");
                            for(int i = 0; i< listDataFromInternet.size(); i++) {
                                HashMap<String, Object> data = listDataFromInternet.get(i);
                                // Each entry's spaceInfo drives the whole header, so when there
                                // are several entries the last one decides what is shown.
                                HashMap<String, Object> spaceInfo = (HashMap<String, Object>) data.get("spaceInfo");
                                if (spaceInfo.get("imgpath") != null) {
                                    Picasso.with(context).load(DDPort.DD_LINK + spaceInfo.get("imgpath")).into(image);
                                }
                                followNumber.setText(String.valueOf(spaceInfo.get("subnum")));
                                topicNumber.setText(String.valueOf(spaceInfo.get("topicnum")));
                                // Any issub other than the text 0 counts as subscribed, including
                                // a missing key, which String.valueOf turns into null. The flag
                                // and the background are set together so that the next follow tap
                                // sends the matching call.
                                if(String.valueOf(spaceInfo.get("issub")).equals("0")){
                                    isSubScripton=false;
                                    follow.setBackgroundResource(R.drawable.space_radius_button_bg);
                                }else{
                                    isSubScripton=true;
                                    follow.setBackgroundResource(R.drawable.is_check_space_radius_button_bg);
                                }
                                // Same rule for issignin: anything but the text 0 shows the
                                // checked background.
                                if(String.valueOf(spaceInfo.get("issignin")).equals("0")){
                                    isSignin=false;
                                    checkIn.setBackgroundResource(R.drawable.space_radius_button_bg);
                                }else{
                                    isSignin=true;
                                    checkIn.setBackgroundResource(R.drawable.is_check_space_radius_button_bg);

                                }

                            }

                        }
                        break;
                }
            }
        });


    }

    /**
     * Looks up every view and stores this activity as context. Both onCreate and the reply
     * handlers rely on these fields being set before they run.
     */
    private void init() {
        context=this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        title=(TextView) toolbar.findViewById(R.id.title);
        toolbar.setNavigationOnClickListener(new OnNavigationClick());
         name=(TextView) findViewById(R.id.name);
         followNumber=(TextView) findViewById(R.id.followNumber);
         topicNumber=(TextView) findViewById(R.id.topicNumber);
         follow=(LinearLayout)findViewById(R.id.follow);
         checkIn=(LinearLayout)findViewById(R.id.checkIn);
         image=(RoundAsCircleImageView) findViewById(R.id.image);


         seeTopic=(LinearLayout)findViewById(R.id.seeTopic);
         seeTopicText=(TextView)findViewById(R.id.seeTopicText);
         seeTopicLine=findViewById(R.id.seeTopicLine);
         great=(LinearLayout)findViewById(R.id.great);
         greatText=(TextView)findViewById(R.id.greatText);
         greatLine=findViewById(R.id.greatLine);
         picture=(LinearLayout)findViewById(R.id.picture);
         pictureText=(TextView)findViewById(R.id.pictureText);
         pictureLine=findViewById(R.id.pictureLine);
         swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        topicRecyclerView=(RecyclerView)findViewById(R.id.topicRecyclerView);
        scrollView=(NestedScrollView)findViewById(R.id.scroll);

        // The layout manager is built with App.context rather than this activity.
        layoutManager = new LinearLayoutManager(App.context, LinearLayoutManager.VERTICAL,false);
        topicRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The toolbar navigation icon closes the activity.
     */
    private class OnNavigationClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * 需要判断一下是否已经在 隐藏页面是否已经关注了 如果关注了，变色
     */
    void initFollow(){
        // Fetches every section this ddid subscribes to and marks the follow button when one of
        // them matches section_id. Only the background changes here; isSubScripton is left to the
        // topic detail reply. A 40961 reply hits no case and changes nothing.
        RequestX requestX=new RequestX();
        requestX.request(DDPort.DD_LINK + "app_forum/getSubscription?ddid="+BasicUtils.getDDID(context), new android.os.Handler(){

            @Override
            public void handleMessage(Message msg) {

                switch(msg.what){
                    case 40962:
                        JSON json=new JSON();
                        HashMap<String,Object> flagHashMap=json.flagTree(String.valueOf(msg.obj));
                        if(BasicUtils.getFlagCode(flagHashMap).equals("200")){
                            List<HashMap<String,Object>> listDataFromInternet=json.dataTree(flagHashMap.get("data"),"vcode");
                            for(int i = 0; i< listDataFromInternet.size(); i++) {
                                HashMap<String, Object> data = listDataFromInternet.get(i);
                                // Both sides are compared as strings, so a numeric section_id in
                                // the reply still matches the string field.
                                if(String.valueOf(data.get("section_id")).equals(section_id)){
                                    follow.setBackgroundResource(R.drawable.is_check_space_radius_button_bg);
                                }

                            }

                        }
                        break;
                }
            }
        });

    }
    /**
     * Handles the three tab headers and the follow and check-in buttons by view id. Each tab case
     * sets currentPosition, resets paging to 1, repaints the indicators and sends page 1 through
     * the matching Initialize handler, which replaces the adapter.
     */
    private class OnClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.seeTopic:
                    currentPosition=0;
                    currentPageNumber =1;
                    seeTopicText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextSelectOrange));
                    greatText.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                    pictureText.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                    seeTopicLine.setVisibility(View.VISIBLE);
                    greatLine.setVisibility(View.INVISIBLE);
                    pictureLine.setVisibility(View.INVISIBLE);

                    RequestX requestX=new RequestX();
                    InitializePageTopicHandler ddHandler=new InitializePageTopicHandler();
                    requestX.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber, ddHandler);
                    break;
                case R.id.great:
                    currentPosition=1;
                    currentPageNumber =1;
                    seeTopicText.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                    greatText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextSelectOrange));
                    pictureText.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                    seeTopicLine.setVisibility(View.INVISIBLE);
                    greatLine.setVisibility(View.VISIBLE);
                    pictureLine.setVisibility(View.INVISIBLE);

                    RequestX requestX1=new RequestX();
                    InitializePage1GreatHandler ddHandler1=new InitializePage1GreatHandler();
                    // is_fine=1 is the second tab's filter. onRefresh and onLoad send the same
                    // filter for currentPosition 1.
                    requestX1.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber + "&is_fine=1", ddHandler1);
                    break;
                case R.id.picture:
                    currentPosition=2;
                    currentPageNumber =1;
                    seeTopicText.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                    greatText.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
                    pictureText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextSelectOrange));
                    seeTopicLine.setVisibility(View.INVISIBLE);
                    greatLine.setVisibility(View.INVISIBLE);
                    pictureLine.setVisibility(View.VISIBLE);

                    RequestX requestX2=new RequestX();
                    InitializePagePictureHandler ddHandler2=new InitializePagePictureHandler();
                    // ispic=1 is the third tab's filter, and it is reused by onRefresh and onLoad
                    // for currentPosition 2.
                    requestX2.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber + "&ispic=1", ddHandler2);
                    break;
                case R.id.checkIn:
                   //先获取登录信息
                    if(BasicUtils.getIsLogin(context)){
                        RequestX requestX3=new RequestX();
                        requestX3.request(DDPort.DD_LINK + "app_forum/signin?section_id=" + section_id +"&ddid="+BasicUtils.getDDID(context), new android.os.Handler(){

                            @Override
                            public void handleMessage(Message msg) {
                                switch(msg.what){
                                    case 40962:
                                        JSON json=new JSON();
                                        HashMap<String,Object> flagHashMap=json.flagTree(String.valueOf(msg.obj));
                                        // The toast shows the server message for any parsed reply,
                                        // and only a 200 switches the button to the checked
                                        // background.
                                        Toast.makeText(context,BasicUtils.getFlagMessage(flagHashMap),Toast.LENGTH_SHORT).show();
                                        if(BasicUtils.getFlagCode(flagHashMap).equals("200")){
                                            checkIn.setBackgroundResource(R.drawable.is_check_space_radius_button_bg);
                                        }
                                        break;
                                    case 40961:
                                        Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                                        break;
                                }

                            }
                        });

                    }else{
                        Intent goToLoginActivity=new Intent(context,LoginActivity.class);
                        goToLoginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(goToLoginActivity);
                    }

                    break;
                case R.id.follow:
                    if(BasicUtils.getIsLogin(context)){
                        // isSubScripton picks the call: cancelSubscription when subscribed,
                        // subscription otherwise. The flag flips only on a 200 reply, so a second
                        // tap before the reply arrives sends the same call again.
                        if(isSubScripton){
                            RequestX requestX3=new RequestX();
                            requestX3.request(DDPort.DD_LINK + "app_forum/cancelSubscription?section_id=" + section_id +"&ddid="+ BasicUtils.getDDID(context), new Handler(){

                                @Override
                                public void handleMessage(Message msg) {
                                    switch(msg.what){
                                        case 40962:
                                            JSON json=new JSON();
                                            HashMap<String,Object> flagHashMap=json.flagTree(String.valueOf(msg.obj));
                                            Toast.makeText(context, BasicUtils.getFlagMessage(flagHashMap),Toast.LENGTH_SHORT).show();
                                            if(BasicUtils.getFlagCode(flagHashMap).equals("200")){
                                                isSubScripton=false;
                                                follow.setBackgroundResource(R.drawable.space_radius_button_bg);
                                            }
                                            break;
                                        case 40961:
                                            Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                }
                            });
                        }else{
                            RequestX requestX3=new RequestX();
                            requestX3.request(DDPort.DD_LINK + "app_forum/subscription?section_id=" + section_id +"&ddid="+BasicUtils.getDDID(context), new android.os.Handler(){

                                @Override
                                public void handleMessage(Message msg) {
                                    switch(msg.what){
                                        case 40962:
                                            JSON json=new JSON();
                                            HashMap<String,Object> flagHashMap=json.flagTree(String.valueOf(msg.obj));
                                            Toast.makeText(context,BasicUtils.getFlagMessage(flagHashMap),Toast.LENGTH_SHORT).show();
                                            if(BasicUtils.getFlagCode(flagHashMap).equals("200")){
                                                isSubScripton=true;
                                                follow.setBackgroundResource(R.drawable.is_check_space_radius_button_bg);
                                            }
                                            break;
                                        case 40961:
                                            Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                }
                            });
                        }
                    }else{
                        Intent goToLoginActivity=new Intent(context,LoginActivity.class);
                        goToLoginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(goToLoginActivity);
                    }

                    break;
            }
        }
    }
    /**
     * Pull-to-refresh reloads page 1 of the tab chosen by currentPosition, using the same URLs and
     * Initialize handlers as the tab clicks. Those handlers stop the spinner on both 40962 and
     * 40961.
     */
    private  class OnRefresh implements SwipeRefreshLayout.OnRefreshListener{

        @Override
        public void onRefresh() {
            currentPageNumber =1;
            switch (currentPosition){
                case 0:
                    RequestX requestX=new RequestX();
                    InitializePageTopicHandler ddHandler=new InitializePageTopicHandler();
                    requestX.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber, ddHandler);
                    break;
                case 1:
                    RequestX requestX2=new RequestX();
                    InitializePage1GreatHandler ddHandler1=new InitializePage1GreatHandler();
                    requestX2.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber + "&is_fine=1", ddHandler1);
                    break;
                case 2:
                    RequestX requestX3=new RequestX();
                    InitializePagePictureHandler ddHandler2=new InitializePagePictureHandler();
                    requestX3.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber + "&ispic=1", ddHandler2);
                    break;
            }
        }

    }

    /**
     * First page of the is_fine tab. It replaces seeTopicList and the adapter with the reply's
     * data and passes spaceInfo.section_name to the adapter.
     */
    private class InitializePage1GreatHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //请求成功
                case 40962:
                    swipeRefreshLayout.setRefreshing(false);
                    JSON json = new JSON();
                    //将json字符串转为Map
                    HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                    if (flagTree.get("code").toString().equals("200")) {
                        List<HashMap<String, Object>> listDataFromInternet = json.dataTree(flagTree.get("data"), "getTopicList");
                        for (int i = 0; i < listDataFromInternet.size(); i++) {
                            HashMap<String, Object> data = listDataFromInternet.get(i);
                            // Each entry overwrites the previous one, so only the last entry's
                            // topicList ends up in the list.
                            seeTopicList = (List<HashMap<String, Object>>) data.get("topicList");
                            topicListRecycleAdapter = new TopicListRecycleAdapter(context, seeTopicList,(String) ((HashMap<String,Object>)data.get("spaceInfo")).get("section_name"));
                            topicRecyclerView.setAdapter(topicListRecycleAdapter);
                            topicListRecycleAdapter.notifyDataSetChanged();
                        }
                        // If the reply has no entries, seeTopicList still holds the previous tab's
                        // rows, and this check runs on those rows.
                        if(seeTopicList.size()==0){
                            Toast.makeText(context, "暂无结果", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A non-200 reply shows the server message and leaves the current list and
                        // adapter as they were.
                        Toast.makeText(context, String.valueOf(flagTree.get("message")), Toast.LENGTH_SHORT).show();
                    }


                    break;
                //请求失败
                case 40961:
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context, R.string.internetConnectException, Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    };
    /**
     * Same steps as InitializePage1GreatHandler, for the ispic tab reached with currentPosition 2.
     */
    private class InitializePagePictureHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                //请求成功
                case 40962:
                    swipeRefreshLayout.setRefreshing(false);
                    JSON json = new JSON();
                    //将json字符串转为Map
                    HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                    if (flagTree.get("code").toString().equals("200")) {
                        List<HashMap<String, Object>> listDataFromInternet = json.dataTree(flagTree.get("data"), "getTopicList");
                        for(int i = 0; i< listDataFromInternet.size(); i++) {
                            HashMap<String, Object> data = listDataFromInternet.get(i);
                            seeTopicList=(List<HashMap<String,Object>>)data.get("topicList");
                            topicListRecycleAdapter=new TopicListRecycleAdapter(context,seeTopicList,(String) ((HashMap<String,Object>)data.get("spaceInfo")).get("section_name"));
                            topicRecyclerView.setAdapter(topicListRecycleAdapter);
                            topicListRecycleAdapter.notifyDataSetChanged();
                        }
                        if(seeTopicList.size()==0){
                            Toast.makeText(context, "暂无结果", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, String.valueOf(flagTree.get("message")), Toast.LENGTH_SHORT).show();
                    }


                    break;
                //请求失败
                case 40961:
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context,R.string.internetConnectException,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * First page of the all-topics tab. Unlike the other Initialize handlers, it stops the spinner
     * before checking msg.what, also refreshes the header topic count from spaceInfo.topicnum, and
     * shows no toast when the list is empty.
     */
    private class InitializePageTopicHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
            }
            switch (msg.what) {
                //请求成功
                case 40962:
                    swipeRefreshLayout.setRefreshing(false);
                    JSON json = new JSON();
                    //将json字符串转为Map
                    HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                    if (flagTree.get("code").toString().equals("200")) {
                        List<HashMap<String, Object>> listDataFromInternet = json.dataTree(flagTree.get("data"), "getTopicList");
                        for (int i = 0; i < listDataFromInternet.size(); i++) {
                            HashMap<String, Object> data = listDataFromInternet.get(i);
                            seeTopicList=(List<HashMap<String,Object>>)data.get("topicList");
                            topicListRecycleAdapter=new TopicListRecycleAdapter(context,seeTopicList,(String) ((HashMap<String,Object>)data.get("spaceInfo")).get("section_name"));
                            topicRecyclerView.setAdapter(topicListRecycleAdapter);
                            HashMap<String,Object> spaceInfo= (HashMap<String,Object>)data.get("spaceInfo");
                            topicNumber.setText(String.valueOf(spaceInfo.get("topicnum")));

                            topicListRecycleAdapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText(context, String.valueOf(flagTree.get("message")), Toast.LENGTH_SHORT).show();
                    }

                    break;
                //请求失败
                case 40961:
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context,R.string.internetConnectException,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
    /**
     * Appends the next page of the ispic tab. isLoadingMore is cleared before anything else, so
     * any reply, good or bad, lets the scroll listeners ask again.
     */
    private class LoadPagePictureHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            isLoadingMore = false;
            switch (msg.what) {
                //请求成功
                case 40962:
                    JSON json = new JSON();
                    //将json字符串转为Map
                    HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                    if (flagTree.get("code").toString().equals("200")) {
                        List<HashMap<String, Object>> listDataFromInternet = json.dataTree(flagTree.get("data"), "getTopicList");
                        for(int i = 0; i< listDataFromInternet.size(); i++) {
                            HashMap<String, Object> data = listDataFromInternet.get(i);
                            // Adds the rows in place and notifies the existing adapter; no new
                            // adapter is created, unlike the Initialize handlers.
                            seeTopicList.addAll((List<HashMap<String,Object>>)data.get("topicList"));
                            topicListRecycleAdapter.notifyDataSetChanged();
                        }
                        if(seeTopicList.size()==0){
                            Toast.makeText(context, "暂无结果", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, String.valueOf(flagTree.get("message")), Toast.LENGTH_SHORT).show();
                    }


                    break;
                //请求失败
                case 40961:
                    // Rolls back the page that the scroll listener bumped. If page 3 fails, the
                    // counter returns to 2 and the next trigger asks for 3 again. A non-200 reply
                    // does not roll back.
                    if (currentPageNumber > 1) currentPageNumber--;
                    Toast.makeText(context,R.string.internetConnectException,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Same as LoadPagePictureHandler, for the is_fine tab with currentPosition 1.
     */
    private class LoadPage1GreatHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            isLoadingMore = false;
            switch (msg.what) {
                //请求成功
                case 40962:
                    JSON json = new JSON();
                    //将json字符串转为Map
                    HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                    if (flagTree.get("code").toString().equals("200")) {
                        List<HashMap<String, Object>> listDataFromInternet = json.dataTree(flagTree.get("data"), "getTopicList");
                        for(int i = 0; i< listDataFromInternet.size(); i++) {
                            HashMap<String, Object> data = listDataFromInternet.get(i);
                            seeTopicList.addAll((List<HashMap<String,Object>>)data.get("topicList"));
                            topicListRecycleAdapter.notifyDataSetChanged();
                        }
                        if(seeTopicList.size()==0){
                            Toast.makeText(context, "暂无结果", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, String.valueOf(flagTree.get("message")), Toast.LENGTH_SHORT).show();
                    }


                    break;
                //请求失败
                case 40961:
                    if (currentPageNumber > 1) currentPageNumber--;
                    Toast.makeText(context,R.string.internetConnectException,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Appends the next all-topics page. Unlike the other Load handlers, it shows no toast when the
     * combined list is empty.
     */
    private class LoadPageTopicHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            isLoadingMore = false;
            switch (msg.what) {
                //请求成功
                case 40962:
                    JSON json = new JSON();
                    //将json字符串转为Map
                    HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                    if (flagTree.get("code").toString().equals("200")) {
                        List<HashMap<String, Object>> listDataFromInternet = json.dataTree(flagTree.get("data"), "getTopicList");
                        for(int i = 0; i< listDataFromInternet.size(); i++) {
                            HashMap<String, Object> data = listDataFromInternet.get(i);
                            seeTopicList.addAll((List<HashMap<String,Object>>)data.get("topicList"));
                            topicListRecycleAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(context, String.valueOf(flagTree.get("message")), Toast.LENGTH_SHORT).show();
                    }

                    break;
                //请求失败
                case 40961:
                    if (currentPageNumber > 1) currentPageNumber--;
                    Toast.makeText(context,R.string.internetConnectException,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Sends page currentPageNumber of the current tab to that tab's Load handler. Callers must
     * bump currentPageNumber and set isLoadingMore first, and the Load handler clears the flag
     * again. A currentPosition outside 0 to 2 sends nothing and leaves isLoadingMore set.
     */
    public void onLoad() {
        switch (currentPosition){
            case 0:
                RequestX requestX=new RequestX();
                LoadPageTopicHandler ddHandler=new LoadPageTopicHandler();
                requestX.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber, ddHandler);
                 break;
            case 1:
                RequestX requestX2=new RequestX();
                LoadPage1GreatHandler ddHandler1=new LoadPage1GreatHandler();
                requestX2.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber + "&is_fine=1", ddHandler1);
                break;
            case 2:
                RequestX requestX3=new RequestX();
                LoadPagePictureHandler ddHandler2=new LoadPagePictureHandler();
                requestX3.request(DDPort.DD_LINK + "app_forum/getTopicList?section_id=" + section_id + "&pageSize=10&pageNum=" + currentPageNumber + "&ispic=1", ddHandler2);
                break;
        }

    }
}
