/*
 * A bound service through which clients fetch one community's chat records and track how many came
 * back. onCreate builds one MsgBinder that onBind returns to every client, and a client calls
 * setContext and then Req on it. Each Req sends an asynchronous request, compares the returned
 * record count with oldSize, and at once broadcasts a group-message action through the client's
 * context.
 */
package com.altavik.dd_print.ddprint.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.altavik.dd_print.ddprint.BasicUtils.BasicUtils;
import com.altavik.dd_print.ddprint.net.DDPort;
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;

import java.util.HashMap;
import java.util.List;

public class MsgService extends Service {

    MsgBinder msgBinder;

    /**
     * Record counts shared by every Req call through the single binder: oldSize is the last count
     * accepted and newSize is the count from the most recent response.
     */
    int oldSize = 0;
    int newSize = 0;

    public class MsgBinder extends Binder {

        Intent intent;
        Context context;

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        /**
         * GroupID goes into "communityid" and time into "time", both appended to the URL as
         * given. The response is handled asynchronously, but the broadcast below is sent as soon
         * as the request is issued.
         */
        public void Req(String GroupID, String time) {

            RequestX requestX = new RequestX();
            requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER +
                    DDPort.APP_GET_COMMUNITY_RECORD +
                    "communityid=" + GroupID +
                    "&time=" + time +
                    "&pagesize=864000" +
                    "&page=1", new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The no-argument Handler binds to the calling thread's Looper, so Req must
                    // run on a thread that has one. Only the what code 40962 is acted on, and any
                    // other code is ignored.
                    switch (msg.what) {
                        // request succeeded
                        case 40962:
                            JSON json = new JSON();
                            HashMap<String, Object> flagTree = json.flagTree(String.valueOf(msg.obj));

                            if (BasicUtils.getFlagCode(flagTree).equals("200")) {
                                List<HashMap<String, Object>> datalist = json.dataTree(flagTree.get("data"), DDPort.V_CODE);
                                newSize = datalist.size();
                                Log.i("Msgsize", "Msg old" + oldSize + " =====newSize" + newSize + "=====================================");
                                // oldSize moves to newSize only when the count changed and is not
                                // exactly the requested page size. With oldSize 10, a reply of 12
                                // records sets it to 12, while a reply of 864000 leaves it at 10.
                                if (newSize != oldSize) {
                                    if (datalist.size() != 864000) {
                                        oldSize = newSize;
                                    }
                                }
                            }
                            break;
                    }
                }
            });

            Intent intent = new Intent("com.altavik.ddprint.group.msg.receiver");
            // context stays null until setContext is called, so setContext must come before Req.
            context.sendBroadcast(intent);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        msgBinder = new MsgBinder();
        Log.i("RequestGroupMsg", "Msg        service onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        msgBinder.setIntent(intent);
        Log.i("RequestGroupMsg", "Msg        service onBind");
        return msgBinder;
    }
}
