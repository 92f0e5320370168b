/*
 * Feeds a ListView with address rows, one string-keyed map per row. getView reuses recycled rows
 * through the AddressHolder stored as the view's tag, fills four text fields from the map keys,
 * and replays one shared animation on every row it returns.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddressAdapter extends BaseAdapter {

    /**
     * The constructor replaces this with the caller's list, so edits the caller makes to that list
     * are seen on the next refresh.
     */
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;
    /**
     * One Animation instance is shared by all rows and restarted on each bind.
     */
    Animation animation;
    public AddressAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
        animation = AnimationUtils.loadAnimation(context, R.anim.woniu_list_item);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        AddressHolder addressHolder;
        // A recycled row already carries its holder as the tag, so the findViewById lookups are
        // skipped.
        if (convertView != null) {
            addressHolder = (AddressHolder) convertView.getTag();
        } else {
            addressHolder = new AddressHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.child_address_item_view, null);
            addressHolder.address = (TextView) convertView.findViewById(R.id.address);
            addressHolder.consignee = (TextView) convertView.findViewById(R.id.consignee);
            addressHolder.phone = (TextView) convertView.findViewById(R.id.phone);
            addressHolder.postcode = (TextView) convertView.findViewById(R.id.postcode);
            convertView.setTag(addressHolder);
        }
        convertView.startAnimation(animation);
        final HashMap<String, Object> data = list.get(position);
        // String.valueOf turns a missing key into the text "null" instead of throwing.
        addressHolder.phone.setText(String.valueOf(data.get("phone")));
        addressHolder.address.setText(String.valueOf(data.get("address")));
        addressHolder.consignee.setText(String.valueOf(data.get("consignee")));
        addressHolder.postcode.setText(String.valueOf(data.get("postcode")));
        return convertView;
    }

    static class AddressHolder {
        TextView address;
        TextView consignee;
        TextView phone;
        TextView postcode;
    }
}
