/*
 * Shows the community tab: it inflates its layout once, binds the views, requests the forum index
 * and wires the click and touch listeners. The first request is sent from a main-thread handler,
 * and pull-to-refresh sends the same request again. InitializeDataHandler parses the reply into
 * three lists with their adapters. It then builds a three-page banner from local drawables and
 * starts a Timer that advances the banner every 2000 ms through a main-thread handler. The click
 * listeners read recommendList and cullingList, which the reply handler replaces, so clicks follow
 * the latest loaded data.
 */
package com.altavik.dd_print.ddprint.views.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.CullingAdapter;
import com.altavik.dd_print.ddprint.adapter.HotAdapter;
import com.altavik.dd_print.ddprint.adapter.PagerAdapter;
import com.altavik.dd_print.ddprint.adapter.RecommendCommunityAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.activity.CommunitySearchActivity;
import com.altavik.dd_print.ddprint.views.activity.RootActivity;
import com.altavik.dd_print.ddprint.views.activity.SingleCommunityActivity;
import com.altavik.dd_print.ddprint.views.activity.SingleCommunityDetailActivity;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 社区所对应的fragment
 */
public class DDCommunityFragment extends Fragment {
    /**
     * Set in onAttach and used for intents, toasts and Glide; the banner code casts it to
     * FragmentActivity to check whether its fragment manager is destroyed.
     */
    private Context context;
//    当前NestedScrollView所处的高度
    private int currentScrollY = -1;

//    下拉刷新控件
    private SwipeRefreshLayout swipeRefreshLayout = null;
//    滚动控件
    private NestedScrollView nestedScrollView = null;
//    搜索栏
    private LinearLayout searchLine = null;

//    广播栏
    private ViewPager titleAdvertisement = null;
//    推荐圈子
    private GridView recommendCommunity = null;
//    全部
    private TextView all = null;
//    精华帖
    private com.altavik.dd_print.ddprint.views.widget.GridView cullingCard = null;
    private ListView hotCard = null;

//    小圆点
    private CirclePageIndicator circlePageIndicator = null;
//    推荐圈子列表
    private List<HashMap<String, Object>> recommendList = new ArrayList<>();
//    精品帖列表
    private List<HashMap<String, Object>> cullingList = new ArrayList<>();
//    热帖列表
    private List<HashMap<String, Object>> hotList = new ArrayList<>();

    /**
     * Cached so that a second onCreateView call on the same fragment returns the existing view
     * without inflating again, reloading data or registering the listeners twice.
     */
    View rootView = null;
    /**
     * Starts true; the root touch listener sets it to false on a downward drag of more than 20
     * pixels while currentScrollY is 0.
     */
    boolean refreshAble = true;
    public static void newInstance(String param1, String param2) {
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
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call does the setup; later calls skip straight to returning the cached
        // view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dd_community, container, false);
            init(rootView);
            // The Handler is created on the main thread, so handleMessage, and with it initData,
            // runs on the main looper.
            InitData initData = new InitData(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    initData();
                }
            });
            // run() is called directly rather than start(), so the message is posted on the
            // current thread and initData runs on a later pass of the main loop.
            initData.run();
            // Must come after init(), because the listeners are set on fields that init() fills.
            initListeners();
        }
        return rootView;
    }

    /**
     * Casts the host activity to RootActivity, so this fragment can only be attached to that
     * activity type.
     */
    private void initListeners() {
        ((RootActivity) getActivity()).registerRootOnTouchEventListener(new RootActivity.RootOnTouchEventListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                float lastY = 0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: with currentScrollY at 0, refreshAble true, lastY 0 and a move
                        // event at y = 35, the drag is 35 > 20, so refreshAble becomes false.
                        if (currentScrollY == 0 && refreshAble && event.getY() - lastY > 20 && currentScrollY == 0 && event.getY() > lastY)
                            refreshAble = false;
                        break;
                }
            }
        });
//      点击搜索栏-搜索栏可以直接跳转-点击全部
        searchLine.setOnClickListener(new OnClick());
        // The search bar and the "all" label share one listener type, which picks its action from
        // the clicked view's id.
        all.setOnClickListener(new OnClick());

//      推荐圈子点击
        recommendCommunity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
//                进入对应圈子
                HashMap<String, Object> data = recommendList.get(position);
                Intent intent = new Intent(context, SingleCommunityActivity.class);
