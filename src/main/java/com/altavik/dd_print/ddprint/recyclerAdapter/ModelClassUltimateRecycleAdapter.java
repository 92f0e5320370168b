/*
 * A RecyclerView adapter of models that shows one extra blank row after the data. Each data row
 * binds the model image through xUtils from DD_LINK plus imgpath, along with the model's title.
 * Tapping the image opens ModelItemDetailActivity with the model id passed as a string extra.
 */
package com.altavik.dd_print.ddprint.recyclerAdapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.views.activity.ModelItemDetailActivity;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.x;

public class ModelClassUltimateRecycleAdapter extends RecyclerView.Adapter<ModelClassUltimateRecycleAdapter.ViewHolder> {

    List<HashMap<String,Object>> list = new ArrayList<HashMap<String, Object>>();
    Context context;

    public ModelClassUltimateRecycleAdapter(Context context, List<HashMap<String,Object>> list) {
        this.context = context;
        this.list = list;

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.module_library_sub_classes_item_view, null));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {


        // The trailing position has no data, so it is cleared: a recycled holder must not keep
        // what it showed before.
        if (i <= list.size() - 1) {
            // final so the click listener uses this row's map.
            final HashMap<String,Object> data = list.get(i);

            x.image().bind(viewHolder.image, DDPort.DD_LINK + data.get("imgpath"));
            viewHolder.name.setText(String.valueOf(data.get("title")));

            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // String.valueOf turns a numeric id into its text and a missing one into the
                    // text null.
                    String t_modelstore_id = String.valueOf(data.get("id"));
                    Intent intent = new Intent(context, ModelItemDetailActivity.class);
                    intent.putExtra("id",t_modelstore_id);
                    context.startActivity(intent);
                }
            });

        } else {
            // The listener is removed as well as the views; otherwise a tap on the blank row would
            // open the model the holder showed before.
            viewHolder.image.setImageDrawable(null);
            viewHolder.name.setText("");
            viewHolder.image.setOnClickListener(null);
        }


    }

    @Override
    public int getItemCount() {
        // One more than the data, so an empty list still yields one row and a list of 5 yields 6,
        // with the last one bound as blank.
        return list.size() + 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RoundAsCircleImageView image;
        TextView name;

        public ViewHolder(View convertView) {
            super(convertView);
            image = (RoundAsCircleImageView) convertView.findViewById(R.id.image);
            name = (TextView) convertView.findViewById(R.id.name);
        }
    }
}
