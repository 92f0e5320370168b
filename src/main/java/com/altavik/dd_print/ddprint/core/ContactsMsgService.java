/*
 * A bound service whose MsgBinder fetches the chat record between a given user and the current
 * user. It broadcasts the contacts message action when the number of returned records changes. The
 * client must call setContext on the binder before Req, because Req needs it for the current
 * user's id and for broadcasting. oldSize is shared by all Req calls on the service, whatever
 * fromUid they use.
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
import com.altavik.dd_print.ddprint.net.Json.JSON;
import com.altavik.dd_print.ddprint.net.RequestX;
import com.altavik.dd_print.ddprint.net.DDPort;

import java.util.HashMap;
import java.util.List;

public class ContactsMsgService extends Service {
    MsgBinder msgBinder;
    int oldSize =0;
    int newSize =0;
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so the binder already exists here; each bind replaces the
        // intent it stores.
        msgBinder.setIntent(intent);
        return msgBinder;
    }

    public ContactsMsgService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        msgBinder = new MsgBinder();
    }

    public class MsgBinder extends Binder {
        Intent intent;
        Context context;

        public void setIntent(Intent intent){
            this.intent = intent;
        }
        public void setContext(Context context){
            this.context = context;
        }
        /**
         * Sends one broadcast as soon as the request is issued; the handler sends another only
         * when the record count changes.
         */
        public void Req(String fromUid,String Time){
            RequestX requestX = new RequestX();
            ResponseHandler handler = new ResponseHandler();
            // Time and fromUid are joined into the query string as given, with pagesize 864000 and
            // page 1.
            requestX.request(DDPort.DD_CHAT_LINK + DDPort.NAMESPACE_JOYE_3D + DDPort.DDT_HANDLER + "?cmd=appgetchatrecord2&fromuser="+fromUid+"&touser="+ BasicUtils.getDDID(context)+"&time="+Time+"&pagesize=864000&page=1",handler);
            Intent intent = new Intent("com.altavik.ddprint.contacts.msg.receiver");
            context.sendBroadcast(intent);
        }
        class ResponseHandler extends Handler {
            public ResponseHandler() {
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Only messages with this what code are parsed; all others are ignored.
                    case 40962:
                        JSON json = new JSON();
                        HashMap<String,Object> data = json.flagTree(String.valueOf(msg.obj));
                        // For example, if old is 0 and 3 records come back, a broadcast is sent
                        // and oldSize becomes 3; another reply with 3 records sends nothing.
                        if (BasicUtils.getFlagCode(data).equals("200")){
                            List<HashMap<String, Object>> result = json.dataTree(data.get("data"),"vcode");
                            newSize = result.size();
                            Log.i("Msgsize","Msg old" + oldSize + " =====newSize" + newSize + "=====================================");
                            if(newSize!=oldSize){
                                Intent intent = new Intent("com.altavik.ddprint.contacts.msg.receiver");
                                MsgBinder.this.context.sendBroadcast(intent);
                                oldSize = newSize;
                            }

                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