//                将对象封装bundle中传递即可
                Bundle bundle = new Bundle();
                // HashMap is Serializable, so the whole item map travels in the intent extras
                // under "data".
                bundle.putSerializable("data", data);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
//      精华帖
        cullingCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
//          进入帖子详情
                HashMap<String, Object> data = cullingList.get(position);
                Intent intent = new Intent(context, SingleCommunityDetailActivity.class);
                // String.valueOf turns a missing key into the text "null" rather than throwing.
                intent.putExtra("section_id", String.valueOf(data.get("section_id")));
                intent.putExtra("topic_id", String.valueOf(data.get("topic_id")));
                intent.putExtra("detailTitle", String.valueOf(data.get("")));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Shows the spinner and sends the index request; the reply goes to a new InitializeDataHandler
     * created on the main thread.
     */
    private void initData() {
        swipeRefreshLayout.setRefreshing(true);
        InitializeDataHandler initializeDataHandler = new InitializeDataHandler();
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_LINK + "app_forum/index", initializeDataHandler);
        nestedScrollView.scrollTo(0, 10);
    }

    /**
     * Looks up every view by id and sets up scrolling and pull-to-refresh; the other methods
     * depend on these fields being set first.
     */
    private void init(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        nestedScrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollView);
        searchLine = (LinearLayout) view.findViewById(R.id.searchLine);
        titleAdvertisement = (ViewPager) view.findViewById(R.id.titleAdvertisement);
        recommendCommunity = (GridView) view.findViewById(R.id.recommendCommunity);
        cullingCard = (com.altavik.dd_print.ddprint.views.widget.GridView) view.findViewById(R.id.cullingCard);
        hotCard = (ListView) view.findViewById(R.id.hotCard);
        all = (TextView) view.findViewById(R.id.all);
        circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        nestedScrollView.setNestedScrollingEnabled(true);
        nestedScrollView.setSmoothScrollingEnabled(true);
        // A pull repeats the request from initData but does not scroll; the reply handler clears
        // the spinner again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                    @Override
                                                    public void onRefresh() {
                                                        swipeRefreshLayout.setRefreshing(true);
                                                        InitializeDataHandler initializeDataHandler = new InitializeDataHandler();
                                                        RequestX requestX = new RequestX();
                                                        requestX.request(DDPort.DD_LINK + "app_forum/index", initializeDataHandler);
                                                    }
                                                }
        );
    }

    /*
    *   初始化数据
     */
    class InitData extends Thread {
        /**
         * Receives one empty message from run(); its handler ignores the message's what value.
         */
        Handler handler;

        public InitData(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Both handled ids open CommunitySearchActivity with FLAG_ACTIVITY_NEW_TASK; clicks on any
     * other id do nothing.
     */
    private class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.searchLine:
                    Intent intent = new Intent(context, CommunitySearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
                case R.id.all:
                    Intent intentAll = new Intent(context, CommunitySearchActivity.class);
                    intentAll.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentAll);
                    break;
            }
        }
    }

    /**
     * Handles the replies that RequestX posts for the index request. It is created on the main
     * thread, so it can touch the views. Message codes other than the two handled ones are ignored
     * and leave the spinner running.
     */
    private class InitializeDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 40961:
                    // This code carries no payload; the handler only stops the spinner and shows
                    // the linkTimeOut text.
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context, R.string.linkTimeOut, Toast.LENGTH_SHORT).show();
                    break;
                case 40962:
                    // With a null payload nothing is parsed, and control reaches the spinner reset
                    // after the if.
                    if (msg.obj != null) {
                        String result = String.valueOf(msg.obj);
                        JSON json = new JSON();
                        HashMap<String, Object> outJson = json.flagTree(result);
                        // Only code "200" loads data; for example, a reply with any other code
                        // shows its "message" field as a toast.
                        if (outJson.get("code").toString().equals("200")) {
                            // dataTree extracts the "index" entries from the "data" field as a
                            // list of maps.
                            List<HashMap<String, Object>> list = json.dataTree(outJson.get("data"), "index");

                            // Each element of list replaces all three lists and their adapters
                            // and rebuilds the banner, so only the last element stays visible.
                            for (int i = 0; i < list.size(); i++) {
                                HashMap<String, Object> data = list.get(i);
                                // Replacing the field, rather than filling the old list, means the
                                // item click listeners read the map that the new adapter shows.
                                recommendList = (List<HashMap<String, Object>>) data.get("recommendList");

                                RecommendCommunityAdapter recommendCommunityAdapter = new RecommendCommunityAdapter(getActivity(), recommendList);
                                recommendCommunity.setAdapter(recommendCommunityAdapter);
                                cullingList = (List<HashMap<String, Object>>) data.get("recommendTopicList");
                                CullingAdapter cullingAdapter = new CullingAdapter(context, cullingList);
                                cullingCard.setAdapter(cullingAdapter);

                                hotList = (List<HashMap<String, Object>>) data.get("hotTopicList");
                                HotAdapter hotAdapter = new HotAdapter(context, hotList);
                                hotCard.setAdapter(hotAdapter);

//                                构建顶部轮播图
                                AsyncTask<String, Integer, String> tPnet = new AsyncTask<String, Integer, String>() {
                                    @Override
                                    protected String doInBackground(String... params) {
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(String s) {
                                        // The answer came after the activity was destroyed: build nothing on it.
                                        if (((FragmentActivity) context).getSupportFragmentManager().isDestroyed()) return;
                                        View v = null;
                                        // Clearing first keeps rebuilds from appending: without
                                        // it, a second successful reply would leave 6 pages
                                        // instead of 3.
                                        viewList.clear();
                                        titleList.clear();
                                        int[] res = {
                                                R.drawable.top1,
                                                R.drawable.top2,
                                                R.drawable.top3
                                        };
                                        // Each of the three drawables becomes one inflated page
                                        // with the title "as".
                                        for (int m = 0; m < res.length; m++) {
                                            v = LayoutInflater.from(context)
                                                    .inflate(R.layout.child_single_image_view_item_view, null);
                                            ImageView imageView = (ImageView) v.findViewById(R.id.image);
                                            Glide.with(context)
                                                    .load(res[m])
                                                    .into(imageView);
                                            viewList.add(v);
                                            titleList.add("as");
                                        }
                                        // A new adapter replaces any earlier one, and the
                                        // indicator is rebound to the ViewPager so its dots match
                                        // the new pages.
                                        pagerAdapter = new PagerAdapter(viewList, titleList);
                                        titleAdvertisement.setAdapter(pagerAdapter);//给ViewPager设置适配器
                                        circlePageIndicator.setViewPager(titleAdvertisement);
                                        final Handler handler = new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                // The pages cycle 0 → 1 → 2 → 0. The wrap at 2
                                                // matches the three entries in res, so adding a
                                                // drawable also means changing this bound.
                                                int cu = titleAdvertisement.getCurrentItem();
                                                if (cu == 2)
                                                    cu = 0;
                                                else
                                                    cu++;
                                                titleAdvertisement.setCurrentItem(cu);
                                            }
                                        };
                                        // Each tick checks the activity's fragment manager before
                                        // posting, so no page change is queued after the activity
                                        // is destroyed.
                                        TimerTask timerTask = new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Once the activity is destroyed the timer stops itself.
                                                if (((FragmentActivity) context).getSupportFragmentManager().isDestroyed()) timer.cancel();
                                                else handler.sendEmptyMessage(0);
                                            }
                                        };
//                                        自动播放
                                        if (timer != null) timer.cancel();
                                        // Cancelling the old timer first keeps refreshes from
                                        // stacking timers; with two live timers, the banner would
                                        // advance twice every 2 seconds.
                                        timer = new Timer();
                                        // The first tick fires at once (delay 0), then repeats
                                        // every 2000 ms; the TimerTask runs on the timer thread,
                                        // so it only posts to the main-thread handler (or cancels
                                        // the timer), and the handler is what touches the ViewPager.
                                        timer.schedule(timerTask, 0, 2000);
                                    }
                                };
                                tPnet.execute();
                            }

                        } else {
                            // Falls back to the server's "message" text; String.valueOf shows
                            // "null" if that field is absent.
                            Toast.makeText(context, String.valueOf(outJson.get("message")), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Reached both after a successful load and after an error code or a null
                    // payload, so the spinner stops in each of these cases.
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        }
    }

//    广播栏
    PagerAdapter pagerAdapter;
    /**
     * At most one timer is kept in this field; each banner rebuild cancels it and creates a new
     * one, and a tick cancels it once the activity is destroyed.
     */
    Timer timer;
    /**
     * Page titles and views are kept in step: each banner page adds one view and one title, and
     * both lists are cleared together before a rebuild.
     */
    List<String> titleList = new ArrayList<>();
    final List<View> viewList = new ArrayList<>();
}
