/*
 * Shows one model's detail screen: it reads the model id from the launching intent, requests the
 * model's details from the server, and on success fills the title image pager, a single detail
 * card and the review list. init() must run before anything else, because the handlers and
 * listeners all use the view fields and the context it sets. Sending a review needs a logged-in
 * user; a logged-out user is sent to LoginActivity instead. After a review posts successfully, the
 * same detail request runs again, so the new review shows up and the page scrolls back to the top.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.ModelDetailCardsAdapter;
import com.altavik.dd_print.ddprint.adapter.ModelDetailReviewListAdapter;
import com.altavik.dd_print.ddprint.adapter.PagerAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.views.widget.SwipeAdapterView;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
*   模型详情页
*
* */
public class ModelItemDetailActivity extends AppCompatActivity {

    /**
     * Set to this activity in init(); the handlers and listeners use it for toasts, inflating
     * views and starting activities.
     */
    Context context;
    //应用栏
    private AppBarLayout appBarLayout = null;
    //标题图片
    private ViewPager titleImages = null;
    //模型详情卡片
    private SwipeAdapterView cards = null;
    //评论列表
    private ListView replyList = null;
    //界面容器
    private ScrollView scroll = null;
    //留言框
    private AppCompatEditText reviewInfo = null;
    //评论按钮
    private AppCompatButton sendReview = null;

    //数据模型ID
    String id = "";

    /**
     * Kept as a field so the fling listener's removeFirstObjectInAdapter can reach the adapter
     * built inside the handler; each successful load replaces it.
     */
    ModelDetailCardsAdapter modelDetailCardsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init() calls findViewById, otherwise every lookup returns
        // null.
        setContentView(R.layout.activity_model_item_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("模型详情");
        setSupportActionBar(toolbar);

        // Runs before the listeners are attached and before the request, because both use the view
        // fields that init() fills.
        init();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //获取模型ID
        Intent intent = getIntent();
        // The request URL below is built from this id; if the extra is absent, getStringExtra
        // returns null and the concatenated URL ends in "id=null".
        id = intent.getStringExtra("id");

        //初始化数据
        initializeInternetData();

        //添加监听
        reviewInfo.setOnClickListener(new OnClick());
        // Both views share the OnClick class, which tells them apart by view id, so one
        // implementation serves the input box and the button.
        sendReview.setOnClickListener(new OnClick());

    }

    //初始化内容
    private void init() {
        context = this;
        reviewInfo = (AppCompatEditText) findViewById(R.id.reviewInfo);
        sendReview = (AppCompatButton) findViewById(R.id.sendReview);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        titleImages = (ViewPager) findViewById(R.id.titleImages);
        cards = (SwipeAdapterView) findViewById(R.id.cards);
        replyList = (ListView) findViewById(R.id.replyList);
        scroll = (ScrollView) findViewById(R.id.scroll);

        // The app bar starts collapsed.
        appBarLayout.setExpanded(false);
    }

    //获取数据
    private void initializeInternetData() {
        // The Handler is created on the main thread inside onCreate, so its handleMessage runs on
        // the main looper and may update views directly.
        InitializeInternetDataHandler initializeInternetDataHandler = new InitializeInternetDataHandler();
        RequestX requestX = new RequestX();
        // RequestX reports back through the handler; the what value tells the error case from the
        // success case, and msg.obj holds the response body.
        requestX.request(DDPort.DD_LINK + "app_model/modelDetail?id=" + id, initializeInternetDataHandler);
    }


