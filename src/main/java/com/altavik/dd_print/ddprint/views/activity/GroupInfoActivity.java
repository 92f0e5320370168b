/*
 * Shows a chat community's details and member list, and lets the user ask to join it. init reads
 * communityid from the Intent and binds the views. initializeInternetData then requests
 * getcommunityinfo and fills the text fields from the reply. Inside that callback it also requests
 * getcommunitymember and arms the floating button. Both happen only after an info reply with code
 * "200", so the button does nothing until then. One RequestX and one JSON parser are shared by all
 * the nested callbacks.
 */
package com.altavik.dd_print.ddprint.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.SearchResultContactsAdapter;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.HashMap;
import java.util.List;

public class GroupInfoActivity extends AppCompatActivity{

	TextView groupName = null;
	TextView groupNumber = null;
	TextView groupCreater = null;
	TextView groupIntroduction = null;
	TextView groupNotice = null;
	FloatingActionButton fab = null;
	ListView contactsList = null;
	Context context;
	/**
	 * Every request URL appends this id, so a missing extra sends the text "null".
	 */
	String communityid;
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);
		init();
		initializeInternetData();
	}

	/**
	 * The Handlers are created here on the UI thread, so their handleMessage runs there and may
	 * update views.
	 */
	private void initializeInternetData(){
		final RequestX requestX = new RequestX();
		requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=getcommunityinfo&communityid=" + communityid, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what){
					case 40961:
						// Without the community info there is nothing to show, so a request error
						// closes the screen.
						Toast.makeText(context,R.string.textInternetRequestError , Toast.LENGTH_SHORT).show();
						finish();
						break;
					case 40962:
						final JSON json = new JSON();
						HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
						if(BasicUtils.getFlagCode(flagTree).equals("200")){
							List<HashMap<String, Object>> dataTree = json.dataTree(flagTree.get("data"), "vcode");
							// If several entries come back, each one overwrites the text fields
							// and starts its own member request and listener, so the last one
							// wins. An empty list leaves the fields unset, sends no member request
							// and leaves the button inert.
							for(int i = 0;i < dataTree.size();i++){
								HashMap<String, Object> hashMap = dataTree.get(i);
								groupName.setText(String.valueOf(hashMap.get("Name")));
								groupNumber.setText(String.valueOf(hashMap.get("Id")));
								groupCreater.setText(String.valueOf(hashMap.get("CreaterUin")));
								groupIntroduction.setText(String.valueOf(hashMap.get("Descr")));
								groupNotice.setText(String.valueOf(hashMap.get("Billboard")));
								// The member request is nested here so it runs only after the
								// community info has succeeded.
								requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=getcommunitymember&communityid="+communityid, new Handler() {
									@Override
									public void handleMessage(Message msg) {
										switch (msg.what){
											case 40961:
												// A member-list error only shows a toast; the
												// details already shown stay on screen.
												Toast.makeText(context,R.string.textInternetRequestError , Toast.LENGTH_SHORT).show();
												break;
											case 40962:
												HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
												if(BasicUtils.getFlagCode(flagTree).equals("200")){
													final List<HashMap<String, Object>> dataTree = json.dataTree(flagTree.get("data"), "vcode");
													// Declared final because the click listener reads
													// this list later to look up the clicked row.
													SearchResultContactsAdapter searchResultContactsAdapter = new SearchResultContactsAdapter(context , dataTree);
													contactsList.setAdapter(searchResultContactsAdapter);
													contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
														@Override
														public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
															Intent intent = new Intent(context , ContactsInfoScrollingActivity.class);
															// The clicked position is used directly as an index
															// into dataTree, the same list given to the adapter.
															intent.putExtra("ddid" , String.valueOf(dataTree.get(position).get("UIN")));
															intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
															context.startActivity(intent);
														}
													});
												}else
													Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
												break;
										}
									}
								});
								// The join request sends the user's DDID as username. The reply's
								// flag message is shown whatever its code.
								fab.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=requestcommunity&communityid=" + communityid + "&username=" + BasicUtils.getDDID(context), new Handler() {
											@Override
											public void handleMessage(Message msg) {
												switch (msg.what){
													case 40961:
														Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
														break;
													case 40962:
														HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));
														Toast.makeText(context , BasicUtils.getFlagMessage(flagTree) , Toast.LENGTH_SHORT).show();

														break;
												}
											}
										});
									}
								});
							}
						}else
							Toast.makeText(context, BasicUtils.getFlagMessage(flagTree), Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
	}

	/**
	 * communityid must be read before initializeInternetData builds its URLs; onCreate calls init
	 * first to ensure this.
	 */
	private void init(){
		communityid = getIntent().getStringExtra("communityid");
		context = this;
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		groupName = (TextView) findViewById(R.id.groupName);
		groupNumber = (TextView) findViewById(R.id.groupNumber);
		groupCreater = (TextView) findViewById(R.id.groupCreater);
		groupIntroduction = (TextView) findViewById(R.id.groupIntroduction);
		groupNotice = (TextView) findViewById(R.id.groupNotice);
		contactsList = (ListView) findViewById(R.id.contactsList);
		fab = (FloatingActionButton) findViewById(R.id.fab);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
