/*
 * Binds chat messages, each a string-keyed map, to a ListView with two row layouts: one for
 * messages whose FromUin matches BasicUtils.getDDID and one for everyone else. getViewTypeCount
 * and getItemViewType let the ListView recycle rows per type, so getView reuses a convertView's
 * ChatMsgHolder tag and inflates only when none is given. Each row shows an avatar, an optional
 * tappable image that opens ShowBigPicturePagerActivity, plain text, and the Msg value as HTML in
 * a WebView with JavaScript disabled.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.views.activity.ShowBigPicturePagerActivity;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMsgAdapter extends BaseAdapter {
    /**
     * The constructor swaps this for the caller's list, so count, items and ids all follow that
     * list.
     */
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;

    public ChatMsgAdapter(Context context, List<HashMap<String, Object>> list) {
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
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    public static final int TYPE_MY = 0;
    public static final int TYPE_OTHER = 1;

    @Override
    public int getItemViewType(int position) {
        return String.valueOf(list.get(position).get("FromUin")).equals(BasicUtils.getDDID(context)) ? TYPE_MY : TYPE_OTHER;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, here TYPE_MY and
        // TYPE_OTHER, or the ListView's per-type row recycling breaks.
        return 2;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMsgHolder chatMsgHolder;
        // The ListView only offers a convertView of the same view type, so a reused row already
        // has the right layout and holder.
        if (convertView != null) {
            chatMsgHolder = (ChatMsgHolder) convertView.getTag();
        } else {
            chatMsgHolder = new ChatMsgHolder();
            if (getItemViewType(position) == TYPE_MY) {
                convertView = LayoutInflater.from(context).inflate(R.layout.child_chat_msg_my_item_view, null);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.child_chat_msg_other_item_view, null);
            }
            chatMsgHolder.headImage = (RoundAsCircleImageView) convertView.findViewById(R.id.headImage);
            chatMsgHolder.msgContent = (WebView) convertView.findViewById(R.id.msgContent);
            chatMsgHolder.chatMsgText = (TextView) convertView.findViewById(R.id.chatMsgText);
            chatMsgHolder.chatMsgImage = (ImageView) convertView.findViewById(R.id.chatMsgImage);
            convertView.setTag(chatMsgHolder);
        }
        final HashMap<String, Object> data = list.get(position);
        // IconUrl and chatImages must exist in the map, since toString() on a missing key throws;
        // the other keys go through String.valueOf and show "null" instead.
        if (data.get("IconUrl").toString().equals(""))
            chatMsgHolder.headImage.setImageResource(R.drawable.user_default);
        else {
            Picasso.with(context).load(String.valueOf(data.get("IconUrl"))).error(R.drawable.user_default).into(chatMsgHolder.headImage);
        }
        // Visibility is reset in both branches because a recycled row may still show an earlier
        // message's image.
        if (data.get("chatImages").toString().equals("")) {
            chatMsgHolder.chatMsgImage.setVisibility(View.GONE);
        } else {
            chatMsgHolder.chatMsgImage.setVisibility(View.VISIBLE);
            //get屏幕宽度
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            Picasso.with(context).load(String.valueOf(data.get("chatImages"))).into(chatMsgHolder.chatMsgImage);
        }
        chatMsgHolder.chatMsgText.setText(String.valueOf(data.get("chatText")));
        chatMsgHolder.chatMsgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A one-element list is passed so the pager opens on this message's image at index
                // 0.
                List list1 = new ArrayList();
                list1.add(String.valueOf(data.get("chatImages")));
                Intent intent = new Intent(context, ShowBigPicturePagerActivity.class);
                intent.putStringArrayListExtra("data", (ArrayList<String>) list1);
                intent.putExtra("position", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        WebSettings webSettings = chatMsgHolder.msgContent.getSettings();
        webSettings.setJavaScriptEnabled(false);//是否允许执行js 默认不允许
        webSettings.setDefaultTextEncodingName("utf-8");
        // A missing Msg key becomes the literal text "null" in the WebView.
        String html = String.valueOf(data.get("Msg"));
        //加载html代码
        chatMsgHolder.msgContent.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        return convertView;
    }

    static class ChatMsgHolder {
        RoundAsCircleImageView headImage;
        WebView msgContent;
        TextView chatMsgText;
        ImageView chatMsgImage;
    }
}
