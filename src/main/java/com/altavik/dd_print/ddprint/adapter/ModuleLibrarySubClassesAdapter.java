/*
 * Binds model maps to grid cells, each with an image and a title, and reuses cells through a
 * ViewHolder kept in the view tag. Each image is a relative path joined to DDPort.DD_LINK and
 * loaded by Picasso.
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
 * Model cells (image and title) for a grid; the grid's item click opens a model.
 */
public class ModuleLibrarySubClassesAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's list.
     */
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;

    public ModuleLibrarySubClassesAdapter(Context context, List<HashMap<String, Object>> list) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.module_library_sub_classes_item_view, null);
            holder.image = (RoundAsCircleImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }
        HashMap<String, Object> data = list.get(position);
        // Unlike the topic rows, no default image is chosen. The path is appended as it is, and a
        // missing one becomes the text "null".
        Picasso.with(context).load(DDPort.DD_LINK + data.get("imgpath")).into(holder.image);
        // A missing title shows as "null".
        holder.name.setText(String.valueOf(data.get("title")));
        return convertView;
    }

    static class ViewHolder {
        RoundAsCircleImageView image;
        TextView name;
    }
}
