/*
 * Shows a library of models as a horizontal strip of type tabs loaded from getItemList and a
 * two-column grid of models loaded twenty at a time from getModelList. onCreateView wires the
 * views in init, then initializeData loads the tabs. InitializeItemTypeHandler prepends a
 * synthetic first entry, builds the tab adapter and calls initPagerData for the first grid page.
 * The grid's paging state (currentPageNum, list, isLoadingMore) is shared by the swipe-refresh,
 * scroll-to-end and tab-change paths. The static currentPosition picks the type filter for every
 * grid request, and position 0 sends no filter. A search box sends a keyword query and opens the
 * detail screen for a match.
 */
package com.altavik.dd_print.ddprint.views.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.ModuleLibrarySubClassesAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.recyclerAdapter.HorizontalItemTypeAdapter;
import com.altavik.dd_print.ddprint.recyclerAdapter.ModelClassUltimateRecycleAdapter;
import com.altavik.dd_print.ddprint.views.activity.ModelItemDetailActivity;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.marshalchen.ultimaterecyclerview.animators.FadeInLeftAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DDModuleLibraryFragment extends Fragment {

    private Context context;
    /**
     * 1-based index of the last grid page requested. It is reset to 1 on refresh or tab change,
     * incremented before each load-more request, and decremented again when that request fails.
     */
    private int currentPageNum = 1;

    private EditText searchLine = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    RecyclerView.LayoutManager layoutManager;
    /**
     * Public static, so the tab strip view is reachable without an instance; it is reassigned on
     * each onCreateView.
     */
    public static RecyclerView itemType = null;

    RecyclerView modelSubClassesGrid = null;

    PullToRefreshScrollView pullToRefreshScrollView = null;

    public DDModuleLibraryFragment() {
    }

    public void newInstance(String param1, String param2) {
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because onAttach runs before onCreateView, so init and the handlers can use
        // it for layout managers and toasts.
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
        // init must run before initializeData and the listener setup below, since both use the
        // views and layoutManagerMain that init assigns.
        View rootView = inflater.inflate(R.layout.fragment_ddmodule_library, container, false);
        init(rootView);
        initializeData();

        // Only logs drag start and end; returning false leaves every drag event unconsumed.
        modelSubClassesGrid.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        System.out.println("下拉");
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        System.out.println("上啦");
                        break;
                }
                return false;
            }
        });

        modelSubClassesGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                System.out.println("dx" + dx + "   dy" + dy);

                // init sets a GridLayoutManager, which extends LinearLayoutManager, so this cast
                // holds as long as that manager stays in place.
                int lastVisibleItem = ((LinearLayoutManager) layoutManagerMain).findLastVisibleItemPosition();
                int totalItemCount = layoutManagerMain.getItemCount();
                // Loads more when the last visible item is within four of the end during a
                // downward scroll. For example, with 20 items loaded, reaching position 16
                // requests page 2. The dy > 0 check keeps upward scrolls from triggering it.
                if (lastVisibleItem >= totalItemCount - 4 && dy > 0) {
                    // Stops repeated scroll callbacks from sending the same page twice;
                    // UpdateDataHandler clears the flag when the response arrives.
                    if (isLoadingMore) {
                        System.out.println("不加载");
                    } else {
                        isLoadingMore = true;
                        // Advanced before the request so the URL asks for the next page;
                        // UpdateDataHandler steps it back if the request fails.
                        currentPageNum++;

                        RequestX requestX = new RequestX();
                        Handler handler = new UpdateDataHandler(currentPosition);

                        // Position 0 is the synthetic first tab, so no type filter is added and
                        // its placeholder id is never sent; any other position filters by that
                        // tab's id.
                        requestX.request(DDPort.DD_LINK + "app_model/getModelList" +
                                "?pageSize=" + 20 +
                                "&pageNum=" + currentPageNum +
                                (currentPosition == 0 ?
                                        ""
                                        :
                                        ("&t_modelstore_type_id=" + itemList.get(currentPosition).get("id")))
                                , handler);


                        System.out.println("加载");
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh starts over at page 1, and InitializedDataHandler replaces the grid's
                // list instead of appending to it.
                currentPageNum = 1;

                RequestX requestX = new RequestX();
                Handler handler = new InitializedDataHandler(currentPosition);

                requestX.request(DDPort.DD_LINK + "app_model/getModelList" +
                        "?pageSize=" + 20 +
                        "&pageNum=" + 1 +
                        (currentPosition == 0 ?
                                ""
                                :
                                ("&t_modelstore_type_id=" + itemList.get(currentPosition).get("id")))
                        , handler);
            }
        });

        // Both pull callbacks are empty; init only enables over-scroll on this view.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }
        });

        return rootView;
    }

    private void initializeData() {
        Handler handler = new InitializeItemTypeHandler();
        // InitializeItemTypeHandler handles the tab list response and then triggers the first grid
        // load.
        new RequestX().request(DDPort.DD_LINK + "app_model/getItemList", handler);
    }

    private void init(View convertView) {

        swipeRefreshLayout = (SwipeRefreshLayout) convertView.findViewById(R.id.swipe_refresh_layout);
        searchLine = (EditText) convertView.findViewById(R.id.searchLine);
        modelSubClassesGrid = (RecyclerView) convertView.findViewById(R.id.modelSubClassesGrid);

        // Two vertical columns. The manager is kept in layoutManagerMain because the scroll
        // listener reads its positions.
        layoutManagerMain = new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false);

        modelSubClassesGrid.setLayoutManager(layoutManagerMain);

        //横着的RecyclerView
        itemType = (RecyclerView) convertView.findViewById(R.id.itemType);
        pullToRefreshScrollView = (PullToRefreshScrollView) convertView.findViewById(R.id.pull_to_refresh);

        pullToRefreshScrollView.setPullToRefreshOverScrollEnabled(true);

        searchLine.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled. An empty box shows a prompt and consumes
                // the action; after a search the method returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (BasicUtils.isEmpty(searchLine)) {
                        Toast.makeText(context, R.string.textPleaseInputSearchInfo, Toast.LENGTH_SHORT).show();
                        return true;
                    } else {
                        search();
                    }
                }
                return false;
            }
        });
    }


    void search() {

        // Hides the keyboard before the query is sent.
        BasicUtils.closeInputMethod(getActivity(), getActivity());

        RequestX requestX = new RequestX();

        Handler h = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Messages with what 40962 carry a body in msg.obj, which is parsed as JSON;
                    // 40961 shows the connection-error toast.
                    case 40962:
                        JSON json = new JSON();
                        HashMap<String, Object> flagMap = json.flagTree(String.valueOf(msg.obj));
                        String code = BasicUtils.getFlagCode(flagMap);
                        if (code.equals("200")) {
                            List<HashMap<String,Object>>  searchList = json.dataTree(flagMap.get("data"), "vcode");

                            HashMap<String,Object> searchOne = new HashMap<>();

                            // Keeps the last entry of the result list. With an empty list,
                            // searchOne stays an empty map, so id is null and the no-result toast
                            // shows.
                            for (int i = 0; i < searchList.size(); i++) {
                                searchOne = searchList.get(i) ;
                            }

                            // A missing id, an empty string or the literal text "null" each count
                            // as no result.
                            if(searchOne.get("id") == null) {
                                Toast.makeText(context, "无结果", Toast.LENGTH_SHORT)
                                        .show();
                            }else if(searchOne.get("id").equals("")){
                                Toast.makeText(context, "无结果", Toast.LENGTH_SHORT)
                                        .show();
                            }else if(searchOne.get("id").equals("null")){
                                Toast.makeText(context, "无结果", Toast.LENGTH_SHORT)
                                        .show();
                            }else {
                                //跳转到详情页
                                Intent i = new Intent(context, ModelItemDetailActivity.class);
                                i.putExtra("id", String.valueOf(searchOne.get("id")));
                                // The stored Context may not be an Activity, and starting an
                                // activity from a non-Activity context needs the new-task flag.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            }

                        }
                        break;
                    case 40961:
                        Toast.makeText(context, R.string.internetConnectException, Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
            }
        };

        // Always requests page 1 of 20 with an empty type id, so the keyword search ignores the
        // selected tab; the keyword is URL-encoded.
        requestX.request(DDPort.DD_LINK + "app_model/getModelList" +
                "?pageSize=20&pageNum=1" +
                "&t_modelstore_type_id=" +
                "&keyword=" + Uri.encode(BasicUtils.getText(searchLine)), h);
    }

    /**
     * Tab entries from getItemList, with the synthetic entry at index 0 so that indexes line up
     * with currentPosition.
     */
    List<HashMap<String, Object>> itemList = new ArrayList<>();

    /**
     * One flag per tab, true only at currentPosition. It is passed to HorizontalItemTypeAdapter
     * and rebuilt each time the tab list loads.
     */
    public static List<Boolean> indicatorList = new ArrayList<>();


    HorizontalItemTypeAdapter horizontalItemTypeAdapter;
    ModelClassUltimateRecycleAdapter modelClassUltimateRecycleAdapter;
    private class InitializeItemTypeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 40962:
                    JSON json = new JSON();
                    HashMap<String, Object> flagMap = json.flagTree(String.valueOf(msg.obj));
                    if (flagMap.get("code").toString().equals("200")) {

                        // Replaces the previous tab list entirely rather than merging into it.
                        itemList = json.dataTree(flagMap.get("data"), "vcode");

                        HashMap<String, Object> first = new HashMap<>();
                        first.put("id", "dadasdafaafafffa");
                        first.put("type_name", "全部");
                        first.put("type_order", "999");
                        first.put("del_flag", "0");
                        // Inserted at index 0 so that position 0 means no filter. For example,
                        // three server types give four tabs, and positions 1 to 3 map to server
                        // entries 0 to 2.
                        itemList.add(0, first);

                        layoutManager = new LinearLayoutManager(
                                context,
                                LinearLayoutManager.HORIZONTAL,
                                false
                        );

                        itemType.setLayoutManager(layoutManager);

                        indicatorList.clear();
                        // With currentPosition 0 and four tabs, this yields [true, false, false,
                        // false].
                        for (int i = 0; i < itemList.size(); i++) {
                            if (i == currentPosition) {
                                indicatorList.add(true);
                            } else {
                                indicatorList.add(false);
                            }
                        }

                        horizontalItemTypeAdapter = new HorizontalItemTypeAdapter(
                                getActivity(), itemList, indicatorList, new Han());

                        itemType.setItemAnimator(new FadeInLeftAnimator());
                        itemType.setAdapter(horizontalItemTypeAdapter);


                        // Grid loading waits until itemList exists, because initPagerData reads
                        // the id at currentPosition.
                        initPagerData();
                    } else {
                        // Non-200 responses show the server's message field.
                        Toast.makeText(context, String.valueOf(flagMap.get("message")), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 40961:
                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    }

    /**
     * Selected tab index, read at request time by every grid request; 0 is the synthetic first
     * tab. Being static, it keeps its value across fragment instances.
     */
    public static int currentPosition = 0;



    /**
     * Ignores the message contents; every message triggers a fresh page-1 load for the current
     * tab.
     */
    public class Han extends Handler {

        @Override
        public void handleMessage(Message msg) {

            initPagerData();

        }
    }

    void initPagerData() {
        // Reset so that a later load-more continues from page 2 of the newly shown tab.
        currentPageNum = 1;

        RequestX requestX = new RequestX();
        Handler handler = new InitializedDataHandler(currentPosition);

        if (currentPosition == 0) {
            requestX.request(DDPort.DD_LINK + "app_model/getModelList" +
                    "?pageSize=" + 20 +
                    "&pageNum=" + 1
                    , handler);


        } else {
            requestX.request(DDPort.DD_LINK + "app_model/getModelList" +
                    "?pageSize=" + 20 +
                    "&pageNum=" + 1 +
                    "&t_modelstore_type_id=" + itemList.get(currentPosition).get("id")
                    , handler);


        }
    }

    /**
     * The grid's data. InitializedDataHandler replaces it, UpdateDataHandler appends to it, and
     * the grid adapter is built over it.
     */
    List<HashMap<String, Object>> list = new ArrayList<>();

    ModuleLibrarySubClassesAdapter moduleLibrarySubClassesAdapter;
    RecyclerView.LayoutManager layoutManagerMain;

    private class InitializedDataHandler extends Handler {

        int position;

        public InitializedDataHandler(int position) {
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 40962:

                    JSON json = new JSON();
                    HashMap<String, Object> flagMap = json.flagTree(String.valueOf(msg.obj));

                    if (flagMap.get("code").toString().equals("200")) {


                        list.clear();

                        // list now refers to a new object, so the adapters are rebuilt over it
                        // below instead of being notified.
                        list = json.dataTree(flagMap.get("data"), "getModelList");

                        moduleLibrarySubClassesAdapter = new ModuleLibrarySubClassesAdapter(getActivity(), list);

                        modelClassUltimateRecycleAdapter = new ModelClassUltimateRecycleAdapter(getActivity(), list);

                        // Setting a new adapter shows the fresh first page in place of the old
                        // rows.
                        modelSubClassesGrid.setAdapter(modelClassUltimateRecycleAdapter);

                        moduleLibrarySubClassesAdapter.notifyDataSetChanged();


                        // The refresh spinner is stopped on every outcome, including the error
                        // branch.
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }

                    break;
                case 40961:
                    swipeRefreshLayout.setRefreshing(false);

                    Toast.makeText(context, "数据请求失败", Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    }


    boolean isLoadingMore = false;

    private class UpdateDataHandler extends Handler {
        int position;

        public UpdateDataHandler(int position) {
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {

            // Cleared first, before any branch, so a failed or non-200 response still lets the
            // next scroll retry.
            isLoadingMore = false;

            switch (msg.what) {
                case 40962:

                    JSON json = new JSON();

                    HashMap<String, Object> flagMap = json.flagTree(String.valueOf(msg.obj));

                    if (flagMap.get("code").toString().equals("200")) {

                        // Appends to the same list object the grid adapter was built over, so
                        // notifying that adapter shows the new rows.
                        list.addAll(json.dataTree(flagMap.get("data"), "getModelList"));

                        // the grid shows modelClassUltimateRecycleAdapter, so that one must be notified
                        modelClassUltimateRecycleAdapter.notifyDataSetChanged();

                        swipeRefreshLayout.setRefreshing(false);

                    } else {
                        // Rolls back the page counter so the next attempt requests the same page
                        // again.
                        currentPageNum--;
                        return;
                    }
                    break;
                case 40961:
                    currentPageNum--;
                    swipeRefreshLayout.setRefreshing(false);

                    Toast.makeText(context, "数据请求失败", Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    }
}
