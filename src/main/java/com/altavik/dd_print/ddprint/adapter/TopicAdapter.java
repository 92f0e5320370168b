/*
 * Shows community topics as list rows with a Picasso-loaded round avatar, nickname, time, title
 * and a grid of thumbnails. The grid is fed by a SingleImageAdapter over the row's "imgList".
 * Tapping a thumbnail opens ShowBigPicturePagerActivity with the whole image list and the tapped
 * index. Tapping the title area or the title opens SingleCommunityDetailActivity for that topic.
 * That screen also receives the detailTitle given to the constructor.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.views.activity.ShowBigPicturePagerActivity;
import com.altavik.dd_print.ddprint.views.activity.SingleCommunityDetailActivity;
import com.altavik.dd_print.ddprint.views.widget.GridView;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicAdapter extends BaseAdapter {
    Context context;
    List<HashMap<String,Object>> list = new ArrayList<>();
    String detailTitle;
    /**
     * The list must not be null, since getCount reads its size directly.
     */
    public TopicAdapter(Context context,List<HashMap<String,Object>> list,String detailTitle){
        this.context = context;
        this.list = list;
        this.detailTitle = detailTitle;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView!=null){
            holder = (ViewHolder) convertView.getTag();
        }else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.topic_item_view,null);
            holder.titleArea = (LinearLayout)convertView.findViewById(R.id.titleArea);
            holder.headImage = (RoundAsCircleImageView) convertView.findViewById(R.id.titleImage);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.time = (TextView)convertView.findViewById(R.id.time);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.images  = (GridView)convertView.findViewById(R.id.images);
            holder.tages= (TextView)convertView.findViewById(R.id.tages);
            convertView.setTag(holder);
        }
        final HashMap<String,Object> data = list.get(position);
        // The avatar URL is DDPort.DD_LINK followed by the row's "imgpath" value, loaded by
        // Picasso into the round image view.
        Picasso.with(context).load(DDPort.DD_LINK + data.get("imgpath")).into(holder.headImage);
        holder.name.setText(String.valueOf(data.get("nickname")));
        holder.time.setText(String.valueOf(data.get("create_time")));
        holder.title.setText(String.valueOf(data.get("title")));
        // The cast is unchecked; the click handler later casts the same object to ArrayList, so
        // "imgList" must hold an ArrayList of strings for a tap to work.
        final List<String> imagesList = (List<String>)data.get("imgList");
        SingleImageAdapter adapter = new SingleImageAdapter(context,imagesList);
        // The tags label is hidden for every topic row.
        holder.tages.setVisibility(View.GONE);
        holder.images.setAdapter(adapter);
        // A new listener is set on each bind, replacing the one left on a recycled row, so taps
        // always refer to the current topic's images.
        holder.images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ShowBigPicturePagerActivity.class);
                // NEW_TASK lets startActivity work when the adapter's context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putStringArrayListExtra("data", (ArrayList<String>) imagesList);
                // This position is the tapped grid cell, e.g. the third thumbnail gives 2, and it
                // shadows the row position of getView.
                intent.putExtra("position", position);
                context.startActivity(intent);
            }
        });
        holder.titleArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,SingleCommunityDetailActivity.class);
                // section_id is cast, so it must be stored as a String or be absent; topic_id goes
                // through String.valueOf and accepts any type.
                intent.putExtra("section_id",(String)data.get("section_id"));
                intent.putExtra("topic_id",String.valueOf(data.get("topic_id")));
                intent.putExtra("detailTitle",detailTitle);
                context.startActivity(intent);
            }
        });
        // The title repeats the title area's action, so either tap opens the same detail screen
        // with the same extras.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,SingleCommunityDetailActivity.class);
                intent.putExtra("section_id",(String)data.get("section_id"));
                intent.putExtra("topic_id",String.valueOf(data.get("topic_id")));
                intent.putExtra("detailTitle",detailTitle);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    private class LoadDataToView extends AsyncTask {
        int position;
        ViewHolder holder;
        public LoadDataToView(ViewHolder holder,int position){
            this.holder = holder;
            this.position = position;
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
        }
    }

     /**
      * Caches one topic row's views so recycled rows skip the view lookups.
      */
     static class ViewHolder{
        RoundAsCircleImageView headImage;
        TextView name;
        TextView title;
        TextView time;
        GridView images;
        TextView tages;
        LinearLayout titleArea;
    }
}
