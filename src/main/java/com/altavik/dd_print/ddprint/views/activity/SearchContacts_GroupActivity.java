/*
 * Shows a two-page search screen, with people on the first page and groups on the second. The tab
 * headers and the pager are kept in step: tapping a header moves the pager, and a page change
 * re-styles the headers. Pressing Enter anywhere in the activity hides the keyboard and sends a
 * search for the text in searchInfo, using the request that fits the current page. The Handler
 * passed to RequestX parses the reply and fills that page's list. Tapping a result row opens a
 * detail screen with the row's id.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.PagerAdapter;
import com.altavik.dd_print.ddprint.adapter.SearchResultContactsAdapter;
import com.altavik.dd_print.ddprint.adapter.SearchResultGroupAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.views.widget.ViewPager;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the views looked up in init; they are used from listeners and handlers, so every field
 * must be assigned before any callback can fire.
 */
public class SearchContacts_GroupActivity extends AppCompatActivity {
    Toolbar toolbar = null;
    private LinearLayout contactsView = null;
    private LinearLayout groupView = null;
    private TextView contactsText = null;
    private TextView groupText = null;
    private View contactsLine = null;
    private View groupLine = null;
    private EditText searchInfo = null;
    private ViewPager pager = null;
    /**
     * Mirrors the selected page, 0 for people and 1 for groups, and is set only in onPageSelected.
     */
    int pageIndicator = 0;
    /**
     * Holds this activity and is assigned first in init, because the color lookups, toasts and
     * intents below all pass it.
     */
    Context context;
    /**
     * One list per page, taken from the two inflated page layouts; each search replaces the list's
     * adapter and item listener.
     */
    ListView listViewContacts;
    ListView listViewGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contacts__group);

        // init calls findViewById, so it must run after setContentView has inflated the layout, or
        // every lookup returns null.
        init();
    }

    private void init() {
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        contactsView = (LinearLayout) findViewById(R.id.contactsView);
        contactsText = (TextView) findViewById(R.id.contacts);
        contactsLine = findViewById(R.id.contactsLine);

        groupView = (LinearLayout) findViewById(R.id.groupView);
        groupText = (TextView) findViewById(R.id.groups);
        groupLine = findViewById(R.id.groupsLine);

        searchInfo = (EditText) findViewById(R.id.searchInfo);
        pager = (ViewPager) findViewById(R.id.pager);

        setSupportActionBar(toolbar);

        // The starting header style matches page 0, the pager's first item, so the headers look
        // right before any page change is reported.
        contactsLine.setVisibility(View.VISIBLE);
        groupLine.setVisibility(View.INVISIBLE);
        contactsText.setTextColor(ContextCompat.getColor(context, R.color.toolBarBlue));
        groupText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextUnSelectGray));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // The order of the titles matches viewList, so index 0 is the people page and index 1 is
        // the groups page; both switch statements and the search branch rely on this.
        List<String> titleList = new ArrayList<>();
        List<View> viewList = new ArrayList<>();
        titleList.add("找人");
        titleList.add("群组");

        // The same layout is inflated twice, giving each page its own listView instance even
        // though both share the id R.id.listView.
        View contactsContainer = LayoutInflater.from(context).inflate(R.layout.chil_singl_list_view, null);
        listViewContacts = (ListView) contactsContainer.findViewById(R.id.listView);

        View groupContainer = LayoutInflater.from(context).inflate(R.layout.chil_singl_list_view, null);
        listViewGroups = (ListView) groupContainer.findViewById(R.id.listView);

        viewList.add(contactsContainer);
        viewList.add(groupContainer);

        PagerAdapter pagerAdapter = new PagerAdapter(viewList, titleList);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 exist, so any other value leaves the headers unchanged.
                switch (position) {
                    case 0:
                        pageIndicator = 0;
                        contactsLine.setVisibility(View.VISIBLE);
                        groupLine.setVisibility(View.INVISIBLE);

                        contactsText.setTextColor(ContextCompat.getColor(context, R.color.toolBarBlue));
                        groupText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextUnSelectGray));
                        break;
                    case 1:
                        pageIndicator = 1;
                        contactsLine.setVisibility(View.INVISIBLE);
                        groupLine.setVisibility(View.VISIBLE);
                        contactsText.setTextColor(ContextCompat.getColor(context, R.color.colorTabTextUnSelectGray));
                        groupText.setTextColor(ContextCompat.getColor(context, R.color.toolBarBlue));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        contactsView.setOnClickListener(new OnClick());
        groupView.setOnClickListener(new OnClick());
    }

    private class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // setCurrentItem moves the pager, and onPageSelected then updates the header styling,
            // so this handler only picks the page.
            switch (v.getId()) {
                case R.id.contactsView:
                    pager.setCurrentItem(0);
                    break;
                case R.id.groupView:
                    pager.setCurrentItem(1);
                    break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            //判断触发方式为ACTION_DOWN，即按下
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The keyboard is hidden before the request is sent, so the results are not
                // covered by it.
                BasicUtils.closeInputMethod(context, SearchContacts_GroupActivity.this);
                RequestX requestX = new RequestX();
                // Page 0 sends finduser with a username parameter; any other page sends
                // findcommunity with a match parameter. Uri.encode escapes the search text, so
                // spaces or '&' cannot break the query string.
                if (pager.getCurrentItem() == 0) {
                    // new Handler() binds to the looper of the thread that creates it, which is
                    // the UI thread here, so handleMessage can touch views directly.
                    requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=finduser&username=" + Uri.encode(String.valueOf(BasicUtils.getText(searchInfo))), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                // Under this code msg.obj holds the reply text, which flagTree
                                // parses. Only a flag code of "200" fills the list; any other code
                                // shows the server's message.
                                case 40962:
                                    JSON json = new JSON();
                                    HashMap<String, Object> flag = json.flagTree(String.valueOf(msg.obj));

                                    if (BasicUtils.getFlagCode(flag).equals("200")) {
                                        // Declared final so the item listener can read it. The
                                        // listener uses the click position as an index into this
                                        // same list handed to the adapter.
                                        final List<HashMap<String, Object>> dataTree = json.dataTree(flag.get("data"), "vcode");//根据flag得data数据树
                                        SearchResultContactsAdapter adapter = new SearchResultContactsAdapter(context, dataTree);
                                        listViewContacts.setAdapter(adapter);
                                        listViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                Intent intent = new Intent(context, ContactsInfoScrollingActivity.class);
                                                // The row's "UIN" value is sent as the "ddid" extra;
                                                // String.valueOf turns a missing key into the text
                                                // "null".
                                                intent.putExtra("ddid", String.valueOf(dataTree.get(position).get("UIN")) );
                                                // NEW_TASK is set because the start goes through the
                                                // stored context rather than through the activity
                                                // call directly.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        });
                                    } else {
                                        Toast.makeText(context, BasicUtils.getFlagMessage(flag), Toast.LENGTH_SHORT).show();
                                    }

                                    break;
                                // Shows only a generic network-error toast and leaves the current
                                // list as it is.
                                case 40961:
                                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    });
                } else {
                    // Mirrors the people branch, but sends the findcommunity command and fills
                    // listViewGroups with SearchResultGroupAdapter.
                    requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=findcommunity&match=" + Uri.encode(String.valueOf(BasicUtils.getText(searchInfo))), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 40962:
                                    JSON json = new JSON();
                                    HashMap<String, Object> flag = json.flagTree(String.valueOf(msg.obj));

                                    if (BasicUtils.getFlagCode(flag).equals("200")) {
                                        // The reply is parsed the same way as in the people
                                        // branch, but these rows are read by their "Id" key.
                                        final List<HashMap<String, Object>> dataTree = json.dataTree(flag.get("data"), "vcode");//根据flag得data数据树
                                        SearchResultGroupAdapter adapter = new SearchResultGroupAdapter(context, dataTree);
                                        listViewGroups.setAdapter(adapter);
                                        listViewGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                Intent intent = new Intent(context, GroupInfoActivity.class);
                                                // The group's "Id" is passed to GroupInfoActivity as
                                                // "communityid"; a missing key becomes "null", as in
                                                // the people branch.
                                                intent.putExtra("communityid", String.valueOf(dataTree.get(position).get("Id")) );
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                context.startActivity(intent);
                                            }
                                        });
                                    } else {
                                        Toast.makeText(context, BasicUtils.getFlagMessage(flag), Toast.LENGTH_SHORT).show();
                                    }

                                    break;
                                case 40961:
                                    Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    });
                }
            }

            // Both the press and the release of Enter are consumed, so only the press starts a
            // request and the EditText never receives Enter.
            return true;
        } else {
            // All keys other than Enter keep their normal handling, including Back and text entry
            // in searchInfo.
            return super.dispatchKeyEvent(event);
        }
    }
}
