/*
 * Builds a full-width popup that lists the given strings as menu entries plus a separate cancel
 * item, and reports the tapped entry's position to an item listener. create(names) stores the
 * array, inflates the layout and attaches a MenuAdapter that reads that stored array, so create
 * must run before the popup is shown. Cancel goes to an optional cancel listener. The item
 * listener is called without a null check and must be set before any entry is tapped.
 */
package com.altavik.dd_print.ddprint.views.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.R;

public class MenuPopupWindow extends PopupWindow {

    private Context context;
    private View rootView;
    private ListView menuItemList;
    private TextView cancel;

    /**
     * Backs the adapter: its length is the row count, and each index is the position passed to the
     * item listener.
     */
    private String[] names;

    OnItemClickListener onItemClickListener;
    OnCancelListener onCancelListener;


    public MenuPopupWindow(Context context) {
        this.context = context;
    }

    public void create(String[] names) {
        this.names = names;

        rootView = LayoutInflater.from(context).inflate(R.layout.popup_window_container_view, null);
        menuItemList = (ListView) rootView.findViewById(R.id.menuItemList);

        menuItemList.setAdapter(new MenuAdapter());
        menuItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the list position, which is also the index into names because getItemId
                // returns the position itself.
                onItemClickListener.onItemClick(position);
            }
        });

        cancel = (TextView) rootView.findViewById(R.id.itemCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a cancel listener set, the listener decides (the popup does not dismiss itself
                // then); without one, the popup just dismisses itself.
                if (onCancelListener != null) {
                    onCancelListener.onCancel();
                } else {
                    dismiss();
                }
            }
        });

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);

        // A quarter of the screen width, subtracted from the popup height below; on a screen 1080
        // pixels wide this reserves 270 pixels.
        int toolBarSize = (metrics.widthPixels / 4);

        this.setContentView(this.rootView);
        this.setWidth(metrics.widthPixels);
        // The height is the maximum height PopupWindow reports as available for the root view as
        // anchor, minus that quarter-width margin.
        this.setHeight(this.getMaxAvailableHeight(this.rootView) - toolBarSize);
        this.setAnimationStyle(R.style.AnimPopupWindow);
        // Fully transparent (alpha 0), so only the inflated layout is visible.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return names.length;
        }
        @Override
        public Object getItem(int position) {
            return names[position];
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles rows: a reused convertView already carries its ViewHolder as a tag, so only
            // new rows are inflated and looked up. Every row, reused or new, gets its text reset
            // for the current position.
            ViewHolder vh;
            if (convertView != null) {
                vh = (ViewHolder) convertView.getTag();
            } else {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.child_popup_window_item_view, null);
                vh.itemView = (TextView) convertView.findViewById(R.id.itemView);
                convertView.setTag(vh);
            }
            vh.itemView.setText(names[position]);
            return convertView;
        }
    }

    static class ViewHolder {
        TextView itemView;
    }

    public OnCancelListener getOnCancelListener() {
        return onCancelListener;
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public interface OnCancelListener {
        public void onCancel();
    }


    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

}
