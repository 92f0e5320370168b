/*
 * Binds image URLs to thumbnail cells and reuses cells through a ViewHolder in the view tag,
 * loading each URL with Picasso.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.altavik.dd_print.ddprint.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of a topic's images (full URLs); no list shows none. The caller handles taps.
 */
public class SingleImageAdapter extends BaseAdapter {
    List<String> list = new ArrayList<>();
    Context context;

    public SingleImageAdapter(Context context, List<String> list) {
        this.context = context;
        // A null list keeps the empty default, so getCount returns 0 instead of throwing.
        if (list != null) this.list = list;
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
            // Inflating against parent without attaching keeps the size parameters from the
            // layout's root.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapt_thumbnail_item_view, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        }
        // Each entry is loaded as a full URL, with no DD_LINK prefix. Picasso cancels a pending
        // load for this view when the cell is reused.
        Picasso.with(context).load(list.get(position)).into(holder.image);
        return convertView;
    }

    static class ViewHolder {
        ImageView image;
    }
}
