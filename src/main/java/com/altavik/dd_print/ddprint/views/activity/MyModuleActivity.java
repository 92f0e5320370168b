/*
 * Shows two grid pages in a ViewPager: models the user keeps ("follow") and models the user has
 * published ("pub"). Each page is filled by its own list request, keyed by the user's ddid. The
 * tab headers and the page listener keep the highlighted tab in step with the visible page. A tab
 * tap, a page change or a swipe-to-refresh reloads the data. A fresh reply replaces the list field
 * and the adapter for that page. The grid click handlers read the same list field, so a tapped
 * position maps to the item now shown, and ModelItemDetailActivity opens with that item's id.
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
import com.altavik.dd_print.ddprint.adapter.ModuleLibrarySubClassesAdapter;
import com.altavik.dd_print.ddprint.adapter.PagerAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.GridView;
import com.altavik.dd_print.ddprint.views.widget.ViewPager;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyModuleActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in init. Inflating, colours, toasts and intents all use it, so
     * init must run before any of them.
     */
    Context context;

    Toolbar toolbar;

    ViewPager viewPager;

    // tab
    LinearLayout follow;

    LinearLayout pub;

    // tab text
    TextView followText;

    TextView pubText;

    // tab line
    View followLine;

    View pubLine;

    SwipeRefreshLayout swipeRefreshLayout;

    GridView followGridView;

    GridView pubGridView;

    /**
     * Rebuilt on every successful page-0 load rather than updated in place;
     * moduleLibrarySubClassesAdapter2 does the same for the pub grid.
     */
    ModuleLibrarySubClassesAdapter moduleLibrarySubClassesAdapter;

    ModuleLibrarySubClassesAdapter moduleLibrarySubClassesAdapter2;

    /**
     * Rows for the follow grid. Each successful load assigns a new list here, and the adapter is
     * built from that same list, so the click handler's position indexes the rows on screen.
     */
    List<HashMap<String, Object>> dataTree0 = new ArrayList<>();

    List<HashMap<String, Object>> dataTree1 = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_module);

        // Must come before the inflations below, because LayoutInflater.from(context) needs
        // context to be non-null.
        init();

        List<View> viewList = new ArrayList<View>();
        List<String> titleList = new ArrayList<String>();
        // Both pages inflate the same layout, so each holds a view with id grid. The grids are
        // found through their own page view, not the activity.
        View view = LayoutInflater.from(context).inflate(R.layout.child_grid_view, null);
        View view1 = LayoutInflater.from(context).inflate(R.layout.child_grid_view, null);
        followGridView = (GridView) view.findViewById(R.id.grid);
        pubGridView = (GridView) view1.findViewById(R.id.grid);

        // Insertion order fixes the page indices: index 0 is follow and index 1 is pub. Both
        // switch statements and OnClick rely on that mapping.
        titleList.add("follow");
        titleList.add("pub");
        viewList.add(view);
        viewList.add(view1);
        PagerAdapter pagerAdapter = new PagerAdapter(viewList, titleList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each time a page becomes selected, its tab is restyled and its data is requested
                // again.
                switch (position) {
                    case 0:
                        followText.setTextColor(ContextCompat.getColor(context, R.color.toolBarBlue));
                        followLine.setVisibility(View.VISIBLE);
                        pubText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextUnSelectGray));
                        pubLine.setVisibility(View.GONE);
                        initPage0Data();
                        break;
                    case 1:
                        followText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextUnSelectGray));
                        followLine.setVisibility(View.GONE);
                        pubText.setTextColor(ContextCompat.getColor(context, R.color.toolBarBlue));
                        pubLine.setVisibility(View.VISIBLE);
                        initPage1Data();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Both pages load up front, so the first switch to page 1 sends a second request for the
        // pub list.
        initPage0Data();
        initPage1Data();

        followGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ModelItemDetailActivity.class);
                // Position indexes dataTree0. String.valueOf turns a missing "id" value into the
                // text "null".
                intent.putExtra("id", String.valueOf(dataTree0.get(position).get("id")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        pubGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ModelItemDetailActivity.class);
                intent.putExtra("id", String.valueOf(dataTree1.get(position).get("id")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the visible page reloads. The spinner is turned off in that page's response
                // handler.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        initPage0Data();
                        break;
                    case 1:
                        initPage1Data();
                        break;
                }
            }
        });

        // Starting tab styling matches case 0 of the page listener, since page 0 is shown first.
        followText.setTextColor(ContextCompat.getColor(context, R.color.toolBarBlue));
        followLine.setVisibility(View.VISIBLE);
        pubText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextUnSelectGray));
        pubLine.setVisibility(View.GONE);
        // Each tab gets its own OnClick instance. Both dispatch on the clicked view's id.
        follow.setOnClickListener(new OnClick());
        pub.setOnClickListener(new OnClick());
    }

    private void init() {
        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        follow = (LinearLayout) findViewById(R.id.follow);
        pub = (LinearLayout) findViewById(R.id.pub);
        followText = (TextView) findViewById(R.id.followText);
        pubText = (TextView) findViewById(R.id.pubText);
        followLine = findViewById(R.id.followLine);
        pubLine = findViewById(R.id.pubLine);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        viewPager = (ViewPager)findViewById(R.id.pager);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Requests the kept-model list: first page, up to 100 items, for the current ddid. The
     * anonymous Handler is created on the calling thread, so its replies are handled there.
     */
    private void initPage0Data() {
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_LINK + "app_model/myKeepModelist?ddid=" + BasicUtils.getDDID(context) +
                "&pageNum=1&pageSize=100",
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Runs before the switch, so the refresh spinner stops for every reply,
                        // whatever its what value.
                        swipeRefreshLayout.setRefreshing(false);
                        switch (msg.what) {
                            case 40961:
                                // Message 40961 shows the generic request-error string. Message
                                // 40962 carries the response body in obj.
                                Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                break;
                            case 40962:
                                JSON json = new JSON();
                                HashMap<String, Object> flag = json.flagTree(String.valueOf(msg.obj));
                                // Only flag code "200" updates the grid. Any other code shows the
                                // server's flag message, and the old list and adapter stay.
                                if (BasicUtils.getFlagCode(flag).equals("200")) {
                                    // The parsed "data" field replaces dataTree0 before the new
                                    // adapter is built, so the click handler and the grid see the
                                    // same rows.
                                    dataTree0 = json.dataTree(flag.get("data"), "vcode");
                                    moduleLibrarySubClassesAdapter = new ModuleLibrarySubClassesAdapter(context, dataTree0);
                                    followGridView.setAdapter(moduleLibrarySubClassesAdapter);
                                } else {
                                    Toast.makeText(context, BasicUtils.getFlagMessage(flag), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Same flow as initPage0Data, but it uses the published-model endpoint and fills dataTree1 and
     * the pub grid.
     */
    private void initPage1Data() {
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_LINK + "app_model/myModelist?ddid=" + BasicUtils.getDDID(context) +
                        "&pageNum=1&pageSize=100",
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        swipeRefreshLayout.setRefreshing(false);
                        switch (msg.what) {
                            case 40961:
                                Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                break;
                            case 40962:
                                JSON json = new JSON();
                                HashMap<String, Object> flag = json.flagTree(String.valueOf(msg.obj));
                                if (BasicUtils.getFlagCode(flag).equals("200")) {
                                    dataTree1 = json.dataTree(flag.get("data"), "vcode");
                                    moduleLibrarySubClassesAdapter2 = new ModuleLibrarySubClassesAdapter(context, dataTree1);
                                    pubGridView.setAdapter(moduleLibrarySubClassesAdapter2);
                                } else {
                                    Toast.makeText(context, BasicUtils.getFlagMessage(flag), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Maps each tab layout to its page. When the page changes, setCurrentItem fires
     * onPageSelected, which restyles the tabs and reloads that page.
     */
    private class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.follow:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.pub:
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    }
}
