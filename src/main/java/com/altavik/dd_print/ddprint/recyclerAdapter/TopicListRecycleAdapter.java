/*
 * A RecyclerView adapter for a list of topics. Each row shows the poster's avatar, nickname,
 * creation time and title, plus a grid of the topic's images. Tapping an image opens
 * ShowBigPicturePagerActivity with all the images and the tapped index. Tapping either the title
 * area or the title opens SingleCommunityDetailActivity for the topic, carrying the detailTitle
 * given to the constructor.
 */
package com.altavik.dd_print.ddprint.recyclerAdapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.adapter.SingleImageAdapter;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.views.activity.ShowBigPicturePagerActivity;
import com.altavik.dd_print.ddprint.views.activity.SingleCommunityDetailActivity;
import com.altavik.dd_print.ddprint.views.widget.GridView;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicListRecycleAdapter extends RecyclerView.Adapter<TopicListRecycleAdapter.ViewHolder> {

    List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    Context context;
    /**
     * Passed unchanged to every detail screen opened from this list.
     */
    String detailTitle;

    public TopicListRecycleAdapter(Context context, List<HashMap<String, Object>> list, String detailTitle) {
        this.context = context;
        this.list = list;
        this.detailTitle = detailTitle;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.topic_item_view, null));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        final HashMap<String, Object> data = list.get(i);

        Picasso.with(context).load(DDPort.DD_LINK + data.get("imgpath")).into(viewHolder.headImage);

        viewHolder.name.setText(String.valueOf(data.get("nickname")));
        viewHolder.time.setText(String.valueOf(data.get("create_time")));
        viewHolder.title.setText(String.valueOf(data.get("title")));

        // imgList is cast without a check. The grid adapter receives it as it is, and the image
        // click later needs it to be an ArrayList.
        final List<String> imagesList = (List<String>) data.get("imgList");

        // A new grid adapter is made on every bind, so a recycled row never shows the previous
        // topic's images.
        SingleImageAdapter singleImageAdapter = new SingleImageAdapter(context, imagesList);
        // The tag line is hidden on every bind, so no row shows it.
        viewHolder.tages.setVisibility(View.GONE);

        viewHolder.images.setAdapter(singleImageAdapter);
        viewHolder.images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int i, long l) {
                Intent intent = new Intent(context, ShowBigPicturePagerActivity.class);
                // NEW_TASK lets the viewer start even when the adapter's context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // putStringArrayListExtra takes an ArrayList, so this cast throws
                // ClassCastException at tap time unless imgList is one. The tapped grid cell's
                // index i goes along as position.
                intent.putStringArrayListExtra("data", (ArrayList<String>) imagesList);
                intent.putExtra("position", i);
                context.startActivity(intent);
            }
        });

        viewHolder.titleArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SingleCommunityDetailActivity.class);
                // section_id must be a String or null for this cast, while topic_id goes through
                // String.valueOf and may be of any type.
                intent.putExtra("section_id", (String) data.get("section_id"));
                intent.putExtra("topic_id", String.valueOf(data.get("topic_id")));
                intent.putExtra("detailTitle", detailTitle);
                context.startActivity(intent);
            }
        });

        // This is the same launch as the titleArea listener, so if its extras change, both
        // listeners must be changed together.
        viewHolder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SingleCommunityDetailActivity.class);
                intent.putExtra("section_id", (String) data.get("section_id"));
                intent.putExtra("topic_id", String.valueOf(data.get("topic_id")));
                intent.putExtra("detailTitle", detailTitle);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout titleArea;
        RoundAsCircleImageView headImage;
        TextView name;
        TextView time;
        TextView title;
        GridView images;
        TextView tages;

        public ViewHolder(View convertView) {
            super(convertView);
            titleArea = (LinearLayout) convertView.findViewById(R.id.titleArea);

            headImage = (RoundAsCircleImageView) convertView.findViewById(R.id.titleImage);

            name = (TextView) convertView.findViewById(R.id.name);
            time = (TextView) convertView.findViewById(R.id.time);
            title = (TextView) convertView.findViewById(R.id.title);

            images = (GridView) convertView.findViewById(R.id.images);
            tages = (TextView) convertView.findViewById(R.id.tages);

        }
    }
}
