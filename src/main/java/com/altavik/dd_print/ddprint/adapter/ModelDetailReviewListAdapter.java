/*
 * Binds one review map per list row and reuses inflated rows through a ViewHolder in the view tag.
 * The reviewer image is a relative path joined to DDPort.DD_LINK and loaded by Picasso. An empty
 * or missing path shows the default image instead.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Review rows of a model: reviewer image and nickname, time and text.
 */
public class ModelDetailReviewListAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's list; the adapter only reads it.
     */
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;

    public ModelDetailReviewListAdapter(Context context, List<HashMap<String, Object>> list) {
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
            // A null parent at inflation means the root's layout parameters from the XML are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapt_review_row_view, null);
            holder.headImage = (RoundAsCircleImageView) convertView.findViewById(R.id.headImage);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        }
        HashMap<String, Object> data = list.get(position);
        String imgpath = String.valueOf(data.get("imgpath"));
        // A missing imgpath becomes the text "null" through String.valueOf, so both checks are
        // needed to reach the default image.
        if (imgpath.equals("") || imgpath.equals("null")) {
            holder.headImage.setImageResource(R.drawable.user_default);
        } else {
            // The stored path is relative: for imgpath "a.png" the URL is DD_LINK followed by
            // "a.png".
            Picasso.with(context).load(DDPort.DD_LINK + imgpath).into(holder.headImage);
        }
        // Missing nickname, create_time or content values show as "null".
        holder.name.setText(String.valueOf(data.get("nickname")));
        holder.time.setText(String.valueOf(data.get("create_time")));
        holder.content.setText(String.valueOf(data.get("content")));
        return convertView;
    }

    static class ViewHolder {
        RoundAsCircleImageView headImage;
        TextView name;
        TextView time;
        TextView content;
    }
}
