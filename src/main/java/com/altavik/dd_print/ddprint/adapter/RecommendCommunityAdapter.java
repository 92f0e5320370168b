/*
 * Binds recommended-community maps to grid cells and reuses cells through a ViewHolder in the view
 * tag. Each image is a relative path joined to DDPort.DD_LINK and loaded by Picasso, next to the
 * section name and follower count.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid cells of recommended communities: image, section name and follower count.
 */
public class RecommendCommunityAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's list.
     */
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;

    public RecommendCommunityAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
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
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            // Inflated without a parent, so the root layout parameters of the cell layout are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.recommend_community_item_view, null);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.followNumber = (TextView) convertView.findViewById(R.id.followNumber);
            convertView.setTag(holder);
        }
        HashMap<String, Object> data = list.get(position);
        // No default image is chosen; the path is appended as it is, and a missing one becomes the
        // text "null".
        Picasso.with(context).load(DDPort.DD_LINK + data.get("imgpath")).into(holder.image);
        holder.name.setText(String.valueOf(data.get("section_name")));
        // subnum is shown as received; a missing value shows "null".
        holder.followNumber.setText(String.valueOf(data.get("subnum")));
        return convertView;
    }

    static class ViewHolder {
        ImageView image;
        TextView name;
        TextView followNumber;
    }
}
