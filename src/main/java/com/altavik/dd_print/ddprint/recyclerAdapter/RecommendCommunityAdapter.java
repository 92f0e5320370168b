/*
 * A RecyclerView adapter that shows recommended communities. Each row takes its image from DD_LINK
 * plus imgpath through Picasso, its name from section_name and its follower count from subnum.
 */
package com.altavik.dd_print.ddprint.recyclerAdapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecommendCommunityAdapter extends RecyclerView.Adapter<RecommendCommunityAdapter.ViewHolder> {


    /**
     * Held by reference and not copied, so changes the caller makes to its list show once the
     * adapter is notified.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    private Context context;

    public RecommendCommunityAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.recommend_community_item_view, null));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        HashMap<String, Object> data = list.get(i);

        // Picasso cancels any earlier load into the same view, so a recycled row shows only its
        // new image.
        Picasso.with(context).load(DDPort.DD_LINK + data.get("imgpath")).into(viewHolder.image);
        viewHolder.name.setText(String.valueOf(data.get("section_name")));
        // String.valueOf renders subnum whether it is a number or text, and renders a missing
        // value as the text null.
        viewHolder.followNumber.setText(String.valueOf(data.get("subnum")));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView name;
        TextView followNumber;

        public ViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            followNumber = (TextView) itemView.findViewById(R.id.followNumber);
        }
    }
}
