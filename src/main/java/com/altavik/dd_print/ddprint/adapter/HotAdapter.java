/*
 * Binds a list of community posts, each a map of post fields, to rows that show an avatar,
 * nickname, time, title, text and an image grid, and it plays a shared entry animation on every
 * bind. Clicks on the nickname, title or text open the detail screen for that post's section and
 * topic. A click on a grid image opens a full-screen picture pager over the same image list,
 * starting at the tapped position. Each bind also starts a small background task that is given the
 * row's holder and position.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.views.activity.ShowBigPicturePagerActivity;
import com.altavik.dd_print.ddprint.views.activity.SingleCommunityDetailActivity;
import com.altavik.dd_print.ddprint.views.widget.GridView;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HotAdapter extends BaseAdapter {
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;
    /**
     * Loaded once in the constructor and shared by all rows, so one Animation object is started on
     * whichever row was bound last.
     */
    Animation animation;

    public HotAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
        this.animation = AnimationUtils.loadAnimation(context, R.anim.woniu_list_item);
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
        // A recycled row already has its ViewHolder as its tag, so the findViewById lookups run
        // only when a new row is inflated.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.hot_item_view, null);
            holder.titleImage = (SimpleDraweeView) convertView.findViewById(R.id.titleImage);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.images = (GridView) convertView.findViewById(R.id.images);
            convertView.setTag(holder);
        }
        // This runs for recycled rows too, so the animation replays each time a row scrolls back
        // into view, not only on the first inflate.
        convertView.startAnimation(this.animation);
        // Declared final so the click listeners below can capture this row's map. Every listener
        // reads its ids from it when clicked, not when bound.
        final HashMap<String, Object> data = list.get(position);

        // The image path from the map is appended to the server base link. A missing key makes
        // String.valueOf yield "null", so the URI ends in "null".
        holder.titleImage.setImageURI(Uri.parse(DDPort.DD_LINK + data.get("imgpath")));
        holder.name.setText(String.valueOf(data.get("nickname")));
        holder.title.setText(String.valueOf(data.get("title")));
        holder.content.setText(String.valueOf(data.get("content")));
        holder.time.setText(String.valueOf(data.get("create_time")));
        // The text and nickname listeners build the same intent. Both pass section_id and topic_id
        // as strings and read the title extra from the map.
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SingleCommunityDetailActivity.class);
                intent.putExtra("section_id", String.valueOf(data.get("section_id")));
                intent.putExtra("topic_id", String.valueOf(data.get("topic_id")));
                intent.putExtra("detailTitle", String.valueOf(data.get("")));
                context.startActivity(intent);
            }
        });
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SingleCommunityDetailActivity.class);
                intent.putExtra("section_id", String.valueOf(data.get("section_id")));
                intent.putExtra("topic_id", String.valueOf(data.get("topic_id")));
                intent.putExtra("detailTitle", String.valueOf(data.get("")));
                context.startActivity(intent);
            }
        });
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SingleCommunityDetailActivity.class);
                intent.putExtra("section_id", String.valueOf(data.get("section_id")));
                intent.putExtra("topic_id", String.valueOf(data.get("topic_id")));
                // Unlike the text and nickname clicks, a title click passes a fixed title string
                // instead of reading one from the map.
                intent.putExtra("detailTitle", "示例社区");
                context.startActivity(intent);
            }
        });
        // Each bind makes a new image adapter for this row's imgList, so a recycled grid never
        // shows the images of its previous row.
        SingleImageAdapter singleImageAdapter = new SingleImageAdapter(context, (List) data.get("imgList"));
        holder.images.setAdapter(singleImageAdapter);
        holder.images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, ShowBigPicturePagerActivity.class);
                // imgList must be an ArrayList of Strings. Any other list type makes this cast
                // throw ClassCastException when an image is tapped.
                intent.putStringArrayListExtra("data", (ArrayList<String>) data.get("imgList"));
                intent.putExtra("position", position);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the adapter was
                // built with a Context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        AsyncLoader asyncLoader = new AsyncLoader(holder, position);
        asyncLoader.execute();
        return convertView;
    }

    /**
     * Caches the views of one inflated row, so that rebinding a recycled row skips the view
     * lookups.
     */
    static class ViewHolder {
        SimpleDraweeView titleImage;
        TextView name;
        TextView time;
        TextView title;
        TextView content;
        com.altavik.dd_print.ddprint.views.widget.GridView images;
    }

    /**
     * Holds the ViewHolder and position it was built with. A new instance is created and executed
     * on every getView call.
     */
    class AsyncLoader extends AsyncTask {
        ViewHolder holder;
        int position;

        public AsyncLoader(ViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }

        @Override
        protected void onPostExecute(Object aBoolean) {

        }
    }
}