    //初始化数据接口Handler
    private class InitializeInternetDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Any what value other than the two cases below is ignored.
            switch (msg.what) {
                //请求错误
                case 40961:
                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                    break;
                //请求成功
                case 40962:
                    JSON json = new JSON();
                    HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                    // Only a response code of "200" goes on to fill the page; any other code shows
                    // the server's message field as a toast.
                    if (flagTree.get("code").toString().equals("200")) {

                        //配置数据
                        List<HashMap<String, Object>> dataTree = json.dataTree(flagTree.get("data"), "modelDetail");

                        // Each entry rebuilds all three sections, so if more than one entry comes
                        // back, the views show the last one.
                        for (int i = 0; i < dataTree.size(); i++) {
                            HashMap<String, Object> data = dataTree.get(i);
                            List<HashMap<String, Object>> hotModel = (List) data.get("hotModel");
                            List<HashMap<String, Object>> imgList = (List) data.get("imgList");
                            List<HashMap<String, Object>> reviewList = (List) data.get("reviewList");
                            List<HashMap<String, Object>> itemList = (List) data.get("itemList");
                            HashMap<String, Object> modelDetail = (HashMap) data.get("modelDetail");
                            // The casts are unchecked; imgList, reviewList and modelDetail are the
                            // ones the views below read.
                            List<HashMap<String, Object>> aboutModel = (List) data.get("aboutModel");

                            // Left empty; it is only handed to PagerAdapter along with the page
                            // views.
                            final List<String> titleList = new ArrayList<String>();

                            List<View> viewList = new ArrayList();
                            // Full image URLs are collected first so that every page's click
                            // handler can pass the whole list to the viewer, for example three
                            // images give three URLs, and tapping the second page opens at
                            // position 1.
                            final List<String> paths = new ArrayList();


                            for (int m = 0; m < imgList.size(); m++) {
                                paths.add(DDPort.DD_LINK + String.valueOf(imgList.get(m).get("imgpath")));
                            }

                            //处理顶部图片
                            for (int m = 0; m < imgList.size(); m++) {
                                // Copies the loop index into a final local so the anonymous click
                                // listener can capture this page's position.
                                final int finalM = m;
                                final View view = LayoutInflater.from(context).inflate(R.layout.child_title_image_pager_item_view, null);
                                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                                // Picasso loads the image asynchronously into the page's
                                // ImageView, built from the same imgpath as paths.
                                Picasso.with(context).load(DDPort.DD_LINK + String.valueOf(imgList.get(m).get("imgpath"))).into(imageView);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, ShowBigPicturePagerActivity.class);
                                        // The cast holds because paths was created as an
                                        // ArrayList.
                                        intent.putStringArrayListExtra("data", (ArrayList<String>) paths);
                                        intent.putExtra("position", finalM);
                                        context.startActivity(intent);
                                    }
                                });
                                viewList.add(view);
                            }

                            PagerAdapter pagerAdapter = new PagerAdapter(viewList, titleList);
                            // Setting a new adapter replaces the pages of any earlier load, such
                            // as the reload after posting a review.
                            titleImages.setAdapter(pagerAdapter);


                            //模型详情卡片
                            List<HashMap<String, Object>> cardsList = new ArrayList();
                            // The card stack holds exactly one card, the modelDetail map.
                            cardsList.add(modelDetail);
                            // The adapter also gets the model id and the model's create_user
                            // value.
                            modelDetailCardsAdapter = new ModelDetailCardsAdapter(context, cardsList,id,String.valueOf(modelDetail.get("create_user")));
                            //配置滑动
                            cards.setAdapter(modelDetailCardsAdapter);
                            modelDetailCardsAdapter.notifyDataSetChanged();
                            // Swiping is off and the view is disabled, so the single card stays in
                            // place; only removeFirstObjectInAdapter below has a body.
                            cards.setIsNeedSwipe(false);
                            //设置不可点击
                            cards.setEnabled(false);
                            cards.setFlingListener(new SwipeAdapterView.onFlingListener() {
                                @Override
                                public void removeFirstObjectInAdapter() {
                                    // If a fling does remove the top card, the adapter drops item
                                    // 0.
                                    modelDetailCardsAdapter.remove(0);
                                }

                                @Override
                                public void onLeftCardExit(Object dataObject) {

                                }

                                @Override
                                public void onRightCardExit(Object dataObject) {

                                }

                                @Override
                                public void onAdapterAboutToEmpty(int itemsInAdapter) {

                                }

                                @Override
                                public void onScroll(float progress, float scrollXProgress) {

                                }
                            });
                            cards.setOnItemClickListener(new SwipeAdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClicked(View v, Object dataObject) {

                                }
                            });

                            //评论列表
                            ModelDetailReviewListAdapter modelDetailReviewListAdapter = new ModelDetailReviewListAdapter(context,reviewList);
                            // A new adapter each load, so reviews posted since the last load
                            // appear after the refetch.
                            replyList.setAdapter(modelDetailReviewListAdapter);


                            //滚动回顶部
                            scroll.scrollTo(0, 0);
                        }
                    } else {
                        //返回错误信息
                        Toast.makeText(context, String.valueOf(flagTree.get("message")), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }


    //点击事件
    private class OnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Dispatches on the clicked view's id; reviewInfo and sendReview are the only views
            // registered here.
            switch (v.getId()) {
                case R.id.reviewInfo:
                    // Tapping the input box while logged out opens login; when logged in nothing
                    // extra happens and the box edits normally.
                    if (!BasicUtils.getIsLogin(context)) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
                case R.id.sendReview:
                    if (BasicUtils.getIsLogin(context)) {
                        // An empty review stops here with a toast, and no request is sent.
                        if (BasicUtils.isEmpty(reviewInfo)) {
                            Toast.makeText(context, R.string.textPleaseInputReviewInfo, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        //关闭键盘
                        BasicUtils.closeInputMethod(context, ModelItemDetailActivity.this);

                        HashMap<String, Object> info = new HashMap<>();
                        // The review is posted with the user's DDID, this model's id as
                        // t_modelstore_id, and the typed text.
                        info.put("ddid", BasicUtils.getDDID(context));
                        info.put("t_modelstore_id", id);
                        info.put("content", BasicUtils.getText(reviewInfo));

                        RequestX requestX = new RequestX();
                        // This overload of request takes the field map along with the URL and
                        // reports back through the anonymous handler.
                        requestX.request(DDPort.DD_LINK + "app_model/review", info, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    //请求错误
                                    case 40961:
                                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                        break;
                                    //请求成功
                                    case 40962:
                                        JSON json = new JSON();
                                        HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                                        // The success check goes through BasicUtils.getFlagCode
                                        // and getFlagMessage rather than reading the map keys
                                        // directly as the detail handler does.
                                        if (BasicUtils.getFlagCode(flagTree).equals("200")) {
                                            //成功
                                            Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();

                                            //重新刷新数据
                                            //获取数据
                                            ModelItemDetailActivity.InitializeInternetDataHandler initializeInternetDataHandler = new ModelItemDetailActivity.InitializeInternetDataHandler();
                                            RequestX requestX = new RequestX();
                                            requestX.request(DDPort.DD_LINK + "app_model/modelDetail?id=" + id, initializeInternetDataHandler);

                                            //清空
                                            reviewInfo.setText("");

                                        } else {
                                            //失败
                                            Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                }
                            }
                        });
                    } else {
                        //跳转到登录
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
            }
        }
    }

}
