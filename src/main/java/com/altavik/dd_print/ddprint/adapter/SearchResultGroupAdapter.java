/*
 * Binds group maps to list rows and reuses rows through a ViewHolder in the view tag. The icon URL
 * is loaded as a full address by Picasso, and a null or empty IconUrl shows the default image.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Group rows (search results, the user's groups): icon and name.
 */
public class SearchResultGroupAdapter extends BaseAdapter {
    /**
     * The constructor replaces this with the caller's list.
     */
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;

    public SearchResultGroupAdapter(Context context, List<HashMap<String, Object>> list) {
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
            // Inflated without a parent, so the root layout parameters of the row layout are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapt_group_row_view, null);
            holder.headImage = (RoundAsCircleImageView) convertView.findViewById(R.id.headImage);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        }
        HashMap<String, Object> data = list.get(position);
        // Only null or empty select the default image; setting it also clears a recycled row's old
        // icon.
        if (data.get("IconUrl") == null || String.valueOf(data.get("IconUrl")).equals("")) {
            holder.headImage.setImageResource(R.drawable.user_default);
        } else {
            // IconUrl is loaded as it is, with no DD_LINK prefix.
            Picasso.with(context).load(String.valueOf(data.get("IconUrl"))).into(holder.headImage);
        }
        // A missing Name shows as "null".
        holder.name.setText(String.valueOf(data.get("Name")));
        return convertView;
    }

    static class ViewHolder {
        RoundAsCircleImageView headImage;
        TextView name;
    }
}
