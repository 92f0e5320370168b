/*
 * Shows one forum topic with its header (section image and name) and a paged list of replies, and
 * lets the user reply, favourite the topic or show only the first poster's replies. The topic and
 * section ids come from the launching intent and are used in every request URL. A full reload (on
 * start, on pull-to-refresh, after a reply is sent, or when the first-poster filter is turned off)
 * goes through InitializeDetailHandler, which replaces replyList and builds a new adapter.
 * Scrolling near the end of the list asks for the next page through UpdateDetailHandler, which
 * appends to replyList. The isLoadingMore and currentPageNumber fields tie the scroll listener to
 * that handler.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.ReplyListAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.GridView;
import com.altavik.dd_print.ddprint.views.widget.MenuPopupWindow;
import com.altavik.dd_print.ddprint.views.widget.WebView;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SingleCommunityDetailActivity extends AppCompatActivity{
    private boolean isList;
    private SwipeRefreshLayout swipeRefreshLayout=null;
    private TextView toolBarTitle=null;//导航栏标题
    private ImageView toolNavigation=null;//返回
    private AppBarLayout appBarLayout=null;
    private SimpleDraweeView headImage=null;
    private TextView name=null;//名称
    private TextView time=null;//时间
    private ImageView replayThis=null;//回复
    private WebView webView=null;//内容
    private GridView images=null;//图片集
    private ListView replayList=null;//回复列表

    private EditText replayInfo=null;//回复内容
    private Button sendReplay=null;//发送回复

    /**
     * Stays null until the first successful full load, so the scroll listener's null check keeps
     * paging from starting before then.
     */
    ReplyListAdapter replyListAdapter;
    Toolbar toolbar;
    TextView title=null;
    TextView kan=null;
    Context context;
    /**
     * Filled from the intent in init(), so init() must run before any request URL is built.
     */
    private String topic_id="";
    private String section_id="";
    /**
     * Holds the rows shown in the list; a full load replaces the whole reference, paging appends
     * to it, and the first-poster filter removes from it in place.
     */
    List<HashMap<String,Object>> replyList=new ArrayList<HashMap<String,Object>>();
    /**
     * 是否正在加载中
     */
    boolean isLoadingMore=false;
    /**
     * 当前页码
     */
    int currentPageNumber=1;
    /**
     * 是否以楼主查看
     */
    boolean isKan=false;
    /**
     * init() has to run first, because it assigns toolbar, swipeRefreshLayout and replayList,
     * which the calls below use at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_community_detail);
        init();//初始化
        toolbar.setTitle("");
        toolbar.setSubtitle("楼主");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /**
         * 初始化请求信息
         */
        swipeRefreshLayout.setRefreshing(true);
        // The first page is requested straight away; the spinner set just before is cleared by the
        // handler whether the request succeeds or fails.
        InitializeDetailHandler initializeDetailHandler = new InitializeDetailHandler();
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_LINK + "app_forum/getTopicDetail?topic_id="+topic_id+"&section_id="+section_id+"&pageNum=1&pageSize=20", initializeDetailHandler);
        // A pull-to-refresh always reloads page 1 with a fresh handler, so any pages loaded so far
        // are dropped and the adapter is rebuilt.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                InitializeDetailHandler initializeDetailHandler = new InitializeDetailHandler();
                RequestX requestX = new RequestX();
                requestX.request(DDPort.DD_LINK + "app_forum/getTopicDetail?topic_id="+topic_id+"&section_id="+section_id+"&pageNum=1&pageSize=20", initializeDetailHandler);
            }
        });
        /**
         * 实现列表滚动监听
         */
        replayList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            /**
             * 获取检索偏移值
             */
            public int getScrollY(){
                // Estimates how far the list has scrolled as the hidden part of the first child
                // plus whole rows above it, assuming every row has that child's height; e.g. first
                // visible 3, height 100, top -40 gives 40 + 300 = 340.
                int scrollY=0;
                View c=replayList.getChildAt(0);
                if (c == null) {
                    return 0;
                }
                int firstVisiblePosition = replayList.getFirstVisiblePosition();
                int top = c.getTop();

                scrollY = -top + firstVisiblePosition * c.getHeight() ;
                return scrollY;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                System.out.println("firstVisibleItem  "+firstVisibleItem);
                System.out.println("visibleItemCount  "+visibleItemCount);
                System.out.println("totalItemCount  "+totalItemCount);
                if(replyListAdapter!=null){
                    System.out.println("ScrollerY"+getScrollY());
                    // Asks for more once the last visible row is within four rows of the end; e.g.
                    // 20 rows in total, first visible 12 and 5 visible gives 17 >= 16, so it
                    // loads.
                    if((firstVisibleItem+visibleItemCount)>=(totalItemCount-4)&&getScrollY()>=0){
                        if (isLoadingMore) {
                            System.out.println("不加载");
                        }else {
                            // The flag is set before the request is sent so that the many onScroll
                            // calls that follow don't each start another page request;
                            // UpdateDetailHandler clears it when the answer arrives.
                            isLoadingMore=true;
                            // The page number is raised before the request so the URL asks for the
                            // next page; the handler lowers it again if the request fails or the
                            // page comes back empty.
                            currentPageNumber++;
                            UpdateDetailHandler updateDetailHandler = new UpdateDetailHandler();
                            RequestX requestX = new RequestX();
                            requestX.request(DDPort.DD_LINK + "app_forum/getTopicDetail?topic_id="+topic_id+"&section_id="+section_id+"&pageNum="+currentPageNumber+"&pageSize=20", updateDetailHandler);
                            System.out.println("加载");
                        }

                    }
                }
            }
        });
    }

    //*******************************************************************/
    //*******************************************************************/
    //*********************		Inside Function
    //*******************************************************************/
    //*******************************************************************/
    /**
     * 初始化方法
     */
    private void init(){
        // Reads the ids and looks up every view; the listeners attached at the end share a single
        // OnClick class that tells the views apart by id.
        context=this;
        topic_id=getIntent().getStringExtra("topic_id");
        section_id=getIntent().getStringExtra("section_id");
        swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        appBarLayout=(AppBarLayout)findViewById(R.id.app_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The app bar starts collapsed.
        appBarLayout.setExpanded(false);
        headImage=(SimpleDraweeView)findViewById(R.id.headImage);
        name=(TextView)findViewById(R.id.name);
        time=(TextView)findViewById(R.id.time);
        replayThis=(ImageView)findViewById(R.id.replayThis);
        webView=(WebView)findViewById(R.id.webView);
        images=(GridView)findViewById(R.id.images);
        replayList=(ListView)findViewById(R.id.replayList);
        replayInfo=(EditText)findViewById(R.id.replayInfo);
        sendReplay=(Button)findViewById(R.id.replay);
        title=(TextView)findViewById(R.id.title);
        kan=(TextView)findViewById(R.id.kan);
        kan.setOnClickListener(new OnClick());
        replayInfo.setOnClickListener(new OnClick());
        sendReplay.setOnClickListener(new OnClick());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the action_view item opens the popup; any other item falls through to the
        // superclass.
        switch (id){
            case R.id.action_view:
                final String[] string={"收藏","分享"};
                final MenuPopupWindow menuPopupWindow=new MenuPopupWindow(context);
                menuPopupWindow.create(string);
                menuPopupWindow.setOnCancelListener(new MenuPopupWindow.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        menuPopupWindow.dismiss();
                    }
                });
                menuPopupWindow.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        switch (position){
                            case 0:
                                menuPopupWindow.dismiss();
                                // Favouriting needs a logged-in user because the request carries
                                // the stored ddid; otherwise the login screen is opened and
                                // nothing is sent.
                                if (BasicUtils.getIsLogin(context)) {
                                    RequestX requestX=new RequestX();
                                    // The response is parsed into a flag tree and its message is
                                    // shown as a toast whether or not the code is 200.
                                    requestX.request(DDPort.DD_LINK + "app_forum/keep?topic_id="+topic_id+"&ddid="+BasicUtils.getDDID(context),new Handler(){
                                        @Override
                                        public void handleMessage(Message msg) {
                                            switch(msg.what){
                                                case 40961://请求失败
                                                    Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                                                    break;
                                                case 40962://请求成功
                                                    JSON json=new JSON();
                                                    HashMap<String,Object> receiveData=json.flagTree(String.valueOf(msg.obj));
                                                    Toast.makeText(context, BasicUtils.getFlagMessage(receiveData), Toast.LENGTH_SHORT).show();
                                                    if (BasicUtils.getFlagCode(receiveData).equals("200")){
                                                    }

                                                    break;
                                            }
                                        }
                                    });
                                }else {
                                    BasicUtils.toLogin(context);
                                }
                                break;
                            case 1:
                                // The share entry, index 1, only shows a toast and sends nothing.
                                Toast.makeText(context, "暂未开放 敬请期待", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
                // The popup is made focusable before it is shown, then anchored under the toolbar
                // with no offset.
                menuPopupWindow.setFocusable(true);
                menuPopupWindow.showAsDropDown(toolbar,0,0);
                menuPopupWindow.update();
                break;
            default:
                break;
        }

        // The superclass is still called after the popup is handled, so its return value decides
        // whether the event counts as consumed.
        return super.onOptionsItemSelected(item);
    }


    /**
     * One click listener shared by the filter toggle, the reply input box and the send button,
     * which it routes by view id.
     */
    private class OnClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.kan:
                    // The first press filters the loaded replies down to one author; the second
                    // press reloads page 1 from the server to undo it, since the removed rows are
                    // not kept.
                    if (!isKan){
                        if (replyList.isEmpty()) break;//回复尚未加载
                        // The author to keep is taken from the first reply's ddid.
                        String id=String.valueOf(replyList.get(0).get("ddid"));
                        // The inner loop removes every row whose ddid differs from the kept one,
                        // and the outer loop repeats that pass once for each row that is still
                        // left.
                        for (int i = 0; i < replyList.size(); i++) {
                            for (int x = 0; x < replyList.size(); x++) {
                                if (!replyList.get(x).get("ddid").toString().equals(id)) {
                                    replyList.remove(x);
                                    replyListAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        replyListAdapter.notifyDataSetChanged();
                        isKan=true;
                    }else {
                        // Turning the filter off needs a fresh full load, which also resets the
                        // page number to 1 when it succeeds.
                        swipeRefreshLayout.setRefreshing(true);
                        InitializeDetailHandler initializeDetailHandler = new InitializeDetailHandler();
                        RequestX requestX = new RequestX();
                        requestX.request(DDPort.DD_LINK + "app_forum/getTopicDetail?topic_id="+topic_id+"&section_id="+section_id+"&pageNum=1&pageSize=20", initializeDetailHandler);
                        isKan=false;
                    }
                    break;
                case R.id.replayInfo:
                    // Tapping the input box only checks the login state; a logged-out user is sent
                    // to log in before typing.
                    if (!BasicUtils.getIsLogin(context)){
                        BasicUtils.toLogin(context);
                    }
                    break;
                case R.id.replay:
                    if (BasicUtils.getIsLogin(context)){
                        // An empty input box gets a prompt toast and sends nothing.
                        if (BasicUtils.isEmpty(replayInfo)){
                            Toast.makeText(context, R.string.textPleaseInputReviewInfo, Toast.LENGTH_SHORT).show();
                        }else {
                            // The soft keyboard is closed before the request so that the refreshed
                            // list is not hidden behind it.
                            BasicUtils.closeInputMethod(context,SingleCommunityDetailActivity.this);
                            RequestX requestX=new RequestX();
                            HashMap<String,Object> map=new HashMap<String, Object>();
                            // The reply is sent as a map of ddid, topic_id and content, using the
                            // request overload that takes a body map.
                            map.put("ddid",BasicUtils.getDDID(context));
                            map.put("topic_id",topic_id);
                            map.put("content",BasicUtils.getText(replayInfo));
                            requestX.request(DDPort.DD_LINK + "app_forum/replyTopic",map,new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    switch(msg.what){
                                        case 40961://请求失败
                                            Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                                            break;
                                        case 40962://请求成功
                                            JSON json=new JSON();
                                            HashMap<String,Object> receiveData=json.flagTree(String.valueOf(msg.obj));
                                            Toast.makeText(context, BasicUtils.getFlagMessage(receiveData), Toast.LENGTH_SHORT).show();
                                            // After the server accepts the reply, page 1 is
                                            // reloaded so the new reply appears, and the input box
                                            // is cleared; on any other code only the message toast
                                            // is shown.
                                            if (BasicUtils.getFlagCode(receiveData).equals("200")){
                                                swipeRefreshLayout.setRefreshing(true);
                                                InitializeDetailHandler initializeDetailHandler = new InitializeDetailHandler();
                                                RequestX requestX = new RequestX();
                                                requestX.request(DDPort.DD_LINK + "app_forum/getTopicDetail?topic_id="+topic_id+"&section_id="+section_id+"&pageNum=1&pageSize=20", initializeDetailHandler);
                                                replayInfo.setText("");
                                            }
                                            break;
                                    }
                                }
                            });
                        }
                    }else {
                        BasicUtils.toLogin(context);
                    }
                    break;
            }
        }
    }

    //*******************************************************************/
    //*******************************************************************/
    //*********************		HANDLER
    //*******************************************************************/
    //*******************************************************************/
    /**
     * 初始化数据
     */
    private class InitializeDetailHandler extends Handler {
        /**
         * Handles the response to a full page-1 load; it clears the spinner in both the failure
         * and success cases, and on success it resets currentPageNumber to 1.
         */
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 40961:
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case 40962:
                    swipeRefreshLayout.setRefreshing(false);
                    JSON json=new JSON();
                    HashMap<String,Object> reciveData=json.flagTree(String.valueOf(msg.obj));
                    // Only code 200 changes the screen; for any other code the server's message
                    // field is shown as a toast and the current list stays as it is.
                    if (reciveData.get("code").toString().equals("200")){
                        //成功拿到数据
                        currentPageNumber=1;
                        // Each entry of the data tree builds the header and adapter again, so when
                        // there are several entries the last one decides what is shown.
                        List<HashMap<String,Object>> reciveDataTree=json.dataTree(reciveData.get("data"),"getTopicDetail");
                        for (int rdt=0;rdt<reciveDataTree.size();rdt++) {
                            HashMap<String,Object> oneRDTree=reciveDataTree.get(rdt);
                            // The section info supplies the header image, which is loaded from a
                            // path relative to DD_LINK, and the section name used in the toolbar
                            // and title.
                            HashMap<String,Object> spaceTree= (HashMap<String, Object>) oneRDTree.get("spaceInfo");
                            //显示图片
                            headImage.setImageURI(Uri.parse(DDPort.DD_LINK + spaceTree.get("imgpath")));
                            toolbar.setTitle(String.valueOf(spaceTree.get("section_name")));
                            title.setText(String.valueOf(spaceTree.get("section_name")));
                                HashMap<String,Object> topicTree= (HashMap<String, Object>) oneRDTree.get("topic");
                                //先转载回复列表
                                replyList=(List<HashMap<String, Object>>) oneRDTree.get("replyList");
                                // A new adapter is built on the server's reply list together with
                                // the topic's ids, taking the place of any earlier adapter and
                                // discarding pages loaded before.
                                replyListAdapter=new ReplyListAdapter(context,replyList,String.valueOf(topicTree.get("topic_id")),String.valueOf(topicTree.get("section_id")));
                                replayList.setAdapter(replyListAdapter);


                        }
                    }else {
                        Toast.makeText(context, String.valueOf(reciveData.get("message")), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * 隐形更新
     */
    private class UpdateDetailHandler extends Handler {
        /**
         * Handles the response to a next-page request.
         */
        @Override
        public void handleMessage(Message msg) {
            // The flag is cleared before looking at the outcome, so whether the request fails or
            // succeeds the scroll listener can try again.
            isLoadingMore = false;
            switch(msg.what){
                case 40961:
                    //错误信息
                    if (currentPageNumber > 1) currentPageNumber--;
                    // On failure the page number goes back, so the next scroll near the end asks
                    // for the same page again.
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case 40962:
                    //处理
                    swipeRefreshLayout.setRefreshing(false);
                    JSON json=new JSON();
                    HashMap<String,Object> reciveData=json.flagTree(String.valueOf(msg.obj));
                    if (reciveData.get("code").toString().equals("200")){
                        List<HashMap<String, Object>> reciveDataTree = json.dataTree(reciveData.get("data"), "getTopicDetail");
                        for (int rdt = 0; rdt < reciveDataTree.size(); rdt++) {
                            HashMap<String, Object> oneRDTree = reciveDataTree.get(rdt);
                            HashMap<String, Object> spaceTree = (HashMap<String, Object>) oneRDTree.get("spaceInfo");
                            //显示图片
                            headImage.setImageURI(Uri.parse(DDPort.DD_LINK + spaceTree.get("imgpath")));
                            toolbar.setTitle(String.valueOf(spaceTree.get("section_name")));
                            title.setText(String.valueOf(spaceTree.get("section_name")));
                            HashMap<String, Object> topicTree = (HashMap<String, Object>) oneRDTree.get("topic");
                            // The break here leaves only the for loop; control then reaches the
                            // switch's own break, so nothing is appended and the adapter is not
                            // notified.
                            if (((List) oneRDTree.get("replyList")).isEmpty()) {
                                //空页：页码退回，不刷新列表（刷新后的布局会再次触发加载，无休止地请求下一页）
                                if (currentPageNumber > 1) currentPageNumber--;
                                break;
                            }
                            // Rows from the new page are appended after the ones already loaded,
                            // and notifyDataSetChanged redraws the list to include them.
                            replyList.addAll((List<HashMap<String, Object>>) oneRDTree.get("replyList"));
                            replyListAdapter.notifyDataSetChanged();
                        }
                    }else {
                        Toast.makeText(context, String.valueOf(reciveData.get("message")), Toast.LENGTH_SHORT).show();
                    }break;
            }
        }
    }

}
