/*
 * Shows forum replies as list rows, each with an avatar, nickname, floor number, time and HTML
 * content in a WebView. Each row also holds a nested list of its sub-replies. getView builds that
 * nested list from the row's "floorList" with a fresh ReplyListAdapter marked as sub. That adapter
 * does the same for its own rows' floor lists. In sub mode the reply controls and floor number are
 * hidden, and the HTML goes into the subContent WebView instead of the main one. Tapping a row's
 * reply icon opens FloorInFloorScrollingActivity with the row map, the topic and section ids, the
 * position and the reply id.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.views.activity.FloorInFloorScrollingActivity;
import com.altavik.dd_print.ddprint.views.widget.ListView;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReplyListAdapter extends BaseAdapter {
    /**
     * View type ids returned by getItemViewType; getViewTypeCount reports two so the list keeps a
     * separate pool of recycled rows for each.
     */
    private int TYPE_FIRST = 0;
    private int TYPE_OTHER = 1;
    /**
     * Replaced by the constructor argument, which may be null; getCount turns a null list into
     * zero rows, so getItem is then never asked for.
     */
    List<HashMap<String,Object>> list = new ArrayList<>();
    Context context;
    /**
     * isSub is set on the nested adapters built in getView; allSub is set by the caller and only
     * hides the reply icon.
     */
    boolean isSub =false ;
    boolean allSub =false ;
    String topic_id;
    String section_id;

    public boolean isSub() {
        return isSub;
    }

    public void setSub(boolean sub) {
        isSub = sub;
    }

    public boolean isAllSub() {
        return allSub;
    }

    public void setAllSub(boolean allSub) {
        this.allSub = allSub;
    }

    /**
     * topic_id and section_id are passed down to every nested adapter and into the intent started
     * from the reply icon.
     */
    public ReplyListAdapter(Context context,List<HashMap<String,Object>> list,String topic_id,String section_id){
        this.context = context;
        this.list = list;
        this.topic_id = topic_id;
        this.section_id = section_id;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns TYPE_FIRST for every position, so getView binds each row with the web-content
        // layout.
        return TYPE_FIRST;
    }

    @Override
    public int getCount(){
        // A row whose map has no "floorList" gives its nested adapter a null list; this check
        // makes that nested list empty instead of throwing.
        return list!=null?list.size():0;
    }
    @Override
    public Object getItem(int position) {
        return  list.get(position);
    }
    @Override
    public long getItemId(int position) {
        return  position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       if (getItemViewType(position) == TYPE_FIRST) {
           ViewHolder holder;
           // A recycled row already carries its ViewHolder as its tag, so the lookups below run
           // only once per inflated row.
           if (convertView != null) {
               holder = (ViewHolder) convertView.getTag();
           } else {
               holder = new ViewHolder();
               convertView = LayoutInflater.from(context).inflate(R.layout.child_reply_item_with_web_content_view, null);
               holder.headImage = (SimpleDraweeView) convertView.findViewById(R.id.headImage);
               holder.name = (TextView) convertView.findViewById(R.id.name);
               holder.floorNumber = (TextView) convertView.findViewById(R.id.floorNumber);
               holder.time = (TextView) convertView.findViewById(R.id.time);
               holder.replyThis = (ImageView) convertView.findViewById(R.id.replayThis);
               holder.webContent = (WebView) convertView.findViewById(R.id.content);
               holder.subFloor = (ListView) convertView.findViewById(R.id.subFloorList);
               holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
               holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
               holder.subContent = (WebView) convertView.findViewById(R.id.subContent);
               convertView.setTag(holder);
           }
           final HashMap<String, Object> data = list.get(position);
           // The avatar URL is DDPort.DD_LINK followed by the row's "imgpath" value.
           holder.headImage.setImageURI(Uri.parse(DDPort.DD_LINK + data.get("imgpath")));
           holder.name.setText(String.valueOf(data.get("nickname")));
           // A missing floor number is shown as "0" rather than the text String.valueOf gives for
           // null.
           if(data.get("floor_no")==null){
               holder.floorNumber.setText("0");
           }else{
               holder.floorNumber.setText(String.valueOf(data.get("floor_no")));
           }
           // Sub rows drop the reply icon, both tv labels, the floor number and the main WebView;
           // their HTML is loaded into subContent below.
           if(isSub){
               holder.replyThis.setVisibility(View.GONE);
               holder.tv1.setVisibility(View.GONE);
               holder.tv2.setVisibility((View.GONE));
               holder.floorNumber.setVisibility(View.GONE);
               holder.webContent.setMinimumHeight(64);
               holder.webContent.setVisibility(View.GONE);
           }
           if(isAllSub()){
               holder.replyThis.setVisibility((View.GONE));
           }
           holder.time.setText(String.valueOf(data.get("create_time")));
               // Each row gets its own nested adapter over its "floorList"; the nested rows run
               // this same code, so deeper floor lists nest further.
               ReplyListAdapter adapter = new ReplyListAdapter(context,(List)data.get("floorList"),topic_id,section_id);
               adapter.setSub(true);
               holder.subFloor.setAdapter(adapter);
           List contentList = (List)data.get("contentList");
           // Takes the settings of whichever WebView will load the HTML in this mode, so the
           // JavaScript and encoding setup applies to the view that shows the content.
           WebSettings webSettings;
           if(isSub){
               webSettings =  holder.subContent.getSettings();
           }else{
               webSettings =  holder.webContent.getSettings();
           }
           webSettings.setJavaScriptEnabled(true);
           webSettings.setDefaultTextEncodingName("utf-8");
           if (getItemViewType(position) == TYPE_FIRST) {
               webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
           }
           // A missing "content" key becomes the literal text that String.valueOf gives for null,
           // and it is loaded as HTML.
           String webString =  String.valueOf(data.get("content"));
           if(isSub){
               // A null base URL with an explicit text/html type and utf-8 encoding loads the
               // string as the page itself.
               holder.subContent.loadDataWithBaseURL(null, webString, "text/html", "utf-8", null);
           }else {
               holder.webContent.loadDataWithBaseURL(null, webString, "text/html", "utf-8", null);
           }
           // The listener holds the row's own map and position, so a tap opens the reply that this
           // row was last bound to.
           holder.replyThis.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   Intent intent =  new Intent(context,FloorInFloorScrollingActivity.class);
                   Bundle bundle = new Bundle();
                   // The whole row map travels as a Serializable; HashMap is serializable, so
                   // every value in it must be serializable as well.
                   bundle.putSerializable("data", data);
                   intent.putExtras(bundle);
                   intent.putExtra("topic_id",topic_id);
                   intent.putExtra("section_id",section_id);
                   intent.putExtra("position",position);
                   // The extra key is spelled "replay_id"; the receiving activity has to read that
                   // exact key.
                   intent.putExtra("replay_id",String.valueOf(data.get("reply_id")));
                   context.startActivity(intent);
               }
           });
       }
        else {
           ViewHolder holder;
           if (convertView != null) {
               holder = (ViewHolder) convertView.getTag();
           } else {
               holder = new ViewHolder();
               convertView = LayoutInflater.from(context).inflate(R.layout.child_reply_item_view, null);
               holder.headImage = (SimpleDraweeView) convertView.findViewById(R.id.headImage);
               holder.name = (TextView) convertView.findViewById(R.id.name);
               holder.floorNumber = (TextView) convertView.findViewById(R.id.floorNumber);
               holder.time = (TextView) convertView.findViewById(R.id.time);
               holder.replyThis = (ImageView) convertView.findViewById(R.id.replayThis);
               holder.content = (TextView)convertView.findViewById(R.id.content);
               holder.subFloor = (ListView)convertView.findViewById(R.id.subFloorList);
               convertView.setTag(holder);
           }
           final HashMap<String, Object> data = list.get(position);
           holder.headImage.setImageURI(Uri.parse(DDPort.DD_LINK + data.get("imgpath")));
           holder.name.setText(String.valueOf(data.get("nickname")));
           holder.floorNumber.setText(String.valueOf(data.get("floor_no")));
           holder.time.setText(String.valueOf(data.get("create_time")));
           List contentList = (List)data.get("contentList");
           holder.content.setText(String.valueOf(data.get("content")));
       }
        return convertView;
    }
   /**
    * Caches the views of one inflated row; which fields are filled depends on which layout getView
    * inflated.
    */
   static class ViewHolder {
       SimpleDraweeView headImage;
       TextView name;
       TextView floorNumber;
       TextView time;
       TextView tv1,tv2;
       ImageView replyThis;
       TextView content;
       WebView webContent;
       com.altavik.dd_print.ddprint.views.widget.ListView subFloor;
       WebView subContent;
    }
}
