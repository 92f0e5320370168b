/*
 * A horizontal RecyclerView adapter of community tiles. Each row's map supplies an image path,
 * which Picasso loads from DD_LINK, and a section_name title, and the tile is sized from the
 * screen width. Tapping the image opens SingleCommunityActivity with the whole row map as its data
 * extra.
 */
package com.altavik.dd_print.ddprint.recyclerAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.views.activity.SingleCommunityActivity;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HorizontalRecyclerAdapter extends RecyclerView.Adapter<HorizontalRecyclerAdapter.ViewHolder> {

    List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    Context context;

    public HorizontalRecyclerAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.search_community_item_view, null));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Final so the click listener below captures this row's map instead of reading the list
        // later.
        final HashMap<String, Object> data = list.get(i);

        // A null path clears the tile (and cancels its pending load), so a recycled holder does not
        // keep the image it showed before.
        if (data.get("imgpath") != null) {
            Picasso.with(context).load(DDPort.DD_LINK + data.get("imgpath")).into(viewHolder.image);
        } else {
            Picasso.with(context).load((String) null).into(viewHolder.image);
        }

        // Every bound tile gets the same square bound of a quarter of the screen width less 8
        // pixels; on a 1080-pixel-wide screen that is 1080 / 4 - 8 = 262.
        DisplayMetrics displayMetrics = BasicUtils.getDisplayMetrics(context);
        viewHolder.image.setMaxWidth(displayMetrics.widthPixels / 4 - 8);
        viewHolder.image.setMinimumWidth(displayMetrics.widthPixels / 4 - 8);
        viewHolder.image.setMaxHeight(displayMetrics.widthPixels / 4 - 8);
        viewHolder.image.setMinimumHeight(displayMetrics.widthPixels / 4 - 8);
        viewHolder.layer.setMinimumWidth(displayMetrics.widthPixels / 4 - 8);
        viewHolder.layer.setMinimumHeight(displayMetrics.widthPixels / 4 - 8);

        viewHolder.title.setText(String.valueOf(data.get("section_name")));
        // Titles longer than six characters are cut to six plus an ellipsis, so "ABCDEFGHI" shows
        // as "ABCDEF...". A missing section_name is shown as the four-character text null.
        if (viewHolder.title.getText().toString().length() > 6) {
            viewHolder.title.setText(String.valueOf(data.get("section_name")).substring(0, 6) + "...");
        }

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SingleCommunityActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets the launch go ahead when the adapter's context is
                // not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle bundle = new Bundle();
                // The map goes in as a Serializable, so every value it holds must be serializable
                // for the launch to succeed.
                bundle.putSerializable("data", data);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        RoundAsCircleImageView image;
        TextView title;
        LinearLayout layer;

        public ViewHolder(View itemView) {
            super(itemView);

            image = (RoundAsCircleImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.name);
            layer = (LinearLayout) itemView.findViewById(R.id.layer);
        }
    }
}
