/*
 * Lists pending group-join requests, one map per row. Each row's accept and reject buttons are
 * bound to that row's inner Msg map. A tap calls respond(), which sends a request through RequestX
 * to the chat server with the user's id from BasicUtils.getDDID, the community id, the requester
 * and the answer. RequestX reports back through a Handler. After any parsed reply the adapter
 * notifies the owner's handler; it never removes the row itself.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Requests to join the groups the user created; accept or reject answers the chat server and then
 * tells the handler (40963).
 */
public class NewGroupRequestAdapter extends BaseAdapter {
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;
    /**
     * The owner's handler. It is told after every reply from the chat server that gets parsed,
     * whatever code that reply carries.
     */
    Handler handler;

    public NewGroupRequestAdapter(Context context, List<HashMap<String, Object>> list, Handler handler) {
        this.context = context;
        this.list = list;
        this.handler = handler;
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
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.child_new_friends_request_list_view_item, null);
            holder.headImage = (RoundAsCircleImageView) convertView.findViewById(R.id.headImage);
            holder.msg = (TextView) convertView.findViewById(R.id.msg);
            holder.nickName = (TextView) convertView.findViewById(R.id.nickName);
            holder.accept = (Button) convertView.findViewById(R.id.accept);
            holder.reject = (Button) convertView.findViewById(R.id.reject);
            convertView.setTag(holder);
        }
        final HashMap<String, Object> data = list.get(position);
        // Msg carries CommunityId and From, which respond() sends. The final locals let the click
        // listeners capture this row's maps.
        final HashMap<String, Object> MSG = (HashMap<String, Object>) data.get("Msg");
        // Only a null or empty IconUrl selects the default image. The URL is loaded as it is, with
        // no DD_LINK prefix.
        if (data.get("IconUrl") == null || String.valueOf(data.get("IconUrl")).equals("")) {
            holder.headImage.setImageResource(R.drawable.user_default);
        } else {
            Picasso.with(context).load(String.valueOf(data.get("IconUrl"))).into(holder.headImage);
        }
        holder.nickName.setText(String.valueOf(data.get("Nickname")));
        // The group name is appended after the fixed request text; a missing Name shows "null".
        holder.msg.setText("请求加入群组 " + data.get("Name"));
        // Listeners are replaced on every bind, so a recycled row's buttons act on the current
        // row's Msg.
        holder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // agree=1 with its reason is the accept answer; the reject button below sends
                // agree=2.
                respond(MSG, "agree=1&reason=同意");
            }
        });
        holder.reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond(MSG, "agree=2&reason=拒绝");
            }
        });
        return convertView;
    }

    /**
     * Builds the URL by concatenation: the DDPort parts, then username, communityid,
     * friendusername and the answer, joined by "&". For CommunityId 12 and From "u7", accepting
     * appends "username=<ddid>&communityid=12&friendusername=u7&agree=1&reason=...". A missing map
     * value is inserted as "null".
     */
    private void respond(HashMap<String, Object> MSG, String answer) {
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + DDPort.RESPONSE_COMMUNITY +
                "username=" + BasicUtils.getDDID(context) + "&" +
                "communityid=" + MSG.get("CommunityId") + "&" +
                "friendusername=" + MSG.get("From") + "&" + answer, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // A 40961 message shows only the connection-error toast; the owner's handler
                    // is not told.
                    case 40961:
                        Toast.makeText(context, R.string.internetConnectException, Toast.LENGTH_SHORT).show();
                        break;
                    case 40962:
                        // The reply text arrives in msg.obj and is parsed by JSON.flagTree into a
                        // map read through getFlagCode and getFlagMessage.
                        HashMap<String, Object> treeMap = new JSON().flagTree(String.valueOf(msg.obj));
                        // Only code "200" shows the server's message. Other codes show nothing but
                        // still reach the notification below.
                        if (BasicUtils.getFlagCode(treeMap).equals("200")) {
                            Toast.makeText(context, BasicUtils.getFlagMessage(treeMap), Toast.LENGTH_SHORT).show();
                        }
                        // Sent after every parsed reply, success or not, so the owner can reload
                        // the request list.
                        handler.sendEmptyMessage(40963);
                        break;
                }
            }
        });
    }

    static class ViewHolder {
        RoundAsCircleImageView headImage;
        TextView msg;
        TextView nickName;
        Button accept;
        Button reject;
    }
}
