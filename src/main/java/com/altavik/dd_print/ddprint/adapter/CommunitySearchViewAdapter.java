/*
 * Feeds a vertical list whose rows are forum categories, each row hosting a horizontal
 * RecyclerView of that category's sections. Rows are recycled through a ViewHolder kept in the
 * view tag. The horizontal layout manager is set only once, when a row is inflated. A new
 * HorizontalRecyclerAdapter is built on every bind, so a recycled row shows the new category's
 * sections.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.recyclerAdapter.HorizontalRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Forum categories, each with a horizontal strip of its sections; a section tap opens the
 * section (HorizontalRecyclerAdapter).
 */
public class CommunitySearchViewAdapter extends BaseAdapter {
    /**
     * The constructor replaces this empty list with the caller's list, so the caller's later
     * changes show after notifyDataSetChanged.
     */
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;

    public CommunitySearchViewAdapter(Context context, List<HashMap<String, Object>> list) {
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
        // A recycled row already carries its holder and its horizontal layout manager.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapt_community_category_view, null);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.sections = (RecyclerView) convertView.findViewById(R.id.sections);
            holder.sections.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            convertView.setTag(holder);
        }
        HashMap<String, Object> data = list.get(position);
        holder.name.setText(String.valueOf(data.get("item_name")));
        // The value under sectionList is cast to a list; a value that is not a List throws
        // ClassCastException here, during binding.
        holder.sections.setAdapter(new HorizontalRecyclerAdapter(context, (List<HashMap<String, Object>>) data.get("sectionList")));
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        RecyclerView sections;
    }
}
