/*
 * A horizontal RecyclerView adapter for item types. Each row shows a type_name and an indicator
 * image that is visible where the parallel indicatorList holds true. Tapping a name makes that row
 * the only selected one by rewriting the static selection state on DDModuleLibraryFragment. It
 * then redraws the rows, scrolls the fragment's itemType list to that row and sends an empty
 * message 0 to the supplied handler.
 */
package com.altavik.dd_print.ddprint.recyclerAdapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.views.fragment.DDModuleLibraryFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HorizontalItemTypeAdapter extends RecyclerView.Adapter<HorizontalItemTypeAdapter.ViewHolder> {
    List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * Parallel to list: onBindViewHolder reads the flag at the same position, so this list must be
     * at least as long as list.
     */
    List<Boolean> indicatorList = new ArrayList<>();
    Context context;
    Handler handler;

    public HorizontalItemTypeAdapter(Context context, List<HashMap<String, Object>> list, List<Boolean> indicatorList, Handler handler) {
        this.context = context;
        this.list = list;
        this.indicatorList = indicatorList;
        this.handler = handler;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.child_item_type_list_item_view, null));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final HashMap<String,Object> data = list.get(position);

        viewHolder.name.setText(String.valueOf(data.get("type_name")));

        if (indicatorList.get(position)) {
            viewHolder.indicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.indicator.setVisibility(View.GONE);
        }

        viewHolder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh list with true only at the tapped slot; for four flags and a tap on
                // position 2 it is false, false, true, false.
                List<Boolean> temp = new ArrayList<Boolean>();

                for (int i = 0; i < indicatorList.size(); i++) {
                    if (i == position) {
                        temp.add(true);
                    } else {
                        temp.add(false);
                    }
                }

                DDModuleLibraryFragment.currentPosition = position;

                // The new flags are built before this clear. If the fragment's list and
                // indicatorList are the same object, clearing first would empty it and the loop
                // would copy nothing.
                DDModuleLibraryFragment.indicatorList.clear();
                DDModuleLibraryFragment.indicatorList.addAll(temp);

                notifyDataSetChanged();
                DDModuleLibraryFragment.itemType.scrollToPosition(position);
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView indicator;


        public ViewHolder(View convertView) {
            super(convertView);

            name = (TextView) convertView.findViewById(R.id.name);
            indicator = (ImageView) convertView.findViewById(R.id.indicator);

        }
    }
}
