/*
 * Binds the user's community sections to rows that show each section's name and a level badge. The
 * badge is chosen from the map's "level" value.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyZoneAdapter extends BaseAdapter {
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;

    public MyZoneAdapter(Context context, List<HashMap<String, Object>> list) {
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
            // The ViewHolder is made only here, for a new row. A recycled row reuses its tag, so
            // both views are always found.
            convertView = LayoutInflater.from(context).inflate(R.layout.child_my_zone_item_view, null);
            holder.name = (TextView) convertView.findViewById(R.id.nameText);
            holder.levelImg = (ImageView) convertView.findViewById(R.id.levelImg);
            convertView.setTag(holder);
        }
        HashMap<String, Object> data = list.get(position);
        // The level is compared as a string, so a number 3 and the string "3" both match "3". A
        // missing key becomes the text "null".
        switch (String.valueOf(data.get("level"))) {
            case "1":
                holder.levelImg.setImageResource(R.drawable.community_lv1);
                break;
            case "2":
                holder.levelImg.setImageResource(R.drawable.community_lv2);
                break;
            case "3":
                holder.levelImg.setImageResource(R.drawable.community_lv3);
                break;
            case "4":
                holder.levelImg.setImageResource(R.drawable.community_lv4);
                break;
            case "5":
                holder.levelImg.setImageResource(R.drawable.community_lv5);
                break;
            case "6":
                holder.levelImg.setImageResource(R.drawable.community_lv6);
                break;
            case "7":
                holder.levelImg.setImageResource(R.drawable.community_lv7);
                break;
            case "8":
                holder.levelImg.setImageResource(R.drawable.community_lv8);
                break;
            case "9":
                holder.levelImg.setImageResource(R.drawable.community_lv9);
                break;
            case "10":
                holder.levelImg.setImageResource(R.drawable.community_lv10);
                break;
            // Any level outside "1".."10", or a missing one, clears the badge, so a recycled row
            // never keeps the badge of the section it showed before.
            default:
                holder.levelImg.setImageDrawable(null);
                break;
        }
        holder.name.setText(String.valueOf(data.get("section_name")));
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        ImageView levelImg;
    }
}
