/*
 * Shows another user's profile, identified by the "ddid" Intent extra, and lets the viewer send
 * that user a friend request. init binds the toolbar, refresh layout and profile views and reads
 * the ddid. initializeInternetData then fetches the profile. On a "200" reply it fills nickname,
 * avatar, sex and birthday and wires the add-contact row. Clicking that row sends the request to
 * the chat service and toasts whatever message the reply carries. A network error or any other
 * code on the profile fetch closes the screen.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.HashMap;
import java.util.List;

/**
 * 联系人基础信息页
 */
public class ContactsInfoScrollingActivity extends AppCompatActivity {
    Context context;

    /**
     * Read from the launching Intent in init and appended to the info URL; if the extra is
     * missing, string concatenation puts "ddid=null" in the query.
     */
    String ddid;

    Toolbar toolbar=null;
    SwipeRefreshLayout swipeRefreshLayout=null;
    SimpleDraweeView headImage=null;
    TextView nickName=null;
    TextView sex=null;
    TextView birthday=null;
    RelativeLayout addContacts=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_info_scrolling);
        init();
        // Must follow init, which sets ddid and the views that the callback writes to.
        initializeInternetData();
    }

    private void initializeInternetData() {
        RequestX requestX=new RequestX();
        requestX.request(DDPort.DD_LINK + "app/user/info?ddid="+ddid,new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // 40961: request failed, 40962: response received
                switch (msg.what){
                    case 40962:{
                        // Declared final so the nested friend-request Handler can reuse the same
                        // parser for its reply.
                        final JSON json=new JSON();
                        // Here msg.obj is cast to String, whereas the other handlers pass it
                        // through String.valueOf.
                        HashMap<String,Object> flagTree=json.flagTree((String) msg.obj);
                        if(BasicUtils.getFlagCode(flagTree).equals("200")){
                            List<HashMap<String,Object>> dataTree=json.dataTree(flagTree.get("data"),"info");
                            // Each item overwrites the same views and replaces the click listener,
                            // so with several items the last item's fields and ddid are the ones
                            // that remain.
                            for(int i=0;i<dataTree.size();i++){
                                // Final because the click listener captures it and reads the
                                // friend's ddid from it later.
                                final HashMap<String,Object> data=dataTree.get(i);
                                nickName.setText(String.valueOf(data.get("nickname")));
                                headImage.setImageURI(Uri.parse(String.valueOf(data.get("logourl"))));
                                // The sex value is compared as text: "0" shows 女, "1" shows 男, and
                                // anything else, such as "2", shows 未指定.
                                if(data.get("sex").toString().equals("0")){
                                    sex.setText("女");
                                }else if(data.get("sex").toString().equals("1")){
                                    sex.setText("男");
                                }else{
                                    sex.setText("未指定");
                                }
                                birthday.setText(String.valueOf(data.get("birthday")));
                                addContacts.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Dims the row to half opacity. The AsyncTask below does
                                        // no background work, and its onPostExecute runs on the
                                        // main thread right after, restoring full opacity, so the
                                        // dimming lasts only a moment.
                                        addContacts.setAlpha(0.5F);

                                        new AsyncTask<String,Integer,String>(){
                                            @Override
                                            protected String doInBackground(String... params) {
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(String s) {
                                                super.onPostExecute(s);
                                                addContacts.setAlpha(1.0F);
                                            }
                                        }.execute();
                                        RequestX requestX=new RequestX();
                                        // The query is built by string concatenation:
                                        // cmd=requestfriend, the viewer's own ddid from
                                        // BasicUtils.getDDID as username, the profile's ddid as
                                        // friendusername, and a fixed greeting as msg.
                                        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=requestfriend&username="+BasicUtils.getDDID(context)+"&friendusername="+data.get("ddid")+"&msg="+"请求添加你为朋友", new Handler() {
                                                    @Override
                                                    public void handleMessage(Message msg) {
                                                        switch (msg.what) {
                                                            case 40961: {
                                                                Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                                            }
                                                            break;
                                                            case 40962: {
                                                                HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
                                                                // The server's message is shown for every parsed
                                                                // reply without checking its code, so acceptance and
                                                                // refusal both end up as a toast.
                                                                Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
                                                            }
                                                            break;
                                                            // Any what value other than the two handled codes
                                                            // lands here and shows a fixed toast.
                                                            default: {
                                                                Toast.makeText(context, "tolast", Toast.LENGTH_SHORT).show();
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                });
                            }
                        }else{
                            Toast.makeText(context,BasicUtils.getFlagMessage(flagTree),Toast.LENGTH_SHORT).show();
                            // Closing on a rejected reply means the screen never stays up with
                            // empty profile fields.
                            finish();
                        }
                    }break;
                    case 40961:{
                        Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                        // A network failure on the profile fetch also closes the screen.
                        finish();
                    }break;
                }
            }
        });
    }

    private void init(){
        ddid=getIntent().getStringExtra("ddid");
        context=ContactsInfoScrollingActivity.this;
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("个人信息");
        swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        headImage=(SimpleDraweeView)findViewById(R.id.headImage);
        nickName=(TextView)findViewById(R.id.nickName);
        sex=(TextView)findViewById(R.id.sex);
        birthday=(TextView)findViewById(R.id.birthday);
        addContacts=(RelativeLayout)findViewById(R.id.addContacts);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactsInfoScrollingActivity.this.finish();
            }
        });
        // The listener only turns the indicator off again; pulling does not reload the profile.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });


    }

}
