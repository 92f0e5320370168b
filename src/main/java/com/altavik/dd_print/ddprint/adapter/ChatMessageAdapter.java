/*
 * Binds chat messages, each a string-keyed map, to a RecyclerView. It picks one of two row layouts
 * by whether the message's FromUin equals the current user's id from BasicUtils.getDDID. Each row
 * shows the sender's avatar through Picasso, an optional attached image that opens
 * ShowBigPicturePagerActivity when tapped, plain text, and the Msg value as HTML in a WebView with
 * JavaScript off. RecyclerView calls getItemViewType first and passes its result to
 * onCreateViewHolder, so the two must agree on TYPE_MY and TYPE_OTHER.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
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

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ChatMessageHolder> {
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;

    public ChatMessageAdapter(Context context, List<HashMap<String, Object>> list) {
        this.context = context;
        this.list = list;
    }
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder gives any value other than
     * TYPE_MY the other-sender layout.
     */
    public static final int TYPE_MY = 0;
    public static final int TYPE_OTHER = 1;
    @Override
    public ChatMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewMy =       LayoutInflater.from(context).inflate(R.layout.child_chat_msg_my_item_view, null);
        View viewOther =    LayoutInflater.from(context).inflate(R.layout.child_chat_msg_other_item_view, null);
        ChatMessageHolder holder;
        if (viewType == TYPE_MY) {
            holder = new ChatMessageHolder(viewMy);
        } else {
            holder = new ChatMessageHolder(viewOther);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ChatMessageHolder holder, int position) {

        // IconUrl and chatImages must be present, because toString() on a missing key throws
        // NullPointerException, unlike the String.valueOf calls used for the other keys.
        final HashMap<String, Object> data = list.get(position);
        // An empty IconUrl shows the bundled default avatar; otherwise Picasso loads the URL and
        // falls back to the same drawable on error.
        if (data.get("IconUrl").toString().equals(""))
            holder.headImage.setImageResource(R.drawable.user_default);
        else {
            Picasso.with(context).load(String.valueOf(data.get("IconUrl"))).error(R.drawable.user_default).into(holder.headImage);
        }
        // Holders are recycled, so visibility is set in both branches to clear any image state
        // left by an earlier message.
        if (data.get("chatImages").toString().equals("")) {
            holder.chatMsgImage.setVisibility(View.GONE);
        } else {
            holder.chatMsgImage.setVisibility(View.VISIBLE);
            //get屏幕宽度
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            Picasso.with(context).load(String.valueOf(data.get("chatImages"))).into(holder.chatMsgImage);
        }
        holder.chatMsgText.setText(String.valueOf(data.get("chatText")));
        // The listener captures this row's map, so a tap opens the pager with a one-item list
        // holding this message's image URL at position 0.
        holder.chatMsgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List list1 = new ArrayList();
                list1.add(String.valueOf(data.get("chatImages")));
                Intent intent = new Intent(context, ShowBigPicturePagerActivity.class);
                intent.putStringArrayListExtra("data", (ArrayList<String>) list1);
                intent.putExtra("position", 0);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        WebSettings webSettings = holder.msgContent.getSettings();
        webSettings.setJavaScriptEnabled(false);//是否允许执行js 默认不允许
        webSettings.setDefaultTextEncodingName("utf-8");
        // Msg is HTML markup; a missing key loads the text "null".
        String html = String.valueOf(data.get("Msg"));
        //加载html代码
        holder.msgContent.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }



    @Override
    public int getItemViewType(int position) {
        // Both sides are compared as strings; a missing FromUin becomes "null" and is treated as
        // another sender.
        return String.valueOf(list.get(position).get("FromUin")).equals(BasicUtils.getDDID(context))
                ? TYPE_MY : TYPE_OTHER;
    }



    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ChatMessageHolder extends RecyclerView.ViewHolder{
        RoundAsCircleImageView headImage;
        WebView msgContent;
        TextView chatMsgText;
        ImageView chatMsgImage;
        public ChatMessageHolder(View itemView) {
            super(itemView);
            headImage = (RoundAsCircleImageView) itemView.findViewById(R.id.headImage);
            msgContent = (WebView) itemView.findViewById(R.id.msgContent);
            chatMsgText = (TextView) itemView.findViewById(R.id.chatMsgText);
            chatMsgImage = (ImageView) itemView.findViewById(R.id.chatMsgImage);

        }
    }

}
