/*
 * Shows the signed-in user's saved addresses in a pull-to-refresh list fetched from the server by
 * DDID. The user can long-press an entry to delete it, tap it to edit it, or use the add button to
 * create one. init binds the views and the back and add buttons, then onCreate wires the list and
 * refresh listeners. Every load goes through initializeInternetData, which rebuilds addressList
 * and a fresh AddressAdapter from the reply, and the delete handler later edits that same list in
 * place. Loads run on create, on each resume, on a swipe and on any activity result.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.AddressAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyAddressActivity extends AppCompatActivity {

    Context context ;
    Toolbar toolbar;

    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout ;
    Button add ;

    AddressAdapter addressAdapter ;

    /**
     * Starts empty and is replaced wholesale by each successful load. The delete handler removes
     * rows from whatever list is current, so it has to stay the list given to the adapter now set
     * on listView.
     */
    List<HashMap<String, Object>> addressList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);

        init();
        initializeInternetData();

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Dialog alertDialog = new AlertDialog
                        .Builder(context)
                        .setTitle("提示")
                        .setMessage("确认删除?")
                        .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HashMap<String,Object> data = (HashMap<String, Object>) listView.getAdapter().getItem(position);

                                RequestX requestX = new RequestX();
                                // The row's addrId goes into the query string as id. A Handler
                                // built with no Looper argument binds to the calling thread, here
                                // the main thread, so handleMessage may touch views and show
                                // toasts.
                                requestX.request(DDPort.DD_LINK + "app/user/addr/del?id="+data.get("addrId"), new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        switch (msg.what){
                                            case 40961: // request failed
                                                Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                                                break;
                                            case 40962: // request succeeded
                                                JSON json = new JSON();
                                                HashMap<String,Object> objectHashMap = json.flagTree(String.valueOf(msg.obj));

                                                // The row leaves the list only when the server's
                                                // flag code is the string "200". Any other code
                                                // shows the server's message and leaves the list as
                                                // it was.
                                                if (BasicUtils.getFlagCode(objectHashMap).equals("200")){
                                                    // Removing by the captured position assumes the list
                                                    // has not been reloaded or reordered since the long
                                                    // press. Removing from addressList and then
                                                    // notifying keeps the adapter's rows in step with
                                                    // the list.
                                                    addressList.remove(position);
                                                    addressAdapter.notifyDataSetChanged();
                                                }else{
                                                    Toast.makeText(context,BasicUtils.getFlagMessage(objectHashMap),Toast.LENGTH_SHORT).show();
                                                }


                                                break;
                                        }
                                    }
                                });

                            }
                        })
                        .setNeutralButton("取消",null)
                        .create();
                alertDialog.show();
                return true ;
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String,Object> data = (HashMap<String, Object>) listView.getAdapter().getItem(position);

                Intent intent = new Intent(context,EditAddressActivity.class);
                Bundle bundle = new Bundle();
                // The whole row map is passed as a Serializable extra named "data". HashMap is
                // Serializable, but the values inside it must be Serializable too for the bundle
                // to be written.
                bundle.putSerializable("data",data);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initializeInternetData();
            }
        });


    }

    private void initializeInternetData(){
        // The spinner is turned on before the request. Every reply path turns it off again:
        // failure, flag "200" and any other flag code.
        swipeRefreshLayout.setRefreshing(true);
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_LINK + "app/user/info?ddid="+BasicUtils.getDDID(context), new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 40961: // request failed
                        Toast.makeText(context,R.string.textInternetRequestError,Toast.LENGTH_SHORT).show();
                        swipeRefreshLayout.setRefreshing(false);
                        break;
                    case 40962: // request succeeded
                        JSON json = new JSON();
                        HashMap<String,Object> objectHashMap = json.flagTree(String.valueOf(msg.obj));

                        if (BasicUtils.getFlagCode(objectHashMap).equals("200")){
                            // With flag "200", the data field is read as a list of maps for the
                            // "info" key, and each map's "addresses" value becomes the new
                            // addressList. When the list holds several entries, the last one
                            // decides what is shown.
                            List<HashMap<String,Object>> tree = json.dataTree(objectHashMap.get("data"),"info");

                            for (int i = 0 ; i < tree.size() ; i++){


                                HashMap<String,Object> data = tree.get(i);

                                addressList = (List<HashMap<String, Object>>) data.get("addresses");
                                // A missing "addresses" value becomes an empty list. The adapter
                                // therefore always gets a non-null list, and an empty reply shows
                                // an empty list instead of the old rows.
                                if (addressList == null) addressList = new ArrayList<>();

                                addressAdapter = new AddressAdapter(context,addressList);

                                if (addressList!=null){
                                    listView.setAdapter(addressAdapter);
                                }

                            }
                        }else{
                            Toast.makeText(context,BasicUtils.getFlagMessage(objectHashMap),Toast.LENGTH_SHORT).show();
                        }

                        swipeRefreshLayout.setRefreshing(false);
                        break;
                }
            }
        });
    }

    private void init(){
        // The activity itself is the Context used for toasts, dialogs, adapters and intents, so
        // this assignment must run before any of them.
        context = this ;
        
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = (ListView) findViewById(R.id.listView);
        add = (Button) findViewById(R.id.add);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddAddressDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Android calls onResume right after onCreate as well as on each return, such as coming
        // back from the add or edit screen, so the list is fetched again each time.
        initializeInternetData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result delivered here triggers a reload, whatever its request or result code.
        initializeInternetData();
    }
}
