/*
 * Shows one reply from a forum topic with its nested replies, and lets the user post a reply under
 * it. init reads topic_id, section_id, replay_id and position from the launching Intent and wires
 * the views. It must run before initializeInternetData, because the request URL and the callbacks
 * use those fields. initializeInternetData fetches the topic detail, takes the reply at position
 * from each entry's replyList and binds it to a new ReplyListAdapter. Pull-to-refresh and every
 * reply to a post rerun it.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.ReplyListAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FloorInFloorScrollingActivity extends AppCompatActivity {

	Context context;
	Toolbar toolbar;
	String topic_id;
	String section_id;
	/**
	 * Sent as p_id when posting, so new replies attach to the reply this screen shows.
	 */
	String replay_id;
	ListView replayList = null;
	private EditText replayInfo = null;
	private Button sendReplay = null;
	ReplyListAdapter replyListAdapter;
	private SwipeRefreshLayout swipeRefreshLayout = null;
	/**
	 * Index of the shown reply inside the server's replyList; it defaults to 0 when the Intent has
	 * no position extra.
	 */
	int position = 0;
	/**
	 * Rows handed to the adapter. initializeInternetData replaces this with a new list on each
	 * load, and it holds at most one reply.
	 */
	List<HashMap<String , Object>> lis = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floor_in_floor_scrolling);
		init();
		initializeInternetData();
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initializeInternetData();
			}
		});
	}

	/**
	 * Loads the topic detail with pageNum=1 and pageSize=200 and rebuilds the adapter from
	 * scratch. Both handled branches stop the refresh spinner, so a pull-to-refresh ends whether
	 * the request errs or returns.
	 */
	private void initializeInternetData(){
		final RequestX requestX = new RequestX();
		requestX.request(DDPort.DD_LINK + "app_forum/getTopicDetail?topic_id="+ topic_id +"&section_id="+ section_id +"&pageNum=1&pageSize=200", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
					// This branch shows the request-error toast; the list keeps whatever it showed
					// before.
					case 40961:
						swipeRefreshLayout.setRefreshing(false);
						Toast.makeText(context,R.string.textInternetRequestError , Toast.LENGTH_SHORT).show();
						break;
					case 40962:
						swipeRefreshLayout.setRefreshing(false);
						JSON json = new JSON();
						HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
						// Only a flag code of "200" updates the list; any other code shows the
						// server's flag message and leaves the list as it was.
						if(BasicUtils.getFlagCode(flagTree).equals("200")){
							List<HashMap<String, Object>> dataTree = json.dataTree(flagTree.get("data"), "getTopicDetail");
							// Each data entry gets its own adapter, so if several entries come
							// back, the ListView ends up showing the last one.
							for(int i = 0;i < dataTree.size();i++){
								HashMap<String, Object> hashMap = dataTree.get(i);
								List<HashMap<String ,Object>> replyListTemp = (List<HashMap<String, Object>>) hashMap.get("replyList");
								lis = new ArrayList<HashMap<String, Object>>();
								// Keeps only the element at index position. With position 2 and
								// five replies, lis holds reply 2 alone; with two replies, lis
								// stays empty and the list shows nothing.
								for (int m=0;m<replyListTemp.size();m++){
									if(m==position)
										lis.add(replyListTemp.get(m));
								}
								// A fresh adapter is built because lis is a new object; the
								// previous adapter would still point at the old list.
								replyListAdapter = new ReplyListAdapter(context,lis , topic_id , section_id);
								replyListAdapter.setAllSub(true);
								replayList.setAdapter(replyListAdapter);
								replyListAdapter.notifyDataSetChanged();
							}
						}else
							Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
	}

	/**
	 * Unlike initializeInternetData, this keeps the current adapter and list and appends to them.
	 * It needs initializeInternetData to have set replyListAdapter first.
	 */
	private void updateInternetData(){
		final RequestX requestX = new RequestX();
		requestX.request(DDPort.DD_LINK + "app_forum/getTopicDetail?topic_id="+ topic_id +"&section_id="+ section_id +"&pageNum=1&pageSize=200", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
					case 40961:
						swipeRefreshLayout.setRefreshing(false);
						Toast.makeText(context,R.string.textInternetRequestError , Toast.LENGTH_SHORT).show();
						break;
					case 40962:
						swipeRefreshLayout.setRefreshing(false);
						JSON json = new JSON();
						HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
						if(BasicUtils.getFlagCode(flagTree).equals("200")){
							List<HashMap<String, Object>> dataTree = json.dataTree(flagTree.get("data"), "getTopicDetail");
							for(int i = 0;i < dataTree.size();i++){
								HashMap<String, Object> hashMap = dataTree.get(i);
								List<HashMap<String ,Object>> replyListTemp = (List<HashMap<String, Object>>) hashMap.get("replyList");
								// Appends only while the server list is longer than lis, and it
								// always appends element 0. With lis holding one item and three
								// replies returned, replyListTemp.get(0) is added once per call.
								if(replyListTemp.size() > lis.size())
									lis.add(replyListTemp.get(0));
								replyListAdapter.setAllSub(true);
								replyListAdapter.notifyDataSetChanged();
							}
						}else
							Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
	}


	/**
	 * Reads the Intent extras before any request is built. getStringExtra returns null for a
	 * missing extra, and that null enters the URL as the text "null".
	 */
	private void init(){
		context = this;
		topic_id = getIntent().getStringExtra("topic_id");
		section_id = getIntent().getStringExtra("section_id");
		replay_id = getIntent().getStringExtra("replay_id");
		position = getIntent().getIntExtra("position", 0);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("查看回复");
		replayList = (ListView) findViewById(R.id.replayList);
		replayInfo = (EditText) findViewById(R.id.replayInfo);
		sendReplay = (Button) findViewById(R.id.replay);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendReplay.setOnClickListener(new OnClick());
	}

	private class OnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.replay :
					// Blank input stops here with a prompt, so no request is sent.
					if(BasicUtils.isEmpty(replayInfo)){
						Toast.makeText(context , R.string.textPleaseInputReviewInfo , Toast.LENGTH_SHORT).show();
					}else{
						BasicUtils.closeInputMethod(context, FloorInFloorScrollingActivity.this);
						RequestX requestX = new RequestX();
						HashMap<String, Object> info = new HashMap<String, Object>();
						// p_id ties the new post to replay_id; ddid identifies the poster.
						info.put("p_id", replay_id);
						info.put("ddid", BasicUtils.getDDID(context));
						info.put("content", BasicUtils.getText(replayInfo));
						info.put("topic_id", topic_id);
						requestX.request(DDPort.DD_LINK + "app_forum/pubFloor", info, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								switch (msg.what){
									case 40961:
										Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
										break;
									case 40962:
										JSON json = new JSON();
										// This cast needs msg.obj to be a String or null, unlike
										// the String.valueOf used by the load handlers.
										HashMap<String, Object> flagTree = json.flagTree((String) msg.obj);
										// The server's message is shown whatever the flag code.
										// The list reloads and the input clears in either case.
										Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
										initializeInternetData();
										replayInfo.setText("");
										break;
								}
							}
						});
					}
					break;
			}
		}
	}

}
