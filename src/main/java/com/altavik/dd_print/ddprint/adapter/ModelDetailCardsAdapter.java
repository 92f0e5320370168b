/*
 * Binds the cards of one 3D model; every card shows the title, uploader, time, category, a
 * readable file size, points and counts. Each card has a follow toggle that sends a keep or cancel
 * request for the model id the adapter was built with. A download row fetches the model and copies
 * it as an .stl file into the download folder. Every bind also downloads the user's kept-model
 * list to set the toggle's first state. The per-row flag isKeep is shared by the toggle listener
 * and that list check. Server replies arrive on Handlers and are told apart by msg.what.
 */
package com.altavik.dd_print.ddprint.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.R;
import com.altavik.dd_print.ddprint.core.BasicHelper;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.views.widget.RoundAsCircleImageView;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ModelDetailCardsAdapter extends BaseAdapter {
    List<HashMap<String, Object>> list = new ArrayList<>();
    Context context;
    String id;
    String create_user;

    /**
     * The caller's list is kept itself, not copied, so addAll, clear and remove also change the
     * caller's list. id and create_user are used in every request on every card.
     */
    public ModelDetailCardsAdapter(Context context, List<HashMap<String, Object>> list, String id, String create_user) {
        this.context = context;
        this.list = list;
        this.id = id;
        this.create_user = create_user;
    }

    /**
     * Both branches append and then refresh, so the result is the same whether or not the list was
     * empty before.
     */
    public void addAll(Collection<HashMap<String, Object>> datas) {
        if (isEmpty()) {
            list.addAll(datas);
            this.notifyDataSetChanged();
        } else {
            list.addAll(datas);
            this.notifyDataSetChanged();
        }
    }

    public void clear() {
        list.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    /**
     * Positions outside 0..size-1 are ignored and cause no refresh. A valid removal shifts every
     * later item down by one.
     */
    public void remove(int position) {
        if (position > -1 && position < list.size()) {
            list.remove(position);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Returns null for an empty list. On a non-empty list, a position out of range still throws
     * from list.get.
     */
    @Override
    public Object getItem(int position) {
        if (list != null && list.size() != 0)
            return list.get(position);
        return null;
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
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_model_card_view_item, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.uploadUser = (TextView) convertView.findViewById(R.id.uploadUser);
            holder.uploadTime = (TextView) convertView.findViewById(R.id.uploadTime);
            holder.uploadClasses = (TextView) convertView.findViewById(R.id.uploadClasses);
            holder.modelSize = (TextView) convertView.findViewById(R.id.modelSize);
            holder.downloadIntegral = (TextView) convertView.findViewById(R.id.downloadIntegral);
            holder.viewNumber = (TextView) convertView.findViewById(R.id.viewNumber);
            holder.downloadNumber = (TextView) convertView.findViewById(R.id.downloadNumber);
            holder.followNumber = (TextView) convertView.findViewById(R.id.followNumber);
            holder.downloadLine = (LinearLayout) convertView.findViewById(R.id.downloadLine);
            holder.follow = (RoundAsCircleImageView) convertView.findViewById(R.id.follow);
            convertView.setTag(holder);
        }
        final HashMap<String, Object> data = list.get(position);
        // A one-element array, so the anonymous listener and handlers can change the flag. Each
        // bind makes a new array, so the state belongs to this one bind.
        final boolean[] isKeep = {false};
        // Resets the icon to "not kept" before the list check. Otherwise a recycled row would keep
        // the star of the card it last showed.
        holder.follow.setImageResource(R.drawable.start_un);
        holder.name.setText(String.valueOf(data.get("title")));
        holder.uploadUser.setText(String.valueOf(data.get("nickname")));
        holder.uploadTime.setText(String.valueOf(data.get("create_time")));
        holder.uploadClasses.setText(String.valueOf(data.get("typename")));
        // The size is divided by 1024 while it is strictly above 1024, up to three times. Example:
        // 5000000 becomes 4882.8125 KB, then about 4.77 MB. Exactly 1024 stays "1024.0B", because
        // the test is strict.
        try {
            float modelSIize = Float.parseFloat(String.valueOf(data.get("size")));
            String modelSIizeUnit = "B";
            if (modelSIize > 1024) {
                modelSIize /= 1024;
                modelSIizeUnit = "KB";
            }
            if (modelSIize > 1024) {
                modelSIize /= 1024;
                modelSIizeUnit = "MB";
            }
            if (modelSIize > 1024) {
                modelSIize /= 1024;
                modelSIizeUnit = "GB";
            }
            holder.modelSize.setText(String.valueOf(modelSIize)+modelSIizeUnit);
        }catch (Exception e){
            e.printStackTrace();
            holder.modelSize.setText("");
        }
        // A final copy of the holder, so the Handlers created later can update this row's follow
        // icon.
        final ViewHolder finalHolder = holder;
        holder.follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isKeep decides whether the click cancels or keeps the model. Both requests name
                // the adapter's id, not a value from this row's map.
                if (isKeep[0]) {
                    RequestX requestX = new RequestX();
                    requestX.request(DDPort.DD_LINK + "app_model/cancelKeepModel?ddid="+ BasicUtils.getDDID(context) +"&t_modelstore_id=" + id, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 40961:

                                    Toast.makeText(context, R.string.internetConnectException, Toast.LENGTH_SHORT).show();

                                    break;

                                case 40962:

                                    JSON json = new JSON();

                                    HashMap<String, Object> treeMap = json.flagTree(String.valueOf(msg.obj));

                                    // On code 200 or 999 the server message is shown, the icon
                                    // switches and the flag flips. Any other code leaves the icon
                                    // and flag unchanged.
                                    if(BasicUtils.getFlagCode(treeMap).equals("200") || BasicUtils.getFlagCode(treeMap).equals("999")){

                                        Toast.makeText(context, BasicUtils.getFlagMessage(treeMap), Toast.LENGTH_SHORT).show();
                                        finalHolder.follow.setImageResource(R.drawable.start_un);

                                        isKeep[0] = false;
                                    }

                                    break;
                            }
                        }
                    });
                }else{

                    RequestX requestX = new RequestX();
                    requestX.request(DDPort.DD_LINK + "app_model/keepModel?ddid="+ BasicUtils.getDDID(context) +"&t_modelstore_id=" + id, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 40961:

                                    Toast.makeText(context, R.string.internetConnectException, Toast.LENGTH_SHORT).show();

                                    break;

                                case 40962:

                                    JSON json = new JSON();

                                    HashMap<String, Object> treeMap = json.flagTree(String.valueOf(msg.obj));

                                    // Same handling as the cancel branch, except that success sets
                                    // the starred icon and marks the model as kept.
                                    if(BasicUtils.getFlagCode(treeMap).equals("200") || BasicUtils.getFlagCode(treeMap).equals("999")){

                                        Toast.makeText(context, BasicUtils.getFlagMessage(treeMap), Toast.LENGTH_SHORT).show();
                                        finalHolder.follow.setImageResource(R.drawable.start_is);

                                        isKeep[0] = true;
                                    }

                                    break;
                            }
                        }
                    });
                }
            }
        });
        holder.downloadIntegral.setText(String.valueOf(data.get("score")));
        // The f2 key fills the view count and f1 fills the download count.
        holder.viewNumber.setText(String.valueOf(data.get("f2")));
        holder.downloadNumber.setText(String.valueOf(data.get("f1")));
        holder.followNumber.setText(String.valueOf(data.get("keepnum")));
        holder.downloadLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set when copying the file fails, so a later 40963 message closes the dialog
                // without a success toast.
                final boolean[] downloadFailed = {false};
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("文件下载中...");
                progressDialog.show();
                final RequestX requestX = new RequestX();
                // The name joins title, a timestamp built from a random 10-character string and
                // the model id, then has its slashes made safe. Example: title "a/b" gives
                // "a_b_<stamp>_<id>.stl".
                final String fileName = toFileNamePart(String.valueOf(data.get("title")) + "_" + BasicUtils.getTimeStamp(BasicUtils.getRandomString(10)) + "_" + id) + ".stl";
                // The score shown on this card is sent along with the model id, creator and user
                // id. An empty header map is passed.
                requestX.requestDownload(DDPort.DD_LINK + "app_model/modelDownload?t_modelstore_id=" + id + "&create_user=" + create_user + "&ddid=" + BasicUtils.getDDID(context) + "&score=" + String.valueOf(data.get("score")), new HashMap<>(), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 40961:

                                Toast.makeText(context, R.string.textInternetRequestError, Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();

                                break;

                            case 40962:

                                try {
                                    // msg.obj is expected to be the downloaded File. Its bytes are
                                    // written to a new file under the download path.
                                    File source = (File) msg.obj;

                                    File dest = new File(BasicHelper.getDownloadPath() + fileName);
                                    // try-with-resources closes the stream even when the write
                                    // fails, and the failure then reaches the catch below.
                                    try (FileOutputStream fs = new FileOutputStream(dest)) {
                                        fs.write(BasicUtils.getBytesFromFile(source));
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                    Toast.makeText(context, "无法下载", Toast.LENGTH_SHORT).show();
                                    downloadFailed[0] = true;
                                }

                                break;

                            // A successful copy in 40962 leaves the dialog open. This message is
                            // what closes it and, if nothing failed, shows the success toast.
                            case 40963:

                                progressDialog.dismiss();
                                if(!downloadFailed[0]) {
                                    Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                                }

                                break;
                        }
                    }
                });
            }
        });

        // Sent on every bind. It requests up to 1000 kept models in one page and stars this card
        // if one of them has the adapter's id.
        RequestX requestX = new RequestX();
        requestX.request(DDPort.DD_LINK + "app_model/myKeepModelist?ddid=" + BasicUtils.getDDID(context) + "&pageNum=1&pageSize=1000", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 40962:

                        JSON json = new JSON();

                        HashMap<String, Object> treeMap = json.flagTree(String.valueOf(msg.obj));

                        // Only code 200 is checked here. Network errors and other codes leave the
                        // icon at the "not kept" state set above.
                        if(BasicUtils.getFlagCode(treeMap).equals("200")){

                            List<HashMap<String, Object>> listMap = json.dataTree(treeMap.get("data"), "vcode");

                            for (HashMap map : listMap) {
                                // map.get("id") must not be null, or equals throws. The match uses
                                // String equality with the adapter's id.
                                if (map.get("id").equals(id)) {
                                    finalHolder.follow.setImageResource(R.drawable.start_is);
                                    isKeep[0] = true;
                                }
                            }

                        }

                        break;
                }
            }
        });
        return convertView;
    }

    /**
     * Swaps forward slashes, backslashes and the platform separator for underscores, so the name
     * cannot add folder levels to the download path.
     */
    private static String toFileNamePart(String name) {
        return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }

    static class ViewHolder {
        TextView name;
        TextView uploadUser;
        TextView uploadTime;
        TextView uploadClasses;
        TextView modelSize;
        TextView downloadIntegral;
        TextView viewNumber;
        TextView downloadNumber;
        TextView followNumber;
        LinearLayout downloadLine;
        RoundAsCircleImageView follow;
    }
}
