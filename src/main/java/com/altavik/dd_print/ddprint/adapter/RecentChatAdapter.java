/*
 * Binds recent-chat rows from two parallel lists: the maps describe each chat, and unread holds
 * the count at the same index. Rows are recycled through a ViewHolder in the view tag. Icons are
 * full URLs loaded by Picasso, with the default image for empty or missing values.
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
 * Recent chats (local recent table rows: id, type "con"/"gro", name, icon) with the unread count
 * at the same position, shown when above zero.
 */
public class RecentChatAdapter extends BaseAdapter {
    List<HashMap<String, Object>> list = new ArrayList<>();
    /**
     * Must be at least as long as list, because getView reads unread.get(position) for every row.
     */
    List<Integer> unread = new ArrayList<>();
    Context context;

    public RecentChatAdapter(Context context, List<HashMap<String, Object>> list, List<Integer> unread) {
        this.context = context;
        this.list = list;
        this.unread = unread;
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
            convertView = LayoutInflater.from(context).inflate(R.layout.adapt_recent_chat_row_view, null);
            holder.headImage = (RoundAsCircleImageView) convertView.findViewById(R.id.headImage);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.type = (TextView) convertView.findViewById(R.id.type);
            holder.unread = (TextView) convertView.findViewById(R.id.unread);
            convertView.setTag(holder);
        }
        HashMap<String, Object> data = list.get(position);
        String icon = String.valueOf(data.get("icon"));
        if (icon.equals("") || icon.equals("null")) {
            holder.headImage.setImageResource(R.drawable.user_default);
        } else {
            // The icon is used as a full URL, with no DD_LINK prefix.
            Picasso.with(context).load(icon).into(holder.headImage);
        }
        holder.name.setText(String.valueOf(data.get("name")));
        // Any type other than "gro", including "con" or a missing type, shows the friend label.
        holder.type.setText("gro".equals(data.get("type")) ? "群聊" : "好友");
        // Auto-unboxing: a null entry here throws NullPointerException.
        int count = unread.get(position);
        holder.unread.setText(String.valueOf(count));
        // Zero or negative counts hide the badge, and GONE also frees its space. Visibility is set
        // in both cases so a recycled row does not keep the previous row's badge.
        holder.unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    static class ViewHolder {
        RoundAsCircleImageView headImage;
        TextView name;
        TextView type;
        TextView unread;
    }
}
