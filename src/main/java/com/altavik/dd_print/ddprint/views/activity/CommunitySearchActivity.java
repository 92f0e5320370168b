/*
 * Lists forum items and lets the user search them by section name. onCreate binds the views and
 * then requests the item list, filling the ListView through CommunitySearchViewAdapter. If that
 * load fails or returns a code other than "200", the activity finishes. A search starts either
 * from the keyboard's search action or from Enter, Next or Tab key events. Each search reply opens
 * SingleCommunityActivity for every matching entry. Both requests answer through Handlers created
 * on the main thread, so their callbacks update views directly.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.CommunitySearchViewAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.HashMap;
import java.util.List;

/**
 * 搜索墙刊
 */
public class CommunitySearchActivity extends AppCompatActivity {
    Context context;

    EditText searchInfo;
    Toolbar toolbar;
    ListView searchResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_search);
        init();
        // Runs after init because the callback uses context and searchResult, which init assigns.
        initShowListData();
    }

    private void initShowListData() {
        RequestX requestX=new RequestX();
        requestX.request(DDPort.DD_LINK + "app_forum/getItemList", new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // 40961: request failed, 40962: response received
                switch (msg.what){
                    case 40961:{
                        Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                        // The screen is closed on network failure as well as on a rejected reply,
                        // so it is never left showing an empty list.
                        CommunitySearchActivity.this.finish();
                    }break;
                    case 40962:{
                        JSON json=new JSON();
                        HashMap<String,Object> flagTree=json.flagTree(String.valueOf(msg.obj));
                        if(BasicUtils.getFlagCode(flagTree).equals("200")){
                            // The "data" subtree is turned into a list of maps under the key
                            // "getItemList", and each map becomes one row of the adapter.
                            List<HashMap<String,Object>> dataTree=json.dataTree(flagTree.get("data"),"getItemList");
                            CommunitySearchViewAdapter communitySearchViewAdapter=new CommunitySearchViewAdapter(context,dataTree);
                            searchResult.setAdapter(communitySearchViewAdapter);
                        }else{
                            Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
                            CommunitySearchActivity.this.finish();
                        }
                    }break;
                }
            }
        });
    }

    private void search(){
        // Closes the input method before the request is sent.
        BasicUtils.closeInputMethod(context,this);
        RequestX requestX=new RequestX();
        HashMap<String,Object> info=new HashMap<>();
        // The typed text is sent as "section_name"; the callers check for empty input, not this
        // method.
        info.put("section_name",BasicUtils.getText(searchInfo));
        requestX.request(DDPort.DD_LINK + "app_forum/spaceSearch", info, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 40961: {
                        Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case 40962: {
                        JSON json = new JSON();
                        HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                        if (BasicUtils.getFlagCode(flagTree).equals("200")) {
                            List<HashMap<String, Object>> data=json.dataTree(flagTree.get("data"),"vcode");
                            // Each result starts its own SingleCommunityActivity with its map as
                            // the Serializable "data" extra, so three matches push three screens
                            // with the last one on top.
                            for(int i=0;i<data.size();i++){
                                HashMap<String,Object> vcodeData=data.get(i);
                                Intent intent=new Intent(context,SingleCommunityActivity.class);
                                Bundle bundle=new Bundle();
                                bundle.putSerializable("data",vcodeData);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                            // Checked after the loop: with zero results no activity is started and
                            // only this toast appears.
                            if(data.size()<1){
                                Toast.makeText(context, "无结果", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Unlike the initial load, a failed search keeps the activity open so
                            // another term can be tried.
                            Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
            }
        });
    }

    private void init(){
        context=CommunitySearchActivity.this;
        toolbar=(Toolbar)findViewById(R.id.toolbar);

        searchInfo=(EditText)findViewById(R.id.searchInfo);
        searchResult=(ListView)findViewById(R.id.searchResult);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunitySearchActivity.this.finish();
            }
        });
        searchInfo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On empty input it returns true, consuming the search action. After a search it
                // returns false, so the default editor handling still runs.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    if(BasicUtils.isEmpty(searchInfo)){
                        Toast.makeText(context,R.string.textPleaseInputSearchInfo,Toast.LENGTH_SHORT).show();
                        return true;
                    }else{
                        search();
                        return false;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reads the key code from the event rather than from the keyCode parameter. Enter, Next
        // and Tab repeat the same empty check and search as the editor action, Back finishes, and
        // every other key goes to the superclass.
        if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER||
                event.getKeyCode()==KeyEvent.KEYCODE_NAVIGATE_NEXT||event.getKeyCode()==KeyEvent.KEYCODE_TAB){
            if(BasicUtils.isEmpty(searchInfo)){
                Toast.makeText(context,R.string.textPleaseInputSearchInfo,Toast.LENGTH_SHORT).show();
            }else{
                search();
            }
        }else if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
            finish();
        }else{
            return super.onKeyDown(keyCode, event);
        }
        // Reached only for the handled keys, marking them consumed so the default Back or focus
        // handling does not also run.
        return true;
    }
}
